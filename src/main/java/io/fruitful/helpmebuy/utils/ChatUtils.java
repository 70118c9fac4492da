/*
 * Builds the push payloads for chat channels and turns numeric help status codes into text to
 * show. The three builders share one shape: a "data" map holding a type, a badge of "Increment",
 * the sender, help and want ids, a timestamp, a fixed action and an alert, wrapped in an outer map
 * with a one-element "channels" list. chatImage and chatStatus also pass that outer map to the
 * Parse cloud function "push" with the caller's callback. chatText only returns the map.
 * channelChat forms channel names by prefixing an object id. stateMessage is independent of the
 * builders and reads its text from the activity's string resources.
 */
package io.fruitful.helpmebuy.utils;

import android.app.Activity;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;

import io.fruitful.helpmebuy.R;

import java.util.ArrayList;
import java.util.HashMap;

public final class ChatUtils {
    private static final String TAG = "ChatUtils";

    /**
     * Prefix put before an object id, so channelChat("abc") returns "CHANNEL_abc".
     */
    private static final String CHANNEL = "CHANNEL_";

    public static String channelChat(String objectId) {
        return CHANNEL + objectId;
    }

    /**
     * Builds and returns the payload without sending it, in the form {channels: [channel], data:
     * {...}}. Only a null senderName is replaced, by ""; every other argument goes in as given,
     * null included.
     */
    public static HashMap<String, Object> chatText(String content, String senderId, String senderName, String helpId,
                                                   String alert, String wantId, String channel, String timeSend) {

        HashMap<String, Object> obj = new HashMap<String, Object>();
        // The type value tells the three payload kinds apart: text_chat here, image_chat and
        // help_status_changed in the other builders.
        obj.put("type", "text_chat");
        obj.put("badge", "Increment");
        obj.put("content", content);
        obj.put("senderId", senderId);
        obj.put("senderName", senderName == null ? "" : senderName);
        obj.put("dateLongTime", timeSend);
        obj.put("helpId", helpId);
        obj.put("wantId", wantId);
        obj.put("action", "io.fruitful.helpmebuy.UPDATE_STATUS");
        obj.put("alert", alert);

        // The outer map is the parameter set that the other builders pass to the "push" cloud
        // function; the channel list always holds exactly the one channel given.
        HashMap<String, Object> params = new HashMap<String, Object>();
        ArrayList<String> channels = new ArrayList<String>();
        channels.add(channel);
        params.put("channels", channels);
        params.put("data", obj);
        return params;
    }

    /**
     * Same fields as chatText, except the chat content is replaced by the image URL. After
     * building, it sends the payload through the cloud function and then returns the payload.
     */
    public static HashMap<String, Object> chatImage(String messageChatUrl, String senderId, String senderName, String helpId,
                                                    String alert, String wantId, String channel, String timeSend,
                                                    FunctionCallback<Object> callback) {

        HashMap<String, Object> obj = new HashMap<String, Object>();
        obj.put("type", "image_chat");
        obj.put("badge", "Increment");
        obj.put(" imageLink", messageChatUrl);
        obj.put("senderId", senderId);
        obj.put("senderName", senderName == null ? "" : senderName);
        obj.put("dateLongTime", timeSend);
        obj.put("helpId", helpId);
        obj.put("wantId", wantId);
        obj.put("action", "io.fruitful.helpmebuy.UPDATE_STATUS");
        obj.put("alert", alert);

        HashMap<String, Object> params = new HashMap<String, Object>();
        ArrayList<String> channels = new ArrayList<String>();
        channels.add(channel);
        params.put("channels", channels);
        params.put("data", obj);
        // The call runs in the background, so this method returns the params map before the
        // callback receives the result or an error.
        ParseCloud.callFunctionInBackground("push", params, callback);
        return params;
    }

