/*
 * Runs a form that publishes a new want or edits an existing one. The form has four photo slots, a
 * title, a description and picker-driven fields for category, price, countries, date and shipping.
 * Photos go from gallery or camera through a crop screen into KBitmapFactory under keys
 * photoQuickWant1 to photoQuickWant4, and mKeyPhotoArrayList marks which slots are filled. Picker
 * values live in the HMBApplication and ApplicationStore singletons, seeded from a copied want or
 * from MyPrefs defaults. Publishing and editing upload the photos as ParseFiles and save the Want
 * once those uploads finish, while handleUpdateDialog carries dialog and form updates to the main
 * thread.
 */
package io.fruitful.helpmebuy.ui.quickwant;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import io.fruitful.helpmebuy.ApplicationStore;
import io.fruitful.helpmebuy.Constants;
import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.Category;
import io.fruitful.helpmebuy.model.Country;
import io.fruitful.helpmebuy.model.ShippingMethod;
import io.fruitful.helpmebuy.model.TimeObject;
import io.fruitful.helpmebuy.model.Want;
import io.fruitful.helpmebuy.ui.BaseActivity;
import io.fruitful.helpmebuy.ui.IActionMyWant;
import io.fruitful.helpmebuy.ui.quickwant.takephoto.CropPhotoActivity;
import io.fruitful.helpmebuy.utils.DialogLoading;
import io.fruitful.helpmebuy.utils.FileUtils;
import io.fruitful.helpmebuy.utils.InternalStorageProvider;
import io.fruitful.helpmebuy.utils.KBitmapFactory;
import io.fruitful.helpmebuy.utils.LocalizationUtils;
import io.fruitful.helpmebuy.utils.QueryUtils;
import io.fruitful.helpmebuy.utils.ScreenUtils;
import io.fruitful.helpmebuy.utils.Utils;
import io.fruitful.helpmebuy.widgets.datetimepicker.WheelTimePickerDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The Class QuickWantActivity.
 */
public class QuickWantActivity extends BaseActivity implements TextWatcher, View.OnClickListener, IDeliveryBefore {

    /**
     * The Constant TAG.
     */
    private static final String TAG = "QuichWantActivity";

    /**
     * Request code the opener passes under keyRequestCodeCreateWant. Closing the screen echoes it
     * back in the result intent when a list position was given, or when it is 1 or 2.
     */
    private int VALUE_REQUEST_CODE_CREATE_WANT = 0;

    /**
     * afterTextChanged shows this label only when 0 or 1 description characters remain, and shows
     * mTvWords in every other case.
     */
    private TextView mTvWord;

    private TextView mTvWords;

    /**
     * Receives 500 minus the description length as its hint, not its text, so the value is
     * negative once the description passes 500 characters.
     */
    private TextView mTvNumberOfWordLeft;

    /**
     * The m iv first image quich want.
     */
    private ImageView mIvFirstImageQuichWant;

    /**
     * The m rl first image quich want.
     */
    private RelativeLayout mRlFirstImageQuichWant;

    /**
     * The m iv second image quich want.
     */
    private ImageView mIvSecondImageQuichWant;

    /**
     * The m rl second image quich want.
     */
    private RelativeLayout mRlSecondImageQuichWant;

    /**
     * The m iv three image quich want.
     */
    private ImageView mIvThreeImageQuichWant;

    /**
     * The m rl three image quich want.
     */
    private RelativeLayout mRlThreeImageQuichWant;

    /**
     * The m iv four image quich want.
     */
    private ImageView mIvFourImageQuichWant;

    /**
     * The m ib first image quich want cancel.
     */
    private ImageButton mIbFirstImageQuichWantCancel;

    /**
     * The m ib second image quich want cancel.
     */
    private ImageButton mIbSecondImageQuichWantCancel;

    /**
     * The m ib three image quich want cancel.
     */
    private ImageButton mIbThreeImageQuichWantCancel;

    /**
     * The m ib four image quich want cancel.
     */
    private ImageButton mIbFourImageQuichWantCancel;

    /**
     * The m rl four image quich want.
     */
    private RelativeLayout mRlFourImageQuichWant;

    /**
     * The m rl topbar.
     */
    private RelativeLayout mRlTopbar;

    /**
     * Second top bar. initLayout makes it visible and hides mRlTopbar only for copy status 3.
     */
    private RelativeLayout mRlTopbarEdit;

    /**
     * Banner that handler messages 2 and 3 show and hide around the one-second pause after a
     * successful publish.
     */
    private RelativeLayout mRlPublished;
    /**
     * The m title edittext.
     */
    private EditText mTitleEdittext;

    /**
     * The m descript item edittext.
     */
    private EditText mDescriptItemEdittext;

    /**
     * Files recorded after each crop result. clearAllData deletes every non-null entry.
     */
    private ArrayList<File> mListFile = new ArrayList<File>();

    /**
     * Bound to R.id.tvTitle_edit. onClick handles it in the same branch as the plain title view,
     * closing the screen with a result.
     */
    private TextView mTvTitle;

    /**
     * A TextView bound to R.id.tvTitle. onClick closes the screen for it exactly as it does for
     * mTvTitle.
     */
    private TextView mBackImageButtonEdit;

    /**
     * The m category textview.
     */
    private TextView mCategoryTextView;

    /**
     * The m offer price textview.
     */
    private TextView mOfferPriceTextView;

    /**
     * The m deliver relative layout.
     */
    private RelativeLayout mDeliverRelativeLayout;

    /**
     * The m category relative layout.
     */
    private RelativeLayout mCategoryRelativeLayout;

    /**
     * The m offer price relative layout.
     */
    private RelativeLayout mOfferPriceRelativeLayout;

    /**
     * The m shiping method relative layout.
     */
    private RelativeLayout mShipingMethodRelativeLayout;

    /**
     * The m ship to relative layout.
     */
    private RelativeLayout mShipToRelativeLayout;

    /**
     * The m ship to textview.
     */
    private TextView mShipToTextView;

    /**
     * The m delivery before textview.
     */
    private TextView mDeliveryBeforeTextView;

    /**
     * The m suggest buy from textview.
     */
    private TextView mSuggestBuyFromTextView;

    /**
     * The m shippingmethodactivity.
     */
    private ShippingMethodActivity shippingMethodActivity;

    /**
     * The m shipping method textview.
     */
    private TextView mShippingMethodTextView;

    /**
     * The m suggest buy relative layout.
     */
    private RelativeLayout mSuggestBuyRelativeLayout;

    /**
     * The m btn save.
     */
    private Button mBtnSave;

    /**
     * The sharedpreferences.
     */
    private SharedPreferences sharedpreferences;

    /**
     * The m hmb application.
     */
    private HMBApplication mHMBApplication;

    /**
     * The m reset button.
     */
    private Button mResetButton;

    /**
     * The m publish image button.
     */
    private Button mPublishImageButton;

    /**
     * The m photo key.
     */
    private String mPhotoKey;

    /**
     * The state.
     */
    private String state;

    /**
     * The m wheel time picker dialog.
     */
    private WheelTimePickerDialog mWheelTimePickerDialog;

    /**
     * Row holding the four photo slots. initLayout sets its height from the screen width.
     */
    private LinearLayout mLnPhotoLayoutQuickWant;

    /**
     * The app store.
     */
    private ApplicationStore appStore;

    /**
     * The m key photo array list.
     */
    private ArrayList<String> mKeyPhotoArrayList;

    /**
     * The m alert dialog pictures option.
     */
    protected AlertDialog.Builder mAlertDialogPicturesOption;

    /**
     * The m time object.
     */
    private TimeObject timeObject;

    /**
     * The m image viewer dialog.
     */
    private ImageViewerDialog mImageViewerDialog;

    /**
     * The m position image.
     */
    private int mPositionImage;

    /**
     * The path file.
     */
    private String pathFile;

    /**
     * The m stop upload.
     */
    private boolean mStopUpload;

    /**
     * The m number save.
     */
    private int mNumberSave;

    /**
     * The m parse file array list.
     */
    private ArrayList<ParseFile> mParseFileArrayList;

    /**
     * The m parse file array list edit.
     */
    private ArrayList<ParseFile> mParseFileArrayListEdit;

    /**
     * The m number file edit.
     */
    private int mNumberFileEdit;

    /**
     * The m position.
     */
    private int mPosition;

    /**
     * The m key code.
     */
    private int mKeyCode;

    /**
     * The m file.
     */
    protected File mFile;

    /**
     * The progress dialog.
     */
    private DialogLoading progressDialog;

    /**
     * The m lis actionmywant.
     */
    private static IActionMyWant mLisIActionMyWant;

    /**
     * The publishedDialog.
     */
    private PublishedDialog publishedDialog;

    /**
     * The number of photos to upload when editing.
     */
    private int i = 0;

    /**
     * The m list image view.
     */
    private ArrayList<ImageView> mListImageView;

    /**
     * The m list string url.
     */
    private ArrayList<String> mListStringUrl;

    private DialogLoading dialogLoading;

    /**
     * Id of the want this form was copied from, read from the copyWantId extra. After a successful
     * publish, that want's copiesNumber is incremented. It stays null when the extra is absent.
     */
    private String mCopiedWantId;

