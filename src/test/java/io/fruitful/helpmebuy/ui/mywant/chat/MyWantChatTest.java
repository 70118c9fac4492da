/*
 * Drives the wanter's chat with a helper through Robolectric against a Parse backend, checking
 * both the screen and the stored records. The first test follows one thread from opening (unread
 * count reset, messages pinned locally), through sending text and a photo, viewing, copying and
 * translating, to reopening offline and after the help is deleted on the server. The second moves
 * the help through its statuses and checks the header banner, the rating prompt, the title and
 * which inputs stay enabled. The third checks that the send button recovers whenever nothing gets
 * sent. Each test builds its users and help through the inherited fixture and polls with
 * waitUntil, because the screen and the server change only after a tap has returned.
 */
package io.fruitful.helpmebuy.ui.mywant.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.parse.ParseQuery;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.ChatMessage;
import io.fruitful.helpmebuy.model.Help;
import io.fruitful.helpmebuy.ui.quickwant.takephoto.CropPhotoActivity;

/** The chat with a helper (MyWantChatFragment), and the rules its header and send rest on. */
public class MyWantChatTest extends DealFixture {

    @Test
    public void threadSendTextAndPhotoViewCopyAndTranslate() throws Exception {
        wanterAndHelper();
        // The language is set before the chat opens; the translated text checked near the end
        // carries a "[ja]" prefix that matches this choice.
        HMBApplication.getInstance().getHMBPref().createAppLanguage("Japanese");
        // A help at status 1 (offered, as the send step below says). Its wanter unread count is
        // set to 1 and saved, so that opening the chat has a count to reset.
        Help help = help(want, 1);
        help.setNumberUnreadMessageWanter(1);
        help.save();

        MyWantChatFragment chat = openChat(help);
        ListView list = chatList(chat);
        // Row 0 is the helper's message. It is the only message in the thread before anything is
        // sent, as the pinned count of 1 below confirms.
        assertEquals("Hello, I can buy it in Seoul", ((ChatMessage) list.getAdapter().getItem(0)).getContent());
        // Read from the server, the unread count is reset and the thread is kept for the next opening.
        waitUntil(() -> serverHelp(help).optInt("numberOfUnreadMessageOfWanter") == 0);
        // The query reads only the local datastore, so its count shows what the chat pinned on
        // this device, not what the server holds.
        ParseQuery<ChatMessage> pinned = ChatMessage.getQuery();
        pinned.whereEqualTo("helpId", help.getObjectId());
        pinned.fromLocalDatastore();
        assertEquals(1, pinned.count());

        // Send a text: saved, the helper's unread count, the help moves from offered to negotiating, push.
        EditText input = (EditText) chat.getView().findViewById(R.id.etChat);
        input.setText("Could you send a photo of the box?");
        chat.getView().findViewById(R.id.ibChat).performClick();
        // The input clearing and the button coming back are part of the wait, because the send
        // button is disabled while a send is in flight.
        waitUntil(() -> messageCount(help.getObjectId()) == 2 && input.getText().length() == 0
                && chat.getView().findViewById(R.id.ibChat).isEnabled());
        ChatMessage sent = lastMessage(help);
        assertEquals("Could you send a photo of the box?", sent.getContent());
        // Message type 1 is a text; the photo sent below has type 2.
        assertEquals(1, sent.getMessageType());
        assertEquals(wanter.getObjectId(), sent.getSenderId());
        assertFalse(sent.getSenderIsHelper());
        // Sending the first text as the wanter moves the help from 1 to 2. waitForStatus returns
        // the help as saved once it gets there.
        Help saved = waitForStatus(help, 2);
        assertEquals(1, saved.getNumberUnreadMessageHelper());
        waitUntil(() -> !pushes(help.getObjectId()).isEmpty());
        JSONObject push = pushes(help.getObjectId()).get(0);
        assertEquals("text_chat", push.getString("type"));
        // The list grows to two rows in place, without the chat being reopened.
        assertEquals(2, list.getAdapter().getCount());

        // Send a photo: the kind of message, the gallery, the crop, then the upload.
        chat.getView().findViewById(R.id.ibAddChat).performClick();
        idle();
        KindOfMessageDialogFragment kind = (KindOfMessageDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("ChatDialogFragment");
        // The photo option leads to a confirmation box; only its positive button starts the
        // gallery pick.
        kind.getDialog().findViewById(R.id.tvSendPhotoKindOfMessage).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A real 12 by 12 PNG is written to the cache directory, so the crop and upload steps get
        // a file they can read.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "box.png");
        ImageIO.write(new BufferedImage(12, 12, BufferedImage.TYPE_INT_RGB), "png", picture);
        // Returning the picked file makes the chat start CropPhotoActivity next, and that is
        // checked below.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CropPhotoActivity.class.getName(), crop.getComponent().getClassName());
        // The crop result hands back the same image-path extra the chat put on the crop intent, as
        // a finished crop would.
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("image-path", crop.getStringExtra("image-path")));
        // Three messages are needed on the server and three rows in the list: the greeting, the
        // text and the photo.
        waitUntil(() -> messageCount(help.getObjectId()) == 3 && list.getAdapter().getCount() == 3);
        ChatMessage photo = lastMessage(help);
        assertEquals(2, photo.getMessageType());
        assertEquals(helper.getObjectId(), photo.getReceiverId());
        assertNotNull(photo.getMedia().getUrl());

        // Tapping the photo shows it full size.
        View photoRow = list.getAdapter().getView(2, null, list);
        photoRow.findViewById(R.id.message_image).performClick();
        idle();
        ImageDialogFragment viewer = (ImageDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("ChatDialogFragment");
        assertEquals(photo.getMedia().getUrl(), viewer.getArguments().getString("url"));
        viewer.dismiss();

        // A long press on the helper's message offers copy and translate.
        View received = list.getAdapter().getView(0, null, list);
        // A long press on the message box reveals the copy and translate panel on that row.
        received.findViewById(R.id.message_box).performLongClick();
        assertTrue(shown(received, R.id.lnTranslateCopy));
        received.findViewById(R.id.rlCopy).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Hello, I can buy it in Seoul", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        received.findViewById(R.id.message_box).performLongClick();
        received.findViewById(R.id.rlTranslate).performClick();
        // The translation is stored on the adapter's item. The row is built again afterwards, so
        // the checks read the item's current state.
        waitUntil(() -> ((ChatMessage) list.getAdapter().getItem(0)).getContentTranslated() != null);
        View translated = list.getAdapter().getView(0, null, list);
        assertTrue(shown(translated, R.id.lnTranslate));
        assertEquals("[ja] Hello, I can buy it in Seoul", text(translated, R.id.tvContentTranslate));

        // Reopened offline, the chat shows the thread pinned here, its loading overlay gone.
        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so that it can be restored after the offline reopen. A null
        // active network is what the chat reads as offline.
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        // Page 1 is replaced with a new chat instance, so the thread is loaded again from scratch.
        activity.onSwitchToPage(MyWantChatFragment.newInstance(help), 1);
        MyWantChatFragment offline = waitForPage(MyWantChatFragment.class);
        waitUntil(() -> !shown(offline.getView(), R.id.rlLoading) && chatList(offline).getAdapter() != null);
        // pinned.count() runs the local query again, so the reopened list must match exactly what
        // is pinned on the device.
        assertEquals(pinned.count(), chatList(offline).getAdapter().getCount());
        shadowOf(network).setActiveNetworkInfo(online);

        // Reopened when the server's load fails (the help is gone), the chat keeps the thread pinned here.
        rest("DELETE", "/parse/classes/Help/" + help.getObjectId(), null);
        activity.onSwitchToPage(MyWantChatFragment.newInstance(help), 1);
        MyWantChatFragment again = waitForPage(MyWantChatFragment.class);
        waitUntil(() -> !shown(again.getView(), R.id.rlLoading) && chatList(again).getAdapter() != null);
        assertEquals(pinned.count(), chatList(again).getAdapter().getCount());
    }

    @Test
    public void headerAndBannersFollowTheDeal() throws Exception {
        wanterAndHelper();
        // At status 2 (negotiating) there is no status banner yet and typing is allowed.
        Help help = help(want, 2);
        MyWantChatFragment chat = openChat(help);
        View root = chat.getView();
        assertFalse(shown(root, R.id.lnStatusOrder));
        assertTrue(root.findViewById(R.id.etChat).isEnabled());

        // Statuses and wording are paired by index: for example, i = 2 pairs status 5 with
        // payment_made_waiting_for_delivery. Status 9 is left out here and checked on its own as a
        // rejection, and 11 as completion.
        int[] statuses = {3, 4, 5, 6, 7, 8, 10};
        int[] wording = {R.string.waiting_for_helper_acceptance, R.string.deal_accepted_waiting_for_your_payment,
                R.string.payment_made_waiting_for_delivery, R.string.product_shipped, R.string.refund_requested,
                R.string.refund_accepted, R.string.refund_completed};
        for (int i = 0; i < statuses.length; i++) {
            // The banner text is the deal_status label, a single space, and then the wording for
            // that status.
            final String expected = string(R.string.deal_status) + " " + string(wording[i]);
            // The helper changes the status while the chat stays open, so the header must follow
            // live updates rather than a reopen.
            helperChanges(help, statuses[i], false);
            waitUntil(() -> expected.equals(text(root, R.id.tvStatusPurchaseOrder)));
            assertTrue(shown(root, R.id.lnStatusOrder));
            assertFalse(shown(root, R.id.lnRate));
        }

        // A completed deal not yet rated asks for a rating.
        final String completed = string(R.string.deal_status) + " " + string(R.string.deal_completed);
        helperChanges(help, 11, false);
        waitUntil(() -> completed.equals(text(root, R.id.tvStatusPurchaseOrder)));
        assertTrue(shown(root, R.id.lnRate));

        // Rejected: the title says so, and no input.
        helperChanges(help, 9, false);
        // A rejection shows in the action bar title, not in the status banner, and it disables
        // both typing and adding media.
        waitUntil(() -> string(R.string.rejected).equals(text(actionBar(), R.id.tvTitle)));
        assertFalse(root.findViewById(R.id.etChat).isEnabled());
        assertFalse(root.findViewById(R.id.ibAddChat).isEnabled());

        // Blocked: the title says so, no input and no action sheet.
        rest("PUT", "/parse/classes/Help/" + help.getObjectId(), "{\"isBlocked\":true}");
        helperChanges(help, 2, false);
        waitUntil(() -> string(R.string.helper_blocked).equals(text(actionBar(), R.id.tvTitle)));
        assertFalse(root.findViewById(R.id.etChat).isEnabled());
        assertFalse(actionBar().findViewById(R.id.rlActionSheetChat).isEnabled());
    }

    @Test
    public void sendButtonComesBackWhenNothingWasSent() throws Exception {
        wanterAndHelper();
        Help help = help(want, 2);
        MyWantChatFragment chat = openChat(help);
        final View send = chat.getView().findViewById(R.id.ibChat);
        EditText input = (EditText) chat.getView().findViewById(R.id.etChat);

        // Empty text: nothing is saved, and the button comes back.
        send.performClick();
        // An empty text saves nothing. The server still holds only the one starting message, and
        // the progress bar in the action bar is hidden again.
        waitUntil(() -> send.isEnabled() && actionBar().findViewById(R.id.pbLoading).getVisibility() == View.GONE);
        assertEquals(1, messageCount(help.getObjectId()));

        // No network: a toast, the text stays and the button comes back.
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a network the chat shows a toast and keeps the typed text, so the user can
        // retry.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        input.setText("Are you there?");
        send.performClick();
        waitUntil(() -> send.isEnabled());
        assertEquals(string(R.string.connect_error_check_network), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals("Are you there?", input.getText().toString());
        // A connected Wi-Fi network is put back, so the next send reaches the server.
        shadowOf(connectivity).setActiveNetworkInfo(
                org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));

        // The save fails (the session was ended on the server): the text stays and the button comes back.
        endSessions(wanter.getObjectId());
        send.performClick();
        waitUntil(() -> send.isEnabled() && actionBar().findViewById(R.id.pbLoading).getVisibility() == View.GONE);
        assertEquals("Are you there?", input.getText().toString());
        // count=1 with limit=0 asks the REST API for the number of matches only. That number must
        // still be 1, so the failed send left nothing behind.
        String where = java.net.URLEncoder.encode("{\"helpId\":\"" + help.getObjectId() + "\"}", "UTF-8");
        assertEquals(1, new JSONObject(rest("GET", "/parse/classes/ChatMessage?count=1&limit=0&where=" + where, null))
                .getInt("count"));
    }

    /**
     * Gives the newest message of the help's thread, ordered by createdAt.
     */
    private static ChatMessage lastMessage(Help help) throws Exception {
        ParseQuery<ChatMessage> query = ChatMessage.getQuery();
        query.whereEqualTo("helpId", help.getObjectId());
        query.orderByDescending("createdAt");
        return query.getFirst();
    }

}
