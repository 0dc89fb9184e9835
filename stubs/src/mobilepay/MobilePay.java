/*
 * Stand-in for the external mobile-payment plugin that took the app's signed subscription
 * orders. There is no payment service here: every order is answered unpaid.
 */
package mobilepay;

public class MobilePay {

	/** Sends an order; returns whether it was paid. */
	public static boolean pay(String subject, String body, String totalFee) {
		return false;
	}
}
