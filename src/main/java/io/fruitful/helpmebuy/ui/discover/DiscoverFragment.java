/*
 * Shows a pageable list of wants from the Parse backend, filtered by category, country and a sort
 * or favourites mode taken from HMBApplication preferences, with a search box in the action bar,
 * infinite scrolling and a check for newer app versions. Each load runs as an AsyncTask that
 * builds a ParseQuery in doInBackground and then, on the main thread, replaces or appends to
 * mWantArrayList and posts numbered messages to handleUpdate. Those messages drive the loading
 * overlay, the adapter refresh, the no-result view and the keyboard. State that outlives the
 * fragment sits in the HMBApplication singleton: the want list handed over by newInstance, the
 * search flag, term and results, and the page counters for normal and search paging. initControl
 * must run in onCreate before onActivityCreated builds the adapter, and the action bar views that
 * the search and filter handlers use exist only after setUserVisibleHint(true) has inflated them.
 */
package io.fruitful.helpmebuy.ui.discover;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.FavoriteWant;
import io.fruitful.helpmebuy.model.Help;
import io.fruitful.helpmebuy.model.Want;
import io.fruitful.helpmebuy.ui.BaseSherlockFragment;
import io.fruitful.helpmebuy.ui.IActionSheet;
import io.fruitful.helpmebuy.ui.IBackFragment;
import io.fruitful.helpmebuy.ui.IChangeActionBar;
import io.fruitful.helpmebuy.ui.IScrollToTopPage;
import io.fruitful.helpmebuy.ui.login.LoginActivity;
import io.fruitful.helpmebuy.ui.quickwant.QuickWantActivity;
import io.fruitful.helpmebuy.utils.HMBNetworkUtils;
import io.fruitful.helpmebuy.utils.LocalizationUtils;
import io.fruitful.helpmebuy.utils.QueryUtils;
import io.fruitful.helpmebuy.utils.Utils;
import io.fruitful.helpmebuy.widgets.FFSearchView;
import io.fruitful.helpmebuy.widgets.IOnHeaderViewChangedListener;
import io.fruitful.helpmebuy.widgets.IOnUpdateTask;
import io.fruitful.helpmebuy.widgets.LoadMoreAndRefreshListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The fragment is its own listener for several sources: row clicks, load-more, header changes and
 * update callbacks from the list, photo clicks from the adapter, and the quick-want and filter
 * buttons in the action bar.
 */
