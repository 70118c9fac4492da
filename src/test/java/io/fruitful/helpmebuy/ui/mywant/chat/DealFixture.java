package io.fruitful.helpmebuy.ui.mywant.chat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import io.fruitful.helpmebuy.BackendTest;
import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.ChatMessage;
import io.fruitful.helpmebuy.model.Help;
import io.fruitful.helpmebuy.model.UserProfile;
import io.fruitful.helpmebuy.model.Want;
import io.fruitful.helpmebuy.prefs.HMBPref;
import io.fruitful.helpmebuy.ui.DiscoverPagerAdapter;
import io.fruitful.helpmebuy.ui.MainActivity;
import io.fruitful.helpmebuy.ui.mywant.DetailMyWantFragment;
import io.fruitful.helpmebuy.ui.mywant.MyWantFragment;
import io.fruitful.helpmebuy.widgets.FixedTabsView;

/**
 * Test support for the wanter's side of a deal: a helper and a wanter signed up (the wanter logged
 * in and filled into HMBPref as LoginActivity does), a want of the wanter, helps of the helper on
 * it, and MainActivity started from the launcher. The screens are reached as a person reaches them:
 * My Want tab, the want, its helpers, a helper's chat.
 */
public abstract class DealFixture extends BackendTest {
    protected ParseUser helper;
    protected String helperName;
    protected ParseUser wanter;
    protected String wanterName;
    protected Want want;
    protected MainActivity activity;
    protected ActivityController<MainActivity> controller;

    @Before
    public void freshProcessState() {
        // HMBApplication keeps the app's state in statics, which outlive one test under Robolectric.
        HMBApplication.setArrayHashMapMyWant(null);
        HMBApplication.setWantDetail(null);
        HMBApplication.setWantMyWantDetail(null);
        HMBApplication.setHelpMyWant(null);
        HMBApplication.setChatMessages(null);
        HMBApplication.getListProductItems().clear();
        HMBApplication.getHashMapChatMessage().clear();
    }

    /**
     * The app's AsyncTasks of this test that still wait on AsyncTask's serial executor (some spin
     * until Parse callbacks arrive on the main looper) finish here rather than in the next test.
     */
    @After
    public void letTheAppsTasksFinish() throws Exception {
        final AtomicBoolean reached = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> reached.set(true));
        long end = System.currentTimeMillis() + 30000;
        while (!reached.get() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
    }

    protected static ParseUser signUp(String name) throws Exception {
        ParseUser user = new ParseUser();
        user.setUsername(unique(name).replace(' ', '_'));
        user.setPassword("secret");
        user.setEmail(user.getUsername() + "@example.com");
        user.signUp();
        return user;
    }

    /** The helper, then the wanter (logged in) and one want of the wanter. */
    protected void wanterAndHelper() throws Exception {
        helper = signUp("helper");
        helperName = unique("Harry");
        UserProfile helperProfile = new UserProfile();
        helperProfile.setUserId(helper.getObjectId());
        helperProfile.setDisplayName(helperName);
        helperProfile.setFirstName("Harry");
        helperProfile.setLastName("Helper");
        helperProfile.save();

        wanter = signUp("wanter");
        wanterName = unique("Wendy");
        UserProfile wanterProfile = new UserProfile();
        wanterProfile.setUserId(wanter.getObjectId());
        wanterProfile.setDisplayName(wanterName);
        wanterProfile.setFirstName("Wendy");
        wanterProfile.setLastName("Wanter");
        wanterProfile.save();
        HMBPref pref = HMBApplication.getInstance().getHMBPref();
        pref.setObjectIdUser(wanter.getObjectId());
        pref.setUsername(wanter.getUsername());
        pref.setDisplayNameUser(wanterName);
        pref.setEmailAddressUser(wanter.getEmail());
        pref.setAccountTypeUser(1);
        pref.setDisplayedFirstTimeIntro(true);

        want = newWant(unique("Camera"));
        want.save();
    }

    protected Want newWant(String title) {
        Want want = new Want(title);
        want.setWanterId(wanter.getObjectId());
        want.setWanterDisplayName(wanterName);
        want.setNegotiatingHelpsNumber(1);
        want.setHelpsNumber(1);
        want.setStatus(0);
        want.setIsSuspended(false);
        want.setNeedNoMoreHelper(false);
        want.setMaxHelper(10);
        want.setPriceCurrency("USD");
        want.setIsPriceRange(true);
        want.setPriceFrom(100);
        want.setPriceTo(200);
        want.setShipTo("Japan");
        want.setBuyFrom("Korea");
        want.setShippingMethod("Express");
        want.setDescription("A black one with a 50 mm lens");
        want.setUpdatedDate(new Date());
        return want;
    }

