/*
 * Runs the wanter's side of one chat about a Help. It loads messages from Parse's local datastore
 * first, then from the server when online. It sends text, photo and status-change messages, and
 * changes the Help's status, suspension and blocking through dialog-driven actions. The Help
 * travels through the application singleton, not the fragment arguments, and the screens it opens
 * are handed the page numbers and want detail it was given, so the user can come back. Background
 * tasks and save callbacks mostly reach the views by posting numbered messages to two handlers:
 * handleUpdate (list, loading overlay, send button) and handleUpdateState (suspended banner,
 * status header, action bar progress). Most status changes follow one pattern: keep the old
 * status, set the new one and save; then either restore the old status on failure or post a status
 * chat message that also updates counters and sends a push.
 */
package io.fruitful.helpmebuy.ui.mywant.chat;

import android.app.ActionBar;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.FindCallback;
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
import io.fruitful.helpmebuy.model.BlockedHelper;
import io.fruitful.helpmebuy.model.ChatMessage;
import io.fruitful.helpmebuy.model.Help;
import io.fruitful.helpmebuy.model.Want;
import io.fruitful.helpmebuy.ui.BaseSherlockFragment;
import io.fruitful.helpmebuy.ui.IActionChat;
import io.fruitful.helpmebuy.ui.IActionSendMessage;
import io.fruitful.helpmebuy.ui.IBackFragment;
import io.fruitful.helpmebuy.ui.IChangeFragmentClickItem;
import io.fruitful.helpmebuy.ui.IChangeStateMessage;
import io.fruitful.helpmebuy.ui.ISwitchFragment;
import io.fruitful.helpmebuy.ui.discover.OtherUserProfileFragment;
import io.fruitful.helpmebuy.ui.mywant.DetailMyWantFragment;
import io.fruitful.helpmebuy.ui.mywant.placeorder.DetailPurchaseOderFragment;
import io.fruitful.helpmebuy.ui.mywant.placeorder.PlaceOrderFragment;
import io.fruitful.helpmebuy.ui.mywant.userrating.UserRatingFragment;
import io.fruitful.helpmebuy.ui.quickwant.takephoto.CropPhotoActivity;
import io.fruitful.helpmebuy.ui.tooltip.TooltipFragment;
import io.fruitful.helpmebuy.utils.ChatUtils;
import io.fruitful.helpmebuy.utils.FileUtils;
import io.fruitful.helpmebuy.utils.HMBNetworkUtils;
import io.fruitful.helpmebuy.utils.InternalStorageProvider;
import io.fruitful.helpmebuy.utils.KBitmapFactory;
import io.fruitful.helpmebuy.utils.QueryUtils;
import io.fruitful.helpmebuy.utils.TimeUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A chat fragment for one Help seen by its wanter. It is its own click listener and implements
 * three callback interfaces. It passes itself to ChatMessageAdapter, ChatDialogFragment and
 * KindOfMessageDialogFragment as their callback target.
 */
