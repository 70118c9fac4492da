/*
 * Shows a searchable list of wants. A typed term starts a background task that builds a Parse
 * query from the saved category, filter and user preferences. The results replace the list, and
 * reaching the end of the list fetches the next page of ten and appends it. The list starts from
 * results held in the HMBApplication singleton and an optional term from the launching intent, and
 * onDestroy clears that shared list. Picking an item or photo stores the choice in the singleton
 * and finishes with RESULT_OK, while the task results reach the views through handleUpdate message
 * codes.
 */
package io.fruitful.helpmebuy.ui.discover;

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
import com.parse.FunctionCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;

import io.fruitful.helpmebuy.ApplicationStore;
import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.ChatMessage;
import io.fruitful.helpmebuy.model.FavoriteWant;
import io.fruitful.helpmebuy.model.Help;
import io.fruitful.helpmebuy.model.Want;
import io.fruitful.helpmebuy.ui.BaseSherlockFragmentActivity;
import io.fruitful.helpmebuy.ui.IActionSheet;
import io.fruitful.helpmebuy.ui.login.LoginActivity;
import io.fruitful.helpmebuy.ui.quickwant.QuickWantActivity;
import io.fruitful.helpmebuy.utils.ChatUtils;
import io.fruitful.helpmebuy.utils.DialogLoading;
import io.fruitful.helpmebuy.utils.QueryUtils;
import io.fruitful.helpmebuy.utils.TimeUtils;
import io.fruitful.helpmebuy.utils.Utils;
import io.fruitful.helpmebuy.widgets.LoadMoreListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Registers itself as click, item-click and load-more listener in initView, and passes itself to
 * each DiscoverListAdapter as the photo-click target and to WantDialogFragment as the action
 * sheet.
 */
