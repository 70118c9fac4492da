package io.fruitful.helpmebuy.ui.mywant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.Locale;

import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.Want;
import io.fruitful.helpmebuy.ui.MainActivity;
import io.fruitful.helpmebuy.widgets.LoadMoreListView;

/**
 * Searching my wants by title from the My Want action bar, the results screen (new
 * search, load more, count), a picked result's detail, and the no-result pane.
 */
public class MyWantSearchTest extends MyWantScreens {

    @Test
    public void searchMyWantsShowsResultsLoadsMoreSearchesAgainAndOpensThePick() throws Exception {
        logIn("Sam");
        String key = unique("Kettle");
        // saved one by one: the search pages by creation time
        for (int i = 0; i < 11; i++) {
            want("Red " + key + " " + i, 0, 0, 0, 0).save();
        }
        // A want with a helper and no helper limit stored, as older wants have.
        Want full = want("Old " + key + " full", 1, 0, 0, 0);
        full.remove("maxHelper");
        full.setIsPriceRange(false);
        full.save();

        MainActivity activity = startApp();
        final View list = page1(activity).getView();
        waitUntil(() -> titles((ListView) list.findViewById(R.id.lvChat)).size() == 12);
        tapMyWantTab(activity);

        // No hit: the My Want page shows its no-result pane instead of the tabs.
        search(activity, unique("Nothing"));
        waitUntil(() -> list.findViewById(R.id.lnNoResultMyWantFragment).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.findViewById(R.id.myWantTabHost).getVisibility());

        // Typed in lower case, the key finds the newest 10 of the 12.
        search(activity, key.toLowerCase(Locale.ROOT));
        waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SearchMyWantActivity.class.getName(), started.intent.getComponent().getClassName());
        final SearchMyWantActivity results = Robolectric.buildActivity(SearchMyWantActivity.class, started.intent)
                .setup().get();
        final LoadMoreListView lvResults = (LoadMoreListView) results.findViewById(R.id.lvDiscover);
        assertEquals(key.toLowerCase(Locale.ROOT), ((EditText) results.findViewById(R.id.etSearch)).getText().toString());
        assertEquals(10, titles(lvResults).size());
        assertEquals("10", text(results.getWindow().getDecorView(), R.id.tvNumberResult));

        // Scrolled to the end: the other 2 come, the want with no helper limit among them.
        lvResults.onScrollStateChanged(lvResults, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        lvResults.onScroll(lvResults, 4, 6, 10);
        waitUntil(() -> titles(lvResults).size() == 12);
        assertTrue(titles(lvResults).contains("Old " + key + " full"));
        assertEquals("12", text(results.getWindow().getDecorView(), R.id.tvNumberResult));
        // The row shows its own want's price.
        assertEquals("USD100 to USD200", text(row(lvResults, "Red " + key + " 3"), R.id.tvPrice));
        assertEquals("Give me your best price", text(row(lvResults, "Old " + key + " full"), R.id.tvPrice));
        assertEquals(View.GONE, row(lvResults, "Old " + key + " full").findViewById(R.id.tvCopyMyWant).getVisibility());

        // A new search on the results screen, in another case again.
        ((EditText) results.findViewById(R.id.etSearch)).setText(("OLD " + key).toUpperCase(Locale.ROOT));
        results.findViewById(R.id.ibSearch).performClick();
        waitUntil(() -> titles(lvResults).size() == 1);
        assertEquals("1", text(results.getWindow().getDecorView(), R.id.tvNumberResult));

        // The pick opens its detail on the My Want page.
        lvResults.performItemClick(lvResults.getAdapter().getView(0, null, lvResults), 0, 0);
        assertTrue(results.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(results).getResultCode());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(results).getResultIntent());
        idle();
        assertTrue(page1(activity) instanceof DetailMyWantFragment);
        assertEquals("Old " + key + " full", text(page1(activity).getView(), R.id.tvTitleMyWantDetailItem));

        // Its helpers and Back again: still the picked want.
        page1(activity).getView().findViewById(R.id.rlNumberOfCommend_myWantDetail).performClick();
        idle();
        MyWantDetailTest.pressBack(activity);
        assertTrue(page1(activity) instanceof DetailMyWantFragment);
        assertEquals("Old " + key + " full", text(page1(activity).getView(), R.id.tvTitleMyWantDetailItem));
    }

    /** Opens the action bar's search, types the text and presses the keyboard's search key. */
    private static void search(MainActivity activity, String text) {
        View actionBar = activity.getSupportActionBar().getCustomView();
        View searchView = actionBar.findViewById(R.id.svActionBar);
        searchView.findViewById(R.id.abs__search_button).performClick();
        EditText box = (EditText) searchView.findViewById(R.id.abs__search_src_text);
        box.setText(text);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }
}
