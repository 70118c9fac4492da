package io.fruitful.helpmebuy.ui.myhelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import io.fruitful.helpmebuy.BackendTest;
import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.ChatMessage;
import io.fruitful.helpmebuy.model.Help;
import io.fruitful.helpmebuy.model.PurchaseOrder;
import io.fruitful.helpmebuy.model.ProductItem;
import io.fruitful.helpmebuy.model.UserProfile;
import io.fruitful.helpmebuy.model.Want;
import io.fruitful.helpmebuy.prefs.HMBPref;
import io.fruitful.helpmebuy.push.PushDelivery;
import io.fruitful.helpmebuy.ui.DiscoverPagerAdapter;
import io.fruitful.helpmebuy.ui.MainActivity;
import io.fruitful.helpmebuy.ui.myhelp.chat.MyHelpChatFragment;
import io.fruitful.helpmebuy.widgets.FixedTabsView;

/**
 * Test support for the My Help screens: a wanter with a profile and a want with a photo, a helper
 * signed up and stored in HMBPref as LoginActivity does, helps between them, and the app started
 * from its launcher.
 */
abstract class MyHelpFixture extends BackendTest {
    protected ParseUser wanter;
    protected UserProfile wanterProfile;
    protected Want want;
    protected ParseUser helper;
    protected String helperName;
    protected MainActivity activity;

    @Before
    public void freshProcessState() {
        // HMBApplication keeps its state in statics, which outlive one test under Robolectric.
        HMBApplication.setArrayHashMapMyHelp(null);
        HMBApplication.setHelpMyHelp(null);
        HMBApplication.setHelpMyWant(null);
        HMBApplication.setHelpArrayList(null);
    }

