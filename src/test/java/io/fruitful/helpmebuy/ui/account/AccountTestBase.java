package io.fruitful.helpmebuy.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseUser;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Executors;

import io.fruitful.helpmebuy.BackendTest;
import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.UserPreference;
import io.fruitful.helpmebuy.model.UserProfile;
import io.fruitful.helpmebuy.prefs.HMBPref;
import io.fruitful.helpmebuy.ui.BaseSherlockFragment;
import io.fruitful.helpmebuy.ui.DiscoverPagerAdapter;
import io.fruitful.helpmebuy.ui.MainActivity;
import io.fruitful.helpmebuy.ui.login.LoginActivity;
import io.fruitful.helpmebuy.utils.Utils;
import io.fruitful.helpmebuy.widgets.ClickSpan;
import io.fruitful.helpmebuy.widgets.FixedTabsView;

/**
 * Support for the account and Me tab tests: accounts made the way SignUpActivity makes them, the
 * app started from its launcher, the Me tab opened by a tap on its tab, and the dialogs and toasts
 * the screens show.
 */
public abstract class AccountTestBase extends BackendTest {
    protected static final String PASSWORD = "secret123";

    /** A unique e-mail address of this run. */
    protected static String uniqueEmail(String prefix) {
        return prefix + System.nanoTime() + "@example.com";
    }

    /**
     * An e-mail account as SignUpActivity leaves it on the server (user, profile, default
     * preference), left logged in as LoginActivity leaves it (current ParseUser and HMBPref).
     */
    protected static ParseUser newLoggedInUser(final String name) throws Exception {
        ParseUser user = signUpAccount(name, uniqueEmail("me"));
        HMBPref pref = HMBApplication.getInstance().getHMBPref();
        pref.setObjectIdUser(user.getObjectId());
        pref.setUsername(user.getEmail());
        pref.setDisplayNameUser(name);
        pref.setEmailAddressUser(user.getEmail());
        pref.setAccountTypeUser(1);
        pref.setPassword(Utils.getMd5Hash(PASSWORD));
        return user;
    }

    /**
     * An e-mail account as SignUpActivity leaves it on the server (user with PASSWORD, profile,
     * default preference); the ParseUser stays current, HMBPref is not touched.
     */
    protected static ParseUser signUpAccount(final String name, final String email) throws Exception {
        return inBackground(() -> {
            ParseUser u = new ParseUser();
            u.setUsername(email);
            u.setPassword(PASSWORD);
            u.setEmail(email);
            u.put("displayName", name);
            u.signUp();
            UserProfile profile = new UserProfile();
            profile.setDisplayName(name);
            profile.setUserId(u.getObjectId());
            profile.setEmailAddress(email);
            profile.setHomeCountry("Hong Kong");
            profile.save();
            UserPreference preference = new UserPreference();
            preference.setUserId(u.getObjectId());
            preference.setMaxHelperPerWant(10);
            preference.setMinHelperRating(0);
            preference.setLanguage("English");
            preference.save();
            return u;
        });
    }

    /** Taps "Log in now" on the Me tab and starts the log-in screen it asked for. */
    protected static LoginActivity openLogin(MainActivity main) throws Exception {
        BaseSherlockFragment me = openMeTab(main);
        click(me.getView(), R.id.btLoginNow);
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        return startFrom(LoginActivity.class, login.intent);
    }

    /** Waits for the activity to ask for another one with startActivityForResult. */
    protected static ShadowActivity.IntentForResult waitForStartForResult(final Activity activity) throws Exception {
        final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        return started[0];
    }

