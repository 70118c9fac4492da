/*
 * A Robolectric test of a push reaching the helper's device, first while the help's chat is open
 * and then while it is not. The wanter's side is acted out by setting the help's status to 3 over
 * REST and calling ChatUtils.chatStatus. The last push recorded for the helper is then delivered
 * by hand. With the chat open, the push updates the chat's header and list and leaves the My Help
 * badge at 0. From My Help's list, the same push makes a notification whose intent starts a new
 * MainActivity on the chat. batches() reads the badge count from the broadcasts sent so far.
 */
package io.fruitful.helpmebuy.ui.myhelp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.ChatMessage;
import io.fruitful.helpmebuy.model.Help;
import io.fruitful.helpmebuy.push.PushDelivery;
import io.fruitful.helpmebuy.ui.MainActivity;
import io.fruitful.helpmebuy.ui.myhelp.chat.MyHelpChatFragment;
import io.fruitful.helpmebuy.ui.mywant.chat.DealFixture;
import io.fruitful.helpmebuy.utils.ChatUtils;

public class MyHelpPushTest extends MyHelpFixture {

    @Test
    public void wantersOrderUpdatesTheHelpersOpenChatAndItsNotificationOpensTheChat() throws Exception {
        wanterWantAndHelper(unique("Kettle"));
        Help help = help(2);
        startApp();
        MyHelpChatFragment chat = openChatFromRow(help);
        ListView list = (ListView) chat.getView().findViewById(R.id.lvChat);
        // The row count before the push, so exactly one new row can be expected.
        int shown = list.getAdapter().getCount();

        // The wanter's device places the order: the help goes to 3 and the helper's channel gets the push.
        DealFixture.rest("PUT", "/parse/classes/Help/" + help.getObjectId(),
                "{\"status\":3,\"numberOfUnreadMessageOfHelper\":1}");
        // The callback records "ok" or the exception, so the wait ends whether or not chatStatus
        // succeeds.
        List<Object> sent = new ArrayList<Object>();
        ChatUtils.chatStatus(wanter.getObjectId(), "3", "0", help.getObjectId(),
                wanterProfile.getDisplayName() + " placed an order", want.getObjectId(),
                ChatUtils.channelChat(helper.getObjectId()), String.valueOf(System.currentTimeMillis()),
                (result, e) -> sent.add(e == null ? "ok" : e));
        waitUntil(() -> !sent.isEmpty());
        JSONArray pushes = PushDelivery.recorded(helper.getObjectId());
        // Only the latest push for the helper is delivered, and delivering it is what drives the
        // app.
        PushDelivery.deliver(pushes.getJSONObject(pushes.length() - 1));

        String header = activity.getString(R.string.deal_status) + " "
                + activity.getString(R.string.waiting_for_your_acceptance);
        waitUntil(() -> header.equals(text(chat.getView(), R.id.tvStatusPurchaseOrder)));
        waitUntil(() -> list.getAdapter().getCount() == shown + 1);
        // The new row sits at the old count's index and carries new status 3.
        assertEquals(3, ((ChatMessage) list.getAdapter().getItem(shown)).getNewStatus());
        // The open chat's help is not counted for the My Help badge.
        waitUntil(() -> batches() != null);
        // The default -1 is returned when the extra is missing, so a missing count cannot pass as
        // 0.
        assertEquals(0, batches().getIntExtra("batchesMyHelp", -1));

        // Away from the chat the same push shows a notification, which opens the chat on My Help's page.
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // While the chat was open the push made no notification.
        assertEquals(0, shadowOf(manager).size());
        actionBar().findViewById(R.id.layoutBack).performClick();
        waitForPage2(MyHelpFragment.class);
        // The same push is delivered again, now away from the chat.
        PushDelivery.deliver(pushes.getJSONObject(pushes.length() - 1));
        waitUntil(() -> shadowOf(manager).size() == 1);
        // The notification's pending intent holds the intent it would start. A new MainActivity is
        // built from it and replaces the activity field.
        Intent open = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        activity = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        waitUntil(() -> pager().getAdapter() != null);
        MyHelpChatFragment opened = loadedChat();
        // The chat opens on page 2, titled with the wanter's name and showing the same header.
        assertEquals(2, pager().getCurrentItem());
        assertEquals(wanterProfile.getDisplayName(), text(actionBar(), R.id.tvTitle));
        assertEquals(header, text(opened.getView(), R.id.tvStatusPurchaseOrder));
    }

    /** The badge counts the push receiver sent on last, or null. */
    private static Intent batches() {
        Intent last = null;
        List<Intent> all = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        synchronized (all) { // the receiver's thread adds to this synchronized list while the test reads it
            for (Intent sent : all) {
                // Each match overwrites the last, so the latest matching broadcast wins; null is
                // returned when none has this action.
                last = "broadcastUpdateBatches".equals(sent.getAction()) ? sent : last;
            }
        }
        return last;
    }
}
