/*
 * Shows a rating screen for the helper on a help record: it loads the helper's profile and, if the
 * record is already rated, the stored feedback; otherwise it lets the user pick one to five stars,
 * type feedback and submit. The record comes from the application singleton, and the tagRating
 * argument chooses which one: 2 for the my-help side, 1 for the my-want side. initControl reads
 * the record before any view exists. onActivityCreated starts the Parse queries, and their
 * callbacks drive the shared progress dialog through handleUpdateDialog. Submitting saves a
 * Feedback, marks the record rated and saves it, then runs SendChatMessageStatusTask to post a
 * status chat message, after which the dialog closes and the pager switches to the matching chat
 * fragment.
 */
package io.fruitful.helpmebuy.ui.mywant.userrating;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.ChatMessage;
import io.fruitful.helpmebuy.model.Feedback;
import io.fruitful.helpmebuy.model.UserProfile;
import io.fruitful.helpmebuy.ui.BaseSherlockFragment;
import io.fruitful.helpmebuy.ui.HMBImageLoadingListener;
import io.fruitful.helpmebuy.ui.IBackFragment;
import io.fruitful.helpmebuy.ui.IChangeStateMessage;
import io.fruitful.helpmebuy.ui.myhelp.chat.MyHelpChatFragment;
import io.fruitful.helpmebuy.ui.mywant.chat.MyWantChatFragment;
import io.fruitful.helpmebuy.utils.ChatUtils;
import io.fruitful.helpmebuy.utils.DialogLoading;
import io.fruitful.helpmebuy.utils.QueryUtils;
import io.fruitful.helpmebuy.utils.TimeUtils;
import io.fruitful.helpmebuy.utils.Utils;
import io.fruitful.helpmebuy.widgets.RoundedImageView;

public final class UserRatingFragment extends BaseSherlockFragment implements View.OnClickListener{

    private static final String TAG = "UserRatingFragment";
    private static final String KEY_CONTENT = "UserRatingFragment:Content";
    /**
     * Submit button of the custom action bar. It stays null until setUserVisibleHint(true)
     * inflates that bar, which is why onActivityCreated checks it before changing its visibility.
     */
    private Button mBtnSubmit;
    private RoundedImageView mRivAvata;
    private ImageLoader mImageLoader;
    
    private TextView mTvAccountName;
    private TextView mTvFeedBack;
    private RelativeLayout mRlLoading;
    
    private ImageButton mImbRateOne;
    private ImageButton mImbRateTwo;
    private ImageButton mImbRateThree;
    private ImageButton mImbRateFour;
    private ImageButton mImbRateFive;
    
    private EditText mEdtFeedback;
    
    private DialogLoading progressDialog;
    /**
     * Star count chosen by the user, set only by the five star buttons to a value from 1 to 5.
     * After a successful feedback save, it is also the value written to the record's rate.
     */
    private int mRatingValue = 0;
    /**
     * Incremented only by the feedback and profile callbacks when they return an object, and read
     * to decide when the dialog may close.
     */
    private int mCount = 0;
    
    /**
     * Side this screen serves, read from the tagRating argument: 2 uses and returns to the my-help
     * record and chat, 1 the my-want ones. It stays -1 when the argument is absent; then the
     * my-want record loaded first is kept and back navigation switches nowhere.
     */
    private int mTagRating = -1;
    
    /**
     * Builds the fragment with only a positionList argument. tagRating is not set here, so
     * instances made this way keep mTagRating at -1 unless their arguments are changed later.
     */
    public static UserRatingFragment newInstance(int position){
        UserRatingFragment fragment = new UserRatingFragment();
        Bundle data = new Bundle();
        data.putInt("positionList", position);
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // I have a menu to add :)
        setHasOptionsMenu(true);
        // Runs initControl here, before any view exists, so mHelp and mTagRating are ready when
        // onActivityCreated queries with them.
        initControl();
        
    }
    
