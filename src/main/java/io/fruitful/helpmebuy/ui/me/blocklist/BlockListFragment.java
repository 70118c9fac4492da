/*
 * Shows the signed-in user's blocked helpers in a list, or an empty-state image when there are
 * none. On view creation it queries the user's BlockedHelper records and then starts one
 * UserProfile lookup per record. AdapterBlockList is built only once every lookup has returned a
 * profile. The fragment serves as the adapter's IUpdateLoading: show and dismiss requests become
 * messages 0 and 1 on a Handler that owns a single DialogLoading. When the page becomes visible,
 * the fragment sets up a custom action bar with back navigation to MeFragment and a quick-want
 * button.
 */
package io.fruitful.helpmebuy.ui.me.blocklist;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.BlockedHelper;
import io.fruitful.helpmebuy.model.ChatMessage;
import io.fruitful.helpmebuy.model.Help;
import io.fruitful.helpmebuy.model.UserProfile;
import io.fruitful.helpmebuy.ui.BaseSherlockFragment;
import io.fruitful.helpmebuy.ui.IBackFragment;
import io.fruitful.helpmebuy.ui.IChangeActionBar;
import io.fruitful.helpmebuy.ui.ISwitchFragment;
import io.fruitful.helpmebuy.ui.login.LoginActivity;
import io.fruitful.helpmebuy.ui.me.MeFragment;
import io.fruitful.helpmebuy.ui.quickwant.QuickWantActivity;
import io.fruitful.helpmebuy.utils.DialogLoading;
import io.fruitful.helpmebuy.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own IUpdateLoading, so the adapter and its tasks can drive this fragment's dialog
 * and report updated helps.
 */
public final class BlockListFragment extends BaseSherlockFragment implements View.OnClickListener, IUpdateLoading {

    private static final String KEY_CONTENT = "BlockListFragment:Content";
    private static final String TAG = "BlockListFragment";
    private RelativeLayout mRlLoading;
    private ISwitchFragment mISwitchFragment;
    private ListView mBlockListListView;
    private ImageView mImageView;
    private ArrayList<BlockedHelper> mListBlockerHelper;
    private AdapterBlockList mAdapterBlockList;
    /**
     * Filled by the profile callbacks and handed to the adapter as its backing list.
     */
    private ArrayList<UserProfile> mListUserProfile;
    /**
     * mCount is the number of BlockedHelper records, and mProfilesFound counts profile lookups that returned
     * a profile. The list is shown when the two match.
     */
    private int mCount = 0;
    private int mProfilesFound = 0;
    private IUpdateLoading mIUpdateLoading;
    /**
     * Created by the first show message and reused after that.
     */
    private DialogLoading progressDialog;

    public static BlockListFragment newInstance() {
        return new BlockListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored in a field so the anonymous callbacks in onCreateView can pass this fragment to
        // the adapter.
        mIUpdateLoading = this;
        setHasOptionsMenu(true);
        initControl();
    }

    @Override
    protected void initControl() {
        super.initControl();

        mIChangeActionBar = new IChangeActionBar() {
            @Override
            public void onChangeActionBar() {
                // Skipped while the preferences, the action bar or its custom view are missing.
                if (HMBApplication.getInstance().mHMBPref != null && mActionBar != null && mActionBar.getCustomView() != null) {
                    TextView tvTitle = (TextView) mActionBar.getCustomView().findViewById(R.id.tvTitle);
                    tvTitle.setText(HMBApplication.getInstance().mHMBPref.getTitleActionBar());
                }
            }
        };

        mIBackFragment = new IBackFragment() {
            @Override
            public void onBackFragment() {
                backToFragmentPrevious();
            }
        };
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_blocklist, container, false);
        mBlockListListView = (ListView) rootView.findViewById(R.id.blockListView_layoutBlock);
        mImageView = (ImageView) rootView.findViewById(R.id.noBlockImageView_layoutBlock);

