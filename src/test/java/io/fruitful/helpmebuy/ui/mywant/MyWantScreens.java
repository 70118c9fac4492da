package io.fruitful.helpmebuy.ui.mywant;

import static org.robolectric.Shadows.shadowOf;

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
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import io.fruitful.helpmebuy.BackendTest;
import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.Help;
import io.fruitful.helpmebuy.model.Want;
import io.fruitful.helpmebuy.prefs.HMBPref;
import io.fruitful.helpmebuy.ui.DiscoverPagerAdapter;
import io.fruitful.helpmebuy.ui.MainActivity;

/**
 * Test support for the My Want screens: a signed-up user filled into HMBPref as LoginActivity does,
 * wants and helps saved to the backend, and MainActivity started from the launcher with its
 * My Want tab tapped.
 */
abstract class MyWantScreens extends BackendTest {
    /** A tiny JPEG, the first photo of a want. */
    static final byte[] JPEG = java.util.Base64.getDecoder().decode(
            "/9j/4AAQSkZJRgABAgAAAQABAAD/2wBDAAgGBgcGBQgHBwcJCQgKDBQNDAsLDBkSEw8UHRofHh0aHBwgJC4nICIsIx"
                    + "wcKDcpLDAxNDQ0Hyc5PTgyPC4zNDL/2wBDAQkJCQwLDBgNDRgyIRwhMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIy"
                    + "MjIyMjIyMjIyMjIyMjIyMjIyMjIyMjL/wAARCAACAAIDASIAAhEBAxEB/8QAHwAAAQUBAQEBAQEAAAAAAAAAAAECAw"
                    + "QFBgcICQoL/8QAtRAAAgEDAwIEAwUFBAQAAAF9AQIDAAQRBRIhMUEGE1FhByJxFDKBkaEII0KxwRVS0fAkM2JyggkK"
                    + "FhcYGRolJicoKSo0NTY3ODk6Q0RFRkdISUpTVFVWV1hZWmNkZWZnaGlqc3R1dnd4eXqDhIWGh4iJipKTlJWWl5iZmq"
                    + "KjpKWmp6ipqrKztLW2t7i5usLDxMXGx8jJytLT1NXW19jZ2uHi4+Tl5ufo6erx8vP09fb3+Pn6/8QAHwEAAwEBAQEB"
                    + "AQEBAQAAAAAAAAECAwQFBgcICQoL/8QAtREAAgECBAQDBAcFBAQAAQJ3AAECAxEEBSExBhJBUQdhcRMiMoEIFEKRob"
                    + "HBCSMzUvAVYnLRChYkNOEl8RcYGRomJygpKjU2Nzg5OkNERUZHSElKU1RVVldYWVpjZGVmZ2hpanN0dXZ3eHl6goOE"
                    + "hYaHiImKkpOUlZaXmJmaoqOkpaanqKmqsrO0tba3uLm6wsPExcbHyMnK0tPU1dbX2Nna4uPk5ebn6Onq8vP09fb3+P"
                    + "n6/9oADAMBAAIRAxEAPwDwBmZ2LMxZmOSSckmiiilHZGlX45erP//Z");

    private long clock = System.currentTimeMillis();
    protected ParseUser user;
    protected String userId;

    @Before
    @After
    public void finishBackgroundTasks() throws Exception {
        // The app's AsyncTasks share one serial queue: let tasks left by an earlier test finish
        // before this one starts, and this test's own before Parse is torn down.
        for (int i = 0; i < 2; i++) {
            final CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            long end = System.currentTimeMillis() + 40000;
            while (done.getCount() > 0 && System.currentTimeMillis() < end) {
                idle();
                Thread.sleep(10);
            }
            idle();
        }
    }

