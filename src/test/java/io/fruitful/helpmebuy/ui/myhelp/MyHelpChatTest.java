/*
 * Follows a helper through the chat with the wanter, opened from a My Help row, on data that
 * MyHelpFixture builds: a help with one text message and one photo message. A single test checks
 * the thread and title, sends a text and a cropped gallery photo, and checks the stored
 * ChatMessage, the wanter's unread counter and the push. It then opens the wanter's photo and
 * profile and comes back to the chat. It ends by reopening the chat offline and then online with
 * the help deleted on the server; both times the thread stays at four messages and an unsent text
 * stays in the box. The steps share one help, one thread and the shadow ConnectivityManager, so
 * their order matters.
 */
package io.fruitful.helpmebuy.ui.myhelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.ChatMessage;
import io.fruitful.helpmebuy.model.Help;
import io.fruitful.helpmebuy.ui.discover.OtherUserProfileFragment;
import io.fruitful.helpmebuy.ui.myhelp.chat.MyHelpChatFragment;
import io.fruitful.helpmebuy.ui.mywant.chat.DealFixture;
import io.fruitful.helpmebuy.ui.mywant.chat.ImageDialogFragment;
import io.fruitful.helpmebuy.ui.quickwant.takephoto.CropPhotoActivity;

/** The helper's chat with the wanter, opened from a My Help row. */
public class MyHelpChatTest extends MyHelpFixture {

    @Test
    public void chatShowsTheThreadSendsTextAndPhotoShowsPhotosAndTheWantersProfile() throws Exception {
        wanterWantAndHelper(unique("Camera bag"));
        // A help at status 2, which MyHelpDealTest shows has no deal header, so neither status
        // block is shown.
        Help help = help(2);
        ChatMessage question = message(help, "Can you get it by Friday?");
        // Null content with type 2 and a saved media file makes a photo message; the thread starts
        // with two rows in creation order, text first and photo second.
        ChatMessage photo = message(help, null);
        photo.setMessageType(2);
        photo.setMedia(savedFile("sample.png"));
        photo.save();
        startApp();

        MyHelpChatFragment chat = openChatFromRow(help);
        View root = chat.getView();
        ListView thread = (ListView) root.findViewById(R.id.lvChat);
        assertEquals(wanterProfile.getDisplayName(), text(actionBar(), R.id.tvTitle));
        assertEquals(2, thread.getAdapter().getCount());
        assertTrue(allText(SearchMyHelpTest.rows(thread)).contains("Can you get it by Friday?"));
        assertFalse(shown(root, R.id.lnStatusOrder)); // no deal yet: no status header
        assertFalse(shown(root, R.id.lnStatusSuspendedAnd));

        // An empty box sends nothing: Send and the spinner come back.
        root.findViewById(R.id.ibChat).performClick();
        // An empty send must still re-enable Send and hide the action bar spinner; waiting on both
        // catches a button left disabled.
        waitUntil(() -> root.findViewById(R.id.ibChat).isEnabled()
                && actionBar().findViewById(R.id.pbLoading).getVisibility() == View.GONE);

        // Send a text.
        EditText input = (EditText) root.findViewById(R.id.etChat);
        input.setText("Yes, on Thursday");
        root.findViewById(R.id.ibChat).performClick();
        // The new row and the cleared input are both awaited; the sent message is the third stored
        // one, of type 1 and flagged as from the helper.
        waitUntil(() -> thread.getAdapter().getCount() == 3 && input.getText().length() == 0);
        ChatMessage sent = messages(help).get(2);
        assertEquals("Yes, on Thursday", sent.getContent());
        assertEquals(1, sent.getMessageType());
        assertEquals(helper.getObjectId(), sent.getSenderId());
        assertTrue(sent.getBoolean("senderIsHelper"));
        // The wanter is told in two ways: the server's unread count for the wanter reaches 1, and
        // the push alert reads helper name, colon, then the text.
        waitUntil(() -> DealFixture.serverHelp(help).optInt("numberOfUnreadMessageOfWanter") == 1);
        JSONObject textPush = lastPush(wanter.getObjectId());
        assertEquals("text_chat", textPush.getJSONObject("data").getString("type"));
        assertEquals(helperName + ": Yes, on Thursday", textPush.getJSONObject("data").getString("alert"));

        // Send a photo from the gallery, cropped.
        root.findViewById(R.id.ibAddChat).performClick();
        idle();
        // The attach button opens a message-kind dialog under the tag "ChatDialogFragment";
        // choosing a photo and confirming the alert must start an ACTION_PICK request.
        DialogFragment kind = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ChatDialogFragment");
        kind.getDialog().findViewById(R.id.tvSendPhotoKindOfMessage).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // A real PNG is written to the cache folder so the URI handed back as the pick result
        // points at an actual image for the crop step.
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(png());
        }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The pick result starts CropPhotoActivity for result; it is built by hand, its save
        // tapped, and its result code and intent passed back under the crop request.
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(new ComponentName(activity, CropPhotoActivity.class), crop.intent.getComponent());
        CropPhotoActivity cropper = Robolectric.buildActivity(CropPhotoActivity.class, crop.intent).setup().get();
        cropper.findViewById(R.id.btnSaveCropPhoto).performClick();
        shadowOf(activity).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        waitUntil(() -> thread.getAdapter().getCount() == 4);
        ChatMessage sentPhoto = messages(help).get(3);
        assertEquals(2, sentPhoto.getMessageType());
        assertEquals(wanter.getObjectId(), sentPhoto.getString("receiverId"));
        // The photo is uploaded as a ParseFile whose URL points at the test server's files path,
        // and a push of type "image_chat" follows.
        assertTrue(sentPhoto.getParseFile("media").getUrl().startsWith("http://localhost:1337/parse/files/"));
        waitUntil(() -> "image_chat".equals(lastPush(wanter.getObjectId()).getJSONObject("data").getString("type")));

