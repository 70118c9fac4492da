/*
 * Runs the helper's side of one help chat: it lists the messages of the current help, sends text,
 * photo and status messages, and starts the deal actions from the same screen. The current Help
 * comes from the application object and the launch arguments in initControl. onCreate first lists
 * the messages pinned in the local datastore, then, when online, replaces them with the server
 * copy and pins those. Each send saves a ChatMessage, updates counters through QueryUtils, pushes
 * through ChatUtils or a cloud function, and appends the saved message to the shared list. Status
 * actions change the help status first, save it and put the old value back if the save fails,
 * while background tasks and Parse callbacks update the list, overlays and buttons by posting
 * codes to three Handlers.
 */
package io.fruitful.helpmebuy.ui.myhelp.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.ChatMessage;
import io.fruitful.helpmebuy.model.Help;
import io.fruitful.helpmebuy.model.PurchaseOrder;
import io.fruitful.helpmebuy.model.UserProfile;
import io.fruitful.helpmebuy.model.Want;
import io.fruitful.helpmebuy.ui.BaseSherlockFragment;
import io.fruitful.helpmebuy.ui.IActionSendMessage;
import io.fruitful.helpmebuy.ui.IBackFragment;
import io.fruitful.helpmebuy.ui.IChangeFragmentClickItem;
import io.fruitful.helpmebuy.ui.IChangeStateMessage;
import io.fruitful.helpmebuy.ui.ISwitchFragment;
import io.fruitful.helpmebuy.ui.discover.OtherUserProfileFragment;
import io.fruitful.helpmebuy.ui.myhelp.DetailMyHelpFragment;
import io.fruitful.helpmebuy.ui.myhelp.MyHelpFragment;
import io.fruitful.helpmebuy.ui.myhelp.placeorder.DetailPurchaseOderMyHelpFragment;
import io.fruitful.helpmebuy.ui.mywant.chat.ChatMessageAdapter;
import io.fruitful.helpmebuy.ui.mywant.chat.ImageDialogFragment;
import io.fruitful.helpmebuy.ui.mywant.chat.KindOfMessageDialogFragment;
import io.fruitful.helpmebuy.ui.mywant.chat.NegotiateFragment;
import io.fruitful.helpmebuy.ui.mywant.userrating.UserRatingFragment;
import io.fruitful.helpmebuy.ui.quickwant.takephoto.CropPhotoActivity;
import io.fruitful.helpmebuy.ui.tooltip.TooltipFragment;
import io.fruitful.helpmebuy.utils.ChatUtils;
import io.fruitful.helpmebuy.utils.DialogLoading;
import io.fruitful.helpmebuy.utils.FileUtils;
import io.fruitful.helpmebuy.utils.HMBNetworkUtils;
import io.fruitful.helpmebuy.utils.InternalStorageProvider;
import io.fruitful.helpmebuy.utils.KBitmapFactory;
import io.fruitful.helpmebuy.utils.QueryUtils;
import io.fruitful.helpmebuy.utils.StringUtils;
import io.fruitful.helpmebuy.utils.TextUtils;
import io.fruitful.helpmebuy.utils.TimeUtils;
import io.fruitful.helpmebuy.utils.Utils;
import io.fruitful.helpmebuy.widgets.ClickSpan;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The list and input views come from onCreateView, but the title, action sheet button and progress
 * bar come from the custom action bar view inflated in setUserVisibleHint, so those three stay
 * null until the page first becomes visible. Fields such as mHelp, mChatMessageArrayList and
 * mChatMessageAdapter are not declared here and are inherited; the adapter is built over the same
 * list object this class appends to.
 */
