/*
 * Starts the home screen against wants and helps saved in Parse and checks Discover's first page.
 * It covers which wants are listed and in what order, the unread badges on the tab icons, the
 * offline fallback to the local datastore, pull-to-refresh, paging by ten, and the action-bar
 * search with its way back to the feed. Expected lists are newest first, because the want saved
 * last heads the feed. saveHelp and badge are helpers of this file; the rest comes from the base
 * class.
 */
package io.fruitful.helpmebuy.ui.discover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.FavoriteWant;
import io.fruitful.helpmebuy.model.Help;
import io.fruitful.helpmebuy.model.Want;
import io.fruitful.helpmebuy.ui.MainActivity;

/** Discover at the app's start: the feed, its badges, refresh, load more and text search. */
public class DiscoverFeedTest extends DiscoverTestBase {

    /**
     * Saves a Help of the given helper and wanter on the want, with the want's id and title and
     * the given unread counts for each side.
     */
    private static Help saveHelp(String helperId, String wanterId, Want want, int unreadHelper, int unreadWanter)
            throws Exception {
        Help help = new Help(helperId, want.getObjectId(), wanterId, "Wanter", "Helper", want.getTitle(), 1,
                false, false, -1, false, "");
        help.setNumberUnreadMessageHelper(unreadHelper);
        help.setNumberUnreadMessageWanter(unreadWanter);
        help.save();
        return help;
    }

    private static String badge(MainActivity activity, int tab) {
        View tabView = ((android.view.ViewGroup) activity.findViewById(R.id.fixed_icon_tabs)).getChildAt(tab);
        TextView badge = (TextView) tabView.findViewById(R.id.bvNumber);
        // A hidden badge reads as "", so a test can assert that no badge is shown.
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    @Test
    public void feedAtStartShowsOthersWantsAndTheUnreadBadges() throws Exception {
        String me = logIn("Me");
        Want older = saveWant(unique("Lamp"), "wanter1");
        Want newer = saveWant(unique("Kettle"), "wanter2");
        // My own want, with 3 unread on the wanter side of a help from helper9; it stays out of
        // the feed.
        Want mine = saveWant(unique("My own"), me);
        saveHelp("helper9", me, mine, 0, 3);
        Want other = new Want(unique("Elsewhere"));
        other.setWanterId("wanter1");
        other.setMaxHelper(5);
        other.save();
        saveHelp(me, "wanter3", other, 2, 0);

        MainActivity activity = startHome();

        assertEquals(Arrays.asList(newer.getTitle(), older.getTitle()), titles(activity));
        assertEquals(newer.getTitle(), text(row(activity, 0), R.id.tvTitleDiscoverItem));
        // Both badges read "1" although the unread counts are 3 and 2, and tab 0 shows none.
        assertEquals("1", badge(activity, 1));
        assertEquals("1", badge(activity, 2));
        assertEquals("", badge(activity, 0));
    }

    @Test
    public void offlineStartReadsTheLocalDatastoreAndKeepsTheBadges() throws Exception {
        logIn("Me");
        Want kept = saveWant(unique("Pinned"), "wanter1");
        // Only this want is pinned to the local datastore.
        kept.pin();
        saveWant(unique("Only online"), "wanter1");
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the app start as if offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        MainActivity activity = startHome();

        assertEquals(activity.getString(R.string.connect_error_check_network), ShadowToast.getTextOfLatestToast());
        // Offline, the feed shows only the pinned want and a toast asks the user to check the
        // network.
        assertEquals(Arrays.asList(kept.getTitle()), titles(activity));
        Intent batches = new Intent("broadcastUpdateBatches");
        batches.putExtra("batchesMyHelp", 4);
        // The badge count can still arrive by broadcast while offline.
        activity.sendBroadcast(batches);
        waitFor(() -> "4".equals(badge(activity, 2)));
    }

    @Test
    public void feedLeavesOutMyOwnHelpedSuspendedClosedAndFullWants() throws Exception {
        String me = logIn("Me");
        Want open = saveWant(unique("Open"), "wanter1");
        saveWant(unique("Mine"), me);
        Want helped = saveWant(unique("Helped"), "wanter1");
        saveHelp(me, "wanter1", helped, 0, 0);
        Want suspended = saveWant(unique("Suspended"), "wanter1");
        suspended.setIsSuspended(true);
        suspended.save();
        Want closed = saveWant(unique("Closed"), "wanter1");
        closed.setStatus(4);
        closed.save();
        Want noMore = saveWant(unique("No more"), "wanter1");
        noMore.setNeedNoMoreHelper(true);
        noMore.save();
        Want full = saveWant(unique("Full"), "wanter1");
        full.setHelpsNumber(5);
        full.save();
        Want inappropriate = saveWant(unique("Inappropriate"), "wanter1");
        // The flag is set through put with the raw column name.
        inappropriate.put("IsInappropriate", true);
        inappropriate.save();

        MainActivity activity = startHome();

        assertEquals(Arrays.asList(open.getTitle()), titles(activity));
    }

    @Test
    public void pullToRefreshAndLoadMore() throws Exception {
        logIn("Me");
        List<String> expected = new ArrayList<String>();
        for (int i = 0; i < 11; i++) {
            // Inserting at the front keeps the expected list newest first, like the feed.
            expected.add(0, saveWant(unique("Item " + i), "wanter1").getTitle());
        }
        MainActivity activity = startHome();
        // Eleven wants, but the first page holds ten.
        assertEquals(expected.subList(0, 10), titles(activity));

        // Pulling the top of the list down reloads the first page, with a want posted meanwhile.
        expected.add(0, saveWant(unique("Posted"), "wanter1").getTitle());
        ListView list = feed(activity);
        // Drags the list down from y 50 to y 600, the pull that reloads the first page.
        drag(list, 50, 600);
        waitFor(() -> expected.get(0).equals(titles(activity).get(0)));
        assertEquals(expected.subList(0, 10), titles(activity));

        // Scrolling to the end of the list asks for the next ten.
        scrollToEnd(list);
        // Twelve rows: the eleven saved first plus the one posted before the refresh.
        waitFor(() -> titles(activity).size() == 12);
        assertEquals(expected, titles(activity));
    }

    @Test
    public void searchMatchesTitleOrWanterPageByPageAndClosingRestoresTheFeed() throws Exception {
        logIn("Me");
        // Spaces are removed so the term is one word, found inside titles and a display name.
        String term = unique("Zq").replace(" ", "");
        Want byName = saveWant(unique("Teapot"), "wanter7");
        // This want matches only through its wanter's display name; saved first, it is the oldest
        // match.
        byName.setWanterDisplayName("Ann " + term);
        byName.save();
        List<String> byTitle = new ArrayList<String>();
        for (int i = 0; i < 10; i++) {
            // The titles hold the term in lower case, so these matches do not depend on letter
            // case.
            byTitle.add(0, saveWant("Red " + term.toLowerCase() + " " + i, "wanter1").getTitle());
        }
        String unrelated = saveWant(unique("Chair"), "wanter1").getTitle();
        MainActivity activity = startHome();
        assertEquals(unrelated, titles(activity).get(0));

        View bar = activity.getSupportActionBar().getCustomView();
        bar.findViewById(R.id.abs__search_button).performClick();
        EditText search = (EditText) bar.findViewById(R.id.abs__search_src_text);
        // A term that matches nothing shows lnDiscoverListSearch on the page.
        search.setText("nothing like " + term);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        View page = discover(activity).getView();
        waitFor(() -> page.findViewById(R.id.lnDiscoverListSearch).getVisibility() == View.VISIBLE);

        search.setText(term);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The first results page holds the ten title matches, newest first, and hides
        // lnDiscoverListSearch.
        waitFor(() -> page.findViewById(R.id.lnDiscoverListSearch).getVisibility() == View.GONE
                && titles(activity).size() == 10);
        assertEquals(byTitle, titles(activity));

        ListView list = feed(activity);
        scrollToEnd(list);
        // The next page adds the display-name match as row 10, and the set of titles shows no row
        // came twice.
        waitFor(() -> titles(activity).size() == 11);
        assertEquals(byName.getTitle(), titles(activity).get(10));
        assertEquals(11, new HashSet<String>(titles(activity)).size());

        // A result's detail, then Back: the results as left, under the search box open on its term.
        list.performItemClick(row(activity, 10), 11, 11);
        settle();
        assertTrue(discover(activity) instanceof DetailDiscoverFragment);
        activity.getSupportActionBar().getCustomView().findViewById(R.id.ibBack).performClick();
        settle();
        View back = activity.getSupportActionBar().getCustomView();
        // Back from the detail keeps the search box open on its term with the title hidden, and
        // the eleven results as they were.
        assertEquals(term, text(back, R.id.abs__search_src_text));
        assertFalse(back.findViewById(R.id.tvTitle).isShown());
        assertEquals(11, titles(activity).size());

        back.findViewById(R.id.abs__search_close_btn).performClick();
        View shown = discover(activity).getView();
        // Closing the search brings back the feed's ten rows, the Latest title and the filter
        // button.
        waitFor(() -> titles(activity).size() == 10 && unrelated.equals(titles(activity).get(0)));
        assertFalse(shown.findViewById(R.id.lnDiscoverListSearch).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.title_latest), text(back, R.id.tvTitle));
        assertTrue(back.findViewById(R.id.ibFilter).isShown());
    }