        // Precondition: a Parse user is signed in, since getCurrentUser is dereferenced here and
        // in the query below without a check.
        Log.i(TAG, ParseUser.getCurrentUser().getObjectId() + "");

        final ParseQuery<BlockedHelper> queryBlockedHelper = BlockedHelper.getQuery();
        queryBlockedHelper.whereEqualTo("wanterId", ParseUser.getCurrentUser().getObjectId());
        // Shows loading before the query; the branches below dismiss it by sending message 1.
        handleUpdateDialog.sendEmptyMessage(0);
        queryBlockedHelper.findInBackground(new FindCallback<BlockedHelper>() {
            @Override
            public void done(List<BlockedHelper> blockedHelpers, ParseException e) {
                if (e == null) {
                    if (blockedHelpers != null) {
                        // Copied into a new list; its size becomes the target the profile
                        // callbacks count up to.
                        mListBlockerHelper = new ArrayList<BlockedHelper>(blockedHelpers);
                        mCount = mListBlockerHelper.size();
                        // Reset so that counts from an earlier onCreateView run for this fragment
                        // do not carry over.
                        mProfilesFound = 0;
                        if (mCount == 0) {
                            handleUpdateDialog.sendEmptyMessage(1);
                            mBlockListListView.setVisibility(View.GONE);
                            mImageView.setVisibility(View.VISIBLE);
                        } else {
                            mListUserProfile = new ArrayList<>();
                            Log.i("mListBlockerHelperObj size", mListBlockerHelper.size() + "");
                            // All lookups are in flight at once. Parse delivers callbacks on the
                            // main thread, so mProfilesFound is updated from one thread. Profiles are
                            // appended in arrival order, not record order.
                            for (final BlockedHelper blockedHelper : mListBlockerHelper) {
                                // Matches the profile whose userId equals the blocked helper's ID.
                                ParseQuery<UserProfile> queryUserProfile = UserProfile.getQuery();
                                queryUserProfile.whereEqualTo("userId", blockedHelper.getHelperId());
                                queryUserProfile.getFirstInBackground(new GetCallback<UserProfile>() {
                                    @Override
                                    public void done(UserProfile userProfile, ParseException e) {
                                        if (e == null) {
                                            // mProfilesFound is not advanced for a missing profile, so the
                                            // count check below cannot reach mCount.
                                            if (userProfile == null) {
                                                handleUpdateDialog.sendEmptyMessage(1);
                                            } else {
                                                // Example: with 3 records, the adapter is built only
                                                // on the third successful callback, when mCount and
                                                // mProfilesFound are both 3.
                                                mProfilesFound += 1;
                                                if (userProfile.getProfilePicture() != null) {
                                                    // The picture file's URL is copied into the string
                                                    // field, because the adapter loads avatars from
                                                    // getProfilePictureString.
                                                    userProfile.setProfilePictureString(userProfile.getProfilePicture().getUrl());
                                                }
                                                // The list is dropped once a profile lookup has failed
                                                if (mListUserProfile != null) {
                                                    mListUserProfile.add(userProfile);
                                                }
                                                if (mListUserProfile != null && mCount == mProfilesFound && mProfilesFound > 0) {
                                                    // The adapter keeps mListUserProfile itself, so
                                                    // unblocking a row also removes it from this field.
                                                    mAdapterBlockList = new AdapterBlockList(mActivity, mIUpdateLoading, mListUserProfile, HMBApplication.getImageLoader());
                                                    mBlockListListView.setAdapter(mAdapterBlockList);
                                                    mBlockListListView.setVisibility(View.VISIBLE);
                                                    mImageView.setVisibility(View.GONE);
                                                    handleUpdateDialog.sendEmptyMessage(1);
                                                }
                                            }
                                        } else {
                                            // Any failed lookup shows the exception text. It also
                                            // clears the list, so later successful callbacks can
                                            // no longer build the adapter.
                                            Utils.showAlert(mActivity, "Error", e.toString(), "OK");
                                            handleUpdateDialog.sendEmptyMessage(1);
                                            if (mListUserProfile != null) {
                                                mListUserProfile = null;
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                } else {
                    // The BlockedHelper query failed; the list and the empty image keep their
                    // layout visibility.
                    handleUpdateDialog.sendEmptyMessage(1);
                    Utils.showAlert(mActivity, "Error", e.toString(), "OK");
                }
            }
        });
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i(KEY_CONTENT, "onActivityCreated");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Inflates a fresh action bar view each time the page becomes visible, replacing any
            // earlier custom view.
            LayoutInflater inflater = mActivity.getLayoutInflater();
            View actionBarView = inflater.inflate(R.layout.layout_actionbar_blocklist, null);
            mActionBar.setCustomView(actionBarView);

            // show custom view only
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            if (HMBApplication.getInstance().mHMBPref != null && mActionBar != null) {
                ImageButton ibQuickWant = (ImageButton) actionBarView.findViewById(R.id.ibQuickWant);
                // Both buttons are handled by onClick, and they get listeners only when
                // preferences exist.
                ibQuickWant.setOnClickListener(this);

                actionBarView.findViewById(R.id.ibArrowBack).setOnClickListener(this);
            }
        }

    }

    private void startLoading() {
        mRlLoading.setVisibility(View.VISIBLE);
    }

    private void finishLoading() {
        mRlLoading.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ibArrowBack:
                if (getActivity() != null) {
                    backToFragmentPrevious();
                }
                break;
            case R.id.ibQuickWant:
                if (HMBApplication.getInstance().mHMBPref != null) {
                    // A stored, non-empty user ID opens QuickWantActivity; otherwise login is
                    // started with request code 92.
                    if (HMBApplication.getInstance() != null && HMBApplication.getInstance().mHMBPref.getObjectIdUser() != null && !"".equals(HMBApplication.getInstance().mHMBPref.getObjectIdUser())) {
                        gotoActivity(mActivity, QuickWantActivity.class);
                    } else {
                        gotoActivityForResult(mActivity, LoginActivity.class, 92);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void backToFragmentPrevious() {
        MeFragment meFragment = MeFragment.newInstance();
        // Replaces this page with a new MeFragment, passing 3 as the page.
        mIChangePositionPage.onSwitchToPage(meFragment, 3);
    }

    @Override
    public void onShowLoading() {
        // Queued on the Handler rather than showing the dialog directly, so the dialog is shown on
        // the Handler's thread even when the call comes from a task or callback.
        handleUpdateDialog.sendEmptyMessage(0);
    }

    @Override
    public void onDismissLoading() {
        // Queued the same way as onShowLoading; a dismiss with no dialog showing does nothing.
        handleUpdateDialog.sendEmptyMessage(1);
    }

    @Override
    public void onUpdateHelp(Help help, ChatMessage chatMessage) {
        // The help is stored even when chatMessage is null. The message is forwarded only when the
        // host activity supplied an ISwitchFragment and the save succeeded.
        HMBApplication.getInstance().setHelpMyWant(help);
        if (mISwitchFragment != null && chatMessage != null) {
            mISwitchFragment.onUpdateMessage(chatMessage);
        }
    }

    /**
     * A Handler built with no Looper uses the looper of the thread that creates this fragment.
     * Message 0 shows the dialog, 1 dismisses it if it is showing, and other values are ignored.
     */
    Handler handleUpdateDialog = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // A single dialog is reused, so repeated show messages never stack dialogs.
                    if (progressDialog == null) {
                        progressDialog = new DialogLoading(mActivity);

                    }
                    progressDialog.show();
                    progressDialog.setCanceledOnTouchOutside(false);
                    break;

                case 1:
                    // The isShowing check makes extra dismiss messages harmless.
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

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement ISwitchFragment, or this cast throws
        // ClassCastException.
        mISwitchFragment = (ISwitchFragment) activity;
    }
}
