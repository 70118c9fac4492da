package io.fruitful.helpmebuy.ui.myhelp.chat;

/**
 * Actions the helper can take on a help from the chat screen: the action sheet
 * (ChatMyHelpDialogFragment) and the refund link in the chat rows report to this.
 */
public interface IActionChatMyHelp {

	void onItemDetails();

	void onAcceptDeal();

	void onViewRating();

	void onRejectDeal();

	void onMarkAsDelivering();

	void onAcceptRefund();

	void onRefuseRefund();

	void onCancelDeal();

	void onRefundCompleted();
}
