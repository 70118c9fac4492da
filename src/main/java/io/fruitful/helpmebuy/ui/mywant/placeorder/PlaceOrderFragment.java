/*
 * Builds a purchase order from a help on a want. The user edits a list of product items, shipping
 * and service fees, a recipient name, an address and a description, and sees running totals. The
 * items live in a list on the application object that is passed to PlaceOrderAdapter, which
 * reports subtotal changes back through OnPlaceOrderListener. Proposing validates the form,
 * fetches a rate from the selected currency to USD and saves a PurchaseOrder; CreatePurchaseTask
 * then saves each item, moves the help to status 3 and posts a status chat message through
 * SendChatMessageStatusTask. handlerUpdate runs the loading dialog and the final return to
 * MyWantChatFragment on its own thread, and the arguments this screen received are handed back on
 * return.
 */
package io.fruitful.helpmebuy.ui.mywant.placeorder;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.android.volley.VolleyError;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.ChatMessage;
import io.fruitful.helpmebuy.model.Currency;
import io.fruitful.helpmebuy.model.ProductItem;
import io.fruitful.helpmebuy.model.PurchaseOrder;
import io.fruitful.helpmebuy.model.UserProfile;
import io.fruitful.helpmebuy.model.Want;
import io.fruitful.helpmebuy.ui.BaseSherlockFragment;
import io.fruitful.helpmebuy.ui.IBackFragment;
import io.fruitful.helpmebuy.ui.IChangeStateMessage;
import io.fruitful.helpmebuy.ui.mywant.chat.MyWantChatFragment;
import io.fruitful.helpmebuy.ui.quickwant.CurrencyActivity;
import io.fruitful.helpmebuy.utils.ChatUtils;
import io.fruitful.helpmebuy.utils.CurrencyUtils;
import io.fruitful.helpmebuy.utils.DialogLoading;
import io.fruitful.helpmebuy.utils.LocalizationUtils;
import io.fruitful.helpmebuy.utils.QueryUtils;
import io.fruitful.helpmebuy.utils.ScreenUtils;
import io.fruitful.helpmebuy.utils.TimeUtils;
import io.fruitful.helpmebuy.utils.Utils;
import io.fruitful.helpmebuy.utils.WebServiceUtil;
import io.fruitful.helpmebuy.widgets.ExpandableHeightListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnPlaceOrderListener so the adapter, which receives this fragment as its listener,
 * can report deleted items and new subtotals.
 */
public class PlaceOrderFragment extends BaseSherlockFragment implements View.OnClickListener, OnPlaceOrderListener {
    private static final String TAG = "PlaceOrderFragment";

    private DialogLoading progressDialog;
    private AlertDialog mAlertDialog;

    private TextView mTvTitle;
    private Button mButtonProPose;
    private Button mButtonAddItem;
    private TextView mTvSubTotal;
    private TextView mTvShippingFee;
    private TextView mTvSeviceFee;
    private EditText mTvToName;
    private EditText mEdtShippingAddress;
    private EditText mEdtDescription;
    private TextView mTvTotal;
    private EditText mEdtShippingFee;
    private EditText mEdtServiceFee;
    private EditText mEdtSubTotal;
    private RelativeLayout mRlCurrency;
    private TextView mTvCurrency;
    private ExpandableHeightListView mListViewProduct;

    private Switch mSwitchPlace;


    /**
     * Read from the arguments and only passed back unchanged when returning to the chat screen.
     */
    private Want mWantDetail;

    /**
     * Page positions of the chat screen's lists, received in the arguments and returned as they
     * came so that screen can restore its place.
     */
    private int mCurrentPageConfirm;
    private int mCurrentPageCompleted;
    private int mCurrentPageChat;

