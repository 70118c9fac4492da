/*
 * Declares three callbacks: resuming a want with a boolean flag, editing a given want, and
 * cancelling.
 */
package io.fruitful.helpmebuy.ui;

import io.fruitful.helpmebuy.model.Want;

public interface IActionMyWant {
	void onResumWant(boolean fromBottom);
	
	void onEditWant(Want want);

	void onCancelWant();
}