public final class MyHelpChatFragment extends BaseSherlockFragment implements View.OnClickListener, IActionSendMessage,
        IActionChatMyHelp, IChangeFragmentClickItem {
    /**
     * Fixed to false, so every showUIStatus call in this class takes the non-wanter branch of each
     * perspective check, and ChatMessageTask passes false to QueryUtils.queryNumberBatches.
     */
    private final  boolean mIsWanterPerspective = false;
    private static final String TAG = "MyHelpChatFragment";
    private static final String KEY_CONTENT = TAG + ":Content";
    private EditText mEtChat;
    private EditText mEtEmail;
    private EditText mEtEmailConfirm;
    private ImageButton mIbChat;
    private ImageButton mIbAddChat;
    private LinearLayout mLnStatusOrder;
    private ListView mLvChat;
    /**
     * Self reference that handleUpdate hands to the adapter constructor, because inside the
     * anonymous Handler the word this names the Handler, not the fragment.
     */
    private MyHelpChatFragment mMyHelpChatFragment;
    private RelativeLayout mRlActionSheetChat;
    private ProgressBar mPbLoading;
    private TextView mTvTitle;
    private RelativeLayout mRlLoading;
    private TextView mTvCancelAdd;
    private TextView mTvDoneAdd;
    /**
     * Latest text send task; a new tap on send replaces it, see the ibChat case in onClick.
     */
    private SendChatMessageTextTask mSendChatMessageTask;
    private int tooltipShowing;
    private TooltipFragment mTooltipFragment;
    /**
     * Image file shared by the camera capture, the gallery copy and the crop step. Its path is
     * saved in onSaveInstanceState and read back in onCreate, so a result that arrives after the
     * activity was recreated still finds the file.
     */
    protected File mFile;
    protected AlertDialog.Builder mAlertDialogPicturesOption;
    /**
     * Key chosen when a picture dialog button is tapped; it names the cached bitmap in
     * KBitmapFactory and the uploaded ParseFile. It is saved with the instance state like mFile.
     */
    private String mPhotoKey;
    private ArrayList<Help> mHelpArrayList;
    private ChatMessageTask mChatMessageTask;
    private ChatMessageTaskFromLocalDataStore mChatMessageTaskFromLocalDataStore;
    private AlertDialog mAlertDialog;
    /**
     * Counts returned by QueryUtils.queryNumberBatches during the server load and handed to the
     * host activity by handleUpdate code 9.
     */
    private int[] mNumberBatches;
    /**
     * Newest purchase order of this help, set by onAcceptDeal just before the account dialog
     * opens; the dialog reads its fee and currency from it.
     */
    private PurchaseOrder mPurcharOrder;
    private AlertDialog mAlertDialogAdd;
    private AlertDialog mAlertDialogError;
    /**
     * Receiving address copied from the dialog in onClick; the addAccount callbacks read it later,
     * so it must be set before addAccount runs.
     */
    private String mEmail;
    private String mEmailConfirm;
    private LinearLayout mLnStatusSuspendedAnd;
    private TextView mTvStatusPurchaseOrder;
    private DialogLoading progressDialog;
    private LinearLayout mLnRate;
    private ISwitchFragment mISwitchFragment;
    /**
     * Page counters passed on to the profile screen by onClickItemChangeFragment.
     */
    private int mCurrentPageChat = 0;
    private int mCurrentPageConfirm = 0;
    private int mCurrentPageCompleted = 0;
    private int mPositionHelp;
    /**
     * Where the screen was opened from; backToFragmentPrevious routes on it. It is read from the
     * startFrom argument, set to VALUE_FROM_SEARCH_HELP when the searchHelps key is present, and
     * stays 0 when neither is given.
     */
    private int mStartFrom;
    private int mPosition;
    /**
     * Tab index from the tab_my_help argument; only the values 0, 1 and 2 choose a list for
     * initControl to take the help from.
     */
    private int mTag;

    private static final String TAG_DIALOG = "ChatDialogFragment";

    /**
     * Marker stored in mStartFrom for a chat opened from search; backToFragmentPrevious checks it
     * after the 0, 1 and 2 cases.
     */
    private int VALUE_FROM_SEARCH_HELP = 4;

    /**
     * Empty public constructor, which the framework needs to recreate the fragment; newInstance is
     * the entry point that also sets the help.
     */
    public MyHelpChatFragment() {

    }

    /**
     * Stores the help on the application object instead of in the arguments; initControl reads it
     * back with getHelpMyHelp, so the chat shows whichever help was set last before onCreate runs.
     */
    public static MyHelpChatFragment newInstance(Help help) {
        MyHelpChatFragment fragment = new MyHelpChatFragment();
        HMBApplication.getInstance().setHelpMyHelp(help);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Brings back the camera target path and the photo key written by onSaveInstanceState, so
        // onActivityResult can finish a capture that began before the fragment was recreated.
        if (savedInstanceState != null) {
            if (savedInstanceState.getString(KEY_CONTENT) != null) {
                mFile = new File(savedInstanceState.getString(KEY_CONTENT));
            }
            if (savedInstanceState.getString(KEY_CONTENT + ":photoKey") != null) {
                mPhotoKey = savedInstanceState.getString(KEY_CONTENT + ":photoKey");
            }
        }
        setHasOptionsMenu(true);
        // initControl must run before the check below, because it is what assigns mHelp.
        initControl();
        // Messages are loaded only when no list exists yet and the preferences are present; the
        // local datastore task starts the server load itself once it has shown the cached
        // messages.
        if(mHelp != null && mChatMessageArrayList == null && HMBApplication.getInstance().mHMBPref != null) {
            mChatMessageTaskFromLocalDataStore  = new ChatMessageTaskFromLocalDataStore(mHelp.getObjectId(), HMBApplication.getInstance().mHMBPref.getObjectIdUser());
            mChatMessageTaskFromLocalDataStore.execute();
        }
    }

    @Override
    protected void initControl() {
        super.initControl();
        mIActionSendMessage = this;
        mMyHelpChatFragment = this;
        // Shared state kept on the application object: the per-tab help lists, the current help
        // and the discover wants.
        mArrayHashMapMyHelp = HMBApplication.getInstance().getArrayHashMapMyHelp();
        mHelp = HMBApplication.getInstance().getHelpMyHelp();
        mWantArrayList = HMBApplication.getInstance().getWantArrayDiscover();
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("positionList")) {
                mPositionList = bundle.getInt("positionList");
            }
            if (bundle.containsKey("startFrom")) {
                mStartFrom = bundle.getInt("startFrom");
            }
            if (bundle.containsKey("tab_my_help")) {
                mTag = bundle.getInt("tab_my_help");
                // Takes the help at positionList from the chosen tab's list only when that list
                // exists and is long enough. For example, positionList 3 with a list of 3 entries
                // fails the size check, and the application's help stays.
                if (mTag == 0 && getHashMapMyHelp(mArrayHashMapMyHelp, 0) != null && getHashMapMyHelp(mArrayHashMapMyHelp, 0).size() > mPositionList)
                    mHelp = (Help) getHashMapMyHelp(mArrayHashMapMyHelp, 0).get(mPositionList);
                 else if (mTag == 1 && getHashMapMyHelp(mArrayHashMapMyHelp, 1) != null && getHashMapMyHelp(mArrayHashMapMyHelp, 1).size() > mPositionList)
                    mHelp = (Help) getHashMapMyHelp(mArrayHashMapMyHelp, 1).get(mPositionList);
                 else if (mTag == 2 && getHashMapMyHelp(mArrayHashMapMyHelp, 2) != null && getHashMapMyHelp(mArrayHashMapMyHelp, 2).size() > mPositionList)
                    mHelp = (Help) getHashMapMyHelp(mArrayHashMapMyHelp, 2).get(mPositionList);
            }
            // A chat opened from search takes the application's help again, undoing any tab choice
            // above, and marks the origin for the back button.
            if(bundle.containsKey("searchHelps")) {
                mHelp = HMBApplication.getInstance().getHelpMyHelp();
                mStartFrom = VALUE_FROM_SEARCH_HELP;
            }

        }

        // Callback kept for callers to run when the help state changes: it redraws the status row
        // and input through showUIStatus, the suspended banner through state code 0 and the
        // adapter's copy of the help through code 10.
        mIChangeStateMessage = new IChangeStateMessage() {
            @Override
            public void onUpdateState() {
                if (mHelp != null) {
                    showUIStatus(mHelp, mIsWanterPerspective);
                    handleUpdateState.sendEmptyMessage(0);
                    handleUpdate.sendEmptyMessage(10);

                }
            }
        };

        // Back requests from outside take the same route as the action bar back button.
        mIBackFragment = new IBackFragment() {
            @Override
            public void onBackFragment() {
                backToFragmentPrevious();
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mHelp != null)
         HMBApplication.getInstance().setNotificationHelpId(mHelp.getObjectId());
    }

    @Override
    public void onPause() {
        super.onPause();
        HMBApplication.getInstance().setNotificationHelpId("");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The photo key is written even when null; onCreate skips null values when reading it
        // back.
        super.onSaveInstanceState(outState);
        if (mFile != null) {
            outState.putString(KEY_CONTENT, mFile.getPath());
        }
        outState.putString(KEY_CONTENT + ":photoKey", mPhotoKey);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The chat layout supplies the list, input, rate row and status rows; the title, action
        // sheet button and progress bar are not in it but in the action bar view.
        View rootView = inflater.inflate(R.layout.layout_my_want_chat_fragment, container, false);
        mRlLoading = (RelativeLayout) rootView.findViewById(R.id.rlLoading);
        mLnStatusSuspendedAnd = (LinearLayout) rootView.findViewById(R.id.lnStatusSuspendedAnd);
        mLnRate = (LinearLayout) rootView.findViewById(R.id.lnRate);
        mLvChat = (ListView) rootView.findViewById(R.id.lvChat);
        mLnStatusOrder = (LinearLayout) rootView.findViewById(R.id.lnStatusOrder);
        mEtChat = (EditText) rootView.findViewById(R.id.etChat);
        mIbAddChat = (ImageButton) rootView.findViewById(R.id.ibAddChat);
        mIbChat = (ImageButton) rootView.findViewById(R.id.ibChat);
        mTvStatusPurchaseOrder = (TextView) rootView.findViewById(R.id.tvStatusPurchaseOrder);

        // All four views use this fragment as listener, so their handling is in onClick, switched
        // on the view id.
        mIbAddChat.setOnClickListener(this);
        mIbChat.setOnClickListener(this);
        mLnRate.setOnClickListener(this);
        mLnStatusOrder.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mTvTitle exists only after setUserVisibleHint(true) has inflated the action bar, hence
        // the null checks before setting the title.
        if (mTvTitle != null && mHelp != null && mHelp.getHelperDisplayName() != null)
            mTvTitle.setText(mHelp.getWanterDisplayName());
        else
            if (mTvTitle != null)
                mTvTitle.setText("");
        // A list that already exists, from the local load or an earlier view, gets its adapter
        // now; otherwise the load tasks post code 0 when they finish.
        if (mChatMessageArrayList != null)
            handleUpdate.sendEmptyMessage(0);
        // State code 0 sets the suspended banner and state code 1 the status row and input, both
        // from the current mHelp.
        handleUpdateState.sendEmptyMessage(0);
        handleUpdateState.sendEmptyMessage(1);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Each time the page becomes visible a fresh action bar view is inflated, so mTvTitle,
        // mRlActionSheetChat and mPbLoading always point at the newest one.
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            final View actionBarView = mActivity.getLayoutInflater().inflate(R.layout.layout_actionbar_chat, null);
            mActionBar.setCustomView(actionBarView);
            // show the custom view only
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            RelativeLayout layoutBack = (RelativeLayout) actionBarView.findViewById(R.id.layoutBack);
            mRlActionSheetChat = (RelativeLayout) actionBarView.findViewById(R.id.rlActionSheetChat);
            mTvTitle = (TextView) actionBarView.findViewById(R.id.tvTitle);
            if (mHelp != null && mHelp.getHelperDisplayName() != null)
                mTvTitle.setText(mHelp.getWanterDisplayName());
            else
                if (mHelp != null)
                    mTvTitle.setText("");
            mPbLoading = (ProgressBar) actionBarView.findViewById(R.id.pbLoading);
            layoutBack.setOnClickListener(this);
            mRlActionSheetChat.setOnClickListener(this);
            // The action sheet button starts disabled; a message load posting code 7, or
            // showUIStatus, enables it later.
            mRlActionSheetChat.setEnabled(false);
            if(mHelp != null)
                HMBApplication.getInstance().setNotificationHelpId(mHelp.getObjectId());
        } else {
            // Hidden page: no help counts as open any more.
            HMBApplication.getInstance().setNotificationHelpId("");
        }
    }

    /**
     * Shows the full-screen loading overlay; handleUpdate codes 4 and 3 call this pair, so posting
     * threads never touch the view themselves.
     */
    private void startLoading()
    {
        mRlLoading.setVisibility(View.VISIBLE);
    }

    private void finishLoading()
    {
        mRlLoading.setVisibility(View.GONE);
    }

    @Override
    public void onSendPhoto() {
        startPicturesOptionDialog("photoSendMessage");
    }


    @Override
    public void onShowPhoto(String url) {
        // A null URL opens nothing; otherwise the full image shows in a dialog tagged TAG_DIALOG.
        if (url != null) {
            FragmentManager fmKindOfMessageFragment = getActivity().getSupportFragmentManager();
            ImageDialogFragment.newInstance(url).show(fmKindOfMessageFragment, TAG_DIALOG);
        }
    }

    /**
     * Prepares a new target file, then lets the user choose gallery or camera. The file is created
     * before either choice, so both paths and the later crop use the same mFile; mPhotoKey is set
     * only when a button is tapped.
     */
    protected synchronized void startPicturesOptionDialog(final String photoKey) {
        if (getActivity() != null) {
            String state = Environment.getExternalStorageState();
            // The current time in milliseconds keeps each capture's file name distinct.
            String pathFile = "kanvass_" + System.currentTimeMillis() + ".jpg";
            // External storage is used when mounted, else the app's private files directory; the
            // camera branch repeats the same check to pick a matching output URI.
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                mFile = new File(Environment.getExternalStorageDirectory(), pathFile);
            } else {
                mFile = new File(mActivity.getFilesDir(), pathFile);
            }
            mAlertDialogPicturesOption = new AlertDialog.Builder(mActivity);
            mAlertDialogPicturesOption.setTitle(getResources().getString(R.string.title_pictures_option));
            mAlertDialogPicturesOption.setMessage(getResources()
                    .getString(R.string.content_alert_pictures_option));

            // Gallery pick uses request code 1; onActivityResult copies the picked image into
            // mFile before cropping.
            mAlertDialogPicturesOption.setPositiveButton(getResources().getString(R.string.title_gallery),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mPhotoKey = photoKey;
                            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                            photoPickerIntent.setType("image/*");
                            startActivityForResult(photoPickerIntent, 1);
                        }
                    });

            // Camera capture uses request code 2 and writes straight to mFile when storage is
            // mounted, else to InternalStorageProvider's content URI, because mFile then sits in
            // the private files directory.
            mAlertDialogPicturesOption.setNegativeButton(getResources().getString(R.string.title_camera),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mPhotoKey = photoKey;
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // A device with no activity for the capture intent throws
                            // ActivityNotFoundException; it is logged and nothing else happens.
                            try {
                                Uri mImageCaptureUri;
                                String state = Environment.getExternalStorageState();
                                if (Environment.MEDIA_MOUNTED.equals(state)) {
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
    }

    /**
     * Sends the file to CropPhotoActivity with request code 3; aspectX and aspectY of 3 and 3 ask
     * for a square crop, and onActivityResult reads the result back from mFile.
     */
    protected void startCropImage(File file) {
        Intent intent = new Intent(mActivity, CropPhotoActivity.class);
        intent.putExtra("image-path", file.getPath());
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 3);
        intent.putExtra("aspectY", 3);
        startActivityForResult(intent, 3);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            Bitmap bitmap;
            switch (requestCode) {
                case 1:
                    try {
                        // Replaces mFile with the copy made from the picked content; a failed copy
                        // is logged and the crop never starts.
                        mFile = FileUtils.copyFileFromIntent(mContext, mFile, data);
                        startCropImage(mFile);
                    } catch (Exception e) {
                        Log.e(TAG, "Error while creating temp file", e);
                    }
                    break;
                case 2:
                    startCropImage(mFile);
                    break;
                case 3:
                    // The crop must return an image-path extra or nothing is sent. The bitmap
                    // itself is decoded from mFile, the same path given to the crop screen.
                    String path = data.getStringExtra("image-path");
                    if (path == null) {
                        return;
                    }
                    bitmap = BitmapFactory.decodeFile(mFile.getPath());
                    // Caches the bitmap under the photo key before the upload starts.
                    KBitmapFactory.getInstance().saveBitmap(mPhotoKey, bitmap);
                    sendImageMessageChat(bitmap, mPhotoKey);
                    break;
                default:
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    /**
     * Uploads the photo, then saves a chat message pointing at it, then runs SendChatPhotoTask for
     * the push and the list. Nothing happens unless a user id is stored in the preferences. Each
     * failure shows a toast and hides the overlay shown at the start.
     */
    private void sendImageMessageChat(Bitmap bitmap, String keyPhoto) {
        if (HMBApplication.getInstance().mHMBPref != null && HMBApplication.getInstance().mHMBPref.getObjectIdUser() != null) {
            // Shows the overlay for the whole upload; SendChatPhotoTask's onPreExecute or a
            // failure branch hides it again.
            handleUpdate.sendEmptyMessage(4);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 does not change the bytes.
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, stream);
            byte[] image = stream.toByteArray();
            // The file is named after the photo key, which is photoSendMessage when the send came
            // from onSendPhoto.
            final ParseFile parseFile = new ParseFile(keyPhoto, image);
            parseFile.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        final ChatMessage chatMessage = new ChatMessage();
                        chatMessage.setSenderId(HMBApplication.getInstance().mHMBPref.getObjectIdUser());
                        chatMessage.setSenderName(HMBApplication.getInstance().mHMBPref.getDisplayNameUser() == null ? "" : HMBApplication.getInstance().mHMBPref.getDisplayNameUser());
                        chatMessage.setReceiverId(mHelp.getWanterId());
                        chatMessage.setHelpId(mHelp.getObjectId());
                        // Message type 2 is the one set here for photo messages, where text uses 1
                        // and status messages 5. The file's URL is copied into setMediaPhoto, as
                        // the load tasks do for each stored message with a file.
                        chatMessage.setMessageType(2);
                        chatMessage.setMedia(parseFile);
                        chatMessage.setMediaPhoto(parseFile.getUrl());
                        chatMessage.setIsRead(false);
                        chatMessage.setSenderIsHelper(true);
                        chatMessage.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                // If the message fails to save, the uploaded file is left as it is
                                // and only the overlay is hidden.
                                if (e != null) {
                                    showToast(mActivity, getResources().getString(R.string.can_not_send_photo));
                                    handleUpdate.sendEmptyMessage(3);
                                } else {
                                    // The push channel is built by ChatUtils.channelChat from the
                                    // wanter's id, the other party of this help.
                                    SendChatPhotoTask sendChatPhotoTask = new SendChatPhotoTask(
                                            chatMessage.getMedia().getUrl(),
                                            chatMessage.getSenderId(),
                                            chatMessage.getSenderName(),
                                            chatMessage.getHelpId(), ChatUtils.channelChat(mHelp.getWanterId()),
                                            mHelp.getWantId(),
                                            chatMessage);
                                    sendChatPhotoTask.execute();
                                    // State code 1 reruns showUIStatus after the message is saved.
                                    handleUpdateState.sendEmptyMessage(1);
                                }
                            }
                        });
                    } else {
                        showToast(mActivity, getResources().getString(R.string.can_not_send_photo));
                        handleUpdate.sendEmptyMessage(3);
                    }
                }
            });
        }
    }

    /**
     * Pushes an already saved photo message and appends it to the list. onPreExecute hides the
     * overlay, the push callback posts 2 or 5 and then 3, and onPostExecute adds the message and
     * refreshes the adapter with code 1.
     */
    private class SendChatPhotoTask extends AsyncTask<Void, Void, ChatMessage> {
        private String messageChatUrl;
        private String senderId;
        private String senderName;
        private String helpId;
        private String channel;
        private String wantId;
        private ChatMessage chatMessage;

        private SendChatPhotoTask(String messageChatUrl, String senderId, String senderName, String helpId, String channel, String wantId, ChatMessage chatMessage) {
            this.messageChatUrl = messageChatUrl;
            this.senderId = senderId;
            this.senderName = senderName;
            this.helpId = helpId;
            this.channel = channel;
            this.wantId = wantId;
            this.chatMessage = chatMessage;
        }

        @Override
        protected void onCancelled() {
            handleUpdate.sendEmptyMessage(4);
            super.onCancelled();
        }

        @Override
        protected ChatMessage doInBackground(Void... params) {
            // Missing sender, help or channel returns null: no counters change, no push is sent
            // and nothing is appended, although the message itself is already saved.
            if (senderId == null || "".equals(senderId) || helpId == null || "".equals(helpId) || channel == null || "".equals(channel)) {
                return null;
            }
            String senderNameTemp = senderName == null ? "" : senderName + getResources().getString(R.string.send_a_photo);
            TimeUtils.getCurrentTimeString("d MMM yyyy - hh:mm aa");
            // Marks the want as updated and passes false to updateNumberUnread for this help
            // before pushing.
            QueryUtils.updatedDateWant(wantId);
            QueryUtils.updateNumberUnread(helpId, false);
            // The push text is built from the sender's name and the send_a_photo string, and the
            // current time in milliseconds goes as a string. The callback can arrive before or
            // after onPostExecute; in both orders it only posts handler codes.
            ChatUtils.chatImage(messageChatUrl, senderId, senderName, helpId, senderNameTemp, wantId, channel ,String.valueOf(System.currentTimeMillis()), new FunctionCallback<Object>() {
                @Override
                public void done(Object object, ParseException e) {
                    if(e != null) {
                        handleUpdate.sendEmptyMessage(2);
                    } else {
                        handleUpdate.sendEmptyMessage(5);

                    }
                    handleUpdate.sendEmptyMessage(3);
                }
            });
            // Returns the message saved in sendImageMessageChat, so the list shows it even when
            // the push later fails.
            return chatMessage;
        }

        @Override
        protected void onPreExecute() {
            handleUpdate.sendEmptyMessage(3);
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(ChatMessage result) {
            // The list may still be null when no load has finished; it is created here so the new
            // message has somewhere to go.
            if(mChatMessageArrayList == null)
                mChatMessageArrayList = new ArrayList<>();
            if(result != null)
                mChatMessageArrayList.add(result);
            handleUpdate.sendEmptyMessage(1);
        }
    }

    /**
     * Drops every bitmap in KBitmapFactory, not only this chat's photo; onDestroy calls it.
     */
    protected void deleteCacheBitmap() {
        KBitmapFactory.getInstance().deleteBitmapAll();
    }

    /**
     * Opens the fee page in a browser; the account dialog binds it to the hmb_fees_page text.
     */
    protected void goHMBFeesLink() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.shop-fees.example/selling-fees/"));
        startActivity(browserIntent);
    }

    /**
     * Opens the payment provider's fee page in a browser; the account dialog binds it to the
     * paypal_fees_page text.
     */
    protected void goPaypalFeesLink() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.paypal.com/webapps/mpp/paypal-fees"));
        startActivity(browserIntent);
    }

    /**
     * Shows the dialog that collects the receiving e-mail before a deal is accepted, and only when
     * no such dialog is already showing. Its Done and Cancel views route to onClick, where Done
     * validates the fields and calls addAccount.
     */
    private void showDialogAddAccount(){
        if (getActivity() != null) {
            if (mAlertDialogAdd == null || !mAlertDialogAdd.isShowing()) {
                final View view = getActivity().getLayoutInflater().inflate(R.layout.layout_add_account_dialog, null);
                mEtEmail = (EditText) view.findViewById(R.id.etEmail);
                // Prefills the address last stored in the preferences, so a repeat accept needs
                // only the confirmation field.
                if (HMBApplication.getInstance().mHMBPref != null && HMBApplication.getInstance().mHMBPref.getReceivingEmailUser() != null) {
                    mEtEmail.setText(HMBApplication.getInstance().mHMBPref.getReceivingEmailUser());
                }
                mEtEmailConfirm = (EditText) view.findViewById(R.id.etEmailConfirm);
                mTvCancelAdd = (TextView) view.findViewById(R.id.tvCancelAdd);
                mTvDoneAdd = (TextView) view.findViewById(R.id.tvDoneAdd);

                TextView tvHelpBuyer = (TextView) view.findViewById(R.id.tvHelpBuyer);
                tvHelpBuyer.setText(getResources().getString(R.string.accept_deal));

                TextView tvAcceptThisDeal = (TextView) view.findViewById(R.id.tvAcceptThisDeal);
                // The fee sentence is formatted only when the order and its currency exist, from
                // getHMBFee and the fixed text USD; otherwise the view keeps its layout text but
                // is still made visible below.
                if (mPurcharOrder != null && mPurcharOrder.getCurrency() != null) {
                    tvAcceptThisDeal.setText(String.format(getResources().getString(R.string.by_accepting_this_deal),
                            mPurcharOrder.getHMBFee() + "", "USD"));
                }

                tvAcceptThisDeal.setVisibility(View.VISIBLE);

                // Binds goHMBFeesLink to the hmb_fees_page text through TextUtils.clickify.
                TextUtils.clickify(tvAcceptThisDeal, mActivity.getResources().getString(R.string.hmb_fees_page), new ClickSpan.OnClickListener() {
                    @Override
                    public void onClick() {
                        goHMBFeesLink();
                    }
                });

                TextView tvPaypalWillAlso = (TextView) view.findViewById(R.id.tvPaypalWillAlso);

                tvPaypalWillAlso.setVisibility(View.VISIBLE);

                TextUtils.clickify(tvPaypalWillAlso, mActivity.getResources().getString(R.string.paypal_fees_page), new ClickSpan.OnClickListener() {
                    @Override
                    public void onClick() {
                        goPaypalFeesLink();
                    }
                });

                // Both views use this fragment as listener, so their handling is in onClick's
                // tvCancelAdd and tvDoneAdd cases.
                mTvCancelAdd.setOnClickListener(this);
                mTvDoneAdd.setOnClickListener(this);
                // Cancelable, so the back key closes it without saving anything.
                mAlertDialogAdd = new AlertDialog.Builder(mActivity).setView(view)
                        .setCancelable(true)
                        .create();
                mAlertDialogAdd.show();
            }
        }
    }

    /**
     * Shows one error popup at a time; a call while one is showing is ignored. The content is
     * parsed as HTML, so markup in the string resources renders.
     */
    private void showDialogError(String title, String content) {
        if (getActivity() != null) {
            if (mAlertDialogError == null || !mAlertDialogError.isShowing()) {
                final View view = getActivity().getLayoutInflater().inflate(R.layout.layout_popup_discover, null);
                TextView tvTitle = (TextView) view.findViewById(R.id.tvTitlePopup);
                TextView tvContent = (TextView) view.findViewById(R.id.tvContentPopup);
                tvTitle.setText(title);
                tvContent.setText(Html.fromHtml(content));
                Button btnConfirm = (Button) view.findViewById(R.id.btnOk);
                btnConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mAlertDialogError.dismiss();
                    }
                });
                mAlertDialogError = new AlertDialog.Builder(mActivity).setView(view)
                        .setCancelable(true)
                        .create();
                mAlertDialogError.show();
            }
        }
    }

    /**
     * Builds, but does not show, the non-cancelable e-mail verification box; onAcceptDeal shows it
     * when the current user is not verified.
     */
    private AlertDialog createConfirmBox(String title, String content) {
        final AlertDialog alertDialog = new AlertDialog.Builder(mActivity, android.R.style.Theme_Holo_Panel).create();
        alertDialog.setCancelable(false);

        alertDialog.setTitle(title);
        alertDialog.setMessage(content);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.resend_email), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int buttonId) {
                // set a temporary e-mail, then restore the stored one
                ParseUser currentUser = ParseUser.getCurrentUser();
                currentUser.setEmail(String.format("hmb%s%s@gmail.com", currentUser.getObjectId(), String.valueOf(System.currentTimeMillis())));
                // The stored address is put back only after the temporary one has saved, so the
                // two saves reach the server in that order; a failed first save only prints the
                // stack trace.
                currentUser.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            ParseUser currentUser = ParseUser.getCurrentUser();
                            currentUser.setEmail(HMBApplication.getInstance().getHMBPref().getEmailAddressUser());
                            currentUser.saveInBackground();
                        } else {
                            e.printStackTrace();
                        }
                    }
                });
                alertDialog.dismiss();
            }
        });
        // The positive slot carries the cancel label and only closes the box.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int buttonId) {
                alertDialog.dismiss();
            }
        });
        return alertDialog;
    }

    /**
     * Saves mEmail as the receiving e-mail on the help's newest purchase order and on the user's
     * profile, then accepts the deal. The progress dialog opened here is closed by code 1 whatever
     * the order query returns; code 2, which sets status 4, runs only when an order was found.
     */
    private void addAccount(){
        handleUpdateDialog.sendEmptyMessage(0);
        ParseQuery<PurchaseOrder> query =  PurchaseOrder.getQuery();
        query.whereEqualTo("helpId",mHelp.getObjectId());
        // Newest first, so getFirstInBackground returns the latest order for this help.
        query.addDescendingOrder("createdAt");
        query.getFirstInBackground(new GetCallback<PurchaseOrder>() {
            @Override
            public void done(final PurchaseOrder purchaseOder, ParseException e) {
                if(e == null && purchaseOder != null) {
                    if (HMBApplication.getInstance().mHMBPref != null) {
                        HMBApplication.getInstance().mHMBPref.setReceivingEmailUser(mEmail);
                    }
                    purchaseOder.setReceiverEmail(mEmail);
                    purchaseOder.saveInBackground();
                    // Code 2 is posted before code 1 and the handler runs them in that order, so
                    // the accept starts and then the progress dialog closes.
                    handleUpdateDialog.sendEmptyMessage(2);
                }
                handleUpdateDialog.sendEmptyMessage(1);
            }
        });

        // Runs in parallel with the order query and does not affect the accept; a missing profile
        // is just skipped.
        ParseQuery<UserProfile> userProfileParseQuery = UserProfile.getQuery();
        userProfileParseQuery.whereEqualTo("userId", HMBApplication.getInstance().getHMBPref().getObjectIdUser());
        userProfileParseQuery.getFirstInBackground(new GetCallback<UserProfile>() {
            @Override
            public void done(UserProfile userProfile, ParseException e) {
                if (e == null && userProfile != null) {
                    if (HMBApplication.getInstance().mHMBPref != null) {
                        HMBApplication.getInstance().mHMBPref.setReceivingEmailUser(mEmail);
                    }
                    userProfile.setReceivingEmail(mEmail);
                    userProfile.saveInBackground();
                }
            }
        });
    }

    @Override
    public void onItemDetails() {
        GetWantDetailTask getWantDetailTask = new GetWantDetailTask();
        getWantDetailTask.execute(mHelp.getWantId());
    }

    /**
     * Loads the want in the background, then the wanter's profile in a Parse callback, and
     * switches to DetailMyHelpFragment on page 2 with both as parcelables. The overlay shown in
     * onPreExecute hides when the profile query returns, or at once when the want is null.
     */
    private class GetWantDetailTask extends AsyncTask<String, Void, Want> {
        @Override
        protected Want doInBackground(String... strings) {
            return QueryUtils.queryWantDetail(strings[0]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            handleUpdate.sendEmptyMessage(4);
        }

        @Override
        protected void onPostExecute(final Want want) {
            super.onPostExecute(want);
            if (want != null) {
                ParseQuery<UserProfile> query = ParseQuery.getQuery(UserProfile.class);
                query.whereEqualTo("userId", want.getWanterId());
                query.getFirstInBackground(new GetCallback<UserProfile>() {
                    @Override
                    public void done(final UserProfile userProfile, ParseException e) {
                        // The overlay hides even when the profile is missing; the screen then
                        // stays as it is.
                        handleUpdate.sendEmptyMessage(3);
                        if (userProfile != null) {
                            Bundle data = new Bundle();
                            BaseSherlockFragment detailMyHelpFragment = new DetailMyHelpFragment();
                            // The help is handed over through the application object, the want and
                            // the profile through the arguments.
                            data.putInt("fragmentReplace", 1);
                            data.putString("fromChatFragment", "valueChatFragment");
                            data.putParcelable("wantDetail", want);
                            data.putParcelable("userProfileDetail", userProfile);
                            HMBApplication.getInstance().setHelpMyHelp(mHelp);
                            detailMyHelpFragment.setArguments(data);
                            mIChangePositionPage.onSwitchToPage(detailMyHelpFragment, 2);
                        }
                    }
                });
            } else {
                handleUpdate.sendEmptyMessage(3);
            }
        }
    }

     @Override
     public void onAcceptDeal() {
         if(HMBNetworkUtils.isConnected(mActivity)) {
             if(mHelp != null && HMBApplication.getInstance().mHMBPref != null) {
                 handleUpdateDialog.sendEmptyMessage(0);
                 ParseUser currentUser = ParseUser.getCurrentUser();
                 currentUser.fetchInBackground(new GetCallback<ParseObject>() {
                     @Override
                     public void done(ParseObject parseObject, ParseException e) {
                         if(e == null) {
                             ParseQuery<PurchaseOrder> purchaseOrderParseQuery = PurchaseOrder.getQuery();
                             purchaseOrderParseQuery.whereEqualTo("helpId", mHelp.getObjectId());
                             purchaseOrderParseQuery.addDescendingOrder("createdAt");
                             purchaseOrderParseQuery.getFirstInBackground(new GetCallback<PurchaseOrder>() {
                                 @Override
                                 public void done(PurchaseOrder purchaseOrder, ParseException e) {
                                     // The progress dialog closes as soon as the order query
                                     // returns, before either dialog opens.
                                     handleUpdateDialog.sendEmptyMessage(1);
                                     if(purchaseOrder != null) {
                                         mPurcharOrder = purchaseOrder;
                                         if (ParseUser.getCurrentUser().getBoolean("emailVerified")) {
                                             if(getActivity() != null) {
                                                 showDialogAddAccount();
                                             }
                                         } else {
                                             // Any verification box still open is dismissed and
                                             // replaced, so at most one is on screen.
                                             if ((mAlertDialog != null) && (mAlertDialog.isShowing())) {
                                                 mAlertDialog.dismiss();
                                                 mAlertDialog = null;
                                             }
                                             mAlertDialog = createConfirmBox(mActivity.getString(R.string.title_email_verification), mActivity.getString(R.string.content_verify_email));
                                             mAlertDialog.show();
                                         }
                                     } else {
                                         // No order found, or a failed query, shows the same
                                         // network error alert.
                                         Utils.showAlert(mActivity, getString(R.string.error), getString(R.string.connect_error_check_network), getString(R.string.title_ok));
                                     }
                                 }
                             });
                         } else {
                             handleUpdateDialog.sendEmptyMessage(1);
                             Utils.showAlert(mActivity, getString(R.string.error), getString(R.string.connect_error_check_network), getString(R.string.title_ok));
                         }
                     }
                 });
             }
         } else {
             showToast(mActivity, getString(R.string.connect_error_check_network));
         }
     }

    @Override
    public void onRejectDeal() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mContext.getString(R.string.confirmation))
                .setMessage(mContext.getString(R.string.are_you_sure_you_want_to_reject_this_deal))
                .setNegativeButton(mContext.getString(R.string.title_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(mContext.getString(R.string.title_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if(HMBNetworkUtils.isConnected(mActivity)) {
                    if(mHelp != null && HMBApplication.getInstance().mHMBPref != null) {
                        // The status changes locally before the save and oldStatus is kept: a
                        // failed save puts it back, and a successful one passes it to the task for
                        // the status counters.
                        final int oldStatus = mHelp.getHelpStatus();
                        mHelp.setHelpStatus(2);
                        mHelp.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    SendChatMessageStatusTask sendChatMessageStatusTask = new SendChatMessageStatusTask(
                                            HMBApplication.getInstance().mHMBPref.getObjectIdUser(),
                                            mHelp.getHelpStatus(),
                                            1,
                                            mHelp.getObjectId(),
                                            ChatUtils.channelChat(mHelp.getWanterId()),
                                            HMBApplication.getInstance().mHMBPref.getDisplayNameUser(),
                                            mHelp.getWantId(),
                                            oldStatus);
                                    sendChatMessageStatusTask.execute();
                                    // State codes 0 and 1 redraw the banner, status row and input
                                    // from the changed help.
                                    handleUpdateState.sendEmptyMessage(0);
                                    handleUpdateState.sendEmptyMessage(1);
                                } else {
                                    mHelp.setHelpStatus(oldStatus);
                                    showToast(mActivity, getString(R.string.reject_deal_error));
                                }
                            }
                        });
                    }
                } else {
                    showToast(mActivity, getString(R.string.connect_error_check_network));
                }

            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onMarkAsDelivering() {
        if(HMBNetworkUtils.isConnected(mActivity)) {
            if(mHelp != null && HMBApplication.getInstance().mHMBPref != null) {
                final int oldStatus = mHelp.getHelpStatus();
                mHelp.setHelpStatus(6);
                mHelp.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            SendChatMessageStatusTask sendChatMessageStatusTask = new SendChatMessageStatusTask(
                                    HMBApplication.getInstance().mHMBPref.getObjectIdUser(),
                                    mHelp.getHelpStatus(),
                                    0,
                                    mHelp.getObjectId(),
                                    ChatUtils.channelChat(mHelp.getWanterId()),
                                    HMBApplication.getInstance().mHMBPref.getDisplayNameUser(),
                                    mHelp.getWantId(),
                                    oldStatus);
                            sendChatMessageStatusTask.execute();
                            handleUpdateState.sendEmptyMessage(0);
                            handleUpdateState.sendEmptyMessage(1);
                        } else {
                            mHelp.setHelpStatus(oldStatus);
                            showToast(mActivity, getString(R.string.inform_error));
                        }
                    }
                });
            }
        } else {
            showToast(mActivity, getString(R.string.connect_error_check_network));
        }
    }

    @Override
    public void onAcceptRefund() {
        if(HMBNetworkUtils.isConnected(mActivity)) {
            if (mHelp != null && HMBApplication.getInstance().mHMBPref != null) {
                final int oldStatus = mHelp.getHelpStatus();
                mHelp.setHelpStatus(8);
                mHelp.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if(e == null) {
                            SendChatMessageStatusTask sendChatMessageStatusTask = new SendChatMessageStatusTask(
                                    HMBApplication.getInstance().mHMBPref.getObjectIdUser(),
                                    mHelp.getHelpStatus(),
                                    0,
                                    mHelp.getObjectId(),
                                    ChatUtils.channelChat(mHelp.getWanterId()),
                                    HMBApplication.getInstance().mHMBPref.getDisplayNameUser(),
                                    mHelp.getWantId(),
                                    oldStatus);
                            sendChatMessageStatusTask.execute();
                            handleUpdateState.sendEmptyMessage(0);
                            handleUpdateState.sendEmptyMessage(1);
                        } else {
                            mHelp.setHelpStatus(oldStatus);
                            showToast(mActivity, getString(R.string.error));
                        }
                    }
                });
            }
        } else {
            showToast(mActivity, getString(R.string.connect_error_check_network));
        }
    }

    @Override
    public void onRefuseRefund() {
        if(HMBNetworkUtils.isConnected(mActivity)) {
            if (mHelp != null && HMBApplication.getInstance().mHMBPref != null) {
                final int oldStatus = mHelp.getHelpStatus();
                mHelp.setHelpStatus(mHelp.getPreRefundStatus());
                mHelp.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if(e != null) {
                            showToast(mActivity, getString(R.string.reject_refund_error));
                            mHelp.setHelpStatus(oldStatus);
                        } else {
                            SendChatMessageStatusTask sendChatMessageStatusTask = new SendChatMessageStatusTask(
                                    HMBApplication.getInstance().mHMBPref.getObjectIdUser(),
                                    mHelp.getHelpStatus(),
                                    3,
                                    mHelp.getObjectId(),
                                    ChatUtils.channelChat(mHelp.getWanterId()),
                                    HMBApplication.getInstance().mHMBPref.getDisplayNameUser(),
                                    mHelp.getWantId(),
                                    oldStatus);
                            sendChatMessageStatusTask.execute();
                            handleUpdateState.sendEmptyMessage(0);
                            handleUpdateState.sendEmptyMessage(1);
                        }
                    }
                });
            }
        } else {
            showToast(mActivity, getString(R.string.connect_error_check_network));
        }

    }

    @Override
    public void onCancelDeal() {
        if(HMBNetworkUtils.isConnected(mActivity)) {
            if(mHelp != null && HMBApplication.getInstance().mHMBPref != null) {
                final int oldStatus = mHelp.getHelpStatus();
                mHelp.setHelpStatus(2);
                mHelp.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            SendChatMessageStatusTask sendChatMessageStatusTask = new SendChatMessageStatusTask(
                                    HMBApplication.getInstance().mHMBPref.getObjectIdUser(),
                                    mHelp.getHelpStatus(),
                                    2,
                                    mHelp.getObjectId(),
                                    ChatUtils.channelChat(mHelp.getWanterId()),
                                    HMBApplication.getInstance().mHMBPref.getDisplayNameUser(),
                                    mHelp.getWantId(),
                                    oldStatus);
                            sendChatMessageStatusTask.execute();
                            handleUpdateState.sendEmptyMessage(0);
                            handleUpdateState.sendEmptyMessage(1);
                        } else {
                            mHelp.setHelpStatus(oldStatus);
                            showToast(mActivity, getString(R.string.reject_deal_error));
                        }
                    }
                });
            }
        } else {
            showToast(mActivity, getString(R.string.connect_error_check_network));
        }
    }

    @Override
    public void onRefundCompleted() {
        if(HMBNetworkUtils.isConnected(mActivity)) {
            if(mHelp != null && HMBApplication.getInstance().mHMBPref != null) {
                final int oldStatus = mHelp.getHelpStatus();
                // Sets the same status 8 as onAcceptRefund, with subrecord 0, and as there the
                // status message is sent only after a successful save.
                mHelp.setHelpStatus(8);
                mHelp.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if(e == null) {
                            SendChatMessageStatusTask sendChatMessageStatusTask = new SendChatMessageStatusTask(
                                    HMBApplication.getInstance().mHMBPref.getObjectIdUser(),
                                    mHelp.getHelpStatus(),
                                    0,
                                    mHelp.getObjectId(),
                                    ChatUtils.channelChat(mHelp.getWanterId()),
                                    HMBApplication.getInstance().mHMBPref.getDisplayNameUser(),
                                    mHelp.getWantId(),
                                    oldStatus);
                            sendChatMessageStatusTask.execute();
                            handleUpdateState.sendEmptyMessage(0);
                            handleUpdateState.sendEmptyMessage(1);
                        } else {
                            mHelp.setHelpStatus(oldStatus);
                            showToast(mActivity, getString(R.string.error));
                        }
                    }
                });
            }
        } else {
            showToast(mActivity, getString(R.string.connect_error_check_network));
        }
    }

    /**
     * Saves a type 5 status message and pushes it. The save blocks inside doInBackground; if it
     * fails the task returns null, so no counters change, no push goes out and nothing is
     * appended.
     */
    private class SendChatMessageStatusTask extends AsyncTask<Void, Void, ChatMessage> {
        private int newHelpStatus;
        private String senderId;
        private int helpStatusSubRecord;
        private String helpId;
        private String channel;
        private String senderName;
        private String wantId;
        /**
         * Status before the change; it goes with newHelpStatus to
         * QueryUtils.updateNumberHelpStatus.
         */
        private int status;

        private SendChatMessageStatusTask(String senderId, int newHelpStatus, int helpStatusSubRecord, String helpId, String channel, String senderName, String wantId, int status) {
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
            handleUpdate.sendEmptyMessage(4);
            super.onCancelled();
        }

        @Override
        protected ChatMessage doInBackground(Void... params) {
            // Missing ids or channel end the task before anything is saved.
            if (senderId == null || "".equals(senderId) ||
                    helpId == null || "".equals(helpId) || channel == null || "".equals(channel)) {
                return null;
            }
            final ChatMessage chatMessage;
            // The alert text comes from ChatUtils.stateMessage for the new status and sub-record,
            // with both display names and the flag true; the same text goes into the stored
            // message and the push.
            String alert = ChatUtils.stateMessage(mActivity, mHelp.getWanterDisplayName(), mHelp.getHelperDisplayName(), newHelpStatus, helpStatusSubRecord, true);
            // One time string, in the form d MMM yyyy - hh:mm aa, is both stored and pushed, so
            // both carry the same time.
            String timeSend = TimeUtils.getCurrentTimeString("d MMM yyyy - hh:mm aa");
            chatMessage = new ChatMessage();
            chatMessage.setMessageType(5);
            chatMessage.setSenderId(senderId);
            chatMessage.setSenderName(senderName);
            chatMessage.setNewStatus(newHelpStatus);
            chatMessage.setStatusSubrecord(helpStatusSubRecord);
            chatMessage.setTimeSend(timeSend);
            chatMessage.setHelpId(helpId);
            chatMessage.setAlert(alert);
            chatMessage.setIsRead(false);
            chatMessage.setSenderIsHelper(true);

            try {
                chatMessage.save();
            } catch (ParseException e) {
                return null;
            }
            // Counter updates run only after a successful save.
            QueryUtils.updateNumberHelpStatus(this.wantId, this.status, this.newHelpStatus);
            QueryUtils.updateNumberUnread(helpId, false);
            // Status and sub-record go to the push as strings; the callback posts 2 or 5 and then
            // 3.
            ChatUtils.chatStatus(senderId, "" + newHelpStatus, "" + helpStatusSubRecord, helpId, alert, this.wantId, channel, timeSend, new FunctionCallback<Object>() {
                @Override
                public void done(Object object, ParseException e) {
                    if (e != null) {
                        handleUpdate.sendEmptyMessage(2);
                    } else {
                        handleUpdate.sendEmptyMessage(5);
                    }
                    handleUpdate.sendEmptyMessage(3);
                }
            });

            return chatMessage;
        }

        @Override
        protected void onPreExecute() {
            // Hides the overlay before the send starts.
            handleUpdate.sendEmptyMessage(3);
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(ChatMessage result) {
            // A null result leaves the list as it is but still refreshes the adapter.
            if(mChatMessageArrayList == null)
                mChatMessageArrayList = new ArrayList<>();
            if(result != null)
                mChatMessageArrayList.add(result);
            handleUpdate.sendEmptyMessage(1);
        }
    }

    /**
     * Saves a type 1 text message, updates the want date and the unread count, pushes it through
     * the cloud function named push and appends it. The push callback clears the input on success
     * or keeps it on failure; onPostExecute covers the case where nothing was saved.
     */
    private class SendChatMessageTextTask extends AsyncTask<Void, Void, ChatMessage> {
        private String content;
        private String senderId;
        private String senderName;
        private String helpId;
        private String channel;
        private String wantId;

        private SendChatMessageTextTask(String content, String senderId, String senderName, String helpId, String channel, String wantId) {
            this.content = content;
            this.senderId = senderId;
            this.senderName = senderName;
            this.helpId = helpId;
            this.channel = channel;
            this.wantId = wantId;
        }

        @Override
        protected void onCancelled() {
            handleUpdate.sendEmptyMessage(4);
            super.onCancelled();
        }

        @Override
        protected ChatMessage doInBackground(Void... params) {
            // Empty content, sender, help or channel, or a null sender name, returns null;
            // onPostExecute then brings send back.
            if (content == null || "".equals(content) || senderId == null || "".equals(senderId) || senderName == null ||
                    helpId == null || "".equals(helpId) || channel == null || "".equals(channel)) {
                return null;
            }
            // The push alert is the sender name, a colon and the text: sender X writing hi gives
            // X: hi.
            String alert = senderName + ": " + content;
            String timeSend = TimeUtils.getCurrentTimeString("d MMM yyyy - hh:mm aa");
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setMessageType(1);
            chatMessage.setContent(content);
            chatMessage.setSenderId(senderId);
            chatMessage.setSenderName(senderName);
            // The time string is run through TimeUtils.getDateString with the same pattern before
            // it is stored.
            chatMessage.setTimeSend(TimeUtils.getDateString("d MMM yyyy - hh:mm aa", timeSend));
            chatMessage.setHelpId(helpId);
            chatMessage.setAlert(alert);
            chatMessage.setIsRead(false);
            chatMessage.setSenderIsHelper(true);

            try {
                // Blocking save on the worker thread; a failure returns null before any counter or
                // push work.
                chatMessage.save();
            } catch (ParseException e) {
                return null;
            }
            QueryUtils.updatedDateWant(wantId);
            QueryUtils.updateNumberUnread(helpId, false);
            // ChatUtils.chatText builds the parameter map for the push function, with the send
            // time in milliseconds as a string.
            HashMap<String, Object> chatParams = ChatUtils.chatText(content, senderId, senderName, helpId, alert, wantId, channel, String.valueOf(System.currentTimeMillis()));
            ParseCloud.callFunctionInBackground("push", chatParams, new FunctionCallback<Object>() {
                @Override
                public void done(Object object, ParseException e) {
                    // On failure code 11 brings send back without clearing the text; on success
                    // code 5 clears it. Either way the overlay and the action bar progress hide.
                    if (e != null) {
                        handleUpdate.sendEmptyMessage(2);
                        handleUpdate.sendEmptyMessage(11);
                    } else {
                        handleUpdate.sendEmptyMessage(5);
                    }
                    handleUpdate.sendEmptyMessage(3);
                    handleUpdateState.sendEmptyMessage(3);
                }
            });

            // The saved message is returned whether or not the push later fails, so it stays
            // listed.
            return chatMessage;
        }

        @Override
        protected void onPreExecute() {
            handleUpdate.sendEmptyMessage(3);
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(ChatMessage result) {
            if(mChatMessageArrayList == null)
                mChatMessageArrayList = new ArrayList<>();
            if(result != null) {
                mChatMessageArrayList.add(result);
            } else {
                // Nothing was sent (empty text or a failed save), so no push callback follows:
                // the send button and the action bar progress come back here, the text stays.
                handleUpdate.sendEmptyMessage(11);
                handleUpdateState.sendEmptyMessage(3);
            }
            handleUpdate.sendEmptyMessage(1);
        }
    }

    /**
     * Opens the rating screen on page 2, as the rate row click in onClick does.
     */
    @Override
    public void onViewRating() {
        Bundle dataRate = new Bundle();
        BaseSherlockFragment userRatingFragment = new UserRatingFragment();
        HMBApplication.getInstance().setHelpMyHelp(mHelp);
        dataRate.putInt("tagRating", 2);
        userRatingFragment.setArguments(dataRate);
        mIChangePositionPage.onSwitchToPage(userRatingFragment, 2);

    }

    @Override
    public void onDestroy() {
        deleteCacheBitmap();
        super.onDestroy();
    }

    /**
     * Server load of the chat. In the background it reads the batch counts, fetches the help and
     * resets its helper unread count, then fetches up to 500 messages, pins them locally and marks
     * which ones the current user sent. onPostExecute swaps them into the list, replaces mHelp and
     * redraws.
     */
    private class ChatMessageTask extends AsyncTask<Void, Void, HashMap<String, Object>> {
        private String helpId;
        private String userId;

        private ChatMessageTask(String helpId, String userId) {
            this.helpId = helpId;
            this.userId = userId;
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
        protected HashMap<String, Object> doInBackground(Void... params) {
            // Without a help id nothing loads; onPostExecute then keeps the list and still hides
            // the overlay.
            if (helpId == null)
                return null;
            try {
                HashMap<String, Object> hashMap = new HashMap<>();
                if (userId != null) {
                    // Batch counts are skipped without a user id, and onPostExecute then posts no
                    // code 9.
                    int[] numberBatches = QueryUtils.queryNumberBatches(userId, helpId, mIsWanterPerspective);
                    hashMap.put("batchesData", numberBatches);
                }
                ParseQuery<Help> queryHelp = Help.getQuery();
                queryHelp.whereEqualTo("objectId", helpId);
                // getFirst throws ParseException when no help matches; the catch turns that into a
                // null result.
                Help help = queryHelp.getFirst();
                // The helper's unread count is reset and saved with saveEventually, which keeps
                // the change and sends it once the network allows.
                help.setNumberUnreadMessageHelper(0);
                help.saveEventually();
                hashMap.put("helpData", help);

                ParseQuery<ChatMessage> query = ChatMessage.getQuery();
                query.whereEqualTo("helpId", helpId);
                // Ascending by creation with a limit of 500, so a chat with more messages returns
                // its first 500.
                query.setLimit(500);
                query.orderByAscending("createdAt");
                List<ChatMessage> chatMessageArrayList = query.find();
                // Pinning the server results is what lets ChatMessageTaskFromLocalDataStore list
                // them on the next open.
                ParseObject.pinAll(chatMessageArrayList);
                if (chatMessageArrayList != null && HMBApplication.getInstance().mHMBPref != null &&
                        HMBApplication.getInstance().mHMBPref.getObjectIdUser() != null &&
                        !"".equals(HMBApplication.getInstance().mHMBPref.getObjectIdUser())) {
                    if (chatMessageArrayList != null) {
                        for (int i = 0; i < chatMessageArrayList.size(); i++) {
                            ChatMessage chatMessage = chatMessageArrayList.get(i);
                            if (chatMessage != null) {
                                // setMessageUser 0 marks a message sent by the stored user and 1
                                // any other sender; a null sender counts as other.
                                if (chatMessage.getSenderId() != null && HMBApplication.getInstance().mHMBPref.getObjectIdUser().equals(chatMessage.getSenderId())) {
                                    chatMessageArrayList.get(i).setMessageUser(0);
                                } else {
                                    chatMessageArrayList.get(i).setMessageUser(1);
                                }
                                // The media URL is copied into setMediaPhoto for each message with
                                // a file.
                                if (chatMessage.getMedia() != null && chatMessage.getMedia().getUrl() != null)
                                    chatMessage.setMediaPhoto(chatMessage.getMedia().getUrl());
                            }
                        }
                    } else {
                        chatMessageArrayList = new ArrayList<>();
                    }
                }

                // A task cancelled during the network work returns null here, so nothing is
                // applied.
                if (isCancelled()) {
                    return null;
                }

                hashMap.put("messageData", chatMessageArrayList);
                return hashMap;
            } catch (ParseException e) {
                return null;
            }

        }

        @Override
        protected void onPostExecute(HashMap<String, Object> result) {
            // A cancelled task applies nothing, not even the overlay code.
            if (!isCancelled()) {
                // The server result replaces the list instead of appending to it. Messages already
                // shown from the local datastore are therefore not listed twice. A failed load
                // keeps the list as it was.
                if(mChatMessageArrayList == null || result != null)
                    mChatMessageArrayList = new ArrayList<>();
                if (result != null) {
                    if (result.get("messageData") != null)
                        mChatMessageArrayList.addAll((List<ChatMessage>) result.get("messageData"));
                    if (result.get("batchesData") != null) {
                        mNumberBatches = (int[]) result.get("batchesData");
                        handleUpdate.sendEmptyMessage(9);
                    }

                    // The fetched help replaces mHelp and the application's copy, and showUIStatus
                    // redraws the status row from it.
                    if (result.get("helpData") != null) {
                        mHelp = (Help) result.get("helpData");
                        HMBApplication.getInstance().setHelpMyHelp(mHelp);
                        if(mHelp!= null ) {
                            Log.i(TAG, "###### Update Purchase Order Header After Loading Data #####");
                            showUIStatus(mHelp,mIsWanterPerspective);
                        }

                    }
                }
                // Code 0 builds a new adapter over the new list, code 3 hides the overlay and code
                // 7 enables the action sheet.
                handleUpdate.sendEmptyMessage(0);
                handleUpdate.sendEmptyMessage(3);
                handleUpdate.sendEmptyMessage(7);
                showTooltip();
            }
        }
    }

    /**
     * Quick first load from the local datastore: the same message query as ChatMessageTask,
     * without the help and batch data and without pinning. onPostExecute appends the cached
     * messages, shows them and starts ChatMessageTask when online.
     */
    private class ChatMessageTaskFromLocalDataStore extends AsyncTask<Void, Void, HashMap<String, Object>> {
        private String helpId;
        private String userId;

        private ChatMessageTaskFromLocalDataStore(String helpId, String userId) {
            this.helpId = helpId;
            this.userId = userId;
        }

        @Override
        protected void onPreExecute() {
            // Shows the overlay; it stays up until the server load hides it, or at once when
            // offline.
            handleUpdate.sendEmptyMessage(4);
            super.onPreExecute();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected HashMap<String, Object> doInBackground(Void... params) {
            if (helpId == null)
                return null;
            try {
                HashMap<String, Object> hashMap = new HashMap<>();

                ParseQuery<ChatMessage> query = ChatMessage.getQuery();
                query.whereEqualTo("helpId", helpId);
                query.setLimit(500);
                query.orderByAscending("createdAt");
                // Reads only what earlier server loads pinned, so a chat never opened before finds
                // nothing here.
                query.fromLocalDatastore();

                List<ChatMessage> chatMessageArrayList = query.find();
                if (chatMessageArrayList != null && HMBApplication.getInstance().mHMBPref != null &&
                        HMBApplication.getInstance().mHMBPref.getObjectIdUser() != null &&
                        !"".equals(HMBApplication.getInstance().mHMBPref.getObjectIdUser())) {
                    if (chatMessageArrayList != null) {
                        for (int i = 0; i < chatMessageArrayList.size(); i++) {
                            ChatMessage chatMessage = chatMessageArrayList.get(i);
                            if (chatMessage != null) {
                                if (chatMessage.getSenderId() != null && HMBApplication.getInstance().mHMBPref.getObjectIdUser().equals(chatMessage.getSenderId())) {
                                    chatMessageArrayList.get(i).setMessageUser(0);
                                } else {
                                    chatMessageArrayList.get(i).setMessageUser(1);
                                }
                                if (chatMessage.getMedia() != null && chatMessage.getMedia().getUrl() != null)
                                    chatMessage.setMediaPhoto(chatMessage.getMedia().getUrl());
                            }
                        }
                    } else {
                        chatMessageArrayList = new ArrayList<>();
                    }
                }

                if (isCancelled()) {
                    return null;
                }

                hashMap.put("messageData", chatMessageArrayList);
                return hashMap;
            } catch (ParseException e) {
                return null;
            }

        }

        @Override
        protected void onPostExecute(HashMap<String, Object> result) {
            // Appends, while the server load replaces; onCreate starts this task only when the
            // list is null, so the list is new at this point.
            if(mChatMessageArrayList == null)
                mChatMessageArrayList = new ArrayList<>();
            if (result != null) {
                if (result.get("messageData") != null)
                    mChatMessageArrayList.addAll((List<ChatMessage>) result.get("messageData"));
                if (result.get("batchesData") != null) {
                    mNumberBatches = (int[]) result.get("batchesData");
                    handleUpdate.sendEmptyMessage(9);
                }

                if (result.get("helpData") != null) {
                    mHelp = (Help) result.get("helpData");
                    HMBApplication.getInstance().setHelpMyHelp(mHelp);
                }
            }
            // Code 0 builds the adapter over the cached messages and code 7 enables the action
            // sheet before the server answers.
            handleUpdate.sendEmptyMessage(0);
            handleUpdate.sendEmptyMessage(7);
            // refresh from the server after showing the cached messages, when online; offline the
            // cached messages stay and the overlay hides
            if (HMBNetworkUtils.isConnected(mActivity)) {
                // mHelp and the preferences were checked non-null in onCreate before this task was
                // started.
                mChatMessageTask = new ChatMessageTask(mHelp.getObjectId(), HMBApplication.getInstance().mHMBPref.getObjectIdUser());
                mChatMessageTask.execute();
            } else {
                handleUpdate.sendEmptyMessage(3);
            }
        }
    }

    public void showTooltip() {
    }

       /**
        * Dismisses any tooltip this fragment showed before, so at most one of its tooltips is
        * open, then shows the new one and keeps it in mTooltipFragment.
        */
       public void showTooltipFragment(int position,String Message,int currentTooltipShowing ) {
            FragmentManager fmChatFragment = getActivity().getSupportFragmentManager();
                 if (mTooltipFragment != null) {
                        mTooltipFragment.dismiss();
                        mTooltipFragment = null;
                        }
                 TooltipFragment tooltipFragment = TooltipFragment.newInstance(position,Message,currentTooltipShowing);
                 tooltipFragment.show(fmChatFragment, TAG_DIALOG);
                 mTooltipFragment = tooltipFragment;
        }


    @Override
    public void onScrollToPosition(int position) {
        if (mLvChat != null) {
            mLvChat.setSelection(position);
        }
    }

    /**
     * Created without a Looper, so it runs on the thread that constructs the fragment; background
     * tasks and Parse callbacks post codes here instead of touching views. Code 0 shows the
     * progress dialog, 1 hides it and 2 accepts the deal.
     */
    Handler handleUpdateDialog = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The dialog is created once and reused; a touch outside does not dismiss it.
                case 0:
                    if(progressDialog == null)
                        progressDialog = new DialogLoading(mActivity);
                    progressDialog.show();
                    progressDialog.setCanceledOnTouchOutside(false);
                    break;
                // Posting this when no dialog exists or it is already closed does nothing.
                case 1:
                    if(progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    break;
                // Posted by addAccount after the receiving e-mail is stored: sets status 4, sends
                // a status message with sub-record 0, and stamps the accepted date on the purchase
                // order.
                case 2:
                    if(HMBNetworkUtils.isConnected(mActivity)) {
                        if(mHelp != null && HMBApplication.getInstance().mHMBPref != null) {
                            final int oldStatus = mHelp.getHelpStatus();
                            mHelp.setHelpStatus(4);
                            mHelp.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    // A failed save restores the old status and stops, so no
                                    // message is sent and no date is set.
                                    if (e != null) {
                                        mHelp.setHelpStatus(oldStatus);
                                        showToast(mActivity, getString(R.string.accept_deal_error));
                                        return;
                                    }
                                    SendChatMessageStatusTask sendChatMessageStatusTask = new SendChatMessageStatusTask(
                                            HMBApplication.getInstance().mHMBPref.getObjectIdUser(),
                                            mHelp.getHelpStatus(),
                                            0,
                                            mHelp.getObjectId(),
                                            ChatUtils.channelChat(mHelp.getWanterId()),
                                            HMBApplication.getInstance().mHMBPref.getDisplayNameUser(),
                                            mHelp.getWantId(),
                                            oldStatus);
                                    sendChatMessageStatusTask.execute();
                                    handleUpdateState.sendEmptyMessage(0);
                                    handleUpdateState.sendEmptyMessage(1);

                                    // This query sets no sort order; the date is saved with
                                    // saveEventually, so it is kept until the network allows.
                                    ParseQuery<PurchaseOrder> query =  ParseQuery.getQuery(PurchaseOrder.class);
                                    query.whereEqualTo("helpId",mHelp.getObjectId());
                                    query.getFirstInBackground(new GetCallback<PurchaseOrder>() {
                                        @Override
                                        public void done(PurchaseOrder purchaseOrder,ParseException e) {
                                            if(purchaseOrder != null) {
                                                purchaseOrder.setAcceptedDate(new Date());
                                                purchaseOrder.saveEventually();
                                            }
                                        }
                                    });
                                }

                            });
                        }
                    } else {
                        showToast(mActivity, getString(R.string.connect_error_check_network));
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };


    /**
     * View updates for the status area: 0 sets the suspended banner, 1 runs showUIStatus, 2 and 3
     * show and hide the action bar progress.
     */
    Handler handleUpdateState = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if(getActivity() != null && mHelp != null) {

                        // The banner is visible exactly while the help reports isSuspended.
                        if (mHelp.isSuspended()) {
                            mLnStatusSuspendedAnd.setVisibility(View.VISIBLE);
                        } else {
                            mLnStatusSuspendedAnd.setVisibility(View.GONE);
                        }
                    }
                    break;
                case 1:
                    if(getActivity() != null) {
                        showUIStatus(mHelp, mIsWanterPerspective);
                    }
                    break;
                case 2:
                    if(getActivity() != null) {
                        mPbLoading.setVisibility(View.VISIBLE);
                    }
                    break;
                case 3:
                    if(getActivity() != null) {
                        mPbLoading.setVisibility(View.GONE);
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };



    /**
     * Message codes: 0 rebuilds the adapter and scrolls to the end, 1 refreshes the adapter and
     * scrolls to the end, 2 shows the send error toast, 3 hides the loading overlay, 4 shows it, 5
     * clears the input and re-enables send, 6 disables send, 7 enables the action sheet button, 9
     * passes batch counts to the activity, 10 gives the adapter the current help, and 11 re-enables
     * send and keeps the text. Code 8 has
     * no case and falls through to default. Every case checks getActivity() so a message that
     * arrives after detach does nothing.
     */
    Handler handleUpdate = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (getActivity() != null) {
                        // A new adapter is built each time over the same list object and the
                        // current help, with this fragment as the last argument.
                        mChatMessageAdapter = new ChatMessageAdapter(mIActionSendMessage,
                                mMyHelpChatFragment,
                                null,
                                mActivity,
                                mChatMessageArrayList,
                                HMBApplication.sImageLoader,mHelp,false,MyHelpChatFragment.this);
                        mLvChat.setAdapter(mChatMessageAdapter);
                        // Scrolling is posted so it runs after the list has laid out the new
                        // adapter's rows.
                        mLvChat.post(new Runnable() {
                            public void run() {
                                mLvChat.setSelection(mChatMessageAdapter.getCount() - 1);
                            }
                        });
                    }
                    break;
                case 1:
                    // Refreshes the existing adapter after an append and scrolls to the last row;
                    // before code 0 has built an adapter, nothing happens.
                    if (getActivity() != null && mChatMessageAdapter != null && mLvChat != null) {
                        mChatMessageAdapter.notifyDataSetChanged();
                        mLvChat.post(new Runnable() {
                            public void run() {
                                mLvChat.setSelection(mChatMessageAdapter.getCount() - 1);
                            }
                        });
                    }
                    break;
                case 2:
                    if (getActivity() != null) {
                        showToast(mActivity, getResources().getString(R.string.send_message_error));
                    }
                    break;
                case 3:
                    if (getActivity() != null) {
                        finishLoading();
                    }
                    break;

                case 4:
                    if (getActivity() != null) {
                        startLoading();
                    }
                    break;
                case 5:
                    // Success path of a send: clears the input and enables the send button.
                    if (getActivity() != null && mEtChat != null && mIbChat != null) {
                        mEtChat.setText("");
                        mIbChat.setEnabled(true);
                    }
                    break;
                case 6:
                    if (getActivity() != null) {
                        mIbChat.setEnabled(false);
                    }
                    break;
                case 7:
                    if (getActivity() != null) {
                        mRlActionSheetChat.setEnabled(true);
                    }
                    break;
                case 9:
                    if (getActivity() != null && mISwitchFragment != null) {
                        mISwitchFragment.onNumberBatches(mNumberBatches);
                    }
                    break;
                case 10:
                    // Passes the current mHelp to the adapter's notifyChatMessage, then scrolls to
                    // the end.
                    if (getActivity() != null && mChatMessageAdapter != null && mLvChat != null) {
                        mChatMessageAdapter.notifyChatMessage(mHelp);
                        mLvChat.post(new Runnable() {
                            public void run() {
                                mLvChat.setSelection(mChatMessageAdapter.getCount() - 1);
                            }
                        });
                    }
                    break;
                case 11:
                    if (getActivity() != null && mIbChat != null) {
                        mIbChat.setEnabled(true);
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onClickItemChangeFragment(String userId, int tab) {
        BaseSherlockFragment myOtherProfileChatFragment = new OtherUserProfileFragment();
        Bundle data = new Bundle();
        data.putString("userId", userId);
        data.putInt("fromMyHelpChatFragment", 4);
        data.putInt("positionList", mPositionList);
        data.putInt("tab_my_help", 0);
        data.putInt("number_page_chat_help", mCurrentPageChat);
        data.putInt("number_page_confirm_help", mCurrentPageConfirm);
        data.putInt("number_page_completed_help", mCurrentPageCompleted);
        HMBApplication.getInstance().setHelpMyHelp(mHelp);
        HMBApplication.getInstance().setChatMessages(mChatMessageArrayList);
        myOtherProfileChatFragment.setArguments(data);
        mIChangePositionPage.onSwitchToPage(myOtherProfileChatFragment, 2);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layoutBack:
                backToFragmentPrevious();
                break;
            case R.id.rlActionSheetChat:
                // The sheet opens only after a help and a message list exist; it gets this
                // fragment and the help.
                if(mHelp != null && mChatMessageArrayList != null) {
                    FragmentManager fmChatFragment = getActivity().getSupportFragmentManager();
                    ChatMyHelpDialogFragment.newInstance(this, mHelp).show(fmChatFragment, TAG_DIALOG);
                }
                break;
            case R.id.tvCancelAdd:
                if (getActivity() != null && mAlertDialogAdd != null && mAlertDialogAdd.isShowing()) {
                    mAlertDialogAdd.dismiss();
                }
                break;
            case R.id.tvDoneAdd:
                if (getActivity() != null) {
                    // Both fields must be non-empty valid addresses and equal; any failure shows
                    // an error popup and no save starts.
                    if (mEtEmail != null && mEtEmail.getText() != null && !"".equals(mEtEmail.getText().toString()) &&
                            StringUtils.isEmailValid(mEtEmail.getText().toString()))
                    {
                        if (mEtEmailConfirm != null && mEtEmailConfirm.getText() != null && !"".equals(mEtEmailConfirm.getText().toString()) &&
                                StringUtils.isEmailValid(mEtEmailConfirm.getText().toString()))
                        {
                            if(!mEtEmail.getText().toString().equals(mEtEmailConfirm.getText().toString()))
                            {
                                showDialogError("",getResources().getString(R.string.email_different));
                            }else {
                                mEmail = mEtEmail.getText().toString();
                                addAccount();
                            }

                        } else {
                            showDialogError("",getResources().getString(R.string.content_error_email));
                        }
                    } else {
                        showDialogError("",getResources().getString(R.string.content_error_email));
                    }
                    // The account dialog closes after Done in every case, so after an error the
                    // user must accept the deal again to reopen it.
                    if (mAlertDialogAdd != null && mAlertDialogAdd.isShowing())
                        mAlertDialogAdd.dismiss();
                }
                break;
            case R.id.lnRate:
                // Same steps as onViewRating.
                Bundle dataRate = new Bundle();
                BaseSherlockFragment userRatingFragment = new UserRatingFragment();
                HMBApplication.getInstance().setHelpMyHelp(mHelp);
                dataRate.putInt("tagRating", 2);
                userRatingFragment.setArguments(dataRate);
                mIChangePositionPage.onSwitchToPage(userRatingFragment, 2);
                break;
            case R.id.lnStatusOrder:
                // The help and messages are left on the application object before switching, as
                // for the profile page.
                BaseSherlockFragment baseSherlockFragmentPurchase = new DetailPurchaseOderMyHelpFragment();
                HMBApplication.getInstance().setChatMessages(mChatMessageArrayList);
                HMBApplication.getInstance().setHelpMyHelp(mHelp);
                mIChangePositionPage.onSwitchToPage(baseSherlockFragmentPurchase, 2);
                break;
            case R.id.ibAddChat:
                FragmentManager fmKindOfMessageFragment = getActivity().getSupportFragmentManager();
                KindOfMessageDialogFragment.newInstance(this).show(fmKindOfMessageFragment, TAG_DIALOG);
                break;
            case R.id.ibChat:
                // Send is disabled before anything else so repeated taps cannot start overlapping
                // sends. Code 5 re-enables it, code 11 when nothing could be sent.
                handleUpdate.sendEmptyMessage(6);
                if(mHelp == null || mEtChat == null || HMBApplication.getInstance().mHMBPref == null) {
                    handleUpdate.sendEmptyMessage(5);
                } else {
                    // Shows the action bar progress; the push callback, onPostExecute or the
                    // offline branch hides it.
                    handleUpdateState.sendEmptyMessage(2);
                    if(HMBNetworkUtils.isConnected(mActivity)) {
                        // The first message sent while the status is 1 moves the help to status 2,
                        // saved without waiting for a result.
                        if(mHelp.getHelpStatus() == 1) {
                            mHelp.setHelpStatus(2);
                            mHelp.saveInBackground();
                        }
                        // Calling onCancelled directly runs only its body, which shows the
                        // overlay; the earlier task itself is not stopped and finishes on its own.
                        if (mSendChatMessageTask != null && !mSendChatMessageTask.isCancelled()) {
                            mSendChatMessageTask.onCancelled();
                        }
                        // The text is read now; the input keeps it until code 5 clears it after a
                        // successful push.
                        mSendChatMessageTask = new SendChatMessageTextTask(mEtChat.getText().toString(), HMBApplication.getInstance().mHMBPref.getObjectIdUser(), HMBApplication.getInstance().mHMBPref.getDisplayNameUser(), mHelp.getObjectId(), ChatUtils.channelChat(mHelp.getWanterId()), mHelp.getWantId());
                        mSendChatMessageTask.execute();
                    } else {
                        // Offline: nothing is sent, the progress hides and send comes back with
                        // the text kept.
                        showToast(mActivity, getString(R.string.connect_error_check_network));
                        handleUpdateState.sendEmptyMessage(3);
                        handleUpdate.sendEmptyMessage(11);
                    }
                }

                break;
        }
    }

    /**
     * Closes any progress dialog, then routes by mStartFrom: 1 and 2 open
     * MyHelpFragment.newInstance(1), 0 opens MyHelpFragment with startFrom 0 and
     * loadAgainNegotiateMyHelp 1, 4 opens it with empty arguments, and any other value opens
     * NegotiateFragment on page 1 instead of 2. For example, a chat opened with no startFrom
     * argument keeps 0 and takes the second MyHelpFragment branch.
     */
    private void backToFragmentPrevious() {
        handleUpdateDialog.sendEmptyMessage(1);
        if (mStartFrom == 2) {
            BaseSherlockFragment myHelpFragment = MyHelpFragment.newInstance(1);
            mIChangePositionPage.onSwitchToPage(myHelpFragment, 2);
        } else if (mStartFrom == 1){
            BaseSherlockFragment myHelpFragment = MyHelpFragment.newInstance(1);
            mIChangePositionPage.onSwitchToPage(myHelpFragment, 2);
        } else if(mStartFrom == 0) {
            Bundle bundle = new Bundle();
            bundle.putInt("startFrom", 0);
            bundle.putInt("loadAgainNegotiateMyHelp", 1);
            BaseSherlockFragment myHelpFragment = new MyHelpFragment();
            myHelpFragment.setArguments(bundle);
            mIChangePositionPage.onSwitchToPage(myHelpFragment, 2);
        }
        else if(mStartFrom == VALUE_FROM_SEARCH_HELP) {
            Bundle bundle = new Bundle();
            BaseSherlockFragment myHelpFragment = new MyHelpFragment();
            myHelpFragment.setArguments(bundle);
            mIChangePositionPage.onSwitchToPage(myHelpFragment, 2);
        }
        else {
            BaseSherlockFragment negotiateFragment = NegotiateFragment.newInstance();
            mIChangePositionPage.onSwitchToPage(negotiateFragment, 1);
        }
    }


    /**
     * Sets input, action sheet and status row from the help. Blocked disables everything,
     * suspended disables input but keeps the action sheet, and otherwise the input is enabled and
     * the status picks the row text. Statuses 3 to 8, 10 and 11 show the status row, 1 and 9 leave
     * its visibility as it was, and any other value hides it.
     */
    private void showUIStatus(Help help,boolean isWanterPerspective){
        Log.i(TAG,"###### Update Purchase Order Header: showUIStatus #####");
        if (help != null && getActivity() != null) {
            if(help.isBlocked()) {
                if (mRlActionSheetChat != null) {
                    mRlActionSheetChat.setEnabled(false);
                }
                mIbAddChat.setEnabled(false);
                mIbChat.setEnabled(false);
                mEtChat.setEnabled(false);

            } else if(help.isSuspended()){
                if (mRlActionSheetChat != null) {
                    mRlActionSheetChat.setEnabled(true);
                }
                mIbAddChat.setEnabled(false);
                mIbChat.setEnabled(false);
                mEtChat.setEnabled(false);
            }
            else {
                if (mRlActionSheetChat != null) {
                    mRlActionSheetChat.setEnabled(true);
                }
                mIbAddChat.setEnabled(true);
                mIbChat.setEnabled(true);
                mEtChat.setEnabled(true);
                switch (help.getHelpStatus()) {
                    case 1: {
                        mIbAddChat.setEnabled(true);
                        mIbChat.setEnabled(true);
                        mEtChat.setEnabled(true);
                        break;
                    }
                    case 3:
                        if(mLnRate != null) {
                            mLnRate.setVisibility(View.GONE);
                        }

                        if (mLnStatusOrder != null) {
                            mLnStatusOrder.setVisibility(View.VISIBLE);
                        }
                        // isWanterPerspective is false in every call from this class, so only the
                        // else branches of these checks run here.
                        if(isWanterPerspective) {
                            mTvStatusPurchaseOrder.setText(getResources().getString(R.string.deal_status) + " " + getResources().getString(R.string.waiting_for_helper_acceptance));
                        } else {
                            mTvStatusPurchaseOrder.setText(getResources().getString(R.string.deal_status) + " " + getResources().getString(R.string.waiting_for_your_acceptance));
                        }
                        break;
                    case 4:
                        if(mLnRate != null) {
                            mLnRate.setVisibility(View.GONE);
                        }

                        if (mLnStatusOrder != null) {
                            mLnStatusOrder.setVisibility(View.VISIBLE);
                        }
                        if(isWanterPerspective) {
                            mTvStatusPurchaseOrder.setText(getResources().getString(R.string.deal_status) + " " + getResources().getString(R.string.deal_accepted_waiting_for_your_payment));
                        } else {
                            mTvStatusPurchaseOrder.setText(getResources().getString(R.string.deal_status) + " " + getResources().getString(R.string.waiting_for_wanter_payment));
                        }
                        break;
                    case 5:
                        if(mLnRate != null) {
                            mLnRate.setVisibility(View.GONE);
                        }

                        if (mLnStatusOrder != null) {
                            mLnStatusOrder.setVisibility(View.VISIBLE);
                        }
                        if(isWanterPerspective) {
                            mTvStatusPurchaseOrder.setText(getResources().getString(R.string.deal_status) + " " + getResources().getString(R.string.payment_made_waiting_for_delivery));
                        } else {
                            mTvStatusPurchaseOrder.setText(getResources().getString(R.string.deal_status) + " " + getResources().getString(R.string.payment_made_ready_for_shipping));
                        }                        break;
                    case 6:
                        if(mLnRate != null) {
                            mLnRate.setVisibility(View.GONE);
                        }

                        if (mLnStatusOrder != null) {
                            mLnStatusOrder.setVisibility(View.VISIBLE);
                        }
                        mTvStatusPurchaseOrder.setText(getResources().getString(R.string.deal_status) + " " + getResources().getString(R.string.product_shipped));

                        break;
                    case 7:
                        if(mLnRate != null) {
                            mLnRate.setVisibility(View.GONE);
                        }

                        if (mLnStatusOrder != null) {
                            mLnStatusOrder.setVisibility(View.VISIBLE);
                        }
                        mTvStatusPurchaseOrder.setText(getResources().getString(R.string.deal_status) + " " +getResources().getString(R.string.refund_requested));
                        break;
                    case 8:
                        if(mLnRate != null) {
                            mLnRate.setVisibility(View.GONE);
                        }

                        if (mLnStatusOrder != null) {
                            mLnStatusOrder.setVisibility(View.VISIBLE);
                        }
                        mTvStatusPurchaseOrder.setText(getResources().getString(R.string.deal_status) + " " +getResources().getString(R.string.refund_accepted));
                        break;
                    // Status 9 disables the input again after the enable above, without touching
                    // the status row.
                    case 9:
                        mIbAddChat.setEnabled(false);
                        mIbChat.setEnabled(false);
                        mEtChat.setEnabled(false);
                        break;
                    case 10:
                        if(mLnRate != null) {
                            mLnRate.setVisibility(View.GONE);
                        }

                        if (mLnStatusOrder != null) {
                            mLnStatusOrder.setVisibility(View.VISIBLE);
                        }
                        mTvStatusPurchaseOrder.setText(getResources().getString(R.string.deal_status) + " " +getResources().getString(R.string.refund_completed));
                        break;
                    case 11:
                        // With the perspective false, the rate row hides here whether or not the
                        // help is rated.
                        if (mHelp.isRated()) {
                            if(isWanterPerspective) {
                                mLnRate.setVisibility(View.VISIBLE);
                            } else   {
                                mLnRate.setVisibility(View.GONE);
                            }
                        } else  {
                            mLnRate.setVisibility(View.GONE);
                        }

                        if (mLnStatusOrder != null) {
                            mLnStatusOrder.setVisibility(View.VISIBLE);
                        }
                        mTvStatusPurchaseOrder.setText(getResources().getString(R.string.deal_status) + " " + getResources().getString(R.string.deal_completed));
                        break;
                    // Covers status 2 and any value not listed above: the status row hides and all
                    // input is enabled.
                    default:
                        if (mLnStatusOrder != null)
                            mLnStatusOrder.setVisibility(View.GONE);
                        mRlActionSheetChat.setEnabled(true);
                        mIbAddChat.setEnabled(true);
                        mIbChat.setEnabled(true);
                        mEtChat.setEnabled(true);
                        break;
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mISwitchFragment = (ISwitchFragment) activity;
    }
}
