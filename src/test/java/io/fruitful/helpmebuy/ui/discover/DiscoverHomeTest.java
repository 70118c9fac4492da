/*
 * Robolectric tests of the home screen that hosts Discover: the first-run intro, the bottom tabs,
 * the new-want button in the action bar and the app update notice. Each test sets preferences and
 * saves backend rows through DiscoverTestBase, starts MainActivity with startHome, then drives
 * views with clicks, key and touch events and reads the started activities through the Robolectric
 * shadow. The controller field is shared with the base class, whose teardown destroys it; a test
 * that restarts the screen destroys and clears it first, so startHome builds a fresh activity and
 * teardown only handles the last one.
 */
package io.fruitful.helpmebuy.ui.discover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.parse.ParseObject;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.Help;
import io.fruitful.helpmebuy.model.Want;
import io.fruitful.helpmebuy.ui.MainActivity;
import io.fruitful.helpmebuy.ui.login.LoginActivity;
import io.fruitful.helpmebuy.ui.mywant.MyWantFragment;
import io.fruitful.helpmebuy.ui.quickwant.QuickWantActivity;

/** The home screen around Discover: intro, tabs, the new-want button and the update notice. */
public class DiscoverHomeTest extends DiscoverTestBase {

    /**
     * Looks the intro up by its fragment tag; the result is null once the intro has been
     * dismissed, which is how the tests check that it closed.
     */
    private static DialogFragment intro(MainActivity activity) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("First Time Intro");
    }

    /**
     * Returns the tab view at the given position inside the fixed_icon_tabs container, so a test
     * can click it as a user would.
     */
    private static View tab(MainActivity activity, int position) {
        return ((ViewGroup) activity.findViewById(R.id.fixed_icon_tabs)).getChildAt(position);
    }

    /**
     * The list's header sits at position 0, so a first visible position of 1 with the top child
     * not pushed above the list (top >= 0) still counts as scrolled to the top.
     */
    private static boolean atTop(ListView list) {
        return list.getFirstVisiblePosition() <= 1 && list.getChildAt(0).getTop() >= 0;
    }

    private static ViewPager pager(MainActivity activity) {
        return (ViewPager) activity.findViewById(R.id.pager);
    }

    @Test
    public void introShowsItsFivePagesOnTheFirstRunOnlyAndSkipClosesIt() throws Exception {
        // Overrides the base class's setup, which marks the intro as already shown, so this start
        // is a first run.
        pref().setDisplayedFirstTimeIntro(false);
        MainActivity activity = startHome();

        DialogFragment intro = intro(activity);
        assertTrue(intro.getDialog().isShowing());
        ViewPager pages = (ViewPager) intro.getView().findViewById(R.id.pager_guide);
        assertEquals(5, pages.getAdapter().getCount());
        assertTrue(intro.getView().findViewById(R.id.indicator_guide) instanceof CirclePageIndicator);
        int[] texts = {R.string.guide_text_1, R.string.guide_text_2, R.string.guide_text_3, R.string.guide_text_4,
                R.string.guide_text_5};
        // Selects each of the five pages in turn and settles the pager before checking that the
        // page shows its own guide text.
        for (int i = 0; i < 5; i++) {
            pages.setCurrentItem(i);
            settle();
            assertTrue(showsText(pages, activity.getString(texts[i])));
        }
        intro.getView().findViewById(R.id.skip_intro_button).performClick();
        settle();
        assertNull(intro(activity));

        // Restarts the screen with a new activity; the intro must not come back after it was
        // skipped once.
        controller.pause().stop().destroy();
        controller = null;
        assertNull(intro(startHome()));
    }

    @Test
    public void introSignUpOrLogInOpensTheLoginScreen() throws Exception {
        pref().setDisplayedFirstTimeIntro(false);
        MainActivity activity = startHome();

        intro(activity).getView().findViewById(R.id.signup_login_button).performClick();
        settle();

        // Asked by the activity as Discover's log-in, whose result reloads the feed for the user.
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // The same request code as the new-want button's log-in in the test below.
        assertEquals(92, login.requestCode);
        assertNull(intro(activity));
    }

    @Test
    public void tabsAskALoggedOutUserToLogInScrollToTopAndBackLeavesTheApp() throws Exception {
        String me = logIn("Me");
        // logIn leaves a real Parse user and a full session; clearing only the stored user id
        // makes the app see a logged-out user while that user can still own wants and helps.
        pref().setObjectIdUser("");
        Want mine = saveWant(unique("Mine"), me);
        // A help on my want with one unread message for the wanter; it is what later puts the
        // badge "1" on the My Want tab.
        Help unread = new Help("helper9", mine.getObjectId(), me, "Me", "Helper", mine.getTitle(), 1, false, false,
                -1, false, "");
        unread.setNumberUnreadMessageWanter(1);
        unread.save();
        // Four more rows make the feed long enough to be dragged away from the top.
        for (int i = 0; i < 4; i++) {
            saveWant(unique("Row " + i), "wanter1");
        }
        MainActivity activity = startHome();
        assertTrue(titles(activity).contains(mine.getTitle()));

        tab(activity, 1).performClick();
        settle();
        assertEquals(1, pager(activity).getCurrentItem());
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // The My Want tab's log-in uses its own request code and passes loginFromValue 1, which
        // equals the tab's position.
        assertEquals(69, login.requestCode);
        assertEquals(1, login.intent.getIntExtra("loginFromValue", -1));
        View myWant = page(activity, 1).getView();
        assertTrue(showsText(myWant, activity.getString(R.string.not_login_message)));

        // The user id goes back into the preferences before the result arrives, as LoginActivity
        // would leave it.
        pref().setObjectIdUser(me);
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK,
                new Intent().putExtra("loginFromValue", 1));
        settle();
        assertTrue(page(activity, 1) instanceof MyWantFragment);
        assertFalse(showsText(myWant, activity.getString(R.string.not_login_message)));
        // The feed leaves out my own want and the bottom My Want tab shows its unread badge.
        waitFor(() -> !titles(activity).contains(mine.getTitle())
                && showsText(tab(activity, 1).findViewById(R.id.bvNumber), "1"));

        // Once logged in, switching to tab 2 must not ask for a log-in again.
        tab(activity, 2).performClick();
        settle();
        assertEquals(2, pager(activity).getCurrentItem());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        tab(activity, 0).performClick();
        settle();
        ListView list = feed(activity);
        // Dragging from near the bottom to near the top moves the list content up, so the first
        // visible row is past the header.
        drag(list, list.getHeight() - 20, 20);
        assertTrue(list.getFirstVisiblePosition() > 0);
        // A second tap on the tab that is already selected scrolls its list back to the top.
        tab(activity, 0).performClick();
        // The list scrolls back up frame by frame. Its scroller then keeps asking for frames (the
        // empty pull-down header never shows), so the finger that touches the list next stops it.
        for (int i = 0; i < 1000 && !atTop(list); i++) {
            // Runs one main-looper task at a time rather than settle, and stops after 1000 tasks
            // so a list that never reaches the top fails the assertion instead of hanging.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(atTop(list));
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_CANCEL, 100, 100, 0));
        settle();
        assertEquals(0, pager(activity).getCurrentItem());

        // Back on the home screen moves the task to the background rather than finishing the
        // activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void newWantButtonAsksToLogInFirstThenOpensQuickWant() throws Exception {
        String me = logIn("Me");
        pref().setObjectIdUser("");
        Want mine = saveWant(unique("Mine"), me);
        Want other = saveWant(unique("Other"), "wanter1");
        MainActivity activity = startHome();
        // Before log-in my own want is still in the feed; the expected order puts the want saved
        // later first.
        assertEquals(Arrays.asList(other.getTitle(), mine.getTitle()), titles(activity));
        View bar = activity.getSupportActionBar().getCustomView();

        bar.findViewById(R.id.ibQuickWant).performClick();
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(92, login.requestCode);

        pref().setObjectIdUser(me);
        // An empty result intent is enough; the reloaded feed then drops my own want.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
        waitFor(() -> titles(activity).equals(Arrays.asList(other.getTitle())));

        bar.findViewById(R.id.ibQuickWant).performClick();
        ShadowActivity.IntentForResult quickWant = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(QuickWantActivity.class.getName(), quickWant.intent.getComponent().getClassName());
        assertEquals(93, quickWant.requestCode);
        // After log-in the same button opens QuickWant directly, with keyRequestCodeCreateWant set
        // to 1.
        assertEquals(1, quickWant.intent.getIntExtra("keyRequestCodeCreateWant", -1));
    }

    /**
     * Saves one AppUpdateSetting row with the four fields the update check reads; callers delete
     * it in a finally block so it does not reach other tests.
     */
    private static ParseObject saveUpdateSetting(int version, boolean alert, boolean force, String url)
            throws Exception {
        ParseObject setting = new ParseObject("AppUpdateSetting");
        setting.put("androidVersionNumber", version);
        setting.put("androidShouldShowAlert", alert);
        setting.put("androidIsForceUpdate", force);
        setting.put("androidUpdateUrl", url);
        setting.save();
        return setting;
    }

    /**
     * Returns the most recent dialog only while it is a showing AlertDialog whose message starts
     * with "New version", and null otherwise, so unrelated dialogs are ignored.
     */
    private static AlertDialog updateNotice() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing() && shadowOf((AlertDialog) dialog).getMessage() != null
                && shadowOf((AlertDialog) dialog).getMessage().toString().startsWith("New version")) {
            return (AlertDialog) dialog;
        }
        return null;
    }

    @Test
    public void updateNoticeOnlyForANewerVersionWithTheAlertSetAndForcedHasNoWayOut() throws Exception {
        // Version 1 with the alert on must raise no notice; the wait for hasCheckedForUpdate to
        // become 1 makes sure the check ran before absence is asserted.
        ParseObject sameVersion = saveUpdateSetting(1, true, false, "market://same");
        try {
            startHome();
            waitFor(() -> pref().getHasCheckedForUpdate() == 1);
            assertNull(updateNotice());
        } finally {
            sameVersion.delete();
        }
        controller.pause().stop().destroy();
        controller = null;

        // Version 3 with the alert off raises no notice even though forced is set.
        ParseObject noAlert = saveUpdateSetting(3, false, true, "market://quiet");
        try {
            startHome();
            waitFor(() -> pref().getHasCheckedForUpdate() == 1);
            assertNull(updateNotice());
        } finally {
            noAlert.delete();
        }
        controller.pause().stop().destroy();
        controller = null;

        // Version 3 with both the alert and forced on must raise the notice; the row is deleted as
        // soon as the notice shows.
        ParseObject forced = saveUpdateSetting(3, true, true, "market://forced");
        MainActivity activity;
        try {
            activity = startHome();
            waitFor(() -> updateNotice() != null);
        } finally {
            forced.delete();
        }
        AlertDialog notice = updateNotice();
        assertEquals("Update Now", notice.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // A forced notice has no visible negative button and cannot be cancelled, so Update Now is
        // the only way on.
        assertFalse(notice.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);
        assertFalse(shadowOf(notice).isCancelable());
        // Update Now opens the store at the newest setting's address.
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://forced", store.getDataString());
    }
}
