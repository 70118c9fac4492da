/*
 * An activity where the user picks one of four sort modes, a set of categories, and a buy-from
 * country. On refresh it saves these choices to the app preferences and finishes, returning a
 * title. onCreate loads the saved mode and country and seeds the category list with an "All" entry
 * at index 0. It then starts CategoryTask, which fetches categories from Parse and binds them
 * through Handler message 3. The refresh button runs LatestWantTask, which builds the category-id
 * string and writes the preferences in the background. That task's result triggers message 5,
 * which sets RESULT_OK with the title and finishes. The activity registers itself on the
 * application instance, and onDestroy clears that reference only while it still points here.
 */
package io.fruitful.helpmebuy.ui.discover;

import android.app.ActionBar;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseQuery;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.Category;
import io.fruitful.helpmebuy.model.Country;
import io.fruitful.helpmebuy.model.Want;
import io.fruitful.helpmebuy.ui.BaseSherlockActivity;

import java.util.ArrayList;
import java.util.List;

public class CategoryFilterActivity extends BaseSherlockActivity implements View.OnClickListener {
	private static final String TAG = "CategoryFilterActivity";
	private ListView mLvChoiceCategory;
	private RelativeLayout mRlLoading, mRlFilterBuyFrom;
	private TextView mTvTitleActionbar, mTvFilterBuyFrom;
	private Button mIbRefreshFilter, mBtnResetFilter;
	private LinearLayout mLnLatest, mLnFavourite, mLnMostCopied, mLnLeastHelped;
	private ArrayList<Want> mWantArrayList;
	private ArrayList<Category> mCategoriesArray;
	private CategoryFilterListAdapter mCategoryFilterListAdapter;
	/**
	 * Because this field is static, the "All" entry is created on the first onCreate and shared by
	 * every later instance, including its checked flag.
	 */
	private static Category categoryAll;
	// radio
	private int mFilterBy;
	/**
	 * This holds the country's display value. It starts from preferences, changes through
	 * doSelectCountry or resetData, and is saved only by LatestWantTask.
	 */
	private String mCountryFilter;
	/**
	 * Holds the title returned by LatestWantTask, which message 5 reads.
	 */
	private String mNameFilter;

	/**
	 * Codes 2 and 0 show and hide the loading overlay, 1 and 4 show error toasts, 3 binds the
	 * category list, and 5 returns the result and finishes. Every case first checks
	 * getBaseContext() before touching the UI.
	 */
	Handler handleUpdate = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (getBaseContext() != null) {
					finishLoading();
				}
				break;
			case 1:
				if (getBaseContext() != null) {
					showToast(mActivity, getResources().getString(R.string.error_loading_category));
				}
				break;
			case 2:
				if (getBaseContext() != null) {
					startLoading();
				}
				break;
			case 3:
				if (getBaseContext() != null) {
					// Each code-3 message rebuilds the adapter over the whole list, with the saved
					// categories-id string deciding which rows start checked.
					if (mCategoriesArray != null) {
						mCategoryFilterListAdapter = new CategoryFilterListAdapter(mContext, mCategoriesArray,
								HMBApplication.getInstance().mHMBPref.getCategoriesId());
						mLvChoiceCategory.setAdapter(mCategoryFilterListAdapter);
					}

				}
				break;
			case 4:
				if (getBaseContext() != null) {
					showToast(mActivity, getResources().getString(R.string.error_loading_want));
				}
				break;
			case 5:
				if (getBaseContext() != null) {
					// The title goes back to the caller under "titleActionbarFilter" and is also
					// written to preferences. When the task returned null, that title is "".
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("titleActionbarFilter", mNameFilter);
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
					HMBApplication.getInstance().mHMBPref.createTitleActionBar(mNameFilter);
					finish();
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The shared "All" entry is built once, using the title string as it reads at that moment.
		if (categoryAll == null) {
			categoryAll = new Category("All", getResources().getString(R.string.title_all));
		}
		HMBApplication.getInstance().categoryFilterActivity = this;
		mCountryFilter = HMBApplication.getInstance().mHMBPref.getCountryFilter();
		View v = getLayoutInflater().inflate(R.layout.layout_actionbar_filter_discover, null);
		mActionBar.setCustomView(v);
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		setContentView(R.layout.layout_filter_discover_activity);

		// initControll sets mFilterBy and the "All"-seeded list, and initView finds the rows.
		// checkRadioButton needs both, so it must run after them. CategoryTask must start last so
		// its results land after index 0.
		initControll();
		initView();
		checkRadioButton(mFilterBy);
		new CategoryTask().execute();
	}

	/**
	 * All four rows are cleared first and then one is selected. An id outside 0 to 3 leaves none
	 * selected.
	 */
	private void checkRadioButton(int id) {
		mLnLatest.setSelected(false);
		mLnFavourite.setSelected(false);
		mLnMostCopied.setSelected(false);
		mLnLeastHelped.setSelected(false);
		switch (id) {
		case 0:
			mLnLatest.setSelected(true);
			break;
		case 1:
			mLnFavourite.setSelected(true);
			break;
		case 2:
			mLnMostCopied.setSelected(true);
			break;
		case 3:
			mLnLeastHelped.setSelected(true);
			break;
		}
	}

