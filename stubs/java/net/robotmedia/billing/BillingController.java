// Stand-in for robotmedia billing's BillingController: billing is not rebuilt, so every purchase ends unpaid (CANCELLED).
package net.robotmedia.billing;

import android.os.Handler;
import android.os.Looper;

import net.robotmedia.billing.helper.AbstractBillingActivity;
import net.robotmedia.billing.model.Transaction;

public class BillingController {
	public enum BillingStatus {
		UNKNOWN, SUPPORTED, UNSUPPORTED
	}

	private static Transaction.PurchaseState sTestPurchaseState;

	/**
	 * For tests only: the state that requested purchases end in; null restores the default,
	 * CANCELLED. Nothing in the app or its start may call it.
	 */
	public static void setTestPurchaseState(Transaction.PurchaseState state) {
		sTestPurchaseState = state;
	}

	/**
	 * Answers a purchase request later on the main thread: onRequestPurchaseResponse, then
	 * onPurchaseStateChanged. Unpaid (user cancelled) unless a test set another state.
	 */
	public static void requestPurchase(final AbstractBillingActivity activity, final String itemId) {
		final Transaction.PurchaseState state = sTestPurchaseState != null ? sTestPurchaseState : Transaction.PurchaseState.CANCELLED;
		final BillingRequest.ResponseCode response = state == Transaction.PurchaseState.CANCELLED
				? BillingRequest.ResponseCode.RESULT_USER_CANCELED : BillingRequest.ResponseCode.RESULT_OK;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (activity.isDestroyed()) return;
				activity.onRequestPurchaseResponse(itemId, response);
				activity.onPurchaseStateChanged(itemId, state);
			}
		});
	}
}
