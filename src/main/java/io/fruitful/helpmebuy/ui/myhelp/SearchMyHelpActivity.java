/*
 * Searches the signed-in helper's own help records by title and returns a tapped record to the
 * calling activity. It starts from a list held by the application and a search term from the
 * intent extras, then lets the user run new searches and page further results as the list scrolls.
 * Background AsyncTasks run Parse queries of ten rows at a time. Their results come back to the UI
 * through a Handler whose message codes show or hide the loading overlay, report an error, install
 * or refresh the adapter, or redraw after a page is appended. mHelpArrayList is the one list that
 * the adapter, the count label, paging and item clicks all read.
 */
package io.fruitful.helpmebuy.ui.myhelp;

import android.app.Activity;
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
import com.parse.ParseQuery;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.Help;
import io.fruitful.helpmebuy.ui.BaseSherlockActivity;
import io.fruitful.helpmebuy.utils.QueryUtils;
import io.fruitful.helpmebuy.utils.Utils;
import io.fruitful.helpmebuy.widgets.LoadMoreListView;

import java.util.ArrayList;

public class SearchMyHelpActivity extends BaseSherlockActivity implements View.OnClickListener, AdapterView.OnItemClickListener, LoadMoreListView.OnLoadMoreListener {
    private static final String TAG = "SearchActivity";
    private ImageButton mIbSearch;
    private ImageButton mIbCancelSearch;
    private EditText mEtSearch;
    private RelativeLayout mRlLoading;
    /**
     * This list starts as the one the application holds. A new search replaces it, and each
     * load-more page appends to it in place.
     */
    private ArrayList<Help> mHelpArrayList;
    private TextView mTvNumberResult;
    private LoadMoreListView mLvDiscover;
    /**
     * The term that load-more pages by. It comes from the intent extra "searchHelps" and is
     * overwritten only when a search succeeds, so paging keeps using the last successful term even
     * if the field has since been edited.
     */
    private String mKeySearch;
    private MyHelpChatAdapter mMyHelpAdapter;

    /**
     * This Handler is created with the activity on the main thread, so every case below runs on
     * the UI thread. Each case first checks that the activity still has a base context.
     */
    Handler handleUpdate = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (getBaseContext() != null) {
                        finishLoading();
                    }
                    break;

                case 1:
                    if (getBaseContext() != null) {
                        showToast(mActivity, getResources().getString(R.string.error_loading_want));
                    }
                    break;

                case 2:
                    if (getBaseContext() != null) {
                        startLoading();
                    }
                    break;

                case 3:
                    if (getBaseContext() != null) {
                        // The first successful result creates the adapter with no click listener.
                        // Later results hand the new list to the existing adapter.
                        if (mHelpArrayList != null && mMyHelpAdapter == null) {
                            mMyHelpAdapter = new MyHelpChatAdapter(mContext,mHelpArrayList, HMBApplication.getImageLoader(), null);
                            mLvDiscover.setAdapter(mMyHelpAdapter);
                        } else if (mHelpArrayList != null) {
                            mMyHelpAdapter.notifyDataChanged(mHelpArrayList);
                        }
                    }
                    break;

                case 4:
                    if (getBaseContext() != null) {
                        // This assumes an adapter already exists, set either in onCreate or by
                        // message 3, because message 4 follows only a page appended to the list
                        // that adapter shows.
                        mMyHelpAdapter.notifyDataSetChanged();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View actionBarView = getLayoutInflater().inflate(R.layout.layout_actionbar_search_discover, null);
        mActionBar.setCustomView(actionBarView);
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        setContentView(R.layout.layout_discover_search_activity);

        // initControll must run before initView, because initView writes mKeySearch into the field
        // and the list size into the count label.
        initControll();
        initView();
        if(mHelpArrayList!=null){
            mMyHelpAdapter = new MyHelpChatAdapter(mContext,mHelpArrayList, HMBApplication.getImageLoader(), null);
            mLvDiscover.setAdapter(mMyHelpAdapter);
        }
    }

    @Override
    protected void initControll() {
        super.initControll();
        mHelpArrayList=HMBApplication.getInstance().getHelpArrayList();
        Bundle extras = getIntentToPreviousActivity();
        // Without the extra, mKeySearch stays null, and load-more then returns nothing until a
        // search succeeds.
        if(extras!=null&&extras.containsKey("searchHelps")){
            mKeySearch=extras.getString("searchHelps");
        }
    }

