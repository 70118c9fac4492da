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
        final List<Object> sent = new ArrayList<Object>();
        ParseCloud.callFunctionInBackground("push", ChatUtils.chatText("Which colour?", helper.getObjectId(),
                helperName, help.getObjectId(), helperName + ": Which colour?", want.getObjectId(),
                ChatUtils.channelChat(wanter.getObjectId()), String.valueOf(System.currentTimeMillis())),
                (result, e) -> sent.add(e == null ? "ok" : e));
        waitUntil(() -> !sent.isEmpty());
        JSONArray pushes = PushDelivery.recorded(wanter.getObjectId());
        PushDelivery.deliver(pushes.getJSONObject(pushes.length() - 1));

        waitUntil(() -> chatList(chat).getAdapter().getCount() == shown + 1);
        ChatMessage last = (ChatMessage) chatList(chat).getAdapter().getItem(shown);
        assertEquals("Which colour?", last.getContent());
        assertEquals(1, last.getMessageUser());
        waitUntil(() -> "1".equals(((TextView) ((ViewGroup) activity.findViewById(R.id.fixed_icon_tabs)).getChildAt(1)
                .findViewById(R.id.bvNumber)).getText().toString()));

        // The chat was on screen, so no notification; once it is not, the push brings one.
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());
        controller.pause();
        PushDelivery.deliver(pushes.getJSONObject(pushes.length() - 1));
        waitUntil(() -> shadowOf(manager).size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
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
}
