// Stand-in for robotmedia billing's AbstractBillingActivity: billing is reported supported, purchases go to the BillingController stand-in.
package net.robotmedia.billing.helper;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.BillingRequest;
import net.robotmedia.billing.model.Transaction;

public abstract class AbstractBillingActivity extends AppCompatActivity {
	public abstract byte[] getObfuscationSalt();

	public abstract String getPublicKey();

	public abstract void onBillingChecked(boolean supported);

	public abstract void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state);

	public abstract void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response);

	public abstract void onSubscriptionChecked(boolean supported);

	/** Answers SUPPORTED at once and through onBillingChecked later on the main thread. */
	public BillingController.BillingStatus checkBillingSupported() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!isDestroyed()) onBillingChecked(true);
			}
		});
		return BillingController.BillingStatus.SUPPORTED;
	}

	public void requestPurchase(String itemId) {
		BillingController.requestPurchase(this, itemId);
	}
}