public final class DiscoverFragment extends BaseSherlockFragment implements
		AdapterView.OnItemClickListener, LoadMoreAndRefreshListView.OnLoadMoreListener,
		IOnHeaderViewChangedListener, IClickPhotoItem, View.OnClickListener,
		IOnUpdateTask{

	private static final String KEY_CONTENT = "DiscoverFragment:Content";
	private static final String TAG = "DiscoverFragment";

	/**
	 * Same value as Activity.RESULT_OK; onActivityResult compares the result code against it.
	 */
	public static final int RESULT_OK = -1;
	private LoadMoreAndRefreshListView mLvDiscover;
	/**
	 * Passed to QuickWantActivity in its extras under "keyRequestCodeCreateWant", separate from
	 * the request code 93 that the launch itself uses.
	 */
	private int VALUE_REQUEST_CODE_CREATE_WANT = 1;
	/**
	 * Holds the latest reload started from search close or from the filter screen, so the next
	 * such reload can cancel it before replacing it.
	 */
	private LatestWantTask mLatestWantTask;
	private HMBApplication mHMBApplication;
	private int mPage;
	private RelativeLayout mRlLoading;
	/**
	 * When true, LatestWantTask skips the loading overlay; updateBackground sets it and the task's
	 * onPostExecute clears it.
	 */
	private boolean mIsRefreshOrLoadMore;
	/**
	 * True only while the menu is visible and the fragment is resumed at the same time.
	 */
	private boolean mIsVisible;
	private LatestWantTaskFromLocalDatastore mLatestWantTaskFromLocalDatastore;
	/**
	 * Static, so every instance shares it and each newInstance call replaces the value that
	 * earlier calls set.
	 */
	public static IActionSheet mIActionSheet;

	/**
	 * The list is not put in fragment arguments; it is parked in the HMBApplication singleton, and
	 * initControl later reads it back as mWantArrayList.
	 */
	public static DiscoverFragment newInstance(ArrayList<Want> wantArrayList,
			IActionSheet iActionSheet) {
		DiscoverFragment f = new DiscoverFragment();
		mIActionSheet = iActionSheet;
		HMBApplication.getInstance().setWantArrayDiscover(wantArrayList);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Runs here, before onCreateView, so the list and the action bar, back and scroll-to-top
		// callbacks exist before any view or adapter uses them.
		initControl();

	}

	@Override
	protected void initControl() {
		super.initControl();
		mWantArrayList = HMBApplication.getInstance().getWantArrayDiscover();
		mHMBApplication = HMBApplication.getInstance();
		// Refreshes the title from preferences; the null checks cover the time before
		// setUserVisibleHint has installed the custom action bar view with its tvTitle.
		mIChangeActionBar = new IChangeActionBar() {

			@Override
			public void onChangeActionBar() {
				if (HMBApplication.getInstance().mHMBPref != null) {
					if (mActionBar != null && mActionBar.getCustomView() != null) {
						TextView tvTitle = (TextView) mActionBar.getCustomView().findViewById(R.id.tvTitle);
						tvTitle.setText(HMBApplication.getInstance().mHMBPref.getTitleActionBar());
					}
				}
			}
		};

		mIBackFragment = new IBackFragment() {

			@Override
			public void onBackFragment() {
				// Passes back handling to the activity only while the fragment is attached.
				if (getActivity() != null) {
					if (mActivity != null) {
						mActivity.onBackPressed();
					}
				}
			}
		};

		mIScrollToTopPage = new IScrollToTopPage() {

			@Override
			public void onScrollToTop() {
				if(mLvDiscover != null){
					// Posting the scroll to the list's queue lets it run after any layout pass
					// already pending, instead of scrolling a list that is still being measured.
					mLvDiscover.post(new Runnable()
					{
						@Override
						public void run(){
							mLvDiscover.smoothScrollToPosition(0);
						}
					});
				}
			}
		};

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.layout_discover_list_fragment, container,
				false);
		mRlLoading = (RelativeLayout) rootView.findViewById(R.id.rlLoading);
		mLvDiscover = (LoadMoreAndRefreshListView) rootView.findViewById(R.id.lvDiscover);
		mLnDiscoverList = (LinearLayout) rootView.findViewById(R.id.lnDiscoverList);
		mLnDiscoverListSearch = (LinearLayout) rootView.findViewById(R.id.lnDiscoverListSearch);
		// The fragment receives row clicks, load-more requests, update events and header changes
		// from the custom list view.
		mLvDiscover.setOnItemClickListener(this);
		mLvDiscover.setOnLoadMoreListener(this);
		mLvDiscover.setOnUpdateTask(this);
		mLvDiscover.setOnHeaderViewChangedListener(this);
		// The divider colour comes from resources; the height of 15 is in pixels, which is what
		// setDividerHeight takes.
		mLvDiscover.setDivider(new ColorDrawable(getResources().getColor(
				R.color.bg_divider_list_discover)));
		mLvDiscover.setDividerHeight(15);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without a stored list no adapter is set. Later task results are then not shown, because
		// the tasks update the list only when both mWantArrayList and mDiscoverListAdapter exist.
		if (mWantArrayList != null) {
			mDiscoverListAdapter = new DiscoverListAdapter(mActivity,
					mWantArrayList, HMBApplication.getImageLoader(), this);
			mLvDiscover.setAdapter(mDiscoverListAdapter);
		}
		// The search panel starts hidden; setUserVisibleHint hides it again each time the
		// visibility hint changes.
		mLnDiscoverListSearch.setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resetting the flag to 0 makes checkForAppUpdate query the backend again on every resume;
		// the callback sets it to 1 once a settings row arrives.
		HMBApplication.getInstance().mHMBPref.createHasCheckedForUpdate(0);
		checkForAppUpdate();
	}
	@Override
	public void setMenuVisibility(boolean visible) {
		super.setMenuVisibility(visible);
		if (visible && isResumed()) {
			mIsVisible = true;
		} else {
			mIsVisible = false;
		}
	}

	/**
	 * Checking for app update when user start app
	 */
	public void checkForAppUpdate() {
		// Any value other than 1 means no settings row has been received since the last reset in
		// onResume.
		if (HMBApplication.getInstance().mHMBPref.getHasCheckedForUpdate() != 1) {
            ParseQuery<ParseObject> query = ParseQuery
                    .getQuery("AppUpdateSetting");
            // Sorting newest first and taking the first row means the latest AppUpdateSetting row
            // decides, and older rows are ignored.
            query.orderByDescending("createdAt");
            query.getFirstInBackground(new GetCallback<ParseObject>() {
                public void done(ParseObject object,
                  ParseException e) {
                    // Check for update based on stored latest version.
                    if (object != null) {
                        // Set before the version comparison, so a received row counts as checked
                        // even when no dialog follows.
                        HMBApplication.getInstance().mHMBPref.createHasCheckedForUpdate(1);
                        // Get latest version from parse object.
                    	  int mStoredLatestVersion = object.getInt("androidVersionNumber");
                        // Get should show update alert view option from parse
                        // object.
                        boolean isShouldShowAlert = object
                                .getBoolean("androidShouldShowAlert");
                        // Get should run as force update option from parse
                        // object.
                        boolean isForceUpdate = object
                                .getBoolean("androidIsForceUpdate");
                        // Get update URL from paras object.
                        String updateUrl = object
                                .getString("androidUpdateUrl");
                        // Offer the update when the row asks for an alert and is newer than this build.
                        try {
                            // Compares against the installed versionCode. Example: the row holds
                            // 12, the app is 10 and androidShouldShowAlert is true, so the dialog
                            // opens; with the row at 10 and the app at 10, nothing is shown.
                            int versionCode = mActivity.getPackageManager().getPackageInfo(
                                    mActivity.getPackageName(), 0).versionCode;
                            // getActivity() is checked because the background callback can arrive
                            // after the fragment has been detached, when no dialog could be built
                            // on it.
                            if (isShouldShowAlert && mStoredLatestVersion > versionCode && getActivity() != null) {
                                showUpdateAppDialog(isForceUpdate, updateUrl);
                            }
                        } catch (PackageManager.NameNotFoundException ex) {
                        }

                    }
                }
            });

        }
    }

    /**
     * Notify alert for update app.
     *
     * @param isForce
     * @param updateUrl
     */
    public void showUpdateAppDialog(boolean isForce, final String updateUrl) {
        // The optional update offers Yes and No and can be dismissed; the forced one has only an
        // update button and cannot be cancelled.
        if (isForce == false) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("New version of this app is available.  Update now?");

            /** Set Positive Buttons. **/
            builder.setCancelable(true);
            builder.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    // ACTION_VIEW with the URL from the settings row hands it to whichever
                    // installed app handles that link.
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(updateUrl));
                    startActivity(marketIntent);
                }
            });
            /** Set Negative Buttons. **/
            builder.setNegativeButton("No",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // The same message without the question, because the forced dialog offers no way to
            // decline.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("New version of this app is available. ");

            /** Set Positive Buttons. **/
            builder.setCancelable(true);
            builder.setPositiveButton("Update Now",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(updateUrl));
                    startActivity(marketIntent);
                }
            });

            AlertDialog alert = builder.create();
            // setCancelable(false) on the built dialog overrides the builder's
            // setCancelable(true), so back presses and outside touches do not close it.
            alert.setCancelable(false);
            alert.show();
        }
    }

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Every visibility change, whether shown or hidden, returns the page to the plain list and
		// hides the search results panel.
		if (mLnDiscoverList != null && mLnDiscoverListSearch != null) {
			mLnDiscoverListSearch.setVisibility(View.GONE);
			mLnDiscoverList.setVisibility(View.VISIBLE);
		}

		if (isVisibleToUser) {
			// The discover action bar is inflated anew each time the page becomes visible, so all
			// listeners below are attached to fresh views and the older views are dropped.
			LayoutInflater li = mActivity.getLayoutInflater();
			View view = li.inflate(io.fruitful.helpmebuy.R.layout.layout_actionbar_discover,null);
			mActionBar.setCustomView(view);
			// DISPLAY_SHOW_CUSTOM
			mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

			// Set title app
			if (HMBApplication.getInstance().mHMBPref != null) {
				if (mActionBar != null) {
					mTvTitle = (TextView) view.findViewById(R.id.tvTitle);
					// The stored title goes through LocalizationUtils here, while the action bar
					// callback and onActivityResult set the stored text as it is.
					mTvTitle.setText(LocalizationUtils.localize(HMBApplication.getInstance().mHMBPref.getTitleActionBar()));
					mIbQuickWant = (ImageButton) view.findViewById(R.id.ibQuickWant);
					mIbFilter = (ImageButton) view.findViewById(R.id.ibFilter);
					mIbQuickWant.setOnClickListener(this);
					mIbFilter.setOnClickListener(this);
					FFSearchView svActionBar = (FFSearchView) view.findViewById(R.id.svActionBar);
					// abs__search_src_text is the text field inside the search view. The Search
					// IME action makes the keyboard show a search key, which the editor listener
					// below handles.
					mEtSearch = (EditText) svActionBar.findViewById(R.id.abs__search_src_text);
					mEtSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
					svActionBar.setOnCloseListener(new FFSearchView.OnCloseListener() {

						@Override
						public boolean onClose() {
							// mIsShowFilter holds the filter button's visibility captured when
							// search opened, so closing search restores it instead of forcing it
							// visible.
							mIbFilter.setVisibility(mIsShowFilter);
							mIbQuickWant.setVisibility(View.VISIBLE);
							mTvTitle.setVisibility(View.VISIBLE);
							mEtSearch.setText("");
							mEtSearch.clearFocus();
							// The field stays unfocusable by touch until the search button is
							// pressed again.
							mEtSearch.setFocusableInTouchMode(false);
							// Clears the no-result message that an empty search may have left.
							mActivity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									updateNoSearchResultDiscover(false);
									
								}
							});
							
							// Closing search resets search paging and reloads the normal list from
							// page 0 only when a search result is on screen; closing without one
							// leaves the list as it is.
							if(HMBApplication.getInstance().isSearchDiscover()){
								HMBApplication.getInstance().setSearchDiscover(false);
								HMBApplication.getInstance().setCurrentPageSearchDiscover(0);
								// Load latest want for all
								if (HMBApplication.getInstance().mHMBPref != null) {
									if (HMBNetworkUtils.isConnected(mActivity)) {
										// Query latest want
										if ((mLatestWantTask != null)
												&& !mLatestWantTask.isCancelled()) {
											// cancel(false) lets the old task's background work
											// finish but suppresses its onPostExecute, so it
											// cannot overwrite the list after the new task has
											// run; its onCancelled hides the overlay.
											mLatestWantTask.cancel(false);
										}
										// The page is reset so the next load-more continues from
										// the second page of the new result.
										HMBApplication.getInstance().setCurrentPageDiscover(0);
										mLatestWantTask = new LatestWantTask(HMBApplication
												.getInstance().mHMBPref.getCategoriesId(),
												HMBApplication.getInstance().mHMBPref.getFilterBy(),
												HMBApplication.getInstance().mHMBPref.getObjectIdUser(),
												HMBApplication.getInstance().mHMBPref.getCountryFilter(), true);
										mLatestWantTask.execute();

									} else {
										// Offline, the search result list stays on screen and only
										// a toast appears.
										showToast(mActivity, getString(R.string.connect_error_check_network));
									}
								}
							}
							return false;
						}
					});
					svActionBar.setOnSearchClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							// Captures whether the filter button was showing before hiding it, so
							// the close listener can restore it.
							if (mIbFilter != null && mIbFilter.isShown()) {
								mIsShowFilter = View.VISIBLE;
							} else if (mIbFilter != null && !mIbFilter.isShown()) {
								mIsShowFilter = View.GONE;
							}

							mIbFilter.setVisibility(View.GONE);
							mIbQuickWant.setVisibility(View.GONE);
							mTvTitle.setVisibility(View.GONE);
							// The search field becomes focusable only while search is open; it
							// then takes focus and the keyboard is forced open.
							mEtSearch.setFocusableInTouchMode(true);
							mEtSearch.requestFocus();
							InputMethodManager imm = (InputMethodManager) getActivity()
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
						}
					});

					mEtSearch.setOnEditorActionListener(new EditText.OnEditorActionListener() {

						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							// Only the Search key runs a search; returning true consumes it, while
							// other actions fall through to the default handling.
							if (actionId == EditorInfo.IME_ACTION_SEARCH) {
								searchDiscover(mEtSearch);
								return true;
							}
							return false;
						}
					});
					// Back from a search result's detail, the search shows open on its term again.
					if (HMBApplication.getInstance().isSearchDiscover()) {
						svActionBar.setIconified(false);
						svActionBar.setQuery(HMBApplication.getInstance().getKeySearhDiscover(), false);
						// setQuery with false restores the term without submitting it, so no new
						// search runs; message 6 hides the keyboard that the expanded view may
						// raise.
						handleUpdate.sendEmptyMessage(6);
					}
				}

			}
		}
	}

	/**
	 * Refuses null, empty and single-space text; other blank text such as two spaces is still
	 * searched. The term is stored in HMBApplication before the task starts, so load-more pages
	 * search the same term.
	 */
	private void searchDiscover(EditText etSearch) {
		if (etSearch != null && etSearch.getText() != null
				&& !"".equals(etSearch.getText().toString())
				&& !" ".equals(etSearch.getText().toString())) {
			if (HMBApplication.getInstance().mHMBPref != null) {
				HMBApplication.getInstance().setKeySearhDiscover(etSearch.getText().toString());
				new SearchWantTask(
						HMBApplication.getInstance().mHMBPref.getCategoriesId(),
						HMBApplication.getInstance().mHMBPref.getFilterBy(),
						etSearch.getText().toString(),
						HMBApplication.getInstance().mHMBPref.getObjectIdUser())
						.execute();
			}
		}
	}

	/**
	 * Show loading indicator
	 */
	private void startLoading() {
		// Reached only through handler message 1, as finishLoading is reached only through message
		// 2.
		mRlLoading.setVisibility(View.VISIBLE);
	}

	/**
	 * Hide loading indicator
	 */
	private void finishLoading() {
		mRlLoading.setVisibility(View.GONE);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onLoadMore() {
		// In search mode the next search page is fetched, and the search page counter advances
		// only when that page arrives. Otherwise the normal page counter is advanced first.
		// Example: after a reload the counter is 0, so the first load-more asks for page 1,
		// skipping 10 and fetching wants 11 to 20.
		if (HMBApplication.getInstance().mHMBPref != null) {
			if (HMBApplication.getInstance().isSearchDiscover()) {
				new SearchWantMoreTask(HMBApplication.getInstance().mHMBPref
						.getCategoriesId(), HMBApplication.getInstance().mHMBPref
						.getFilterBy(), HMBApplication.getInstance()
						.getKeySearhDiscover(), HMBApplication.getInstance().mHMBPref
						.getObjectIdUser()).execute();
			} else {
				HMBApplication.getInstance().setCurrentPageDiscover(HMBApplication.getInstance().getCurrentPageDiscover() + 1);
				new LatestWantMoreTask(mWantArrayList, HMBApplication.getInstance().mHMBPref.getCategoriesId(),
						HMBApplication.getInstance().mHMBPref.getFilterBy(),
						HMBApplication.getInstance().mHMBPref.getObjectIdUser(),
						HMBApplication.getInstance().mHMBPref.getCountryFilter(), HMBApplication.getInstance().getCurrentPageDiscover())
						.execute();
			}
		}
	}

	@Override
	public void onClickPhotoItem(ArrayList<Want> wantArrayList, int position) {
		// The fragment's own list is stored for the detail page, which reads the tapped index from
		// "positionList"; unlike onItemClick, the position is passed unchanged.
		if (mWantArrayList != null && mWantArrayList.size() > 0) {
			Bundle bundle = new Bundle();
			DetailDiscoverFragment detailDiscoverFragment = new DetailDiscoverFragment();
			bundle.putInt("positionList", position);
			HMBApplication.getInstance().setWantArrayDiscover(mWantArrayList);
			detailDiscoverFragment.setArguments(bundle);
			mIChangePositionPage.onSwitchToPage(detailDiscoverFragment, 0);
		}
	}

	/***
	 * Handles the quick want and filter buttons of the action bar
	 * 
	 * @param view
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ibQuickWant:
			// A non-empty user object id counts as logged in. Such users open QuickWantActivity
			// with request 93, and everyone else is sent to LoginActivity with request 92.
			if (HMBApplication.getInstance() != null
					&& HMBApplication.getInstance().mHMBPref != null
					&& HMBApplication.getInstance().mHMBPref.getObjectIdUser() != null
					&& !"".equals(HMBApplication.getInstance().mHMBPref.getObjectIdUser())) {
				Bundle bundle = new Bundle();
				// start QuickWantActivity
				bundle.putInt("keyRequestCodeCreateWant",VALUE_REQUEST_CODE_CREATE_WANT);
				gotoActivityForResultActivity(mActivity,QuickWantActivity.class, bundle, 93);
			} else {
				gotoActivityForResultActivity(mActivity, LoginActivity.class, 92);
			}
			break;
		case R.id.ibFilter:
			// Request 91 is the one onActivityResult handles: returning with RESULT_OK from the
			// filter screen reloads the list.
			gotoActivityForResult(mActivity, CategoryFilterActivity.class, 91);
			break;
		default:
			break;
		}
	}

	/**
	 * This header callback and the update callbacks below need no action in this fragment.
	 */
	@Override
	public void onViewChanged(View view, boolean isDownToUp) {

	}

	@Override
	public void onViewUpdating(View view) {

	}

	@Override
	public void onViewUpdateFinish(View view) {

	}

	@Override
	public void onUpdateStart() {

	}

	/**
	 * Reloads from scratch: clears search mode and both page counters, and sets
	 * mIsRefreshOrLoadMore so the full-screen loading overlay stays hidden for this load.
	 */
	public void updateBackground() {
		if (HMBApplication.getInstance().mHMBPref != null) {
			mIsRefreshOrLoadMore = true;
			HMBApplication.getInstance().setCurrentPageSearchDiscover(0);
			HMBApplication.getInstance().setSearchDiscover(false);
			HMBApplication.getInstance().setCurrentPageDiscover(0);
			LatestWantTask latestWantTask = new LatestWantTask(HMBApplication
					.getInstance().mHMBPref.getCategoriesId(),
					HMBApplication.getInstance().mHMBPref.getFilterBy(),
					HMBApplication.getInstance().mHMBPref.getObjectIdUser(),
					HMBApplication.getInstance().mHMBPref.getCountryFilter(), true);
			latestWantTask.execute();

		}
	}

	public void updateUI() {

	}

	@Override
	public void onItemClick(final AdapterView<?> adapterView, View view,
			final int position, long id) {

		// The adapter's list is used, so the detail page gets whatever list the adapter currently
		// shows.
		if (mDiscoverListAdapter != null && mDiscoverListAdapter.getWantArrayList() != null) {
			mWantArrayList = mDiscoverListAdapter.getWantArrayList();
			Bundle bundle = new Bundle();
			DetailDiscoverFragment detailDiscoverList = new DetailDiscoverFragment();
			// The row position is shifted down by one to index the want list, so row 3 of the list
			// view opens want index 2.
			bundle.putInt("positionList", position - 1);
			// Store discover want list
			HMBApplication.getInstance().setWantArrayDiscover(mWantArrayList);
			detailDiscoverList.setArguments(bundle);
			mIChangePositionPage.onSwitchToPage(detailDiscoverList, 0);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled filter screen leaves the list and the title untouched.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 91:
				if (mHMBApplication.mHMBPref != null) {
					// The title shows the filter chosen in preferences; mTvTitle exists only once
					// setUserVisibleHint has built the action bar.
					mTvTitle.setText(HMBApplication.getInstance().mHMBPref.getTitleActionBar());
					// Load latest want for all
					if (HMBNetworkUtils.isConnected(mActivity)) {
						// Query latest want
						if ((mLatestWantTask != null)
								&& !mLatestWantTask.isCancelled()) {
							mLatestWantTask.cancel(false);
						}
						// The page is reset before the new first page loads, so load-more restarts
						// from page 1.
						HMBApplication.getInstance().setCurrentPageDiscover(0);
						mLatestWantTask = new LatestWantTask(
								mHMBApplication.mHMBPref.getCategoriesId(),
								mHMBApplication.mHMBPref.getFilterBy(),
								mHMBApplication.mHMBPref.getObjectIdUser(),
								mHMBApplication.mHMBPref.getCountryFilter(), true);
						mLatestWantTask.execute();
					} else {
						showToast(mActivity, getString(R.string.connect_error_check_network));
					}
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	// This is a private class geting data from Want of users list.
	private class LatestWantTask extends AsyncTask<Void, Void, ArrayList<Want>> {
		/**
		 * Loads the first page, at most 10 wants, for the current filter, category, country and
		 * user, and replaces the list contents with it.
		 */
		private String categoriesId;
		private int filterBy;
		private String userId;
		private boolean isLoadLogin;
		private String country;

		private LatestWantTask(String categoriesId, int filterBy, String userId,
				String country, boolean isLoadLogin) {
			this.categoriesId = categoriesId;
			this.filterBy = filterBy;
			this.userId = userId;
			this.isLoadLogin = isLoadLogin;
			this.country = country;
		}

		/**
		 * A cancelled task never reaches onPostExecute, so the overlay is hidden here instead.
		 */
		@Override
		protected void onCancelled() {
			// Send message update finishLoading load data
			handleUpdate.sendEmptyMessage(2);
			super.onCancelled();
		}

		@Override
		protected ArrayList<Want> doInBackground(Void... arg0) {
			// A null or empty category id yields null, which onPostExecute turns into an empty
			// list, so the display is cleared.
			if (categoriesId != null && !"".equals(categoriesId)) {
				ArrayList<Want> result = null;
				ParseQuery<Want> query = null;
				// The any_where string means no country restriction; any other country keeps only
				// wants bought from that country or marked no_preference.
				if (country != null && !country.equals(mContext.getString(R.string.any_where))) {
					List<ParseQuery<Want>> listQuery = new ArrayList<ParseQuery<Want>>();
					ParseQuery<Want> queryNoPreference = Want.getQuery();
					ParseQuery<Want> queryCountry = Want.getQuery();
					// whereContains is a substring match, so a buyFrom value that holds the
					// country name among other text still matches.
					queryCountry.whereContains("buyFrom", country);
					queryNoPreference.whereContains("buyFrom", getString(R.string.no_preference));
					listQuery.add(queryNoPreference);
					listQuery.add(queryCountry);
					// Wants bought from the chosen country or from anywhere; the switch below orders it.
					query = ParseQuery.or(listQuery);
				}
				// filterBy picks the mode: 0 is newest first, 1 the user's favourites, 2 most
				// copies first and 3 fewest helps first; any other value leaves the query
				// unordered.
				switch (filterBy) {
				case 0:
					// query the latest Want List
					if (query == null) query = ParseQuery.getQuery(Want.class);
					query.orderByDescending("createdAt");
					break;
				case 1:
					// Favourites need a user; without one an empty list is returned at once.
					if (userId != null && !"".equals(userId)) {

						ParseQuery<FavoriteWant> favoriteWantParseQuery = ParseQuery
								.getQuery(FavoriteWant.class);
						favoriteWantParseQuery.whereEqualTo("adderId", userId);
						favoriteWantParseQuery.orderByDescending("createdAt");
						favoriteWantParseQuery.setLimit(10);

						ParseQuery<Help> queryHelp = ParseQuery
								.getQuery(Help.class);
						// Favourites of wants the user already helps are dropped. Example: Help
						// rows for wants A and B remove the favourites whose favoritedWantId is A
						// or B.
						queryHelp.whereEqualTo("helperId", userId);
						try {
							// The blocking find() is allowed because doInBackground runs off the
							// main thread. On a ParseException the exclusion is skipped and all
							// favourites stay.
							List<Help> helpList = queryHelp.find();
							if (helpList != null && helpList.size() > 0) {
								ArrayList<String> objectIds = new ArrayList<String>();
								for (Help help : helpList) {
									objectIds.add(help.getWantId());
								}

								favoriteWantParseQuery.whereNotContainedIn("favoritedWantId", objectIds);
							}
						} catch (ParseException e) {
						}

						result = QueryUtils.queryFavoriteWant(favoriteWantParseQuery, userId);
						// The favourites are the result; no want query replaces them below.
						query = null;
						break;
					} else {
						return new ArrayList<Want>();
					}
				case 2:
					if (query == null) query = ParseQuery.getQuery(Want.class);
					query.orderByDescending("copiesNumber");
					break;
				case 3:
					if (query == null) query = ParseQuery.getQuery(Want.class);
					query.orderByAscending("helpsNumber");
					break;
				default:
					if (query == null) query = ParseQuery.getQuery(Want.class);
					break;
				}

				// Constraints shared by modes 0, 2, 3 and the default; the favourites mode skipped
				// them by setting query to null.
				if (query != null) {
					if (userId != null && !"".equals(userId)) {
						// The user's own wants are left out, and then the wants the user already
						// helps, matched by objectId.
						query.whereNotEqualTo("wanterId",
								userId);
						ParseQuery<Help> queryHelp = ParseQuery.getQuery(Help.class);
						queryHelp.whereEqualTo("helperId", userId);
						try {
							List<Help> helpList = queryHelp.find();
							if (helpList != null && helpList.size() > 0) {
								ArrayList<String> objectIds = new ArrayList<String>();
								for (Help help : helpList) {
									objectIds.add(help.getWantId());
								}

								query.whereNotContainedIn("objectId", objectIds);
							}
						} catch (ParseException e) {
						}
					}
					// Ten per page, the page size that LatestWantMoreTask skips by.
					query.setLimit(10);
					// "All" means every category; otherwise categoriesId is a dash-separated list.
					// Example: "3-7" keeps wants in category 3 or 7. A string made only of dashes
					// splits to an empty array and adds no category rule.
					if (!"All".equals(categoriesId)) {
						String[] newStringArr = categoriesId.split("-");
						if (newStringArr != null && newStringArr.length > 0) {
							query.whereContainedIn("category", Arrays.asList(newStringArr));
						}
					}
					// Suspended wants, inappropriate wants, wants needing no more helpers and
					// those with status 4 are excluded.
					query.whereNotEqualTo("isSuspended",
							true);
					query.whereNotEqualTo(
							"IsInappropriate", true);
					query.whereNotEqualTo(
							"needsNoMoreHelper", true);
					query.whereNotEqualTo("status",
							4);
					if (userId != null && !"".equals(userId)) {
						query.whereNotEqualTo("wanterId",
								userId);
					}
					// final list Want Discover
					result = QueryUtils.queryWant(query, userId);
				}
				// A task cancelled during the queries returns null; AsyncTask then runs
				// onCancelled instead of onPostExecute.
				if (isCancelled()) {
					return null;
				}
				return Utils.filterWant(result, country);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			// Loads started by updateBackground skip the full-screen overlay.
			if (!mIsRefreshOrLoadMore) {
				handleUpdate.sendEmptyMessage(1);
			}
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(ArrayList<Want> result) {
			// Cleared so the next load shows the overlay again, unless updateBackground sets the
			// flag once more.
			mIsRefreshOrLoadMore = false;

			if (result == null) {
				result = new ArrayList<Want>();

			}
			mPage = 0;
			mPage = mPage + 1;

			if (mWantArrayList != null && mDiscoverListAdapter != null) {
				// The contents are replaced in place rather than the list being reassigned, so any
				// other holder of this list object sees the new page.
				mWantArrayList.clear();
				mWantArrayList.addAll(result);
				mDiscoverListAdapter.notifyDataChanged(mWantArrayList);
			}
			// Resets the list's load-more state, in case a load-more was running when this reload
			// finished.
			mLvDiscover.onLoadMoreComplete();
			mLvDiscover.invalidateViews();
			mLvDiscover.requestLayout();
			// Send message update finishLoading load data
			handleUpdate.sendEmptyMessage(2);
		}
	}

	// This is a private class geting data from Want of users list.
	private class LatestWantTaskFromLocalDatastore extends
			AsyncTask<Void, Void, ArrayList<Want>> {
		/**
		 * Repeats LatestWantTask step for step; the only difference is the final call, which hands
		 * the built query to QueryUtils.queryWantFromLocalDatastore instead of
		 * QueryUtils.queryWant.
		 */
		private String categoriesId;
		private int filterBy;
		private String userId;
		private boolean isLoadLogin;
		private String country;

		private LatestWantTaskFromLocalDatastore(String categoriesId,
				int filterBy, String userId, String country,
				boolean isLoadLogin) {
			this.categoriesId = categoriesId;
			this.filterBy = filterBy;
			this.userId = userId;
			this.isLoadLogin = isLoadLogin;
			this.country = country;
		}

		@Override
		protected void onCancelled() {
			// Send message update finishLoading load data
			handleUpdate.sendEmptyMessage(2);
			super.onCancelled();
		}

		@Override
		protected ArrayList<Want> doInBackground(Void... arg0) {
			if (categoriesId != null && !"".equals(categoriesId)) {
				ArrayList<Want> result = null;
				ParseQuery<Want> query = null;
				// As in LatestWantTask, the any_where string turns off the country restriction.
				if (country != null && !country.equals(mContext.getString(R.string.any_where))) {
					List<ParseQuery<Want>> listQuery = new ArrayList<ParseQuery<Want>>();
					ParseQuery<Want> queryNoPreference = Want.getQuery();
					ParseQuery<Want> queryCountry = Want.getQuery();
					queryCountry.whereContains("buyFrom", country);
					queryNoPreference.whereContains("buyFrom", getString(R.string.no_preference));
					listQuery.add(queryNoPreference);
					listQuery.add(queryCountry);
					// Wants bought from the chosen country or from anywhere; the switch below orders it.
					query = ParseQuery.or(listQuery);
				}
				// Same modes as LatestWantTask: 0 newest, 1 favourites, 2 most copies, 3 fewest
				// helps.
				switch (filterBy) {
				case 0:
					// query the latest Want List
					if (query == null) query = ParseQuery.getQuery(Want.class);
					query.orderByDescending("createdAt");
					break;
				case 1:
					if (userId != null && !"".equals(userId)) {

						ParseQuery<FavoriteWant> favoriteWantParseQuery = ParseQuery
								.getQuery(FavoriteWant.class);
						favoriteWantParseQuery.whereEqualTo("adderId", userId);
						favoriteWantParseQuery.orderByDescending("createdAt");
						favoriteWantParseQuery.setLimit(10);

						ParseQuery<Help> queryHelp = ParseQuery
								.getQuery(Help.class);
						queryHelp.whereEqualTo("helperId", userId);
						try {
							List<Help> helpList = queryHelp.find();
							if (helpList != null && helpList.size() > 0) {
								ArrayList<String> objectIds = new ArrayList<String>();
								for (Help help : helpList) {
									objectIds.add(help.getWantId());
								}

								favoriteWantParseQuery.whereNotContainedIn("favoritedWantId", objectIds);
							}
						} catch (ParseException e) {
						}

						result = QueryUtils.queryFavoriteWant(favoriteWantParseQuery, userId);
						// The favourites are the result; no want query replaces them below.
						query = null;
						break;
					} else {
						return new ArrayList<Want>();
					}
				case 2:
					if (query == null) query = ParseQuery.getQuery(Want.class);
					query.orderByDescending("copiesNumber");
					break;
				case 3:
					if (query == null) query = ParseQuery.getQuery(Want.class);
					query.orderByAscending("helpsNumber");
					break;
				default:
					if (query == null) query = ParseQuery.getQuery(Want.class);
					break;
				}

				if (query != null) {
					if (userId != null && !"".equals(userId)) {
						query.whereNotEqualTo("wanterId",
								userId);
						ParseQuery<Help> queryHelp = ParseQuery.getQuery(Help.class);
						queryHelp.whereEqualTo("helperId", userId);
						try {
							List<Help> helpList = queryHelp.find();
							if (helpList != null && helpList.size() > 0) {
								ArrayList<String> objectIds = new ArrayList<String>();
								for (Help help : helpList) {
									objectIds.add(help.getWantId());
								}

								query.whereNotContainedIn("objectId", objectIds);
							}
						} catch (ParseException e) {
						}
					}
					query.setLimit(10);
					if (!"All".equals(categoriesId)) {
						String[] newStringArr = categoriesId.split("-");
						if (newStringArr != null && newStringArr.length > 0) {
							query.whereContainedIn("category", Arrays.asList(newStringArr));
						}
					}
					query.whereNotEqualTo("isSuspended",
							true);
					query.whereNotEqualTo(
							"IsInappropriate", true);
					query.whereNotEqualTo(
							"needsNoMoreHelper", true);
					query.whereNotEqualTo("status",
							4);
					if (userId != null && !"".equals(userId)) {
						query.whereNotEqualTo("wanterId",
								userId);
					}
					// final list Want Discover
					result = QueryUtils.queryWantFromLocalDatastore(query, userId);
				}
				// A cancelled task returns null here, and its onCancelled hides the overlay.
				if (isCancelled()) {
					return null;
				}
				return Utils.filterWant(result, country);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			if (!mIsRefreshOrLoadMore) {
				handleUpdate.sendEmptyMessage(1);
			}
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(ArrayList<Want> result) {
			mIsRefreshOrLoadMore = false;

			if (result == null) {
				result = new ArrayList<Want>();

			}
			mPage = 0;
			mPage = mPage + 1;

			if (mWantArrayList != null && mDiscoverListAdapter != null) {
				mWantArrayList.clear();
				mWantArrayList.addAll(result);
				mDiscoverListAdapter.notifyDataChanged(mWantArrayList);
			}
			mLvDiscover.onLoadMoreComplete();
			mLvDiscover.invalidateViews();
			mLvDiscover.requestLayout();
			// Send message update finishLoading load data
			handleUpdate.sendEmptyMessage(2);
		}
	}

	// This is a private class getting loadingMore for additional Want of users
	// list.
	private class LatestWantMoreTask extends
			AsyncTask<Void, Void, ArrayList<Want>> {
		/**
		 * Fetches the page numberPage that onLoadMore computed and appends it to the list on
		 * screen; each page holds up to 10 wants.
		 */
		ArrayList<Want> wantArrayList;
		private String categoriesId;
		private int filterBy;
		private String userId;
		private int numberPage;
		private String country;

		private LatestWantMoreTask(ArrayList<Want> wantArrayList,
				String categoriesId, int filterBy, String userId,
				String country, int numberPage) {
			
			this.wantArrayList = wantArrayList;
			this.categoriesId = categoriesId;
			this.filterBy = filterBy;
			this.userId = userId;
			this.country = country;
			this.numberPage = numberPage;
		}

		@Override
		protected ArrayList<Want> doInBackground(Void... arg0) {
			// Returns null, which only ends load-more, when there is no category id or no list to
			// append to.
			if (categoriesId != null && !"".equals(categoriesId) && wantArrayList != null) {
				ArrayList<Want> result = null;
				ParseQuery<Want> query = null;
				if (country != null && !country.equals(mContext.getString(R.string.any_where))) {
					List<ParseQuery<Want>> listQuery = new ArrayList<ParseQuery<Want>>();
					ParseQuery<Want> queryNoPreference = Want.getQuery();
					ParseQuery<Want> queryCountry = Want.getQuery();
					queryCountry.whereContains("buyFrom", country);
					queryNoPreference.whereContains("buyFrom", getString(R.string.no_preference));
					listQuery.add(queryNoPreference);
					listQuery.add(queryCountry);
					// Wants bought from the chosen country or from anywhere; the switch below orders it.
					query = ParseQuery.or(listQuery);
				}
				switch (filterBy) {
				case 0:
					// query the latest Want List
					if (query == null) query = ParseQuery.getQuery(Want.class);
					query.orderByDescending("createdAt");
					break;
				case 1:
					if (userId != null && !"".equals(userId)) {
						ParseQuery<FavoriteWant> favoriteWantParseQuery = ParseQuery.getQuery(FavoriteWant.class);
						favoriteWantParseQuery.whereEqualTo("adderId", userId);
						favoriteWantParseQuery.orderByDescending("createdAt");
						favoriteWantParseQuery.setLimit(10);
						// Favourites are paged the same way. Example: page 2 skips 20 and returns
						// favourites 21 to 30.
						favoriteWantParseQuery.setSkip(numberPage * 10);
						
						ParseQuery<Help> queryHelp = ParseQuery.getQuery(Help.class);
						queryHelp.whereEqualTo("helperId", userId);
						try {
							List<Help> helpList = queryHelp.find();
							if (helpList != null && helpList.size() > 0) {
								ArrayList<String> objectIds = new ArrayList<String>();
								for (Help help : helpList) {
									objectIds.add(help.getWantId());
								}

								favoriteWantParseQuery.whereNotContainedIn("favoritedWantId", objectIds);
							}
						} catch (ParseException e) {
						}

						result = QueryUtils.queryFavoriteWant(favoriteWantParseQuery, userId);
						// The favourites are the result; no want query replaces them below.
						query = null;
						break;
					} else {
						return new ArrayList<Want>();
					}
				case 2:
					if (query == null) query = ParseQuery.getQuery(Want.class);
					query.orderByDescending("copiesNumber");
					break;
				case 3:
					if (query == null) query = ParseQuery.getQuery(Want.class);
					query.orderByAscending("helpsNumber");
					break;
				default:
					if (query == null) query = ParseQuery.getQuery(Want.class);
					break;
				}

				if (query != null) {
					if (userId != null && !"".equals(userId)) {
						query.whereNotEqualTo("wanterId",
								userId);
						ParseQuery<Help> queryHelp = ParseQuery.getQuery(Help.class);
						queryHelp.whereEqualTo("helperId", userId);
						try {
							List<Help> helpList = queryHelp.find();
							if (helpList != null && helpList.size() > 0) {
								ArrayList<String> objectIds = new ArrayList<String>();
								for (Help help : helpList) {
									objectIds.add(help.getWantId());
								}

								query.whereNotContainedIn("objectId", objectIds);
							}
						} catch (ParseException e) {
						}
					}
					query.setLimit(10);
					// The skip matches the page: numberPage 1 skips the 10 wants the first page
					// showed.
					query.setSkip(numberPage * 10);
					if (!"All".equals(categoriesId)) {
						String[] newStringArr = categoriesId.split("-");
						if (newStringArr != null && newStringArr.length > 0) {
							query.whereContainedIn("category",
									Arrays.asList(newStringArr));
						}
					}
					query.whereNotEqualTo("isSuspended",
							true);
					query.whereNotEqualTo(
							"IsInappropriate", true);
					query.whereNotEqualTo(
							"needsNoMoreHelper", true);
					query.whereNotEqualTo("status",
							4);
					if (userId != null && !"".equals(userId)) {
						query.whereNotEqualTo("wanterId",
								userId);
					}
					// final list Want Discover
					result = QueryUtils.queryWant(query, userId);
				}

				// Unlike the first-page task, this one has no isCancelled check before returning.
				return Utils.filterWant(result, country);
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			// onCancelled and onPreExecute add nothing, so no overlay appears while a page loads.
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(ArrayList<Want> result) {
			// A non-null result, even an empty one, is appended, and message 0 refreshes the
			// adapter and ends load-more; null sends message 7, which only ends load-more.
			if (result != null && mWantArrayList != null) {
				mWantArrayList.addAll(result);
				handleUpdate.sendEmptyMessage(0);
			} else {
				handleUpdate.sendEmptyMessage(7);
			}
		}
	}

	// This is a private class search Want of users list.
	private class SearchWantTask extends
			AsyncTask<Void, Void, ArrayList<Want>> {
		/**
		 * Runs the first page of a search for the typed term, combined with the current filter
		 * mode and category, and hands the results to the handler through HMBApplication.
		 */
		private String keySearch;
		private String userId;
		private String categoriesId;
		private int filterBy;

		private SearchWantTask(String categoriesId, int filterBy,
				String keySearch, String userId) {
			this.keySearch = keySearch;
			this.userId = userId;
			this.categoriesId = categoriesId;
			this.filterBy = filterBy;
		}

		@Override
		protected ArrayList<Want> doInBackground(Void... arg0) {
			if (categoriesId != null && !"".equals(categoriesId)) {
				ArrayList<Want> result = null;
				ParseQuery<Want> query = null;
				
				// Search text is matched literally, not as a pattern
				ParseQuery<Want> queryFollowWanterName = Want.getQuery();
				ParseQuery<Want> queryFollowTitleName = Want.getQuery();
				// Pattern.quote makes the term literal, so "c++" matches the text c++ and not one
				// or more c; "i" makes the match case-insensitive. The quoted term stands alone: the
				// backend's regex translation fails on a group around it.
				queryFollowTitleName.whereMatches("title", Pattern.quote(keySearch), "i");
				queryFollowWanterName.whereMatches("wanterDisplayName", Pattern.quote(keySearch), "i");
				List<ParseQuery<Want>> listOfQueries = new ArrayList<ParseQuery<Want>>();
				listOfQueries.add(queryFollowTitleName);
				listOfQueries.add(queryFollowWanterName);
				// A want matches when either its title or its wanter's display name contains the
				// term.
				query = ParseQuery.or(listOfQueries);
				
				// Same modes as LatestWantTask; the query already exists, so no case has to create
				// one.
				switch (filterBy) {
				case 0:
					query.orderByDescending("createdAt");
					break;
				case 1:
					if (userId != null && !"".equals(userId)) {
						ParseQuery<FavoriteWant> favoriteWantParseQuery = ParseQuery.getQuery(FavoriteWant.class);
						favoriteWantParseQuery.whereEqualTo("adderId", userId);
						// In the favorites branch only the title is searched, not the wanter name.
						// FavoriteWant has no title: its wants are matched through favoritedWantId.
						favoriteWantParseQuery.whereMatchesKeyInQuery("favoritedWantId", "objectId",
								Want.getQuery().whereMatches("title", Pattern.quote(keySearch), "i"));
						favoriteWantParseQuery.orderByDescending("createdAt");
						favoriteWantParseQuery.setLimit(10);

						ParseQuery<Help> queryHelp = ParseQuery.getQuery(Help.class);
						queryHelp.whereEqualTo("helperId", userId);
						try {
							List<Help> helpList = queryHelp.find();
							if (helpList != null && helpList.size() > 0) {
								ArrayList<String> objectIds = new ArrayList<String>();
								for (Help help : helpList) {
									objectIds.add(help.getWantId());
								}

								// Wants the user already helps are dropped from the favourites
								// search as well.
								favoriteWantParseQuery.whereNotContainedIn("favoritedWantId", objectIds);
							}
						} catch (ParseException e) {
						}

						result = QueryUtils.queryFavoriteWant(favoriteWantParseQuery, userId);
						// The favourites are the result; no want query replaces them below.
						query = null;
						break;
					} else {
						// Without a user the favourites search returns an empty list, which
						// onPostExecute reports as no result.
						return new ArrayList<Want>();
					}
				case 2:
					query.orderByDescending("copiesNumber");
					break;
				case 3:
					query.orderByAscending("helpsNumber");
					break;
				default:
					break;
				}

				if (query != null) {
					if (userId != null && !"".equals(userId)) {
						query.whereNotEqualTo("wanterId",
								userId);
						ParseQuery<Help> queryHelp = ParseQuery.getQuery(Help.class);
						queryHelp.whereEqualTo("helperId", userId);
						try {
							List<Help> helpList = queryHelp.find();
							if (helpList != null && helpList.size() > 0) {
								ArrayList<String> objectIds = new ArrayList<String>();
								for (Help help : helpList) {
									objectIds.add(help.getWantId());
								}

								query.whereNotContainedIn("objectId", objectIds);
							}
						} catch (ParseException e) {
						}
					}
					// First page only, with no skip; SearchWantMoreTask skips by the search page
					// counter.
					query.setLimit(10);
					if (!"All".equals(categoriesId)) {
						String[] newStringArr = categoriesId.split("-");
						if (newStringArr != null && newStringArr.length > 0) {
							query.whereContainedIn("category", Arrays.asList(newStringArr));
						}
					}
					// The same wants are excluded as in SearchWantMoreTask, so its pages follow this one.
					query.whereNotEqualTo("isSuspended",
							true);
					query.whereNotEqualTo(
							"IsInappropriate", true);
					query.whereNotEqualTo(
							"needsNoMoreHelper", true);
					query.whereNotEqualTo("status",
							4);
					// final list Want Discover
					result = QueryUtils.queryWant(query, userId);
				}
				if (isCancelled()) {
					return null;
				}
				return result;
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			// The overlay is shown for every search, whatever mIsRefreshOrLoadMore holds.
			handleUpdate.sendEmptyMessage(1);
			super.onPreExecute();
		}

		@Override
		protected void onCancelled() {
			// A cancelled search hides the overlay, since onPostExecute will not run.
			handleUpdate.sendEmptyMessage(2);
			super.onCancelled();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(ArrayList<Want> result) {
			// On a hit the results are stored, the counter is set to 1 so the next load-more skips
			// 10, message 5 shows them, and search mode turns on.
			if (result != null && result.size() > 0) {
				HMBApplication.getInstance().setWantArrayListSearch(result);
				HMBApplication.getInstance().setCurrentPageSearchDiscover(1);
				handleUpdate.sendEmptyMessage(5);
				HMBApplication.getInstance().setSearchDiscover(true);
			} else {				
				// An empty or null result shows the no-result view and leaves the search flag and
				// the stored results as they were.
				handleUpdate.sendEmptyMessage(4);
			}
			// Hide key board when user called a task search.
			handleUpdate.sendEmptyMessage(6);
			// Message 2 hides the overlay after the keyboard message.
			handleUpdate.sendEmptyMessage(2);
		}
	}

	// This is a private class getting loadingMore for additional Want of users
	// list.
	private class SearchWantMoreTask extends
			AsyncTask<Void, Void, ArrayList<Want>> {
		/**
		 * Fetches the next page for the stored search term; its skip comes from the search page
		 * counter, which only onPostExecute advances.
		 */
		private String keySearch;
		private String userId;
		private String categoriesId;
		private int filterBy;

		private SearchWantMoreTask(String categoriesId, int filterBy,
				String keySearch, String userId) {
			this.keySearch = keySearch;
			this.userId = userId;
			this.categoriesId = categoriesId;
			this.filterBy = filterBy;
		}

		@Override
		protected ArrayList<Want> doInBackground(Void... arg0) {
			if (categoriesId != null && !"".equals(categoriesId)) {
				ArrayList<Want> result = null;
				ParseQuery<Want> query = null;
				
				// Search text is matched literally, not as a pattern
				ParseQuery<Want> queryRegex = ParseQuery.getQuery(Want.class);
				ParseQuery<Want> queryContains = ParseQuery.getQuery(Want.class);
				queryRegex.whereMatches("title", Pattern.quote(keySearch), "i");
				// As in SearchWantTask, the title or the wanter name matches.
				queryContains.whereMatches("wanterDisplayName", Pattern.quote(keySearch), "i");
				List<ParseQuery<Want>> listOfQueries = new ArrayList<ParseQuery<Want>>();
				listOfQueries.add(queryRegex);
				listOfQueries.add(queryContains);
				query = ParseQuery.or(listOfQueries);
				
				switch (filterBy) {
				case 0:
					query.orderByDescending("createdAt");
					break;
				case 1:
					if (userId != null && !"".equals(userId)) {

						ParseQuery<FavoriteWant> favoriteWantParseQuery = ParseQuery.getQuery(FavoriteWant.class);
						favoriteWantParseQuery.whereEqualTo("adderId", userId);
						// FavoriteWant has no title: its wants are matched through favoritedWantId.
						favoriteWantParseQuery.whereMatchesKeyInQuery("favoritedWantId", "objectId",
								Want.getQuery().whereMatches("title", Pattern.quote(keySearch), "i"));
						favoriteWantParseQuery.orderByDescending("createdAt");
						favoriteWantParseQuery.setLimit(10);
						// Example: counter 1 after the first search page skips 10 and asks for
						// favourites 11 to 20.
						favoriteWantParseQuery.setSkip(HMBApplication.getInstance().getCurrentPageSearchDiscover() * 10);

						ParseQuery<Help> queryHelp = ParseQuery.getQuery(Help.class);
						queryHelp.whereEqualTo("helperId", userId);
						try {
							List<Help> helpList = queryHelp.find();
							if (helpList != null && helpList.size() > 0) {
								ArrayList<String> objectIds = new ArrayList<String>();
								for (Help help : helpList) {
									objectIds.add(help.getWantId());
								}

								favoriteWantParseQuery.whereNotContainedIn("favoritedWantId", objectIds);
							}
						} catch (ParseException e) {
						}

						result = QueryUtils.queryFavoriteWant(favoriteWantParseQuery, userId);
						// The favourites are the result; no want query replaces them below.
						query = null;
						break;
					} else {
						return new ArrayList<Want>();
					}
				case 2:
					query.orderByDescending("copiesNumber");
					break;
				case 3:
					query.orderByAscending("helpsNumber");
					break;
				default:
					break;
				}

				if (query != null) {
					if (userId != null && !"".equals(userId)) {
						query.whereNotEqualTo("wanterId",
								userId);
						ParseQuery<Help> queryHelp = ParseQuery.getQuery(Help.class);
						queryHelp.whereEqualTo("helperId", userId);
						try {
							List<Help> helpList = queryHelp.find();
							if (helpList != null && helpList.size() > 0) {
								ArrayList<String> objectIds = new ArrayList<String>();
								for (Help help : helpList) {
									objectIds.add(help.getWantId());
								}

								query.whereNotContainedIn("objectId", objectIds);
							}
						} catch (ParseException e) {
						}
					}
					query.setLimit(10);
					// The same counter pages the want query: counter 2 skips 20.
					query.setSkip(HMBApplication.getInstance().getCurrentPageSearchDiscover() * 10);
					if (!"All".equals(categoriesId)) {
						String[] newStringArr = categoriesId.split("-");
						if (newStringArr != null && newStringArr.length > 0) {
							query.whereContainedIn("category",
									Arrays.asList(newStringArr));
						}
					}
					query.whereNotEqualTo("isSuspended",
							true);
					query.whereNotEqualTo(
							"IsInappropriate", true);
					query.whereNotEqualTo(
							"needsNoMoreHelper", true);
					query.whereNotEqualTo("status",
							4);
					// final list Want Discover
					result = QueryUtils.queryWant(query, userId);
				}
				if (isCancelled()) {
					return null;
				}
				return result;
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			// Sends 2, which hides the overlay rather than showing it while the page loads.
			handleUpdate.sendEmptyMessage(2);
			super.onPreExecute();
		}

		@Override
		protected void onCancelled() {
			// A cancelled page sends 0, which refreshes the adapter and ends load-more.
			handleUpdate.sendEmptyMessage(0);
			super.onCancelled();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(ArrayList<Want> result) {
			// Load-more is ended before the result is checked, so the list footer resets even when
			// the result is null.
			mLvDiscover.onLoadMoreComplete();
			if (result != null && mWantArrayList != null) {
				// The counter advances only after a non-null page, so a failed page is requested
				// again with the same skip.
				HMBApplication.getInstance().setCurrentPageSearchDiscover(HMBApplication.getInstance().getCurrentPageSearchDiscover() + 1);
				// Results are appended to mWantArrayList, not to the stored search list, and
				// message 0 redraws the adapter.
				mWantArrayList.addAll(result);
				handleUpdate.sendEmptyMessage(0);
			}
		}
	}

	/**
	 * Handles update list discover
	 */
	Handler handleUpdate = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Codes posted by the tasks and the search view. Each case checks getActivity(), so
			// messages that arrive after detach change nothing; code 3 has no case and falls to
			// default.
			switch (msg.what) {
			case 0: { // refresh list
				if (getActivity() != null && mDiscoverListAdapter != null) {
					// notifyDataSetChanged redraws from the lists the tasks have already changed.
					mDiscoverListAdapter.notifyDataSetChanged();
					mLvDiscover.onLoadMoreComplete();
				}
				break;
			}
			case 1: { // start loading
				if (getActivity() != null) {
					startLoading();
				}
				break;
			}
			case 2: { // finish loading
				if (getActivity() != null) {
					finishLoading();
				}
				break;
			}
			case 4: { // no search result
				if (getActivity() != null) {
					updateNoSearchResultDiscover(true);
				}
				break;
			}
			case 5: { // search succeeded
				if (getActivity() != null
						&& HMBApplication.getInstance().getWantArrayListSearch() != null) {
					updateNoSearchResultDiscover(false);
					notificationAdapterWant(HMBApplication.getInstance().getWantArrayListSearch());
				}
				break;
			}
			case 6: { // hide soft keyboard
				if (getActivity() != null) {
					// The activity is looked up again when the runnable runs, and the keyboard is
					// hidden through it.
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							hideSoftKeyboard(getActivity());
						}
					});
					
				}
				break;
			}
			case 7: { // load more complete
				if (getActivity() != null && mLvDiscover != null) {
					mLvDiscover.onLoadMoreComplete();
				}
				break;
			}
			default:
				break;

			}
			// Default handling runs after every code, handled or not.
			super.handleMessage(msg);
		};
	};
}
