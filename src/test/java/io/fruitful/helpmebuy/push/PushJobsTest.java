package io.fruitful.helpmebuy.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ParseCloud;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.ChatMessage;
import io.fruitful.helpmebuy.model.Help;
import io.fruitful.helpmebuy.ui.MainActivity;
import io.fruitful.helpmebuy.ui.mywant.chat.DealFixture;
import io.fruitful.helpmebuy.ui.mywant.chat.MyWantChatFragment;
import io.fruitful.helpmebuy.utils.ChatUtils;

public class PushJobsTest extends DealFixture {

    @Test
    public void helpersTextReachesTheWantersOpenChatAndItsNotificationOpensTheChat() throws Exception {
        wanterAndHelper();
        final Help help = help(want, 1);
        final MyWantChatFragment chat = openChat(help);
        final int shown = chatList(chat).getAdapter().getCount();

        // The helper's device saves the message and pushes it to the wanter's channel.
        helperSays(help, "Which colour?");
        rest("PUT", "/parse/classes/Help/" + help.getObjectId(), "{\"numberOfUnreadMessageOfWanter\":1}");
        JSONObject push = pushText(help, "Which colour?");
        int counted = batches().size();
        PushDelivery.deliver(push);

        waitUntil(() -> chatList(chat).getAdapter().getCount() == shown + 1);
        ChatMessage last = (ChatMessage) chatList(chat).getAdapter().getItem(shown);
        assertEquals("Which colour?", last.getContent());
        assertEquals(1, last.getMessageUser());
        // The open chat is read: the My Want badge stays as it was, and no notification shows.
        waitUntil(() -> batches().size() > counted);
        assertEquals(0, batches().get(batches().size() - 1).getIntExtra("batchesMyWant", -1));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());

        // A message in another help raises the badge.
        Help other = help(want, 1);
        rest("PUT", "/parse/classes/Help/" + other.getObjectId(), "{\"numberOfUnreadMessageOfWanter\":1}");
        PushDelivery.deliver(pushText(other, "Or green?"));
        waitUntil(() -> "1".equals(((TextView) ((ViewGroup) activity.findViewById(R.id.fixed_icon_tabs)).getChildAt(1)
                .findViewById(R.id.bvNumber)).getText().toString()));
        waitUntil(() -> shadowOf(manager).size() == 1);

        // Once the chat is not on screen, its push brings a notification too.
        controller.pause();
        PushDelivery.deliver(push);
        waitUntil(() -> shadowOf(manager).size() == 2);
        Notification notification = shadowOf(manager).getNotification(help.getObjectId().hashCode());
        assertEquals(helperName + ": Which colour?", shadowOf(notification).getContentText());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();

        // Tapping it starts the app on that help's chat, on My Want's page with the chat's action bar.
        activity = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        waitUntil(() -> pager().getAdapter() != null);
        waitForChat(help);
        assertEquals(1, pager().getCurrentItem());
        assertEquals(helperName, text(actionBar(), R.id.tvTitle));
        waitUntil(() -> actionBar().findViewById(R.id.rlActionSheetChat).isEnabled());
    }

    /** The helper's device pushes its text to the wanter's channel; the push as recorded. */
    private JSONObject pushText(Help help, String text) throws Exception {
        final List<Object> sent = new ArrayList<Object>();
        ParseCloud.callFunctionInBackground("push", ChatUtils.chatText(text, helper.getObjectId(), helperName,
                help.getObjectId(), helperName + ": " + text, want.getObjectId(),
                ChatUtils.channelChat(wanter.getObjectId()), String.valueOf(System.currentTimeMillis())),
                (result, e) -> sent.add(e == null ? "ok" : e));
        waitUntil(() -> !sent.isEmpty());
        JSONArray pushes = PushDelivery.recorded(wanter.getObjectId());
        return pushes.getJSONObject(pushes.length() - 1);
    }

    /** The badge counts the push receiver sent so far. */
    private static List<Intent> batches() {
        List<Intent> sent = new ArrayList<Intent>();
        List<Intent> all = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        synchronized (all) { // the receiver's thread adds to this synchronized list while the test reads it
            for (Intent intent : all) {
                if ("broadcastUpdateBatches".equals(intent.getAction())) {
                    sent.add(intent);
                }
            }
        }
        return sent;
    }
}
