package io.fruitful.helpmebuy.ui.discover;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

import io.fruitful.helpmebuy.BackendTest;
import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.UserProfile;
import io.fruitful.helpmebuy.model.Want;
import io.fruitful.helpmebuy.prefs.HMBPref;
import io.fruitful.helpmebuy.ui.BaseSherlockFragment;
import io.fruitful.helpmebuy.ui.DiscoverPagerAdapter;
import io.fruitful.helpmebuy.ui.MainActivity;

/**
 * Test support for the home screen and Discover: a signed-in user made the way LoginActivity
 * leaves one, wants in a category of the test's own (so other tests' wants stay out of the feed),
 * and the home screen started from the launcher's activity.
 */
public abstract class DiscoverTestBase extends BackendTest {
    /** The feed shows only this category: the preference the filter screen would have saved. */
    protected String category;
    protected ActivityController<MainActivity> controller;

    @Before
    public void useOwnCategory() {
        category = unique("cat").replace(' ', '_');
        pref().createCategoriesId(category);
        pref().setDisplayedFirstTimeIntro(true);
    }

    @After
    public void resetAppState() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        HMBApplication.setWantArrayDiscover(null);
        HMBApplication.setWantArrayListSearch(null);
        HMBApplication.setWantDetail(null);
        HMBApplication.setCurrentPageDiscover(0);
        HMBApplication.setCurrentPageSearchDiscover(0);
        HMBApplication.setSearchDiscover(false);
        HMBApplication.setKeySearhDiscover(null);
        HMBApplication.setHelpMyHelp(null);
        HMBApplication.setWantMyWantDetail(null);
        HMBApplication.setCopyStatus(-1);
        HMBApplication.setWantPublished(false);
        HMBApplication.setTitleQuickWant(null);
        HMBApplication.setDescription(null);
        HMBApplication.setListURLWantPhoto(null);
        HMBApplication.setListCountry(null);
        HMBApplication.setCountry(null);
        HMBApplication.setCallFromShipTo(false);
        HMBApplication.mainActivity = null;
        HMBApplication.categoryFilterActivity = null;
        HMBApplication.quickWantActivity = null;
    }

    protected static HMBPref pref() {
        return HMBApplication.getInstance().getHMBPref();
    }

    /** Signs up a user and fills the session preferences as LoginActivity does; returns its id. */
    protected String logIn(String displayName) throws Exception {
        String email = unique("user").replace(" ", "") + "@example.com";
        ParseUser user = new ParseUser();
        user.setUsername(email);
        user.setPassword("secret1");
        user.setEmail(email);
        user.put("displayName", displayName);
        user.signUp();
        saveProfile(user.getObjectId(), displayName);
        pref().setObjectIdUser(user.getObjectId());
        pref().setUsername(email);
        pref().setEmailAddressUser(email);
        pref().setDisplayNameUser(displayName);
        pref().setAccountTypeUser(1);
        return user.getObjectId();
    }

    protected static UserProfile saveProfile(String userId, String displayName) throws Exception {
        UserProfile profile = new UserProfile();
        profile.setUserId(userId);
        profile.setDisplayName(displayName);
        profile.save();
        return profile;
    }

    /** A want of another user in this test's category, open for helpers. */
    protected Want saveWant(String title, String wanterId) throws Exception {
        Want want = new Want(title);
        want.setWanterId(wanterId);
        want.setWanterDisplayName("Wanter " + wanterId);
        want.setCategory(category);
        want.setMaxHelper(5);
        want.setHelpsNumber(0);
        want.setCopiesNumber(0);
        want.setBuyFrom("No Preference");
        want.setShipTo("Hong Kong");
        want.setShippingMethod("No Preference");
        want.setPriceCurrency("USD");
        // The hosted backend kept this flag on every want (nothing in the app writes it); the feed
        // asks for it to be not true, which a backend without the column never matches.
        want.put("IsInappropriate", false);
        want.save();
        return want;
    }

    /** Starts the home screen as the launcher does and waits for the Discover feed. */
    protected MainActivity startHome() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        // The first start in a test run also waits for Robolectric to load the framework.
        waitFor(() -> discover(activity) != null && discover(activity).getView() != null
                && activity.findViewById(R.id.rlLoading).getVisibility() == View.GONE, 60000);
        settle();
        return activity;
    }

    /** Lets the main looper run its frames (layout, animations) for a moment of virtual time. */
    protected static void settle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * Like waitUntil, but the main looper's clock moves on meanwhile, so scrolling and animations
     * (which post a frame after the other) come to an end.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(condition, 20000);
    }

    private static void waitFor(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in time");
    }

    /** A finger moving slowly over the view from one height to another. */
    protected static void drag(View view, int fromY, int toY) {
        move(view, fromY, toY, 100);
    }

    /**
     * A finger moving over the view from one height to another, one step every stepMillis; a
     * quick move leaves the list flinging on.
     */
    private static void move(View view, int fromY, int toY, int stepMillis) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        int steps = 10;
        for (int i = 1; i <= steps; i++) {
            time += stepMillis;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 100,
                    fromY + (toY - fromY) * i / steps, 0));
            // the frames drawn between two moves of the finger
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
        }
        time += stepMillis;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 100, toY, 0));
        settle();
    }

    /** Flings the list up until its last row (the load-more footer) shows. */
    protected static void scrollToEnd(ListView list) {
        for (int i = 0; i < 10 && list.getLastVisiblePosition() < list.getAdapter().getCount() - 1; i++) {
            move(list, list.getHeight() - 20, 20, 10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
    }

    protected static BaseSherlockFragment page(MainActivity activity, int position) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        if (pager.getAdapter() == null) {
            return null;
        }
        return ((DiscoverPagerAdapter) pager.getAdapter()).getFragmentArrayList().get(position);
    }

    protected static BaseSherlockFragment discover(MainActivity activity) {
        return page(activity, 0);
    }

    protected static ListView feed(MainActivity activity) {
        return (ListView) discover(activity).getView().findViewById(R.id.lvDiscover);
    }

    /** The titles of the Discover rows, top to bottom. */
    protected static java.util.List<String> titles(MainActivity activity) {
        java.util.List<String> titles = new java.util.ArrayList<String>();
        if (discover(activity).getWantArrayList() == null) {
            return titles;
        }
        for (Want want : discover(activity).getWantArrayList()) {
            titles.add(want.getTitle());
        }
        return titles;
    }

    /** The row view of the want at index (the list's header takes position 0). */
    protected static View row(MainActivity activity, int index) {
        ListView list = feed(activity);
        settle();
        int child = index + 1 - list.getFirstVisiblePosition();
        if (child >= 0 && child < list.getChildCount()) {
            return list.getChildAt(child);
        }
        return list.getAdapter().getView(index + 1, null, list);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static boolean showsText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (showsText(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
