// Stand-in for robotmedia billing's Transaction: only the purchase states the app reads.
package net.robotmedia.billing.model;

public class Transaction {
	public enum PurchaseState {
		PURCHASED, CANCELLED, REFUNDED, EXPIRED
	}
}
