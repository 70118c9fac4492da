/*
 * Runs MainActivity under Robolectric against the backend to check the My Want detail page. The
 * first test saves one want with a photo, copies and two helps. It opens that want from the Chat
 * list and reads its fields, follows the photo to ImageDiscoverActivity and the helpers row to
 * NegotiateFragment, backs out twice, and counts the receivers still registered. The second test
 * saves four wants that differ in one flag or counter, and opens each through banners to record
 * which of the four banner views show. Every switch replaces the fragment at pager position 1, so
 * views are read again from page1 after each one.
 */
package io.fruitful.helpmebuy.ui.mywant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.parse.ParseObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Calendar;

import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.Want;
import io.fruitful.helpmebuy.ui.MainActivity;
import io.fruitful.helpmebuy.ui.discover.ImageDiscoverActivity;
import io.fruitful.helpmebuy.ui.mywant.chat.NegotiateFragment;

/**
 * A want's detail opened from the My Want list, its photos and viewer, its fields and
 * counts, the helpers list and Back; then the banners.
 */
public class MyWantDetailTest extends MyWantScreens {

    @Test
    public void detailShowsTheWantOpensPhotosAndHelpersAndGoesBack() throws Exception {
        // logIn signs up a fresh user, so the lists below hold only the wants this test saves.
        logIn("Dora");
        String title = unique("Lamp");
        // want() fills in the USD 100 to 200 range, Japan, Korea and Express checked below, and
        // sets the helps number to 2 + 0 + 0 = 2.
        Want want = want(title, 2, 0, 0, 0);
        withPhoto(want);
        want.setCopiesNumber(3);
        Calendar deliver = Calendar.getInstance();
        deliver.set(2031, Calendar.MARCH, 5);
        want.setDeliverDate(deliver.getTime());
        // Saved before the helps are built, because help() copies the want's objectId, which the
        // save assigns.
        want.save();
        ParseObject.saveAll(Arrays.asList(help(want, 1, 2), help(want, 2, 1)));

        MainActivity activity = startApp();
        final ListView lvChat = (ListView) page1(activity).getView().findViewById(R.id.lvChat);
        // The row is awaited before the tab is tapped; tapRow throws AssertionError when the title
        // is not in the adapter.
        waitUntil(() -> titles(lvChat).contains(title));
        tapMyWantTab(activity);
        tapRow(lvChat, title);

        assertTrue(page1(activity) instanceof DetailMyWantFragment);
        final View detail = page1(activity).getView();
        assertEquals(title, text(detail, R.id.tvTitleMyWantDetailItem));
        assertEquals("USD100 to USD200", text(detail, R.id.tvOferr_myWantDetail));
        assertEquals("Japan", text(detail, R.id.tvShipto_MyWantDetail));
        assertEquals("Korea", text(detail, R.id.tvBuy_MyWantDetail));
        assertEquals("Express", text(detail, R.id.tvShippingMethod_MyWantDetail));
        assertTrue(text(detail, R.id.tvDeliverBefore_MyWantDetail).contains("2031"));
        assertEquals("Copied 3 times", text(detail, R.id.tvCopiesNumber));
        assertEquals("2 people", text(detail, R.id.tvNumberOfHelp_myWantDetail));
        assertEquals("3", text(detail, R.id.tvNumberOfCommend_myWantDetail));
        View actionBar = activity.getSupportActionBar().getCustomView();
        assertTrue(text(actionBar, R.id.tvTitleTime).startsWith("Posted on "));
        // withPhoto set a photo, so the swipe view shows and the no-image pane stays gone.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.swipe_view).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.lnNoImageMyWantDetail).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.rlCompleteMyWantDetail).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.rlCancelledMyWantDetail).getVisibility());

        // The photo opens the full-screen viewer on this want.
        ViewGroup pages = (ViewGroup) ((io.fruitful.helpmebuy.widgets.SwipeView) detail.findViewById(R.id.swipe_view))
                .getChildContainer();
        // The first child of the swipe view's container holds that photo; Robolectric only records
        // the started intent, so the detail stays on page1.
        pages.getChildAt(0).performClick();
        assertEquals(ImageDiscoverActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The helpers row opens the negotiations of this want.
        detail.findViewById(R.id.rlNumberOfCommend_myWantDetail).performClick();
        // Runs work the click queued on the main thread before page1 is read.
        idle();
        assertTrue(page1(activity) instanceof NegotiateFragment);

        // Back from the negotiations shows this want again; Back from the detail, the list.
        pressBack(activity);
        assertTrue(page1(activity) instanceof DetailMyWantFragment);
        assertEquals(title, text(page1(activity).getView(), R.id.tvTitleMyWantDetailItem));
        // The detail's own Back is the ibBack button in the action bar's custom view, not the key
        // event used just before.
        activity.getSupportActionBar().getCustomView().findViewById(R.id.ibBack).performClick();
        idle();
        assertTrue(page1(activity) instanceof MyWantFragment);
        // The My Want pages built on the way registered their receivers once, and the ones
        // replaced have let theirs go.
        assertEquals(1, receivers("IntentCreateWant"));
        assertEquals(1, receivers("IntentLogin"));
    }

    @Test
    public void bannersFollowSuspendedNoMoreHelpCancelledAndACompletedHelp() throws Exception {
        logIn("Bea");
        String key = unique("Banner");
        Want suspended = want(key + " suspended", 0, 0, 0, 0);
        suspended.setIsSuspended(true);
        Want noMore = want(key + " no more", 1, 0, 0, 0);
        noMore.setNeedNoMoreHelper(true);
        // Status 4 with no helps gives the want this test expects under Completed with the
        // cancelled banner.
        Want cancelled = want(key + " cancelled", 0, 0, 0, 4);
        Want completed = want(key + " completed", 0, 0, 1, 0);
        ParseObject.saveAll(Arrays.asList(suspended, noMore, cancelled, completed));
        // Saved after saveAll, which gave the want the objectId that help() copies.
        help(completed, 9, 0).save();

        MainActivity activity = startApp();
        View list = page1(activity).getView();
        // Only the cancelled and completed wants reach the Completed list, so a count of 2 means
        // that list has loaded.
        waitUntil(() -> titles((ListView) list.findViewById(R.id.lvCompleted)).size() == 2);
        tapMyWantTab(activity);

        // banners returns visible ids in the order of its id array, so a one-element list means
        // that banner alone is shown.
        assertEquals(Arrays.asList(R.id.rlSupspendMyWantDetail), banners(activity, R.id.lvChat, key + " suspended"));
        assertEquals(Arrays.asList(R.id.rlNeedNoMore), banners(activity, R.id.lvChat, key + " no more"));
        assertEquals(Arrays.asList(R.id.rlCancelledMyWantDetail),
                banners(activity, R.id.lvCompleted, key + " cancelled"));
        assertEquals(Arrays.asList(R.id.rlCompleteMyWantDetail),
                banners(activity, R.id.lvCompleted, key + " completed"));
    }

    /** Opens the want's detail from the given list, reads the banners shown, and goes back. */
    private static List<Integer> banners(MainActivity activity, int list, String title) throws Exception {
        final ListView listView = (ListView) page1(activity).getView().findViewById(list);
        waitUntil(() -> titles(listView).contains(title));
        tapRow(listView, title);
        final View detail = page1(activity).getView();
        assertEquals(title, text(detail, R.id.tvTitleMyWantDetailItem));
        final int[] ids = {R.id.rlSupspendMyWantDetail, R.id.rlNeedNoMore, R.id.rlCancelledMyWantDetail,
                R.id.rlCompleteMyWantDetail};
        List<Integer> shown = new ArrayList<Integer>();
        if (title.endsWith("completed")) {
            // this one is known once the want's helps are read
            waitUntil(() -> detail.findViewById(R.id.rlCompleteMyWantDetail).getVisibility() == View.VISIBLE);
        }
        for (int id : ids) {
            if (detail.findViewById(id).getVisibility() == View.VISIBLE) {
                shown.add(id);
            }
        }
        // Going back leaves the My Want list on page1 for the next call.
        activity.getSupportActionBar().getCustomView().findViewById(R.id.ibBack).performClick();
        idle();
        return shown;
    }

    static void pressBack(MainActivity activity) {
        // Calls the activity's key handler directly with a Back key-down event, then idles so the
        // resulting fragment change runs.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** How many receivers the app has registered for the action. */
    static int receivers(String action) {
        int count = 0;
        // Counts each registered receiver whose filter names the action; a replaced page that kept
        // its receiver would raise the count from 1 to 2.
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction(action)) {
                count++;
            }
        }
        return count;
    }
}