	@Override
	protected void initControll() {
		super.initControll();
		mFilterBy = HMBApplication.getInstance().mHMBPref.getFilterBy();
		mCategoriesArray = new ArrayList<Category>();
		// "All" must stay at index 0, because LatestWantTask reads index 0 as the "All" choice.
		mCategoriesArray.add(categoryAll);
	}

	@Override
	protected void initView() {
		super.initView();
		mTvTitleActionbar = (TextView) findViewById(R.id.tvTitle);
		mIbRefreshFilter = (Button) findViewById(R.id.ibRefreshFilter);
		mBtnResetFilter = (Button) findViewById(R.id.ibResetFilter);
		mLnLatest = (LinearLayout) findViewById(R.id.lnLatest);
		mLnFavourite = (LinearLayout) findViewById(R.id.lnFavourite);
		mLnMostCopied = (LinearLayout) findViewById(R.id.lnMostCopied);
		mLnLeastHelped = (LinearLayout) findViewById(R.id.lnLeastHelped);
		mRlLoading = (RelativeLayout) findViewById(R.id.rlLoading);
		mLvChoiceCategory = (ListView) findViewById(R.id.lvCategoryFilter);
		mRlFilterBuyFrom = (RelativeLayout) findViewById(R.id.rlFilterBuyFrom);
		mTvFilterBuyFrom = (TextView) findViewById(R.id.tvFilterBuyFrom);
		mLnLatest.setOnClickListener(this);
		mLnFavourite.setOnClickListener(this);
		mLnMostCopied.setOnClickListener(this);
		mLnLeastHelped.setOnClickListener(this);
		mTvTitleActionbar.setOnClickListener(this);
		mIbRefreshFilter.setOnClickListener(this);
		mBtnResetFilter.setOnClickListener(this);
		mRlFilterBuyFrom.setOnClickListener(this);
		mTvFilterBuyFrom.setText(mCountryFilter);
	}

	private void startLoading() {
		mRlLoading.setVisibility(View.VISIBLE);
	}

