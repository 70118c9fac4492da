package io.fruitful.helpmebuy.ui.mywant.chat;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.memetix.mst.language.Language;
import com.memetix.mst.translate.Translate;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.ChatMessage;
import io.fruitful.helpmebuy.model.Help;
import io.fruitful.helpmebuy.ui.HMBImageLoadingListener;
import io.fruitful.helpmebuy.ui.IActionChat;
import io.fruitful.helpmebuy.ui.IActionSendMessage;
import io.fruitful.helpmebuy.ui.IChangeFragmentClickItem;
import io.fruitful.helpmebuy.ui.myhelp.chat.IActionChatMyHelp;
import io.fruitful.helpmebuy.ui.myhelp.chat.MyHelpChatFragment;
import io.fruitful.helpmebuy.ui.mywant.paypal.PaypalLoginActivity;
import io.fruitful.helpmebuy.utils.ChatUtils;
import io.fruitful.helpmebuy.utils.ScreenUtils;
import io.fruitful.helpmebuy.utils.TextUtils;
import io.fruitful.helpmebuy.utils.TimeUtils;
import io.fruitful.helpmebuy.widgets.ClickSpan;
import io.fruitful.helpmebuy.widgets.RoundedImageView;

import java.util.ArrayList;

public class ChatMessageAdapter extends ArrayAdapter<ChatMessage> {

    private Help mHelp;
    private boolean mIsWanter;
    private static final String TAG = "ChatMessageAdapter";
    // The list of ChatMessages shown by the adapter.
    private ArrayList<ChatMessage> mChatMessages;
    // The image loader.
    private ImageLoader mImageLoader;
    // The activity.
    private Activity mActivity;
    private IActionChat mIActionChat;
    private IActionChatMyHelp mIActionChatMyHelp;
    private IChangeFragmentClickItem mIChangeFragmentClickItem;
    private IActionSendMessage mIActionSendMessage;

    /* View Type*/
    public static final int SENT = 0, RECEIVED = 1;
    private static final int STATUS = 2, NULL = 3;

    /* Chat screens told when the message list changes
    * */
    public MyWantChatFragment mMyWantChatFragment;
    public MyHelpChatFragment mMyHelpChatFragment;
    /**
     * Hold the reference of a particular View item.
     */
    private static class ViewHolder {
        protected LinearLayout lnTranslateCopy;
        protected RelativeLayout rlTranslate;
        protected RelativeLayout rlCopy;
        protected LinearLayout lnTranslate;
        protected TextView tvContentTranslate;
        protected Button download_button;
        protected LinearLayout message_box;
        public ChatMessage item;
        protected RoundedImageView contact_picture;
        protected TextView messageBody;
        protected TextView time;
        protected ImageView indicator;
        protected ImageView indicatorReceived;
        protected ImageView image;
        protected LinearLayout layoutImageSent;
        protected LinearLayout layoutImageReceived;
        protected TextView tvCurrentTime;
        protected TextView tvTitleAcceptRefund, tvLoginPaypal, tvInfoRefund, tvNotify;
        protected TextView tvStatus, tvStatusTime;
        protected LinearLayout lnContentAcceptRefund, lnStatus;
    }

    public ChatMessageAdapter(IActionSendMessage iActionSendMessage, IActionChatMyHelp iActionChatMyHelp, IActionChat iActionChat, Activity activity, ArrayList<ChatMessage> ChatMessages, ImageLoader imageLoader, Help help, boolean isWanter, IChangeFragmentClickItem iChangeFragmentClickItem) {
        super(activity, 0, ChatMessages);

        mImageLoader = imageLoader;
        mActivity = activity;
        mHelp = help;
        mIsWanter = isWanter;
        mChatMessages = ChatMessages;
        mIActionChatMyHelp = iActionChatMyHelp;
        mIActionChat = iActionChat;
        mIActionSendMessage = iActionSendMessage;
        mIChangeFragmentClickItem = iChangeFragmentClickItem;
    }


    /* Manage MyWantChatFragment
    * */
    public void setMyWantChatFragment(MyWantChatFragment fragment) {
        mMyWantChatFragment = fragment;
    }

