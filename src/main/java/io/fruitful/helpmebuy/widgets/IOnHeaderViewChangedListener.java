/*
 * Callbacks for a header view being shown or hidden, updating, and finishing an update.
 */
package io.fruitful.helpmebuy.widgets;

import android.view.View;

public interface IOnHeaderViewChangedListener {
	void onViewChanged(View view, boolean show);

	void onViewUpdateFinish(View view);

	void onViewUpdating(View view);
}
