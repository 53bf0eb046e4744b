// Stand-in for robotmedia billing's BillingRequest: only the response codes of a purchase request.
package net.robotmedia.billing;

public class BillingRequest {
	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED
	}
}
