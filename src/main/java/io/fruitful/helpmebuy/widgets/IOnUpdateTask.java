/*
 * Callbacks the refreshing list calls in order: start, background work, then UI.
 */
package io.fruitful.helpmebuy.widgets;

public interface IOnUpdateTask {
	void onUpdateStart();

	void updateBackground();

	void updateUI();
}
