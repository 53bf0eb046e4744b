/*
 * Lets the user buy in-game cash through in-app billing and reports each purchase state change to
 * the game server. The buy button's click handler asks the billing helper whether billing is
 * supported. If it is, the handler maps the checked radio button to a product id and starts the
 * purchase; otherwise it shows a toast. The billing helper later calls onPurchaseStateChanged,
 * which turns the state into a word, posts it with the product id through the application's
 * requestPost and shows the server's error text from the reply. The activity also reports its
 * start and stop to the analytics tracker.
 */
package com.privolin.mafia;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.HashMap;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.BillingRequest;
import net.robotmedia.billing.helper.AbstractBillingActivity;
import net.robotmedia.billing.model.Transaction;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class BuyCash extends AbstractBillingActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so that the inflated
		// layout is built with it.
		MainActivity.setTheme(BuyCash.this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buy_cash);
		// Обработка нажатия на кнопку "Купить"
		Button buyButton = (Button) this.findViewById(R.id.buy);
		buyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				BillingController.BillingStatus bs = checkBillingSupported();
				switch (bs) {
				case SUPPORTED:
					String sku = null;
					// The checked radio button decides the product id, so the buy_5000 button
					// gives sku cash_5000. There is no default branch, so an id that matches none
					// of these cases leaves sku null when it reaches requestPurchase.
					switch (((RadioGroup) findViewById(R.id.sum))
							.getCheckedRadioButtonId()) {
					case R.id.buy_1000:
						sku = "cash_1000";
						break;
					case R.id.buy_2000:
						sku = "cash_2000";
						break;
					case R.id.buy_5000:
						sku = "cash_5000";
						break;
					case R.id.buy_10000:
						sku = "cash_10000";
						break;
					case R.id.buy_25000:
						sku = "cash_25000";
						break;
					case R.id.buy_50000:
						sku = "cash_50000";
						break;
					}
					requestPurchase(sku);
					break;
				// Any status other than SUPPORTED shows the not-supported toast and starts no
				// purchase.
				default:
					Toast.makeText(BuyCash.this,
							R.string.billing_not_supported, Toast.LENGTH_LONG)
							.show();
					break;
				}

			}
		});
	}

	// [START onStart_onStop]
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	// [END onStart_onStop]

	@Override
	public byte[] getObfuscationSalt() {
		return "OBFUSCATION_SALT_PLACEHOLDER".getBytes();
	}

	@Override
	public String getPublicKey() {
		return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkrdbCZCC1ZuWY4aRpVoW/9wPbVeY4XhqCA02/OagW3S+g5PKd5ZCO65SmX/s4A0Ua8gJneVGlF16WGAf1fgn1oyYLHxoZckPFoZp5Hm0J0LBRwmT26zcOFR6pijmLsGAk+tTXN3VLd1wtn4cbQxIjrphh4a4etB/26LVnfmx1J+y3sat8VXW7bYeLCd/hpQ0J4uTRAvekxkpTgX0Fkc6L5vuqxsuzB9HiPQ+kLzbcF5XD1nFdeiRlrT/zb6HmNiV+cNBsB6aJxQSY9gmQ0+3npiEQVJouiTPvqzHASbg3W8uIXyUlSPL6oeKXc8B0gRgn+c880vYDq6juYCydkV3pwIDAQAB";
	}

	@Override
	public void onBillingChecked(boolean supported) {
	}

	@Override
	public void onPurchaseStateChanged(String productId,
			Transaction.PurchaseState purchaseState) {
		// States not listed below keep the word unknown, so the server still gets a report for
		// them.
		String pState = "unknown";
		switch (purchaseState) {
		case PURCHASED:
			pState = "purchased";
			break;
		case CANCELLED:
			pState = "cancelled";
			break;
		case REFUNDED:
			pState = "refunded";
			break;
		case EXPIRED:
			pState = "expired";
			break;
		}

		final HashMap<String, String> post = new HashMap<String, String>();
		post.put("state", pState);
		post.put("item", productId);

		MyApplication kernel = ((MyApplication) getApplication());
		// Sends the state word and the product id as form fields; the reply is read only when the
		// load ends with RESULT_OK.
		kernel.requestPost(BuyCash.this, true,
				"http://wap.mafia-game.example/utils/app-push-registration.php", post,
				new DataLoader.OnFinishListener() {

					@Override
					public void onFinish(int result, Document document) {
						if (result == DataLoader.RESULT_OK) {
							try {
								// The text of the first error element becomes a toast. A reply
								// with no error element, or an empty one, throws
								// NullPointerException, which is only logged, so no toast appears.
								Node root = document
										.getElementsByTagName("error").item(0);
								Toast.makeText(
										BuyCash.this,
										root.getFirstChild().getNodeValue(),
										Toast.LENGTH_LONG).show();
							} catch (NullPointerException e) {
								e.printStackTrace();
							}
						}
					}
				});

	}

	@Override
	public void onRequestPurchaseResponse(String productId,
			BillingRequest.ResponseCode response) {
	}

	@Override
	public void onSubscriptionChecked(boolean supported) {
	}
}
