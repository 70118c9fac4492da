/*
 * Callback contract for switching or scrolling pages by position, passing an int array, and
 * delivering a ChatMessage.
 */
package io.fruitful.helpmebuy.ui;

import io.fruitful.helpmebuy.model.ChatMessage;

public interface ISwitchFragment {
	public void onSwitchFragment(int position);
	public void onScrollToTop(int position);
	public void onNumberBatches(int[] numbers);
	public void onUpdateMessage(ChatMessage message);

}