public class SearchActivity extends BaseSherlockFragmentActivity implements View.OnClickListener
        , AdapterView.OnItemClickListener, LoadMoreListView.OnLoadMoreListener, IClickPhotoItem, IActionSheet {
    private static final String TAG = SearchActivity.class.getSimpleName();
    /**
     * Fragment manager tag under which callOnClickWantHandler shows the want dialog.
     */
    private final String TAG_DIALOG = "wantDiscoverFragmentDialog";
    private final int TAG_LIST_DISCOVERY = 1;
    /**
     * Help record read by SendChatMessageStatusTask for the display names, want id and wanter id
     * it puts into the status message.
     */
    private Help mHelp;
    /**
     * mPosition holds the tag position from callOnClickWantHandler; mWant is the want picked there
     * or in callOnClickCopyHandler.
     */
    private int mPosition;
    private Want mWant;
    private HMBApplication mHMBApplication;
    /**
     * Current results; starts as the application's stored search list, is replaced by each
     * successful search and grows in place on load-more.
     */
    private ArrayList<Want> mWantArrayList;
    /**
     * Term of the last successful search or, before any, the one from the launching intent;
     * load-more pages use this value, not the live text box.
     */
    private String mKeySearch;
    private ImageButton mIbSearch;
    private ImageButton mIbCancelSearch;
    private EditText mEtSearch;
    private TextView mTvNumberResult;
    private LoadMoreListView mLvDiscover;
    private RelativeLayout mRlLoading;
    private DiscoverListAdapter mDiscoverListAdapter;
    /**
     * Created by handleUpdateDialog on its first show message and reused afterwards.
     */
    private DialogLoading progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = getLayoutInflater().inflate(R.layout.layout_actionbar_search_discover, null);
        mHMBApplication = HMBApplication.getInstance();
        mActionBar.setCustomView(view);
        // show the custom view only
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        setContentView(R.layout.layout_discover_search_activity);
        // initControl must run before initView, since initView fills the text box and the result
        // count from the term and list that initControl loads.
        initControl();
        initView();
        // With no stored list, the list view has no adapter until the first successful search
        // installs one.
        if (mWantArrayList != null) {
            mDiscoverListAdapter = new DiscoverListAdapter(mContext, mWantArrayList
                    , HMBApplication.getImageLoader(), this);
            mLvDiscover.setAdapter(mDiscoverListAdapter);
        }
    }

    @Override
    protected void initControl() {
        super.initControl();
        // Reuses results that the previous screen left in the application singleton; may be null.
        mWantArrayList = HMBApplication.getInstance().getWantArrayListSearch();
        // The intent extra searchWants, when present, pre-fills the search term; a missing bundle
        // or key leaves mKeySearch null.
        Bundle bundle = getIntentToPreviousActivity();
        if (bundle != null) {
            if (bundle.containsKey("searchWants")) {
                mKeySearch = bundle.getString("searchWants");
            }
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
        // The keyboard's search action runs the same search as the search button; other editor
        // actions return false so default handling continues.
        mEtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchDiscover(mEtSearch);
                    handled = true;
                }
                return handled;
            }
        });
        if (mKeySearch != null) {
            mEtSearch.setText(mKeySearch);
        }
        // The count is set only here, from the preloaded list.
        if (mWantArrayList != null) {
            mTvNumberResult.setText(mWantArrayList.size() + "");
        }
    }

    /**
     * Applies UI changes by message code: 0 hides the loading overlay, 1 shows the load-error
     * toast, 2 shows the overlay, 3 refreshes the adapter when list and adapter exist, 4 refreshes
     * it after a load-more append. Each case first checks getBaseContext, so nothing runs once the
     * context is gone.
     */
    Handler handleUpdate = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (getBaseContext() != null) {
                        finishLoading();
                    }
                    break;
                case 1:
                    if (getBaseContext() != null)
                        showToast(mActivity, getResources().getString(R.string.error_loading_want));
                    break;
                case 2:
                    if (getBaseContext() != null)
                        startLoading();
                    break;
                case 3:
                    if (getBaseContext() != null)
                        if (mWantArrayList != null && mDiscoverListAdapter != null) {
                            mDiscoverListAdapter.notifyDataSetChanged();
                        }
                    break;
                case 4:
                    if (getBaseContext() != null)
                        mDiscoverListAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }

            super.handleMessage(msg);
        }
    };

    /**
     * The overlay is shown from SearchWantTask's onPreExecute until its result or cancellation;
     * load-more does not use it.
     */
    private void startLoading() {
        mRlLoading.setVisibility(View.VISIBLE);
    }

    private void finishLoading() {
        mRlLoading.setVisibility(View.GONE);
    }

    // Escapes regex metacharacters so the search text is matched literally
    private static String escapeRegex(String text) {
        if (text == null) {
            return null;
        }
        // The class covers backslash, ^ $ . | ? * + ( ) [ ] { }, and the replacement puts a
        // backslash before the matched character, so a+b becomes a\+b, which the queries later
        // wrap as (a\+b).
        return text.replaceAll("[\\\\^$.|?*+()\\[\\]{}]", "\\\\$0");
    }

    private void searchDiscover(EditText etSearch) {
        // Text that is empty or exactly one space is ignored; other whitespace-only text still
        // starts a search.
        if (etSearch != null && etSearch.getText() != null
                && !"".equals(etSearch.getText().toString())
                && !" ".equals(etSearch.getText().toString())) {
            // Categories, filter and user id come from the saved preferences; if the preferences
            // object is null, no search starts.
            if (HMBApplication.getInstance().mHMBPref != null) {
                new SearchWantTask(HMBApplication.getInstance().mHMBPref.getCategoriesId()
                        , HMBApplication.getInstance().mHMBPref.getFilterBy()
                        , etSearch.getText().toString()
                        , HMBApplication.getInstance().mHMBPref.getObjectIdUser()).execute();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // Hands the tapped want to the caller through the application singleton; the intent only
        // carries startFrom 0.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        HMBApplication.getInstance().setWantDetail(mWantArrayList.get(position));
        bundle.putInt("startFrom", 0);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onLoadMore() {
        if (HMBApplication.getInstance().mHMBPref != null) {
            int currentpage = HMBApplication.getInstance().getCurrentPageSearchDiscover();
            currentpage++;
            HMBApplication.getInstance().setCurrentPageSearchDiscover(currentpage);
            // Passes the live list, so the task's results are appended to the same list the
            // adapter shows.
            new SearchWantMoreTask(HMBApplication.getInstance().mHMBPref.getCategoriesId()
                    , HMBApplication.getInstance().mHMBPref.getFilterBy(), mWantArrayList, mKeySearch
                    , HMBApplication.getInstance().mHMBPref.getObjectIdUser()
                    , HMBApplication.getInstance().getCurrentPageSearchDiscover()).execute();
        }
    }

    @Override
    public void onClickPhotoItem(ArrayList<Want> wantArrayList, int position) {
        // Stores mWantArrayList, not the wantArrayList argument, in the singleton together with
        // the tapped position; the caller reads both after finish.
        if (mWantArrayList != null && mWantArrayList.size() > 0) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("positionList", position);
            HMBApplication.getInstance().setWantArrayDiscover(mWantArrayList);
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onHelpBuyer() {

    }

    @Override
    public void onCopyOffer() {

    }

    @Override
    public void onRemoveFavorite() {

    }

    @Override
    public void onAddToFavorite() {

    }

    @Override
    public void onReportInppropriate() {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ibSearch:
                searchDiscover(mEtSearch);
                break;
            case R.id.ibCancelSearch:
                // Cancel closes the screen without setting a result; onDestroy then clears the
                // stored list.
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the shared search list so a later SearchActivity starts without the old results.
        HMBApplication.getInstance().setWantArrayListSearch(null);
        super.onDestroy();
    }

    /**
     * Runs a new search off the main thread and replaces the list on success; it always requests
     * the first ten matches, with no skip.
     */
    private class SearchWantTask extends AsyncTask<Void, Void, ArrayList<Want>> {
        private String keySearch;
        private String userId;
        private String categoriesId;
        /**
         * 0 sorts newest first, 1 searches the user's favorites, 2 sorts most copied first, 3
         * sorts fewest helps first, and any other value applies no ordering.
         */
        private int filterBy;

        private SearchWantTask(String categoriesId, int filterBy
                , String keySearch, String userId) {
            this.keySearch = keySearch;
            this.userId = userId;
            this.categoriesId = categoriesId;
            this.filterBy = filterBy;
        }

        @Override
        protected ArrayList<Want> doInBackground(Void... params) {
            ArrayList<Want> listWant = null;
            // Null or empty categories yields null, which onPostExecute reports as a loading
            // error.
            if (categoriesId != null && !"".equals(categoriesId)) {
                ParseQuery<Want> query = null;
                switch (filterBy) {
                    case 0:
                        query = ParseQuery.getQuery(Want.class);
                        query.orderByDescending("createdAt");
                        break;

                    case 1:
                        // Favorites need a user; without one an empty list is returned, which
                        // replaces the shown list and shows no error toast.
                        if ((userId == null || "".equals(userId))) {
                            return new ArrayList<>();
                        }
                        // Matches FavoriteWant rows added by the user whose favoritedWantId is the
                        // objectId of a want with a matching title; query stays null, so the
                        // shared filters below are skipped.
                        ParseQuery<FavoriteWant> favoriteWantParseQuery = ParseQuery.getQuery(FavoriteWant.class);
                        favoriteWantParseQuery.whereEqualTo("adderId", userId);
                        favoriteWantParseQuery.whereMatchesKeyInQuery("favoritedWantId", "objectId", Want.getQuery()
                                .whereMatches("title", "(" + escapeRegex(keySearch) + ")", "i"));
                        favoriteWantParseQuery.orderByDescending("createdAt");
                        favoriteWantParseQuery.setLimit(10);
                        listWant = QueryUtils.queryFavoriteWant(favoriteWantParseQuery, userId);
                        break;
                    case 2:
                        query = ParseQuery.getQuery(Want.class);
                        query.orderByDescending("copiesNumber");
                        break;

                    case 3:
                        query = ParseQuery.getQuery(Want.class);
                        query.orderByAscending("helpsNumber");
                        break;

                    default:
                        query = ParseQuery.getQuery(Want.class);
                        break;
                }
                if (query != null) {
                    // For a signed-in user, hides their own wants and any want they already helped
                    // on; a failed Help lookup is swallowed and the search runs without that
                    // exclusion.
                    if (userId != null && !"".equals(userId)) {
                        query.whereNotEqualTo("wanterId", userId);
                        ParseQuery<Help> queryHelp = ParseQuery.getQuery(Help.class);
                        queryHelp.whereEqualTo("helperId", userId);
                        try {
                            // find blocks, which is allowed here because doInBackground runs off
                            // the main thread.
                            List<Help> helps = queryHelp.find();
                            if (helps != null && helps.size() > 0) {
                                ArrayList<String> listWantHelp = new ArrayList<String>();
                                for (Help item : helps) {
                                    listWantHelp.add(item.getWantId());
                                }
                                query.whereNotContainedIn("objectId", listWantHelp);
                            }
                        } catch (ParseException e) {
                        }
                    }
                    query.setLimit(10);
                    // Categories are stored dash-joined, e.g. 3-7 limits category to 3 or 7; the
                    // literal All skips this filter.
                    if (!"All".equals(categoriesId)) {
                        String[] cate = categoriesId.split("-");
                        if (cate != null && cate.length > 0) {
                            query.whereContainedIn("category", Arrays.asList(cate));
                        }
                    }
                    // Case-insensitive title match on the escaped term, excluding suspended wants.
                    query.whereMatches("title", "(" + escapeRegex(keySearch) + ")", "i");
                    query.whereNotEqualTo("isSuspended", true);
                    listWant = QueryUtils.queryWant(query, userId);
                }
                // A cancelled task yields null; AsyncTask then calls onCancelled instead of
                // onPostExecute, and onCancelled hides the overlay.
                if (isCancelled()) listWant = null;
            }
            return listWant;
        }

        @Override
        protected void onPreExecute() {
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
        protected void onPostExecute(ArrayList<Want> listWants) {
            // Null means a failed query or missing categories: the toast shows and the old list
            // stays.
            if (listWants == null) {
                handleUpdate.sendEmptyMessage(1);
            } else {
                // Success records the term for load-more, resets the page counter to 0 and
                // rebuilds the adapter around the new list.
                mKeySearch = keySearch;
                mWantArrayList = listWants;
                HMBApplication.getInstance().setCurrentPageSearchDiscover(0);
                mDiscoverListAdapter = new DiscoverListAdapter(mContext, mWantArrayList
                        , HMBApplication.getImageLoader(), SearchActivity.this);
                mLvDiscover.setAdapter(mDiscoverListAdapter);
                handleUpdate.sendEmptyMessage(3);
            }

            // Hides the overlay whether or not the search succeeded.
            handleUpdate.sendEmptyMessage(0);
        }
    }

    /**
     * Fetches the next page of the last search and appends it; it shows no overlay and reports
     * nothing when it gets no results.
     */
    private class SearchWantMoreTask extends AsyncTask<Void, Void, ArrayList<Want>> {
        ArrayList<Want> wantArrayList;
        private String keySearch;
        private String userId;
        private String categoriesId;
        private int filterBy;
        private int numberPage;

        private SearchWantMoreTask(String categoriesId, int filterBy
                , ArrayList<Want> wantArrayList, String keySearch, String userId, int numberPage) {
            this.wantArrayList = wantArrayList;
            this.keySearch = keySearch;
            this.userId = userId;
            this.categoriesId = categoriesId;
            this.filterBy = filterBy;
            this.numberPage = numberPage;
        }

        @Override
        protected ArrayList<Want> doInBackground(Void... params) {
            ArrayList<Want> listWant = null;
            if (categoriesId != null && !"".equals(categoriesId)) {
                // Needs a non-empty saved term and a list to append to; otherwise it returns null
                // and nothing is added.
                if (keySearch != null && !"".equals(keySearch) && wantArrayList != null) {
                    ParseQuery<Want> query = null;

                    switch (filterBy) {
                        case 0:
                            query = ParseQuery.getQuery(Want.class);
                            query.orderByDescending("createdAt");
                            break;

                        case 1:
                            if ((userId == null || "".equals(userId))) {
                                return new ArrayList<>();
                            }

                            ParseQuery<FavoriteWant> favoriteWantParseQuery = ParseQuery.getQuery(FavoriteWant.class);
                            favoriteWantParseQuery.whereEqualTo("adderId", userId);
                            favoriteWantParseQuery.whereMatchesKeyInQuery("favoritedWantId", "objectId", Want.getQuery()
                                    .whereMatches("title", "(" + escapeRegex(keySearch) + ")", "i"));
                            favoriteWantParseQuery.orderByDescending("createdAt");
                            favoriteWantParseQuery.setLimit(10);
                            // Skip is the page number times ten, e.g. page 2 skips the first 20
                            // favorites.
                            favoriteWantParseQuery.setSkip(numberPage * 10);
                            // Unlike the first search, favorite pages also drop wants the user
                            // helped on, compared by favoritedWantId.
                            ParseQuery<Help> queryHelp = ParseQuery.getQuery(Help.class);
                            queryHelp.whereEqualTo("helperId", userId);
                            try {
                                List<Help> helps = queryHelp.find();
                                if (helps != null && helps.size() > 0) {
                                    ArrayList<String> listWantHelp = new ArrayList<String>();
                                    for (Help item : helps) {
                                        listWantHelp.add(item.getWantId());
                                    }
                                    favoriteWantParseQuery.whereNotContainedIn("favoritedWantId", listWantHelp);
                                }
                            } catch (ParseException e) {
                            }
                            listWant = QueryUtils.queryFavoriteWant(favoriteWantParseQuery, userId);
                            break;
                        case 2:
                            query = ParseQuery.getQuery(Want.class);
                            query.orderByDescending("copiesNumber");
                            break;

                        case 3:
                            query = ParseQuery.getQuery(Want.class);
                            query.orderByAscending("helpsNumber");
                            break;

                        default:
                            query = ParseQuery.getQuery(Want.class);
                            break;
                    }
                    if (query != null) {
                        if (userId != null && !"".equals(userId)) {
                            query.whereNotEqualTo("wanterId", userId);
                            ParseQuery<Help> queryHelp = ParseQuery.getQuery(Help.class);
                            queryHelp.whereEqualTo("helperId", userId);
                            try {
                                List<Help> helps = queryHelp.find();
                                if (helps != null && helps.size() > 0) {
                                    ArrayList<String> listWantHelp = new ArrayList<String>();
                                    for (Help item : helps) {
                                        listWantHelp.add(item.getWantId());
                                    }
                                    query.whereNotContainedIn("objectId", listWantHelp);
                                }
                            } catch (ParseException e) {
                            }
                        }

                        query.setLimit(10);
                        // Together with the limit of 10, page n returns results n*10 to n*10+9
                        // under the same ordering.
                        query.setSkip(numberPage * 10);

                        if (!"All".equals(categoriesId)) {
                            String[] cate = categoriesId.split("-");
                            if (cate != null && cate.length > 0) {
                                query.whereContainedIn("category", Arrays.asList(cate));
                            }
                        }
                        query.whereMatches("title", "(" + escapeRegex(keySearch) + ")", "i");
                        query.whereNotEqualTo("isSuspended", true);
                        listWant = QueryUtils.queryWant(query, userId);
                    }
                    if (isCancelled()) listWant = null;
                }
            }
            return listWant;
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
        protected void onPostExecute(ArrayList<Want> listWants) {
            // Appends in place to the list the adapter holds, then message 4 refreshes the view.
            if (listWants != null) {
                if (mWantArrayList != null) {
                    mWantArrayList.addAll(listWants);
                    handleUpdate.sendEmptyMessage(4);
                }
            }
        }
    }

    /**
     * Message 0 shows the loading dialog, created once and not closed by touches outside it;
     * messages 1, 2 and 3 dismiss it if it is showing.
     */
    Handler handleUpdateDialog = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (progressDialog == null) {
                        progressDialog = new DialogLoading(mActivity);
                    }
                    progressDialog.show();
                    progressDialog.setCanceledOnTouchOutside(false);
                    break;
                case 1:
                case 2:
                case 3:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Opens the want action dialog for the want at the tapped view's position; the view tag must
     * hold an Integer. Users with no object id go to LoginActivity with request code 92 instead.
     */
    public void callOnClickWantHandler(View view) {
        if (!(mHMBApplication.mHMBPref.getObjectIdUser() == null
                || mHMBApplication.mHMBPref.getObjectIdUser().equalsIgnoreCase(""))) {
            mPosition = (Integer) view.getTag();
            if (mWantArrayList != null) {
                mWant = mWantArrayList.get(mPosition);
            }
            // Skips the dialog when no want is set.
            if (mWant == null) {
                return;
            }
            // The dialog's options depend on whether the want is already a favorite, and it
            // reports choices back through this activity as IActionSheet.
            WantDialogFragment wantDialogFragment = WantDialogFragment.newInstance(mWant.isFavorite(), this);
            wantDialogFragment.show(getSupportFragmentManager(), TAG_DIALOG);
        } else {
            gotoActivityForResult(mActivity, LoginActivity.class, 92);
        }
    }

    /**
     * Loads the tapped want's fields into the singleton, sets copy status 1 and opens
     * QuickWantActivity with keyRequestCodeCreateWant 2 and the source want id, using request code
     * 93; users without an id go to login.
     */
    public void callOnClickCopyHandler(View view) {
        if (view != null) {
            if (!(mHMBApplication.mHMBPref.getObjectIdUser() == null
                    || mHMBApplication.mHMBPref.getObjectIdUser().equalsIgnoreCase(""))) {
                int position = (Integer) view.getTag();
                mWant = mWantArrayList.get(position);
                doCopyWant(mWant);
                mHMBApplication.setCopyStatus(1);
                Bundle bundle = new Bundle();
                bundle.putInt("positionList", position);
                Intent intent = new Intent(mContext, QuickWantActivity.class);
                intent.putExtra("keyRequestCodeCreateWant", 2);
                intent.putExtra("copyWantId", mWant.getObjectId());
                mActivity.startActivityForResult(intent, 93);
            } else {
                gotoActivityForResult(mActivity, LoginActivity.class, 92);
            }
        }
    }
    /**
     * Copies the want's currency, country, shipping method, suggested buy-from countries,
     * category, title, description, price settings, photos and copy count into the application
     * singleton, and its time object into ApplicationStore, for the quick-want screen to read.
     */
    public void doCopyWant(Want want) {
        mHMBApplication.setCurrency(Utils.wantToCurrency(want));
        mHMBApplication.setCountry(Utils.wantToCountry(want));
        mHMBApplication.setShippingMethod(Utils.wantToShippingMethod(want));
        mHMBApplication.setListCountrySuggest(Utils.wantToListSuggestBuyFrom(want));
        mHMBApplication.setCategory(Utils.wantToCategory(want));
        mHMBApplication.setTitleQuickWant(want.getTitle());
        mHMBApplication.setDescription(want.getDescription());
        // youTellMe is set to the opposite of isPriceRange.
        mHMBApplication.setYouTellMe(!want.isPriceRange());
        mHMBApplication.setStartFrom(want.getPriceFrom());
        mHMBApplication.setUpto(want.getPriceTo());
        mHMBApplication.setListURLWantPhoto(want.getWantPhoto());
        mHMBApplication.setCopyNumber(want.getCopiesNumber());
        ApplicationStore.getInstance().setTimeObject(Utils.wantToTimeObject(want));
    }

    /**
     * Posts a help-status chat message: saves a ChatMessage, updates the want's help-status count
     * and the help's unread count, then calls the chat status function.
     */
    private class SendChatMessageStatusTask extends AsyncTask<Void, Void, Void> {
        private String senderId;
        private int newHelpStatus;
        private int helpStatusSubRecord;
        private String helpId;
        private String channel;
        private String senderName;
        private int messageType;
        private int status;

        private SendChatMessageStatusTask(String senderId
                , int newHelpStatus, int helpStatusSubRecord
                , String helpId, String channel, String senderName
                , int messageType, int status) {
            this.senderId = senderId;
            this.newHelpStatus = newHelpStatus;
            this.helpStatusSubRecord = helpStatusSubRecord;
            this.helpId = helpId;
            this.channel = channel;
            this.senderName = senderName;
            this.messageType = messageType;
            this.status = status;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Returns without doing anything when sender id, help id or channel is null or empty.
            if (senderId == null || "".equals(senderId)
                    || helpId == null || "".equals(helpId)
                    || channel == null || "".equals(channel)) {
                return null;
            }
            String msg = ChatUtils.stateMessage(mActivity, mHelp.getWanterDisplayName(), mHelp.getHelperDisplayName()
                    , newHelpStatus, helpStatusSubRecord, true);
            // The same formatted string is passed to chatStatus, so the saved message and the
            // status call share one timestamp.
            String stringDate = TimeUtils.getCurrentTimeString("d MMM yyyy - hh:mm aa");
            ChatMessage chatMessage = new ChatMessage();
            // The message type is fixed at 5 and the sender is marked as the helper.
            chatMessage.setMessageType(5);
            chatMessage.setSenderId(senderId);
            chatMessage.setSenderName(senderName);
            chatMessage.setNewStatus(newHelpStatus);
            chatMessage.setStatusSubrecord(helpStatusSubRecord);
            chatMessage.setTimeSend(TimeUtils.getDateString("d MMM yyyy - hh:mm aa", stringDate));
            chatMessage.setHelpId(helpId);
            chatMessage.setAlert(msg);
            chatMessage.setIsRead(false);
            chatMessage.setSenderIsHelper(true);
            // If the save fails, the counters and the chat call are skipped.
            try {
                chatMessage.save();
            } catch (ParseException e) {
                return null;
            }

            QueryUtils.updateNumberHelpStatus(mHelp.getWantId(), status, newHelpStatus);
            QueryUtils.updateNumberUnread(helpId, false);
            // The callback has an empty body, so the task's outcome does not depend on the
            // function's result.
            ChatUtils.chatStatus(
                    senderId, newHelpStatus + "", helpStatusSubRecord + ""
                    , helpId, msg, mHelp.getWanterId(), channel, stringDate
                    , new FunctionCallback<Object>() {
                        @Override
                        public void done(Object object, ParseException e) {
                        }
                    });
            if (isCancelled()) return null;
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }
}
