/*
 * Builds the "Me" tab, which shows either a login button or the signed-in user's name and avatar,
 * and routes taps on its rows to sub-screens, the login screen, the quick-want screen, the terms
 * screen or a web browser. Login state is read from the application singleton's mHMBPref: a null
 * or empty object id means nobody is logged in. Every refresh of the login-dependent views goes
 * through message 0 on handleUpdate. That message is posted after the activity is created, after a
 * confirmed logout and after a successful login result. The action bar's log-out text and
 * quick-want button are created in setUserVisibleHint, so handleUpdate has to tolerate them being
 * absent.
 */
package io.fruitful.helpmebuy.ui.me;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.ui.BaseSherlockFragment;
import io.fruitful.helpmebuy.ui.HMBImageLoadingListener;
import io.fruitful.helpmebuy.ui.IBackFragment;
import io.fruitful.helpmebuy.ui.TermAndConditionActivity;
import io.fruitful.helpmebuy.ui.login.LoginActivity;
import io.fruitful.helpmebuy.ui.me.blocklist.BlockListFragment;
import io.fruitful.helpmebuy.ui.me.helpcenter.HelpCenterFragment;
import io.fruitful.helpmebuy.ui.me.payment.PaymentFragment;
import io.fruitful.helpmebuy.ui.me.preference.PreferenceFragment;
import io.fruitful.helpmebuy.ui.me.profile.MyProfileFragment;
import io.fruitful.helpmebuy.ui.me.shareapp.ShareAppFragment;
import io.fruitful.helpmebuy.ui.quickwant.QuickWantActivity;
import io.fruitful.helpmebuy.widgets.RoundedImageView;

/**
 * Serves as the single click listener for the rows wired in onCreateView and the action bar views
 * wired in setUserVisibleHint, and onClick dispatches on the view id.
 */
public final class MeFragment extends BaseSherlockFragment implements View.OnClickListener {

    /**
     * Used as the log tag in onActivityCreated.
     */
    private static final String KEY_CONTENT = "MeFragment:Content";
    private static final String TAG         = "MeFragment";

    /**
     * Static Factory pattern
     * 
     * @return
     */
    public static MeFragment newInstance() {
        MeFragment meFragment = new MeFragment();
        return meFragment;
    }

    private Button              mBtLoginNow;
    private ImageButton         mIbQuickWant;
    private LinearLayout        mLnMyProfile;
    private LinearLayout        mLnHelpCenter;
    private LinearLayout        mBlockListLinearLayout;
    private LinearLayout        mPreferencesLinearLayout;
    private LinearLayout        mLnPayment;
    private LinearLayout        mLnLoggedIn;
    private LinearLayout        mShareLinearLayout;
    private RelativeLayout      mLayoutHelpMeBuy;
    private RelativeLayout      mLayoutTerms;
    private RoundedImageView    mIvAvatar;
    private RelativeLayout      mRlLoading;
    private TextView            mTvUsername, mTvLogOut;
    private HMBApplication      mHMBApplication;

