/*
 * Shows a bottom-anchored action sheet for one want and routes each tapped item to a share, an
 * edit or copy hand-off, or a status change saved in the background. Shares that need the want's
 * first photo call BitmapUtils.loadBitmap with a type code, and the result comes back through
 * onLoadingBitmap, onBitmapSuccess or onLoadBitmapError, which build the text with
 * createContentShare and launch an intent. Edit and copy first load the want's fields into shared
 * HMBApplication and ApplicationStore state and only then open QuickWantActivity, so that state
 * must be filled before the activity starts. A Handler shows and hides one loading dialog around
 * background fetches and saves, and outcomes reach the caller through IActionMyWant and
 * IFinishDialog.
 */
package io.fruitful.helpmebuy.ui.mywant;

import android.app.Activity;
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
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.SaveCallback;

import io.fruitful.helpmebuy.ApplicationStore;
import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.Country;
import io.fruitful.helpmebuy.model.ShippingMethod;
import io.fruitful.helpmebuy.model.Want;
import io.fruitful.helpmebuy.socialshare.SharingHandler;
import io.fruitful.helpmebuy.socialshare.Twitter_code.Twitt_Sharing;
import io.fruitful.helpmebuy.ui.IActionMyWant;
import io.fruitful.helpmebuy.ui.IBitmap;
import io.fruitful.helpmebuy.ui.IFinishDialog;
import io.fruitful.helpmebuy.ui.quickwant.QuickWantActivity;
import io.fruitful.helpmebuy.utils.BitmapUtils;
import io.fruitful.helpmebuy.utils.DialogLoading;
import io.fruitful.helpmebuy.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Action sheet for one want: sharing channels, edit, copy, cancel, suspend or resume, and "no more
 * help". It implements IBitmap so that BitmapUtils.loadBitmap reports back with the type code it
 * was given. Code 1 is message, 2 is email, 3 and 4 are the two app-specific shares.
 */
