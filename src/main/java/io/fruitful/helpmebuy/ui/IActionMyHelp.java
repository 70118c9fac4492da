/*
 * Declares two no-argument callbacks for copying and cancelling a want.
 */
package io.fruitful.helpmebuy.ui;

public interface IActionMyHelp {

	void onCopyWant();

	void onCancelWant();

}