    /**
     * Sent to QuickWantActivity in the bundle under "keyRequestCodeCreateWant" when a logged-in
     * user taps the quick-want button.
     */
    private int VALUE_REQUEST_CODE_CREATE_WANT = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        /* ======================================================================= */
        /* ============== INIT INSTANCES ================== */
        /* ======================================================================= */
        mHMBApplication = HMBApplication.getInstance();
        // initControl runs from onCreate, before onCreateView, so nothing it does may touch the
        // views found later in onCreateView.
        initControl();
    }

    @Override
    protected void initControl() {
        super.initControl();

        /* ===================================================================== */
        /* ========================== GET ARGUMENTS FOR ================================= */
        /* ===================================================================== */

        getArguments();

        // The back handler forwards to the host activity's back press only when the fragment is
        // attached and the base class field mActivity is set, so a back event arriving after
        // detach is ignored.
        mIBackFragment = new IBackFragment() {

            @Override
            public void onBackFragment() {
                if (getActivity() != null) {
                    if (mActivity != null) {
                        mActivity.onBackPressed();
                    }
                }
            }

        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.layout_me_fragment, container,
                false);
        /* ======================================================================= */
        /* ======================= INIT CONTROLS ========================== */
        /* ======================================================================= */
        mRlLoading = (RelativeLayout) rootView.findViewById(R.id.rlLoading);
        mLayoutHelpMeBuy = (RelativeLayout) rootView
                .findViewById(R.id.layoutHelpMeBuy);
        mLayoutTerms = (RelativeLayout) rootView.findViewById(R.id.layoutTerms);
        mLnMyProfile = (LinearLayout) rootView.findViewById(R.id.lnMyProfile);
        mBlockListLinearLayout = (LinearLayout) rootView
                .findViewById(R.id.lnBlockList);
        mPreferencesLinearLayout = (LinearLayout) rootView
                .findViewById(R.id.lnPreference);
        mLnHelpCenter = (LinearLayout) rootView.findViewById(R.id.lnHelpCenter);
        mShareLinearLayout = (LinearLayout) rootView
                .findViewById(R.id.lnShareApp);
        mLnPayment = (LinearLayout) rootView.findViewById(R.id.lnPayment);
        mLnLoggedIn = (LinearLayout) rootView.findViewById(R.id.lnLoggedIn);
        mBtLoginNow = (Button) rootView.findViewById(R.id.btLoginNow);
        mIvAvatar = (RoundedImageView) rootView.findViewById(R.id.ivAvatar);
        mTvUsername = (TextView) rootView.findViewById(R.id.tvUsername);
        /* ======================================================================= */
        /* ======================= INIT EVENTS OF CONTROLS ========================= */
        /* ======================================================================= */
        mLayoutHelpMeBuy.setOnClickListener(this);
        mLayoutTerms.setOnClickListener(this);
        mLnMyProfile.setOnClickListener(this);
        mBlockListLinearLayout.setOnClickListener(this);
        mPreferencesLinearLayout.setOnClickListener(this);
        mLnHelpCenter.setOnClickListener(this);
        mShareLinearLayout.setOnClickListener(this);
        mLnPayment.setOnClickListener(this);
        // The log-out text and quick-want button are not in this layout; they belong to the action
        // bar view and get this listener in setUserVisibleHint.
        mBtLoginNow.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i(KEY_CONTENT, "onActivityCreated");
        // Posting message 0 instead of updating inline defers the refresh to a later pass of the
        // handler's looper, after this lifecycle callback returns; by then the views from
        // onCreateView exist.
        handleUpdate.sendEmptyMessage(0);
    }

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that
     * constructs the fragment. Message 0 dereferences mBtLoginNow, mLnLoggedIn, mTvUsername and
     * mIvAvatar, so it needs onCreateView to have run first; any other code does nothing but reach
     * super.handleMessage.
     */
    Handler handleUpdate = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                // When the fragment is detached the message is dropped by the early return, which
                // also skips super.handleMessage.
                if (getActivity() != null) {
                    // Logged in means mHMBPref exists and its object id is neither null nor empty;
                    // onClick repeats this same test before opening any member screen.
                    if (HMBApplication.getInstance().mHMBPref != null
                            && HMBApplication.getInstance().mHMBPref
                                    .getObjectIdUser() != null
                            && !""
                                    .equals(HMBApplication.getInstance().mHMBPref
                                            .getObjectIdUser())) {
                        mBtLoginNow.setVisibility(View.GONE);
                        mLnLoggedIn.setVisibility(View.VISIBLE);
                        String strProfilePictureUrl = null;
                        String strDisplayName = null;
                        // The name falls back from display name to username. For example, display
                        // name "" and username "ann" shows "ann". If both are empty, mTvUsername
                        // keeps whatever text it had before.
                        if (HMBApplication.getInstance().mHMBPref
                                .getDisplayNameUser() != null
                                && !""
                                        .equals(HMBApplication
                                                .getInstance()
                                                .mHMBPref.getDisplayNameUser())) {
                            strDisplayName = HMBApplication.getInstance()
                                    .mHMBPref.getDisplayNameUser();
                            mTvUsername.setText(strDisplayName);
                        } else if (HMBApplication.getInstance().mHMBPref
                                .getUsername() != null
                                && !""
                                        .equals(HMBApplication.getInstance()
                                                .mHMBPref.getUsername())) {
                            strDisplayName = HMBApplication.getInstance().mHMBPref
                                    .getUsername();
                            mTvUsername.setText(strDisplayName);
                        }

                        // The avatar is requested only for a non-empty URL. Otherwise the image
                        // view shows the placeholder.
                        if (HMBApplication.getInstance().mHMBPref
                                .getProfilePictureUser() != null
                                && !""
                                        .equals(HMBApplication
                                                .getInstance()
                                                .mHMBPref
                                                .getProfilePictureUser())) {
                            strProfilePictureUrl = HMBApplication.getInstance().mHMBPref
                                    .getProfilePictureUser();
                            // The image loader fills mIvAvatar asynchronously. Its listener gets
                            // the same placeholder drawable that the else branch sets directly.
                            HMBApplication
                                    .getImageLoader()
                                    .displayImage(
                                            strProfilePictureUrl,
                                            mIvAvatar,
                                            new HMBImageLoadingListener(
                                                    R.drawable.male_placeholder));
                        } else {
                            mIvAvatar.setImageResource(R.drawable.male_placeholder);
                        }

                        // mTvLogOut stays null until setUserVisibleHint(true) has inflated the
                        // action bar, so the check skips it on a refresh that comes first.
                        if (mTvLogOut != null) {
                            mTvLogOut.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // In the logged-out branch the name and avatar are hidden but not cleared,
                        // so they still hold the last user's values until the next logged-in
                        // refresh.
                        mLnLoggedIn.setVisibility(View.GONE);
                        mBtLoginNow.setVisibility(View.VISIBLE);
                        if (mTvLogOut != null) {
                            mTvLogOut.setVisibility(View.GONE);
                        }
                    }
                } else {
                    return;
                }

                break;
            default:
                break;
            }
            // Reached for message 0 only while attached, and for every other code.
            super.handleMessage(msg);
        }
    };

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Each time the page becomes visible, a fresh action bar view replaces the previous custom
        // view, so mTvLogOut and mIbQuickWant always refer to the bar now on screen. This relies
        // on mActivity and mActionBar being set whenever the hint turns true.
        if (isVisibleToUser) {
            View actionBarView = mActivity.getLayoutInflater().inflate(
                    R.layout.layout_actionbar_me, null);
            mActionBar.setCustomView(actionBarView);
            // show the custom view only
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            // Until the next message 0, the log-out text keeps the visibility set in the action
            // bar layout, not the current login state.
            mTvLogOut = (TextView) actionBarView.findViewById(R.id.tvLogout);
            mIbQuickWant = (ImageButton) actionBarView
                    .findViewById(R.id.ibQuickWant);
            mTvLogOut.setOnClickListener(this);
            mIbQuickWant.setOnClickListener(this);
        }
    }

    /**
     * Shows the full-screen loading overlay found in onCreateView; finishLoading hides it again.
     */
    private void startLoading() {
        mRlLoading.setVisibility(View.VISIBLE);
    }

    private void finishLoading() {
        mRlLoading.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.lnShareApp:
            // Member rows share one gate. If mHMBPref is null the tap does nothing. If the object
            // id is null or empty, LoginActivity starts with request code 92, whose OK result
            // onActivityResult turns into a refresh. Otherwise the sub-fragment is handed to
            // mIChangePositionPage.onSwitchToPage with page 3.
            if (HMBApplication.getInstance().mHMBPref != null) {
                if (HMBApplication.getInstance() == null
                        || HMBApplication.getInstance().mHMBPref
                                .getObjectIdUser() == null
                        || ""
                                .equals(HMBApplication.getInstance().mHMBPref
                                        .getObjectIdUser())) {
                    gotoActivityForResult(mActivity, LoginActivity.class, 92);
                } else {
                    BaseSherlockFragment fragment = new ShareAppFragment();
                    mIChangePositionPage.onSwitchToPage(
                            fragment, 3);
                }
            }
            break;
        case R.id.ibQuickWant:
            // Checks the application, then mHMBPref, then the object id. A logged-in user goes to
            // QuickWantActivity with request code 93 and the create-want bundle; anyone else goes
            // to login with 92.
            if (HMBApplication.getInstance() != null
                    && HMBApplication.getInstance().mHMBPref != null
                    && HMBApplication.getInstance().mHMBPref.getObjectIdUser() != null
                    && !""
                            .equals(HMBApplication.getInstance().mHMBPref
                                    .getObjectIdUser())) {
                Bundle bundle = new Bundle();
                bundle.putInt("keyRequestCodeCreateWant",
                        VALUE_REQUEST_CODE_CREATE_WANT);
                gotoActivityForResultActivity(mActivity,
                        QuickWantActivity.class, bundle, 93);
            } else {
                gotoActivityForResult(mActivity, LoginActivity.class, 92);
            }
            break;
        case R.id.tvLogout:
            // Logout needs confirmation; the negative button only cancels the dialog and changes
            // nothing.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
            alertDialog.setTitle(getResources().getString(R.string.confirmation));
            alertDialog.setIcon(R.drawable.ic_app_image);
            alertDialog.setMessage(getResources().getString(
                    R.string.title_logout_application));
            alertDialog.setNegativeButton(
                    getResources().getString(R.string.title_no),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            alertDialog.setPositiveButton(
                    getResources().getString(R.string.title_yes),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // On confirmation the account is cleared through the application,
                            // "broadcastLoginLogout" is sent so registered receivers can react,
                            // and message 0 switches this screen to the logged-out layout.
                            // getActivity must be non-null at the moment of the tap.
                            dialog.cancel();
                            mHMBApplication.logoutAccountUser();
                            Intent intentBroadcast = new Intent(
                                    "broadcastLoginLogout");
                            getActivity().sendBroadcast(intentBroadcast);
                            handleUpdate.sendEmptyMessage(0);
                        }
                    });
            alertDialog.show();
            break;
        case R.id.btLoginNow: {
            // There is no else branch: the button is hidden while logged in, so a logged-in tap
            // does nothing.
            if (HMBApplication.getInstance().mHMBPref != null) {
                if (HMBApplication.getInstance() == null
                        || HMBApplication.getInstance().mHMBPref
                                .getObjectIdUser() == null
                        || ""
                                .equals(HMBApplication.getInstance().mHMBPref
                                        .getObjectIdUser())) {
                    gotoActivityForResult(mActivity, LoginActivity.class, 92);
                }
            }
        }
            break;
        // Same login gate as the share row, opening MyProfileFragment.
        case R.id.lnMyProfile:
            if (HMBApplication.getInstance().mHMBPref != null) {
                if (HMBApplication.getInstance() == null
                        || HMBApplication.getInstance().mHMBPref
                                .getObjectIdUser() == null
                        || ""
                                .equals(HMBApplication.getInstance().mHMBPref
                                        .getObjectIdUser())) {
                    gotoActivityForResult(mActivity, LoginActivity.class, 92);
                } else {
                    BaseSherlockFragment fragment = new MyProfileFragment();
                    mIChangePositionPage.onSwitchToPage(
                            fragment, 3);
                }
            }
            break;
        // Same login gate, opening PaymentFragment.
        case R.id.lnPayment:
            if (HMBApplication.getInstance().mHMBPref != null) {
                if (HMBApplication.getInstance() == null
                        || HMBApplication.getInstance().mHMBPref
                                .getObjectIdUser() == null
                        || ""
                                .equals(HMBApplication.getInstance().mHMBPref
                                        .getObjectIdUser())) {
                    gotoActivityForResult(mActivity, LoginActivity.class, 92);
                } else {
                    BaseSherlockFragment fragment = new PaymentFragment();
                    mIChangePositionPage.onSwitchToPage(
                            fragment, 3);
                }
            }
            break;
        // Same login gate, opening PreferenceFragment.
        case R.id.lnPreference:
            if (HMBApplication.getInstance().mHMBPref != null) {
                if (HMBApplication.getInstance() == null
                        || HMBApplication.getInstance().mHMBPref
                                .getObjectIdUser() == null
                        || ""
                                .equals(HMBApplication.getInstance().mHMBPref
                                        .getObjectIdUser())) {
                    gotoActivityForResult(mActivity, LoginActivity.class, 92);
                } else {
                    BaseSherlockFragment fragment = new PreferenceFragment();
                    mIChangePositionPage.onSwitchToPage(
                            fragment, 3);
                }
            }
            break;
        // Same login gate, opening BlockListFragment.
        case R.id.lnBlockList:
            if (HMBApplication.getInstance().mHMBPref != null) {
                if (HMBApplication.getInstance() == null
                        || HMBApplication.getInstance().mHMBPref
                                .getObjectIdUser() == null
                        || ""
                                .equals(HMBApplication.getInstance().mHMBPref
                                        .getObjectIdUser())) {
                    gotoActivityForResult(mActivity, LoginActivity.class, 92);
                } else {
                    BaseSherlockFragment fragment = new BlockListFragment();
                    mIChangePositionPage.onSwitchToPage(
                            fragment, 3);
                }
            }
            break;
        // Same login gate, opening HelpCenterFragment.
        case R.id.lnHelpCenter:
            if (HMBApplication.getInstance().mHMBPref != null) {
                if (HMBApplication.getInstance() == null
                        || HMBApplication.getInstance().mHMBPref
                                .getObjectIdUser() == null
                        || ""
                                .equals(HMBApplication.getInstance().mHMBPref
                                        .getObjectIdUser())) {
                    gotoActivityForResult(mActivity, LoginActivity.class, 92);
                } else {
                    BaseSherlockFragment fragment = new HelpCenterFragment();
                    mIChangePositionPage.onSwitchToPage(
                            fragment, 3);
                }
            }
            break;
        // These two rows open without any login check.
        case R.id.layoutHelpMeBuy: {
            goHelpMyBuyLink();
        }
            break;
        case R.id.layoutTerms: {
            goTermAndCondition();
        }
            break;
        default:
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        getActivity();
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case 92: {
                Intent intentBroadcast = new Intent(
                        "broadcastLoginLogout");
                getActivity().sendBroadcast(intentBroadcast);
                handleUpdate.sendEmptyMessage(0);
                break;
            }
            default:
                break;
            }

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Opens the terms and conditions screen.
     */
    protected void goTermAndCondition() {
        // Starts the terms screen through the base class helper, with no extras and no result
        // expected.
        gotoActivity(mActivity, TermAndConditionActivity.class);
    }

    protected void goHelpMyBuyLink() {
        // An ACTION_VIEW intent with an http Uri goes to whichever app handles web links.
        // startActivity throws ActivityNotFoundException if no such app is installed.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.storefront.example"));
        startActivity(browserIntent);
    }

    /**
     * On a failed load, or a completed load with a null bitmap, this listener sets the
     * avatar_hover drawable. Started and cancelled events do nothing. The view is cast to
     * ImageView, so it must only be given image views.
     */
    private ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {

        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }

        @Override
        public void onLoadingFailed(String imageUri, View view,
                FailReason failReason) {
            if (view != null)
                ((ImageView) view).setImageResource(R.drawable.avatar_hover);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view,
                Bitmap loadedImage) {
            if (view != null) {
                if (loadedImage != null) {
                    ((ImageView) view).setImageBitmap(loadedImage);
                } else {
                    ((ImageView) view).setImageResource(R.drawable.avatar_hover);
                }
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }
    };
}
