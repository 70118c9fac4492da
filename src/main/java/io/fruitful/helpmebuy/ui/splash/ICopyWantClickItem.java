/*
 * Callback for a tap that copies a Want, passing that Want along.
 */
package io.fruitful.helpmebuy.ui.splash;

import io.fruitful.helpmebuy.model.Want;

public interface ICopyWantClickItem {
	public void onCopyWant(Want want);
}
