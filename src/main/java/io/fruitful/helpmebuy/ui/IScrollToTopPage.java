/*
 * Callback contract with a single no-argument hook asking a page to scroll to its top.
 */
package io.fruitful.helpmebuy.ui;

public interface IScrollToTopPage {
	public void onScrollToTop();
}
