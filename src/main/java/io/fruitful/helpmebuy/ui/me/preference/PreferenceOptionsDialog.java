/*
 * Builds a titled single-choice list dialog in which subclasses supply the row adapter and receive
 * the tapped entry. The constructor reads the string array once into mEntries. onCreate shows the
 * title and binds createAdapter to the list. A tap looks up the entry by position and closes the
 * dialog.
 */
package io.fruitful.helpmebuy.ui.me.preference;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import io.fruitful.helpmebuy.R;

/**
 * A titled list of preference choices: a tap hands the entry, unchanged, to onPick and closes
 * the dialog.
 */
abstract class PreferenceOptionsDialog extends Dialog implements AdapterView.OnItemClickListener {

	private final int mTitle;
	protected final String[] mEntries;

	PreferenceOptionsDialog(Activity activity, int title, int entries) {
		super(activity);
		mTitle = title;
		// This is read in the constructor, so mEntries is already filled when a subclass's
		// createAdapter runs in onCreate.
		mEntries = activity.getResources().getStringArray(entries);
	}

	protected abstract ArrayAdapter<String> createAdapter();

	protected abstract void onPick(String entry);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_preference_options);
		((TextView) findViewById(R.id.tvTitlePreferenceOptions)).setText(mTitle);
		ListView lvOptions = (ListView) findViewById(R.id.lvPreferenceOptions);
		lvOptions.setAdapter(createAdapter());
		lvOptions.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes mEntries directly, so the adapter must list the same entries in the
		// same order. For example, a tap on row 2 passes mEntries[2]. onPick runs before dismiss.
		onPick(mEntries[position]);
		dismiss();
	}
}
