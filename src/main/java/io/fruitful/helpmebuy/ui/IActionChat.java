/*
 * Declares thirteen no-argument callbacks, one for each chat action, for an implementing class to
 * handle.
 */
package io.fruitful.helpmebuy.ui;

public interface IActionChat {

	void onBlockHelper();

	void onRateHelper();

	void onAskForRefund();

	void onViewRatingResult();

	void onCancelOrder();

	void onItemDetails();

	void onRefundReceived();

	void onConfirmReceivedProduct();
	
	void onReject();

	void onSuspend();

	void onResumeHelp();

	void onPay();

	void onPlaceOrder();
	

}
