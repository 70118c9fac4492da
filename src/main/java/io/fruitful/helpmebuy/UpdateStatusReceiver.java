/*
 * Handles each status push in a fixed order. First it parses the payload and merges the message
 * into the shared chat cache, then it broadcasts broadcastUpdateChat on the main thread. Next,
 * goAsync keeps the broadcast alive while a worker thread queries the My Want and My Help badge
 * counts and broadcasts them. The notification is posted on the main thread while that query may
 * still be running. A payload that fails to parse or has no helpId stops everything before any
 * state changes.
 */
package io.fruitful.helpmebuy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import io.fruitful.helpmebuy.ui.MainActivity;
import io.fruitful.helpmebuy.utils.ParserUtils;
import io.fruitful.helpmebuy.utils.QueryUtils;

/**
 * Receives the pushes the other side sends (action io.fruitful.helpmebuy.UPDATE_STATUS, the
 * payload JSON in "com.parse.Data"): keeps the message for the open chat, tells MainActivity
 * (broadcastUpdateChat, broadcastUpdateBatches) and shows a notification that opens the chat,
 * unless that chat is on screen.
 */
public class UpdateStatusReceiver extends BroadcastReceiver {
    /**
     * Log tag, used when a push cannot be parsed.
     */
    private static final String TAG = "UpdateStatusReceiver";
    /**
     * Channel id, registered on API 26 and later before a notification is built.
     */
    private static final String CHANNEL_ID = "chat";

    @Override
    public void onReceive(final Context context, Intent intent) {
        JSONObject data;
        String helpId;
        try {
            // A missing extra or a payload without helpId throws here. The handler logs a warning
            // and returns before the cache or any broadcast is touched.
            data = new JSONObject(intent.getStringExtra("com.parse.Data"));
            helpId = data.getString("helpId");
        } catch (JSONException | NullPointerException e) {
            Log.w(TAG, "push without a help", e);
            return;
        }
        final String userId = HMBApplication.mHMBPref.getObjectIdUser();
        // The same generated id is stored in the cache entry and sent as the messageChatId extra,
        // so the two can be matched.
        String chatId = String.valueOf(System.nanoTime());
        HMBApplication.setHashMapChatMessage(ParserUtils.getChatMessage(
                HMBApplication.getHashMapChatMessage(), data, chatId, userId));
        context.sendBroadcast(new Intent("broadcastUpdateChat").putExtra("messageChatId", chatId)
                .putExtra("messageHelpId", helpId));

        // goAsync keeps the broadcast alive after onReceive returns, until finish is called, so
        // the badge queries can run off the main thread.
        final PendingResult pendingResult = goAsync();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The open chat is read, so it counts towards neither the My Want nor the My Help badge.
                String openHelpId = HMBApplication.getNotificationHelpId();
                // The My Want count comes from element 1 of the query with flag true, and the My
                // Help count from element 2 of the query with flag false.
                context.sendBroadcast(new Intent("broadcastUpdateBatches")
                        .putExtra("batchesMyWant", QueryUtils.queryNumberBatches(userId, openHelpId, true)[1])
                        .putExtra("batchesMyHelp", QueryUtils.queryNumberBatches(userId, openHelpId, false)[2]));
                pendingResult.finish();
            }
        }).start();

        if (!helpId.equals(HMBApplication.getNotificationHelpId())) {
            showNotification(context, helpId, data.optString("wantId"), data.optString("alert"));
        }
    }

    private static void showNotification(Context context, String helpId, String wantId, String alert) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent open = new Intent(context, MainActivity.class).putExtra("helpId", helpId).putExtra("wantId", wantId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // helpId.hashCode() is the request code, so each help gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT replaces the extras when a later push arrives for the same help.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, helpId.hashCode(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
        Notification.Builder builder;
        // API 26 and later require a channel. Creating one that already exists leaves it
        // unchanged, so doing this on every push is harmless.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(R.drawable.ic_app_image).setContentTitle(context.getString(R.string.app_name))
                .setContentText(alert).setContentIntent(pendingIntent).setAutoCancel(true);
        // Uses the same hash as the request code, so a new push for the same help replaces the
        // earlier notification instead of adding another.
        manager.notify(helpId.hashCode(), builder.build());
    }
}