    /** A help of the helper on the want, opened with the helper's greeting as a helper's offer is. */
    protected Help help(Want want, int status) throws Exception {
        Help help = new Help(helper.getObjectId(), want.getObjectId(), wanter.getObjectId(), wanterName,
                helperName, want.getTitle(), status, false, false, -1, false, want.getDescription());
        help.save();
        helperSays(help, "Hello, I can buy it in Seoul");
        return help;
    }

    /** A text message of the helper in the help's chat. */
    protected ChatMessage helperSays(Help help, String text) throws Exception {
        ChatMessage message = new ChatMessage();
        message.setMessageType(1);
        message.setContent(text);
        message.setSenderId(helper.getObjectId());
        message.setSenderName(helperName);
        message.setHelpId(help.getObjectId());
        message.setIsRead(false);
        message.setSenderIsHelper(true);
        message.save();
        return message;
    }

    /** The user's e-mail counts as verified (the verification link is outside the app). */
    protected static void markEmailVerified(ParseUser user) throws Exception {
        rest("PUT", "/parse/users/" + user.getObjectId(), "{\"emailVerified\":true}");
    }

    /**
     * The helper changes the help on his side (his app saves it with a status message), and the
     * push of that message reaches this app.
     */
    protected void helperChanges(Help help, int status, boolean suspended) throws Exception {
        // Saved past the SDK: the app may be fetching the same help, and the SDK's shared object state then fails the save.
        rest("PUT", "/parse/classes/Help/" + help.getObjectId(), "{\"status\":" + status + ",\"isSuspended\":" + suspended + "}");
        ChatMessage pushed = new ChatMessage();
        pushed.setHelpId(help.getObjectId());
        pushed.setMessageType(5);
        pushed.setNewStatus(status);
        pushed.setSenderId(helper.getObjectId());
        pushed.setSenderName(helperName);
        pushed.setSenderIsHelper(true);
        pushed.setIsRead(false);
        pushed.save();
        activity.onUpdateMessage(pushed);
    }

    /** Pushes the backend sent for a help: the data of each push whose payload names it. */
    protected static List<JSONObject> pushes(String helpId) throws Exception {
        JSONArray results = results("/parse/classes/_PushStatus?", "{\"payload\":{\"$regex\":\"" + helpId + "\"}}");
        List<JSONObject> payloads = new ArrayList<JSONObject>();
        for (int i = 0; i < results.length(); i++) {
            payloads.add(new JSONObject(results.getJSONObject(i).getString("payload")));
        }
        return payloads;
    }

    /** The results of a query with the master key; path ends in "?" or "&", where is the condition's JSON. */
    private static JSONArray results(String path, String where) throws Exception {
        return new JSONObject(rest("GET", path + "where=" + URLEncoder.encode(where, "UTF-8"), null)).getJSONArray("results");
    }

    /** A call to the backend with the master key, for what only the server side can see or do. */
    public static String rest(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:1337" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id", "helpmebuy");
        connection.setRequestProperty("X-Parse-Master-Key", "helpmebuy-master-key");
        if (body != null) {
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        if (connection.getResponseCode() != 200) {
            throw new AssertionError(method + " " + path + ": " + connection.getResponseCode());
        }
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The help as the server holds it, read past the SDK, whose shared object would otherwise change under the app's save. */
    public static JSONObject serverHelp(Help help) throws Exception {
        return new JSONObject(rest("GET", "/parse/classes/Help/" + help.getObjectId(), null));
    }

    /** Ends every session of the user on the server, as an expired log-in would. */
    public static void endSessions(String userId) throws Exception {
        JSONArray sessions = results("/parse/sessions?",
                "{\"user\":{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\"" + userId + "\"}}");
        for (int i = 0; i < sessions.length(); i++) {
            rest("DELETE", "/parse/sessions/" + sessions.getJSONObject(i).getString("objectId"), null);
        }
    }

    /** The status messages this app (the wanter's side) saved for a help, oldest first. */
    protected static List<JSONObject> statusMessages(String helpId) throws Exception {
        // Read past the SDK: a query that meets the app's message before its save returns makes that save fail.
        JSONArray results = results("/parse/classes/ChatMessage?order=createdAt&",
                "{\"helpId\":\"" + helpId + "\",\"messageType\":5,\"senderIsHelper\":{\"$ne\":true}}");
        List<JSONObject> messages = new ArrayList<JSONObject>();
        for (int i = 0; i < results.length(); i++) {
            messages.add(results.getJSONObject(i));
        }
        return messages;
    }

    /** Waits until the help on the server has the status. */
    protected static Help waitForStatus(final Help help, final int status) throws Exception {
        waitUntil(() -> serverHelp(help).optInt("status") == status);
        return Help.getQuery().get(help.getObjectId());
    }

    // ---- the app ----

    protected MainActivity startApp() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        waitUntil(() -> pager().getAdapter() != null);
        return activity;
    }