    private PlaceOrderAdapter mAdapter;
    /**
     * Currency code shown in front of every amount; starts as the want's price currency and
     * changes only in onDoneSelectCurrency.
     */
    private String mSelectedCurrency;
    /**
     * Totals in the selected currency. mSubTotal comes from the adapter or from a deletion; mTotal
     * is recomputed by calculatorTotal as subtotal plus the two fees.
     */
    private double mTotal = 0;
    private double mSubTotal = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // initControl runs here, before any view exists, so the arguments and mHelp are ready by
        // the time onActivityCreated uses them.
        initControl();
    }

    @Override
    protected void initControl() {
        super.initControl();

        // The help the order is for is taken from the application object rather than from the
        // arguments.
        mHelp = HMBApplication.getInstance().getHelpMyWant();
        // Stores this instance on the application object so other code holding that object can
        // reach this screen.
        HMBApplication.getInstance().mPlaceOrderFragment = this;
        // On a state change the help is reloaded from the application, so the order is built
        // against the latest copy.
        mIChangeStateMessage = new IChangeStateMessage() {
            @Override
            public void onUpdateState() {
                mHelp = HMBApplication.getInstance().getHelpMyWant();
            }
        };

        // Every key is optional; a missing key leaves the field at its default of 0 or null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("positionList")) {
                mPositionList = bundle.getInt("positionList");
            }
            if (bundle.containsKey("number_page_chat")) {
                mCurrentPageChat = bundle.getInt("number_page_chat");
            }
            if (bundle.containsKey("number_page_confirm")) {
                mCurrentPageConfirm = bundle.getInt("number_page_confirm");
            }
            if (bundle.containsKey("number_page_completed")) {
                mCurrentPageCompleted = bundle.getInt("number_page_completed");
            }
            if (bundle.containsKey("wantDetail")) {
                mWantDetail = bundle.getParcelable("wantDetail");
            }
        }
        // The back action goes to the same place as the back area in the action bar.
        mIBackFragment = new IBackFragment() {
            @Override
            public void onBackFragment() {
                backToFragmentPrevious();
            }
        };

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_place_order_fragment, container, false);
        //keep the layout from resizing when the keyboard opens
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        mTvToName = (EditText) rootView.findViewById(R.id.tvToName);
        mTvCurrency = (TextView) rootView.findViewById(R.id.tvCurrency);
        mTvShippingFee = (TextView) rootView.findViewById(R.id.tvShippingFee);
        mTvSubTotal = (TextView) rootView.findViewById(R.id.tvSubTotal);
        mTvSeviceFee = (TextView) rootView.findViewById(R.id.tvServiceFee);
        mTvTotal = (TextView) rootView.findViewById(R.id.tvTotal);
        mListViewProduct = (ExpandableHeightListView) rootView.findViewById(R.id.lvProduct);
        mListViewProduct.setExpanded(true);
        mListViewProduct.setDivider(new ColorDrawable(Color.WHITE));
        // Five dp gap between product rows, converted to pixels for this screen.
        mListViewProduct.setDividerHeight((int) ScreenUtils.dpTopx(mActivity, 5));

        mButtonAddItem = (Button) rootView.findViewById(R.id.btnAddItem);
        mButtonAddItem.setOnClickListener(this);

        mSwitchPlace = (Switch) rootView.findViewById(R.id.switchPlace);
        mEdtDescription = (EditText) rootView.findViewById(R.id.edtDescription);
        mEdtShippingAddress = (EditText) rootView.findViewById(R.id.edtShippingAddress);
        mEdtShippingFee = (EditText) rootView.findViewById(R.id.etdShippingFee);
        mEdtServiceFee = (EditText) rootView.findViewById(R.id.edtServiceFee);
        mEdtSubTotal = (EditText) rootView.findViewById(R.id.etdSubTotal);

        // Moves the cursor to the end of any text the layout already placed in the fee fields.
        if (mEdtServiceFee != null && mEdtServiceFee.getText().length() > 0)
            mEdtServiceFee.setSelection(mEdtServiceFee.getText().length());
        if (mEdtShippingFee != null && mEdtShippingFee.getText().length() > 0)
            mEdtShippingFee.setSelection(mEdtShippingFee.getText().length());

        //recalculate the total when a fee changes

        mEdtShippingFee.addTextChangedListener(textWatcherShippingFee);
        mEdtServiceFee.addTextChangedListener(textWatcherServiceFee);

        mRlCurrency = (RelativeLayout) rootView.findViewById(R.id.layoutCurrency);
        // Tapping the currency row opens the currency picker.
        mRlCurrency.setOnClickListener(this);

        return rootView;

    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Cleared first; filled once the wanter's profile arrives.
        mTvToName.setText("");
        if (mHelp != null) {
            // Looks up the wanter's profile in the background to prefill the recipient name: first
            // and last name when both are non-empty, otherwise the display name, and left blank if
            // no profile is found.
            ParseQuery<UserProfile> userProfileParseQuery = ParseQuery.getQuery(UserProfile.class);
            userProfileParseQuery.whereEqualTo("userId", mHelp.getWanterId());
            userProfileParseQuery.getFirstInBackground(new GetCallback<UserProfile>() {
                @Override
                public void done(UserProfile userProfile, ParseException e) {
                    if (userProfile != null) {
                        if (userProfile.getFirstName().length() > 0 && userProfile.getLastName().length() > 0) {
                            mTvToName.setText(userProfile.getFirstName() + " " + userProfile.getLastName());
                        } else {
                            if (userProfile.getDisplayName() != null) {
                                mTvToName.setText(userProfile.getDisplayName());
                            }
                        }
                    }
                }
            });

            // The order description starts from the help's want description and can be edited.
            if (mHelp.getWantDescription() != null) {
                mEdtDescription.setText(mHelp.getWantDescription());
            }

        }
        // The starting currency comes from the want's price currency, not from any earlier
        // selection on this screen.
        mSelectedCurrency = HMBApplication.getInstance().getWantMyWantDetail().getPriceCurrency();
        //set currency text
        mTvTotal.setText(mSelectedCurrency + " 0");
        mTvCurrency.setText(LocalizationUtils.localize(CurrencyUtils.getFullNameCurrency(mSelectedCurrency)));

        // The fee and subtotal labels hold only the currency code; the amounts sit in the edit
        // fields beside them.
        mTvShippingFee.setText(mSelectedCurrency);
        mTvSeviceFee.setText(mSelectedCurrency);
        mTvSubTotal.setText(mSelectedCurrency);

        // The product list lives on the application object and persists across instances of this
        // screen until an order is placed (CreatePurchaseTask empties it). It is seeded only when
        // empty, with one item named after the want and quantity 1.
        if (HMBApplication.getInstance().getListProductItems().size() == 0) // add default 1st item
        {
            ProductItem item = new ProductItem();
            item.setProducName(HMBApplication.getInstance().getWantMyWantDetail().getTitle());
            item.setQuantity(1);
            HMBApplication.getInstance().getListProductItems().add(item);
        }

        //creat adapter to listview products
        mAdapter = new PlaceOrderAdapter(mActivity, mActivity, this, mSelectedCurrency);
        mListViewProduct.setAdapter(mAdapter);

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The action bar is rebuilt each time this page becomes visible, and this is the only
        // place the back area and the Propose button get their click listeners.
        if (isVisibleToUser) {
            View actionBarView = mActivity.getLayoutInflater().inflate(R.layout.layout_actionbar_place_order, null);
            mActionBar.setCustomView(actionBarView);
            // show the custom view only
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            RelativeLayout layoutBack = (RelativeLayout) actionBarView.findViewById(R.id.layoutBack);
            mTvTitle = (TextView) actionBarView.findViewById(R.id.tvTitle);
            layoutBack.setOnClickListener(this);
            mButtonProPose = (Button) actionBarView.findViewById(R.id.btnProPose);
            mButtonProPose.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layoutBack:
                backToFragmentPrevious();
                break;
            case R.id.btnProPose:
                // An empty string from validateData means the form is valid; any other text is the
                // first error found and is shown in a dialog instead of placing the order.
                String validate = validateData();
                if (validate.equals("")) {
                    createPurchaseOrder();
                } else {
                    mAlertDialog = Utils.createMessageBox(mActivity);
                    mAlertDialog.setTitle(mActivity.getString(R.string.error_title));
                    mAlertDialog.setMessage(validate);
                    mAlertDialog.show();
                }
                break;

            case R.id.layoutCurrency:
                Intent i = new Intent(getActivity(), CurrencyActivity.class);
                // The flag tells CurrencyActivity that it was opened from this screen.
                i.putExtra("isFromPlaceOrder", true);
                startActivity(i);
                break;
            case R.id.btnAddItem:
                //add item to listview
                ProductItem itemNew = new ProductItem();
                // New rows start with quantity 1 and no name or price, so validateData rejects
                // them until they are filled in.
                itemNew.setQuantity(1);
                HMBApplication.getInstance().getListProductItems().add(itemNew);
                mAdapter.notifyDataChanged(HMBApplication.getInstance().getListProductItems());
                break;


            default:
                break;
        }
    }

    @Override
    public void onDeletedItem(ProductItem item) {
        // Removes the item from the shared list, refreshes the rows, then recomputes the subtotal
        // from the remaining items so the total stays in step.
        HMBApplication.getInstance().getListProductItems().remove(item);
        mAdapter.notifyDataChanged(HMBApplication.getInstance().getListProductItems());
        double subTotal = Utils.calcutorSubTotal(HMBApplication.getInstance().getListProductItems());
        mSubTotal = subTotal;
        mTvSubTotal.setText(mSelectedCurrency);
        mEdtSubTotal.setText(String.valueOf(subTotal));
        calculatorTotal();
    }

    @Override
    public void onUpdateUiPlaceOrder(double subTotal) {
        mSubTotal = subTotal;
        mTvSubTotal.setText(mSelectedCurrency);
        mEdtSubTotal.setText(String.valueOf(subTotal));
        calculatorTotal();
    }

    private void createPurchaseOrder() {
        // Message 0 shows the loading dialog; every failure path below sends 1 to hide it again.
        handlerUpdate.sendEmptyMessage(0);
        JSONObject  jsonObject = new JSONObject();

        // First fetches the exchange rate from the selected currency to USD; the empty JSON object
        // is the request body.
        HMBApplication.getInstance().addToRequestQueue(WebServiceUtil.URL_CURRENCY(mSelectedCurrency,"USD"), jsonObject, new HMBApplication.HMBListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Defaults to 1, so when the rate can't be read from
                        // query.results.rate.Rate the fee below is computed on the unconverted
                        // total.
                        double currency = 1;
                        if (response != null) {
                            try {
                                currency = response.getJSONObject("query").getJSONObject("results").getJSONObject("rate").getDouble("Rate");
                            } catch (JSONException e) {
                            }
                            final PurchaseOrder purchaseOder = new PurchaseOrder();
                            purchaseOder.setCurrency(mSelectedCurrency);
                            if (mEdtDescription.getText().toString() != null)
                                purchaseOder.setDescription(mEdtDescription.getText().toString().trim());
                            purchaseOder.setHelpId(mHelp.getObjectId());
                            String sfee = mEdtShippingFee.getText().toString();
                            // A missing or non-numeric fee is stored as 0, matching how
                            // calculatorTotal ignores it.
                            if (sfee != null && !"".equals(sfee) && Utils.isNumeric(sfee))
                                purchaseOder.setShippingFee(Double.parseDouble(sfee));
                            else
                                purchaseOder.setShippingFee(0);
                            purchaseOder.setIncludeChatRecords(mSwitchPlace.isChecked());
                            purchaseOder.setShipperName(mTvToName.getText().toString());
                            purchaseOder.setShippingAddress(mEdtShippingAddress.getText().toString());
                            String serviceFee = mEdtServiceFee.getText().toString();
                            if (serviceFee != null && !"".equals(serviceFee) && Utils.isNumeric(serviceFee))
                                purchaseOder.setServiceFee(Double.parseDouble(serviceFee));
                            else
                                purchaseOder.setServiceFee(0);
                            // Subtotal and total are taken from the fields kept by
                            // calculatorTotal, in the selected currency.
                            purchaseOder.setSubTotalFee(mSubTotal);
                            purchaseOder.setTotalFee(mTotal);
                            // Only this fee uses the USD rate: for a total of 100 and a rate of
                            // 1.1, Utils.calculatorFee receives 110.
                            purchaseOder.setHMBFee(Utils.calculatorFee(mTotal * currency));

                            // Looks up the helper's user record for the receiver email; the
                            // receiver name is set from the help either way, and the order is
                            // saved even if the lookup fails.
                            ParseQuery<ParseUser> query = ParseUser.getQuery();
                            query.whereEqualTo("objectId", mHelp.getHelperId());
                            query.getFirstInBackground(new GetCallback<ParseUser>() {
                                @Override
                                public void done(ParseUser parseUser, ParseException e) {
                                    if (parseUser != null && parseUser.getEmail() != null)
                                        purchaseOder.setReceiverEmail(parseUser.getEmail());
                                    purchaseOder.setReceiverName(mHelp.getHelperDisplayName());
                                    // Once saved, the order has an object id, which
                                    // CreatePurchaseTask needs for the PO number and for linking
                                    // the items.
                                    purchaseOder.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            if (e == null) {
                                                CreatePurchaseTask task = new CreatePurchaseTask(purchaseOder,
                                                        handlerUpdate);
                                                task.execute();
                                            } else {
                                                handlerUpdate.sendEmptyMessage(1);
                                            }
                                        }
                                    });
                                }
                            });

                        } else {
                            handlerUpdate.sendEmptyMessage(1);
                        }

                    }

                    // Any response that is not a JSON object, and any error below, only hides the
                    // loading dialog, so no order is created.
                    @Override
                    public void onResponse(String response) {
                        handlerUpdate.sendEmptyMessage(1);
                    }

                    @Override
                    public void onResponse(JSONArray response) {
                        handlerUpdate.sendEmptyMessage(1);
                    }

                    @Override
                    public void onResponse() {
                        handlerUpdate.sendEmptyMessage(1);
                    }

                    @Override
                    public void onResponseError(JSONObject response) {
                        handlerUpdate.sendEmptyMessage(1);
                    }
                },
                new HMBApplication.HMBErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        handlerUpdate.sendEmptyMessage(1);
                    }

                    @Override
                    public void onErrorResponse() {
                        handlerUpdate.sendEmptyMessage(1);
                    }
                });

    }

    private void backToFragmentPrevious() {
        // Rebuilds the chat screen with the position and page arguments this screen received, plus
        // tab_my_want 0, and stores the current help back on the application before switching to
        // page 1.
        BaseSherlockFragment baseSherlockFragment = new MyWantChatFragment();
        Bundle data = new Bundle();
        data.putInt("positionList", mPositionList);
        data.putInt("tab_my_want", 0);
        data.putInt("number_page_chat", mCurrentPageChat);
        data.putInt("number_page_confirm", mCurrentPageConfirm);
        data.putInt("number_page_completed", mCurrentPageCompleted);
        data.putParcelable("wantDetail", mWantDetail);
        baseSherlockFragment.setArguments(data);
        HMBApplication.getInstance().setHelpMyWant(mHelp);
        mIChangePositionPage.onSwitchToPage(baseSherlockFragment, 1);
    }


    /**
     * Runs after the order's first save: stamps the PO number, saves every product item against
     * the order, then updates the help's status and returns to the chat screen.
     */
    private class CreatePurchaseTask extends AsyncTask<Void, Void, Integer> {
        private PurchaseOrder mPurchaseOrder;
        private Handler mHandler;

        public CreatePurchaseTask(PurchaseOrder purchaseOder, Handler handler) {
            mPurchaseOrder = purchaseOder;
            mHandler = handler;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // The PO number is derived from the object id assigned by the earlier save, then saved
            // again without waiting for the result.
            mPurchaseOrder.setPONumber(Utils.createPONumber(mPurchaseOrder.getObjectId()));
            mPurchaseOrder.saveInBackground();
            for (int i = 0; i < HMBApplication.getInstance().getListProductItems().size(); i++) {
                ProductItem item = HMBApplication.getInstance().getListProductItems().get(i);
                Log.i("Name", mPurchaseOrder.getObjectId());
                item.setPurchaseOderId(mPurchaseOrder.getObjectId());
                // Each item is saved in turn on this background thread, so the loop ends once every
                // save has finished. A failed item does not stop the others.
                try {
                    item.save();
                } catch (ParseException e) {
                    Log.e(TAG, "product item not saved", e);
                }
            }
            // Always returns 1, so onPostExecute proceeds even when some items failed to save.
            return 1;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            if (integer == 1) {
                // Status 3 is set locally and saved; the previous value is kept so it can be
                // restored if the save fails and sent along in the status message.
                int oldStatus = mHelp.getHelpStatus();
                mHelp.setHelpStatus(3);
                mHelp.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e != null) {
                            mHelp.setHelpStatus(oldStatus);
                            handlerUpdate.sendEmptyMessage(1);
                            showToast(mActivity, getString(R.string.connect_error_check_network));
                            return;
                        }
                        // The items now belong to this order, so the next order starts from a new list.
                        HMBApplication.getInstance().getListProductItems().clear();
                        // The sender is the current user, the new status is the help's saved
                        // status, the subrecord is 0, the channel is derived from the helper id,
                        // and the old status goes last.
                        SendChatMessageStatusTask sendChatMessageStatusTask = new SendChatMessageStatusTask(
                                HMBApplication.getInstance().mHMBPref.getObjectIdUser(),
                                mHelp.getHelpStatus(),
                                0,
                                mHelp.getObjectId(),
                                ChatUtils.channelChat(mHelp.getHelperId()),
                                HMBApplication.getInstance().mHMBPref.getDisplayNameUser(),
                                mHelp.getWantId(),
                                oldStatus

                        );

                        sendChatMessageStatusTask.execute();
                        // 1 hides the loading dialog before 2 returns to the chat screen.
                        handlerUpdate.sendEmptyMessage(1);
                        handlerUpdate.sendEmptyMessage(2);
                    }

                });

            }
        }
    }

    /**
     * Created without a looper argument, so it runs messages on the thread that built this
     * fragment; background callbacks post here instead of touching views. 0 shows the loading
     * dialog, 1 hides it, 2 returns to the chat screen.
     */
    Handler handlerUpdate = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Skipped when the fragment has no activity, since the dialog is built on one.
                    if (mActivity != null) {
                        startLoading();
                    }
                    break;

                case 1:
                    if (mActivity != null) {
                        finishLoading();
                    }
                    break;

                case 2:
                    backToFragmentPrevious();
                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private void startLoading() {
        // Any dialog still showing is dismissed and replaced, so at most one loading dialog from
        // this fragment is on screen.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (progressDialog == null) {
            progressDialog = new DialogLoading(mActivity);
        }
        progressDialog.show();
        // Touches outside the dialog don't close it, so the user can't interact with the form
        // while the order is being saved.
        progressDialog.setCanceledOnTouchOutside(false);
    }

    private void finishLoading() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Both fee fields recompute the total after every edit.
     */
    TextWatcher textWatcherShippingFee = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            calculatorTotal();
        }
    };

    TextWatcher textWatcherServiceFee = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            calculatorTotal();
        }
    };


    /**
     * Empty or non-numeric fees count as 0. Example: subtotal 20, shipping fee "5" and service fee
     * "abc" give 25.0, shown as the currency code followed directly by the number, such as
     * USD25.0.
     */
    private void calculatorTotal() {
        String sFee = mEdtShippingFee.getText().toString();
        String serviceFee = mEdtServiceFee.getText().toString();
        mTotal = mSubTotal;
        if (sFee != null && !sFee.isEmpty() && Utils.isNumeric(sFee)) {
            mTotal += Double.parseDouble(sFee);
        }
        if (serviceFee != null && !serviceFee.isEmpty() && Utils.isNumeric(serviceFee)) {
            mTotal += Double.parseDouble(serviceFee);
        }
        mTvTotal.setText(mSelectedCurrency + mTotal);
    }

    /**
     * Returns the first problem found as a message: an empty shipping address, then for each item
     * in order a missing name, a unit price of 0 or less, or a quantity of 0 or less. An empty
     * item list passes the item checks.
     */
    private String validateData() {
        String result = "";
        String address = mEdtShippingAddress.getText().toString();
        if (address == null || address.isEmpty()) {
            return mActivity.getString(R.string.error_shipping_address);
        } else {
            for (ProductItem item : HMBApplication.getInstance().getListProductItems()) {
                if (item.getProducName() == null || item.getProducName().isEmpty()) {
                    return mActivity.getString(R.string.error_product_name);
                } else if (item.getUnitPrice() <= 0) {
                    return mActivity.getString(R.string.error_product_price);
                } else if (item.getQuantity() <= 0) {
                    return mActivity.getString(R.string.error_product_quantity);
                }
            }
        }


        return result;
    }

    /**
     * Only the currency code changes: each label's old code is replaced by the new one and the
     * adapter is rebuilt with it, while typed amounts and totals keep their values without
     * conversion.
     */
    public void onDoneSelectCurrency(Currency currency) {
        //update currency
        String prevCurrency = mSelectedCurrency.toString();
        mSelectedCurrency = currency.getValue();
        // String.replace swaps every occurrence of the old code in the label, so the total keeps
        // its number.
        mTvTotal.setText(mTvTotal.getText().toString().replace(prevCurrency, mSelectedCurrency));
        mTvSubTotal.setText(mTvSubTotal.getText().toString().replace(prevCurrency, mSelectedCurrency));
        mTvSeviceFee.setText(mTvSeviceFee.getText().toString().replace(prevCurrency, mSelectedCurrency));
        mTvShippingFee.setText(mTvShippingFee.getText().toString().replace(prevCurrency, mSelectedCurrency));
        mAdapter = new PlaceOrderAdapter(mActivity, mActivity, this, mSelectedCurrency);
        mAdapter.notifyDataSetChanged();
        mListViewProduct.setAdapter(mAdapter);

    }

    public void onDoneSelectCurrencyFull(String fullCurrency) {
        // The full currency name is localized before display, as in onActivityCreated.
        mTvCurrency.setText(LocalizationUtils.localize(fullCurrency));
    }

    /**
     * Records a status change in the help's chat: saves a chat message, updates the want's status
     * counts and the unread count, then calls ChatUtils.chatStatus. Nothing happens unless the
     * sender id, help id and channel are all non-empty.
     */
    private class SendChatMessageStatusTask extends AsyncTask<Void, Void, Void> {

        private String channel;
        private String helpId;
        private int helpStatusSubRecord;
        private int newHelpStatus;
        private String senderId;
        private String senderName;
        private String wantId;
        /**
         * status holds the help status before the change; newHelpStatus holds the one after it.
         */
        private int status;

        private SendChatMessageStatusTask(String senderId, int newHelpStatus,
                int helpStatusSubRecord, String helpId, String channel, String senderName, String wantId, int status) {
            super();
            this.senderId = senderId;
            this.newHelpStatus = newHelpStatus;
            this.helpStatusSubRecord = helpStatusSubRecord;
            this.helpId = helpId;
            this.channel = channel;
            this.senderName = senderName;
            this.wantId = wantId;
            this.status = status;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (senderId != null && !senderId.equals("") && helpId != null && !"".equals(helpId) && channel != null && !channel.equals("")) {
                // The alert text is built from both display names and the new status, and is
                // stored on the message and sent to chatStatus.
                String alert = ChatUtils.stateMessage(mActivity, mHelp.getWanterDisplayName(), mHelp.getHelperDisplayName(), newHelpStatus,
                        helpStatusSubRecord, false);
                // The current time is formatted and parsed back with the same pattern, so the
                // stored time keeps only minute precision and matches the string sent to
                // chatStatus.
                String timeSend = TimeUtils.getCurrentTimeString("d MMM yyyy - hh:mm aa");
                ChatMessage chatMessage = new ChatMessage();
                chatMessage.setMessageType(5);
                chatMessage.setSenderId(senderId);
                chatMessage.setSenderName(senderName);
                chatMessage.setNewStatus(newHelpStatus);
                chatMessage.setStatusSubrecord(helpStatusSubRecord);
                chatMessage.setTimeSend(TimeUtils.getDateString("d MMM yyyy - hh:mm aa", timeSend));
                chatMessage.setHelpId(helpId);
                chatMessage.setAlert(alert);
                // The message starts unread and is flagged as not sent by the helper.
                chatMessage.setIsRead(false);
                chatMessage.setSenderIsHelper(false);
                try {
                    // Saved synchronously on this background thread; if the save fails, the count
                    // updates and the chatStatus call below are skipped.
                    chatMessage.save();
                } catch (ParseException e) {
                    return null;
                }
                QueryUtils.updateNumberHelpStatus(wantId, status, newHelpStatus);
                QueryUtils.updateNumberUnread(helpId, true);
                // The result and any error from chatStatus are ignored.
                ChatUtils.chatStatus(senderId, newHelpStatus + "", helpStatusSubRecord + "", helpId, alert, wantId, channel, timeSend, new FunctionCallback<Object>() {
                    @Override
                    public void done(Object o, ParseException e) {
                    }
                });

                if (isCancelled()) {
                    return null;
                }

            }
            return null;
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
        protected void onPostExecute(Void result) {
        }
    }
}