public final class MyWantChatFragment extends BaseSherlockFragment implements
View.OnClickListener,
IActionSendMessage,
IActionChat,
IChangeFragmentClickItem {

	/**
	 * Want detail taken from the arguments. It is only passed on unchanged: in the arguments of
	 * the screens this fragment opens, and to NegotiateFragment on back.
	 */
	private Want mWantDetail;

	/**
	 * Base key for saved state. The temp image path is stored under it, and the photo key under it
	 * with ":photoKey" appended.
	 */
	private static final String KEY_CONTENT = "ChatFragment:Content";
	private static final  String TAG = "ChatFragment";
	/**
	 * One tag shared by every dialog shown here: the image viewer, the action sheet, the
	 * message-kind chooser and the tooltip.
	 */
	private static final String TAG_DIALOG = "ChatDialogFragment";

	private RelativeLayout mRlLoading;
	private LinearLayout mLnStatusSuspendedAnd;
	private LinearLayout mLnRate;
	private ListView mLvChat;
	private LinearLayout mLnStatusOrder;
	private EditText mEtChat;
	private ImageButton mIbAddChat;
	private ImageButton mIbChat;
	private TextView mTvStatusPurchaseOrder;
	private AlertDialog mAlertDialog;

	/**
	 * The last text send that was started. A new send first cancels it if it is not already
	 * cancelled, so only one send task is tracked at a time.
	 */
	private SendChatMessageTextTask mSendChatMessageTask;
	private ChatMessageTask mChatMessageTask;
	private ChatMessageTaskFromLocalDataStore mChatMessageTaskFromLocalDataStore;

	/**
	 * Target file of the photo flow. It is created when the picture dialog opens, replaced by the
	 * gallery copy, handed to the crop screen, and finally decoded for sending.
	 */
	protected File mFile;
	/**
	 * Key of the photo being picked. It is set only when the user taps gallery or camera, then
	 * used as the bitmap cache key and as the uploaded file's name.
	 */
	private String mPhotoKey;
	protected AlertDialog.Builder mAlertDialogPicturesOption;

	private RelativeLayout mRlActionSheetChat;
	private TextView mTvTitle;
	private ProgressBar mPbLoading;

	private TooltipFragment mTooltipFragment;

	/**
	 * Self reference handed to the adapter in handleUpdate code 0.
	 */
	private MyWantChatFragment mMyWantChatFragment;

	/**
	 * Counts from QueryUtils.queryNumberBatches. The server load fills them, and handleUpdate code
	 * 9 passes them to the host activity through ISwitchFragment.
	 */
	private int[] mNumberBatches;

	private ISwitchFragment mISwitchFragment;

	/**
	 * Page numbers of the three lists this chat was opened from. They are read from the arguments,
	 * never changed here, and written back into outgoing bundles and into NegotiateFragment.
	 */
	private int mCurrentPageChat;
	private int mCurrentPageConfirm;
	private int mCurrentPageCompleted;
	private ArrayList<Help> mHelpArrayList;

	private int mPositionHelp;
	private int tooltipShowing;

	/**
	 * Fixed to true by the constructor.
	 */
	private final boolean mIsWanterPerspective;


	/**
	 * Stores the Help in the application singleton instead of the arguments; initControl reads it
	 * back in onCreate. So this call, or another setHelpMyWant, must come before the fragment is
	 * created. Positions and page numbers are not set here; initControl takes them from whatever
	 * arguments the fragment carries.
	 */
	public static MyWantChatFragment newInstance(Help help) {
		MyWantChatFragment fragment = new MyWantChatFragment();

		// save instance help to singleton class;
		HMBApplication.getInstance().setHelpMyWant(help);

		return fragment;
	}

	/**
	 * The framework recreates fragments through this no-argument constructor, so all other state
	 * has to come from the singleton, the arguments and the saved bundle.
	 */
	public MyWantChatFragment() {
		mIsWanterPerspective = true;
	}

	/**
	 * Restores the photo flow, reads shared state through initControl, then starts the chat loads.
	 * The local load always runs, so cached messages can show offline; the server load is added
	 * only when a connection exists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The photo path and key must survive recreation while the gallery, camera or crop screen
		// is in front, because onActivityResult needs both.
		if (savedInstanceState != null) {
			if (savedInstanceState.getString(KEY_CONTENT) != null) {
				mFile = new File(savedInstanceState.getString(KEY_CONTENT));
			}
			if (savedInstanceState.getString(KEY_CONTENT + ":photoKey") != null) {
				mPhotoKey = savedInstanceState.getString(KEY_CONTENT + ":photoKey");
			}
		}
		setHasOptionsMenu(true);


		// Must run before the check below, because it is what sets mHelp from the singleton.
		initControl();

		// Loading needs a known Help, no message list yet and loaded preferences. Otherwise
		// nothing loads, and the log chain below records why.
		if (mHelp != null && mChatMessageArrayList == null
			&& HMBApplication.getInstance().mHMBPref != null) {

			// Chat message from Local Store
			mChatMessageTaskFromLocalDataStore = new ChatMessageTaskFromLocalDataStore(mHelp.getObjectId(),
					HMBApplication.getInstance().mHMBPref.getObjectIdUser());
			mChatMessageTaskFromLocalDataStore.execute();

			if (HMBNetworkUtils.isConnected(mActivity)) {
				// get ChatMessage from Parse
				mChatMessageTask = new ChatMessageTask(mHelp.getObjectId(),
						HMBApplication.getInstance().mHMBPref.getObjectIdUser());
				mChatMessageTask.execute();
			}
		} else if (mHelp == null) {
			// Only the first failing condition, in this order, is logged.
			Log.i("MyWantChatFragment", "###### Help == null #####");

		} else if (mChatMessageArrayList != null) {
			Log.i("MyWantChatFragment", "###### ChatMessageArrayList != null #####");

		} else if (HMBApplication.getInstance().mHMBPref == null) {
			Log.i("MyWantChatFragment", "###### Preference == null #####");
		}

	}

	/**
	 * Wires shared state. It registers this fragment as the send-message callback and takes the
	 * application's map and Help. It copies the optional navigation values from the arguments and
	 * installs the state-change and back callbacks. A missing key leaves its field at the default,
	 * 0 or null.
	 */
	protected void initControl() {
		super.initControl();

		mIActionSendMessage = this;
		mMyWantChatFragment = this;

		// singleton state application
		mArrayHashMapMyWant = HMBApplication.getInstance().getArrayHashMapMyWant();

		// get instance help to singleton class;
		mHelp = HMBApplication.getInstance().getHelpMyWant();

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

		// State-change hook: when it runs, it redraws the status UI for the current Help and sends
		// code 10, so the adapter receives that Help too.
		mIChangeStateMessage = new IChangeStateMessage() {
			@Override
			public void onUpdateState() {
				if (mHelp != null) {
					showUIStatus(mHelp, true);

					// Update new chat messages
					handleUpdate.sendEmptyMessage(10);
				}
			}
		};

		// Back leads to NegotiateFragment, the same target as the action bar's back view.
		mIBackFragment = new IBackFragment() {
			@Override
			public void onBackFragment() {
				backToFragmentPrevious();
			}
		};
	}

	/**
	 * Handler for status-level UI. Code 0 shows or hides the suspended banner from mHelp, 1
	 * redraws the whole status UI, and 2 and 3 show and hide the action bar progress. Each case
	 * checks getActivity first, so messages that arrive after detach change nothing.
	 */
	Handler handleUpdateState = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Without an activity or a Help, this case returns before super.handleMessage; the
				// other cases all reach it.
				if (getActivity() != null && mHelp != null) {
					if (mHelp.isSuspended()) {
						mLnStatusSuspendedAnd.setVisibility(View.VISIBLE);
					} else {
						mLnStatusSuspendedAnd.setVisibility(View.GONE);
					}
				} else {
					return;
				}
				break;

			// Code 1 passes true for the perspective, the same value every caller in this class
			// uses.
			case 1:
				if (getActivity() != null) {
					showUIStatus(mHelp, true);
				}

				break;

			case 2:
				if (getActivity() != null) {
					mPbLoading.setVisibility(View.VISIBLE);
				}
				break;

			case 3:
				if (getActivity() != null) {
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
	 * While resumed, the application holds this chat's help id; onPause sets it back to the empty
	 * string. setUserVisibleHint does the same on visibility changes.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (mHelp != null) {
			HMBApplication.getInstance().setNotificationHelpId(mHelp.getObjectId());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mHelp != null) {
			HMBApplication.getInstance().setNotificationHelpId("");
		}
	}

	/**
	 * The photo key is written even when it is null; onCreate then reads null back and leaves
	 * mPhotoKey unset.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mFile != null) {
			outState.putString(KEY_CONTENT, mFile.getPath());
		}
		outState.putString(KEY_CONTENT + ":photoKey", mPhotoKey);
	}

	/**
	 * Binds the views that showUIStatus and handleUpdate use; status redraws rely on these fields,
	 * so they must come after this runs. The four clickable views all dispatch to onClick.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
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

		// add event listener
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

	/**
	 * Runs after the view exists, so this is where the list and status UI first appear for data
	 * already in memory.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (mTvTitle != null && mHelp != null && mHelp.getHelperDisplayName() != null) {
			mTvTitle.setText(mHelp.getHelperDisplayName());
		}

		// A list with no adapter gets a fresh adapter (code 0). A list that already has one, for
		// example after the view was rebuilt, only has it attached to the new ListView (code 8).
		// With no list yet, the load tasks build the adapter later.
		if (mChatMessageAdapter == null && mChatMessageArrayList != null) {
			handleUpdate.sendEmptyMessage(0);

		} else if (mChatMessageArrayList != null) {
			// update adapter
			handleUpdate.sendEmptyMessage(8);
		}

		// Order: the banner from the suspension flag first, then the full status redraw, then the
		// action sheet's enabled state.
		handleUpdateState.sendEmptyMessage(0);
		handleUpdateState.sendEmptyMessage(1);
		handleUpdate.sendEmptyMessage(7);
	}

	/**
	 * Each time the page becomes visible, the custom action bar is inflated again. So mTvTitle,
	 * mPbLoading and mRlActionSheetChat always point at the current bar's views, and the status
	 * redraw writes to those.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		if (isVisibleToUser) {
			//-------------------Customize actionbar--------------------------
			View actionBarView = mActivity.getLayoutInflater().inflate(R.layout.layout_actionbar_chat, null);
			mActionBar.setCustomView(actionBarView);
			mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

			mRlActionSheetChat = (RelativeLayout) actionBarView.findViewById(R.id.rlActionSheetChat);

			// Note: update status name of toolbar.
			mTvTitle = (TextView) actionBarView.findViewById(R.id.tvTitle);
			if (mTvTitle != null && mHelp != null && mHelp.getHelperDisplayName() != null) {
				mTvTitle.setText(mHelp.getHelperDisplayName());
			}

			// initial control in custom actionbar
			mPbLoading = (ProgressBar) actionBarView.findViewById(R.id.pbLoading);
			RelativeLayout layoutBack = (RelativeLayout) actionBarView.findViewById(R.id.layoutBack);

			// Both action bar views dispatch to onClick. The sheet starts disabled until
			// showActionSheet or showUIStatus enables it for a known, unblocked Help.
			layoutBack.setOnClickListener(this);
			mRlActionSheetChat.setOnClickListener(this);
			mRlActionSheetChat.setEnabled(false); // deactivate action sheet chat.

			if (mHelp != null) {
				// Note: set help id for notifications of this chat.
				HMBApplication.getInstance().setNotificationHelpId(mHelp.getObjectId());
			}

		} else {
			// Note: clear help id for notifications.
			HMBApplication.getInstance().setNotificationHelpId("");
		}
	}

	private void startLoading() {
		mRlLoading.setVisibility(View.VISIBLE);
	}

	private void finishLoading() {
		mRlLoading.setVisibility(View.GONE);
	}

	/**
	 * Photo messages use the fixed key "photoSendMessage". It becomes the uploaded file's name and
	 * the bitmap cache key.
	 */
	@Override
	public void onSendPhoto() {
		startPicturesOptionDialog("photoSendMessage");
	}


	/**
	 * Shows the image in a dialog; a null url does nothing.
	 */
	@Override
	public void onShowPhoto(String url) {
		if (url != null) {
			FragmentManager fmKindOfMessageFragment = getActivity().getSupportFragmentManager();
			ImageDialogFragment.newInstance(url)
			.show(fmKindOfMessageFragment, TAG_DIALOG);

		}
	}

	/**
	 * Picks a new target file, then asks the user for gallery or camera. The file is chosen before
	 * either button is tapped, so the camera's output URI and the gallery copy both aim at the
	 * same mFile. Without an activity, nothing happens.
	 */
	protected synchronized void startPicturesOptionDialog(final String photoKey) {
		if (getActivity() == null) {
			// do nothing.
		} else {
			String state = Environment.getExternalStorageState();
			// A fixed prefix plus System.currentTimeMillis(), so each dialog gets a new file name.
			String pathFile = "kanvass_" + System.currentTimeMillis() + ".jpg";

			// With external storage mounted, the file goes in its root directory; otherwise in the
			// app's private files directory.
			if(Environment.MEDIA_MOUNTED.equals(state)) {
				mFile = new File(Environment.getExternalStorageDirectory(), pathFile);
			} else {
				mFile = new File(mActivity.getFilesDir(), pathFile);
			}

			mAlertDialogPicturesOption = new AlertDialog.Builder(mActivity);
			mAlertDialogPicturesOption.setTitle(getResources().getString(R.string.title_pictures_option));
			mAlertDialogPicturesOption.setMessage(getResources().getString(R.string.content_alert_pictures_option));

			// Gallery is the positive button and uses request code 1. onActivityResult then copies
			// the picked image into mFile before cropping.
			mAlertDialogPicturesOption.setPositiveButton(getResources().getString(R.string.title_gallery),
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int which) {
					// Note: this is key of photo want
					mPhotoKey = photoKey;

					// Call for gallery
					Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
					photoPickerIntent.setType("image/*");
					startActivityForResult(photoPickerIntent, 1);
				}
			});

			// Camera is the negative button and uses request code 2. The camera writes to the
			// output URI, so onActivityResult crops mFile directly.
			mAlertDialogPicturesOption.setNegativeButton(getResources().getString(R.string.title_camera),
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int which) {
					// Note: this is key of photo want
					mPhotoKey = photoKey;
					// Call for camera
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					try {
						Uri mImageCaptureUri;
						String state = Environment.getExternalStorageState();

						// The camera gets mFile's URI only when external storage is mounted;
						// otherwise it gets InternalStorageProvider's content URI.
						if (Environment.MEDIA_MOUNTED.equals(state)) {
							mImageCaptureUri = Uri.fromFile(mFile);
						} else {
							mImageCaptureUri = InternalStorageProvider.CONTENT_URI;
						}

						intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
						intent.putExtra("return-data", true);

						// Without a camera app, the ActivityNotFoundException is only logged;
						// mPhotoKey stays set and no result arrives.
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
	 * Opens CropPhotoActivity on the file with request code 3; its result carries "image-path".
	 */
	protected void startCropImage(File file) {
		Intent intent = new Intent(mActivity, CropPhotoActivity.class);
		intent.putExtra("image-path", file.getPath());
		intent.putExtra("scale", true);
		// An aspectX and aspectY of 3 and 3 give a 1:1 ratio, so the crop is square.
		intent.putExtra("aspectX", 3);
		intent.putExtra("aspectY", 3);

		startActivityForResult(intent, 3);
	}

	/**
	 * Handles the photo steps in sequence: gallery (1) or camera (2) both lead to crop (3), and
	 * crop leads to sending. Results other than RESULT_OK are ignored entirely, including the call
	 * to super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		getActivity();
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				// If the copy throws, the exception is logged and the crop screen never opens, so
				// no photo is sent.
				case 1:
					// picked from gallery
					try {
						mFile = FileUtils.copyFileFromIntent(mContext, mFile, data);
						startCropImage(mFile);
					} catch (Exception e) {
						Log.e(TAG, "Error while creating temp file", e);
					}
					break;

				case 2:
					// taken with camera
					startCropImage(mFile);
					break;

				// A missing "image-path" extra ends the flow. Otherwise the image is decoded from
				// mFile, cached under mPhotoKey, and uploaded.
				case 3:
					// cropped
					String path = data.getStringExtra("image-path");
					if (path == null) {
						return;
					}

					Bitmap bitmap = BitmapFactory.decodeFile(mFile.getPath());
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
	 * Uploads the bitmap as a ParseFile, then saves a photo ChatMessage that references it, then
	 * hands that message to SendChatPhotoStatusTask for the push and the list update. Each step
	 * starts only after the previous save succeeds, and a failed save shows a toast and closes the
	 * overlay. With no preferences or stored user id, it returns before showing the overlay.
	 */
	private void sendImageMessageChat(Bitmap bitmap, String keyPhoto) {
		if (HMBApplication.getInstance().mHMBPref == null) {
			return;
		}

		if (HMBApplication.getInstance().mHMBPref.getObjectIdUser() == null) {
			return;
		}

		// start loading.
		handleUpdate.sendEmptyMessage(4);

		// save data to bitmap
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 does not change the bytes.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

		byte[] image = stream.toByteArray();

		//Create photo image to be uploaded in parse com
		final ParseFile parseFile = new ParseFile(keyPhoto, image);

		//Upload it to parse com server
		parseFile.saveInBackground(new SaveCallback() {
			// This callback decides what follows the upload: on success the message is built and
			// saved, on failure the overlay closes with a toast.
			public void done(ParseException e) {
				if (e == null) {
					// Sender is the stored user and receiver is the helper. It is message type 2
					// with the file and its URL, marked unread and not sent by the helper; a
					// missing display name becomes an empty string.
					final ChatMessage chatMessage = new ChatMessage();
					chatMessage.setSenderId(HMBApplication.getInstance().mHMBPref.getObjectIdUser());
					chatMessage.setSenderName(
						HMBApplication.getInstance().mHMBPref.getDisplayNameUser() == null
							? ""
							: HMBApplication.getInstance().mHMBPref.getDisplayNameUser());
					chatMessage.setReceiverId(mHelp.getHelperId());
					chatMessage.setHelpId(mHelp.getObjectId());
					chatMessage.setMessageType(2);
					chatMessage.setMedia(parseFile);
					chatMessage.setMediaPhoto(parseFile.getUrl());
					chatMessage.setIsRead(false);
					chatMessage.setSenderIsHelper(false);

					// Only after this second save does the photo go out as a push and get appended
					// to the list.
					chatMessage.saveInBackground(new SaveCallback() {
						@Override
						public void done(ParseException e) {
							if (e != null){
								showToast(mActivity, getResources().getString(R.string.can_not_send_photo));

								// finish loading
								handleUpdate.sendEmptyMessage(3);

							} else{
								// push notification
								SendChatPhotoStatusTask sendChatPhotoStatusTask = new SendChatPhotoStatusTask(
									chatMessage.getMedia().getUrl(),
									chatMessage.getSenderId(),
									chatMessage.getSenderName(),
									chatMessage.getHelpId(),
									ChatUtils.channelChat(mHelp.getHelperId()),
									mHelp.getWantId(),
									chatMessage);
								// SendChatPhotoStatusTask closes the overlay before its work, then
								// appends this message and refreshes the list. Status code 1
								// redraws the header in the meantime.
								sendChatPhotoStatusTask.execute();

								// update new message in UI
								handleUpdateState.sendEmptyMessage(1);
							}
						}
					});
				} else {
					showToast(mActivity, getResources().getString(R.string.can_not_send_photo));

					// finish loading.
					handleUpdate.sendEmptyMessage(3);
				}
			}
		}
		);
	}


	/**
	 * Clears every cached bitmap, not only chat photos; onDestroy calls it.
	 */
	protected void deleteCacheBitmap() {
		KBitmapFactory.getInstance().deleteBitmapAll();
	}

	/**
	 * Opens the want detail page. "fragmentReplace" 1 and the "fromChatFragment" marker are set
	 * for it, along with the position, page numbers and want detail.
	 */
	@Override
	public void onItemDetails() {
		Bundle data = new Bundle();
		BaseSherlockFragment detailMyWantFragment = new DetailMyWantFragment();
		data.putInt("fragmentReplace", 1);
		data.putString("fromChatFragment", "valueChatFragment");
		data.putInt("positionList", mPositionList);
		data.putInt("number_page_chat", mCurrentPageChat);
		data.putInt("number_page_confirm", mCurrentPageConfirm);
		data.putInt("number_page_completed", mCurrentPageCompleted);
		data.putParcelable("wantDetail", mWantDetail);

		// The Help goes through the singleton again, because the next screen and a recreated chat
		// both take it from there.
		HMBApplication.getInstance().setHelpMyWant(mHelp);
		detailMyWantFragment.setArguments(data);

		mIChangePositionPage.onSwitchToPage(detailMyWantFragment, 1);
	}

	/**
	 * Marks the Help suspended and, after a successful save, posts a status message with
	 * sub-record 5. The status number does not change, so the old and new status passed are equal.
	 * Offline, it only shows a toast; with no Help or preferences, it does nothing.
	 */
	@Override
	public void onSuspend() {
		if (!HMBNetworkUtils.isConnected(mActivity)) {
			showToast(mActivity, getString(R.string.connect_error_check_network));
			return;
		}

		if (mHelp == null || HMBApplication.getInstance().mHMBPref == null) {
			return;
		}

		final int oldStatus = mHelp.getHelpStatus();

		// The flag is set before the save, so mHelp already reads as suspended when the callback
		// redraws.
		mHelp.setSuspended(true);
		mHelp.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				if (e == null) {
					// help is suspended
					SendChatMessageStatusTask sendChatMessageStatusTask = new SendChatMessageStatusTask(
						HMBApplication.getInstance().mHMBPref.getObjectIdUser(),
						mHelp.getHelpStatus(),
						5, // suspended
						mHelp.getObjectId(),
						ChatUtils.channelChat(mHelp.getHelperId()),
						HMBApplication.getInstance().mHMBPref.getDisplayNameUser(),
						mHelp.getWantId(),
						oldStatus
					);
					// Code 0 then shows the suspended banner, and code 1 disables the input and
					// send buttons.
					sendChatMessageStatusTask.execute();

					// update suspended layout
					handleUpdateState.sendEmptyMessage(0);

					// Update UI
					handleUpdateState.sendEmptyMessage(1);
				}
			}
		});
	}

	/**
	 * After a confirmation dialog, records the helper in the blocked table and blocks every Help
	 * between this helper and this wanter. "No" only dismisses. "Yes" dismisses first, then checks
	 * the network, then the Help and preferences.
	 */
	@Override
	public void onBlockHelper() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(mContext.getString(R.string.confirmation))
		.setMessage(mContext.getString(R.string.are_you_sure_you_want_to_block_this_helper))
		.setNegativeButton(mContext.getString(R.string.title_no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		})
		.setPositiveButton(mContext.getString(R.string.title_yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
				if (HMBNetworkUtils.isConnected(mActivity)) {
					if (mHelp == null || HMBApplication.getInstance().mHMBPref == null) {
						return;
					}

					// start loading
					handleUpdate.sendEmptyMessage(4);

					// Save this helper to blocked table.
					BlockedHelper blockedHelper = new BlockedHelper();
					// This save runs in the background with no callback, independent of the query
					// below.
					blockedHelper.setWanterId(HMBApplication.getInstance().mHMBPref.getObjectIdUser());
					blockedHelper.setHelperId(mHelp.getHelperId());
					blockedHelper.setHelperDisplayName(mHelp.getHelperDisplayName());
					blockedHelper.saveInBackground();

					// find all helps between this helper and wanter
					ParseQuery<Help> queryHelp = Help.getQuery();
					// Matches on both ids, so every Help between this wanter and this helper is
					// found, not only the current one.
					queryHelp.whereEqualTo("helperId", mHelp.getHelperId());
					queryHelp.whereEqualTo("wanterId", mHelp.getWanterId());
					queryHelp.findInBackground(new FindCallback<Help>() {
						@Override
						public void done(List<Help> helps, ParseException e) {
							// A null list, as on a query error, skips all blocking, but the
							// overlay still closes and the status is redrawn. The current Help is
							// flagged in memory, so the redraw shows it blocked at once.
							if (helps != null) {
								// update this current helper.
								mHelp.setBlocked(true);
								// block all found helps.
								new SaveHelpAndCreateMessageTask(helps, mHelp).execute();
								// Sub-record 7 for the current Help, sent with a push.
								// SaveHelpAndCreateMessageTask leaves this Help out of its own
								// messages. The status number is unchanged, so both status
								// arguments are equal.
								SendChatMessageStatusTask sendChatMessageStatusTask = new SendChatMessageStatusTask(
									HMBApplication.getInstance().mHMBPref.getObjectIdUser(),
									mHelp.getHelpStatus(),
									7, // blocked
									mHelp.getObjectId(),
									ChatUtils.channelChat(mHelp.getHelperId()),
									HMBApplication.getInstance().mHMBPref.getDisplayNameUser(),
									mHelp.getWantId(),
									mHelp.getHelpStatus()
								);
								sendChatMessageStatusTask.execute();
							}

							// finish loading
							handleUpdate.sendEmptyMessage(3);

							// Update UI
							handleUpdateState.sendEmptyMessage(1);
						}
					});
				} else {
					showToast(mActivity, getString(R.string.connect_error_check_network));
				}
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}


	/**
	 * Same confirmation flow as blocking. "Yes" sets status 9, which showUIStatus shows as
	 * rejected with sending disabled.
	 */
	@Override
	public void onReject() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(mContext.getString(R.string.confirmation))
		.setMessage(mContext.getString(R.string.are_you_sure_you_want_to_reject_this_help))
		.setNegativeButton(mContext.getString(R.string.title_no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		})
		.setPositiveButton(mContext.getString(R.string.title_yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
				if (HMBNetworkUtils.isConnected(mActivity)) {
					if (mHelp == null || HMBApplication.getInstance().mHMBPref == null) {
						return;
					}

					// Kept so a failed save can restore it, and so the status message reports the
					// transition; for example, rejecting from 4 reports 4 to 9.
					final int oldStatus = mHelp.getHelpStatus();

					// status help update to Reject
					mHelp.setHelpStatus(9);
					// On failure, the old status is restored and redrawn with a toast. On success,
					// a status message with sub-record 1 is posted.
					mHelp.saveInBackground(new SaveCallback() {
						@Override
						public void done(ParseException e) {
							if (e != null) {
								mHelp.setHelpStatus(oldStatus);
								showToast(mActivity, getString(R.string.reject_deal_error));
								handleUpdateState.sendEmptyMessage(1);
								return;
							}
							// status help update to Reject
							SendChatMessageStatusTask sendChatMessageStatusTask = new SendChatMessageStatusTask(
								HMBApplication.getInstance().mHMBPref.getObjectIdUser(),
								mHelp.getHelpStatus(),
								1,
								mHelp.getObjectId(),
								ChatUtils.channelChat(mHelp.getHelperId()),
								HMBApplication.getInstance().mHMBPref.getDisplayNameUser(),
								mHelp.getWantId(),
								oldStatus
							);
							sendChatMessageStatusTask.execute();

							// Update UI
							handleUpdateState.sendEmptyMessage(1);
						}
					});
				} else {
					showToast(mActivity, getString(R.string.connect_error_check_network));
				}
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Fetches the current user to read a fresh emailVerified flag before allowing an order. The
	 * overlay opens now and closes first thing in the callback, whatever the result; a fetch error
	 * shows nothing else.
	 */
	@Override
	public void onPlaceOrder() {
		// Start loading.
		handleUpdate.sendEmptyMessage(4);

		// Place Order
		ParseUser currentUser = ParseUser.getCurrentUser();

		currentUser.fetchInBackground(new GetCallback<ParseObject>() {
			@Override
			public void done(ParseObject parseObject, ParseException e) {

				// Finish loading.
				handleUpdate.sendEmptyMessage(3);

				if (e == null) {
					// An unverified user gets the verification dialog instead of the order screen.
					if (!ParseUser.getCurrentUser().getBoolean("emailVerified")) {
						// Any earlier verification dialog is dismissed, so only one is on screen.
						if (mAlertDialog != null && mAlertDialog.isShowing()) {
							mAlertDialog.dismiss();
							mAlertDialog = null;
						}

						mAlertDialog = createConfirmBox(mActivity.getString(R.string.title_email_verification),
							mActivity.getString(R.string.content_verify_email));

						mAlertDialog.show();
					} else { // if current user has verified an email successfully, we will open place order.

						// Verified users go to PlaceOrderFragment with "tab_my_want" 0 and the
						// navigation values. The Help and messages are placed in the application
						// singleton before the switch.
						BaseSherlockFragment baseSherlockFragment = new PlaceOrderFragment();
						Bundle data = new Bundle();
						data.putInt("positionList", mPositionList);
						data.putInt("tab_my_want", 0);
						data.putInt("number_page_chat", mCurrentPageChat);
						data.putInt("number_page_confirm", mCurrentPageConfirm);
						data.putInt("number_page_completed", mCurrentPageCompleted);
						data.putParcelable("wantDetail", mWantDetail);

						HMBApplication.getInstance().setHelpMyWant(mHelp);
						baseSherlockFragment.setArguments(data);

						// save chat message into data store.
						HMBApplication.getInstance().setChatMessages(mChatMessageArrayList);
						mIChangePositionPage.onSwitchToPage(baseSherlockFragment, 1);
					}
				}
			}
		});
	}

	/**
	 * Requests a refund: the current status is kept as the pre-refund status, then status 7 is set
	 * and saved. The redraw at the end runs at once, before the save returns, so the header
	 * already shows the request. A failed save restores the old status and redraws again.
	 */
	@Override
	public void onAskForRefund() {
		if (HMBNetworkUtils.isConnected(mActivity)) {
			if (mHelp == null || HMBApplication.getInstance().mHMBPref == null) {
				return;
			}


			// backup old status.
			mHelp.setPreRefundStatus(mHelp.getHelpStatus());

			// Example: from status 6, oldStatus is 6, the new status is 7, and the status message
			// carries 6 to 7 with sub-record 0.
			final int oldStatus = mHelp.getHelpStatus();

			// status help update to Refund Requested
			mHelp.setHelpStatus(7);
			mHelp.saveInBackground(new SaveCallback() {
				@Override
				public void done(ParseException e) {
					if (e != null) {
						showToast(mActivity, getString(R.string.ask_for_refund_error));
						mHelp.setHelpStatus(oldStatus);
						handleUpdateState.sendEmptyMessage(1);
					} else {
						// status help update to Refund Requested
						SendChatMessageStatusTask sendChatMessageStatusTask = new SendChatMessageStatusTask(
							HMBApplication.getInstance().mHMBPref.getObjectIdUser(),
							mHelp.getHelpStatus(),
							0, // no sub-record status
							mHelp.getObjectId(),
							ChatUtils.channelChat(mHelp.getHelperId()),
							HMBApplication.getInstance().mHMBPref.getDisplayNameUser(),
							mHelp.getWantId(),
							oldStatus);
						sendChatMessageStatusTask.execute();

						// Update UI
						handleUpdateState.sendEmptyMessage(1);
					}
				}
			});
		} else {
			showToast(mActivity, getString(R.string.connect_error_check_network));
		}

		// Update UI
		handleUpdateState.sendEmptyMessage(1);
	}

	/**
	 * Marks the deal completed (status 11) with the same early redraw as onAskForRefund, so the UI
	 * changes before the save returns. A failure restores oldStatus with a toast; success posts a
	 * status message with sub-record 0.
	 */
	@Override
	public void onConfirmReceivedProduct() {

		if (HMBNetworkUtils.isConnected(mActivity)) {
			if (mHelp == null || HMBApplication.getInstance().mHMBPref == null) {
				return;
			}

			final int oldStatus = mHelp.getHelpStatus();

			// status help update to Deal Completed
			mHelp.setHelpStatus(11);
			mHelp.saveInBackground(new SaveCallback() {
				@Override
				public void done(ParseException e) {
					if (e == null) {
						// status help update to Deal Completed
						SendChatMessageStatusTask sendChatMessageStatusTask = new SendChatMessageStatusTask(
							HMBApplication.getInstance().mHMBPref.getObjectIdUser(),
							mHelp.getHelpStatus(),
							0, // no sub-record status
							mHelp.getObjectId(),
							ChatUtils.channelChat(mHelp.getHelperId()),
							HMBApplication.getInstance().mHMBPref.getDisplayNameUser(),
							mHelp.getWantId(),
							oldStatus);
						sendChatMessageStatusTask.execute();

						// Update UI
						handleUpdateState.sendEmptyMessage(1);
					} else {
						mHelp.setHelpStatus(oldStatus);
						showToast(mActivity, getString(R.string.confirm_received_product_error));
						handleUpdateState.sendEmptyMessage(1);
					}
				}
			});

		} else {
			showToast(mActivity, getString(R.string.connect_error_check_network));
		}

		// Update UI
		handleUpdateState.sendEmptyMessage(1);

	}

	/**
	 * Cancels the deal after confirmation: status 2 with sub-record 2, restoring the old status on
	 * a failed save. On "yes", the redraw after the network branch runs either way, before the
	 * save result arrives.
	 */
	@Override
	public void onCancelOrder() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(mContext.getString(R.string.confirmation))
		.setMessage(mContext.getString(R.string.are_you_sure_you_want_to_cancel_this_deal))
		.setNegativeButton(mContext.getString(R.string.title_no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		})
		.setPositiveButton(mContext.getString(R.string.title_yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
				if (HMBNetworkUtils.isConnected(mActivity)) {
					if (mHelp == null || HMBApplication.getInstance().mHMBPref == null) {
						return;
					}

					final int oldStatus = mHelp.getHelpStatus();

					// status help update to Order Cancelled
					mHelp.setHelpStatus(2);
					mHelp.saveInBackground(new SaveCallback() {
						@Override
						public void done(ParseException e) {
							if (e == null) {
								// status help update to Order Cancelled
								SendChatMessageStatusTask sendChatMessageStatusTask = new SendChatMessageStatusTask(
									HMBApplication.getInstance().mHMBPref.getObjectIdUser(),
									mHelp.getHelpStatus(),
									2,
									mHelp.getObjectId(),
									ChatUtils.channelChat(mHelp.getHelperId()),
									HMBApplication.getInstance().mHMBPref.getDisplayNameUser(),
									mHelp.getWantId(),
									oldStatus);
								sendChatMessageStatusTask.execute();

								// Update UI
								handleUpdateState.sendEmptyMessage(1);
							} else {
								mHelp.setHelpStatus(oldStatus);
								showToast(mActivity, getString(R.string.cancel_order_error));
								handleUpdateState.sendEmptyMessage(1);
							}
						}
					});

				} else {
					showToast(mActivity, getString(R.string.connect_error_check_network));
				}

				// Update UI
				handleUpdateState.sendEmptyMessage(1);
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * The arguments are copied rather than reused, so adding "tagRating" does not alter this
	 * fragment's own bundle.
	 */
	@Override
	public void onRateHelper() {
		BaseSherlockFragment baseSherlockFragment = new UserRatingFragment();
		// The chat's own arguments go along, so the rating screen can rebuild this chat on Back.
		Bundle bundle = getArguments() != null ? new Bundle(getArguments()) : new Bundle();
		bundle.putInt("tagRating", 1);

		HMBApplication.getInstance().setHelpMyWant(mHelp);
		baseSherlockFragment.setArguments(bundle);
		mIChangePositionPage.onSwitchToPage(baseSherlockFragment, 1);
	}

	/**
	 * Same navigation as onRateHelper. The status redraw after the switch acts only while the
	 * fragment still has an activity.
	 */
	@Override
	public void onViewRatingResult() {
		BaseSherlockFragment baseSherlockFragment = new UserRatingFragment();
		Bundle bundle = getArguments() != null ? new Bundle(getArguments()) : new Bundle();
		bundle.putInt("tagRating", 1);

		HMBApplication.getInstance().setHelpMyWant(mHelp);
		baseSherlockFragment.setArguments(bundle);
		mIChangePositionPage.onSwitchToPage(baseSherlockFragment, 1);

		// Update UI
		handleUpdateState.sendEmptyMessage(1);
	}

	/**
	 * Clears the suspension and, after a successful save, posts a resume message with sub-record
	 * 6. The network and null checks come first, as in onSuspend.
	 */
	@Override
	public void onResumeHelp() {

		if (!HMBNetworkUtils.isConnected(mActivity)) {
			showToast(mActivity, getString(R.string.connect_error_check_network));
			return;
		}

		if (mHelp == null || HMBApplication.getInstance().mHMBPref == null) {
			return;
		}

		mHelp.setSuspended(false);
		mHelp.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				// On failure the flag goes back to true, and handleUpdate code 2 shows the
				// send-error toast.
				if (e != null) {
					mHelp.setSuspended(true);
					handleUpdate.sendEmptyMessage(2);
					return;
				}
				// help is resumed
				SendChatMessageStatusTask sendChatMessageStatusTask = new SendChatMessageStatusTask(
					HMBApplication.getInstance().mHMBPref.getObjectIdUser(),
					mHelp.getHelpStatus(),
					6, // resumed
					mHelp.getObjectId(),
					ChatUtils.channelChat(mHelp.getHelperId()),
					HMBApplication.getInstance().mHMBPref.getDisplayNameUser(),
					mHelp.getWantId(),
					mHelp.getHelpStatus()
				);
				sendChatMessageStatusTask.execute();

				// update suspended layout
				handleUpdateState.sendEmptyMessage(0);

				// Update UI
				handleUpdateState.sendEmptyMessage(1);
			}
		});
	}

	/**
	 * Only redraws the status UI; nothing is saved here.
	 */
	@Override
	public void onPay() {
		// Update UI
		handleUpdateState.sendEmptyMessage(1);
	}

	/**
	 * Marks the refund received (status 10). Unlike onAskForRefund, nothing is redrawn until the
	 * save returns, and success also refreshes the suspended banner.
	 */
	@Override
	public void onRefundReceived() {
		if (HMBNetworkUtils.isConnected(mActivity)) {
			if (mHelp == null || HMBApplication.getInstance().mHMBPref == null) {
				return;
			}

			final int oldStatus = mHelp.getHelpStatus();

			// status help update to Refund Completed
			mHelp.setHelpStatus(10);
			mHelp.saveInBackground(new SaveCallback() {
				@Override
				public void done(ParseException e) {
					if (e != null) {
						mHelp.setHelpStatus(oldStatus);
						showToast(mActivity, getString(R.string.received_refund_error));
						handleUpdateState.sendEmptyMessage(1);
						return;
					}
					// status help update to Refund Completed
					SendChatMessageStatusTask sendChatMessageStatusTask = new SendChatMessageStatusTask(
						HMBApplication.getInstance().mHMBPref.getObjectIdUser(),
						mHelp.getHelpStatus(),
						0, // no sub-record status
						mHelp.getObjectId(),
						ChatUtils.channelChat(mHelp.getHelperId()),
						HMBApplication.getInstance().mHMBPref.getDisplayNameUser(),
						mHelp.getWantId(),
						oldStatus);
					sendChatMessageStatusTask.execute();

					// update suspended layout
					handleUpdateState.sendEmptyMessage(0);

					// Update UI
					handleUpdateState.sendEmptyMessage(1);
				}
			});
		} else {
			showToast(mActivity, getString(R.string.connect_error_check_network));
		}
	}

	/**
	 * Cached bitmaps are cleared before the base class tears down.
	 */
	@Override
	public void onDestroy() {
		deleteCacheBitmap();
		super.onDestroy();
	}

	/**
	 * Opens the given user's profile with "fromMyWantChatFragment" 3 and the page numbers. The
	 * Help and current messages are placed in the singleton before the switch.
	 */
	@Override
	public void onClickItemChangeFragment(String userId, int tab) {

		BaseSherlockFragment myOtherProfileChatFragment = new OtherUserProfileFragment();
		Bundle data = new Bundle();
		data.putString("userId", userId);
		data.putInt("fromMyWantChatFragment", 3);
		data.putInt("number_page_chat", mCurrentPageChat);
		data.putInt("number_page_confirm", mCurrentPageConfirm);
		data.putInt("number_page_completed", mCurrentPageCompleted);
		data.putParcelable("wantDetail", mWantDetail);
		HMBApplication.getInstance().setHelpMyWant(mHelp);
		//save chat messages to data store.
		HMBApplication.getInstance().setChatMessages(mChatMessageArrayList);

		myOtherProfileChatFragment.setArguments(data);
		mIChangePositionPage.onSwitchToPage(myOtherProfileChatFragment, 1);
	}

	/**
	 * Scrolling needs the list view, so before onCreateView this does nothing.
	 */
	@Override
	public void onScrollToPosition(int position) {
		if (mLvChat != null) {
			mLvChat.smoothScrollToPosition(position);
		}
	}

	/**
	 * A single listener for the action bar, the two status rows and the input buttons, dispatched
	 * by view id.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// action bar
		case R.id.layoutBack:
			backToFragmentPrevious();

			break;

		// The action sheet opens only when there is both a Help and a loaded list; it is given the
		// current message count.
		case R.id.rlActionSheetChat:
			if (mHelp != null && mChatMessageArrayList != null) {
				FragmentManager fmChatFragment = getActivity().getSupportFragmentManager();
				ChatDialogFragment chatDialogFragment = ChatDialogFragment.newInstance(MyWantChatFragment.this, mHelp, mChatMessageArrayList.size());
				chatDialogFragment.show(fmChatFragment, TAG_DIALOG);
			}

			break;

			// form
		case R.id.lnRate:
			// opening to User Rating Fragment (Rate Screen)
			Bundle dataRate = getArguments() != null ? new Bundle(getArguments()) : new Bundle();
			// Same result as onRateHelper: a copy of this fragment's arguments plus "tagRating" 1.
			BaseSherlockFragment baseSherlockFragmentRate = new UserRatingFragment();
			HMBApplication.getInstance().setHelpMyWant(mHelp);
			dataRate.putInt("tagRating", 1);
			baseSherlockFragmentRate.setArguments(dataRate);
			mIChangePositionPage.onSwitchToPage(baseSherlockFragmentRate, 1);

			break;

		case R.id.lnStatusOrder:
			// opening to Detail Purchase Order (Status HELP)
			BaseSherlockFragment baseSherlockFragmentPurchase = new DetailPurchaseOderFragment();

			// save chat message into data store.
			HMBApplication.getInstance().setChatMessages(mChatMessageArrayList);
			// The order detail page gets the Help and messages through the singleton and the
			// navigation values through its arguments.
			HMBApplication.getInstance().setHelpMyWant(mHelp);

			Bundle data = new Bundle();
			data.putInt("positionList", this.mPositionList);
			data.putInt("tab_my_want", 0);
			data.putInt("number_page_chat", mCurrentPageChat);
			data.putInt("number_page_confirm", mCurrentPageConfirm);
			data.putInt("number_page_completed", mCurrentPageCompleted);
			data.putParcelable("wantDetail", mWantDetail);

			baseSherlockFragmentPurchase.setArguments(data);
			mIChangePositionPage.onSwitchToPage(baseSherlockFragmentPurchase, 1);
			break;

		case R.id.ibAddChat:
			// choice add text or photo
			FragmentManager fmKindOfMessageFragment = getActivity().getSupportFragmentManager();
				// The chooser dialog receives this fragment as its target.
				KindOfMessageDialogFragment kindOfMessageDialogFragment = KindOfMessageDialogFragment.newInstance(MyWantChatFragment.this);
				kindOfMessageDialogFragment.show(fmKindOfMessageFragment, TAG_DIALOG);

			break;

		case R.id.ibChat:
			// The send button is disabled first so a second tap cannot start another send. Code 5
			// enables it again after the push succeeds or when the preconditions fail, code 11 when
			// nothing could be sent.
			handleUpdate.sendEmptyMessage(6);

			// If the Help, the input, the preferences or the want detail is missing, code 5 runs
			// instead, which also clears the typed text.
			if (mHelp != null && mEtChat != null
				&& HMBApplication.getInstance().mHMBPref != null
				&& HMBApplication.getInstance().getWantMyWantDetail() != null) {

				// Status code 2 shows the action bar progress. The push callback, a failed send or
				// the offline path hides it again.
				handleUpdateState.sendEmptyMessage(2);

				// if internet is connected then we will send chat message to parse website.
				if (HMBNetworkUtils.isConnected(mActivity)) {
					// The first message on a Help in status 1 moves it to status 2. That save has
					// no callback, and the text send does not wait for it.
					if (mHelp.getHelpStatus() == 1) {
						mHelp.setHelpStatus(2);
						mHelp.saveInBackground();
					}

					// A previous send that is still tracked is cancelled before the new one
					// replaces it.
					if (mSendChatMessageTask != null && !mSendChatMessageTask.isCancelled()) {
						mSendChatMessageTask.cancel(true);
					}
					// send chat text to server parse server.
					mSendChatMessageTask = new SendChatMessageTextTask(
						mEtChat.getText().toString(),
						HMBApplication.getInstance().mHMBPref.getObjectIdUser(),
						HMBApplication.getInstance().mHMBPref.getDisplayNameUser(),
						mHelp.getObjectId(),
						ChatUtils.channelChat(mHelp.getHelperId()),
						HMBApplication.getInstance().getWantMyWantDetail().getObjectId());
					mSendChatMessageTask.execute();
				} else {
					// show a message toast
					showToast(mActivity, getString(R.string.connect_error_check_network));

					// finish sending.
					handleUpdateState.sendEmptyMessage(3);
					handleUpdate.sendEmptyMessage(11);
				}
			} else {
				// set state enable for button send chat
				handleUpdate.sendEmptyMessage(5);
			}

			break;
		default:
			break;
		}
	}

	/**
	 * Rebuilds NegotiateFragment from the three page numbers and the want detail, with 1 as its
	 * last argument.
	 */
	private void backToFragmentPrevious() {
		BaseSherlockFragment negotiateFragment = NegotiateFragment.newInstance(
			mCurrentPageChat,
			mCurrentPageConfirm,
			mCurrentPageCompleted,
			mWantDetail,
			1);

		mIChangePositionPage.onSwitchToPage(negotiateFragment, 1);
	}

	/**
	 * Enables the chat action sheet unless the help is blocked.
	 */
	private void showActionSheet(final Help help, boolean isWanterPerspective) {
		// Needs the action bar views from setUserVisibleHint; until they exist, it returns without
		// changes. A blocked Help disables the sheet; any other Help enables it.
		if (help != null && getActivity() != null) {
			if (mRlActionSheetChat == null) { return; }

			if (help.isBlocked()) {
				mRlActionSheetChat.setEnabled(false);

			} else {
				mRlActionSheetChat.setEnabled(true);
			}
		}
	}

	/**
	 * Feature Chat
	 * this method will process layout when help instance is called
	 */
	private void showUIStatus(Help help, boolean isWanterPerspective) {
		// Blocked takes precedence over suspended, and suspended over the status switch, so a
		// blocked Help never reaches the status rows. The input and status views from onCreateView
		// must already be bound.
		if (help != null && getActivity() != null) {
			// Blocked disables the action sheet, both buttons and the input, and the title becomes
			// the blocked text.
			if (help.isBlocked()) {

				if (mRlActionSheetChat != null) {
					mRlActionSheetChat.setEnabled(false);
				}

				// disable button add chat, button chat, and edittext chat
				mIbAddChat.setEnabled(false);
				mIbChat.setEnabled(false);
				mEtChat.setEnabled(false);

				if (mTvTitle != null) {
					// title of action bar
					mTvTitle.setText(getResources().getString(R.string.helper_blocked));
				}
			} else {
				// Suspended keeps the action sheet enabled but disables sending, and keeps the
				// helper's name as the title.
				if (help.isSuspended()) {

					if (mRlActionSheetChat != null) {
						mRlActionSheetChat.setEnabled(true);
					}

					// disable button add chat, button chat, and edittext chat
					mIbAddChat.setEnabled(false);
					mIbChat.setEnabled(false);
					mEtChat.setEnabled(false);

					if (mTvTitle != null && mHelp != null && mHelp.getHelperDisplayName() != null) {
						// title of action bar
						mTvTitle.setText(mHelp.getHelperDisplayName());
					}
				} else {
					// Neither blocked nor suspended: sending is enabled first, and then the status
					// switch may disable it again (status 9).
					if (mRlActionSheetChat != null) {
						mRlActionSheetChat.setEnabled(true);
					}


					// enable button add chat, button chat, and edittext chat
					mIbAddChat.setEnabled(true);
					mIbChat.setEnabled(true);
					mEtChat.setEnabled(true);

					if (mTvTitle != null && mHelp != null && mHelp.getHelperDisplayName() != null) {
						// title of action bar
						mTvTitle.setText(mHelp.getHelperDisplayName());
					}


					// layout purchaseOrder
					switch (help.getHelpStatus()) {

					// Statuses 3 to 8 and 10 share one layout: rate row hidden, order row shown,
					// text made of the deal-status label, a space and a per-status string. Only 3,
					// 4 and 5 depend on the perspective; for example, status 4 seen by the wanter
					// reads the label followed by the accepted-waiting-for-your-payment string.
					case 3:
						// layout purchaseOrder
						if (mLnRate != null) {
							mLnRate.setVisibility(View.GONE);
						}
						if (mLnStatusOrder != null) {
							mLnStatusOrder.setVisibility(View.VISIBLE);
						}

						if (isWanterPerspective) {
							mTvStatusPurchaseOrder.setText(
								getResources().getString(R.string.deal_status) + " " +
								getResources().getString(R.string.waiting_for_helper_acceptance));
						} else {
							mTvStatusPurchaseOrder.setText(
								getResources().getString(R.string.deal_status) + " " +
								getResources().getString(R.string.waiting_for_your_acceptance));
						}

						break;

					case 4:
						// layout purchaseOrder
						if (mLnRate != null) {
							mLnRate.setVisibility(View.GONE);
						}
						if (mLnStatusOrder != null) {
							mLnStatusOrder.setVisibility(View.VISIBLE);
						}

						if (isWanterPerspective) {
							mTvStatusPurchaseOrder.setText(
								getResources().getString(R.string.deal_status) + " " +
								getResources().getString(R.string.deal_accepted_waiting_for_your_payment));
						} else {
							mTvStatusPurchaseOrder.setText(
								getResources().getString(R.string.deal_status) + " " +
								getResources().getString(R.string.waiting_for_wanter_payment));
						}

						break;

					case 5:
						// layout purchaseOrder
						if (mLnRate != null) {
							mLnRate.setVisibility(View.GONE);
						}
						if (mLnStatusOrder != null) {
							mLnStatusOrder.setVisibility(View.VISIBLE);
						}

						if (isWanterPerspective) {
							mTvStatusPurchaseOrder.setText(
								getResources().getString(R.string.deal_status) + " " +
								getResources().getString(R.string.payment_made_waiting_for_delivery));
						} else {
							mTvStatusPurchaseOrder.setText(
								getResources().getString(R.string.deal_status) + " " +
								getResources().getString(R.string.payment_made_ready_for_shipping));
						}

						break;

					case 6:
						// layout purchaseOrder
						if (mLnRate != null) {
							mLnRate.setVisibility(View.GONE);
						}
						if (mLnStatusOrder != null) {
							mLnStatusOrder.setVisibility(View.VISIBLE);
						}

						mTvStatusPurchaseOrder.setText(
							getResources().getString(R.string.deal_status) + " " +
							getResources().getString(R.string.product_shipped));

						break;

					case 7:
						// layout purchaseOrder
						if (mLnRate != null) {
							mLnRate.setVisibility(View.GONE);
						}
						if (mLnStatusOrder != null) {
							mLnStatusOrder.setVisibility(View.VISIBLE);
						}

						mTvStatusPurchaseOrder.setText(
							getResources().getString(R.string.deal_status) + " " +
							getResources().getString(R.string.refund_requested));

						break;

					case 8:
						// layout purchaseOrder
						if (mLnRate != null) {
							mLnRate.setVisibility(View.GONE);
						}
						if (mLnStatusOrder != null) {
							mLnStatusOrder.setVisibility(View.VISIBLE);
						}

						mTvStatusPurchaseOrder.setText(
							getResources().getString(R.string.deal_status) + " " +
							getResources().getString(R.string.refund_accepted));

						break;

					// Status 9 disables sending and titles the bar as rejected; the rate and order
					// rows keep their current visibility.
					case 9:

						// disable button add chat, button chat, and edittext chat
						mIbAddChat.setEnabled(false);
						mIbChat.setEnabled(false);
						mEtChat.setEnabled(false);

						if (mTvTitle != null) {
							// title of action bar
							mTvTitle.setText(getResources().getString(R.string.rejected));
						}

						break;

					case 10:
						// layout purchaseOrder
						if (mLnRate != null) {
							mLnRate.setVisibility(View.GONE);
						}
						if (mLnStatusOrder != null) {
							mLnStatusOrder.setVisibility(View.VISIBLE);
						}

						mTvStatusPurchaseOrder.setText(
							getResources().getString(R.string.deal_status) + " " +
							getResources().getString(R.string.refund_completed));

						break;

					// Status 11 shows the rate row only to the wanter of a Help that is not yet
					// rated; the order row always shows the completed text.
					case 11:
						// layout purchaseOrder
						if (!mHelp.isRated()) {
							if (isWanterPerspective) {
								mLnRate.setVisibility(View.VISIBLE);
							} else {
								mLnRate.setVisibility(View.GONE);
							}
						} else {
							mLnRate.setVisibility(View.GONE);
						}

						if (mLnStatusOrder != null) {
							mLnStatusOrder.setVisibility(View.VISIBLE);
						}
						mTvStatusPurchaseOrder.setText(
							getResources().getString(R.string.deal_status) + " " +
							getResources().getString(R.string.deal_completed));
						break;

					// Any other status, such as 1 or 2, hides the order row; the rate row is not
					// touched.
					default:
						// layout purchaseOrder
						if (mLnStatusOrder != null) {
							mLnStatusOrder.setVisibility(View.GONE);
						}
						break;
					}
				}
			}

		}
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement ISwitchFragment, otherwise this cast throws
		// ClassCastException on attach.
		mISwitchFragment = (ISwitchFragment) activity;
	}


	/**
	 * Reads up to 500 messages of the Help from Parse's local datastore, oldest first, and appends
	 * them to the shared list, so the chat shows without the network. The background step returns
	 * a map holding only "messageData", or null when cancelled or on a query error.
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
			// Starts the loading overlay. ChatMessageTask's post-execute ends it (offline, this
			// task's own).
			handleUpdate.sendEmptyMessage(4);
			super.onPreExecute();
		}

		@Override
		protected void onCancelled() {
			// without a server load no other task ends the overlay, so it ends here
			if (mChatMessageTask == null) {
				handleUpdate.sendEmptyMessage(3);
			}
			super.onCancelled();
		}

		/**
		 * A null help id returns null; onPostExecute then still builds the adapter from the list
		 * as it is.
		 */
		@Override
		protected HashMap<String, Object> doInBackground(Void... params) {
			HashMap<String, Object> hashMap = null;

			if (helpId == null) {
				return null;
			}

			try {
				hashMap = new HashMap<>();
				Log.i("MyWantChatFragment", "######MyWantChatFragment: 1 #####");

				// get chat message with dataset
				ParseQuery<ChatMessage> query = ChatMessage.getQuery();
				// Uses the same filter, limit and order as ChatMessageTask, which pins its
				// results, so this query sees what the last server load stored.
				query.whereEqualTo("helpId", helpId);

				// we just pinned 500 items.
				query.setLimit(500);
				query.orderByAscending("createdAt"); // order by ascending
				query.fromLocalDatastore(); // Get data from Local Data Store. not get data from Parse.


				Log.i("MyWantChatFragment", "######MyWantChatFragment: a2 #####");

				List<ChatMessage> chatMessageArrayList = query.find();

				Log.i("MyWantChatFragment", "######MyWantChatFragment: a3 #####");

				Log.i("MyWantChatFragment", "######MyWantChatFragment: 2 #####");

				// Sides and image URLs are set only when a user id is stored; without one, the
				// messages come back unmarked.
				if (chatMessageArrayList != null && HMBApplication.getInstance().mHMBPref != null
					&& HMBApplication.getInstance().mHMBPref.getObjectIdUser() != null
					&& !"".equals(HMBApplication.getInstance().mHMBPref.getObjectIdUser())) {
					if (chatMessageArrayList != null) {
						for (int i = 0; i < chatMessageArrayList.size(); i++) {
							ChatMessage chatMessage = chatMessageArrayList.get(i);
							if (chatMessage != null) {
								if (chatMessage.getSenderId() != null
									&& HMBApplication.getInstance().mHMBPref.getObjectIdUser().equals(chatMessage.getSenderId())) {
									chatMessageArrayList.get(i).setMessageUser(0); //set userType=0 for displaying on right
								} else {
									chatMessageArrayList.get(i).setMessageUser(1); //set userType=1 for displaying on left
								}

								// Copies the media file's URL into mediaPhoto for display.
								if (chatMessage.getMedia() != null
									&& chatMessage.getMedia().getUrl() != null) {
									chatMessage.setMediaPhoto(chatMessage.getMedia().getUrl());
								}
							}
						}
					} else {
						chatMessageArrayList = new ArrayList<>();
					}
				}

				// Checked after the query, so a task cancelled in the meantime hands back nothing.
				if (isCancelled()) {
					// our background task is still running at the point, we need
					// to stop processing further and return null
					hashMap = null;
				} else {
					hashMap.put("messageData", chatMessageArrayList);
					Log.i("MyWantChatFragment", "######MyWantChatFragment: 3 #####");

				}

			} catch (ParseException e) {
				Log.i("MyWantChatFragment", "######MyWantChatFragment: 3b #####");

				e.printStackTrace();
				// Cancelling here makes AsyncTask call onCancelled instead of onPostExecute, and
				// that closes the overlay when no server load was started.
				cancel(true);
				hashMap = null;
			}

			return hashMap;
		}

		/**
		 * Adds the loaded messages to the shared list; the server load later replaces the whole
		 * list. It then rebuilds the adapter (code 0) and updates the action sheet (code 7).
		 */
		@Override
		protected void onPostExecute(HashMap<String, Object> result) {
			if (!isCancelled()) {
				Log.i("MyWantChatFragment", "######MyWantChatFragment: 4 #####");

				if (mChatMessageArrayList == null) {
					mChatMessageArrayList = new ArrayList<>();
				}

				if (result != null) {
					// add dataset chatMessage instance to arrayList.
					if (result.get("messageData") != null) {
						mChatMessageArrayList.addAll((List<ChatMessage>) result.get("messageData"));
					}

					// update numberBatches
					if (result.get("batchesData") != null) {
						mNumberBatches = (int[]) result.get("batchesData");
						handleUpdate.sendEmptyMessage(9);
					}

					// update help instance
					if (result.get("helpData") != null) {
						mHelp = (Help) result.get("helpData");
						HMBApplication.getInstance().setHelpMyWant(mHelp);
					}
				}

				Log.i("MyWantChatFragment", "######MyWantChatFragment: 5 #####");

				// update adapter.
				handleUpdate.sendEmptyMessage(0);

				Log.i("MyWantChatFragment", "######MyWantChatFragment: 6 #####");

				Log.i("MyWantChatFragment", "######MyWantChatFragment: 7 #####");

				// Note: update state of action sheet.
				handleUpdate.sendEmptyMessage(7);
				// offline no server load follows to end the overlay, so it ends here
				if (!HMBNetworkUtils.isConnected(mActivity)) {
					handleUpdate.sendEmptyMessage(3);
				}


				Log.i("MyWantChatFragment", "######MyWantChatFragment: 8 #####");

			}
		}

	}

	/**
	 * Loads the Help and its messages from the server. It counts batches for the host, resets the
	 * wanter's unread count, fetches up to 500 messages oldest first, and pins them to the local
	 * datastore for the next offline load. Any ParseException turns the whole result into null.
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
			HashMap<String, Object> hashMap = null;

			if (helpId == null) {
				return null;
			}

			try {
				hashMap = new HashMap<>();


				// query number of numberBatches. We just count on sender to helper.
				if (userId != null) {
					// Skipped without a user id; the host's counts are then not updated.
					int[] numberBatches = QueryUtils.queryNumberBatches(userId, helpId, true);
					hashMap.put("batchesData", numberBatches);
				}


				// get help instance
				ParseQuery<Help> queryHelp = Help.getQuery();
				// getFirst throws ParseException when no Help matches, which ends this load with a
				// null result.
				queryHelp.whereEqualTo("objectId", helpId);

				// set number of unread message for wanter to 0
				Help help = queryHelp.getFirst();
				// Opening the chat clears the wanter's unread counter; saveEventually keeps the
				// change queued if it cannot be sent now.
				help.setNumberUnreadMessageWanter(0);

				Log.i("MyWantChatFragment", "######help.status : " + help.getHelpStatus());

				help.saveEventually();

				// get help from parse.com.. no need call: queryHelp.fromLocalDatastore()
				hashMap.put("helpData", help);


				// get chat message with dataset
				ParseQuery<ChatMessage> query = null;
				query = ChatMessage.getQuery();

			    query.whereEqualTo("helpId", helpId);


				// we just pinned 500 items.
				query.setLimit(500);
				query.orderByAscending("createdAt"); // order by ascending

				//Pin them all
				List<ChatMessage> chatMessageArrayList = query.find();
				// Pinning stores this page of messages in the local datastore, which
				// ChatMessageTaskFromLocalDataStore reads on the next open.
				ParseObject.pinAll(chatMessageArrayList);
				Log.i("MyWantChatFragment", "######Pinning result: ");

				Log.i("MyWantChatFragment", "######num or records: "+String.valueOf(chatMessageArrayList.size()));


				//Query pinned records
				ParseQuery<ChatMessage> queryLocalCheck = ChatMessage.getQuery();
				// This second local query only feeds the count in the log line below; its list is
				// not returned.
				queryLocalCheck.whereEqualTo("helpId", helpId);

				queryLocalCheck.setLimit(500);
				queryLocalCheck.orderByAscending("createdAt"); // order by ascending
				queryLocalCheck.fromLocalDatastore();
				Log.i("MyWantChatFragment", "######MyWantChatFragment: a2 #####");
				List<ChatMessage> chatMessageArrayListLocalCheck = queryLocalCheck.find();
				Log.i("MyWantChatFragment", "######num or pinned records: "+String.valueOf(chatMessageArrayListLocalCheck.size()));


				if ( chatMessageArrayList != null && HMBApplication.getInstance().mHMBPref != null
						&& HMBApplication.getInstance().mHMBPref.getObjectIdUser() != null
						&& !"".equals(HMBApplication.getInstance().mHMBPref.getObjectIdUser()) ) {
					if (chatMessageArrayList != null) {
						Log.i("MyWantChatFragment", "######chatMessageArrayList not null #####");
						for (int i = 0; i < chatMessageArrayList.size(); i++) {
							ChatMessage chatMessage = chatMessageArrayList.get(i);
							if (chatMessage != null) {
								if (chatMessage.getSenderId() != null
										&& HMBApplication.getInstance().mHMBPref.getObjectIdUser().equals(chatMessage.getSenderId())) {
									chatMessageArrayList.get(i).setMessageUser(0); //set userType=0 for displaying on right
								} else {
									chatMessageArrayList.get(i).setMessageUser(1); //set userType=1 for displaying on left
								}

								if (chatMessage.getMedia() != null
										&& chatMessage.getMedia().getUrl() != null) {
									chatMessage.setMediaPhoto(chatMessage.getMedia().getUrl());
								}
							}
						}
					} else {
						chatMessageArrayList = new ArrayList<>();
					}
				}

				if (isCancelled()) {
					// our background task is still running at the point, we need
					// to stop processing further and return null
					hashMap = null;
				} else {
					hashMap.put("messageData", chatMessageArrayList);
				}

			} catch (ParseException e) {
				Log.i("MyWantChatFragment", "######Pin Failed #####");
				hashMap = null;
			}

			return hashMap;
		}

		/**
		 * Replaces the shared list with the server result, and the Help with the server copy,
		 * which also goes to the singleton and triggers a status redraw. Then it rebuilds the
		 * adapter, closes the overlay opened by the local load, and updates the action sheet.
		 */
		@Override
		protected void onPostExecute(HashMap<String, Object> result) {
			if (!isCancelled()) {
				Log.i("MyWantChatFragment", "######onPostExecute #####");
				// The list is replaced by the server's result; a failed load keeps it as it was.
				if (mChatMessageArrayList == null || result != null) {
					mChatMessageArrayList = new ArrayList<>();
				}

				if (result != null) {
					// add dataset chatMessage instance to arrayList.
					if (result.get("messageData") != null) {
						mChatMessageArrayList.addAll((List<ChatMessage>) result.get("messageData"));
					}

					// update numberBatches
					if (result.get("batchesData") != null) {
						// Code 9 forwards these counts to the host activity.
						mNumberBatches =  (int[]) result.get("batchesData");
						handleUpdate.sendEmptyMessage(9);
					}

					// update help instance
					if (result.get("helpData") != null) {
						mHelp = (Help) result.get("helpData");
						HMBApplication.getInstance().setHelpMyWant(mHelp);

						if (mHelp != null) {
							Log.i("MyWantChatFragment", "###### Update Purchase Order Header After Loading Data #####");
							// update status help to UI.
							showUIStatus(mHelp, true);
						}
					}
				}

				// update adapter.
				handleUpdate.sendEmptyMessage(0);

				// finish loading.
				handleUpdate.sendEmptyMessage(3);

				// Note: update state of action sheet.
				handleUpdate.sendEmptyMessage(7);
				showTooltip();

			}
		}

	}

	/**
	 * Sends one text message. It saves the message synchronously on the background thread, updates
	 * the want's date and the helper's unread count, then starts the "push" cloud function. The
	 * push callback sets the button and input state; onPostExecute appends the saved message to
	 * the list.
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
			// Start loading
			handleUpdate.sendEmptyMessage(4);
			super.onCancelled();
		}

		@Override
		protected ChatMessage doInBackground(Void... params) {
			// Empty text, a missing sender id, help id or channel, or a null sender name returns
			// null without saving; onPostExecute then re-enables the send button.
			if ( (content == null || "".equals(content))
				|| (senderId == null || "".equals(senderId))
				|| senderName == null
				|| (helpId == null || "".equals(helpId))
				|| (channel == null || "".equals(channel))) {
				// we can not send message without content, without ownerId and without helpId,
				return null;
			}

			// push notification
			// send chat message to parse Server background
			String alert = senderName + ": " + content;

			String timeSend = TimeUtils.getCurrentTimeString("d MMM yyyy - hh:mm aa");
			ChatMessage chatMessage = new ChatMessage();
			chatMessage.setMessageType(1);
			chatMessage.setContent(content);
			chatMessage.setSenderId(senderId);
			chatMessage.setSenderName(senderName);
			chatMessage.setTimeSend(TimeUtils.getDateString("d MMM yyyy - hh:mm aa", timeSend));
			chatMessage.setHelpId(helpId);
			chatMessage.setAlert(alert);
			chatMessage.setIsRead(false);
			chatMessage.setSenderIsHelper(false);

			try {
				// A failed save returns null, so nothing is pushed or appended, and onPostExecute
				// restores the button and the action bar progress.
				chatMessage.save();
			} catch (ParseException e) {
				return null;
			}

			// Update the wantDate
			QueryUtils.updatedDateWant(wantId);

			// update number unread message for helper.
			QueryUtils.updateNumberUnread(helpId, true);

			// broadcast to parse website.
			HashMap<String, Object> chatParam = ChatUtils.chatText(
				content, senderId, senderName,
				helpId, alert, wantId,
				channel,
				String.valueOf(System.currentTimeMillis()));

			// The callback runs later. On error it shows the send-error toast and re-enables the
			// button, keeping the text (codes 2 and 11). On success it clears the input and
			// enables sending (code 5). Both paths close the overlay and the action bar progress.
			ParseCloud.callFunctionInBackground("push", chatParam, new FunctionCallback<Object>() {
				@Override
				public void done(Object object, ParseException e) {
					if (e != null) {
						// show send error
						handleUpdate.sendEmptyMessage(2);
						handleUpdate.sendEmptyMessage(11);
					} else {
						// clear input and enable send button
						handleUpdate.sendEmptyMessage(5);
					}

					// finish loading.
					handleUpdate.sendEmptyMessage(3);

					// hide progress in action bar.
					handleUpdateState.sendEmptyMessage(3);
				}
			});

			return chatMessage;
		}

		/**
		 * Closes the loading overlay before sending; the send's progress appears in the action bar
		 * instead.
		 */
		@Override
		protected void onPreExecute() {
			handleUpdate.sendEmptyMessage(3);
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		/**
		 * Adds the saved message to the list the adapter was built from, then code 1 redraws and
		 * scrolls. The tooltip check fires when the list reaches exactly two messages.
		 */
		@Override
		protected void onPostExecute(ChatMessage result) {
			if (mChatMessageArrayList == null) {
				mChatMessageArrayList = new ArrayList<>();
			}

			if (result != null) {
				mChatMessageArrayList.add(result);
			} else {
				// Nothing was sent (empty text or a failed save), so no push callback follows:
				// the send button and the action bar progress come back here, the text stays.
				handleUpdate.sendEmptyMessage(11);
				handleUpdateState.sendEmptyMessage(3);
			}

			handleUpdate.sendEmptyMessage(1);

			// Tooltip of Chat
			int numMessage = mChatMessageArrayList.size();
			Log.i("MyWantChatFragment", "Message Size: " + numMessage);

			if (numMessage == 2) {
				showTooltip();
			}
		}
	}

	/**
	 * Finishes a photo message that sendImageMessageChat already saved. It updates the want's date
	 * and the helper's unread count, pushes through ChatUtils.chatImage, and appends the message
	 * it was given.
	 */
	private class SendChatPhotoStatusTask extends AsyncTask<Void, Void, ChatMessage> {
		private String messageChatUrl;
		private String senderId;
		private String senderName;
		private String helpId;
		private String channel;
		private String wantId;
		private ChatMessage chatMessage;

		private SendChatPhotoStatusTask(String messageChatUrl, String senderId, String senderName, String helpId, String channel, String wantId, ChatMessage chatMessage) {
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
			// Start loading
			handleUpdate.sendEmptyMessage(4);
			super.onCancelled();
		}

		/**
		 * Only the sender id, help id and channel are required here; a null sender name gives an
		 * empty alert.
		 */
		@Override
		protected ChatMessage doInBackground(Void... params) {
			if ( (senderId == null || "".equals(senderId))
				|| (helpId == null || "".equals(helpId))
				|| (channel == null || "".equals(channel))) {

				// we can not send message without content, without ownerId and without helpId,
				return null;
			}

			// push notification
			String alert = (senderName == null)
				? ""
				: senderName + getResources().getString(R.string.send_a_photo);

			String timeSend = TimeUtils.getCurrentTimeString("d MMM yyyy - hh:mm aa");

			// Update the wantDate
			QueryUtils.updatedDateWant(wantId);

			// update number unread message for helper.
			QueryUtils.updateNumberUnread(helpId, true);

			// Same callback codes as the text push, except that a failure shows the toast without
			// re-enabling the send button.
			ChatUtils.chatImage(
				messageChatUrl, senderId, senderName,
				helpId, alert, wantId,
				channel,
				String.valueOf(System.currentTimeMillis()),
				new FunctionCallback<Object>() {

				@Override
				public void done(Object object, ParseException e) {
					if (e != null) {
						// show send error
						handleUpdate.sendEmptyMessage(2);
					} else {
						// clear input and enable send button
						handleUpdate.sendEmptyMessage(5);
					}

					// finish loading.
					handleUpdate.sendEmptyMessage(3);
				}
			});

			// Returns the message it was given, so the list shows the object that was saved.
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
			if (mChatMessageArrayList == null) {
				mChatMessageArrayList = new ArrayList<>();
			}

			if (result != null) {
				mChatMessageArrayList.add(result);
			}
			handleUpdate.sendEmptyMessage(1);
		}
	}

	/**
	 * Posts a status-change message. It builds the alert from both display names and the new
	 * status and sub-record, and saves a type 5 message. It then updates the want's status
	 * counters and the helper's unread count, and pushes it with ChatUtils.chatStatus. Every
	 * caller starts it only after its own Help save succeeded.
	 */
	private class SendChatMessageStatusTask extends AsyncTask<Void, Void, ChatMessage> {
		private String senderId;
		private int newHelpStatus;
		private int helpStatusSubRecord;
		private String helpId;
		private String channel;
		private String senderName;
		private String wantId;
		/**
		 * Status before the change, paired with newHelpStatus in updateNumberHelpStatus. Example:
		 * rejecting from 4 gives status 4 and newHelpStatus 9; suspend, resume and block pass the
		 * same value twice.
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
			// Start loading
			handleUpdate.sendEmptyMessage(4);
			super.onCancelled();
		}

		/**
		 * Same precondition as the other send tasks. The alert reads mHelp's names when the task
		 * runs, so mHelp must still be set then.
		 */
		@Override
		protected ChatMessage doInBackground(Void... params) {
			if ( (senderId == null || "".equals(senderId))
				|| (helpId == null || "".equals(helpId))
				|| (channel == null || "".equals(channel)) ) {
				// we can not send message without content, without ownerId and without helpId,
				return null;
			}

			// push notification
			// send chat message to parse Server background
			String alert = ChatUtils.stateMessage(
				mActivity,
				mHelp.getWanterDisplayName(),
				mHelp.getHelperDisplayName(),
				newHelpStatus,
				helpStatusSubRecord,
				false);

			// Unlike the text task, the formatted time string is stored as is and also passed to
			// the push.
			String timeSend = TimeUtils.getCurrentTimeString("d MMM yyyy - hh:mm aa");
			ChatMessage chatMessage = new ChatMessage();

			// update new chat message for sender
			chatMessage.setMessageType(5);
			chatMessage.setSenderId(senderId);
			chatMessage.setSenderName(senderName);
			chatMessage.setNewStatus(newHelpStatus);
			chatMessage.setStatusSubrecord(helpStatusSubRecord);
			chatMessage.setTimeSend(timeSend);
			chatMessage.setHelpId(helpId);
			chatMessage.setAlert(alert);
			chatMessage.setIsRead(false);
			chatMessage.setSenderIsHelper(false);

			// A failed save returns null, which skips the counters and the push; onPostExecute
			// then only redraws the list.
			try {
				chatMessage.save();
			} catch (ParseException e) {
				return null;
			}

			// Update status in wantDetail
			QueryUtils.updateNumberHelpStatus(wantId, status, newHelpStatus);

			// update number unread message for helper.
			QueryUtils.updateNumberUnread(helpId, true);

			ChatUtils.chatStatus(
				senderId, "" + newHelpStatus,
				"" + helpStatusSubRecord, helpId, alert, wantId,
				channel,
				timeSend,
				new FunctionCallback<Object>() {
				@Override
				public void done(Object object, ParseException e) {
					if (e != null) {
						// show send error
						handleUpdate.sendEmptyMessage(2);

					} else {
						// clear input and enable send button
						handleUpdate.sendEmptyMessage(5);
					}

					// finish loading.
					handleUpdate.sendEmptyMessage(3);
				}
			});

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

		/**
		 * Appends the status message, so it shows in the chat right away.
		 */
		@Override
		protected void onPostExecute(ChatMessage result) {
			if (mChatMessageArrayList == null) {
				mChatMessageArrayList = new ArrayList<>();
			}

			if (result != null) {
				mChatMessageArrayList.add(result);
			}

			handleUpdate.sendEmptyMessage(1);
		}
	}

	/**
	 * General UI codes: 0 new adapter, 1 refresh, 2 send error toast, 3 hide and 4 show the
	 * loading overlay, 5 clear input and enable send, 6 disable send, 7 action sheet state, 8
	 * re-attach adapter, 9 report batches, 10 adapter picks up the new Help, 11 enable send and
	 * keep the input.
	 */
	Handler handleUpdate = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A Handler built without a Looper argument uses the looper of the thread that created
			// it. Every case that touches views checks getActivity first, so late messages from
			// background callbacks change nothing.
			switch (msg.what) {

			// Built from the current mChatMessageArrayList and mHelp. setSelection runs through
			// post, so the ListView lays out the new adapter before scrolling to the last row.
			case 0:
				if (getActivity() != null) {
					// create an adapter
					mChatMessageAdapter = new ChatMessageAdapter(
						mIActionSendMessage,
						null,
						mMyWantChatFragment,
						mActivity,
						mChatMessageArrayList,
						HMBApplication.sImageLoader,
						mHelp,
						true,
						MyWantChatFragment.this);

					mLvChat.setAdapter(mChatMessageAdapter);
					mChatMessageAdapter.setMyWantChatFragment(MyWantChatFragment.this);

					// automatic scroll down
					mLvChat.post(new Runnable() {
						public void run() {
							mLvChat.setSelection(mChatMessageAdapter.getCount() - 1);
						}
					});
				}

				break;

			// Refreshes the existing adapter after the list changed, then scrolls to the last row.
			case 1:
				if ( getActivity() != null
					&& mChatMessageAdapter != null
					&& mLvChat != null) {

					mChatMessageAdapter.notifyDataSetChanged();

					// automatic scroll down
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

			// Clears the input and re-enables sending; used after a successful push and when the
			// send preconditions fail.
			case 5:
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
					// update state of action sheet.
					showActionSheet(mHelp, true);
				}

				break;

			// Attaches the existing adapter to a rebuilt ListView without creating a new one.
			case 8:
				// update adapter
				if (getActivity() != null) {
					mLvChat.setAdapter(mChatMessageAdapter);

					// automatic scroll down
					mLvChat.post(new Runnable() {
						public void run() {
							mLvChat.setSelection(mChatMessageAdapter.getCount() - 1);
						}
					});
				}

				break;
			// The host activity's onNumberBatches receives the array stored by the server load.
			case 9:
				if (getActivity() != null && mISwitchFragment != null) {
					mISwitchFragment.onNumberBatches(mNumberBatches);
				}
				break;

			// Passes the current mHelp to the adapter's notifyChatMessage, then scrolls to the
			// last row.
			case 10:
				if ( getActivity() != null
					&& mChatMessageAdapter != null
					&& mLvChat != null) {
					mChatMessageAdapter.notifyChatMessage(mHelp); // notify arrayChat instance

					// automatic scroll down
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



	/**
	 * Marks every found Help as blocked and saves each one in the background. Each Help except the
	 * current one also gets a type 5 message with sub-record 7 and its own status, saved without a
	 * push. onBlockHelper posts the current Help's message separately, with a push.
	 */
	private class SaveHelpAndCreateMessageTask extends AsyncTask<Void, Void, Void> {
		private List<Help> helps;
		private Help currentHelp;

		private SaveHelpAndCreateMessageTask(List<Help> helps, Help currentHelp) {
			this.helps = helps;
			this.currentHelp = currentHelp;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// A null or empty list does nothing.
			if (helps != null && helps.size() > 0) {

				for (Help help : helps) {

					if (help != null) {
						help.setBlocked(true);
						help.saveInBackground();

						// Matched by objectId, to skip the Help whose message onBlockHelper sends.
						if (currentHelp != null && currentHelp.getObjectId() != null
							&& currentHelp.getObjectId().equals(help.getObjectId())) {
							// no need to push message.
						} else {
							ChatMessage chatMessage = new ChatMessage();
							chatMessage.setMessageType(5);
							chatMessage.setSenderId(HMBApplication.getInstance().mHMBPref.getObjectIdUser());
							chatMessage.setNewStatus(help.getHelpStatus());
							chatMessage.setStatusSubrecord(7);
							chatMessage.setTimeSend(TimeUtils.getCurrentTimeString("d MMM yyyy - hh:mm aa"));
							chatMessage.setHelpId(help.getObjectId());
							chatMessage.saveInBackground();
						}
					}
				}
			}

			return null;
		}
	}

	/**
	 * Builds a verification dialog that cannot be cancelled, with two buttons: resend, and a
	 * cancel button that only dismisses. Resend dismisses at once and does not wait for its saves.
	 */
	private AlertDialog createConfirmBox(String title, String content) {
		final AlertDialog confimAlert = new AlertDialog.Builder(mActivity, android.R.style.Theme_Holo_Panel).create();
		confimAlert.setCancelable(false);
		confimAlert.setTitle(title);
		confimAlert.setMessage(content);
		confimAlert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.resend_email),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int buttonId) {
				// just hack resend email by changing email address and save it a few millisecond later.
				ParseUser currentUser = ParseUser.getCurrentUser();
				// The user's email is replaced with a temporary address built from the object id
				// and the current time. After that save succeeds, the address stored in
				// preferences is written back. A failed first save only prints the stack trace.
				currentUser.setEmail(String.format("hmb%s%s@gmail.com", currentUser.getObjectId(), String.valueOf(System.currentTimeMillis())));
				currentUser.saveInBackground(new SaveCallback() {
					@Override
					public void done(ParseException e) {
						if (e == null) {
							// return current
							ParseUser currentUser = ParseUser.getCurrentUser();
							currentUser.setEmail(HMBApplication.getInstance().getHMBPref().getEmailAddressUser());
							currentUser.saveInBackground();
						} else {
							e.printStackTrace();
						}
					}
				});

				confimAlert.dismiss();
			}
		});
		confimAlert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.cancel),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int buttonId) {
				confimAlert.dismiss();
			}
		});

		return confimAlert;
	}

	public void showTooltip() {
	}

	/**
	 * Keeps at most one tooltip: any tooltip shown earlier is dismissed before the new one appears
	 * under the shared dialog tag. Needs an attached activity for its fragment manager.
	 */
	public void showTooltipFragment (final int position, String message, final int currentTooltipShowing) {

		FragmentManager fmChatFragment = getActivity().getSupportFragmentManager();
		// dismiss the previous tooltip before showing a new one
		if (mTooltipFragment != null) {
			mTooltipFragment.dismiss();
			mTooltipFragment = null;
		}

		TooltipFragment  tooltipFragment = TooltipFragment.newInstance(position, message, currentTooltipShowing);
		tooltipFragment.show(fmChatFragment, TAG_DIALOG);
		mTooltipFragment = tooltipFragment;
	}
}