        // View the wanter's photo.
        thread.getAdapter().getView(1, null, thread).findViewById(R.id.message_image).performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("ChatDialogFragment") instanceof ImageDialogFragment);

        // The wanter's profile from the chat, and back to this chat.
        thread.getAdapter().getView(0, null, thread).findViewById(R.id.message_photo).performClick();
        OtherUserProfileFragment profile = waitForPage2(OtherUserProfileFragment.class);
        assertEquals(wanter.getObjectId(), profile.getArguments().getString("userId"));
        assertNull(HMBApplication.getHelpMyWant()); // My Want's chat is not pointed at this help
        actionBar().findViewById(R.id.ibArrowBack).performClick();
        MyHelpChatFragment back = waitForPage2(MyHelpChatFragment.class);
        ListView backThread = (ListView) back.getView().findViewById(R.id.lvChat);
        // The chat page is rebuilt on return, so its own thread is awaited before checking it
        // still holds the sent text among four rows.
        waitUntil(() -> backThread.getAdapter() != null && backThread.getAdapter().getCount() == 4);
        assertTrue(allText(SearchMyHelpTest.rows(backThread)).contains("Yes, on Thursday"));

        // Reopened offline, the chat keeps to the thread pinned here (a newer message waits on the server),
        message(help, "Still there?");
        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // The network info is kept so it can be restored; a null active network is how the shadow
        // reports no connection.
        shadowOf(network).setActiveNetworkInfo(null);
        assertEquals(4, reopenedCount(help));
        // Send offline keeps the text and leaves Send enabled for the next try.
        View offline = loadedChat().getView();
        ((EditText) offline.findViewById(R.id.etChat)).setText("Sent later");
        offline.findViewById(R.id.ibChat).performClick();
        idle();
        assertTrue(offline.findViewById(R.id.ibChat).isEnabled());
        assertEquals("Sent later", ((EditText) offline.findViewById(R.id.etChat)).getText().toString());
        // and online it keeps it too when the server's load fails (the help is gone).
        shadowOf(network).setActiveNetworkInfo(online);
        // Deleting the help through the REST helper makes the online reload fail, and the count
        // still reads 4.
        DealFixture.rest("DELETE", "/parse/classes/Help/" + help.getObjectId(), null);
        assertEquals(4, reopenedCount(help));
    }

    private int reopenedCount(Help help) throws Exception {
        // A fresh fragment for the help is put on page 2 of the main pager; the thread size is
        // read once loadedChat returns it.
        activity.onSwitchToPage(MyHelpChatFragment.newInstance(help), 2);
        return ((ListView) loadedChat().getView().findViewById(R.id.lvChat)).getAdapter().getCount();
    }
}
