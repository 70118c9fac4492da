/*
 * Supplies the view shown for the tab at a given position.
 */
package io.fruitful.helpmebuy.widgets;

import android.view.View;

public interface TabsAdapter {

	View getView(int position);

}