    @Before
    public void clearAppState() {
        // Robolectric keeps the application's static state between tests of one run.
        HMBApplication.setArrayHashMapMyWant(null);
        HMBApplication.setCurrentTabWant(0);
        HMBApplication.setWantDetail(null);
        HMBApplication.setWantMyWantDetail(null);
        HMBApplication.setWantArrayListSearch(null);
        HMBApplication.setHelpMyWant(null);
    }

    /** Signs up a new user and fills the preferences as LoginActivity does after a log-in. */
    protected void logIn(String name) throws Exception {
        user = new ParseUser();
        user.setUsername(unique(name).replace(' ', '_'));
        user.setPassword("secret");
        user.signUp();
        userId = user.getObjectId();
        HMBPref pref = HMBApplication.getInstance().getHMBPref();
        pref.setObjectIdUser(userId);
        pref.setUsername(user.getUsername());
        pref.setDisplayNameUser(name);
        pref.setDisplayedFirstTimeIntro(true);
    }

    /** A want of the logged-in user with the given help counters and status. */
    protected Want want(String title, int negotiating, int confirmed, int completed, int status) {
        Want want = new Want(title);
        want.setWanterId(userId);
        want.setWanterDisplayName("Wanter");
        want.setNegotiatingHelpsNumber(negotiating);
        want.setConfirmedHelpsNumber(confirmed);
        want.setCompletedHelpsNumber(completed);
        want.setHelpsNumber(negotiating + confirmed + completed);
        want.setStatus(status);
        want.setIsSuspended(false);
        want.setNeedNoMoreHelper(false);
        want.setMaxHelper(10);
        want.setCopiesNumber(0);
        want.setPriceCurrency("USD");
        want.setIsPriceRange(true);
        want.setPriceFrom(100);
        want.setPriceTo(200);
        want.setShipTo("Japan");
        want.setShippingMethod("Express");
        want.setBuyFrom("Korea");
        want.setCategory("Electronics");
        want.setDescription("A description");
        // each want a second older than the one made before it, so the lists' order is fixed
        want.setUpdatedDate(new Date(clock -= 1000));
        return want;
    }

    protected static void withPhoto(Want want) throws Exception {
        ParseFile photo = new ParseFile("photo.jpg", JPEG);
        photo.save();
        want.setPhotoOne(photo);
    }

    /** A help of another user on the want, with the wanter's unread count. */
    protected Help help(Want want, int status, int unreadOfWanter) {
        Help help = new Help();
        help.setWantId(want.getObjectId());
        help.setWanterId(userId);
        help.setHelperId("helper" + System.nanoTime());
        help.setWanterDisplayName("Wanter");
        help.setHelperDisplayName("Helper");
        help.setWantTitle(want.getTitle());
        help.setHelpStatus(status);
        help.setNumberUnreadMessageWanter(unreadOfWanter);
        help.setRated(false);
        return help;
    }

    /** MainActivity from the launcher, once its pages are built. */
    protected MainActivity startApp() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN))
                .setup().get();
        waitUntil(() -> ((ViewPager) activity.findViewById(R.id.pager)).getAdapter() != null);
        return activity;
    }

    /** Taps the My Want tab of the bottom bar. */
    protected static void tapMyWantTab(MainActivity activity) throws Exception {
        ((ViewGroup) activity.findViewById(R.id.fixed_icon_tabs)).getChildAt(1).performClick();
        idle();
    }

    /** The fragment the pager shows on the My Want page. */
    protected static Fragment page1(MainActivity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        return ((DiscoverPagerAdapter) pager.getAdapter()).getFragmentArrayList().get(1);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Titles of the rows a list view shows (its adapter's items, header and footer left out). */
    protected static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<String>();
        if (list.getAdapter() == null) {
            return titles;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Want) {
                titles.add(((Want) item).getTitle());
            }
        }
        return titles;
    }

    /** The row view the list's adapter makes for the given want title. */
    protected static View row(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Want && title.equals(((Want) item).getTitle())) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Taps the row of the given want title as a person would. */
    protected static void tapRow(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Want && title.equals(((Want) item).getTitle())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
