/*
 * Fills each row of the block list with a blocked helper's avatar and name, and wires the row's
 * unblock button to a chain of Parse calls. A click looks up the current user's BlockedHelper
 * record for that helper and deletes it. It then removes the row and runs DeleteBlockTask, which
 * clears the blocked flag on every Help between the two users and posts a status chat message for
 * each one. The IUpdateLoading callback is told to show loading before the lookup and to dismiss
 * it when the chain ends or fails. SendChatMessageStatusTask reports the updated help back through
 * onUpdateHelp. The profile list is the same object the caller passed in, so removals here change
 * the caller's list too.
 */
package io.fruitful.helpmebuy.ui.me.blocklist;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.DeleteCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.BlockedHelper;
import io.fruitful.helpmebuy.model.ChatMessage;
import io.fruitful.helpmebuy.model.Help;
import io.fruitful.helpmebuy.model.UserProfile;
import io.fruitful.helpmebuy.ui.HMBImageLoadingListener;
import io.fruitful.helpmebuy.utils.ChatUtils;
import io.fruitful.helpmebuy.utils.DialogLoading;
import io.fruitful.helpmebuy.utils.QueryUtils;
import io.fruitful.helpmebuy.utils.TimeUtils;
import io.fruitful.helpmebuy.utils.Utils;
import io.fruitful.helpmebuy.widgets.RoundedImageView;

import java.util.Vector;
import java.util.ArrayList;
import java.util.List;

/**
 * Row i always shows mListUserProfile.get(i); the list order is the order the caller filled it.
 */
public class AdapterBlockList extends ArrayAdapter<UserProfile> {


    /**
     * The same list object is handed to the superclass, so removing an entry and calling
     * notifyDataSetChanged drops its row from the view.
     */
    private ArrayList<UserProfile> mListUserProfile;
    private Activity mActivity;
    /**
     * Receives show and dismiss requests for the loading dialog and the updated help; the show
     * call checks it for null first.
     */
    private IUpdateLoading mIUpdateLoading;
    private DialogLoading progressDialog;
    private ImageLoader mImageLoader;
    private LayoutInflater mInflater;

