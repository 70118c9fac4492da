/*
 * Searches the current user's own wants by title and lets the user pick one to hand back to the
 * calling screen. The starting state comes from the application: a shared result list, plus the
 * key it was found with from the intent bundle. Searches and next-page loads run as AsyncTasks
 * that query Parse off the main thread. They then post what-codes to handleUpdate, which is the
 * only place that changes the loading overlay, toast, adapter and counter. mWantArrayList and
 * mKeySearch are the shared state: a fresh search replaces both, a page load appends to the list,
 * and a chosen item is written to the application before the activity finishes with RESULT_OK.
 */
package io.fruitful.helpmebuy.ui.mywant;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.parse.ParseException;
import com.parse.ParseQuery;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.Want;
import io.fruitful.helpmebuy.ui.BaseSherlockActivity;
import io.fruitful.helpmebuy.ui.discover.IClickPhotoItem;
import io.fruitful.helpmebuy.utils.TimeUtils;
import io.fruitful.helpmebuy.utils.Utils;
import io.fruitful.helpmebuy.widgets.LoadMoreListView;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class SearchMyWantActivity extends BaseSherlockActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener, LoadMoreListView.OnLoadMoreListener,
        IClickPhotoItem {

    private static final String TAG = "SearchActivity";

    // Messages handled by handleUpdate
    private static final int MESSAGE_FINISH_LOADING = 0;
    private static final int MESSAGE_ERROR_LOADING = 1;
    private static final int MESSAGE_START_LOADING = 2;
    private static final int MESSAGE_NOTIFY_DATA_CHANGE_SEARCH = 3;
    private static final int MESSAGE_NOTIFY_DATA_CHANGE_LISTVIEW = 4;

    /**
     * The rows on screen. The adapter holds this same list object, so a page load only has to
     * append to it and notify. It is null until the application supplies a list or a search
     * succeeds.
     */
    private ArrayList<Want> mWantArrayList;

    private LoadMoreListView mLvDiscover;

    private SearchMyWantAdapter mSearchMyWantAdapter;

    private ImageButton mIbSearch, mIbCancelSearch;

    private EditText mEtSearch;

    private TextView mTvNumberResult;

    /**
     * Key of the shown results. It is set from the bundle and afterwards only by a successful
     * search. Load-more uses it instead of the edit text, so paging stays on the shown search even
     * after the text is edited.
     */
    private String mKeySearch;

    /**
     * Overlay shown only while a fresh search runs; page loads do not show it.
     */
    private RelativeLayout mRlLoading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View viewActionBar = getLayoutInflater().inflate(
                R.layout.layout_actionbar_search_discover, null);
        mActionBar.setCustomView(viewActionBar);

        // Show the custom view only
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        setContentView(R.layout.layout_discover_search_activity);

        // initControll must run before initView, which reads mKeySearch and mWantArrayList to
        // prefill the text box and the result counter.
        initControll();
        initView();

        // With no list from the application, no adapter is created here. The search data-change
        // case in handleUpdate then creates it.
        if (mWantArrayList != null) {
            mSearchMyWantAdapter = new SearchMyWantAdapter(mContext,
                    mWantArrayList, HMBApplication.getImageLoader());
            mLvDiscover.setAdapter(mSearchMyWantAdapter);
        }
    }

    @Override
    protected void initControll() {
        super.initControll();

        // List held by the application; it may be null, and then onCreate sets no adapter.
        mWantArrayList = HMBApplication.getInstance()
                .getWantArrayListSearch();

        // Without a searchWants entry, mKeySearch stays null and load-more does nothing until a
        // search succeeds.
        Bundle bundle = getIntentToPreviousActivity();
        if (bundle != null && bundle.containsKey("searchWants")) {
            mKeySearch = bundle.getString("searchWants");
        }
    }

    @Override
    protected void initView() {
        super.initView();

        mRlLoading = (RelativeLayout) findViewById(R.id.rlLoading);

        mIbSearch = (ImageButton) findViewById(R.id.ibSearch);
        mIbCancelSearch = (ImageButton) findViewById(R.id.ibCancelSearch);
        mEtSearch = (EditText) findViewById(R.id.etSearch);
        mTvNumberResult = (TextView) findViewById(R.id.tvNumberResult);
        mLvDiscover = (LoadMoreListView) findViewById(R.id.lvDiscover);

        mIbSearch.setOnClickListener(this);
        mIbCancelSearch.setOnClickListener(this);
        mLvDiscover.setOnItemClickListener(this);
        mLvDiscover.setOnLoadMoreListener(this);

        // The keyboard's search action hides the keyboard and runs the same search as the search
        // button; other actions return false so their default handling applies.
        mEtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Utils.hideKeyBoard(SearchMyWantActivity.this);
                    searchDiscover(mEtSearch);
                    handled = true;
                }
                return handled;
            }
        });

        if (mKeySearch != null) {
            mEtSearch.setText(mKeySearch);
        }

        if (mWantArrayList != null) {
            // The size is joined with "" because setText(int) would treat a number as a string
            // resource id.
            mTvNumberResult.setText(mWantArrayList.size() + "");
        }
    }

    private void startLoading() {
        mRlLoading.setVisibility(View.VISIBLE);
    }

    private void finishLoading() {
        mRlLoading.setVisibility(View.GONE);
    }

    private void searchDiscover(EditText etSearch) {
        // Only empty text and a single space are rejected; other whitespace still starts a query.
        // For example, two spaces pass.
        if (etSearch != null && etSearch.getText() != null
                && !"".equals(etSearch.getText().toString())
                && !" ".equals(etSearch.getText().toString())) {
            // Without stored preferences there is no user id, so no query runs and nothing is
            // shown to the user.
            if (HMBApplication.getInstance().mHMBPref != null) {
                new SearchWantTask(etSearch.getText().toString(), HMBApplication.getInstance().mHMBPref.getObjectIdUser()).execute();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // The same Want goes into both detail slots of the application; the result intent itself
        // carries only startFrom 0.
        HMBApplication.getInstance().setWantDetail(mWantArrayList.get(position));
        HMBApplication.getInstance().setWantMyWantDetail(mWantArrayList.get(position));
        bundle.putInt("startFrom", 0);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onLoadMore() {
        if (HMBApplication.getInstance().mHMBPref != null) {
            // Passes the current list object, so the task can take its skip from the list's size
            // and later check that the list is still current.
            new SearchWantMoreTask(mWantArrayList, mKeySearch, HMBApplication.getInstance().mHMBPref.getObjectIdUser()).execute();
        }
    }

    @Override
    public void onClickPhotoItem(ArrayList<Want> wantArrayList, int position) {
        // Requires a non-empty list, and the position indexes mWantArrayList. Unlike onItemClick,
        // the result carries no intent extras.
        if (mWantArrayList != null && mWantArrayList.size() > 0) {

            HMBApplication.getInstance().setWantDetail(mWantArrayList.get(position));
            HMBApplication.getInstance().setWantMyWantDetail(mWantArrayList.get(position));
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibSearch:
                searchDiscover(mEtSearch);
                break;

            case R.id.ibCancelSearch:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        HMBApplication.getInstance().setWantArrayListSearch(null);
        super.onDestroy();
    }

    /**
     * Runs the query for own wants (wanterId), with no Discover filtering: wants at their helper
     * limit are kept, no hit gives an empty list and only a failed query gives null.
     */
    static ArrayList<Want> queryMyWant(ParseQuery<Want> query) {
        try {
            // find() is a blocking network call, so this must run off the main thread, as both
            // tasks do from doInBackground.
            ArrayList<Want> wants = new ArrayList<Want>(query.find());
            for (Want want : wants) {
                // A want with no updatedAt keeps whatever formatted date string it already had.
                if (want.getUpdatedAt() != null) {
                    want.setUpdatedAtString(TimeUtils.getDateFromAutoTimeZone(want.getUpdatedAt(), "d MMM yyyy"));
                }
            }
            return wants;
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Runs a fresh keyword search: up to 10 of the current user's wants whose title contains the
     * text in any case, newest first. A successful result replaces the shown list.
     */
    private class SearchWantTask extends
            AsyncTask<Void, Void, ArrayList<Want>> {
        private String keySearch;
        private String userId;

        private SearchWantTask(String keySearch, String userId) {
            this.keySearch = keySearch;
            this.userId = userId;
        }

        @Override
        protected ArrayList<Want> doInBackground(Void... params) {
            ArrayList<Want> wantArrayList = null;
            ParseQuery<Want> query = ParseQuery.getQuery(Want.class);
            // The title match of MyWantFragment's search (any case, the text taken literally);
            // wanterId limits results to this user's own wants.
            query.whereMatches("title", Pattern.quote(keySearch), "i");
            query.whereEqualTo("wanterId", userId);
            query.orderByDescending("createdAt");
            // A first page of 10 rows is also the size SearchWantMoreTask requires before it
            // pages.
            query.setLimit(10);
            wantArrayList = queryMyWant(query);

            // A cancelled task skips onPostExecute; its onCancelled hides the overlay instead.
            if (isCancelled()) {
                wantArrayList = null;
            }

            return wantArrayList;
        }

        @Override
        protected void onPreExecute() {
            // Shows the overlay through handleUpdate; the matching hide is posted from onCancelled
            // or onPostExecute.
            handleUpdate.sendEmptyMessage(MESSAGE_START_LOADING);
            super.onPreExecute();
        }

        @Override
        protected void onCancelled() {
            handleUpdate.sendEmptyMessage(MESSAGE_FINISH_LOADING);
            super.onCancelled();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(ArrayList<Want> wantArrayList) {
            // A null result (a failed query) shows an error toast and leaves the current list and
            // key unchanged.
            if (wantArrayList == null) {
                handleUpdate.sendEmptyMessage(MESSAGE_ERROR_LOADING);
            } else {
                // Key and list are replaced together, so a later load-more pages with the key that
                // produced these rows.
                mKeySearch = this.keySearch;
                mWantArrayList = wantArrayList;
                handleUpdate
                        .sendEmptyMessage(MESSAGE_NOTIFY_DATA_CHANGE_SEARCH);
            }

            // Both branches reach this line. The finish is queued after the data or error message,
            // so the overlay hides after that message is handled.
            handleUpdate.sendEmptyMessage(MESSAGE_FINISH_LOADING);
        }
    }

    /**
     * Fetches the next page of up to 10 rows for mKeySearch and appends it. It shows no overlay
     * and no error toast, and it leaves the key unchanged.
     */
    private class SearchWantMoreTask extends
            AsyncTask<Void, Void, ArrayList<Want>> {
        /**
         * The list the skip is taken from; it must still be the activity's list when the rows
         * arrive.
         */
        ArrayList<Want> wantArrayList;
        private String keySearch;
        private String userId;

        private SearchWantMoreTask(ArrayList<Want> wantArrayList, String keySearch, String userId) {
            this.wantArrayList = wantArrayList;
            this.keySearch = keySearch;
            this.userId = userId;
        }

        @Override
        protected ArrayList<Want> doInBackground(Void... params) {
            ArrayList<Want> wantArrayList = null;

            // Pages only from a list of at least 10. A list of 7 returns null, and so nothing is
            // appended.
            if (keySearch != null && !"".equals(keySearch) && this.wantArrayList != null
                    && this.wantArrayList.size() >= 10) {
                // Load more
                int skipNumber = this.wantArrayList.size();
                ParseQuery<Want> query = ParseQuery.getQuery(Want.class);
                query.whereMatches("title", Pattern.quote(keySearch), "i");
                query.whereEqualTo("wanterId", userId);
                query.orderByDescending("createdAt");
                query.setLimit(10);
                // The skip is the list size. For example, 20 held items give skip 20.
                query.setSkip(skipNumber);

                // A failed query also yields null, which onPostExecute ignores without any
                // message.
                wantArrayList = queryMyWant(query);

                if (isCancelled()) {
                    wantArrayList = null;
                }
            }

            return wantArrayList;
        }

        @Override
        protected void onCancelled() {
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
        protected void onPostExecute(ArrayList<Want> wantArrayList) {
            // The rows are appended only while the list passed in is still the current one, so a
            // search that finished meanwhile does not receive them.
            if (wantArrayList != null && mWantArrayList != null
                    && mWantArrayList == this.wantArrayList) {
                mWantArrayList.addAll(wantArrayList);
                handleUpdate
                        .sendEmptyMessage(MESSAGE_NOTIFY_DATA_CHANGE_LISTVIEW);
            }
        }
    }

    /**
     * Created with the main thread's looper when the activity is built, so every what-code is
     * handled there. Each case skips its work when getBaseContext() is null.
     */
    Handler handleUpdate = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_START_LOADING:
                    if (getBaseContext() != null) {
                        startLoading();
                    }
                    break;

                case MESSAGE_FINISH_LOADING:
                    if (getBaseContext() != null) {
                        finishLoading();
                    }
                    break;

                case MESSAGE_ERROR_LOADING:
                    if (getBaseContext() != null) {
                        showToast(mActivity,
                                getResources().getString(R.string.error_loading_want));
                    }
                    break;

                case MESSAGE_NOTIFY_DATA_CHANGE_SEARCH:
                    if (getBaseContext() != null) {
                        if (mWantArrayList != null) {
                            // Creates the adapter on the first successful search when onCreate had
                            // no list; later searches give the new list to the existing adapter.
                            if (mSearchMyWantAdapter == null) {
                                mSearchMyWantAdapter = new SearchMyWantAdapter(mContext,
                                        mWantArrayList, HMBApplication.getImageLoader());
                                mLvDiscover.setAdapter(mSearchMyWantAdapter);
                            } else {
                                mSearchMyWantAdapter.notifyDataChanged(mWantArrayList);
                            }
                            mTvNumberResult.setText(mWantArrayList.size() + "");
                        }
                    }
                    break;

                case MESSAGE_NOTIFY_DATA_CHANGE_LISTVIEW:
                    if (getBaseContext() != null) {
                        // The adapter already holds mWantArrayList, to which the page was
                        // appended, so a plain refresh and a new count are enough.
                        mSearchMyWantAdapter.notifyDataSetChanged();
                        mTvNumberResult.setText(mWantArrayList.size() + "");
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };
}
