// Stand-in for the Tapjoy SDK's TJActionRequest: a purchase or reward request from shown content (the stand-in makes none).
package com.tapjoy;

public interface TJActionRequest {
}