    /**
     * The app's AsyncTasks run one after another, process-wide: lets this test's finish while its
     * Parse and main looper still answer them, so they do not hold up the next test.
     */
    @After
    public void letTheAppsTasksFinish() throws Exception {
        final boolean[] done = { false };
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                done[0] = true;
            }
        }.execute();
        long end = System.currentTimeMillis() + 40000;
        while (!done[0] && System.currentTimeMillis() < end) {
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

    protected static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(6, 6, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    protected static ParseFile savedFile(String name) throws Exception {
        ParseFile file = new ParseFile(name, png());
        file.save();
        return file;
    }

    /** The wanter and a want with one photo, then the helper logged in as LoginActivity leaves it. */
    protected void wanterWantAndHelper(String title) throws Exception {
        wanter = signUp("wanter");
        wanterProfile = new UserProfile();
        wanterProfile.setUserId(wanter.getObjectId());
        wanterProfile.setDisplayName(unique("Wendy"));
        wanterProfile.setProfilePicture(savedFile("avatar.png"));
        wanterProfile.save();

        want = new Want(title);
        want.setWanterId(wanter.getObjectId());
        want.setWanterDisplayName(wanterProfile.getDisplayName());
        want.setDescription("A red one, size 42");
        want.setPriceCurrency("USD");
        want.setBuyFrom("Japan");
        want.setShipTo("Hong Kong");
        want.setShippingMethod("Express");
        want.setCategory("Electronics");
        ParseFile photo = savedFile("want.png");
        want.setPhotoOne(photo);
        ArrayList<String> photos = new ArrayList<String>();
        photos.add(photo.getUrl());
        want.setWantPhoto(photos);
        want.setHelpsNumber(1);
        want.setMaxHelper(5);
        want.save();

        helper = signUp("helper");
        helperName = unique("Harry");
        UserProfile helperProfile = new UserProfile();
        helperProfile.setUserId(helper.getObjectId());
        helperProfile.setDisplayName(helperName);
        helperProfile.save();
        HMBPref pref = HMBApplication.getInstance().getHMBPref();
        pref.setObjectIdUser(helper.getObjectId());
        pref.setUsername(helper.getUsername());
        pref.setDisplayNameUser(helperName);
        pref.setEmailAddressUser(helper.getEmail());
        pref.setAccountTypeUser(1);
        pref.setDisplayedFirstTimeIntro(true);
    }

    /**
     * Tests make their helps before the app queries them: Parse's local store keeps one object per
     * id, and a help the app fetches while the test's save of it is in flight fails that save.
     */
    protected Help help(int status) throws Exception {
        Help help = new Help(helper.getObjectId(), want.getObjectId(), wanter.getObjectId(),
                wanterProfile.getDisplayName(), helperName, want.getTitle(), status, false, false, -1, false,
                want.getDescription());
        help.save();
        return help;
    }

    /** A purchase order of the wanter for this help, with its items. */
    protected PurchaseOrder purchaseOrder(Help help, String... products) throws Exception {
        PurchaseOrder order = new PurchaseOrder();
        order.setHelpId(help.getObjectId());
        order.setCurrency("USD");
        order.setShipperName(helperName);
        order.setReceiverName(wanterProfile.getDisplayName());
        order.setShippingAddress("1 Harbour Road, Hong Kong");
        order.setDescription("Gift wrap please");
        order.setSubTotalFee(20);
        order.setShippingFee(5);
        order.setServiceFee(1);
        order.setTotalFee(26);
        order.setHMBFee(1);
        order.setIncludeChatRecords(false);
        order.save();
        order.setPONumber("PO-" + order.getObjectId());
        order.save();
        for (String product : products) {
            ProductItem item = new ProductItem();
            item.setProducName(product);
            item.setQuantity(2);
            item.setUnitPrice(5);
            item.setPurchaseOderId(order.getObjectId());
            item.save();
        }
        return order;
    }

    /** Starts the launcher activity and waits for its pages. */
    protected MainActivity startApp() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        waitUntil(() -> pager().getAdapter() != null);
        return activity;
    }

    /** Taps the My Help tab at the bottom and waits for its page. */
    protected MyHelpFragment openMyHelp() throws Exception {
        FixedTabsView tabs = (FixedTabsView) activity.findViewById(R.id.fixed_icon_tabs);
        tabs.getChildAt(2).performClick();
        waitUntil(() -> page(2) instanceof MyHelpFragment && page(2).getView() != null);
        return (MyHelpFragment) page(2);
    }

    protected ViewPager pager() {
        return (ViewPager) activity.findViewById(R.id.pager);
    }

    protected Fragment page(int position) {
        return ((DiscoverPagerAdapter) pager().getAdapter()).getItem(position);
    }

    /** Waits until page 2 holds a shown fragment of the given class. */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T waitForPage2(Class<T> type) throws Exception {
        waitUntil(() -> type.isInstance(page(2)) && page(2).getView() != null && page(2).isResumed());
        return (T) page(2);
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

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** All texts under a view, for finding a row by what it shows. */
    protected static String allText(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(allText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** Taps the help's row in My Help's Chat tab and waits for the loaded chat. */
    protected MyHelpChatFragment openChatFromRow(Help help) throws Exception {
        View myHelp = openMyHelp().getView();
        ListView rows = (ListView) myHelp.findViewById(R.id.lvChatHelp);
        waitUntil(() -> MyHelpListTest.helps(rows).size() > 0);
        int position = 1 + MyHelpListTest.ids(MyHelpListTest.helps(rows)).indexOf(help.getObjectId());
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        return loadedChat();
    }

    protected MyHelpChatFragment loadedChat() throws Exception {
        MyHelpChatFragment chat = waitForPage2(MyHelpChatFragment.class);
        // The server's answer replaces the cached thread, hides the overlay and enables the sheet.
        waitUntil(() -> !shown(chat.getView(), R.id.rlLoading)
                && ((ListView) chat.getView().findViewById(R.id.lvChat)).getAdapter() != null
                && actionBar().findViewById(R.id.rlActionSheetChat) != null
                && actionBar().findViewById(R.id.rlActionSheetChat).isEnabled());
        return chat;
    }

    protected ChatMessage message(Help help, String text) throws Exception {
        ChatMessage message = new ChatMessage();
        message.setHelpId(help.getObjectId());
        message.setSenderId(wanter.getObjectId());
        message.setSenderName(wanterProfile.getDisplayName());
        message.setMessageType(1);
        message.setIsRead(false);
        if (text != null) {
            message.setContent(text);
        }
        message.save();
        return message;
    }

    static List<ChatMessage> messages(Help help) throws Exception {
        ParseQuery<ChatMessage> query = ChatMessage.getQuery();
        query.whereEqualTo("helpId", help.getObjectId());
        query.orderByAscending("createdAt");
        return query.find();
    }

    /** The newest push the backend's stand-in recorded for the user's channel. */
    static JSONObject lastPush(String userId) throws Exception {
        JSONArray pushes = PushDelivery.recorded(userId);
        return pushes.length() == 0 ? new JSONObject("{\"data\":{}}") : pushes.getJSONObject(pushes.length() - 1);
    }

    Dialog waitForDialogWith(int id) throws Exception {
        waitUntil(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing()
                && ShadowAlertDialog.getLatestDialog().findViewById(id) != null);
        return ShadowAlertDialog.getLatestDialog();
    }

    /**
     * The status change reached the wanter as a push, and the help's newest chat message is that
     * change. The push is awaited first: it goes out after the app's save of the message, and
     * querying the message before that save returns would race it in Parse's object store.
     */
    void assertStatusMessage(Help help, int status, int subrecord) throws Exception {
        waitUntil(() -> {
            JSONObject data = lastPush(wanter.getObjectId()).getJSONObject("data");
            return "help_status_changed".equals(data.optString("type")) && help.getObjectId().equals(data.optString("helpId"))
                    && String.valueOf(status).equals(data.optString("newHelpStatus"))
                    && String.valueOf(subrecord).equals(data.optString("helpStatusSubRecord"));
        });
        List<ChatMessage> messages = messages(help);
        ChatMessage last = messages.get(messages.size() - 1);
        assertEquals(5, last.getMessageType());
        assertEquals(status, last.getNewStatus());
        assertEquals(subrecord, last.getStatusSubrecord());
        assertEquals(helper.getObjectId(), last.getSenderId());
    }

    /** Follows the link of the verification mail the backend sent at sign-up. */
    static void verifyEmail(ParseUser user) throws Exception {
        String mails = get("http://localhost:1337/mail/recorded?to=" + user.getEmail());
        Matcher link = Pattern.compile("http://localhost:1337/parse/apps/[^\\s\"\\\\]*verify_email[^\\s\"\\\\]*")
                .matcher(mails);
        String last = null;
        while (link.find()) {
            last = link.group();
        }
        assertNotNull("no verification mail: " + mails, last);
        get(last.replace("\\u0026", "&"));
        user.fetch();
        assertTrue(user.getBoolean("emailVerified"));
    }

    static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return in == null ? "" : new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }
}