    /* Manage MyHelpChatFragment
    * */
    public void setMyHelpChatFragment(MyHelpChatFragment fragment) {
        mMyHelpChatFragment = fragment;
    }


    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        // Message type 6 is an empty row, 5 a status change; user 1 marks a received message
        if (getItem(position) != null && getItem(position).getMessageType() != 6) {
            if (getItem(position).getMessageType() == 5) {
                return STATUS;
            }
            return getItem(position).getMessageUser() == 1 ? RECEIVED : SENT;
        }
        return NULL;
    }

    @Override
    public int getCount() {
        return mChatMessages.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public ChatMessage getItem(int position) {
        return mChatMessages.get(position);
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        // Get the data item for this position
        final ChatMessage item = mChatMessages.get(position);
        new ChatMessageTask(item, mIsWanter).execute();
        // Rows are never recycled: every row is inflated again with listeners bound to its own item
        final ViewHolder viewHolder;
        int type = getItemViewType(position);
        view = null;
        if (view == null) {
            viewHolder = new ViewHolder();
            final ViewHolder holder = viewHolder;
            switch (type) {
                case RECEIVED:
                    view = mActivity.getLayoutInflater().inflate(R.layout.layout_message_received, parent, false);
                    viewHolder.tvCurrentTime = (TextView) view.findViewById(R.id.tvCurrentTime);
                    viewHolder.message_box = (LinearLayout) view.findViewById(R.id.message_box);
                    viewHolder.contact_picture = (RoundedImageView) view.findViewById(R.id.message_photo);
                    viewHolder.download_button = (Button) view.findViewById(R.id.download_button);
                    viewHolder.indicator = (ImageView) view.findViewById(R.id.security_indicator);
                    viewHolder.image = (ImageView) view.findViewById(R.id.message_image);
                    viewHolder.message_box.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            holder.lnTranslateCopy.setVisibility(View.VISIBLE);
                            return true;
                        }
                    });

                    viewHolder.lnTranslateCopy = (LinearLayout) view.findViewById(R.id.lnTranslateCopy);
                    viewHolder.rlTranslate = (RelativeLayout) view.findViewById(R.id.rlTranslate);
                    viewHolder.rlCopy = (RelativeLayout) view.findViewById(R.id.rlCopy);
                    viewHolder.lnTranslate = (LinearLayout) view.findViewById(R.id.lnTranslate);
                    viewHolder.tvContentTranslate = (TextView) view.findViewById(R.id.tvContentTranslate);

                    viewHolder.rlTranslate.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            holder.lnTranslateCopy.setVisibility(View.GONE);
                            if (v != null && v.getTag() != null) {
                                int position = (int) v.getTag();
                                new TranslationTask(item, position).execute();
                            }
                        }
                    });

                    viewHolder.rlCopy.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (item != null) {
                                holder.lnTranslateCopy.setVisibility(View.GONE);
                                ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("ChatMessage", item.getContent());
                                clipboard.setPrimaryClip(clip);
                            }
                        }
                    });

                    viewHolder.layoutImageReceived = (LinearLayout) view.findViewById(R.id.layoutImageReceived);

                    // Show image for sent and received when need
                    if (item.getMessageType() == 2) {
                        viewHolder.layoutImageReceived.setVisibility(View.VISIBLE);
                        viewHolder.image.setTag(item);
                        LinearLayout.LayoutParams paramsPollImageSent = (LinearLayout.LayoutParams) viewHolder.layoutImageReceived.getLayoutParams();

                        int marginSent = (int) ScreenUtils.dpTopx(mActivity, 20);
                        paramsPollImageSent.width = (int) ((ScreenUtils.widthPixels(mActivity) - marginSent) / 2f);
                        paramsPollImageSent.height = (int) ((ScreenUtils.widthPixels(mActivity) - marginSent) / 2f);

                        viewHolder.layoutImageReceived.setLayoutParams(paramsPollImageSent);
                    } else {
                        viewHolder.layoutImageReceived.setVisibility(View.VISIBLE);
                        int marginSent = (int) ScreenUtils.dpTopx(mActivity, 20);
                        LinearLayout.LayoutParams paramsPollImageSent = new LinearLayout.LayoutParams((int) ((ScreenUtils.widthPixels(mActivity) - marginSent) / 2f), LinearLayout.LayoutParams.WRAP_CONTENT);
                        viewHolder.layoutImageReceived.setLayoutParams(paramsPollImageSent);
                    }

                    viewHolder.messageBody = (TextView) view.findViewById(R.id.message_body);
                    viewHolder.time = (TextView) view.findViewById(R.id.message_time);
                    viewHolder.indicatorReceived = (ImageView) view.findViewById(R.id.indicator_received);

                    // Event set click on Photo Received.
                    viewHolder.contact_picture.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mIChangeFragmentClickItem != null) {
                                mIChangeFragmentClickItem.onClickItemChangeFragment(item.getSenderId(), 0);
                            }
                        }
                    });
                    view.setTag(viewHolder);
                    break;
                case SENT:
                    view = mActivity.getLayoutInflater().inflate(R.layout.layout_message_sent, parent, false);
                    viewHolder.tvCurrentTime = (TextView) view.findViewById(R.id.tvCurrentTime);
                    viewHolder.message_box = (LinearLayout) view.findViewById(R.id.message_box);
                    viewHolder.contact_picture = (RoundedImageView) view.findViewById(R.id.message_photo);
                    viewHolder.download_button = (Button) view.findViewById(R.id.download_button);
                    viewHolder.indicator = (ImageView) view.findViewById(R.id.security_indicator);
                    viewHolder.image = (ImageView) view.findViewById(R.id.message_image);
                    viewHolder.message_box.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            holder.lnTranslateCopy.setVisibility(View.VISIBLE);
                            return true;
                        }
                    });

                    viewHolder.lnTranslateCopy = (LinearLayout) view.findViewById(R.id.lnTranslateCopy);
                    viewHolder.rlTranslate = (RelativeLayout) view.findViewById(R.id.rlTranslate);
                    viewHolder.rlCopy = (RelativeLayout) view.findViewById(R.id.rlCopy);
                    viewHolder.lnTranslate = (LinearLayout) view.findViewById(R.id.lnTranslate);
                    viewHolder.tvContentTranslate = (TextView) view.findViewById(R.id.tvContentTranslate);

                    viewHolder.rlTranslate.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            holder.lnTranslateCopy.setVisibility(View.GONE);
                            if (v != null && v.getTag() != null) {
                                int position = (int) v.getTag();
                                new TranslationTask(item, position).execute();
                            }
                        }
                    });

                    viewHolder.rlCopy.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (item != null) {
                                holder.lnTranslateCopy.setVisibility(View.GONE);
                                ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("ChatMessage", item.getContent());
                                clipboard.setPrimaryClip(clip);
                            }
                        }
                    });

                    viewHolder.layoutImageSent = (LinearLayout) view.findViewById(R.id.layoutImageSent);

                    // Show image for sent and received when need
                    if (item.getMessageType() == 2) {
                        viewHolder.layoutImageSent.setVisibility(View.VISIBLE);
                        viewHolder.image.setTag(item);

                        LinearLayout.LayoutParams paramsPollImageSent = (LinearLayout.LayoutParams) viewHolder.layoutImageSent.getLayoutParams();

                        int marginSent = (int) ScreenUtils.dpTopx(mActivity, 20);
                        paramsPollImageSent.width = (int) ((ScreenUtils.widthPixels(mActivity) - marginSent) / 2f);
                        paramsPollImageSent.height = (int) ((ScreenUtils.widthPixels(mActivity) - marginSent) / 2f);

                        viewHolder.layoutImageSent.setLayoutParams(paramsPollImageSent);
                    } else {
                        viewHolder.layoutImageSent.setVisibility(View.VISIBLE);
                        int marginSent = (int) ScreenUtils.dpTopx(mActivity, 20);
                        LinearLayout.LayoutParams paramsPollImageSent = new LinearLayout.LayoutParams((int) ((ScreenUtils.widthPixels(mActivity) - marginSent) / 2f), LinearLayout.LayoutParams.WRAP_CONTENT);
                        viewHolder.layoutImageSent.setLayoutParams(paramsPollImageSent);
                    }

                    viewHolder.messageBody = (TextView) view.findViewById(R.id.message_body);
                    viewHolder.time = (TextView) view.findViewById(R.id.message_time);
                    viewHolder.indicatorReceived = (ImageView) view.findViewById(R.id.indicator_received);
                    view.setTag(viewHolder);
                    break;
                case STATUS:
                    view = mActivity.getLayoutInflater().inflate(R.layout.layout_message_status, parent, false);
                    viewHolder.lnStatus = (LinearLayout) view.findViewById(R.id.lnStatus);
                    viewHolder.tvStatus = (TextView) view.findViewById(R.id.tvStatus);
                    viewHolder.tvStatusTime = (TextView) view.findViewById(R.id.tvStatusTime);
                    viewHolder.tvTitleAcceptRefund = (TextView) view.findViewById(R.id.tvTitleAcceptRefund);
                    viewHolder.lnContentAcceptRefund = (LinearLayout) view.findViewById(R.id.lnContentAcceptRefund);
                    viewHolder.tvLoginPaypal = (TextView) view.findViewById(R.id.tvLoginPaypal);
                    viewHolder.tvInfoRefund = (TextView) view.findViewById(R.id.tvInfoRefund);
                    viewHolder.tvNotify = (TextView) view.findViewById(R.id.tvNotify);
                    view.setTag(viewHolder);
                    break;
                case NULL:
                    view = mActivity.getLayoutInflater().inflate(R.layout.layout_message_null, parent, false);
                    break;
            }
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        if (type == STATUS) {
            if (item != null && mHelp != null) {
                String status = ChatUtils.stateMessage(mActivity, mHelp.getWanterDisplayName(), mHelp.getHelperDisplayName(), item.getNewStatus(), item.getStatusSubrecord(), mIsWanter);

                if (status.contains(mActivity.getString(R.string.offered_a_help))) {
                    viewHolder.lnStatus.setVisibility(View.GONE);
                }
                viewHolder.tvStatus.setText(status);

                // Help status 7: refund by helper, 8: refund completed
                switch (item.getNewStatus()) {
                    case 7:
                        if (!mIsWanter && (mHelp.getHelpStatus() == 7)) {
                            viewHolder.tvTitleAcceptRefund.setVisibility(View.VISIBLE);
                            viewHolder.lnContentAcceptRefund.setVisibility(View.VISIBLE);
                            viewHolder.tvLoginPaypal.setText(Html.fromHtml(mActivity.getString(R.string.login_paypal_to_refund_helper)));
                            viewHolder.tvInfoRefund.setVisibility(View.VISIBLE);
                            viewHolder.tvNotify.setText(Html.fromHtml(mActivity.getString(R.string.notify_wanter_that_refund_helper)));
                            TextUtils.clickifyGreen(mActivity, viewHolder.tvLoginPaypal, mActivity.getResources().getString(R.string.login_paypal), new ClickSpan.OnClickListener() {
                                @Override
                                public void onClick() {
                                    Intent i = new Intent(mActivity, PaypalLoginActivity.class);
                                    mActivity.startActivity(i);
                                }
                            });
                            TextUtils.clickifyGreen(mActivity, viewHolder.tvNotify, mActivity.getResources().getString(R.string.notify_wanter), new ClickSpan.OnClickListener() {
                                @Override
                                public void onClick() {
                                    if (mIActionChatMyHelp != null) {
                                        mIActionChatMyHelp.onRefundCompleted();
                                    }
                                }
                            });
                        }
                        break;
                    case 8:
                        if (mIsWanter && (mHelp.getHelpStatus() == 8)) {
                            viewHolder.tvTitleAcceptRefund.setVisibility(View.GONE);
                            viewHolder.lnContentAcceptRefund.setVisibility(View.VISIBLE);
                            viewHolder.tvLoginPaypal.setText(Html.fromHtml(mActivity.getString(R.string.login_paypal_to_refund_wanter)));
                            viewHolder.tvInfoRefund.setVisibility(View.GONE);
                            viewHolder.tvNotify.setText(Html.fromHtml(mActivity.getString(R.string.confirm_refund_received_wanter)));
                            TextUtils.clickifyGreen(mActivity, viewHolder.tvLoginPaypal, mActivity.getResources().getString(R.string.login_to_paypal), new ClickSpan.OnClickListener() {
                                @Override
                                public void onClick() {
                                    Intent i = new Intent(mActivity, PaypalLoginActivity.class);
                                    mActivity.startActivity(i);
                                }
                            });
                            TextUtils.clickifyGreen(mActivity, viewHolder.tvNotify, mActivity.getResources().getString(R.string.confirm_refund_received), new ClickSpan.OnClickListener() {
                                @Override
                                public void onClick() {
                                    if (mIActionChat != null) {
                                        mIActionChat.onRefundReceived();
                                    }
                                }
                            });
                        }
                        break;
                }
            }

            final String FORMAT_DATE_TIME = "d MMM yyyy - hh:mm aa";
            String tvTime = TimeUtils.getDateFromAutoTimeZone(item.getCreatedAt(), FORMAT_DATE_TIME);
            if (item.getTimeSend() != null) {
                tvTime = item.getTimeSend();
            }
            viewHolder.tvStatusTime.setText(tvTime);
        } else if (type == NULL) {
            if (position == (getCount() - 1)) {
                view.getLayoutParams().height = 1;
            } else {
                view.getLayoutParams().height = 0;
            }
            view.setLayoutParams(view.getLayoutParams());
        } else if (type == RECEIVED) {
            showMessageSentAndReceive(viewHolder, item, type, position);
        } else if (type == SENT) {
            showMessageSentAndReceive(viewHolder, item, type, position);
        }
        // Return the completed view to render on screen
        return view;
    }

    private void showMessageSentAndReceive(final ViewHolder viewHolder, ChatMessage chatMessage, int msgType, int position) {
        if (chatMessage != null && viewHolder != null) {
            final int showTimeStampForEveryHowManyMessage = 1;
            // Message type 1: text, 2: image
            switch (chatMessage.getMessageType()) {
                case 1:
                    viewHolder.rlTranslate.setTag(position);
                    viewHolder.rlCopy.setTag(position);

                    viewHolder.messageBody.setVisibility(View.VISIBLE);

                    if ((position + 1) % showTimeStampForEveryHowManyMessage == 0) {
                        final String FORMAT_DATE_TIME = "d MMM yyyy - hh:mm aa";
                        String getTime = TimeUtils.getDateFromAutoTimeZone(chatMessage.getCreatedAt(), FORMAT_DATE_TIME);
                        viewHolder.tvCurrentTime.setText(getTime);
                        viewHolder.tvCurrentTime.setVisibility(View.VISIBLE);
                    }

                    // Helpers see the standard greeting in a shorter form
                    if (!mIsWanter && chatMessage.getContent() != null && mActivity.getString(R.string.hello_i_would_like_to_help_you_with_this_wants).equals(chatMessage.getContent())) {
                        viewHolder.messageBody.setText(mActivity.getString(R.string.hello_i_can_help_you));
                    } else {
                        viewHolder.messageBody.setText(chatMessage.getContent());
                    }

                    // show text Translate
                    if (chatMessage != null && chatMessage.getContentTranslated() != null && !"".equals(chatMessage.getContentTranslated())) {
                        viewHolder.lnTranslate.setVisibility(View.VISIBLE);
                        viewHolder.tvContentTranslate.setText(chatMessage.getContentTranslated());
                    }

                    mImageLoader.displayImage(chatMessage.getSenderPhoto(), viewHolder.contact_picture,
                            new HMBImageLoadingListener(
                                    R.drawable.male_placeholder));
                    break;

                case 2:

                    viewHolder.messageBody.setVisibility(View.GONE);

                    if ((position + 1) % showTimeStampForEveryHowManyMessage == 0) {
                        final String FORMAT_DATE_TIME = "d MMM yyyy - hh:mm aa";
                        String getTime = TimeUtils.getDateFromAutoTimeZone(chatMessage.getCreatedAt(), FORMAT_DATE_TIME);
                        viewHolder.tvCurrentTime.setText(getTime);
                        viewHolder.tvCurrentTime.setVisibility(View.VISIBLE);
                    }

                    if (chatMessage.getSenderPhoto() != null && !"".equals(chatMessage.getSenderPhoto())) {
                        mImageLoader.displayImage(chatMessage.getSenderPhoto(), viewHolder.contact_picture,
                                new HMBImageLoadingListener(
                                        R.drawable.male_placeholder));
                    }


                    if (chatMessage.getMediaPhoto() != null && !"".equals(chatMessage.getMediaPhoto())) {
                        mImageLoader.displayImage(chatMessage.getMediaPhoto(), viewHolder.image,
                                new HMBImageLoadingListener(
                                        R.drawable.male_placeholder));
                    }

                    /// Open Image View , if user click on Image
                    viewHolder.image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (v.getTag() != null && v.getTag() instanceof ChatMessage) {
                                if (mIActionSendMessage != null) {
                                    mIActionSendMessage.onShowPhoto(((ChatMessage) (v.getTag())).getMediaPhoto());
                                }
                            }

                        }
                    });

                    break;
                default:
                    viewHolder.messageBody.setVisibility(View.VISIBLE);
                    viewHolder.messageBody.setText(chatMessage.getContent());
                    mImageLoader.displayImage(chatMessage.getSenderPhoto(), viewHolder.contact_picture,
                            new HMBImageLoadingListener(
                                    R.drawable.male_placeholder));
                    break;
            }

        }

    }


    /**
     * Replaces the help shown in the status rows and refreshes the list.
     */
    public void notifyChatMessage(Help help) {
        if (help != null) {
            mHelp = help;
            this.notifyDataSetChanged();
        }
    }

    /**
     * Replaces the messages shown and refreshes the list.
     *
     * @param ChatMessage the new list of messages.
     */
    public void notifyChatMessage(ArrayList<ChatMessage> ChatMessage) {
        if (ChatMessage == null) {
            mChatMessages = new ArrayList<ChatMessage>();
        } else {
            mChatMessages = ChatMessage;
        }

        /*
			 * This Will Update the listView.
			 */
        this.notifyDataSetChanged();
        Log.i(TAG, "######Notification Received#####");

        if (mMyWantChatFragment != null) {
            mMyWantChatFragment.showTooltip();
        }

        if (mMyHelpChatFragment != null) {
            mMyHelpChatFragment.showTooltip();
        }

    }

    /*
    * Update Chat when translate Finished
    * */
    public void notifyChatMessage(ChatMessage chatMessage, int position) {
        if (chatMessage != null) {
            if (mChatMessages.size() > position) {
                mChatMessages.set(position, chatMessage);
                ChatMessageAdapter.this.notifyDataSetChanged();
                if (mIChangeFragmentClickItem != null) {
                    mIChangeFragmentClickItem.onScrollToPosition(position);
                }
            }
        }
    }

    private class ChatMessageTask extends AsyncTask<Void, Void, Void> {
        private ChatMessage chatMessage;
        private boolean isWanter;

        private ChatMessageTask(ChatMessage chatMessage, boolean isWanter) {
            this.chatMessage = chatMessage;
            this.isWanter = isWanter;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Reset the unread counter of the current side of the help
            if (chatMessage != null) {
                ParseQuery<Help> queryHelp = Help.getQuery();
                if (chatMessage.getHelpId() != null && queryHelp != null) {
                    queryHelp.whereEqualTo("objectId", chatMessage.getHelpId());
                    queryHelp.getFirstInBackground(new GetCallback<Help>() {
                        @Override
                        public void done(Help object, ParseException e) {
                            if (e == null && object != null) {
                                if ((isWanter && object.getNumberUnreadMessageWanter() > 0)) {
                                    object.setNumberUnreadMessageWanter(0);
                                    object.saveEventually();
                                } else if (!isWanter && object.getNumberUnreadMessageHelper() > 0) {
                                    object.setNumberUnreadMessageHelper(0);
                                    object.saveEventually();
                                }
                            }
                        }
                    });
                }
            }
            return null;
        }
    }

    class TranslationTask extends AsyncTask<Void, Void, ChatMessage> {

        private ChatMessage chatMessage;
        private int position;
        private boolean failed;

        TranslationTask(ChatMessage chatMessage, int position) {
            this.chatMessage = chatMessage;
            this.position = position;
        }

        @Override
        protected ChatMessage doInBackground(Void... params) {
            ChatMessage result = null;
            if (chatMessage != null && chatMessage.getContent() != null && !"".equals(chatMessage.getContent()) && HMBApplication.getInstance().mHMBPref != null && HMBApplication.getInstance().mHMBPref.getAppLanguage() != null) {
                Language selectedLanguage = null;
                try {
                    if (HMBApplication.getInstance().mHMBPref.getAppLanguage().equals("English")) {
                        selectedLanguage = Language.ENGLISH;
                    } else if (HMBApplication.getInstance().mHMBPref.getAppLanguage().equals("Japanese")) {
                        selectedLanguage = Language.JAPANESE;
                    } else if (HMBApplication.getInstance().mHMBPref.getAppLanguage().equals("Traditional Chinese")) {
                        selectedLanguage = Language.CHINESE_TRADITIONAL;
                    } else if (HMBApplication.getInstance().mHMBPref.getAppLanguage().equals("Simplified Chinese")) {
                        selectedLanguage = Language.CHINESE_SIMPLIFIED;
                    }
                    String translated = translate(chatMessage.getContent(), selectedLanguage);
                    chatMessage.setContentTranslated(translated);
                    result = chatMessage;
                } catch (Exception e) {
                    failed = true;
                    return result;
                }
            }
            return result;
        }

        public String translate(String message, Language language) {
            String result = "";
            if (language != null) {
                Translate.setClientId("YOUR_CLIENT_ID");
                Translate.setClientSecret("YOUR_CLIENT_SECRET");
                try {
                    result = Translate.execute(message, language);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(ChatMessage result) {
            super.onPostExecute(result);
            if (result != null) {
                notifyChatMessage(result, position);
            } else if (failed) {
                Toast.makeText(mActivity, R.string.connect_error_check_network, Toast.LENGTH_LONG).show();
            }
        }
    }


}
