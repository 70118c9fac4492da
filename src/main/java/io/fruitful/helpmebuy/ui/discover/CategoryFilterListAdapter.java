/*
 * Shows a list of categories as checkboxes whose checked state is kept on the Category objects
 * themselves. The constructor marks the first selections from an id string: "All" checks the first
 * entry, and any other value checks each category whose value is among its "-"-separated parts.
 * Clicking a box writes its state back to the list, and the first entry acts as an "All" option
 * that excludes the others. getArrayList hands the same list back so a caller can read the
 * selections.
 */
package io.fruitful.helpmebuy.ui.discover;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.Category;
import io.fruitful.helpmebuy.utils.LocalizationUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class CategoryFilterListAdapter extends ArrayAdapter<Category> {
	private Context mContext;
	private ArrayList<Category> mArrayList;
	/**
	 * Per instance, taken from the context passed to the constructor.
	 */
	private LayoutInflater mInflater = null;
	private String mCategoriesId;

	public CategoryFilterListAdapter(Context context,
			ArrayList<Category> arrayList, String categoriesId) {
		super(context, 0, arrayList);
		this.mContext = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mArrayList = arrayList;
		mCategoriesId = categoriesId;
		// check status of category
		if (mCategoriesId.equals("All")) {
			// Entry 0 is taken to be the "All" category, so the list must hold at least one
			// element here.
			mArrayList.get(0).setIsCheck(true);
		} else {
			for (Category category : mArrayList) {
				// A category is checked when its value is one of the "-"-joined ids. The flags are
				// set on the caller's Category objects.
				if (Arrays.asList(mCategoriesId.split("-")).contains(category.getValue())) {
					category.setIsCheck(true);
				}
			}
		}
	}

	@Override
	public int getCount() {
		return mArrayList.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Category getItem(int position) {
		return super.getItem(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		Holder holder;
		if (v == null) {
			v = mInflater.inflate(R.layout.layout_category_filter_list_item,
					null);
			holder = new Holder();
			holder.cbCategory = (CheckBox) v.findViewById(R.id.cbCategory);
			v.setTag(holder);

			holder.cbCategory.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (mArrayList != null) {
						CheckBox cb = (CheckBox) view;
						// The index comes from the tag getView sets on each bind, not from a value
						// captured when the listener was made.
						int positionClick = (Integer) cb.getTag();
						// Skips clicks whose stored index is past the end of the list.
						if (mArrayList.size() > positionClick) {
							mArrayList.get(positionClick).setIsCheck(
									cb.isChecked());
							// Reset the status of the "All" category
							if (positionClick > 0) {
								// For example, checking entry 3 sets its flag and then unchecks
								// entry 0.
								mArrayList.get(0).setIsCheck(false);
							} else if (positionClick == 0) {
								// Clicking entry 0 clears every other entry, whether the click
								// checked or unchecked it.
								for (int i = 0; i < mArrayList.size(); i++) {
									if (i > 0) {
										Category c = mArrayList.get(i);
										c.setIsCheck(false);
									}
								}
							}
							// Rebinds the rows so the other checkboxes show the flags just
							// changed.
							notifyDataSetChanged();
						}
					}
				}
			});
		} else {
			holder = (Holder) v.getTag();
		}

		Category categoryItem = (Category) mArrayList.get(position);

		if (categoryItem != null) {
			holder.cbCategory.setChecked(categoryItem.isIsCheck());
		}
		if (categoryItem != null) {
			holder.cbCategory.setText(LocalizationUtils
					.localize(categoryItem.getValue()));
			// This position tag is what the click listener reads back to find its category.
			holder.cbCategory.setTag(position);
		}
		return v;

	}

	/**
	 * Get array list
	 */
	public ArrayList<Category> getArrayList() {
		// Returns the same list the constructor was given, so its flags reflect the user's clicks.
		return mArrayList;
	}

	static class Holder {
		public CheckBox cbCategory;

	}

}
