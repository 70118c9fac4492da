/*
 * Lets the user pick a currency from two lists, popular and the rest, both fetched from the Parse
 * "Currency" class. onCreate starts two CurrencyTask instances on a private thread pool. Each task
 * issues an asynchronous query whose callback builds its list, marks the current selection through
 * updateListCurrency, caches the list in HMBApplication and attaches a fresh adapter.
 * handleUpdateDialog shows a loading dialog when a task starts; once both load flags are set, it
 * copies both lists into storeListAllCurrency, the source for search, and dismisses the dialog.
 * Picking a row passes the code-only currency to the caller held by the application, stores it as
 * the app currency and finishes.
 */
package io.fruitful.helpmebuy.ui.quickwant;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.Currency;
import io.fruitful.helpmebuy.ui.BaseSherlockFragmentActivity;
import io.fruitful.helpmebuy.utils.DialogLoading;
import io.fruitful.helpmebuy.widgets.ExpandableHeightListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CurrencyActivity extends BaseSherlockFragmentActivity{
    /**
     * Backs mListViewAllCurrency and starts as the application's cached list; the query callback
     * replaces it when rows come back. Click positions index into it.
     */
    private ArrayList<Currency> listAllCurrency;
    /**
     * Backs mListViewPopular; a search refills this same list with its matches.
     */
    private ArrayList<Currency> listPopularCurrency;
    private ExpandableHeightListView mListViewPopular;
    private ExpandableHeightListView mListViewAllCurrency;
    private AdapterCurrency adapterPopularCurrency;
    private AdapterCurrency adapterAllCurrency;
    private LinearLayout headerPopularCurrencyLinearLayout;
	private LinearLayout headerAllCurrencyLinearLayout;

	private ArrayList<Currency> listCurrencySearchResult;
	private boolean isDataLoadedBefore;
	/**
	 * Set from the isFromPlaceOrder intent extra; when true, a click reports to the place-order
	 * fragment instead of the offer-price activity.
	 */
	public boolean isFromPlaceOrder;
	private HMBApplication mHMBApplication;
	/**
	 * Union of both lists, all first and then popular, filled by the handler only after both loads
	 * finish; search looks only here, so it finds nothing before then.
	 */
	private ArrayList<Currency> storeListAllCurrency;
	private DialogLoading progressDialog;
	/**
	 * Set by each query callback after it posts message 1; the handler dismisses the dialog only
	 * when both flags are true.
	 */
	private boolean allCurrencyListLoadDone;
	private boolean popularCurrencyListLoadDone;
	private CurrencyTask mAllCurrencyTask;
	private CurrencyTask mPopularCurrencyTask;
	/**
	 * Pool limits for the two tasks: 60 core and 80 maximum threads, a queue bounded at 80, and
	 * idle threads, core ones included, end after 10 seconds.
	 */
	private int corePoolSize = 60;
	private int maximumPoolSize = 80;
	private int keepAliveTime = 10;
	private Executor threadPoolExecutor;
	
	 /** * Handle the Dialog*/
    Handler handleUpdateDialog = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			 // Message 0 shows the loading dialog and message 1 asks to close it; other values do
			 // nothing here.
			 switch (msg.what){
	            case 0:
	                // The dialog is created lazily and reused, so the second task's message 0
	                // finds it already showing.
	                if (progressDialog == null)
	                {
	                	progressDialog = new DialogLoading(CurrencyActivity.this);

	                }
	                if (!progressDialog.isShowing()) {
	                	progressDialog.show();
	                }
	                progressDialog.setCanceledOnTouchOutside(false);
                    break;

                case 1:
                    // Skipped until both loads are flagged done, so the first task to finish
                    // leaves the dialog up; the search union is rebuilt here rather than in each
                    // callback.
                    if (progressDialog != null && progressDialog.isShowing() && allCurrencyListLoadDone && popularCurrencyListLoadDone) {
                    	storeListAllCurrency.clear();
                    	storeListAllCurrency.addAll(listAllCurrency);
                    	storeListAllCurrency.addAll(listPopularCurrency);
                    	progressDialog.dismiss();
                    }
                    break;
	            }
			super.handleMessage(msg);
		}
    	
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActionBar.setIcon(android.R.color.transparent);
        mActionBar.setTitle(getResources().getString(R.string.currency));
        mActionBar.setDisplayHomeAsUpEnabled(true);
		// With 60 core threads, the two tasks each get a new thread at once instead of waiting in
		// this queue.
		BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(maximumPoolSize);
		threadPoolExecutor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS, workQueue);
		((ThreadPoolExecutor) threadPoolExecutor).allowCoreThreadTimeOut(true);

        setContentView(R.layout.layout_currency);
        mHMBApplication = HMBApplication.getInstance();
        listCurrencySearchResult = new ArrayList<Currency>();
        listPopularCurrency = mHMBApplication.getListPopularCurrency();
        listAllCurrency = mHMBApplication.getListAllCurrence();
        storeListAllCurrency = new ArrayList<Currency>();

        // Views must be looked up before the listeners below are attached to them.
        initLayout();
        mListViewAllCurrency.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes listAllCurrency, the list this view's adapter was built on.
                if (isFromPlaceOrder) {
                	// The full value for the form's label, then the code alone.
                	mHMBApplication.mPlaceOrderFragment.onDoneSelectCurrencyFull(listAllCurrency.get(i).getValue().toString());
                	mHMBApplication.mPlaceOrderFragment.onDoneSelectCurrency(updateCurrency(listAllCurrency.get(i)));
				}else if (mHMBApplication.mOfferPriceActivity != null) {
					mHMBApplication.mOfferPriceActivity.doSelectCurrency(updateCurrency(listAllCurrency.get(i)));
				} 
                // The check flag goes on the full row while the application gets a code-only copy;
                // finish then closes the screen.
                listAllCurrency.get(i).setIsCheck(true);
                adapterAllCurrency.notifyDataSetChanged();	
                mHMBApplication.setCurrency(updateCurrency(listAllCurrency.get(i)));
                finish();
            }
        });

        mListViewPopular.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
               	if (isFromPlaceOrder) {
               		mHMBApplication.mPlaceOrderFragment.onDoneSelectCurrencyFull(listPopularCurrency.get(i).getValue().toString());
               		mHMBApplication.mPlaceOrderFragment.onDoneSelectCurrency(updateCurrency(listPopularCurrency.get(i)));
				}else if (mHMBApplication.mOfferPriceActivity != null) {
					mHMBApplication.mOfferPriceActivity.doSelectCurrency(updateCurrency(listPopularCurrency.get(i)));
				} 
               	listPopularCurrency.get(i).setIsCheck(true);
            	adapterPopularCurrency.notifyDataSetChanged();
                mHMBApplication.setCurrency(updateCurrency(listPopularCurrency.get(i)));
                finish();
            }
        });
        
		// The flag picks the query: false loads the non-popular currencies, true the popular ones.
		mAllCurrencyTask = new CurrencyTask(false);
		mPopularCurrencyTask = new CurrencyTask(true);
		mAllCurrencyTask.executeOnExecutor(threadPoolExecutor);
		mPopularCurrencyTask.executeOnExecutor(threadPoolExecutor);

        if (getIntent().hasExtra("isFromPlaceOrder")) {
			isFromPlaceOrder = getIntent().getBooleanExtra("isFromPlaceOrder", true);
		}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.currency_menu, menu);

        // The SearchView's inner EditText is reached through its ActionBarSherlock id so IME
        // options and listeners can be set on it.
        mEtSearch = (EditText) ((SearchView) menu.findItem(R.id.item_menu_search_currency).getActionView())
                .findViewById(R.id.abs__search_src_text);
        mEtSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mEtSearch.addTextChangedListener(mTextWatcher);

        MenuItem menuSearch = menu.findItem(R.id.item_menu_search_currency);
        menuSearch.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // Collapsing clears the query and drops focus, then hides the keyboard.
                mEtSearch.setText("");
                mEtSearch.clearFocus();
                mEtSearch.setFocusableInTouchMode(false);

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideSoftKeyboard(mActivity);
                    }
                });
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                // Focus and a forced keyboard let the user type as soon as the field opens.
                mEtSearch.setFocusableInTouchMode(true);
                mEtSearch.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
                return true;
            }
        });
        mEtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the IME search action runs the search and consumes the event; other actions
                // return false for default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchDiscover(mEtSearch);
                    return true;
                }
                return false;
            }
        });
        return true;
    }

    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager)
                activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Without a focused view there is no window token to hide the keyboard from, so nothing
        // happens.
        if (activity.getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void searchDiscover(EditText etSearch) {
    	 if(etSearch != null && etSearch.getText() != null){
             listCurrencySearchResult.clear();
             // Matching is a case-insensitive substring test on the full value in the default
             // locale; an empty query matches every stored currency.
             String mSearchValue = etSearch.getText().toString().toLowerCase(Locale.getDefault());
             if (storeListAllCurrency != null && storeListAllCurrency.size() > 0){
            	 for (Currency mCurrency : storeListAllCurrency) {
            		 if (mCurrency.getValue().toLowerCase(Locale.getDefault()).contains(mSearchValue)) {
						listCurrencySearchResult.add(mCurrency);
					}
				}
             }
             // Results appear in the popular list view: both headers and the other list are
             // hidden, and the popular list is refilled in place, so its adapter only needs
             // notifying.
             headerAllCurrencyLinearLayout.setVisibility(View.GONE);
             headerPopularCurrencyLinearLayout.setVisibility(View.GONE);
             mListViewAllCurrency.setVisibility(View.GONE);
             listPopularCurrency.clear();
             listPopularCurrency.addAll(listCurrencySearchResult);
             adapterPopularCurrency.notifyDataSetChanged();
    	}
    }

    private void initLayout() {
        mListViewPopular = (ExpandableHeightListView) findViewById(R.id.mListViewPopular_layoutCurrency);
        mListViewAllCurrency = (ExpandableHeightListView) findViewById(R.id.mListViewAllCurrency_layoutCurrency);
        headerAllCurrencyLinearLayout = (LinearLayout) findViewById(R.id.headerAllCurrency_layoutCurrency);
        headerPopularCurrencyLinearLayout = (LinearLayout) findViewById(R.id.headerPopularList_layoutCurrency);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Marks the selected one, matched on the part before "-"; each row keeps its full name. Flags
     * left from an earlier opening are cleared first, since a query hands back the same objects.
     */
    private void updateListCurrency(ArrayList<Currency> listCurrency) {
        String temValue;
        for (Currency currency : listCurrency) {
            currency.setIsCheck(false);
        }
        
        // With a current selection, a row's text before "-", trimmed, is compared ignoring case:
        // "EUR - Euro" gives "EUR" and matches a stored "EUR".
        if (mHMBApplication.getCurrency() != null) {
            for (Currency currency : listCurrency) {
                temValue = currency.getValue();
                if (temValue.contains("-")) {
                    temValue = temValue.substring(0, temValue.indexOf("-")).trim();
                }

                if (temValue.toLowerCase(Locale.getDefault()).equalsIgnoreCase(mHMBApplication.getCurrency().getValue().toLowerCase(Locale.getDefault()))) {
                    listCurrency.get(listCurrency.indexOf(currency)).setIsCheck(true);
                } 
            }
        }else {
			// With no selection yet, any row whose value contains "USD" (case-sensitive) is
			// checked and becomes the app currency; if several match, the last one wins.
			for (Currency currency : listCurrency) {
                //set default is USD
                if (currency.getValue().contains("USD")) {
					listCurrency.get(listCurrency.indexOf(currency)).setIsCheck(true); 
					mHMBApplication.setCurrency(updateCurrency(currency));
				} 
			}
		}
    }
    /**
     * A new currency of the code alone: "EUR - Euro" gives "EUR", and a value without "-" is
     * unchanged. The row it is made from keeps its full name.
     */
    private Currency updateCurrency(Currency currency) {
    	String value = currency.getValue(); 
    	if (value.contains("-")) {
            value = value.substring(0, value.indexOf("-")).trim();
        }
	    return new Currency(value, true);
    }

    /**
     * Runs one of the two queries; the boolean chosen at construction decides which.
     */
    public class CurrencyTask extends AsyncTask<Void, Void, Void>{

		boolean isSelectPopularCurrency;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before the query. The headers stay INVISIBLE, keeping their
			// space, until a callback shows its own.
			handleUpdateDialog.sendEmptyMessage(0);
            headerAllCurrencyLinearLayout.setVisibility(View.INVISIBLE);
            headerPopularCurrencyLinearLayout.setVisibility(View.INVISIBLE);
		}

		public CurrencyTask(Boolean isSelectPopularCurrency) {
			this.isSelectPopularCurrency = isSelectPopularCurrency;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Only builds the query and starts findInBackground, so it returns at once; results
			// arrive in the callbacks.
			Log.i("doInBackground", "doInBackground");
            ParseQuery<Currency> query = ParseQuery.getQuery("Currency");
            query.orderByAscending("value");
            query.setLimit(300);
            if (isSelectPopularCurrency) {
            	query.whereEqualTo("isPopular", true);
            	// orderByAscending replaces the earlier sort on value, so popular rows come back
            	// in index order.
            	query.orderByAscending("index");
            	query.findInBackground(new FindCallback<Currency>() {
					@Override
					public void done(List<Currency> parseObjects, ParseException e) {
						if (e == null) {
							// An empty result keeps the previous list and adapter, but dialog
							// close is still requested below.
							if (parseObjects !=null && parseObjects.size() > 0) {
								// A new list object, so searchDiscover and the click listener read
								// the fresh list from the field.
								listPopularCurrency = new ArrayList<Currency>(parseObjects);
								updateListCurrency(listPopularCurrency);
								mHMBApplication.setListPopularCurrency(listPopularCurrency);
								adapterPopularCurrency = new AdapterCurrency(CurrencyActivity.this, listPopularCurrency);
								headerPopularCurrencyLinearLayout.setVisibility(View.VISIBLE);
								mListViewPopular.setAdapter(adapterPopularCurrency);
								mListViewPopular.setExpanded(true);
							}
						}else {
							Log.i("Error", e.toString()); 
				            // On failure the user gets a toast and the list stays as it was.
				            showToast(CurrencyActivity.this, ("Has an error while loading Countries."));
						}
						// Requested on success and failure alike; the flag below records that this
						// load has ended.
						handleUpdateDialog.sendEmptyMessage(1);
						popularCurrencyListLoadDone = true;
					}
				});
            	
			}else {
				// Not-equal-to-true also takes rows whose flag is false or missing.
				query.whereNotEqualTo("isPopular", true);
				query.findInBackground(new FindCallback<Currency>() {
					@Override
					public void done(List<Currency> parseObjects, ParseException e) {
						if (e == null) {
							if (parseObjects !=null && parseObjects.size() > 0) {
								listAllCurrency = new ArrayList<Currency>(parseObjects);
								updateListCurrency(listAllCurrency);
								mHMBApplication.setListAllCurrence(listAllCurrency);

								adapterAllCurrency = new AdapterCurrency(CurrencyActivity.this, listAllCurrency);
								 headerAllCurrencyLinearLayout.setVisibility(View.VISIBLE);
								mListViewAllCurrency.setAdapter(adapterAllCurrency);
								mListViewAllCurrency.setExpanded(true);
							}
						}else {
							Log.i("Error", e.toString()); 
				            showToast(CurrencyActivity.this, ("Has an error while loading Countries."));
						}
						// The same close request and flag as the popular callback, for the other
						// list.
						handleUpdateDialog.sendEmptyMessage(1);
						allCurrencyListLoadDone = true;
					}
				});
			}
			return null;
		}
		
		  @Override
		protected void onCancelled() {
			super.onCancelled();
            handleUpdateDialog.sendEmptyMessage(1);
		}
	}
}