    /**
     * Status payload: it carries the new status and its sub-record, a null sub-record is stored as
     * "", and it has no sender name. It is sent the same way as chatImage.
     */
    public static HashMap<String, Object> chatStatus(String senderId, String newHelpStatus, String helpStatusSubRecord,
                                                     String helpId, String alert, String wantId, String channel,
                                                     String timeSend, FunctionCallback<Object> callback) {

        HashMap<String, Object> obj = new HashMap<String, Object>();
        obj.put("type", "help_status_changed");
        obj.put("badge", "Increment");
        obj.put("senderId", senderId);
        obj.put("newHelpStatus", newHelpStatus);
        obj.put("helpStatusSubRecord", helpStatusSubRecord == null ? "" : helpStatusSubRecord);
        obj.put("dateLongTime", timeSend);
        obj.put("helpId", helpId);
        obj.put("wantId", wantId);
        obj.put("action", "io.fruitful.helpmebuy.UPDATE_STATUS");
        obj.put("alert", alert);

        HashMap<String, Object> params = new HashMap<String, Object>();
        ArrayList<String> channels = new ArrayList<String>();
        channels.add(channel);
        params.put("channels", channels);
        params.put("data", obj);
        ParseCloud.callFunctionInBackground("push", params, callback);
        return params;
    }