    @Override
    protected void initControl() {
        super.initControl();
        // Default to the my-want record; it remains the record if tagRating is absent or is
        // neither 1 nor 2.
        mHelp = HMBApplication.getInstance().getHelpMyWant();
        
        Bundle bundle = this.getArguments();
        if(bundle != null){
            if(bundle.containsKey("tagRating")){
                mTagRating = bundle.getInt("tagRating");
            }
        }
        // Re-reads the record for the current side from the application singleton, so a state
        // change stored there reaches mHelp.
        mIChangeStateMessage = new IChangeStateMessage() {
            
            @Override
            public void onUpdateState() {
                if(mTagRating == 2){
                    mHelp = HMBApplication.getInstance().getHelpMyHelp();
                }else{
                    if(mTagRating == 1){
                        mHelp = HMBApplication.getInstance().getHelpMyWant();
                    }
                }
            }
        };
        // Back requests routed through the base class use the same navigation as the action bar
        // back button.
        mIBackFragment = new IBackFragment() {
            
            @Override
            public void onBackFragment() {
                backToFragmentPrevious();
            }
        };
        
        // Pick the record for the side now that mTagRating is known; for example, tagRating 2
        // replaces the default with getHelpMyHelp().
        if(mTagRating == 2){
            mHelp = HMBApplication.getInstance().getHelpMyHelp();
        }else{
            if(mTagRating == 1){
                mHelp = HMBApplication.getInstance().getHelpMyWant();
            }
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_user_rating, container, false);
        mImageLoader = HMBApplication.getImageLoader();
        mRivAvata = (RoundedImageView)rootView.findViewById(R.id.rimvAccount_userRating);
        mTvAccountName = (TextView)rootView.findViewById(R.id.tvAccountName_userRating);
        mRlLoading = (RelativeLayout)rootView.findViewById(R.id.rlLoading);
        mImbRateOne = (ImageButton)rootView.findViewById(R.id.imbRateOne_userRating);
        mImbRateTwo = (ImageButton)rootView.findViewById(R.id.imbRateTwo_userRating);
        mImbRateThree = (ImageButton)rootView.findViewById(R.id.imbRateThree_userRating);
        mImbRateFour = (ImageButton)rootView.findViewById(R.id.imbRateFour_userRating);
        mImbRateFive = (ImageButton)rootView.findViewById(R.id.imbRateFive_userRating);
        mEdtFeedback = (EditText)rootView.findViewById(R.id.edt_leaveFeedback_userRating);
        mTvFeedBack = (TextView)rootView.findViewById(R.id.tvFeedback_userRating);
        
        // All five stars share this fragment's onClick, which tells them apart by view id.
        mImbRateOne.setOnClickListener(this);
        mImbRateTwo.setOnClickListener(this);
        mImbRateThree.setOnClickListener(this);
        mImbRateFour.setOnClickListener(this);
        mImbRateFive.setOnClickListener(this);
        
        // Paint the stars for the current mRatingValue; on a fresh instance that is 0, so all five
        // start gray.
        controlRateActiveIcon(mRatingValue);
        return rootView;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // counts finished queries; when rated, the dialog closes after both the feedback and the profile have loaded
        mCount = 0;
        // A rated record is shown read-only: the stored feedback text replaces the edit box and
        // the submit button is hidden.
        if(mHelp.isRated()){
            mTvFeedBack.setVisibility(View.VISIBLE);
            mEdtFeedback.setVisibility(View.GONE);
            if(mBtnSubmit!=null){
                mBtnSubmit.setVisibility(View.GONE);
            }
            
            // Look up the saved feedback for this record and helper; its rating repaints the stars
            // and its text fills the feedback view.
            ParseQuery<Feedback> feedBackParseQuery = Feedback.getQuery();
            feedBackParseQuery.whereEqualTo("helpId", mHelp.getObjectId());
            feedBackParseQuery.whereEqualTo("helperId", mHelp.getHelperId());
            feedBackParseQuery.getFirstInBackground(new GetCallback<Feedback>() {
                
                @Override
                public void done(Feedback feedBack, ParseException e) {
                    if(e == null){
                        if(feedBack != null){
                            // This counts as one of two loads; the dialog closes here only if the
                            // profile callback has already counted.
                            mCount++;
                            if(mCount == 2){
                                handleUpdateDialog.sendEmptyMessage(1);
                            }
                            controlRateActiveIcon(feedBack.getRating());
                            mTvFeedBack.setText(feedBack.getContent());
                        }else{
                            // An empty result or an error ends loading at once and shows an alert
                            // in place of the stored feedback.
                            handleUpdateDialog.sendEmptyMessage(1);
                            Utils.showAlert(mActivity, mActivity.getString(R.string.done), mActivity.getString(R.string.no_data_found), mActivity.getString(R.string.title_ok));
                        }
                    }else{
                        handleUpdateDialog.sendEmptyMessage(1);
                        Utils.showAlert(mActivity, mActivity.getString(R.string.error), mActivity.getString(R.string.connect_error_check_network), mActivity.getString(R.string.title_ok));
                    }
                }
            });
        }else{
            mTvFeedBack.setVisibility(View.GONE);
            mEdtFeedback.setVisibility(View.VISIBLE);
            if(mBtnSubmit!=null){
                mBtnSubmit.setVisibility(View.VISIBLE);
            }
        }
        
        // Disable the star buttons for a rated record so the loaded rating cannot be changed by
        // tapping.
        if(mHelp != null){
            setRateUI(mHelp.isRated());
        }
        // Show the progress dialog before the profile query; the callbacks below dismiss it.
        handleUpdateDialog.sendEmptyMessage(0);
        // Load the helper's profile for the display name and avatar.
        ParseQuery<UserProfile> queryUserProfile = UserProfile.getQuery();
        queryUserProfile.whereEqualTo("userId", mHelp.getHelperId());
        queryUserProfile.getFirstInBackground(new GetCallback<UserProfile>() {
            
            @Override
            public void done(UserProfile userProfile, ParseException e) {
                if(e == null){
                    if(userProfile != null){
                        if(userProfile.getProfilePicture() != null && userProfile.getProfilePicture().getUrl() != null){
                            // Copy the picture file URL into the profile's string field, which
                            // displayImage reads below; without a picture file the string is left
                            // unchanged.
                            userProfile.setProfilePictureString(userProfile.getProfilePicture().getUrl());
                        }
                        mCount++;
                        // Close the dialog unless a rated record still waits for the feedback
                        // query. For example, a rated record whose feedback has already counted
                        // reaches mCount 2 and closes it, and an unrated record closes it at once.
                        if((mHelp.isRated() && mCount == 2) || !mHelp.isRated()){
                            handleUpdateDialog.sendEmptyMessage(1);
                        }
                        mTvAccountName.setText(userProfile.getDisplayName());
                        // Load the avatar asynchronously into the rounded view, passing the male
                        // placeholder to the listener.
                        mImageLoader.displayImage(userProfile.getProfilePictureString(), mRivAvata, new HMBImageLoadingListener(R.drawable.male_placeholder));
                        
                    }else{
                        handleUpdateDialog.sendEmptyMessage(1);
                        Utils.showAlert(mActivity, getString(R.string.done), getString(R.string.no_data_found), getString(R.string.title_ok));
                    }
                }else{
                    handleUpdateDialog.sendEmptyMessage(1);
                    Utils.showAlert(mActivity, getString(R.string.error), getString(R.string.connect_error_check_network), getString(R.string.title_ok));
                }
            }
        });
    }
    
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        
        if (isVisibleToUser) {
            // Each time the page becomes visible, a fresh action bar layout is inflated and back
            // and submit are rebound, so mBtnSubmit refers to the button currently shown.
            View actionBarView = mActivity.getLayoutInflater().inflate(R.layout.layout_actionbar_userrating, null);
            mActionBar.setCustomView(actionBarView);
            // setDisplayOptions(int) replaces all flags, so only the custom view is shown.
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            ImageButton ibArrowBack = (ImageButton)actionBarView.findViewById(R.id.ibBack_actionbar_userRating_edit);
            mBtnSubmit = (Button)actionBarView.findViewById(R.id.btnSubmit_actionbar_userRating);
            ibArrowBack.setOnClickListener(this);
            mBtnSubmit.setOnClickListener(this);
            // Hide submit for a rated record; the null check guards a record not yet assigned.
            if(mHelp != null && mHelp.isRated()){
                mBtnSubmit.setVisibility(View.GONE);
            }
        }
    }
    
    private void startLoading(){
        mRlLoading.setVisibility(View.VISIBLE);
    }
    
    private void finishLoading(){
        mRlLoading.setVisibility(View.GONE);
    }
    
    // 0: show progress dialog, 1: dismiss it, 3: go back to the previous fragment
    Handler handleUpdateDialog = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages posted from query callbacks and the AsyncTask are handled here, on the
            // looper of the thread that created the fragment, so dialog and navigation changes
            // happen on that thread.
            switch(msg.what){
                case 0:
                    // The dialog is created once and reused; later 0 messages only show it again.
                    if(progressDialog == null){
                        progressDialog = new DialogLoading(mActivity);
                    }
                    progressDialog.show();
                    progressDialog.setCanceledOnTouchOutside(false);
                    break;
                case 1:
                    // Dismiss only a dialog that is showing, so extra 1 messages do nothing.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    break;
                case 3:
                    // Code 3 is sent only by SendChatMessageStatusTask.onPostExecute, right after
                    // a dismiss.
                    backToFragmentPrevious();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ibBack_actionbar_userRating_edit:
                backToFragmentPrevious();
                break;
            case R.id.btnSubmit_actionbar_userRating:
                if(mRatingValue == 0){
                    break;
                }
                // Feedback text is trimmed, and an empty box still submits with empty content.
                String content = mEdtFeedback.getText().toString().trim();
                String helpId = mHelp.getObjectId();
                String helperId = mHelp.getHelperId();
                // The current Parse user is recorded as the wanter; the help and helper ids come
                // from the record.
                String wanterId = ParseUser.getCurrentUser().getObjectId();
                String wanterDisplayName = mHelp.getWanterDisplayName();
                Feedback feedBack = new Feedback();
                feedBack.setContent(content);
                feedBack.setHelpId(helpId);
                feedBack.setHelperId(helperId);
                // mRatingValue stays 0 until a star is tapped, so submitting without a choice
                // is ignored above.
                feedBack.setRating(mRatingValue);
                feedBack.setWanterId(wanterId);
                feedBack.setWanterDisplayName(wanterDisplayName);
                // The dialog stays up through both saves and the chat task; each failure branch
                // dismisses it and shows the exception text.
                handleUpdateDialog.sendEmptyMessage(0);
                feedBack.saveInBackground(new SaveCallback() {
                    
                    @Override
                    public void done(ParseException e) {
                        if(e == null){
                            // Only after the feedback is stored is the record flagged rated with
                            // the chosen value and saved.
                            mHelp.setRated(true);
                            mHelp.setValueRate(mRatingValue);
                            // Status read before the record is saved; the task passes it to
                            // QueryUtils.updateNumberHelpStatus as the old status, next to the
                            // status read after the save.
                            final int oldStatus = mHelp.getHelpStatus();
                            mHelp.saveInBackground(new SaveCallback() {
                                
                                @Override
                                public void done(ParseException e) {
                                    if(e==null){
                                        // Sender id and name come from the app preferences, the
                                        // channel is built from the helper id, and 4 is passed as
                                        // the sub-record status.
                                        SendChatMessageStatusTask sendChatMessageStatusTask = new SendChatMessageStatusTask(HMBApplication.getInstance().mHMBPref.getObjectIdUser(), 
                                                mHelp.getHelpStatus(), 4, mHelp.getObjectId(), ChatUtils.channelChat(mHelp.getHelperId()), HMBApplication.getInstance().mHMBPref.getDisplayNameUser(),
                                                mHelp.getWantId(), oldStatus);
                                        sendChatMessageStatusTask.execute();
                                        
                                    }else{
                                        handleUpdateDialog.sendEmptyMessage(1);
                                        Utils.showAlert(mActivity, getResources().getString(R.string.error),
                                                e.toString(), getResources().getString(R.string.title_ok));
                                    }
                                }
                            });
                        }else{
                            handleUpdateDialog.sendEmptyMessage(1);
                            Utils.showAlert(mActivity, getResources().getString(R.string.error),
                                    e.toString(), getResources().getString(R.string.title_ok));
                        }
                    }
                });
                break;
            // Each star paints the icons first, then stores the value; for example, the third star
            // colors stars one to three and sets mRatingValue to 3.
            case R.id.imbRateOne_userRating:
                controlRateActiveIcon(1);
                mRatingValue = 1;
                break;
            case R.id.imbRateTwo_userRating:
                controlRateActiveIcon(2);
                mRatingValue = 2;
                break;
            case R.id.imbRateThree_userRating:
                controlRateActiveIcon(3);
                mRatingValue = 3;
                break;
            case R.id.imbRateFour_userRating:
                controlRateActiveIcon(4);
                mRatingValue = 4;
                break;
            case R.id.imbRateFive_userRating:
                controlRateActiveIcon(5);
                mRatingValue = 5;
                break;
            default:
                break;
        }
    }
    
    /**
     * Enables all five stars for an unrated record and disables all five for a rated one.
     */
    private void setRateUI(boolean isRated){
        if(isRated){
            mImbRateOne.setEnabled(false);
            mImbRateTwo.setEnabled(false);
            mImbRateThree.setEnabled(false);
            mImbRateFour.setEnabled(false);
            mImbRateFive.setEnabled(false);
        }else{
            mImbRateOne.setEnabled(true);
            mImbRateTwo.setEnabled(true);
            mImbRateThree.setEnabled(true);
            mImbRateFour.setEnabled(true);
            mImbRateFive.setEnabled(true);
        }
    }
    
    /**
     * Paints the stars for a rating in half steps: stars up to the whole part are colored, a .5
     * remainder shows the next star as half, and the rest are gray; for example, 3.5 gives three
     * colored stars, a half fourth and a gray fifth. Only the exact values 0, 0.5 and so on up to
     * 5 match, so any other value, such as 3.2 or 6, leaves the icons as they were.
     */
    private void controlRateActiveIcon(double item){
        if(item == 0){
            mImbRateOne.setImageResource(R.drawable.rating_gray);
            mImbRateTwo.setImageResource(R.drawable.rating_gray);
            mImbRateThree.setImageResource(R.drawable.rating_gray);
            mImbRateFour.setImageResource(R.drawable.rating_gray);
            mImbRateFive.setImageResource(R.drawable.rating_gray);
        }else if(item == 0.5){
            mImbRateOne.setImageResource(R.drawable.rating_half);
            mImbRateTwo.setImageResource(R.drawable.rating_gray);
            mImbRateThree.setImageResource(R.drawable.rating_gray);
            mImbRateFour.setImageResource(R.drawable.rating_gray);
            mImbRateFive.setImageResource(R.drawable.rating_gray);
        }else if(item == 1){
            mImbRateOne.setImageResource(R.drawable.rating_color);
            mImbRateTwo.setImageResource(R.drawable.rating_gray);
            mImbRateThree.setImageResource(R.drawable.rating_gray);
            mImbRateFour.setImageResource(R.drawable.rating_gray);
            mImbRateFive.setImageResource(R.drawable.rating_gray);
        }else if(item == 1.5){
            mImbRateOne.setImageResource(R.drawable.rating_color);
            mImbRateTwo.setImageResource(R.drawable.rating_half);
            mImbRateThree.setImageResource(R.drawable.rating_gray);
            mImbRateFour.setImageResource(R.drawable.rating_gray);
            mImbRateFive.setImageResource(R.drawable.rating_gray);
        }else if(item == 2){
            mImbRateOne.setImageResource(R.drawable.rating_color);
            mImbRateTwo.setImageResource(R.drawable.rating_color);
            mImbRateThree.setImageResource(R.drawable.rating_gray);
            mImbRateFour.setImageResource(R.drawable.rating_gray);
            mImbRateFive.setImageResource(R.drawable.rating_gray);
        }else if(item == 2.5){
            mImbRateOne.setImageResource(R.drawable.rating_color);
            mImbRateTwo.setImageResource(R.drawable.rating_color);
            mImbRateThree.setImageResource(R.drawable.rating_half);
            mImbRateFour.setImageResource(R.drawable.rating_gray);
            mImbRateFive.setImageResource(R.drawable.rating_gray);
        }else if(item == 3){
            mImbRateOne.setImageResource(R.drawable.rating_color);
            mImbRateTwo.setImageResource(R.drawable.rating_color);
            mImbRateThree.setImageResource(R.drawable.rating_color);
            mImbRateFour.setImageResource(R.drawable.rating_gray);
            mImbRateFive.setImageResource(R.drawable.rating_gray);
        }else if(item == 3.5){
            mImbRateOne.setImageResource(R.drawable.rating_color);
            mImbRateTwo.setImageResource(R.drawable.rating_color);
            mImbRateThree.setImageResource(R.drawable.rating_color);
            mImbRateFour.setImageResource(R.drawable.rating_half);
            mImbRateFive.setImageResource(R.drawable.rating_gray);
        }else if(item == 4){
            mImbRateOne.setImageResource(R.drawable.rating_color);
            mImbRateTwo.setImageResource(R.drawable.rating_color);
            mImbRateThree.setImageResource(R.drawable.rating_color);
            mImbRateFour.setImageResource(R.drawable.rating_color);
            mImbRateFive.setImageResource(R.drawable.rating_gray);
        }else if(item == 4.5){
            mImbRateOne.setImageResource(R.drawable.rating_color);
            mImbRateTwo.setImageResource(R.drawable.rating_color);
            mImbRateThree.setImageResource(R.drawable.rating_color);
            mImbRateFour.setImageResource(R.drawable.rating_color);
            mImbRateFive.setImageResource(R.drawable.rating_half);
        }else if(item == 5){
            mImbRateOne.setImageResource(R.drawable.rating_color);
            mImbRateTwo.setImageResource(R.drawable.rating_color);
            mImbRateThree.setImageResource(R.drawable.rating_color);
            mImbRateFour.setImageResource(R.drawable.rating_color);
            mImbRateFive.setImageResource(R.drawable.rating_color);
        }
        
    }
    
    /**
     * Stores the record, possibly updated, back in the singleton slot for its side, then switches
     * the pager to that side's chat page: page 2 for my-help, page 1 for my-want. Any other
     * mTagRating switches nowhere.
     */
    private void backToFragmentPrevious(){
        if(mTagRating == 2){
            BaseSherlockFragment myHelpChatFragment = new MyHelpChatFragment();
            HMBApplication.getInstance().setHelpMyHelp(mHelp);
            mIChangePositionPage.onSwitchToPage(myHelpChatFragment, 2);
        }else{
            if(mTagRating == 1){
                BaseSherlockFragment myWantChatFragment = new MyWantChatFragment();
                // The chat handed its arguments (want, pages, position) to this screen.
                myWantChatFragment.setArguments(getArguments());
                HMBApplication.getInstance().setHelpMyWant(mHelp);
                mIChangePositionPage.onSwitchToPage(myWantChatFragment, 1);
            }
        }
    }
    
  //AsyncTask send chat to helper
    private  class SendChatMessageStatusTask extends AsyncTask<Void, Void, ChatMessage> {
        /**
         * Inputs captured when the task is built: newHelpStatus is the record's status after its
         * save, and status is the one read before it.
         */
        private String senderId;
        private int newHelpStatus;
        private int helpStatusSubRecord;
        private String helpId;
        private String channel;
        private String senderName;
        private String wantId;
        private int status;
        
        private SendChatMessageStatusTask(String senderId,
                int newHelpStatus, int helpStatusSubRecord, String helpId,
                String channel,String senderName,String wantId,int status) {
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
            // Cancellation closes the dialog but does not navigate back.
            handleUpdateDialog.sendEmptyMessage(1);
            super.onCancelled();
        }

        @Override
        protected ChatMessage doInBackground(Void... params) {
            
            // Nothing is posted, and null is returned, unless sender, help id and channel are all
            // non-empty; onPostExecute still closes the dialog and navigates back.
            if (senderId != null && !"".equals(senderId)
                    && helpId != null && !"".equals(helpId)
                    && channel != null && !"".equals(channel)) {
                
               
                // Alert text built from both display names and the two statuses; the same string
                // is stored in the message and sent with the notification.
                String alert = ChatUtils.stateMessage(mActivity, mHelp.getWanterDisplayName(), mHelp.getHelperDisplayName(), newHelpStatus, helpStatusSubRecord, false);
                // Save the chat message
                String timeSend = TimeUtils
                        .getCurrentTimeString("d MMM yyyy - hh:mm aa");
                final ChatMessage chatMessage = new ChatMessage();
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
                // save() runs synchronously on this worker thread; if it fails, the task returns
                // null and skips the counter updates and the notification.
                try {
                    chatMessage.save();
                } catch (ParseException e1) {
                    return null;
                }
                //Update number status of help record in want
                QueryUtils.updateNumberHelpStatus(wantId, status, newHelpStatus);
                //update unread for helper
                QueryUtils.updateNumberUnread(helpId, true);
                
                // update status received notification
                ChatUtils.chatStatus(senderId, newHelpStatus+"",
                        helpStatusSubRecord+"", helpId, alert,
                        wantId, channel, timeSend, new FunctionCallback<Object>() {
                            // Whatever the outcome, this callback only sends dismiss messages;
                            // navigating back is left to onPostExecute.
                            @Override
                            public void done(Object object, ParseException e) {
                                if (e != null) {
                                    handleUpdateDialog.sendEmptyMessage(1);
                                } else {
                                    handleUpdateDialog.sendEmptyMessage(1);
                                }
                                handleUpdateDialog.sendEmptyMessage(1);
                            }
                        });
                // The returned message does not change what onPostExecute does: it dismisses and
                // goes back for null and non-null results alike.
                return chatMessage;
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Shows the dialog again; because the one instance is reused, this does not open a
            // second dialog.
            handleUpdateDialog.sendEmptyMessage(0);
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... values) {

            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(ChatMessage result) {
            // Queue a dismiss, then code 3, which switches back to the chat, in that order on the
            // handler.
            handleUpdateDialog.sendEmptyMessage(1);
            handleUpdateDialog.sendEmptyMessage(3);
        }

    
    }
}
