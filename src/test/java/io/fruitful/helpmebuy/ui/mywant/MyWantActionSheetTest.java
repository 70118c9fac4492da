/*
 * Robolectric tests of the action sheet that the share button opens on a want's detail page. Each
 * test logs in, saves wants, starts the app and opens a detail through openDetail, then taps one
 * sheet item at a time. Results are read from the activity starts Robolectric records, from the
 * application's values, from the detail's panes, or from the want read back from the backend.
 * tweet() reads tweets from the backend's record of them. photoOneMissing points a want's first
 * photo at a file name that has no file. nextStarted consumes each recorded start, so starts must
 * be taken in the order they happen.
 */
package io.fruitful.helpmebuy.ui.mywant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.parse.ParseQuery;
import com.parse.ParseTwitterUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.Want;
import io.fruitful.helpmebuy.ui.MainActivity;
import io.fruitful.helpmebuy.ui.quickwant.QuickWantActivity;
import io.fruitful.helpmebuy.utils.DialogLoading;

/**
 * The action sheet of a want's detail. Shares are read from the intents Android gets and
 * Twitter from what the backend's stand-in recorded; then edit, copy, suspend / resume, no more
 * help and cancel, read back from the backend.
 */
public class MyWantActionSheetTest extends MyWantScreens {

