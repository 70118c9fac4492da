/*
 * Callback reporting a delivery-before choice: either a chosen time or no preference.
 */
package io.fruitful.helpmebuy.ui.quickwant;

import io.fruitful.helpmebuy.model.TimeObject;

public interface IDeliveryBefore {
	public void onDone(TimeObject time);
	public void onNoPreference();
}
