package io.fruitful.helpmebuy.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import io.fruitful.helpmebuy.BackendTest;
import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.model.ChatMessage;
import io.fruitful.helpmebuy.utils.ChatUtils;

public class PushPayloadTest extends BackendTest {

    @Test
    public void textImageAndStatusPushesBecomeChatMessagesAndNotifications() throws Exception {
        final String me = unique("user").replace(" ", "");
        final String helpId = unique("help").replace(" ", "");
        String channel = ChatUtils.channelChat(me);
        final List<Object> sent = new ArrayList<Object>();
        sendText(ChatUtils.chatText("Hello", "other", "Bob", helpId, "Bob: Hello", "want", channel,
                String.valueOf(System.currentTimeMillis())), sent);
        ChatUtils.chatImage("http://localhost:1337/parse/files/a.png", "other", "Bob", helpId, "Bob sent a photo",
                "want", channel, String.valueOf(System.currentTimeMillis()), (r, e) -> sent.add(e == null ? "ok" : e));
        ChatUtils.chatStatus("other", "3", "9", helpId, "Bob proposed a deal", "want", channel, "1 Jan 2015 - 10:00 AM",
                (r, e) -> sent.add(e == null ? "ok" : e));
        waitUntil(() -> sent.size() == 3);
        assertEquals("[ok, ok, ok]", sent.toString());
        HMBApplication.mHMBPref.setObjectIdUser(me);

        JSONArray pushes = PushDelivery.recorded(me);
        assertEquals(3, pushes.length());
        final List<Intent> chatBroadcasts = new ArrayList<Intent>();
        RuntimeEnvironment.getApplication().registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                chatBroadcasts.add(intent);
            }
        }, new android.content.IntentFilter("broadcastUpdateChat"), Context.RECEIVER_NOT_EXPORTED);
        for (int i = 0; i < pushes.length(); i++) {
            PushDelivery.deliver(pushes.getJSONObject(i));
        }
        waitUntil(() -> chatBroadcasts.size() == 3);

        HashMap<Integer, ChatMessage> byType = new HashMap<Integer, ChatMessage>();
        for (ChatMessage message : HMBApplication.getHashMapChatMessage().get(helpId).values()) {
            byType.put(message.getMessageType(), message);
        }
        assertEquals("Hello", byType.get(1).getContent());
        assertEquals(1, byType.get(1).getMessageUser());
        assertEquals("http://localhost:1337/parse/files/a.png", byType.get(2).getMediaPhoto());
        assertEquals(3, byType.get(5).getNewStatus());
        assertEquals(9, byType.get(5).getStatusSubrecord());
        assertEquals(helpId, chatBroadcasts.get(2).getStringExtra("messageHelpId"));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(helpId.hashCode());
        assertEquals(pushes.getJSONObject(2).getJSONObject("data").getString("alert"),
                shadowOf(notification).getContentText());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(helpId, open.getStringExtra("helpId"));
        assertEquals("want", open.getStringExtra("wantId"));

        // While that help's chat is on screen, a push brings no notification.
        manager.cancelAll();
        HMBApplication.setNotificationHelpId(helpId);
        PushDelivery.deliver(pushes.getJSONObject(0));
        waitUntil(() -> chatBroadcasts.size() == 4);
        assertNull(shadowOf(manager).getNotification(helpId.hashCode()));
        HMBApplication.setNotificationHelpId("");
    }

    private static void sendText(HashMap<String, Object> params, final List<Object> sent) {
        com.parse.ParseCloud.callFunctionInBackground("push", params, (r, e) -> sent.add(e == null ? "ok" : e));
    }
}
