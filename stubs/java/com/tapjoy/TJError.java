// Stand-in for the Tapjoy SDK's TJError: the error of a failed content request (the stand-in never fails).
package com.tapjoy;

public class TJError {
}