	private void finishLoading() {
		mRlLoading.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Tapping the title closes the screen without saving anything or setting a result.
		case R.id.tvTitle:
			finish();
			break;
		case R.id.ibRefreshFilter:
			// The task receives the live category list, so it reads the check flags as they stand
			// when it runs.
			new LatestWantTask(mCategoriesArray, mFilterBy, mCountryFilter).execute();
			break;
		case R.id.ibResetFilter:
			resetData();
			break;
		// Mode rows change only local state. Nothing is saved until refresh.
		case R.id.lnFavourite:
			mFilterBy = 1;
			checkRadioButton(mFilterBy);
			break;
		case R.id.lnLatest:
			mFilterBy = 0;
			checkRadioButton(mFilterBy);
			break;
		case R.id.lnMostCopied:
			mFilterBy = 2;
			checkRadioButton(mFilterBy);
			break;
		case R.id.lnLeastHelped:
			mFilterBy = 3;
			checkRadioButton(mFilterBy);

			break;
		case R.id.rlFilterBuyFrom:
			Intent i = new Intent(CategoryFilterActivity.this, SelectCountryOnFilterActivity.class);
			// The picker's single-choice mode, pre-checking this filter's country; the pick comes
			// back through doSelectCountry.
			HMBApplication.getInstance().setCallFromShipTo(true);
			i.putExtra("countryFilter", mCountryFilter);
			startActivity(i);
			break;

		}
	}

	/**
	 * This restores mode 0 and the "any where" country on screen and unchecks every category,
	 * including the shared "All". Only the categories id is saved at once, while mode and country
	 * wait for refresh.
	 */
	private void resetData() {
		mFilterBy = 0;
		checkRadioButton(mFilterBy);
		mTvFilterBuyFrom.setText(getString(R.string.any_where));
		mCountryFilter = getString(R.string.any_where);
		if (mCategoriesArray != null) {
			for (Category iteCategory : mCategoriesArray) {
				iteCategory.setIsCheck(false);
			}
			HMBApplication.getInstance().mHMBPref.createCategoriesId("All");
			// The adapter is rebuilt so the rows re-read the just-saved "All" id.
			mCategoryFilterListAdapter = new CategoryFilterListAdapter(mContext, mCategoriesArray,
					HMBApplication.getInstance().mHMBPref.getCategoriesId());
			mLvChoiceCategory.setAdapter(mCategoryFilterListAdapter);
		}
	}
	
	

	private class LatestWantTask extends AsyncTask<Void, Void, String> {
		private ArrayList<Category> categoriesArray;
		private int filterBy;
		private String nameFilter;
		private String countryFilter;

		/**
		 * nameFilter is not set here; doInBackground derives it from filterBy.
		 */
		private LatestWantTask(ArrayList<Category> categoriesArray, int filterBy, String countryFilter) {
			this.categoriesArray = categoriesArray;
			this.filterBy = filterBy;
			this.countryFilter = countryFilter;
		}

		@Override
		protected String doInBackground(Void... params) {
			// A null or empty list returns null and saves nothing. onPostExecute still finishes
			// with RESULT_OK and an empty title.
			if (categoriesArray != null && categoriesArray.size() > 0) {
				String catgoriesId = "";
				// A filterBy outside 0 to 3 leaves nameFilter null, and that null is then saved as
				// the title.
				switch (filterBy) {
				case 0:
					nameFilter = getString(R.string.title_latest);
					break;
				case 1:
					nameFilter = getString(R.string.title_favorite);
					break;
				case 2:
					nameFilter = getString(R.string.title_most_copied);
					break;
				case 3:
					nameFilter = getString(R.string.title_least_helped);
					break;
				default:
					break;
				}
				// When "All" is checked, every other checked category is ignored.
				if (categoriesArray.get(0).isIsCheck()) {
					catgoriesId = "All";
				} else {
					// Checked entries after index 0 are joined with "-". If the entries at indexes
					// 2 and 4, with values x and y, are checked, the loop builds "-x-y", and the
					// strip below yields "x-y". When nothing is checked the string stays "", which
					// becomes "All".
					for (int i = 0; i < categoriesArray.size(); i++) {
						if (i != 0) {
							if (categoriesArray.get(i) != null && categoriesArray.get(i).isIsCheck()) {
								catgoriesId += "-" + categoriesArray.get(i).getValue();
							}
						}
					}
				}
				if (catgoriesId.startsWith("-")) {
					catgoriesId = catgoriesId.substring(1, catgoriesId.length());
				}
				if (catgoriesId.equalsIgnoreCase("")) {
					catgoriesId = "All";
				}
				// All four preferences are written on the background thread before the result is
				// posted.
				HMBApplication.getInstance().mHMBPref.createCategoriesId(catgoriesId);
				HMBApplication.getInstance().mHMBPref.createFilterBy(filterBy);
				HMBApplication.getInstance().mHMBPref.createTitleActionBar(nameFilter);
				HMBApplication.getInstance().mHMBPref.createCountryFilter(countryFilter);
				return nameFilter;
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			// A cancelled task hides the overlay so it does not stay on screen.
			handleUpdate.sendEmptyMessage(0);
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			// The overlay is shown before the background work starts.
			handleUpdate.sendEmptyMessage(2);
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {
			// A null result becomes "", so message 5 always stores and returns a non-null title.
			if (result == null) {
				result = "";
			}
			mNameFilter = result;
			// Both messages are queued in order, so the result is set and the activity finishes
			// before the overlay is hidden.
			handleUpdate.sendEmptyMessage(5);
			handleUpdate.sendEmptyMessage(0);
		}
	}

	private class CategoryTask extends AsyncTask<Void, Void, List<Category>> {

		@Override
		protected List<Category> doInBackground(Void... params) {
			ParseQuery<Category> query = Category.getQuery();
			try {
				// This is a blocking query, which is fine here because doInBackground runs off the
				// main thread. A task cancelled in the meantime drops its results.
				List<Category> listCategories = query.find();
				if (isCancelled()) {
					return null;
				}
				return listCategories;
			} catch (ParseException e) {
				return null;
			}
		}

		@Override
		protected void onPreExecute() {
			// The overlay is shown while categories load.
			handleUpdate.sendEmptyMessage(2);
			super.onPreExecute();
		}

		@Override
		protected void onCancelled() {
			handleUpdate.sendEmptyMessage(0);
			super.onCancelled();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(List<Category> result) {
			if (result == null) {
				handleUpdate.sendEmptyMessage(1);
			} else {
				if (mCategoriesArray == null) {
					mCategoriesArray = new ArrayList<Category>();
					Category categoryAll = new Category("All", getResources().getString(R.string.title_all));
					mCategoriesArray.add(categoryAll);
				}
				// Fetched categories are appended after "All", so index 0 keeps its meaning.
				// Message 3 then rebinds the list.
				mCategoriesArray.addAll(result);
				handleUpdate.sendEmptyMessage(3);
			}
			// The overlay is hidden whether the load succeeded or failed.
			handleUpdate.sendEmptyMessage(0);
		}
	}

	/**
	 * This only updates the label and the field. The country is saved when refresh runs
	 * LatestWantTask.
	 */
	public void doSelectCountry(Country item) {
		mTvFilterBuyFrom.setText(item.getValue());
		mCountryFilter = item.getValue();
	}

	@Override
	protected void onDestroy() {
		// The reference is cleared only if it still names this instance, so a newer instance's
		// registration is not wiped.
		if (HMBApplication.getInstance().categoryFilterActivity == this) {
			HMBApplication.getInstance().categoryFilterActivity = null;
		}
		super.onDestroy();
	}

}
