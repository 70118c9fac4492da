/*
 * Callback contract with two hooks: sending a photo, and showing a photo by URL.
 */
package io.fruitful.helpmebuy.ui;

public interface IActionSendMessage {
	public void onSendPhoto();
	public void onShowPhoto(String url);
}