    /** Ends a finished activity started with startFrom, as Android does once it has finished. */
    protected static void destroyFinished(Activity finished) {
        ActivityController<?> controller = STARTED.remove(finished);
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Hands the finished activity's result back to the one that started it. */
    protected static void returnResult(Activity caller, ShadowActivity.IntentForResult request, Activity finished) {
        ActivityController<?> controller = STARTED.remove(finished);
        if (controller != null) {
            controller.pause();
        }
        shadowOf(caller).receiveResult(request.intent, shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        if (controller != null) {
            controller.stop().destroy();
        }
    }

    /** Starts the launcher activity (a returning user: no intro) and waits for its pages. */
    protected static MainActivity startMain() throws Exception {
        HMBApplication.getInstance().getHMBPref().setDisplayedFirstTimeIntro(true);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        waitUntil(() -> pager(main).getAdapter() != null && tabs(main).getChildCount() == 4);
        return main;
    }

    protected static ViewPager pager(MainActivity main) {
        return (ViewPager) main.findViewById(R.id.pager);
    }

    protected static FixedTabsView tabs(MainActivity main) {
        return (FixedTabsView) main.findViewById(R.id.fixed_icon_tabs);
    }

    /** The fragment the pager shows at a position. */
    protected static BaseSherlockFragment page(MainActivity main, int position) {
        return ((DiscoverPagerAdapter) pager(main).getAdapter()).getFragmentArrayList().get(position);
    }

    /** Taps the Me tab and returns its page once its view is up. */
    protected static BaseSherlockFragment openMeTab(final MainActivity main) throws Exception {
        tabs(main).getChildAt(3).performClick();
        waitUntil(() -> pager(main).getCurrentItem() == 3 && page(main, 3).getView() != null);
        return page(main, 3);
    }

    /** Waits until the Me tab shows a page of the given class (after a tap on one of its rows). */
    @SuppressWarnings("unchecked")
    protected static <T extends BaseSherlockFragment> T waitForPage(final MainActivity main, final Class<T> type)
            throws Exception {
        waitUntil(() -> type.isInstance(page(main, 3)) && page(main, 3).getView() != null);
        return (T) page(main, 3);
    }

    /** The custom action bar view the current page put up. */
    protected static View actionBar(MainActivity main) {
        return main.getSupportActionBar().getCustomView();
    }

    protected static void click(View root, int id) {
        View view = root.findViewById(id);
        assertNotNull(view);
        view.performClick();
    }

    protected static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** Taps the link (ClickSpan) a TextView carries, as a tap on the linked words would. */
    protected static void clickLink(View root, int id) {
        TextView view = (TextView) root.findViewById(id);
        ClickSpan[] links = ((Spanned) view.getText()).getSpans(0, view.getText().length(), ClickSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(view);
    }

    /**
     * What the backend's stand-ins recorded (GET /mail/recorded?to=... or /push/recorded?channel=...,
     * next to the app's Parse URL).
     */
    protected static JSONArray recorded(final String kind, final String key, final String value) throws Exception {
        String parseUrl = string(R.string.parse_server_url);
        final URL url = new URL(parseUrl.substring(0, parseUrl.indexOf("/parse")) + "/" + kind + "/recorded?"
                + key + "=" + URLEncoder.encode(value, "UTF-8"));
        return inBackground(() -> {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
                return new JSONArray(in.useDelimiter("\\A").next());
            } finally {
                connection.disconnect();
            }
        });
    }

    /** The message of the last AlertDialog shown, if it is showing. */
    protected static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        CharSequence message = shadowOf(dialog).getMessage();
        return message == null ? null : message.toString();
    }

    /** Waits for an AlertDialog with this message. */
    protected static void waitForAlert(final String message) throws Exception {
        waitUntil(() -> message.equals(alertMessage()));
    }

    protected static void waitForToast(final String text) throws Exception {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static final Map<Activity, ActivityController<?>> STARTED = new HashMap<Activity, ActivityController<?>>();

    /**
     * A fresh AsyncTask executor (serial, as the app's): a task an earlier test left waiting for
     * callbacks that will never come cannot hold up this test's tasks.
     */
    @Before
    public void freshAsyncTaskExecutor() {
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
    }

    @After
    public void forgetStartedActivities() {
        STARTED.clear();
    }

    /** Starts the activity the screen asked for with the intent it sent. */
    protected static <T extends Activity> T startFrom(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        STARTED.put(controller.get(), controller);
        return controller.get();
    }
}