    public AdapterBlockList(Activity activity, IUpdateLoading iUpdateLoading, ArrayList<UserProfile> listUserProfile, ImageLoader imageLoader) {
        super(activity.getBaseContext(), R.layout.layout_blocklist_item, listUserProfile);
        this.mListUserProfile = listUserProfile;
        this.mActivity = activity;
        this.mIUpdateLoading = iUpdateLoading;
        this.mImageLoader = imageLoader;
        // The inflater comes from the activity's base context, which is the same context given to
        // the superclass.
        this.mInflater = (LayoutInflater) mActivity.getBaseContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is not reused, so each row gets its
        // own click listener bound to the position it was built for.
        View rowView = mInflater.inflate(R.layout.layout_blocklist_item, null, false);
        Button unBlockButton = (Button) rowView.findViewById(R.id.btnUnBlockHelper);
        RoundedImageView avataRiv = (RoundedImageView) rowView.findViewById(R.id.ivAvatar_layoutBlockListItem);
        TextView userNameTv = (TextView) rowView.findViewById(R.id.tvName_layoutBlockListItem);
        // The avatar is loaded from the profile's picture URL string, and the male placeholder
        // drawable is passed to the listener.
        mImageLoader.displayImage(mListUserProfile.get(position).getProfilePictureString(), avataRiv,
                new HMBImageLoadingListener(R.drawable.male_placeholder));

        userNameTv.setText(mListUserProfile.get(position).getDisplayName());

        unBlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The record is this user's block of that helper, and only the first match is
                // deleted. With the Parse getFirst call, no match arrives as a ParseException, not
                // as a null object.
                ParseQuery<BlockedHelper> query = BlockedHelper.getQuery();
                // Both IDs must match, so only a block that the current user set against this
                // helper is found.
                query.whereEqualTo("helperId", mListUserProfile.get(position).getUserId());
                query.whereEqualTo("wanterId", HMBApplication.getInstance().mHMBPref.getObjectIdUser());
                // Loading is shown before the lookup starts. One of the failure branches below
                // dismisses it, or DeleteBlockTask dismisses it after a successful delete.
                if (mIUpdateLoading != null) {
                    mIUpdateLoading.onShowLoading();
                }
                query.getFirstInBackground(new GetCallback<BlockedHelper>() {
                    @Override
                    public void done(final BlockedHelper blockedHelper, ParseException e) {
                        // The row is removed only after the server delete succeeds, so a failed
                        // delete leaves the list unchanged.
                        if (e == null) {
                            blockedHelper.deleteInBackground(new DeleteCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        mListUserProfile.remove(position);
                                        notifyDataSetChanged();
                                        // The helper and wanter IDs come from the deleted record,
                                        // not from the row. The loading dialog stays up until this
                                        // task's onPostExecute.
                                        DeleteBlockTask deleteBlockTask = new DeleteBlockTask(mIUpdateLoading, blockedHelper.getHelperId(), blockedHelper.getWanterId());
                                        deleteBlockTask.execute();
                                    } else {
                                        Utils.showAlert(mActivity, mActivity.getString(R.string.error), mActivity.getString(R.string.unblock_error), mActivity.getString(R.string.title_ok));
                                        if (mIUpdateLoading != null) {
                                            mIUpdateLoading.onDismissLoading();
                                        }
                                    }
                                }
                            });
                        } else {
                            // Shows the raw exception text instead of the localized unblock error.
                            Utils.showAlert(mActivity, "Error", e.toString(), "OK");
                            mIUpdateLoading.onDismissLoading();
                        }
                    }
                });
            }
        });
        return rowView;
    }

    /**
     * Unblocks every Help between one helper and one wanter. It runs on a worker thread, so it can
     * use Parse's blocking find. The saves are asynchronous, and the task waits for their
     * callbacks by counting them.
     */
    private class DeleteBlockTask extends AsyncTask<Void, Void, Void> {

        private IUpdateLoading iUpdateLoading;
        private String helperId;
        private String wanterId;
        /**
         * Written by save callbacks and by the catch block, and read in onPostExecute; volatile
         * makes those writes visible across threads.
         */
        private volatile boolean failed;

        private DeleteBlockTask(IUpdateLoading iUpdateLoading, String helperId, String wanterId) {
            super();
            this.helperId = helperId;
            this.wanterId = wanterId;
            this.iUpdateLoading = iUpdateLoading;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // If either ID or the preferences object is null, nothing is queried, and
            // onPostExecute still dismisses loading.
            if (helperId != null && wanterId != null && HMBApplication.getInstance().mHMBPref != null) {
                try {
                    // Each save callback appends one element, so the size is the number of saves
                    // that have finished. Vector methods are synchronized, so the callbacks and
                    // the waiting loop see a consistent size.
                    final Vector<Byte> itemNumber = new Vector<Byte>();
                    ParseQuery<Help> helpParseQuery = Help.getQuery();
                    helpParseQuery.whereEqualTo("wanterId", wanterId);
                    helpParseQuery.whereEqualTo("helperId", helperId);
                    // A blocking find, allowed here because doInBackground is off the main thread;
                    // if it fails, control jumps to the catch and failed is set.
                    List<Help> helps = helpParseQuery.find();
                    // The number of non-null helps whose saves were started; the wait below
                    // compares the finished saves against it.
                    int count = 0;
                    if (helps != null && helps.size() > 0) {
                        for (Help help : helps) {
                            if (help != null) {
                                count++;
                                // Clearing the flag on every Help between these two users unblocks
                                // them across all their shared helps.
                                help.setBlocked(false);
                                help.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e != null) {
                                            // A failed save only marks failed; the element is
                                            // still added so the wait can end.
                                            failed = true;
                                        }
                                        Byte b = new Byte("1");
                                        itemNumber.add(b);
                                    }
                                });
                                // The help the application holds as HelpMyWant gets its message
                                // through SendChatMessageStatusTask. That task also updates the
                                // unread count, sends the chat status and reports back through
                                // onUpdateHelp. Every other help gets a plain saved message.
                                if (HMBApplication.getInstance().getHelpMyWant() != null && help.getObjectId().equals(HMBApplication.getInstance().getHelpMyWant().getObjectId())) {
                                    SendChatMessageStatusTask sendChatMessageStatusTask = new SendChatMessageStatusTask(iUpdateLoading,
                                            HMBApplication.getInstance().mHMBPref.getObjectIdUser(),
                                            8, ChatUtils.channelChat(help.getHelperId()), help, mActivity);
                                    sendChatMessageStatusTask.execute();
                                } else {
                                    // Uses the same message type, sender, status, sub-record, time
                                    // and help ID as SendChatMessageStatusTask. It sets no alert
                                    // text, read flag or sender-is-helper flag, and it is saved
                                    // without waiting.
                                    ChatMessage chatMessage = new ChatMessage();
                                    chatMessage.setMessageType(5);
                                    chatMessage.setSenderId(HMBApplication.getInstance().mHMBPref.getObjectIdUser());
                                    chatMessage.setNewStatus(help.getHelpStatus());
                                    if (HMBApplication.getInstance().mHMBPref != null && HMBApplication.getInstance().mHMBPref.getDisplayNameUser() != null) {
                                        chatMessage.setSenderName(HMBApplication.getInstance().mHMBPref.getDisplayNameUser());
                                    }
                                    chatMessage.setStatusSubrecord(8);
                                    chatMessage.setTimeSend(TimeUtils.getCurrentTimeString("d MMM yyyy - hh:mm aa"));
                                    chatMessage.setHelpId(help.getObjectId());
                                    chatMessage.saveInBackground();
                                }
                            }
                        }
                        // Wait until every help has been saved, for at most 30 seconds
                        long time = TimeUtils.getCurrentTime();
                        // Example: with 3 helps started, the loop ends when the third save
                        // callback has added its element or after 30000 ms, whichever comes first.
                        // A timeout does not set failed.
                        while (itemNumber.size() < count && TimeUtils.getDistanceTime(time, TimeUtils.getCurrentTime()) < 30000) {
                        }
                    }
                } catch (ParseException e1) {
                    // Reached only when the find throws, so no Help has been changed yet.
                    failed = true;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // One alert covers any number of failed saves.
            if (failed) {
                Utils.showAlert(mActivity, mActivity.getString(R.string.error), mActivity.getString(R.string.unblock_error), mActivity.getString(R.string.title_ok));
            }
            // Dismisses the loading that was shown before the unblock lookup began.
            if (iUpdateLoading != null) {
                iUpdateLoading.onDismissLoading();
            }
        }
    }

    /**
     * Saves one status ChatMessage for a help, waiting for the save to finish. Only after that
     * does it update the help's unread count and send the chat status on the given channel.
     */
    private class SendChatMessageStatusTask extends AsyncTask<Void, Void, ChatMessage> {

        private String senderId;
        private int helpStatusSubRecord;
        private String channel;
        private Help help;
        private Activity activity;
        private IUpdateLoading iUpdateLoading;

        private SendChatMessageStatusTask(IUpdateLoading iUpdateLoading, String senderId, int helpStatusSubRecord, String channel, Help help, Activity activity) {
            super();
            this.senderId = senderId;
            this.helpStatusSubRecord = helpStatusSubRecord;
            this.channel = channel;
            this.help = help;
            this.activity = activity;
            this.iUpdateLoading = iUpdateLoading;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected ChatMessage doInBackground(Void... params) {
            // A null or empty sender ID, help ID or channel skips all work and returns null.
            if (senderId != null && !"".equals(senderId) && help != null && help.getObjectId() != null &&
                    !"".equals(help.getObjectId()) && channel != null && !"".equals(channel)) {
                // The alert text is built from both display names, the current status and the
                // sub-record. It is stored on the message and also passed to chatStatus.
                String alert = ChatUtils.stateMessage(this.activity, help.getWanterDisplayName(), help.getHelperDisplayName(), help.getHelpStatus(), helpStatusSubRecord, false);
                // The same time string is used for the message and for the chat status.
                String timeSend = TimeUtils.getCurrentTimeString("d MMM yyyy - hh:mm aa");
                ChatMessage chatMessage = new ChatMessage();
                chatMessage.setMessageType(5);
                chatMessage.setSenderId(senderId);
                if (HMBApplication.getInstance().mHMBPref != null && HMBApplication.getInstance().mHMBPref.getDisplayNameUser() != null) {
                    chatMessage.setSenderName(HMBApplication.getInstance().mHMBPref.getDisplayNameUser());
                }
                chatMessage.setNewStatus(help.getHelpStatus());
                chatMessage.setStatusSubrecord(helpStatusSubRecord);
                chatMessage.setTimeSend(timeSend);
                chatMessage.setHelpId(help.getObjectId());
                chatMessage.setAlert(alert);
                chatMessage.setIsRead(false);
                chatMessage.setSenderIsHelper(false);
                try {
                    // A blocking save. If it fails, null is returned and neither the unread count
                    // nor the chat status is touched.
                    chatMessage.save();
                } catch (ParseException e) {
                    return null;
                }
                QueryUtils.updateNumberUnread(help.getObjectId(), true);
                ChatUtils.chatStatus(senderId, help.getHelpStatus() + "", helpStatusSubRecord + "", help.getObjectId(), alert, help.getWantId(), channel, timeSend, null);
                return chatMessage;
            }
            return null;
        }

        @Override
        protected void onPostExecute(ChatMessage chatMessage) {
            super.onPostExecute(chatMessage);
            // A null chatMessage still reaches onUpdateHelp. The fragment then stores the help but
            // does not forward a message.
            if (iUpdateLoading != null) {
                iUpdateLoading.onUpdateHelp(help, chatMessage);
            }
        }
    }
}