    /**
     * Picks one message from newStatus and statusSubrecord and phrases it for the wanter or the
     * helper side according to isWanter. Null display names become "" so that the text never
     * contains "null". A status with no case, or a case whose sub-record check fails, returns ""
     * unless the sub-record override after the switch applies.
     */
    public static String stateMessage(Activity activity, String wanterDisplayName, String helperDisplayName,
                                      int newStatus, int statusSubrecord, boolean isWanter) {

        String status = "";
        wanterDisplayName = wanterDisplayName == null ? "" : wanterDisplayName;
        helperDisplayName = helperDisplayName == null ? "" : helperDisplayName;

        // newStatus and statusSubrecord are numeric help status codes
        switch (newStatus) {
            case 9:
                status = activity.getResources().getString(R.string.help_has_been_rejected);
                break;
            // Status 1 produces text only when the sub-record is 9; any other sub-record leaves
            // the message empty here.
            case 1:
                if (statusSubrecord == 9) {
                    if (!isWanter) {
                        status = activity.getResources().getString(R.string.you_are_offering_help_please_wait_for) +
                                " " + wanterDisplayName + " " + activity.getResources().getString(R.string.to_reply);
                    } else {
                        status = helperDisplayName + " " + activity.getResources().getString(R.string.offered_a_help);
                    }
                }
                break;
            // Sub-record 1 and sub-record 2 rule each other out, so at most one of the two ifs
            // sets the message; any other sub-record leaves it empty.
            case 2:
                if (statusSubrecord == 1) {
                    status = activity.getResources().getString(R.string.deal_has_been_rejected);
                }
                if (statusSubrecord == 2) {
                    status = activity.getResources().getString(R.string.deal_has_been_canceled);
                }
                break;
            // Example: newStatus 3 with isWanter true gives the "you" string, a space and
            // proposed_a_deal. For the helper, the wanter's name takes the place of "you".
            case 3:
                if (isWanter) {
                    status = activity.getResources().getString(R.string.you) + " " +
                            activity.getResources().getString(R.string.proposed_a_deal);
                } else {
                    status = wanterDisplayName + " " +
                            activity.getResources().getString(R.string.proposed_a_deal);
                }
                break;
            case 4:
                if (isWanter) {
                    status = helperDisplayName + " " +
                            activity.getResources().getString(R.string.has_accepted_the_deal);
                } else {
                    status = activity.getResources().getString(R.string.you) + " " +
                            activity.getResources().getString(R.string.have_accepted_the_deal);
                }
                break;
            // Sub-record 3 selects the refund-rejection text, in the same way as statuses 6 and
            // 11. Any other sub-record gives the payment text.
            case 5:

                if (statusSubrecord == 3) {
                    if (isWanter) {
                        status = helperDisplayName + " " + activity.getResources().getString(R.string.rejected_refund_request);
                    } else {
                        status = activity.getResources().getString(R.string.you) + " " + activity.getResources().getString(R.string.rejected_refund_request);
                    }
                } else {
                    if (isWanter) {
                        status = activity.getResources().getString(R.string.you_made_the_payment);
                    } else {
                        status = wanterDisplayName + " " + activity.getResources().getString(R.string.made_the_payment);
                    }
                }
                break;
            // Only sub-record 3 depends on the side. The shipped text is the same for both
            // parties.
            case 6:

                if (statusSubrecord == 3) {

                    if (isWanter) {
                        status = helperDisplayName + " " + activity.getResources().getString(R.string.rejected_refund_request);
                    } else {
                        status = activity.getResources().getString(R.string.you) + " " + activity.getResources().getString(R.string.rejected_refund_request);
                    }
                } else {
                    status = activity.getResources().getString(R.string.product_has_been_shipped);
                }
                break;
            case 7:

                if (isWanter) {
                    status = activity.getResources().getString(R.string.you) + " " +
                            activity.getResources().getString(R.string.asked_for_refund);
                } else {
                    status = wanterDisplayName + " " + activity.getResources().getString(R.string.asked_for_refund);
                }
                break;
            case 8:

                // The helper's variant names the wanter between two strings, not at the start.
                if (isWanter) {
                    status = helperDisplayName + " " + activity.getResources().getString(R.string.has_processed_with_the_refund);
                } else {
                    status = activity.getResources().getString(R.string.you_have_notified) + " " + wanterDisplayName + " " +
                            activity.getResources().getString(R.string.that_refund_is_completed);
                }
                break;
            case 10:

                if (isWanter) {
                    status = activity.getResources().getString(R.string.you_have_successfully_received_refund);
                } else {
                    status = wanterDisplayName + " " + activity.getResources().getString(R.string.has_confirmed_refund_received);
                }
                break;
            // Three-way choice: sub-record 4 gives the rating text, 3 gives the refund rejection,
            // and anything else gives completion.
            case 11:
                if (statusSubrecord == 4) {

                    if (isWanter) {
                        status = activity.getResources().getString(R.string.helper_has_been_rated);
                    } else {
                        status = activity.getResources().getString(R.string.you_have_been_rated);
                    }
                } else if (statusSubrecord == 3) {

                    if (isWanter) {
                        status = helperDisplayName + " " + activity.getResources().getString(R.string.rejected_refund_request);
                    } else {
                        status = activity.getResources().getString(R.string.you) + " " + activity.getResources().getString(R.string.rejected_refund_request);
                    }
                } else {

                    if (isWanter) {
                        status = activity.getResources().getString(R.string.product_received_and_deal_completed);
                    } else {
                        status = wanterDisplayName + " " + activity.getResources().getString(R.string.received_the_product);
                    }
                }
                break;
        }

        // Runs after the switch and replaces its result for sub-records 5 to 8, whatever newStatus
        // is. For example, newStatus 4 with sub-record 5 returns the suspended text instead of the
        // accepted-deal text.
        if (statusSubrecord == 5) {
            status = activity.getResources().getString(R.string.help_has_been_suspended);
        } else if (statusSubrecord == 6) {
            status = activity.getResources().getString(R.string.help_has_been_resumed);
        } else if (statusSubrecord == 7) {
            // Block and unblock messages name the other party: the helper when seen by the wanter,
            // the wanter when seen by the helper.
            if (isWanter) {
                status = activity.getResources().getString(R.string.you_have_blocked) + " " + helperDisplayName;
            } else {
                status = activity.getResources().getString(R.string.you_have_been_blocked) + " " + wanterDisplayName;
            }
        } else if (statusSubrecord == 8) {
            if (isWanter) {
                status = activity.getResources().getString(R.string.you_have_unblocked) + " " + helperDisplayName;
            } else {
                status = activity.getResources().getString(R.string.you_have_been_unblocked) + " " + wanterDisplayName;
            }
        }

        return status;
    }
}
