/*
 * Callback for a tapped want photo, given the list and position.
 */
package io.fruitful.helpmebuy.ui.discover;

import io.fruitful.helpmebuy.model.Want;

import java.util.ArrayList;

public interface IClickPhotoItem {
	public void onClickPhotoItem(ArrayList<Want> wants, int position);
}