    @Test
    public void searchInTheFavouritesFindsMyFavouritesByTitleButNotTheOnesIHelp() throws Exception {
        String me = logIn("Me");
        String term = unique("Yx").replace(" ", "");
        Want helped = saveWant("Navy " + term, "wanter1");
        saveHelp(me, "wanter1", helped, 0, 0);
        Want favourite = saveWant("Blue " + term, "wanter1");
        Want otherFavourite = saveWant(unique("Green"), "wanter1");
        saveWant("Red " + term, "wanter1");
        for (Want want : new Want[] {helped, favourite, otherFavourite}) {
            FavoriteWant row = new FavoriteWant();
            row.setAdderId(me);
            row.setFavoritedWantId(want.getObjectId());
            row.save();
        }
        // Stored sort 1 is the favourites list, as in CategoryFilterTest.
        pref().createFilterBy(1);
        MainActivity activity = startHome();
        assertEquals(Arrays.asList(otherFavourite.getTitle(), favourite.getTitle()), titles(activity));

        View bar = activity.getSupportActionBar().getCustomView();
        bar.findViewById(R.id.abs__search_button).performClick();
        EditText search = (EditText) bar.findViewById(R.id.abs__search_src_text);
        search.setText(term);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // settle after the wait lets any late rows arrive before the single result is compared.
        waitFor(() -> titles(activity).size() == 1);
        settle();
        assertEquals(Arrays.asList(favourite.getTitle()), titles(activity));
    }
}
