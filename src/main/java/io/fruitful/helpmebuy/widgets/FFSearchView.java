package io.fruitful.helpmebuy.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.actionbarsherlock.widget.SearchView;

import io.fruitful.helpmebuy.R;

/**
 * Action-bar search view (ActionBarSherlock's, so it holds R.id.abs__search_src_text). Unlike
 * the stock one, its close button always closes the search and calls the OnCloseListener, also
 * while text is typed; the stock button then only clears the text.
 */
public class FFSearchView extends SearchView {

	public FFSearchView(Context context) {
		super(context);
		init();
	}

	public FFSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		View closeButton = findViewById(R.id.abs__search_close_btn);
		if (closeButton != null) {
			closeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// With an empty query, iconifying runs the stock close: the listener, then
					// the collapse.
					setQuery("", false);
					setIconified(true);
				}
			});
		}
	}
}