public class DialogMyWantDetailAction extends Dialog implements
        View.OnClickListener, IBitmap {
    /**
     * Row of share items; it is hidden together with the "no more help" item when the want's
     * status is 4, the value the cancel action writes.
     */
    private LinearLayout mLnShareApp;
    private TextView mTvMessage, mTvEmail, mTvFacebook, mTvTwitter, mTvEdit,
            mTvCopy, mTvCancel, mTvResume, mTvNeedMoreHelp, mTvLine, mTvWhatsApp;
    /**
     * Same object as mContext, kept with the Activity type because startActivityForResult, the
     * content resolver and the Holo confirm box need an Activity.
     */
    private Activity mMainActivity;
    private Context mContext;
    private IActionMyWant mIActionMyWant;
    private IFinishDialog mIFinishDialog;
    /**
     * Created lazily by the first show message and then reused, so repeated show messages never
     * stack loading dialogs.
     */
    private DialogLoading progressDialog;
    /**
     * Holds the current "no more help" confirm box so that a second tap replaces it instead of
     * opening another one.
     */
    private AlertDialog mAlertDialog;
    private Want mWant;
    private SharingHandler mSharingHandler;
    private HMBApplication mHMBApplication;
    /**
     * Holds the new suspended value chosen before the save, so the save callback can pass it to
     * onResumWant.
     */
    private boolean statusSuspend = false;
    /**
     * Sent to QuickWantActivity only as an intent extra; the request code actually given to
     * startActivityForResult is 93.
     */
    private int VALUE_REQUEST_CODE_CREATE_WANT = 1;
    /**
     * The no-argument Handler binds to the looper of the thread that builds this dialog, so the
     * background callbacks post here and the loading dialog changes on that thread. Message 0
     * shows the loader and message 1 hides it.
     */
    Handler handleUpdateDialog = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (progressDialog == null) {
                        progressDialog = new DialogLoading(mContext);
                    }
                    progressDialog.show();
                    // Touches outside the loader do not dismiss it, so it stays up until a message
                    // 1 arrives.
                    progressDialog.setCanceledOnTouchOutside(false);
                    break;
                case 1:
                    // Message 1 can arrive when no loader exists or after it was dismissed, for
                    // example on an early error; the guard turns that into a no-op.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Only stores its arguments; views, the sharing handler and the application instance are not
     * set up until onCreate, so clicks can be handled only after the dialog is shown.
     */
    public DialogMyWantDetailAction(Activity activity, Want want,
                                    IActionMyWant iActionMyWant, IFinishDialog iFinishDialog) {
        super(activity);
        mMainActivity = activity;
        mContext = activity;
        mWant = want;
        mIActionMyWant = iActionMyWant;
        mIFinishDialog = iFinishDialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; Android throws if content has
        // already been added.
        getWindow().requestFeature(1);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        setContentView(R.layout.dialog_sharemywant);
        // Applied after setContentView so the sheet spans the full width with wrapped height, and
        // the BOTTOM gravity below anchors it to the screen edge.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.BOTTOM);
        // Every share, edit and copy path uses these two objects, which is why they are created
        // here and not in the constructor.
        mSharingHandler = new SharingHandler(mContext);
        mHMBApplication = HMBApplication.getInstance();
        initLayout();
    }

    private void initLayout() {
        mLnShareApp = (LinearLayout) findViewById(R.id.lnShareApp);
        mTvMessage = (TextView) findViewById(R.id.tvMessage_shareMyWant);
        mTvEmail = (TextView) findViewById(R.id.tvEmail_shareMyWant);
        mTvFacebook = (TextView) findViewById(R.id.tvfacebook_shareMyWant);
        mTvTwitter = (TextView) findViewById(R.id.tvTwitter_shareMyWant);
        mTvEdit = (TextView) findViewById(R.id.tvEdit_shareMyWant);
        mTvCopy = (TextView) findViewById(R.id.tvCopy_shareMyWant);
        mTvCancel = (TextView) findViewById(R.id.tvCancelWant_shareMyWant);
        mTvResume = (TextView) findViewById(R.id.tvSupspend_shareMyWant);
        mTvNeedMoreHelp = (TextView) findViewById(R.id.tvNeedmoreHelp_shareMyWant);
        mTvLine = (TextView) findViewById(R.id.tvLine_shareMyWant);
        mTvWhatsApp = (TextView) findViewById(R.id.tvWhatsApp_shareMyWant);
        mTvLine.setOnClickListener(this);
        mTvWhatsApp.setOnClickListener(this);
        mTvMessage.setOnClickListener(this);
        mTvEmail.setOnClickListener(this);
        mTvFacebook.setOnClickListener(this);
        mTvTwitter.setOnClickListener(this);
        mTvEdit.setOnClickListener(this);
        mTvCopy.setOnClickListener(this);
        mTvCancel.setOnClickListener(this);
        mTvResume.setOnClickListener(this);
        // One view serves both directions of the toggle: a suspended want shows "resume", any
        // other want shows "suspend".
        if (mWant.isSuspended()) {
            mTvResume.setText(mContext.getResources().getString(R.string.resume));
        } else {
            mTvResume.setText(mContext.getResources().getString(R.string.supspend));
        }
        // Trace: status 4 with zero helps hides the share row, "no more help", cancel,
        // suspend/resume and edit; any other status with 2 helps hides only cancel, suspend/resume
        // and edit. Copy stays visible in every case.
        if (mWant.getStatus() == 4 || mWant.getHelpsNumber() > 0) {
            if (mWant.getStatus() == 4) {
                mLnShareApp.setVisibility(View.GONE);
                mTvNeedMoreHelp.setVisibility(View.GONE);
            }
            mTvCancel.setVisibility(View.GONE);
            mTvResume.setVisibility(View.GONE);
            mTvEdit.setVisibility(View.GONE);
        }
        // The listener is attached only while "no more help" is unset, so once it is set the item
        // stays visible but does nothing when tapped.
        if (!mWant.isNeedNoMorehelper()) {
            mTvNeedMoreHelp.setOnClickListener(this);
        }
        if (mWant.isNeedNoMorehelper()) {
            mTvNeedMoreHelp.setTextColor(Color.parseColor("#93a884"));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            // With no first photo the tap does nothing; otherwise the loaded bitmap comes back to
            // onBitmapSuccess with type 1.
            case R.id.tvMessage_shareMyWant: {
                if (mWant != null && mWant.getPhotoOne() != null) {
                    String url = mWant.getPhotoOne().getUrl();
                    BitmapUtils.loadBitmap(url, this, 1);
                }
                break;
            }
            case R.id.tvEmail_shareMyWant: {
                if (mWant != null && mWant.getPhotoOne() != null) {
                    String urlEmail = mWant.getPhotoOne().getUrl();
                    BitmapUtils.loadBitmap(urlEmail, this, 2);
                }
                break;
            }
            // The picture stays an empty string when there is no first photo, and the caption is
            // always empty. Passing true to createContentShareFacebook keeps the photo URL out of
            // the text, because it travels separately as the picture argument.
            case R.id.tvfacebook_shareMyWant: {
                String link = mContext
                        .getString(R.string.share_facebook_link);
                String picture = "";
                if (mWant != null && mWant.getPhotoOne() != null) {
                    picture = mWant.getPhotoOne().getUrl();
                }
                String caption = "", description;
                if (mWant != null && mWant.getTitle() != null) {
                    description = mWant.getTitle();
                }
                mSharingHandler.shareViaFacebook(mContext, link, caption,
                        createContentShareFacebook(true), picture);
                break;
            }
            case R.id.tvTwitter_shareMyWant: {
                // Built with isEmail true, so the text holds the formatted title line and the
                // share link but never the photo URL.
                final String linkShare = createContentShare(true);
                final Twitt_Sharing twitt = new Twitt_Sharing(mMainActivity,
                        "YOUR_TWITTER_CONSUMER_KEY",
                        "YOUR_TWITTER_CONSUMER_SECRET");

                // A want with no first photo is tweeted as text only.
                if (mWant.getPhotoOne() == null) {
                    twitt.shareToTwitter(linkShare, null);
                    dismiss();
                    break;
                }
                // The loader is shown before the photo bytes are fetched; every branch of the
                // callback below sends message 1 to hide it.
                handleUpdateDialog.sendEmptyMessage(0);
                mWant.getPhotoOne().getDataInBackground(new GetDataCallback() {
                    @Override
                    public void done(byte[] bytes, ParseException e) {
                        if (e == null) {
                            // The bytes are decoded and re-encoded as a JPEG at quality 100 into
                            // the fixed cache file "pic", so each share overwrites the file
                            // written by the one before.
                            Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0,
                                    bytes.length);
                            File cacheDir = mContext.getCacheDir();
                            File f = new File(cacheDir, "pic");
                            FileOutputStream out = null;
                            try {
                                out = new FileOutputStream(f);
                                bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                out.flush();
                                out.close();
                                // The loader is hidden before the tweet hand-off so it does not
                                // sit over the share screen, and the action sheet is dismissed
                                // only after a successful write.
                                handleUpdateDialog.sendEmptyMessage(1);
                                twitt.shareToTwitter(linkShare, f);
                                dismiss();
                            } catch (FileNotFoundException e1) {
                                e1.printStackTrace();
                                handleUpdateDialog.sendEmptyMessage(1);
                                Utils.showAlert(mContext, mContext.getString(R.string.error),
                                        e1.toString(), mContext.getString(R.string.title_ok));
                            } catch (IOException e1) {
                                e1.printStackTrace();
                                handleUpdateDialog.sendEmptyMessage(1);
                                Utils.showAlert(mContext, mContext.getString(R.string.error),
                                        e1.toString(), mContext.getString(R.string.title_ok));
                            } finally {
                                // This close covers the path where compress or flush throws before
                                // the explicit close in the try block.
                                if (out != null) {
                                    try {
                                        out.close();
                                    } catch (IOException e2) {
                                        e2.printStackTrace();
                                    }
                                }
                            }

                        } else {
                            // A failed fetch shows a network alert and leaves the action sheet
                            // open so the user can tap again.
                            handleUpdateDialog.sendEmptyMessage(1);
                            Utils.showAlert(mContext, mContext
                                            .getString(R.string.error),
                                    mContext
                                            .getString(R.string.connect_error_check_network),
                                    mContext.getString(R.string.title_ok));
                        }
                    }
                });
                break;
            }
            case R.id.tvLine_shareMyWant: {
                // The installed-app check comes before any photo load, so a missing app produces
                // an alert and no network work.
                if (Utils.appInstalled(mContext, "jp.naver.line.android")) {
                    if (mWant != null && mWant.getPhotoOne() != null) {
                        String urlWhatsApp = mWant.getPhotoOne().getUrl();
                        BitmapUtils.loadBitmap(urlWhatsApp, this, 3);
                    }
                } else {
                    Utils.showAlertDarkBackground(mContext, mContext.getString(R.string.error),
                            mContext
                                    .getString(R.string.line_not_installed),
                            mContext.getString(R.string.title_ok));
                }
                break;
            }
            case R.id.tvWhatsApp_shareMyWant: {
                if (Utils.appInstalled(mContext, "com.whatsapp")) {
                    if (mWant != null && mWant.getPhotoOne() != null) {
                        String urlWhatsApp = mWant.getPhotoOne().getUrl();
                        BitmapUtils.loadBitmap(urlWhatsApp, this, 4);
                    }
                } else {
                    Utils.showAlertDarkBackground(mContext, mContext.getString(R.string.error),
                            mContext
                                    .getString(R.string.whatsapp_not_installed),
                            mContext.getString(R.string.title_ok));
                }
                break;
            }
            // Order matters: doEditWant fills the shared state, the copy status is set to 3, and
            // the listener is handed to QuickWantActivity through a static setter, all before the
            // activity starts. No result is requested.
            case R.id.tvEdit_shareMyWant:
                doEditWant(mWant);
                mHMBApplication.setCopyStatus(3);
                Intent i = new Intent(mContext, QuickWantActivity.class);
                QuickWantActivity.setIActionMyWant(mIActionMyWant);
                mContext.startActivity(i);
                dismiss();
                break;
            // Copy uses copy status 2 and starts QuickWantActivity from the host activity with
            // request code 93, so the result reaches that activity's onActivityResult rather than
            // this dialog. The source want's object id goes along as "copyWantId".
            case R.id.tvCopy_shareMyWant:
                doCopyWant(mWant);
                mHMBApplication.setCopyStatus(2);
                Intent i1 = new Intent(mContext, QuickWantActivity.class);
                i1.putExtra("keyRequestCodeCreateWant", VALUE_REQUEST_CODE_CREATE_WANT);
                i1.putExtra("copyWantId", mWant.getObjectId());
                mMainActivity.startActivityForResult(i1, 93);
                dismiss();
                break;
            // Cancelling needs confirmation. "No" also closes the action sheet, while "Yes" closes
            // it at once, shows the loader and saves status 4 in the background.
            case R.id.tvCancelWant_shareMyWant: {
                android.app.AlertDialog.Builder builder = new AlertDialog.Builder(
                        mContext);
                builder.setTitle(
                        mContext.getString(R.string.confirmation))
                        .setMessage(
                                mContext.getString(R.string.cancel_want_content))
                        .setNegativeButton(mContext.getString(R.string.title_no),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dismiss();
                                    }
                                })
                        .setPositiveButton(mContext.getString(R.string.title_yes),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dismiss();
                                        handleUpdateDialog.sendEmptyMessage(0);
                                        mWant.put("status", 4);
                                        mWant.saveInBackground(new SaveCallback() {
                                            @Override
                                            public void done(com.parse.ParseException e) {
                                                // The loader is hidden first whatever the outcome. A
                                                // failed save shows the exception text and skips
                                                // onCancelWant, while a successful one reports to
                                                // the listener.
                                                handleUpdateDialog.sendEmptyMessage(1);
                                                if (e != null) {
                                                    Utils.showAlert(mContext, mContext.getResources().getString(R.string.error), e.toString(), mContext.getResources().getString(R.string.title_ok));
                                                } else {
                                                    mIActionMyWant.onCancelWant();
                                                    dismiss();
                                                }
                                            }
                                        });
                                    }
                                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();

                break;
            }
            // Suspend and resume save without confirmation. Trace: a suspended want gets
            // isSuspended false, statusSuspend becomes false, and a successful save calls
            // onResumWant(false).
            case R.id.tvSupspend_shareMyWant: {
                handleUpdateDialog.sendEmptyMessage(0);
                if (mWant.isSuspended()) {
                    mWant.put("isSuspended",
                            false);
                    statusSuspend = false;
                } else {
                    mWant.put("isSuspended",
                            true);
                    statusSuspend = true;
                }
                mWant.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(com.parse.ParseException e) {
                        handleUpdateDialog.sendEmptyMessage(1);
                        // On failure an alert shows the exception and the listener is not called;
                        // on success the sheet closes before the listener runs.
                        if (e != null) {
                            Utils.showAlert(mContext, mContext.getResources().getString(R.string.error), e.toString(), mContext.getResources().getString(R.string.title_ok));
                        } else {
                            dismiss();
                            mIActionMyWant.onResumWant(statusSuspend);
                        }
                    }
                });
                break;
            }
            case R.id.tvNeedmoreHelp_shareMyWant: {
                // Dismisses any confirm box still showing before a new one is built, so at most
                // one is on screen.
                if (mAlertDialog != null && mAlertDialog.isShowing()) {
                    mAlertDialog.dismiss();
                    mAlertDialog = null;
                }
                mAlertDialog = createConfirmBox(
                        mMainActivity.getString(R.string.title_confirmation),
                        mMainActivity.getString(R.string.no_need_more_help_content));
                mAlertDialog.show();
                break;
            }
        }
    }

    /**
     * Copies every editable field of the want into the shared application state that
     * QuickWantActivity reads. The "you tell me" flag is the inverse of the price-range flag: a
     * want with a price range gives false.
     */
    public void doEditWant(Want want) {
        mHMBApplication.setCurrency(Utils.wantToCurrency(want));
        mHMBApplication.setCountry(Utils.wantToCountry(want));
        mHMBApplication.setShippingMethod(Utils.wantToShippingMethod(want));
        mHMBApplication
                .setListCountrySelected(Utils.wantToListSuggestBuyFrom(want));
        mHMBApplication.setCategory(Utils.wantToCategory(want));
        mHMBApplication.setTitleQuickWant(want.getTitle());
        mHMBApplication.setDescription(want.getDescription());
        mHMBApplication.setYouTellMe(!want.isPriceRange());
        mHMBApplication.setStartFrom(want.getPriceFrom());
        mHMBApplication.setUpto(want.getPriceTo());
        mHMBApplication.setListURLWantPhoto(want.getWantPhoto());
        mHMBApplication.setCopyNumber(want.getCopiesNumber());
        // The time object goes to ApplicationStore rather than HMBApplication, so both singletons
        // must be filled before QuickWantActivity opens.
        ApplicationStore.getInstance().setTimeObject(
                Utils.wantToTimeObject(want));
    }

    /**
     * Unlike doEditWant, the copy takes ship-to and shipping method from saved preferences, with
     * string-resource defaults when a key is absent; the want itself is not modified. The rest of
     * the copy matches doEditWant.
     */
    public void doCopyWant(Want want) {
        // Preferences come from the private "MyPrefs" file. The contains check and the getString
        // default give the same fallback, so an absent key always yields the string resource.
        SharedPreferences sharedpreferences = mContext.getSharedPreferences(
                "MyPrefs", Context.MODE_PRIVATE);
        String shipTo;
        if (sharedpreferences.contains("shiptoKey_country")) {
            shipTo = sharedpreferences.getString(
                    "shiptoKey_country",
                    mContext.getString(R.string.hongkong));
        } else {
            shipTo = mContext.getString(R.string.hongkong);
        }
        String shippingMethod;
        if (sharedpreferences
                .contains("shipingmethodKey")) {
            shippingMethod = sharedpreferences.getString(
                    "shipingmethodKey",
                    mContext.getString(R.string.no_preference));
        } else {
            shippingMethod = mContext.getString(R.string.no_preference);
        }

        mHMBApplication.setCurrency(Utils.wantToCurrency(want));
        // Country and ShippingMethod are rebuilt from the saved strings with a true flag instead
        // of being read from the want.
        mHMBApplication.setCountry(new Country(shipTo, true));
        mHMBApplication.setShippingMethod(new ShippingMethod(shippingMethod, true));
        mHMBApplication
                .setListCountrySelected(Utils.wantToListSuggestBuyFrom(want));
        mHMBApplication.setCategory(Utils.wantToCategory(want));
        mHMBApplication.setTitleQuickWant(want.getTitle());
        mHMBApplication.setDescription(want.getDescription());
        mHMBApplication.setYouTellMe(!want.isPriceRange() ? true : false);
        mHMBApplication.setStartFrom(want.getPriceFrom());
        mHMBApplication.setUpto(want.getPriceTo());
        mHMBApplication.setListURLWantPhoto(want.getWantPhoto());
        mHMBApplication.setCopyNumber(want.getCopiesNumber());
        ApplicationStore.getInstance().setTimeObject(
                Utils.wantToTimeObject(want));
    }

    /**
     * The box cannot be closed by back or an outside touch, only by its buttons. The negative
     * button, labelled OK, calls onFinishDialog and then closes both the box and the action sheet;
     * the positive button, labelled cancel, closes only the box.
     */
    private AlertDialog createConfirmBox(String title, String content) {
        final AlertDialog alertDialog = new AlertDialog.Builder(mMainActivity,
                android.R.style.Theme_Holo_Panel).create();
        alertDialog.setCancelable(false);
        alertDialog.setTitle(title);
        alertDialog.setMessage(content);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                mMainActivity.getString(R.string.title_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mIFinishDialog.onFinishDialog();
                        alertDialog.dismiss();
                        dismiss();
                    }
                });
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                mMainActivity.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                    }
                });
        return alertDialog;
    }

    /**
     * When isEmail is false and the first photo has a URL, that URL comes first on its own line.
     * Every caller here passes true. Trace: a titled want gives the title formatted by the
     * share-title template, a newline, then the share link; a want with no title gives only the
     * link.
     */
    private String createContentShare(boolean isEmail) {
        StringBuilder stringBuilder = new StringBuilder();
        if (!isEmail && mWant.getPhotoOne() != null
                && mWant.getPhotoOne().getUrl() != null) {
            stringBuilder.append(mWant.getPhotoOne().getUrl());
            stringBuilder.append("\n");
        }
        if (mWant.getTitle() != null) {
            stringBuilder.append(String.format(
                    mMainActivity.getString(R.string.title_share_want_detail),
                    mWant.getTitle()));
            stringBuilder.append("\n");
        }
        stringBuilder.append(mMainActivity
                .getString(R.string.share_facebook_link));
        return stringBuilder.toString();
    }

    /**
     * Create content for share facebook
     */
    private String createContentShareFacebook(boolean isEmail) {
        StringBuilder stringBuilder = new StringBuilder();
        if (!isEmail && mWant.getPhotoOne() != null
                && mWant.getPhotoOne().getUrl() != null) {
            stringBuilder.append(mWant.getPhotoOne().getUrl());
            stringBuilder.append("\n");
        }
        if (mWant.getTitle() != null) {
            stringBuilder.append(String.format(
                    mMainActivity.getString(R.string.title_share_want_detail),
                    mWant.getTitle()));
            stringBuilder.append("\n");
        }
        return stringBuilder.toString();
    }

    @Override
    public void onBitmapSuccess(Bitmap bitmap, int type) {
        // The loader started by onLoadingBitmap is hidden first for every type code, including
        // codes that match no branch.
        handleUpdateDialog.sendEmptyMessage(1);
        if (type == 2) {
            // Email inserts the bitmap into MediaStore to get a content URI. If the insert returns
            // null, the email goes out as text only.
            String path = MediaStore.Images.Media.insertImage(
                    mMainActivity.getContentResolver(), bitmap,
                    "Attachment", null);
            if (path == null) {
                mSharingHandler.shareViaEmail("", "", createContentShare(true));
                return;
            }
            Uri uri = Uri.parse(path);
            mSharingHandler.shareViaEmailWithAttachment("", "",
                    createContentShare(true), uri);
        } else if (type == 1) {
            // For a message share a failed insert leaves uri null, and the intents below still
            // carry it as the stream extra.
            String path = MediaStore.Images.Media.insertImage(
                    mMainActivity.getContentResolver(), bitmap,
                    "Attachment", null);
            Uri uri = path != null ? Uri.parse(path) : null;

            try {
                // Try the stock MMS composer first
                android.content.Intent sendIntent = new android.content.Intent(
                        "android.intent.action.SEND");
                // The first attempt targets the stock MMS composer by explicit class. If that
                // activity is absent, ActivityNotFoundException leads to a generic ACTION_SEND
                // with the same body, stream and JPEG type.
                sendIntent.setClassName("com.android.mms",
                        "com.android.mms.ui.ComposeMessageActivity");
                sendIntent.putExtra("sms_body", createContentShare(true));
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                sendIntent.setType("image/jpeg");
                mContext.startActivity(sendIntent);
            } catch (ActivityNotFoundException e) {
                // Fall back to a generic send intent

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra("sms_body", createContentShare(true));
                intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
                intent.setType("image/jpeg");
                mContext.startActivity(intent);

            }

        } else if (type == 3) {
            try {
                String path = MediaStore.Images.Media.insertImage(
                        mMainActivity.getContentResolver(), bitmap,
                        "Attachment", null);

                Uri uri = path != null ? Uri.parse(path) : null;

                String contentString = createContentShare(true);
                String url = "line://msg/text/" + contentString;

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setAction(Intent.ACTION_SEND);
                intent.setPackage("jp.naver.line.android");
                intent.putExtra(android.content.Intent.EXTRA_TEXT,
                        contentString);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setType("text/plain");
                mContext.startActivity(intent);

            } catch (Exception e) {
                Utils.showAlertDarkBackground(mContext, mContext.getString(R.string.error),
                        mContext
                                .getString(R.string.line_not_installed),
                        mContext.getString(R.string.title_ok));
            }
        }
        else if (type == 4){
            try {
                String path = MediaStore.Images.Media.insertImage(
                        mMainActivity.getContentResolver(), bitmap,
                        "Attachment", null);

                Uri uri = path != null ? Uri.parse(path) : null;

                String contentString = createContentShare(true);
                String url = "whatsapp://send?text=" + contentString;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setAction(Intent.ACTION_SEND);
                intent.setPackage("com.whatsapp");
                intent.putExtra(android.content.Intent.EXTRA_TEXT,
                        contentString);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setType("image/jpeg");
                mContext.startActivity(intent);
            } catch (Exception e) {
                Utils.showAlertDarkBackground(mContext, mContext.getString(R.string.error),
                        mContext
                                .getString(R.string.whatsapp_not_installed),
                        mContext.getString(R.string.title_ok));
            }
        }

    }

    @Override
    public void onLoadingBitmap() {
        // Shows the loader; onBitmapSuccess and onLoadBitmapError each begin by sending message 1
        // to hide it.
        handleUpdateDialog.sendEmptyMessage(0);

    }

    @Override
    public void onLoadBitmapError() {
        handleUpdateDialog.sendEmptyMessage(1);
        // A failed bitmap load falls back to a text-only email for every type code, including the
        // message, Line and WhatsApp shares.
        mSharingHandler.shareViaEmail("", "", createContentShare(true));
    }


}