    @Override
    protected void initView() {
        super.initView();

        mRlLoading = (RelativeLayout) findViewById(R.id.rlLoading);
        mIbSearch = (ImageButton) findViewById(R.id.ibSearch);
        mIbCancelSearch = (ImageButton) findViewById(R.id.ibCancelSearch);
        mEtSearch = (EditText) findViewById(R.id.etSearch);
        mTvNumberResult = (TextView)findViewById(R.id.tvNumberResult);
        mLvDiscover=(LoadMoreListView)findViewById(R.id.lvDiscover);

        mIbSearch.setOnClickListener(this);
        mIbCancelSearch.setOnClickListener(this);
        mLvDiscover.setOnItemClickListener(this);
        mLvDiscover.setOnLoadMoreListener(this);
        mEtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's search action runs a search. Other actions return false, so
                // the default editor handling still applies.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Utils.hideKeyBoard(SearchMyHelpActivity.this);
                    searchMyHelps(mEtSearch);
                    handled = true;
                }
                return handled;
            }
        });

        if(mKeySearch!=null){
            mEtSearch.setText(mKeySearch);
        }
        if (mHelpArrayList!=null) {
            // For example, 12 records show "12"; with no application-held list, the label keeps
            // its layout text.
            mTvNumberResult.setText("" + mHelpArrayList.size());
        }
    }

    private void startLoading() {
        mRlLoading.setVisibility(View.VISIBLE);
    }

    private void finishLoading() {
        mRlLoading.setVisibility(View.GONE);
    }

    private void searchMyHelps(EditText etSearch) {
        // Empty text and a single space are rejected, but other blank input such as two spaces
        // still runs a query. Nothing happens when the preferences object is null.
        if(etSearch != null && etSearch.getText() != null && !"".equals(etSearch.getText().toString()) && !" ".equals(etSearch.getText().toString()) ) {
            if(HMBApplication.getInstance().mHMBPref != null) {
                new SearchHelpTask(etSearch.getText().toString(),HMBApplication.getInstance().mHMBPref.getObjectIdUser()).execute();
            }
        }
    }

    private class SearchHelpTask extends AsyncTask<Void, Void, ArrayList<Help>> {

        private String keySearch;
        private String userId;

        private SearchHelpTask(String keySearch, String userId) {
            this.keySearch = keySearch;
            this.userId = userId;
        }

        @Override
        protected ArrayList<Help> doInBackground(Void... params) {
            ParseQuery<Help> query = ParseQuery.getQuery(Help.class);
            // The title must contain the term, the helper must be the current user, suspended
            // records are excluded, and the newest ten come first.
            query.whereContains("wantTitle", keySearch);
            query.whereEqualTo("helperId", userId);
            query.orderByDescending("createdAt");
            query.setLimit(10);
            query.whereNotEqualTo("isSuspended", true);
            ArrayList<Help> wantArrayList =  QueryUtils.queryHelp(query, userId);
            // A result from a cancelled task is dropped, so a late query cannot replace the list.
            if (isCancelled()) wantArrayList = null;
            return wantArrayList;
        }

        @Override
        protected void onPreExecute() {
            handleUpdate.sendEmptyMessage(2);
            super.onPreExecute();
        }

        @Override
        protected void onCancelled() {
            // When the task is cancelled, onPostExecute is not called, so the overlay is hidden
            // here instead.
            handleUpdate.sendEmptyMessage(0);
            super.onCancelled();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(ArrayList<Help> result) {
            // A null result shows the error toast and keeps the old list. Message 0 is sent in
            // both cases, so the overlay always closes after a finished search.
            if (result == null) {
                handleUpdate.sendEmptyMessage(1);
            } else {
                mKeySearch=keySearch;
                mHelpArrayList = result;
                mTvNumberResult.setText("" + result.size());
                handleUpdate.sendEmptyMessage(3);
            }
            handleUpdate.sendEmptyMessage(0);
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // The position indexes the same list the adapter shows. The chosen record is passed back
        // through the application object, and the result bundle carries only startFrom set to 0.
        HMBApplication.getInstance().setHelpMyHelp(mHelpArrayList.get(position));
        bundle.putInt("startFrom",0);
        intent.putExtras(bundle);
        setResult(Activity.RESULT_OK, intent);
        this.finish();
    }

    /**
     * This task keeps the list reference it was started with, so onPostExecute can tell whether a
     * newer search has replaced it.
     */
    private class SearchHelpMoreTask extends AsyncTask<Void, Void, ArrayList<Help>> {
        private String keySearch;
        private String userId;
        ArrayList<Help> helpArrayList;

        private SearchHelpMoreTask(ArrayList<Help> helpArrayList, String keySearch, String userId) {
            this.helpArrayList = helpArrayList;
            this.keySearch = keySearch;
            this.userId = userId;
        }

        @Override
        protected ArrayList<Help> doInBackground(Void... params) {
            ArrayList<Help> helpList = null;
            // There is nothing to page without a term.
            if(keySearch==null||"".equals(keySearch)){
                return helpList;
            }
            // Fewer than ten loaded rows means the first page was already short, so no further
            // query is made. For example, 7 rows return null at once.
            if(helpArrayList!=null&&helpArrayList.size()>=10){
                // Next page starts after the rows already loaded
                int skipNumber = helpArrayList.size();
                ParseQuery<Help> query = ParseQuery.getQuery(Help.class);
                query.whereContains("wantTitle", keySearch);
                query.whereEqualTo("helperId", userId);
                query.orderByDescending("createdAt");
                query.setLimit(10);
                // The skip is the number of rows loaded; with 20 loaded, skip is 20 and results 21
                // to 30 are fetched.
                query.setSkip(skipNumber);
                query.whereNotEqualTo("isSuspended", true);
                helpList = QueryUtils.queryHelp(query, userId);
                if(isCancelled()){
                    helpList=null;
                }
            }

            return helpList;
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
        protected void onPostExecute(ArrayList<Help> result) {
            // Null or cancelled results add nothing. New rows are appended in place to the list
            // the activity holds, if it is still the list this task paged, then redrawn through
            // message 4.
            if (result != null) {
                if(mHelpArrayList != null && mHelpArrayList == helpArrayList) {
                    mHelpArrayList.addAll(result);
                    handleUpdate.sendEmptyMessage(4);
                }
            }
        }
    }

    @Override
    public void onLoadMore() {
        // Pages from the current list and term; if the preferences object is null, nothing loads.
        if(HMBApplication.getInstance().mHMBPref != null) {
            new SearchHelpMoreTask(mHelpArrayList,mKeySearch,HMBApplication.getInstance().mHMBPref.getObjectIdUser()).execute();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibSearch:
                searchMyHelps(mEtSearch);
                break;
            case R.id.ibCancelSearch:
                // Finishes without setting a result, so the caller receives the default canceled
                // result.
                this.finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the application's search list before the activity's own teardown.
        HMBApplication.getInstance().setWantArrayListSearch(null);
        super.onDestroy();
    }
}