    /** My Want tab, the want in its list, the want's helpers row: the helpers of the want. */
    protected NegotiateFragment openOffers() throws Exception {
        if (activity == null) {
            startApp();
        }
        ((FixedTabsView) activity.findViewById(R.id.fixed_icon_tabs)).getChildAt(1).performClick();
        final ListView wants = (ListView) waitForPage(MyWantFragment.class).getView().findViewById(R.id.lvChat);
        waitUntil(() -> position(wants, want.getObjectId()) >= 0);
        int position = position(wants, want.getObjectId());
        wants.performItemClick(wants.getAdapter().getView(position, null, wants), position, position);
        DetailMyWantFragment detail = waitForPage(DetailMyWantFragment.class);
        detail.getView().findViewById(R.id.rlNumberOfCommend_myWantDetail).performClick();
        return waitForPage(NegotiateFragment.class);
    }

    /** From the want's helpers, the chat with the helper of this help, once its thread is loaded. */
    protected MyWantChatFragment openChat(Help help) throws Exception {
        return chatFrom(openOffers(), help);
    }

    /** From the chat on screen, Back to the want's helpers and into this help's chat again. */
    protected MyWantChatFragment reopenChat(Help help) throws Exception {
        actionBar().findViewById(R.id.layoutBack).performClick();
        return chatFrom(waitForPage(NegotiateFragment.class), help);
    }

    protected MyWantChatFragment chatFrom(NegotiateFragment offers, Help help) throws Exception {
        final ListView rows = (ListView) offers.getView().findViewById(R.id.lvNegotiate);
        final String helpId = help.getObjectId();
        waitUntil(() -> position(rows, helpId) >= 0);
        int position = position(rows, helpId);
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        return waitForChat(help);
    }

    /** Waits until page 1 is the chat of this help with its thread loaded from the server. */
    protected MyWantChatFragment waitForChat(final Help help) throws Exception {
        final MyWantChatFragment chat = waitForPage(MyWantChatFragment.class);
        final int messages = messageCount(help.getObjectId());
        waitUntil(() -> chat.getView().findViewById(R.id.rlLoading).getVisibility() == View.GONE
                && chatList(chat).getAdapter() != null && chatList(chat).getAdapter().getCount() == messages
                && actionBar().findViewById(R.id.rlActionSheetChat) != null);
        return chat;
    }

    protected static int messageCount(String helpId) throws Exception {
        ParseQuery<ChatMessage> query = ChatMessage.getQuery();
        query.whereEqualTo("helpId", helpId);
        return query.count();
    }

    protected static ListView chatList(MyWantChatFragment chat) {
        return (ListView) chat.getView().findViewById(R.id.lvChat);
    }

    /** Position of the row whose item has this objectId, or -1. */
    protected static int position(ListView list, String objectId) {
        if (list.getAdapter() == null) {
            return -1;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof com.parse.ParseObject && objectId.equals(((com.parse.ParseObject) item).getObjectId())) {
                return i;
            }
        }
        return -1;
    }

    protected ViewPager pager() {
        return (ViewPager) activity.findViewById(R.id.pager);
    }

    /** The fragment the pager holds at this position, or null while the pager has no pages. */
    protected Fragment page(int position) {
        DiscoverPagerAdapter pages = (DiscoverPagerAdapter) pager().getAdapter();
        return pages == null ? null : pages.getItem(position);
    }

    /** Waits until page 1 holds a resumed fragment of this class with its view, and returns it. */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T waitForPage(final Class<T> type) throws Exception {
        waitUntil(() -> type.isInstance(page(1)) && page(1).getView() != null && page(1).isResumed());
        return (T) page(1);
    }

    /** The custom action bar view the shown page put up. */
    protected View actionBar() {
        return activity.getSupportActionBar().getCustomView();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected String string(int id) {
        return activity.getString(id);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void assertContains(String whole, String part) {
        assertTrue("'" + part + "' not in '" + whole + "'", whole.contains(part));
    }
}