    @Test
    public void shareByMessageEmailFacebookTwitterLineAndWhatsApp() throws Exception {
        // Line and WhatsApp are installed in the package manager; their items' intents are then
        // addressed to those packages.
        installApp("jp.naver.line.android");
        installApp("com.whatsapp");
        // A Twitter user id from 3000000000 upward, varied per run by nanoTime; the other Twitter
        // test starts its range at 4000000000.
        ParseTwitterUtils.setUserId(String.valueOf(3000000000L + System.nanoTime() % 1000000000L));
        logIn("Sharon");
        final String title = unique("Vase");
        Want want = want(title, 0, 0, 0, 0);
        withPhoto(want);
        want.save();
        final String photoUrl = want.getPhotoOne().getUrl();
        // The text each share is expected to carry: the title line, then the link.
        final String text = "I want to buy: " + title + "\nhttps://helpmebuy.example/";

        MainActivity activity = openDetail(title);

        Dialog sheet = openSheet(activity);
        sheet.findViewById(R.id.tvMessage_shareMyWant).performClick();
        Intent message = nextStarted(activity);
        assertEquals(Intent.ACTION_SEND, message.getAction());
        // The message goes to the messaging package, with the text as sms_body rather than
        // EXTRA_TEXT.
        assertEquals("com.android.mms", message.getComponent().getPackageName());
        assertEquals(text, message.getStringExtra("sms_body"));
        assertNotNull(message.getParcelableExtra(Intent.EXTRA_STREAM));

        sheet.findViewById(R.id.tvEmail_shareMyWant).performClick();
        // E-mail and Facebook go through a chooser, which chosen() unwraps.
        Intent email = chosen(nextStarted(activity));
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals(text, email.getStringExtra(Intent.EXTRA_TEXT));
        assertNotNull(email.getParcelableExtra(Intent.EXTRA_STREAM));

        sheet.findViewById(R.id.tvfacebook_shareMyWant).performClick();
        Intent facebook = chosen(nextStarted(activity));
        String post = facebook.getStringExtra(Intent.EXTRA_TEXT);
        // Only the ends of the Facebook post are fixed: it opens with the title line and closes
        // with the link, then the photo's URL.
        assertTrue(post, post.startsWith("I want to buy: " + title + "\n"));
        assertTrue(post, post.endsWith("\nhttps://helpmebuy.example/\n" + photoUrl));

        sheet.findViewById(R.id.tvLine_shareMyWant).performClick();
        Intent line = nextStarted(activity);
        assertEquals("jp.naver.line.android", line.getPackage());
        assertEquals(text, line.getStringExtra(Intent.EXTRA_TEXT));
        assertNotNull(line.getParcelableExtra(Intent.EXTRA_STREAM));

        sheet.findViewById(R.id.tvWhatsApp_shareMyWant).performClick();
        Intent whatsApp = nextStarted(activity);
        assertEquals("com.whatsapp", whatsApp.getPackage());
        // WhatsApp gets the photo as image/jpeg, with the text alongside.
        assertEquals("image/jpeg", whatsApp.getType());
        assertEquals(text, whatsApp.getStringExtra(Intent.EXTRA_TEXT));
        // Each photo was loaded behind a loading dialog that is gone again.
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogLoading);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        sheet.findViewById(R.id.tvTwitter_shareMyWant).performClick();
        // The tweet is polled from the backend's record until one has exactly this text; it
        // carries one media entry, the photo.
        waitUntil(() -> tweet(text) != null);
        assertEquals(1, tweet(text).getJSONArray("media").length());
    }

    @Test
    public void editCopySuspendResumeNoMoreHelpAndCancel() throws Exception {
        logIn("Manny");
        final String title = unique("Chair");
        Want want = want(title, 0, 0, 0, 0);
        want.save();
        MainActivity activity = openDetail(title);
        View detail = page1(activity).getView();

        // Edit starts Quick Want and sets the application's copy status to 3, with the want's
        // title and ship-to country.
        openSheet(activity).findViewById(R.id.tvEdit_shareMyWant).performClick();
        Intent edit = nextStarted(activity);
        assertEquals(QuickWantActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(3, HMBApplication.getCopyStatus());
        assertEquals(title, HMBApplication.getTitleQuickWant());
        assertEquals("Japan", HMBApplication.getCountry().getValue());

        // A copy starts Quick Want with my default ship-to and shipping method; the want keeps its own.
        openSheet(activity).findViewById(R.id.tvCopy_shareMyWant).performClick();
        // Copy starts Quick Want for a result, with request code 93, create-want code 1 and the
        // copied want's id. The application's country and shipping method are reset to the values
        // asserted here, while the detail still shows Japan.
        ShadowActivity.IntentForResult copy = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(93, copy.requestCode);
        assertEquals(1, copy.intent.getIntExtra("keyRequestCodeCreateWant", 0));
        assertEquals(want.getObjectId(), copy.intent.getStringExtra("copyWantId"));
        assertEquals(2, HMBApplication.getCopyStatus());
        assertEquals("Hong Kong", HMBApplication.getCountry().getValue());
        assertEquals("No Preference", HMBApplication.getShippingMethod().getValue());
        assertEquals("Japan", text(detail, R.id.tvShipto_MyWantDetail));

        openSheet(activity).findViewById(R.id.tvSupspend_shareMyWant).performClick();
        // Suspend shows the detail's suspended pane and saves the flag. The sheet opened after it
        // offers Resume under the same item, and tapping it undoes both.
        waitUntil(() -> detail.findViewById(R.id.rlSupspendMyWantDetail).getVisibility() == View.VISIBLE);
        assertTrue(stored(want).isSuspended());
        Dialog sheet = openSheet(activity);
        assertEquals("Resume", ((android.widget.TextView) sheet.findViewById(R.id.tvSupspend_shareMyWant)).getText());
        sheet.findViewById(R.id.tvSupspend_shareMyWant).performClick();
        waitUntil(() -> detail.findViewById(R.id.rlSupspendMyWantDetail).getVisibility() == View.GONE);
        assertFalse(stored(want).isSuspended());

        openSheet(activity).findViewById(R.id.tvNeedmoreHelp_shareMyWant).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> detail.findViewById(R.id.rlNeedNoMore).getVisibility() == View.VISIBLE);
        assertTrue(stored(want).isNeedNoMorehelper());

        openSheet(activity).findViewById(R.id.tvCancelWant_shareMyWant).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> detail.findViewById(R.id.rlCancelledMyWantDetail).getVisibility() == View.VISIBLE);
        assertEquals(4, stored(want).getStatus());
        // The saves kept the want's own ship-to and shipping method.
        assertEquals("Japan", stored(want).getShipTo());
        assertEquals("Express", stored(want).getShippingMethod());
    }

    @Test
    public void aWantWithNoPhotoIsTweetedAsTextAndAPhotoThatFailsToLoadFallsBackToEmail() throws Exception {
        ParseTwitterUtils.setUserId(String.valueOf(4000000000L + System.nanoTime() % 1000000000L));
        logIn("Tess");
        final String title = unique("Rug");
        // One want has no photo; the other gets a first photo whose file does not exist.
        want(title, 0, 0, 0, 0).save();
        final String lost = unique("Lost");
        Want lostPhoto = want(lost, 0, 0, 0, 0);
        lostPhoto.save();
        photoOneMissing(lostPhoto);
        MainActivity activity = openDetail(title);

        final String text = "I want to buy: " + title + "\nhttps://helpmebuy.example/";
        openSheet(activity).findViewById(R.id.tvTwitter_shareMyWant).performClick();
        waitUntil(() -> tweet(text) != null);
        // With no photo, the tweet's media array is empty.
        assertEquals(0, tweet(text).getJSONArray("media").length());

        // A first photo that cannot be loaded: the text goes by e-mail and no loading dialog stays.
        activity.getSupportActionBar().getCustomView().findViewById(R.id.ibBack).performClick();
        idle();
        tapRow((ListView) page1(activity).getView().findViewById(R.id.lvChat), lost);
        openSheet(activity).findViewById(R.id.tvEmail_shareMyWant).performClick();
        Intent email = chosen(nextStarted(activity));
        // The e-mail still carries the title line and the link.
        assertEquals("I want to buy: " + lost + "\nhttps://helpmebuy.example/", email.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogLoading);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Stores a first photo on the want under a name no file has: its address answers "not found". */
    private static void photoOneMissing(Want want) throws Exception {
        // Spaces from unique() become dashes to form the file name. The body is a Parse File
        // pointer under photo1 with that name, written through the REST API with the app id and
        // client key, so the want points at a file that was never uploaded.
        String missing = unique("missing").replace(' ', '-') + ".jpg";
        JSONObject body = new JSONObject().put("photo1", new JSONObject().put("__type", "File").put("name", missing));
        HttpURLConnection put = (HttpURLConnection) new URL(
                RuntimeEnvironment.getApplication().getString(R.string.parse_server_url) + "classes/Want/"
                        + want.getObjectId()).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.setRequestProperty("X-Parse-Application-Id",
                RuntimeEnvironment.getApplication().getString(R.string.parse_application_id));
        put.setRequestProperty("X-Parse-Client-Key",
                RuntimeEnvironment.getApplication().getString(R.string.parse_client_key));
        put.setRequestProperty("Content-Type", "application/json");
        put.getOutputStream().write(body.toString().getBytes("UTF-8"));
        // A 200 response means the backend took the update.
        assertEquals(200, put.getResponseCode());
    }

    private MainActivity openDetail(String title) throws Exception {
        // Waits until the want's title is in the list before tapping its row, then checks that
        // page 1 holds the detail.
        MainActivity activity = startApp();
        final ListView lvChat = (ListView) page1(activity).getView().findViewById(R.id.lvChat);
        waitUntil(() -> titles(lvChat).contains(title));
        tapMyWantTab(activity);
        tapRow(lvChat, title);
        assertTrue(page1(activity) instanceof DetailMyWantFragment);
        return activity;
    }

    /** Taps the share button of the detail's action bar; the action sheet it shows. */
    private static Dialog openSheet(MainActivity activity) {
        activity.getSupportActionBar().getCustomView().findViewById(R.id.ibShare).performClick();
        idle();
        // The sheet is the latest dialog, checked to be the want detail's action dialog.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof DialogMyWantDetailAction);
        return sheet;
    }

    /** The next activity the app starts, once it has (photos load in the background first). */
    private static Intent nextStarted(final MainActivity activity) throws Exception {
        // peek leaves the start queued and get removes it, so each call returns the next start in
        // turn.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The intent inside a chooser. */
    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Checks that the outer intent is a chooser and returns the intent wrapped in its
        // EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static Want stored(Want want) throws Exception {
        // A fresh query, so assertions see what the backend stored rather than the local object.
        return ParseQuery.getQuery(Want.class).get(want.getObjectId());
    }

    private static void installApp(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Adds a bare PackageInfo, carrying only the package name, to Robolectric's package
        // manager.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The tweet the backend's Twitter stand-in recorded with this text, or null. */
    private static JSONObject tweet(String text) throws Exception {
        // Reads the whole record on each call and returns the first tweet whose text matches
        // exactly, else null; the stream is closed either way.
        try (InputStream in = new URL("http://localhost:1337/twitter/recorded").openStream()) {
            JSONArray tweets = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            for (int i = 0; i < tweets.length(); i++) {
                if (text.equals(tweets.getJSONObject(i).getString("text"))) {
                    return tweets.getJSONObject(i);
                }
            }
            return null;
        }
    }
}