    /**
     * Receives the photos of a copied want that initLayout loads by URL into the four image views.
     * Each finished bitmap is stored under its slot key and registered in mKeyPhotoArrayList, so
     * copied photos count as present and are uploaded on publish like picked ones.
     */
    private ImageLoadingListener mImageLoadingListener = new ImageLoadingListener() {

        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
            // The view id picks the slot: the first image view is slot 0 with key photoQuickWant1,
            // and so on up to slot 3. Any other view is ignored.
            switch (view.getId()) {
                case R.id.ivFirstImageQuichWant:
                    KBitmapFactory.getInstance().saveBitmap("photoQuickWant1", bitmap);
                    setPhotoForAddButton(bitmap, 0, "photoQuickWant1");
                    break;
                case R.id.ivSecondImageQuichWant:
                    KBitmapFactory.getInstance().saveBitmap("photoQuickWant2", bitmap);
                    setPhotoForAddButton(bitmap, 1, "photoQuickWant2");
                    break;
                case R.id.ivThreeImageQuichWant:
                    KBitmapFactory.getInstance().saveBitmap("photoQuickWant3", bitmap);
                    setPhotoForAddButton(bitmap, 2, "photoQuickWant3");
                    break;
                case R.id.ivFourImageQuichWant:
                    KBitmapFactory.getInstance().saveBitmap("photoQuickWant4", bitmap);
                    setPhotoForAddButton(bitmap, 3, "photoQuickWant4");
                    break;

                default:
                    break;
            }

        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }
    };

    // 0: show loading, 1: hide loading, 2: show published, 3: hide published, 4: clear form
    Handler handleUpdateDialog = new Handler() {
        // The Handler is built with the no-argument constructor while the activity is constructed,
        // so it is bound to the main thread's looper. Parse callbacks and the Timer thread post
        // here to touch views.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // The loading dialog is created on first use and then reused for later
                    // publishes and saves.
                    if (progressDialog == null) {
                        progressDialog = new DialogLoading(QuickWantActivity.this);
                    }
                    progressDialog.show();
                    progressDialog.setCanceledOnTouchOutside(false);
                    break;
                case 1:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        // Copy status returns to -1 only when a showing dialog is actually
                        // dismissed. initLayout and setDataForWant both read that status.
                        mHMBApplication.setCopyStatus(-1);
                    }
                    break;
                case 2:
                    // Messages 2 and 3 do nothing if the base context or the banner view is
                    // missing when they arrive.
                    if (getBaseContext() != null && mRlPublished != null) {
                        mRlPublished.setVisibility(View.VISIBLE);
                    }
                    break;
                case 3:
                    if (getBaseContext() != null && mRlPublished != null) {
                        mRlPublished.setVisibility(View.GONE);
                    }
                    break;
                case 4:
                    if (getBaseContext() != null) {
                        // Message 4 resets the form to its MyPrefs defaults. The publish timer
                        // posts it right after hiding the banner.
                        clearAllData();
                    }
                    break;

                default:
                    break;
            }

            super.handleMessage(msg);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("QuickWantActivity", "######QuickWantActivity on Create #####");
        // requestFeature has to come before setContentView, because the platform rejects window
        // features requested after content is added.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_quichwant);
        // MyPrefs holds the default ship-to, shipping method, category, buy-from list and
        // deliver-before period that initLayout and clearAllData read.
        sharedpreferences = mActivity.getSharedPreferences("MyPrefs",
                Context.MODE_PRIVATE);
        mHMBApplication = HMBApplication.getInstance();
        // Four null entries make every slot index valid for set(), which setPhotoForAddButton and
        // deleteImageWant rely on. A null entry means the slot is empty.
        mKeyPhotoArrayList = new ArrayList<String>();
        mKeyPhotoArrayList.add(0, null);
        mKeyPhotoArrayList.add(1, null);
        mKeyPhotoArrayList.add(2, null);
        mKeyPhotoArrayList.add(3, null);
        appStore = ApplicationStore.getInstance();
        // Registers this instance on the application object. onDestroy clears the reference only
        // while it still points here.
        HMBApplication.getInstance().quickWantActivity = this;
        // initControll reads the opener's bundle before the layout is built, so mPosition and the
        // request code are ready for the close paths.
        initControll();
        // The date picker is created once. setCancelable(false) stops back presses and outside
        // touches from dismissing it.
        mWheelTimePickerDialog = new WheelTimePickerDialog(this);
        mWheelTimePickerDialog.setCancelable(false);
        mHMBApplication.setStartSelectCountryFrom(1);
        initLayout();

        // Read after initLayout, since the copied id is only needed once a publish succeeds.
        if (getIntent().hasExtra("copyWantId")) {
            mCopiedWantId = getIntent().getStringExtra("copyWantId");
        }

    }

    // get data
    @Override
    protected void initControll() {
        // mKeyCode starts as RESULT_CANCELED and is raised to RESULT_OK only after a successful
        // publish. An mPosition of -1 means the opener passed no list position.
        super.initControll();
        mKeyCode = RESULT_CANCELED;
        mPosition = -1;
        // The opener's extras come from getIntentToPreviousActivity. Any missing key keeps the
        // default set above.
        Bundle bundle = getIntentToPreviousActivity();
        if (bundle != null) {
            if (bundle.containsKey("positionList")) {
                mPosition = bundle.getInt("positionList");
            }
            if (bundle.containsKey("keyRequestCodeCreateWant")) {
                VALUE_REQUEST_CODE_CREATE_WANT = bundle
                        .getInt("keyRequestCodeCreateWant");

            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both title views close the screen. Shared country selections, extra info and copy
            // status are cleared first, so the next form opened does not inherit them.
            case R.id.tvTitle_edit:
            case R.id.tvTitle:
                mHMBApplication.setListCountrySelected(null);
                mHMBApplication.setListCountrySuggest(null);
                mHMBApplication.setExtraInfo(null);
                mHMBApplication.setCopyStatus(-1);
                // With a list position, the result carries that position plus the request code.
                // Without one, only request codes 1 and 2 get a result intent, and any other
                // opener sees the default result.
                if (mPosition != -1) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("positionList", (int) mPosition);
                    bundle.putInt("keyRequestCodeCreateWant",
                            VALUE_REQUEST_CODE_CREATE_WANT);
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    setResult(mKeyCode, intent);
                } else if ((VALUE_REQUEST_CODE_CREATE_WANT == 1)
                        || (VALUE_REQUEST_CODE_CREATE_WANT == 2)) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("keyRequestCodeCreateWant",
                            VALUE_REQUEST_CODE_CREATE_WANT);
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    setResult(mKeyCode, intent);

                }
                finish();
                break;

            case R.id.publishImageButton_layoutQuichWant:
                // Publishing needs at least one stored photo bitmap and a non-blank title. If
                // either is missing, the same fill-all-fields alert is shown.
                if (!checkHasPhoto(mKeyPhotoArrayList)) {
                    Utils.showAlert(this, getString(R.string.error), getString(R.string.fill_all_require_fields), getString(R.string.title_ok));
                } else if (mTitleEdittext.getText().toString().trim().equalsIgnoreCase("")) {
                    Utils.showAlert(this, getString(R.string.error), getString(R.string.fill_all_require_fields), getString(R.string.title_ok));
                } else {
                    // With no logged-in user the tap does nothing further. The keyboard is hidden
                    // before the uploads start.
                    if (QueryUtils.isUserLoggedIn()) {
                        Utils.hideKeyBoard(this);
                        Want want = new Want();
                        putToWant(want);


                    }
                }
                break;

            case R.id.btnReset_layoutQuichWant:
                // Reset asks for confirmation first. Only the positive button clears the form, and
                // Cancel just lets the dialog close.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.reset_want)).setPositiveButton(getString(R.string.reset), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        clearAllData();
                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
                builder.create().show();
                break;

            case R.id.btnSave_layoutQuichWant:
                // Save edits the want the application holds as the detail want. Its empty-photo
                // case shows the image_require message, unlike publish.
                if (!checkHasPhoto(mKeyPhotoArrayList)) {
                    Utils.showAlert(this, getString(R.string.error), getString(R.string.image_require), getString(R.string.title_ok));
                } else if (mTitleEdittext.getText().toString().trim().equalsIgnoreCase("")) {
                    Utils.showAlert(this, getString(R.string.error), getString(R.string.fill_all_require_fields), getString(R.string.title_ok));
                } else {
                    // Without a logged-in user or a detail want in the application, the tap does
                    // nothing.
                    if (QueryUtils.isUserLoggedIn()
                            && mHMBApplication.getWantMyWantDetail() != null) {
                        Want wantMyHelp = HMBApplication.getInstance()
                                .getWantMyWantDetail();
                        editWant(wantMyHelp);

                    }
                }
                break;

            case R.id.rlFirstImageQuichWant:
                // An empty slot stores its index in mPositionImage and opens the gallery-or-camera
                // choice with the slot's key. A filled slot shows its stored bitmap in
                // ImageViewerDialog instead.
                if (mKeyPhotoArrayList == null || mKeyPhotoArrayList.size() < 1
                        || mKeyPhotoArrayList.get(0) == null) {
                    mPositionImage = 0;
                    startPicturesOptionDialog("photoQuickWant1");
                } else {
                    Bitmap bitmap = KBitmapFactory.getInstance().retrieveBitmap(
                            mKeyPhotoArrayList.get(0));
                    mImageViewerDialog = new ImageViewerDialog(mActivity,
                            bitmap);
                    mImageViewerDialog.show();
                }
                break;

            // Each cancel button asks for confirmation before the slot's photo is removed.
            case R.id.ibFirstImageQuichWantCancel:
                showDeleteImageDialog(0);
                break;

            case R.id.rlSecondImageQuichWant:
                if (mKeyPhotoArrayList == null || mKeyPhotoArrayList.size() < 2
                        || mKeyPhotoArrayList.get(1) == null) {
                    mPositionImage = 1;
                    startPicturesOptionDialog("photoQuickWant2");
                } else {
                    Bitmap bitmap = KBitmapFactory.getInstance().retrieveBitmap(
                            mKeyPhotoArrayList.get(1));
                    mImageViewerDialog = new ImageViewerDialog(mActivity,
                            bitmap);
                    mImageViewerDialog.show();
                }
                break;

            case R.id.ibSecondImageQuichWantCancel:
                showDeleteImageDialog(1);
                break;

            case R.id.rlThreeImageQuichWant:
                if (mKeyPhotoArrayList == null || mKeyPhotoArrayList.size() < 3
                        || mKeyPhotoArrayList.get(2) == null) {
                    mPositionImage = 2;
                    startPicturesOptionDialog("photoQuickWant3");
                } else {
                    Bitmap bitmap = KBitmapFactory.getInstance().retrieveBitmap(
                            mKeyPhotoArrayList.get(2));
                    mImageViewerDialog = new ImageViewerDialog(mActivity,
                            bitmap);
                    mImageViewerDialog.show();
                }
                break;

            case R.id.ibThreeImageQuichWantCancel:
                showDeleteImageDialog(2);
                break;

            case R.id.rlFourImageQuichWant:
                if (mKeyPhotoArrayList == null || mKeyPhotoArrayList.size() != 4
                        || mKeyPhotoArrayList.get(3) == null) {
                    mPositionImage = 3;
                    startPicturesOptionDialog("photoQuickWant4");
                } else {
                    Bitmap bitmap = KBitmapFactory.getInstance().retrieveBitmap(
                            mKeyPhotoArrayList.get(3));
                    mImageViewerDialog = new ImageViewerDialog(mActivity,
                            bitmap);
                    mImageViewerDialog.show();
                }
                break;

            case R.id.ibFourImageQuichWantCancel:
                showDeleteImageDialog(3);
                break;

            case R.id.categoryRelativeLayout_layoutQuichWant:
                // An empty category label is sent as uncategorised. The current choice reaches
                // CategoryActivity through the application, and the result returns with request
                // code 8.
                String category = mCategoryTextView.getText().toString();
                if (category.equalsIgnoreCase("")) {
                    category = getString(R.string.uncategorised);
                }
                HMBApplication.getInstance().setCategory(
                        new Category(category, true));
                gotoActivityForResult(QuickWantActivity.this, CategoryActivity.class,
                        8);

                break;

            case R.id.offerPriceRelativeLayout_layoutQuichWant:
                // The price screen opens in you-tell-me mode when the label is empty or contains
                // the localized you-tell-me text, ignoring case. The contains test already covers
                // the exact match.
                if (mOfferPriceTextView
                        .getText()
                        .toString()
                        .equalsIgnoreCase(QuickWantActivity.this.getString(R.string.you_tell_me))
                        || mOfferPriceTextView.getText().toString().equalsIgnoreCase("")
                        || mOfferPriceTextView.getText().toString().toLowerCase()
                        .contains(QuickWantActivity.this.getString(R.string.you_tell_me).toLowerCase()))
                    mHMBApplication.setYouTellMe(true);
                else
                    mHMBApplication.setYouTellMe(false);

                gotoActivityForResult(getBaseContext(), OfferPriceActivity.class,
                        7);
                // ApplicationStore's quick-want status becomes 1 here and 2 in the buy-from branch
                // below.
                ApplicationStore.setQuichWantStatus(1);
                break;

            case R.id.suggestBuyRelativeLayout_layoutQuichWant:
                // The displayed list, joined with ", ", is split back into checked countries so
                // the picker opens with them selected. For example, "Japan, Korea" becomes two
                // entries taken from the displayed, localized names. An empty label leaves the
                // earlier selection in the application untouched.
                String sugguestCountry = mSuggestBuyFromTextView.getText().toString();
                if (!sugguestCountry.equalsIgnoreCase("")) {
                    ArrayList<Country> countries = new ArrayList<Country>();
                    String[] listCountry = sugguestCountry.split(", ");
                    for (String item : listCountry) {
                        Country country = new Country(item, true);
                        countries.add(country);
                    }
                    mHMBApplication.setListCountrySelected(countries);
                }
                gotoActivityForResult(getBaseContext(), SelectCountryActivity.class,
                        6);
                ApplicationStore.setQuichWantStatus(2);
                mHMBApplication.setCallFromShipTo(false);
                break;

            case R.id.deliverBeforeRelativeLayout_layoutQuichWant:
                // isAdded keeps the picker fragment from being shown a second time while it is
                // already open.
                if (!mWheelTimePickerDialog.isAdded())
                    mWheelTimePickerDialog.show(getFragmentManager(), "DateTime");
                break;

            case R.id.shiptoRelativeLayout_layoutQuichWant:
                // The label has the form "extra, country", and the country starts two characters
                // after the last comma, skipping ", ". For "note, Japan" the country is "Japan"
                // and the extra info is "note". With no comma, the whole label is the country and
                // the stored extra info is left as it was.
                String shipto = mShipToTextView.getText().toString().trim();
                String country;
                if (shipto.contains(",")) {
                    country = shipto.substring(
                            shipto.lastIndexOf(",") + 2,
                            shipto.length());
                    String extrainfo = shipto.substring(0, shipto.lastIndexOf(","));
                    HMBApplication.getInstance().setExtraInfo(extrainfo);
                } else {
                    country = shipto;
                }
                // The country is reverse-localized so ShipToActivity receives the stored form
                // rather than the displayed translation. Its result returns with request code 5.
                HMBApplication.getInstance().setCountry(new Country(LocalizationUtils.reverseLocalize(country), true));
                gotoActivityForResult(QuickWantActivity.this, ShipToActivity.class,
                        5);
                break;

            case R.id.shipingMethodRelativeLayout_layoutQuichWant:
                // The shipping method picker's result returns with request code 4.
                gotoActivityForResult(QuickWantActivity.this, ShippingMethodActivity.class,
                        4);
                break;

            default:
                break;
        }

    }

    /**
     * Returns true at the first key whose bitmap KBitmapFactory still holds. Null keys, keys whose
     * bitmap is gone and a null list all count as no photo.
     */
    private boolean checkHasPhoto(ArrayList<String> keyPhotoArrayList) {
        boolean check = false;
        if (keyPhotoArrayList != null) {
            for (String keyPhoto : keyPhotoArrayList) {
                if (keyPhoto != null) {
                    Bitmap bitmap = KBitmapFactory.getInstance().retrieveBitmap(keyPhoto);
                    if (bitmap != null)
                        return true;
                }

            }
        }
        return check;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled, so a cancelled pick, capture or crop leaves the slot
        // as it was.
        if (resultCode == RESULT_OK) {
            Bitmap bitmap = null;
            switch (requestCode) {
                // picked from gallery
                case 1: {
                    try {
                        // The gallery image is copied into mFile so the crop screen works on a
                        // local file. If copying throws, the error is logged and no crop starts.
                        mFile = FileUtils.copyFileFromIntent(mContext, mFile, data);
                        startCropImage(mFile);
                    } catch (Exception e) {
                        Log.e(TAG, "Error while creating temp file", e);
                    }
                }
                break;

                // taken with camera
                case 2: {
                    // The camera already wrote to mFile through EXTRA_OUTPUT, so the image goes
                    // straight to cropping.
                    startCropImage(mFile);
                }
                break;

                // cropped
                case 3: {
                    // A crop result without image-path is ignored. Otherwise the bitmap is decoded
                    // from mFile, the file that was handed to the crop screen.
                    String path = data.getStringExtra("image-path");
                    if (path == null) {
                        return;
                    }
                    // All slots share mFile, but each cropped image is decoded into memory and
                    // stored under mPhotoKey. The next capture therefore overwrites the file
                    // without changing a slot already filled.
                    bitmap = BitmapFactory.decodeFile(mFile.getPath());
                    KBitmapFactory.getInstance().saveBitmap(mPhotoKey, bitmap);
                    mListFile.add(mFile);
                    // mPhotoKey and mPositionImage were set when the slot was tapped and a source
                    // chosen, so the bitmap lands in that slot.
                    if (mPhotoKey != null)
                        setPhotoForAddButton(bitmap, mPositionImage, mPhotoKey);
                }
                break;

                default:
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Sets the photo for add button.
     *
     * @param bitmap    the new photo for add button
     * @param position  the position
     * @param keyBitmap the key of the stored bitmap
     */
    private void setPhotoForAddButton(Bitmap bitmap, int position, String keyBitmap) {
        // The list is recreated if it is null. set replaces an existing slot, and add appends when
        // the list is shorter than position + 1.
        if (mKeyPhotoArrayList == null) {
            mKeyPhotoArrayList = new ArrayList<String>();
        }
        if (mKeyPhotoArrayList.size() >= position + 1) {
            mKeyPhotoArrayList.set(position, keyBitmap);
        } else {
            mKeyPhotoArrayList.add(keyBitmap);
        }
        // The slot's image view gets the bitmap and its cancel button becomes visible. Positions
        // outside 0 to 3 only update the list.
        switch (position) {
            case 0:
                mIvFirstImageQuichWant.setImageBitmap(bitmap);
                mIbFirstImageQuichWantCancel.setVisibility(View.VISIBLE);
                break;

            case 1:
                mIvSecondImageQuichWant.setImageBitmap(bitmap);
                mIbSecondImageQuichWantCancel.setVisibility(View.VISIBLE);
                break;

            case 2:
                mIvThreeImageQuichWant.setImageBitmap(bitmap);
                mIbThreeImageQuichWantCancel.setVisibility(View.VISIBLE);
                break;

            case 3:
                mIvFourImageQuichWant.setImageBitmap(bitmap);
                mIbFourImageQuichWantCancel.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }
    }

    /**
     * Start crop image.
     *
     * @param file the file
     */
    protected void startCropImage(File file) {
        // Request code 3 routes the crop back to onActivityResult, and the image-path extra names
        // the file to crop.
        Intent intent = new Intent(this, CropPhotoActivity.class);
        intent.putExtra("image-path", file.getPath());
        intent.putExtra("scale", true);
        startActivityForResult(intent, 3);
    }

    /**
     * Start pictures option dialog.
     *
     * @param photoKey the photo key
     */
    protected synchronized void startPicturesOptionDialog(final String photoKey) {
        // A new builder is made on each call. The slot key is stored only when a source is chosen,
        // so dismissing the dialog leaves mPhotoKey unchanged. Callers set mPositionImage
        // beforehand, and onActivityResult pairs it with that key.
        mAlertDialogPicturesOption = new AlertDialog.Builder(this);
        mAlertDialogPicturesOption.setTitle(getResources().getString(
                R.string.title_pictures_option));
        mAlertDialogPicturesOption.setMessage(getResources().getString(
                R.string.content_alert_pictures_option));
        mAlertDialogPicturesOption.setPositiveButton(
                getResources().getString(R.string.title_gallery),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mPhotoKey = photoKey;
                        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                        photoPickerIntent.setType("image/*");
                        // Gallery picks return with request code 1.
                        startActivityForResult(photoPickerIntent,
                                1);
                    }
                });

        mAlertDialogPicturesOption.setNegativeButton(
                getResources().getString(R.string.title_camera),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mPhotoKey = photoKey;
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The camera writes to mFile when external storage is mounted, and to
                        // InternalStorageProvider's URI otherwise. The result comes back with
                        // request code 2. If no app handles the capture intent, the failure is
                        // only logged.
                        try {
                            String state = Environment.getExternalStorageState();
                            Uri mImageCaptureUri;
                            if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
                                mImageCaptureUri = Uri.fromFile(mFile);
                            } else {
                                mImageCaptureUri = InternalStorageProvider.CONTENT_URI;
                            }
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                            intent.putExtra("return-data", true);
                            startActivityForResult(intent, 2);
                        } catch (ActivityNotFoundException e) {
                            Log.d(TAG, "cannot take picture", e);
                        }
                    }
                });

        mAlertDialogPicturesOption.show();
    }

    /**
     * Show delete image dialog.
     *
     * @param position the position
     */
    private void showDeleteImageDialog(final int position) {
        // The second listener removes the photo through deleteImageWant. The first listener only
        // dismisses the dialog.
        Utils.showDialog(this, "", getString(R.string.would_you), getString(R.string.cancel), getString(R.string.remove), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                deleteImageWant(position);
                dialogInterface.dismiss();
            }
        });

    }

    /**
     * Go to activity.
     *
     * @param mContext the m context
     * @param cla      the class
     */
    private void goToActivity(Context mContext, Class<?> cla) {
        // The intent is built from getBaseContext() rather than the context argument.
        // FLAG_ACTIVITY_NO_ANIMATION suppresses the transition.
        Intent i = new Intent(getBaseContext(), cla);
        i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(i);
    }

    /**
     * Inits the layout.
     */
    private void initLayout() {
        // The temp file name carries the current time in milliseconds. It goes on external storage
        // when mounted, otherwise it is the file in the app's files directory that
        // InternalStorageProvider.CONTENT_URI, the camera's output there, names.
        state = Environment.getExternalStorageState();
        pathFile = "kanvass_" + System.currentTimeMillis() + ".jpg";
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mFile = new File(Environment.getExternalStorageDirectory(), pathFile);
        } else {
            mFile = new File(getFilesDir(), InternalStorageProvider.PHOTO_FILE_NAME);
        }
        mRlTopbar = (RelativeLayout) findViewById(R.id.topbar_layoutQuichWant);
        mRlTopbarEdit = (RelativeLayout) findViewById(R.id.topbar_layoutQuichWant_edit);
        mRlPublished = (RelativeLayout) findViewById(R.id.rlPublished);
        mResetButton = (Button) findViewById(R.id.btnReset_layoutQuichWant);
        mResetButton.setOnClickListener(this);
        mBtnSave = (Button) findViewById(R.id.btnSave_layoutQuichWant);
        mBtnSave.setOnClickListener(this);

        mIvFirstImageQuichWant = (ImageView) findViewById(R.id.ivFirstImageQuichWant);

        mIvSecondImageQuichWant = (ImageView) findViewById(R.id.ivSecondImageQuichWant);

        mIvThreeImageQuichWant = (ImageView) findViewById(R.id.ivThreeImageQuichWant);

        mIvFourImageQuichWant = (ImageView) findViewById(R.id.ivFourImageQuichWant);

        mTitleEdittext = (EditText) findViewById(R.id.titleEdittext_layoutQuichWant);

        mDescriptItemEdittext = (EditText) findViewById(R.id.descriptionEdittext_layoutQuichWant);
        mDescriptItemEdittext.addTextChangedListener(this);

        mCategoryRelativeLayout = (RelativeLayout) findViewById(R.id.categoryRelativeLayout_layoutQuichWant);

        mOfferPriceRelativeLayout = (RelativeLayout) findViewById(R.id.offerPriceRelativeLayout_layoutQuichWant);

        mSuggestBuyRelativeLayout = (RelativeLayout) findViewById(R.id.suggestBuyRelativeLayout_layoutQuichWant);

        mDeliverRelativeLayout = (RelativeLayout) findViewById(R.id.deliverBeforeRelativeLayout_layoutQuichWant);

        mShipingMethodRelativeLayout = (RelativeLayout) findViewById(R.id.shipingMethodRelativeLayout_layoutQuichWant);

        mShipToRelativeLayout = (RelativeLayout) findViewById(R.id.shiptoRelativeLayout_layoutQuichWant);

        mTvTitle = (TextView) findViewById(R.id.tvTitle_edit);
        mBackImageButtonEdit = (TextView) findViewById(R.id.tvTitle);

        mTvWord = (TextView) findViewById(R.id.tvWord_quichWant);
        mTvWords = (TextView) findViewById(R.id.tvWords_quichWant);
        mTvNumberOfWordLeft = (TextView) findViewById(R.id.tvNumberLeft_quichWant);

        mPublishImageButton = (Button) findViewById(R.id.publishImageButton_layoutQuichWant);

        mRlFirstImageQuichWant = (RelativeLayout) findViewById(R.id.rlFirstImageQuichWant);

        mRlSecondImageQuichWant = (RelativeLayout) findViewById(R.id.rlSecondImageQuichWant);

        mRlThreeImageQuichWant = (RelativeLayout) findViewById(R.id.rlThreeImageQuichWant);

        mRlFourImageQuichWant = (RelativeLayout) findViewById(R.id.rlFourImageQuichWant);

        mIbFirstImageQuichWantCancel = (ImageButton) findViewById(R.id.ibFirstImageQuichWantCancel);

        mIbSecondImageQuichWantCancel = (ImageButton) findViewById(R.id.ibSecondImageQuichWantCancel);

        mIbThreeImageQuichWantCancel = (ImageButton) findViewById(R.id.ibThreeImageQuichWantCancel);

        mIbFourImageQuichWantCancel = (ImageButton) findViewById(R.id.ibFourImageQuichWantCancel);

        mCategoryTextView = (TextView) findViewById(R.id.categoryTextView_layoutQuichWant);

        mOfferPriceTextView = (TextView) findViewById(R.id.offerPriceTextView_layoutQuichWant);

        mSuggestBuyFromTextView = (TextView) findViewById(R.id.suggestBuyFromTextView_layoutQuichWant);

        mDeliveryBeforeTextView = (TextView) findViewById(R.id.deliveryBeforeTextView_layoutQuichWant);

        mShipToTextView = (TextView) findViewById(R.id.shiptoTextView_layoutQuichWant);

        mShippingMethodTextView = (TextView) findViewById(R.id.shippingMethodTextView_layoutQuichWant);

        mLnPhotoLayoutQuickWant = (LinearLayout) findViewById(R.id.lnPhotoLayoutQuickWant);

        // The photo row's height is a quarter of the screen width minus a 30 dp margin. For
        // example, on a 1080 px wide screen where 30 dp is 90 px, the height is (1080 - 90) / 4 =
        // 247 px after truncation.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mLnPhotoLayoutQuickWant
                .getLayoutParams();
        int margin = (int) ScreenUtils.dpTopx(mActivity, 30);
        int height = (int) ((ScreenUtils.widthPixels(mActivity) - margin) / 4);
        params.height = height;
        mLnPhotoLayoutQuickWant.setLayoutParams(params);

        mTvTitle.setOnClickListener(this);
        mBackImageButtonEdit.setOnClickListener(this);
        mPublishImageButton.setOnClickListener(this);
        // The description field also gets this listener, but onClick has no case for its id, so
        // its taps fall through to default.
        mDescriptItemEdittext.setOnClickListener(this);
        mCategoryRelativeLayout.setOnClickListener(this);
        mOfferPriceRelativeLayout.setOnClickListener(this);
        mSuggestBuyRelativeLayout.setOnClickListener(this);
        mDeliverRelativeLayout.setOnClickListener(this);
        mShipToRelativeLayout.setOnClickListener(this);
        mShipingMethodRelativeLayout.setOnClickListener(this);
        mRlFirstImageQuichWant.setOnClickListener(this);
        mRlSecondImageQuichWant.setOnClickListener(this);
        mRlThreeImageQuichWant.setOnClickListener(this);
        mRlFourImageQuichWant.setOnClickListener(this);
        mIbFirstImageQuichWantCancel.setOnClickListener(this);
        mIbSecondImageQuichWantCancel.setOnClickListener(this);
        mIbThreeImageQuichWantCancel.setOnClickListener(this);
        mIbFourImageQuichWantCancel.setOnClickListener(this);

        // Image views are kept in slot order. The copy branch below picks a view by a URL's index
        // in the copied list.
        mListImageView = new ArrayList<>();
        mListImageView.add(mIvFirstImageQuichWant);
        mListImageView.add(mIvSecondImageQuichWant);
        mListImageView.add(mIvThreeImageQuichWant);
        mListImageView.add(mIvFourImageQuichWant);

        Log.i("QuickWantActivity", "######initLayout #####");
        // Copy statuses 1, 2 and 3 fill the form from want values already held by the application.
        // Any other status, such as -1 after a reset, fills it from MyPrefs defaults.
        if (mHMBApplication.getCopyStatus() == 3 ||
                mHMBApplication.getCopyStatus() == 2 ||
                mHMBApplication.getCopyStatus() == 1) {
            // A missing shipping method or category shows the no-preference or uncategorised label
            // instead.
            if (mHMBApplication.getShippingMethod() == null) {
                mShippingMethodTextView.setText(getString(R.string.no_preference));
            } else {
                mShippingMethodTextView.setText(LocalizationUtils.localize(mHMBApplication.getShippingMethod().getValue()));
            }

            if (mHMBApplication.getListCountrySelected() == null) {
                mSuggestBuyFromTextView.setText("");
            } else {
                mSuggestBuyFromTextView.setText(LocalizationUtils.localizeList(concatStringForSuggestBuyFrom(HMBApplication.getInstance()
                        .getListCountrySelected())));
            }
            if (mHMBApplication.getCategory() == null) {
                mCategoryTextView.setText(mContext.getString(R.string.uncategorised));
            } else {
                mCategoryTextView.setText(LocalizationUtils.localize(mHMBApplication.getCategory().getValue()));
            }
            if (ApplicationStore.getInstance().getTimeObject() == null) {
                mDeliveryBeforeTextView.setText("");
            } else {
                String dateBefore = Utils.timeObjectToString(ApplicationStore.getInstance().getTimeObject());
                // A formatted date that contains 1970 is shown as no preference. onDone and
                // doDeliveryBefore apply the same test.
                if (dateBefore.contains("1970")) {
                    mDeliveryBeforeTextView.setText(getString(R.string.no_preference));
                } else {
                    mDeliveryBeforeTextView.setText(dateBefore);
                }
            }
            if (mHMBApplication.getCountry() != null) {
                mShipToTextView.setText(LocalizationUtils.localize(mHMBApplication.getCountry().getValue()));
            }
            mTitleEdittext.setText(mHMBApplication.getTitleQuickWant());
            mDescriptItemEdittext.setText(mHMBApplication.getDescription());
            if (mHMBApplication.getCurrency() != null) {
                doOfferPrice(mHMBApplication.getCurrency().getValue(),
                        mHMBApplication.isYouTellMe(), getBaseContext());
            }
            if (mHMBApplication.getListURLWantPhoto() != null) {
                // Each URL loads into the view at its index in the list, and mImageLoadingListener
                // then fills that slot. The list must hold at most four URLs, and two equal URLs
                // both load into the first matching view.
                for (String url : mHMBApplication.getListURLWantPhoto()) {
                    HMBApplication.getImageLoader().displayImage(url,
                            mListImageView.get(mHMBApplication.getListURLWantPhoto().indexOf(url)), mImageLoadingListener);
                }
            }
            if (mHMBApplication.getCopyStatus() == 3) {
                mRlTopbarEdit.setVisibility(View.VISIBLE);
                mRlTopbar.setVisibility(View.INVISIBLE);
            }

        } else {
            // In this defaults branch, each label is filled from MyPrefs when its key exists and
            // falls back to a fixed string otherwise.
            if (sharedpreferences.contains("suggestBuyFromKey")) {
                mSuggestBuyFromTextView
                        .setText(LocalizationUtils.localizeList(sharedpreferences.getString(
                                "suggestBuyFromKey", "")));
            }

            if (sharedpreferences.contains("categoryKey")) {

                mCategoryTextView
                        .setText(LocalizationUtils.localize(sharedpreferences.getString(
                                "categoryKey", "")));

            }
            if (sharedpreferences.contains("shiptoKey_country")) {
                if (sharedpreferences.contains("shiptoKey_extraInfo")) {
                    // With extra info present, neither part of the joined label is localized,
                    // whereas a country shown alone is.
                    mShipToTextView.setText(sharedpreferences.getString(
                            "shiptoKey_extraInfo", "")
                            + ", "
                            + sharedpreferences.getString(
                            "shiptoKey_country",
                            getString(R.string.hongkong)));
                    // The extra info shown is also the one publishing saves.
                    mHMBApplication.setExtraInfo(sharedpreferences.getString("shiptoKey_extraInfo", ""));
                } else {
                    mShipToTextView.setText(LocalizationUtils.localize(sharedpreferences.getString(
                            "shiptoKey_country",
                            getString(R.string.hongkong))));
                }
            } else {
                // When no ship-to is stored, the hongkong string is shown. The same string is the
                // default country seeded below.
                mShipToTextView.setText(getString(R.string.hongkong));
            }
            if (sharedpreferences.contains("shipingmethodKey")) {
                mShippingMethodTextView
                        .setText(LocalizationUtils.localize(sharedpreferences.getString(
                                "shipingmethodKey",
                                getString(R.string.by_hand))));
            } else {
                mShippingMethodTextView.setText(getString(R.string.by_hand));
            }
            if (sharedpreferences.contains("deliverybeforeKey")) {
                Calendar calendar = Calendar.getInstance();
                // Period entries 0 to 4 in list_period become absolute dates 7, 14, 30, 90 and 180
                // days from today. Entry 5 keeps its text. Stored as TimeObject keeps it: day of
                // month minus one, zero-based month, year as an offset from the current year.
                String[] strList = getResources().getStringArray(R.array.list_period);
                String str = sharedpreferences.getString("deliverybeforeKey",
                        getResources().getString(R.string.no_preference));
                if (str.equalsIgnoreCase(strList[0])) {
                    // Example: on the 28th of a 31-day month, adding 7 days gives the 4th of the
                    // next month. That is stored as day 3 and that month, with a year offset of 0,
                    // or 1 when the step crosses December.
                    calendar.add(Calendar.DAY_OF_MONTH, 7);
                    timeObject = new TimeObject(calendar.get(Calendar.DAY_OF_MONTH) - 1,
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.YEAR) - Calendar.getInstance().get(Calendar.YEAR));
                    str = Utils.timeObjectToString(timeObject);
                } else if (str.equalsIgnoreCase(strList[1])) {
                    calendar.add(Calendar.DAY_OF_MONTH, 14);
                    timeObject = new TimeObject(calendar.get(Calendar.DAY_OF_MONTH) - 1,
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.YEAR) - Calendar.getInstance().get(Calendar.YEAR));
                    str = Utils.timeObjectToString(timeObject);
                } else if (str.equalsIgnoreCase(strList[2])) {
                    calendar.add(Calendar.DAY_OF_MONTH, 30);
                    timeObject = new TimeObject(calendar.get(Calendar.DAY_OF_MONTH) - 1,
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.YEAR) - Calendar.getInstance().get(Calendar.YEAR));
                    str = Utils.timeObjectToString(timeObject);
                } else if (str.equalsIgnoreCase(strList[3])) {
                    calendar.add(Calendar.DAY_OF_MONTH, 90);
                    timeObject = new TimeObject(calendar.get(Calendar.DAY_OF_MONTH) - 1,
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.YEAR) - Calendar.getInstance().get(Calendar.YEAR));
                    str = Utils.timeObjectToString(timeObject);
                } else if (str.equalsIgnoreCase(strList[4])) {
                    calendar.add(Calendar.DAY_OF_MONTH, 180);
                    timeObject = new TimeObject(calendar.get(Calendar.DAY_OF_MONTH) - 1,
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.YEAR) - Calendar.getInstance().get(Calendar.YEAR));
                    str = Utils.timeObjectToString(timeObject);
                } else if (str.equalsIgnoreCase(strList[5])) {
                    // Entry 5 keeps its own text, and a stored value that matches no entry is
                    // shown as stored. In both cases timeObject is not set here and keeps its
                    // earlier value, which is null on first layout.
                    str = strList[5];
                }
                if (str != null && str.contains("1970")) {
                    mDeliveryBeforeTextView.setText(getString(R.string.no_preference));
                } else {
                    mDeliveryBeforeTextView.setText(LocalizationUtils.localize(str));
                }
                // setDataForWant turns ApplicationStore's time object into the want's deliver
                // date.
                appStore.setTimeObject(timeObject);
            }

            // Seeds application state from the restored defaults so later pickers open with
            // them preselected and publishing saves them. Ship-to uses the raw stored country, while shipping method and
            // category use the displayed, localized text.
            HMBApplication.getInstance().setShippingMethod(
                    new ShippingMethod(mShippingMethodTextView.getText().toString(), true));
            HMBApplication.getInstance().setCountry(
                    new Country(sharedpreferences.getString(
                            "shiptoKey_country", getString(R.string.hongkong)), true));
            HMBApplication.getInstance().setCategory(
                    new Category(mCategoryTextView.getText().toString(), true));
            // Stored buy-from names are split on ", " into checked countries so the picker opens
            // with them selected.
            if (sharedpreferences.contains("suggestBuyFromKey")) {
                ArrayList<Country> countries = new ArrayList<Country>();
                String[] listCountry = sharedpreferences.getString(
                        "suggestBuyFromKey", "")
                        .split(", ");
                for (String item : listCountry) {
                    Log.i("QuickWantActivity", "######country loop #####");
                    Country country = new Country(item, true);
                    countries.add(country);
                }
                HMBApplication.getInstance().setListCountrySelected(countries);
            }
            // A fresh form with no photo opens the source choice for the first slot at once.
            if (!checkHasPhoto(mKeyPhotoArrayList)) {
                mPositionImage = 0;
                startPicturesOptionDialog("photoQuickWant1");
            }
        }
    }

    /**
     * Date picker callback. It formats the chosen TimeObject, shows a 1970 date as no preference,
     * and updates only the label.
     */
    @Override
    public void onDone(TimeObject timeObject) {
        if (getBaseContext() != null && mDeliveryBeforeTextView != null) {
            String dateBefore = Utils.timeObjectToString(timeObject);
            if (dateBefore != null && dateBefore.contains("1970")) {
                mDeliveryBeforeTextView.setText(getString(R.string.no_preference));
            } else {
                mDeliveryBeforeTextView.setText(dateBefore);
            }
        }
    }

    @Override
    public void onNoPreference() {
        // The picker's no-preference choice changes only the label here.
        if (getBaseContext() != null && mDeliveryBeforeTextView != null) {
            mDeliveryBeforeTextView.setText(getResources().getString(R.string.no_preference));
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Counts characters, not words, against a limit of 500. With 499 characters, 1 remains and
        // mTvWord shows; with 498, 2 remain and mTvWords shows.
        int lenghOfText = s.toString().length();
        if ((500 - lenghOfText) == 0
                || (500 - lenghOfText) == 1) {
            mTvWord.setVisibility(View.VISIBLE);
            mTvWords.setVisibility(View.GONE);
        } else {
            mTvWord.setVisibility(View.GONE);
            mTvWords.setVisibility(View.VISIBLE);
        }
        mTvNumberOfWordLeft.setHint(String.valueOf(500 - lenghOfText));

    }

    /**
     * Delete image want.
     *
     * @param position the position
     */
    private void deleteImageWant(int position) {
        // Clears one slot by removing its stored bitmap, blanking its view, hiding its cancel
        // button and nulling its key. The next tap then reopens the picker, and publishing skips
        // the slot. Positions outside 0 to 3 do nothing.
        switch (position) {
            case 0:
                KBitmapFactory.getInstance().deleteBitmap("photoQuickWant1");
                mIvFirstImageQuichWant.setImageDrawable(null);
                mIbFirstImageQuichWantCancel.setVisibility(View.GONE);
                mKeyPhotoArrayList.set(0, null);
                break;

            case 1:
                KBitmapFactory.getInstance().deleteBitmap("photoQuickWant2");
                mIvSecondImageQuichWant.setImageDrawable(null);
                mIbSecondImageQuichWantCancel.setVisibility(View.GONE);
                mKeyPhotoArrayList.set(1, null);
                break;

            case 2:
                KBitmapFactory.getInstance().deleteBitmap("photoQuickWant3");
                mIvThreeImageQuichWant.setImageDrawable(null);
                mIbThreeImageQuichWantCancel.setVisibility(View.GONE);
                mKeyPhotoArrayList.set(2, null);
                break;

            case 3:
                KBitmapFactory.getInstance().deleteBitmap("photoQuickWant4");
                mIvFourImageQuichWant.setImageDrawable(null);
                mIbFourImageQuichWantCancel.setVisibility(View.GONE);
                mKeyPhotoArrayList.set(3, null);
                break;

            default:
                break;
        }

    }

    /**
     * Do shipping.
     *
     * @param shippingMethod the shipping method
     */
    public void doShipping(ShippingMethod shippingMethod) {
        // Shows the localized method. setDataForWant reads the method from the application, not
        // from this label.
        mShippingMethodTextView.setText(LocalizationUtils.localize(shippingMethod.getValue()));
    }

    public void doShipTo(Country country, String extraInfo) {
        // extraInfo must not be null. An empty value gives just the country; otherwise the label
        // is "extra, country", so "gate" and "Japan" give "gate, Japan". The joined string is
        // localized as a whole.
        if (extraInfo.equalsIgnoreCase("")) {
            extraInfo = country.getValue();
        } else {
            extraInfo = extraInfo + ", " + country.getValue();
        }
        mShipToTextView.setText(LocalizationUtils.localize(extraInfo));
    }

    /**
     * Do deliver before.
     *
     * @param timeObject the time object
     */
    public void doDeliveryBefore(TimeObject timeObject) {
        // Applies the same 1970-as-no-preference rule as onDone.
        String dateBefore = Utils.timeObjectToString(timeObject);
        if (dateBefore != null && dateBefore.contains("1970")) {
            mDeliveryBeforeTextView.setText(getString(R.string.no_preference));
        } else {
            mDeliveryBeforeTextView.setText(dateBefore);
        }
    }

    /**
     * Do suggest buy from.
     *
     * @param listCountry the list of countries
     */
    public void doSuggestBuyFrom(ArrayList<Country> listCountry) {
        // A null list clears the label. Otherwise the checked countries are joined and localized.
        if (listCountry == null) {
            mSuggestBuyFromTextView.setText("");
        } else {
            mSuggestBuyFromTextView.setText(LocalizationUtils.localizeList(concatStringForSuggestBuyFrom(listCountry)));
        }
    }

    private String concatStringForSuggestBuyFrom(
            ArrayList<Country> countryArrayList) {
        // Joins the checked countries with ", " and drops the trailing separator, so [Japan
        // checked, Korea unchecked, Peru checked] gives "Japan, Peru". An empty list or one with
        // no checked entries gives "". The list itself must not be null.
        StringBuffer suggestString = new StringBuffer();
        int checkedCount = 0;
        String tempSuggestString = "";
        if (countryArrayList.size() >= 1) {
            for (Country country : countryArrayList) {
                if (country.isIsCheck()) {
                    suggestString.append(country.getValue());
                    suggestString.append(", ");
                    checkedCount++;

                }
            }

            tempSuggestString = suggestString.toString();
            if (checkedCount > 0)
                tempSuggestString = suggestString.substring(0,
                        suggestString.lastIndexOf(", "));
        }

        return tempSuggestString;
    }

    /**
     * Do offer price.
     *
     * @param currency    the currency
     * @param isYouTellMe the is you tell me
     * @param context     the m context
     */
    public void doOfferPrice(String currency, boolean isYouTellMe, Context context) {
        // The context argument is not used. Utils.doOfferPrice builds the label from the currency,
        // the you-tell-me flag and mActivity.
        mOfferPriceTextView.setText(Utils.doOfferPrice(currency, isYouTellMe, mActivity));
    }

    /**
     * Do category.
     *
     * @param category the category
     */
    public void doCategory(Category category) {
        mCategoryTextView.setText(LocalizationUtils.localize(category.getValue()));
    }

    private void clearAllData() {
        // Resets the form to the MyPrefs defaults and clears photos, temporary files and cached
        // picker state, so a later publish starts from a blank form.
        mTitleEdittext.setText("");
        mDescriptItemEdittext.setText("");
        if (sharedpreferences.contains("categoryKey")) {
            mCategoryTextView
                    .setText(LocalizationUtils.localize(sharedpreferences
                            .getString("categoryKey",
                                    getString(R.string.uncategorised))));
        } else {
            mCategoryTextView.setText(getString(R.string.uncategorised));
        }
        // Stored extra info is placed before the country with ", ", the same format the ship-to
        // click parses, and is the extra info publishing saves.
        HMBApplication.getInstance().setExtraInfo(null);
        if (sharedpreferences.contains("shiptoKey_country")) {
            // Here both the extra info and the country are localized before they are joined. A
            // missing country key shows the hongkong string.
            String shipto = LocalizationUtils.localize(
                    sharedpreferences.getString(
                            "shiptoKey_country",
                            getString(R.string.hongkong)));
            if (sharedpreferences.contains("shiptoKey_extraInfo")) {
                shipto = LocalizationUtils.localize(
                        sharedpreferences.getString(
                                "shiptoKey_extraInfo", "")) + ", " + shipto;
                HMBApplication.getInstance().setExtraInfo(sharedpreferences.getString("shiptoKey_extraInfo", ""));
            }
            mShipToTextView.setText(shipto);
        } else {
            mShipToTextView.setText(getString(R.string.hongkong));
        }
        if (sharedpreferences.contains("shipingmethodKey")) {
            mShippingMethodTextView
                    .setText(LocalizationUtils.localize(sharedpreferences.getString(
                            "shipingmethodKey",
                            getString(R.string.by_hand))));
        } else {
            mShippingMethodTextView.setText(getString(R.string.by_hand));
        }
        if (sharedpreferences.contains("suggestBuyFromKey")) {
            mSuggestBuyFromTextView
                    .setText(LocalizationUtils.localizeList(sharedpreferences.getString(
                            "suggestBuyFromKey", "")));

        } else {
            mSuggestBuyFromTextView.setText("");
        }
        if (sharedpreferences.contains("deliverybeforeKey")) {
            Calendar calendar = Calendar.getInstance();
            String[] strList = getResources().getStringArray(
                    R.array.list_period);
            String str = sharedpreferences.getString(
                    "deliverybeforeKey",
                    getResources().getString(R.string.no_preference));
            // Uses the same period-to-date conversion as initLayout, except that the resulting
            // text is shown without localizing.
            if (str.equalsIgnoreCase(strList[0])) {
                calendar.add(Calendar.DAY_OF_MONTH, 7);
                timeObject = new TimeObject(
                        calendar.get(Calendar.DAY_OF_MONTH) - 1,
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.YEAR)
                                - Calendar.getInstance().get(Calendar.YEAR));
                str = Utils.timeObjectToString(timeObject);
            } else if (str.equalsIgnoreCase(strList[1])) {
                calendar.add(Calendar.DAY_OF_MONTH, 14);
                timeObject = new TimeObject(
                        calendar.get(Calendar.DAY_OF_MONTH) - 1,
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.YEAR)
                                - Calendar.getInstance().get(Calendar.YEAR));
                str = Utils.timeObjectToString(timeObject);
            } else if (str.equalsIgnoreCase(strList[2])) {
                calendar.add(Calendar.DAY_OF_MONTH, 30);
                timeObject = new TimeObject(
                        calendar.get(Calendar.DAY_OF_MONTH) - 1,
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.YEAR)
                                - Calendar.getInstance().get(Calendar.YEAR));
                str = Utils.timeObjectToString(timeObject);
            } else if (str.equalsIgnoreCase(strList[3])) {
                calendar.add(Calendar.DAY_OF_MONTH, 90);
                timeObject = new TimeObject(
                        calendar.get(Calendar.DAY_OF_MONTH) - 1,
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.YEAR)
                                - Calendar.getInstance().get(Calendar.YEAR));
                str = Utils.timeObjectToString(timeObject);
            } else if (str.equalsIgnoreCase(strList[4])) {
                calendar.add(Calendar.DAY_OF_MONTH, 180);
                timeObject = new TimeObject(
                        calendar.get(Calendar.DAY_OF_MONTH) - 1,
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.YEAR)
                                - Calendar.getInstance().get(Calendar.YEAR));
                str = Utils.timeObjectToString(timeObject);
            } else if (str.equalsIgnoreCase(strList[5])) {
                str = strList[5];
            }
            if (str != null && str.contains("1970")) {
                mDeliveryBeforeTextView.setText(getString(R.string.no_preference));
            } else {
                mDeliveryBeforeTextView.setText(str);
            }

            appStore.setTimeObject(timeObject);
        } else {
            // With no stored period, the label is left blank and the deliver date unset.
            mDeliveryBeforeTextView.setText("");
            appStore.setTimeObject(null);
        }
        // A new list of four null slots replaces the old one, so every slot reads as empty.
        mKeyPhotoArrayList.clear();
        mKeyPhotoArrayList = null;
        mKeyPhotoArrayList = new ArrayList<String>();
        mKeyPhotoArrayList.add(0, null);
        mKeyPhotoArrayList.add(1, null);
        mKeyPhotoArrayList.add(2, null);
        mKeyPhotoArrayList.add(3, null);
        KBitmapFactory.getInstance().deleteBitmap("photoQuickWant1");
        mIvFirstImageQuichWant.setImageDrawable(null);
        mIbFirstImageQuichWantCancel.setVisibility(View.GONE);
        KBitmapFactory.getInstance().deleteBitmap("photoQuickWant2");
        mIvSecondImageQuichWant.setImageDrawable(null);
        mIbSecondImageQuichWantCancel.setVisibility(View.GONE);
        KBitmapFactory.getInstance().deleteBitmap("photoQuickWant3");
        mIvThreeImageQuichWant.setImageDrawable(null);
        mIbThreeImageQuichWantCancel.setVisibility(View.GONE);
        KBitmapFactory.getInstance().deleteBitmap("photoQuickWant4");
        mIvFourImageQuichWant.setImageDrawable(null);
        mIbFourImageQuichWantCancel.setVisibility(View.GONE);
        // Cached picker lists and the price range are dropped, and you-tell-me is switched back
        // on.
        HMBApplication.getInstance().setListCountry(null);
        HMBApplication.getInstance().setListAllCurrence(null);
        HMBApplication.getInstance().setListPopularCurrency(null);
        HMBApplication.getInstance().setListCountrySuggest(null);
        HMBApplication.getInstance().setListCategory(null);
        HMBApplication.getInstance().setListShippingMethod(null);
        HMBApplication.getInstance().setUpto(0.0);
        HMBApplication.getInstance().setStartFrom(0.0);
        HMBApplication.getInstance().setYouTellMe(true);
        // Ship-to, category and shipping method restart from the MyPrefs defaults shown above,
        // seeded as initLayout seeds them, since publishing reads them from the application.
        HMBApplication.getInstance().setCountry(new Country(sharedpreferences.getString(
                "shiptoKey_country", getString(R.string.hongkong)), true));
        HMBApplication.getInstance().setCurrency(Constants.INIT_CURRENCE);
        HMBApplication.getInstance().setCategory(new Category(mCategoryTextView.getText().toString(), true));
        HMBApplication.getInstance().setShippingMethod(new ShippingMethod(mShippingMethodTextView.getText().toString(), true));
        // Copy status -1 makes the next initLayout take the MyPrefs branch.
        HMBApplication.getInstance().setCopyStatus(-1);
        // The currency was set to Constants.INIT_CURRENCE just above, so the price label is
        // rebuilt from it and from you-tell-me.
        if (HMBApplication.getInstance().getCurrency() != null) {
            doOfferPrice(HMBApplication.getInstance().getCurrency()
                    .getValue(), HMBApplication.getInstance().isYouTellMe(), getBaseContext());
        }
        HMBApplication.getInstance().setListURLWantPhoto(null);

        // Deletes the cropped temporary files. A file that is already gone only makes delete
        // return false.
        if (mListFile != null && mListFile.size() > 0) {
            for (File file : mListFile) {
                if (file != null)
                    file.delete();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The four slot bitmaps are dropped from KBitmapFactory when the screen is destroyed. The
        // application reference is cleared only while it still points here, so a newer instance
        // stays registered.
        KBitmapFactory.getInstance().deleteBitmap("photoQuickWant1");
        KBitmapFactory.getInstance().deleteBitmap("photoQuickWant2");
        KBitmapFactory.getInstance().deleteBitmap("photoQuickWant3");
        KBitmapFactory.getInstance().deleteBitmap("photoQuickWant4");
        if (HMBApplication.getInstance().quickWantActivity == this) {
            HMBApplication.getInstance().quickWantActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Applies the same cleanup and result rules as the title click, and super.onBackPressed
        // follows in every branch.
        mHMBApplication.setExtraInfo(null);
        mHMBApplication.setCopyStatus(-1);
        mHMBApplication.setListCountrySelected(null);
        mHMBApplication.setListCountrySuggest(null);
        if (mPosition != -1) {
            Bundle bundle = new Bundle();
            bundle.putInt("positionList", (int) mPosition);
            bundle.putInt("keyRequestCodeCreateWant",
                    VALUE_REQUEST_CODE_CREATE_WANT);
            Intent intent = new Intent();
            intent.putExtras(bundle);
            setResult(mKeyCode, intent);
            finish();
        } else if ((VALUE_REQUEST_CODE_CREATE_WANT == 1)
                || (VALUE_REQUEST_CODE_CREATE_WANT == 2)) {
            Bundle bundle = new Bundle();
            bundle.putInt("keyRequestCodeCreateWant",
                    VALUE_REQUEST_CODE_CREATE_WANT);
            Intent intent = new Intent();
            intent.putExtras(bundle);
            setResult(mKeyCode, intent);

        }
        super.onBackPressed();
    }

    public void putToWant(final Want want) {

        // mNumberSave counts handled slots, and the want is saved when the count reaches the list
        // size, which is four. A null list skips uploading entirely.
        if (mKeyPhotoArrayList != null) {
            mStopUpload = false;
            mNumberSave = 0;
            // Files of an earlier, failed publish are dropped, so the want gets each photo once.
            mParseFileArrayList = null;
            handleUpdateDialog.sendEmptyMessage(0);

            // Empty slots are counted at once, and filled ones when their upload succeeds. With
            // photos in slots 0 and 2, slots 1 and 3 bring the count to 2 during the loop, the two
            // uploads bring it to 4, and only then setDataForWant runs.
            for (final String keyPhoto : mKeyPhotoArrayList) {
                if (keyPhoto != null && !mStopUpload) {
                    Bitmap bitmap = KBitmapFactory.getInstance().retrieveBitmap(keyPhoto);
                    // A key whose bitmap is gone counts as handled. If that completes the count,
                    // the form is reset and the dialog closed without saving.
                    if (bitmap == null) {
                        mNumberSave++;
                        if (mNumberSave == mKeyPhotoArrayList.size()) {
                            clearAllData();
                            handleUpdateDialog.sendEmptyMessage(1);
                        }
                    } else {
                        // Each upload is named by its slot key and holds the resized bytes from
                        // Utils.resizeBitMap.
                        byte[] image = Utils.resizeBitMap(bitmap);

                        final ParseFile parseFile = new ParseFile(keyPhoto, image);
                        if (mParseFileArrayList == null)
                            mParseFileArrayList = new ArrayList<ParseFile>();
                        // Files are appended in slot order as the loop runs, so setDataForWant
                        // gives list index 0 to photo one and so on. Photos in slots 0 and 2
                        // become photo one and photo two.
                        mParseFileArrayList.add(parseFile);
                        parseFile.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    mNumberSave++;
                                    if (mNumberSave == mKeyPhotoArrayList.size()) {

                                        Want wantSave = setDataForWant(want);
                                        wantSave.saveInBackground(new SaveCallback() {
                                            @Override
                                            public void done(ParseException e) {
                                                // The loading dialog closes whatever the save's
                                                // outcome.
                                                handleUpdateDialog.sendEmptyMessage(1);
                                                if (e == null) {
                                                    // RESULT_OK lets any later close report success to
                                                    // the opener.
                                                    mKeyCode = RESULT_OK;
                                                    // The banner is shown first. After 1000 ms the timer
                                                    // thread posts hide and reset to the handler, then
                                                    // calls sentBroadCast, which sets the result and
                                                    // finishes.
                                                    handleUpdateDialog.sendEmptyMessage(2);
                                                    Timer showDialogTimer = new Timer();
                                                    showDialogTimer.schedule(new TimerTask() {
                                                        @Override
                                                        public void run() {
                                                            handleUpdateDialog.sendEmptyMessage(3);
                                                            handleUpdateDialog.sendEmptyMessage(4);
                                                            sentBroadCast();
                                                        }
                                                    }, 1000);

                                                    // If copied from another want, increment its copies number
                                                    if (mCopiedWantId != null) {
                                                        ParseQuery<Want> query = ParseQuery.getQuery(Want.class);
                                                        query.getInBackground(mCopiedWantId, new GetCallback<Want>() {
                                                            @Override
                                                            public void done(Want want, com.parse.ParseException e) {
                                                                if (e == null && want != null) {
                                                                    want.increment("copiesNumber");
                                                                    // saveEventually keeps the increment queued and
                                                                    // saves it when the network allows, with no callback
                                                                    // here.
                                                                    want.saveEventually();
                                                                }
                                                            }
                                                        });
                                                    }
                                                } else {
                                                    // After a failed want save, the form stays filled,
                                                    // and a new publish uploads the photos again.
                                                    Utils.showAlert(QuickWantActivity.this,
                                                            getString(R.string.error), getString(R.string.fail_to_publish), getString(R.string.title_ok));

                                                }
                                            }
                                        });

                                    }
                                } else {
                                    // A failed upload is never counted, so the target is not
                                    // reached and the want is not saved. Any slot the loop has not
                                    // yet reached is skipped.
                                    mStopUpload = true;
                                    Utils.showAlert(QuickWantActivity.this,
                                            getString(R.string.error), getString(R.string.fail_to_publish), getString(R.string.title_ok));
                                    handleUpdateDialog.sendEmptyMessage(1);
                                }

                            }
                        });
                    }
                } else {
                    // Empty slots, and slots reached after an upload failure, count as handled.
                    mNumberSave++;
                }
            }

        } else {
            // Without a slot list there is nothing to upload, so the form is reset and the dialog
            // closed.
            clearAllData();
            handleUpdateDialog.sendEmptyMessage(1);
        }
    }

    private void editWant(final Want want) {
        handleUpdateDialog.sendEmptyMessage(0);
        // Field values are copied onto the existing want before the uploads start. Photos are
        // added only once every upload has finished.
        final Want wantEdit = setDataForWantEdit(want);
        mParseFileArrayListEdit = new ArrayList<ParseFile>();
        mListStringUrl = new ArrayList<String>();

        // Counts the photos to upload before any upload starts, so the completion check has a
        // fixed target. Both counts restart for each Save.
        i = 0;
        mNumberFileEdit = 0;
        for (String keyPhoto : mKeyPhotoArrayList) {
            if (keyPhoto != null)
                i++;
        }

        for (String keyPhoto : mKeyPhotoArrayList) {
            if (keyPhoto != null) {
                // Each filled slot's bitmap is resized and uploaded under its slot key. The
                // checkHasPhoto test before this call guarantees at least one such slot, so i is
                // at least 1.
                Bitmap bitmap = KBitmapFactory.getInstance().retrieveBitmap(keyPhoto);
                byte[] image = Utils.resizeBitMap(bitmap);
                final ParseFile parseFile = new ParseFile(keyPhoto, image);
                // Files are appended in slot order as the loop runs, so position in this list
                // follows the slots whatever order the uploads finish in.
                mParseFileArrayListEdit.add(parseFile);
                parseFile.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            mNumberFileEdit++;
                            // When the last upload succeeds, photo fields 1 to i come from the
                            // list and the higher ones are removed, so the saved want holds only
                            // the current photos. For example, with i = 2, photo2 is set and
                            // photo3 and photo4 are removed.
                            if (mNumberFileEdit == i) {
                                if (mNumberFileEdit == 1) {
                                    if (mParseFileArrayListEdit.get(0) != null) {
                                        wantEdit.setPhotoOne(mParseFileArrayListEdit.get(0));
                                        wantEdit.remove("photo2");
                                        wantEdit.remove("photo3");
                                        wantEdit.remove("photo4");
                                        mListStringUrl.add(mParseFileArrayListEdit.get(0).getUrl());
                                        Log.i("EditNumber", "" + mNumberFileEdit);

                                    }
                                } else if (mNumberFileEdit == 2) {
                                    if (mParseFileArrayListEdit.get(1) != null) {
                                        wantEdit.setPhotoOne(mParseFileArrayListEdit.get(0));
                                        wantEdit.setPhotoTwo(mParseFileArrayListEdit.get(1));
                                        wantEdit.remove("photo3");
                                        wantEdit.remove("photo4");
                                        mListStringUrl.add(mParseFileArrayListEdit.get(0).getUrl());
                                        mListStringUrl.add(mParseFileArrayListEdit.get(1).getUrl());
                                        Log.i("EditNumber", "" + mNumberFileEdit);

                                    }
                                } else if (mNumberFileEdit == 3) {
                                    if (mParseFileArrayListEdit.get(2) != null) {
                                        wantEdit.setPhotoOne(mParseFileArrayListEdit.get(0));
                                        wantEdit.setPhotoTwo(mParseFileArrayListEdit.get(1));
                                        wantEdit.setPhotoThree(mParseFileArrayListEdit.get(2));
                                        wantEdit.remove("photo4");

                                        mListStringUrl.add(mParseFileArrayListEdit.get(0).getUrl());
                                        mListStringUrl.add(mParseFileArrayListEdit.get(1).getUrl());
                                        mListStringUrl.add(mParseFileArrayListEdit.get(2).getUrl());
                                        Log.i("EditNumber", "" + mNumberFileEdit);

                                    }
                                } else if (mNumberFileEdit == 4) {
                                    if (mParseFileArrayListEdit.get(3) != null) {
                                        wantEdit.setPhotoOne(mParseFileArrayListEdit.get(0));
                                        wantEdit.setPhotoTwo(mParseFileArrayListEdit.get(1));
                                        wantEdit.setPhotoThree(mParseFileArrayListEdit.get(2));
                                        wantEdit.setPhotoFour(mParseFileArrayListEdit.get(3));
                                        mListStringUrl.add(mParseFileArrayListEdit.get(0).getUrl());
                                        mListStringUrl.add(mParseFileArrayListEdit.get(1).getUrl());
                                        mListStringUrl.add(mParseFileArrayListEdit.get(2).getUrl());
                                        mListStringUrl.add(mParseFileArrayListEdit.get(3).getUrl());
                                        Log.i("EditNumber", "" + mNumberFileEdit);

                                    }
                                }

                                // The photo URLs, in slot order, are saved as wantPhoto alongside
                                // the file fields, together with a new updated date.
                                wantEdit.setWantPhoto(mListStringUrl);
                                wantEdit.setUpdatedDate(new Date());
                                wantEdit.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        handleUpdateDialog.sendEmptyMessage(1);
                                        if (e == null) {
                                            // On success, the registered listener receives the
                                            // edited want and the screen closes. With no listener
                                            // registered, the screen stays open.
                                            if (mLisIActionMyWant != null) {
                                                mLisIActionMyWant.onEditWant(wantEdit);
                                                finish();
                                            }
                                        } else {
                                            Utils.showAlert(QuickWantActivity.this,
                                                    getString(R.string.error), getString(R.string.fail_to_publish), getString(R.string.title_ok));
                                        }
                                    }
                                });

                            }
                        } else {
                            // A failed upload tells the user and closes the loading dialog, as
                            // publishing does.
                            Utils.showAlert(QuickWantActivity.this,
                                    getString(R.string.error), getString(R.string.fail_to_publish), getString(R.string.title_ok));
                            handleUpdateDialog.sendEmptyMessage(1);
                        }

                    }
                });
            }

        }

    }

    /**
     * Fills a new want with the form data.
     *
     * @param want the want to fill
     * @return the filled want, or null if there is no user preference
     */
    private Want setDataForWant(Want want) {
        // Without user preferences in the application, null is returned and no field is set.
        if (HMBApplication.getInstance().mHMBPref == null) {
            want = null;
        } else {
            // A blank buy-from label saves the reverse-localized no-preference text. Otherwise the
            // displayed list is reverse-localized back to stored names.
            want.setBuyFrom((mSuggestBuyFromTextView.getText().toString()
                    .trim().equalsIgnoreCase("")) ? LocalizationUtils.reverseLocalize(getString(R.string.no_preference))
                    : LocalizationUtils.reverseLocalizeList(mSuggestBuyFromTextView.getText()
                    .toString().trim()));
            want.setCategory(LocalizationUtils.reverseLocalize(mCategoryTextView.getText().toString().trim()));
            // The deliver date is set only when a time object was chosen or restored.
            if (appStore.getTimeObject() != null)
                want.setDeliverDate(Utils.timeObjectToDateTime(appStore.getTimeObject()));
            want.setDescription(mDescriptItemEdittext.getText().toString().trim());
            if (mHMBApplication.getExtraInfo() != null)
                want.setExtraInfo(mHMBApplication.getExtraInfo());

            // A price range is recorded when you-tell-me is off, and the bounds come from the
            // application's start-from and up-to values.
            want.setIsPriceRange(!mHMBApplication.isYouTellMe());
            if (mHMBApplication.getCurrency() != null
                    && mHMBApplication.getCurrency().getValue() != null)

                want.setPriceCurrency(mHMBApplication.getCurrency().getValue());
            want.setPriceFrom(mHMBApplication.getStartFrom());
            want.setPriceTo(mHMBApplication.getUpto());
            // Ship-to and shipping method come from the application's selections rather than the
            // labels, and are reverse-localized. Both selections must be set, which initLayout's
            // seeding provides.
            want.setShipTo(LocalizationUtils.reverseLocalize(mHMBApplication.getCountry().getValue()));
            want.setShippingMethod(LocalizationUtils.reverseLocalize(mHMBApplication.getShippingMethod()
                    .getValue()));
            if (mTitleEdittext.getText() != null)
                want.setTitle(mTitleEdittext.getText().toString());
            want.setWanterDisplayName(HMBApplication.getInstance().mHMBPref
                    .getDisplayNameUser());
            // The want starts without the needsNoMoreHelper mark, takes its wanter id and display
            // name from mHMBPref, and copies the helper limit from there.
            want.put("needsNoMoreHelper", false);
            want.setWanterId(HMBApplication.getInstance().mHMBPref.getObjectIdUser());
            want.setUpdatedDate(new Date());

            int maxHelper = HMBApplication.getInstance().mHMBPref.getMaxHelperPerWant();
            want.setMaxHelper(maxHelper);

            // Set the initial status and counters unless copy status is 3
            if (mHMBApplication.getCopyStatus() != 3) {
                want.setStatus(1);
                want.setHelpsNumber(0);
                want.setIsSuspended(false);
                want.setNegotiatingHelpsNumber(0);
                want.setConfirmedHelpsNumber(0);
                want.setCompletedHelpsNumber(0);
                want.setCopiesNumber(0);
            }

            // Uploaded files map to photo one through four by their list index, and null entries
            // are skipped.
            if (mParseFileArrayList != null && mParseFileArrayList.size() > 0) {
                for (int i = 0; i < mParseFileArrayList.size(); i++) {
                    ParseFile parseFile = mParseFileArrayList.get(i);
                    if (parseFile != null) {
                        if (i == 0)
                            want.setPhotoOne(parseFile);
                        if (i == 1)
                            want.setPhotoTwo(parseFile);
                        if (i == 2)
                            want.setPhotoThree(parseFile);
                        if (i == 3)
                            want.setPhotoFour(parseFile);

                    }
                }
            }


        }

        return want;
    }

    /**
     * Fills an edited want with the form data.
     *
     * @param want the want to fill
     * @return the filled want, or null if there is no user preference
     */
    private Want setDataForWantEdit(Want want) {
        // Fills the same fields as setDataForWant but leaves the status, counters, photos and
        // updated date alone. editWant sets the photos and the date once the uploads finish.
        if (HMBApplication.getInstance().mHMBPref == null) {
            want = null;
        } else {
            want.setBuyFrom((mSuggestBuyFromTextView.getText().toString()
                    .trim().equalsIgnoreCase("")) ? LocalizationUtils.reverseLocalize(getString(R.string.no_preference))
                    : LocalizationUtils.reverseLocalizeList(mSuggestBuyFromTextView.getText()
                    .toString().trim()));
            want.setCategory(LocalizationUtils.reverseLocalize(mCategoryTextView.getText().toString()
                    .trim()));
            if (appStore.getTimeObject() != null)
                want.setDeliverDate(Utils.timeObjectToDateTime(appStore
                        .getTimeObject()));
            want.setDescription(mDescriptItemEdittext.getText()
                    .toString().trim());
            if (mHMBApplication.getExtraInfo() != null)
                want.setExtraInfo(mHMBApplication.getExtraInfo());

            want.setIsPriceRange(!mHMBApplication.isYouTellMe());
            if (mHMBApplication.getCurrency() != null
                    && mHMBApplication.getCurrency().getValue() != null)

                want.setPriceCurrency(mHMBApplication.getCurrency().getValue());
            want.setPriceFrom(mHMBApplication.getStartFrom());
            want.setPriceTo(mHMBApplication.getUpto());
            want.setShipTo(LocalizationUtils.reverseLocalize(mHMBApplication.getCountry().getValue()));
            want.setShippingMethod(LocalizationUtils.reverseLocalize(mHMBApplication.getShippingMethod()
                    .getValue()));
            if (mTitleEdittext.getText() != null)
                want.setTitle(mTitleEdittext.getText().toString());
            want.setWanterDisplayName(HMBApplication.getInstance().mHMBPref
                    .getDisplayNameUser());
            want.put("needsNoMoreHelper", false);
            want.setWanterId(HMBApplication.getInstance().mHMBPref
                    .getObjectIdUser());

            int maxHelper = HMBApplication.getInstance().mHMBPref.getMaxHelperPerWant();
            want.setMaxHelper(maxHelper);

        }
        return want;
    }

    /**
     * Sends the create broadcast, returns RESULT_OK with the same intent, marks the want as
     * published and closes the screen. A caller that waits for the result (MainActivity's 93)
     * builds a new My Want page that loads the want, so only a screen opened without one
     * broadcasts: two reloads of one list could both add the want.
     */
    private void sentBroadCast() {
        Intent intent = new Intent("IntentCreateWant");
        intent.putExtra("IntentCreateWant", "createWant");
        if (getCallingActivity() == null) {
            mActivity.sendBroadcast(intent);
        }
        setResult(RESULT_OK, intent);
        HMBApplication.getInstance().setWantPublished(true);
        finish();
    }

    /**
     * The listener is static, so it outlives any one instance of the screen. editWant calls its
     * onEditWant after a successful save.
     */
    public static void setIActionMyWant(IActionMyWant listener) {
        mLisIActionMyWant = listener;
    }

    /**
     * Confirmation dialog with its own layout. Remove clears the slot through the enclosing
     * activity's deleteImageWant, and Cancel only dismisses.
     */
    public class DeleteImageDialog extends Dialog implements View.OnClickListener {

        /**
         * The context.
         */
        private Context context;

        /**
         * The m cancel button.
         */
        private Button mCancelButton;

        /**
         * The m remove button.
         */
        private Button mRemoveButton;

        /**
         * The slot to clear. This field hides the activity's own mPosition inside this class.
         */
        private int mPosition;

        /**
         * Instantiates a new delete image dialog.
         *
         * @param context  the context
         * @param position the position
         */
        public DeleteImageDialog(Context context, int position) {
            super(context);
            this.context = context;
            mPosition = position;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The title feature has to be requested before setContentView. The transparent
            // background leaves only the layout's own drawing visible.
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            setContentView(R.layout.dialog_deleteimage);
            initLayout();
        }

        /**
         * Inits the layout.
         */
        private void initLayout() {
            mCancelButton = (Button) findViewById(R.id.cancelButton_dialogDeleteImage);
            mRemoveButton = (Button) findViewById(R.id.removeButton_dialogDeleteImage);
            mCancelButton.setOnClickListener(this);
            mRemoveButton.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.removeButton_dialogDeleteImage:
                    // deleteImageWant belongs to the enclosing activity and acts on its slots and
                    // views.
                    deleteImageWant(mPosition);
                    dismiss();
                    break;

                case R.id.cancelButton_dialogDeleteImage:
                    dismiss();
                    break;

                default:
                    break;
            }
        }
    }


}
