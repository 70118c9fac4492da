/*
 * Drives Discover's filter screen with Robolectric and checks the feed, the action-bar title and
 * the stored preferences against it. Each check taps the action-bar filter button, builds
 * CategoryFilterActivity from the intent MainActivity started for a result, and changes sort,
 * categories or buy-from country. It then taps refresh and hands the screen's result code and
 * intent back to MainActivity. openFilter has to run before categoryRow and refresh, because both
 * work on the ActivityStarted it returns, and a refresh finishes that screen, so any later check
 * opens a new one. Categories saved here are listed and deleted after each test, along with the
 * screen's static "All" row.
 */
package io.fruitful.helpmebuy.ui.discover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.Category;
import io.fruitful.helpmebuy.model.Country;
import io.fruitful.helpmebuy.model.FavoriteWant;
import io.fruitful.helpmebuy.model.Help;
import io.fruitful.helpmebuy.model.Want;
import io.fruitful.helpmebuy.ui.BaseSherlockFragment;
import io.fruitful.helpmebuy.ui.MainActivity;

/** The Discover filter: sort, categories and buy-from country, and how the feed follows them. */
public class CategoryFilterTest extends DiscoverTestBase {
    /**
     * Every Category saved through saveCategory, kept so that deleteCategories can remove them
     * after the test whether it passed or failed.
     */
    private final List<Category> categories = new ArrayList<Category>();

    @After
    public void deleteCategories() throws Exception {
        for (Category category : categories) {
            category.delete();
        }
        // The filter screen keeps its "All" row (and whether it is ticked) in a static field.
        Field all = CategoryFilterActivity.class.getDeclaredField("categoryAll");
        all.setAccessible(true);
        // The target is null because the field is static; clearing it keeps this test's "All" row
        // and its tick out of the next test's filter screen.
        all.set(null, null);
    }

    /** A category of the server's list that only this test's wants have. */
    private String saveCategory(String value) throws Exception {
        Category category = new Category(value, false);
        category.save();
        // The category is recorded before the method returns, so the @After method removes it even
        // if an assertion fails later in the test.
        categories.add(category);
        return value;
    }

    /**
     * Saves a want for "wanter1" through the base class, then saves it again with its category,
     * copies count, helps count and buy-from text, so Discover reads all of them when it loads.
     */
    private Want saveWant(String title, String category, int copies, int helps, String buyFrom)
            throws Exception {
        Want want = saveWant(title, "wanter1");
        want.setCategory(category);
        want.setCopiesNumber(copies);
        want.setHelpsNumber(helps);
        want.setBuyFrom(buyFrom);
        want.save();
        return want;
    }

    /** Taps the filter button of Discover's action bar and opens the filter screen it asks for. */
    private ActivityStarted<CategoryFilterActivity> openFilter(MainActivity activity) throws Exception {
        activity.getSupportActionBar().getCustomView().findViewById(R.id.ibFilter).performClick();
        // Robolectric records the intent instead of launching the screen, so the test builds
        // CategoryFilterActivity itself from that same intent and checks that it names that class.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CategoryFilterActivity.class.getName(), started.intent.getComponent().getClassName());
        CategoryFilterActivity filter = Robolectric.buildActivity(CategoryFilterActivity.class, started.intent)
                .setup().get();
        ListView list = (ListView) filter.findViewById(R.id.lvCategoryFilter);
        // No row is looked up until the list has an adapter holding more than two rows.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
        // The intent is kept with the activity because refresh needs it to route the screen's
        // answer back through receiveResult.
        return new ActivityStarted<CategoryFilterActivity>(filter, started.intent);
    }

    /**
     * Pairs a built activity with the intent that started it.
     */
    private static final class ActivityStarted<T extends Activity> {
        final T activity;
        final Intent intent;

        ActivityStarted(T activity, Intent intent) {
            this.activity = activity;
            this.intent = intent;
        }
    }

    /** The category row showing the value, scrolled into view. */
    private static CheckBox categoryRow(CategoryFilterActivity filter, String value) {
        ListView list = (ListView) filter.findViewById(R.id.lvCategoryFilter);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (value.equals(((Category) list.getAdapter().getItem(i)).getValue())) {
                // setSelection scrolls the row into view, and settle lets the list lay out its
                // children before one of them is read.
                list.setSelection(i);
                settle();
                // A ListView only has child views for its visible rows, so the child index is
                // relative to the first visible one: item 12 with item 10 at the top is child 2.
                return (CheckBox) list.getChildAt(i - list.getFirstVisiblePosition()).findViewById(R.id.cbCategory);
            }
        }
        // A missing category fails the test with its value named, rather than with a null
        // dereference.
        throw new AssertionError("no category " + value);
    }

    /** Refresh on the filter screen, and its answer handed back to the home screen. */
    private static void refresh(MainActivity activity, ActivityStarted<CategoryFilterActivity> filter)
            throws Exception {
        filter.activity.findViewById(R.id.ibRefreshFilter).performClick();
        // The click ends in finish(); once the screen is finishing, its result code and result
        // intent are set and can be passed back.
        waitFor(() -> filter.activity.isFinishing());
        shadowOf(activity).receiveResult(filter.intent, shadowOf(filter.activity).getResultCode(),
                shadowOf(filter.activity).getResultIntent());
    }

    @Test
    public void filterScreenPicksSortAndCategoriesAndTheFeedAndTitleFollow() throws Exception {
        logIn("Me");
        String car = saveCategory(category);
        String carParts = saveCategory(category + "_parts");
        // Only the "_parts" category is stored as chosen before the home screen starts, so the
        // first feed holds just the parts want.
        pref().createCategoriesId(carParts);
        Want fewCopies = saveWant(unique("Few copies"), car, 1, 0, "No Preference");
        Want parts = saveWant(unique("Parts"), carParts, 3, 0, "No Preference");
        Want manyCopies = saveWant(unique("Many copies"), car, 5, 0, "No Preference");
        // A want in a category nobody chose, with the most copies of all (9); it stays out of
        // every list below.
        saveWant(unique("Elsewhere"), unique("other"), 9, 0, "No Preference");
        MainActivity activity = startHome();
        assertEquals(Arrays.asList(parts.getTitle()), titles(activity));

        ActivityStarted<CategoryFilterActivity> filter = openFilter(activity);
        // The stored ids are whole values: "..._parts" does not tick the shorter category.
        assertTrue(categoryRow(filter.activity, carParts).isChecked());
        assertFalse(categoryRow(filter.activity, car).isChecked());
        assertFalse(categoryRow(filter.activity, "All").isChecked());
        // Ticks the shorter category alongside the stored one, then picks the most-copied sort.
        categoryRow(filter.activity, car).performClick();
        filter.activity.findViewById(R.id.lnMostCopied).performClick();
        assertTrue(filter.activity.findViewById(R.id.lnMostCopied).isSelected());
        refresh(activity, filter);

        String mostCopied = activity.getString(R.string.title_most_copied);
        waitFor(() -> titles(activity).size() == 3);
        // Copies 5, 3 and 1 give this order, and the 9-copy want is still left out because its
        // category is not ticked.
        assertEquals(Arrays.asList(manyCopies.getTitle(), parts.getTitle(), fewCopies.getTitle()), titles(activity));
        assertEquals(mostCopied, text(activity.getSupportActionBar().getCustomView(), R.id.tvTitle));

        // A new filter screen shows the choices the last refresh stored.
        filter = openFilter(activity);
        assertTrue(categoryRow(filter.activity, car).isChecked());
        assertTrue(categoryRow(filter.activity, carParts).isChecked());
        assertTrue(filter.activity.findViewById(R.id.lnMostCopied).isSelected());
        // Favourites keep the categories too.
        filter.activity.findViewById(R.id.lnFavourite).performClick();
        refresh(activity, filter);
        filter = openFilter(activity);
        assertFalse(categoryRow(filter.activity, "All").isChecked());
        assertTrue(categoryRow(filter.activity, car).isChecked());
        // Reset selects Latest and ticks "All" at once, before anything is sent back.
        filter.activity.findViewById(R.id.ibResetFilter).performClick();
        assertTrue(filter.activity.findViewById(R.id.lnLatest).isSelected());
        assertTrue(categoryRow(filter.activity, "All").isChecked());
        assertFalse(categoryRow(filter.activity, car).isChecked());
        refresh(activity, filter);
        waitFor(() -> activity.getString(R.string.title_latest)
                .equals(text(activity.getSupportActionBar().getCustomView(), R.id.tvTitle)));
        // After the refresh the stored category ids are the single value "All" and the sort index
        // is 0, the one reset selected.
        assertEquals("All", pref().getCategoriesId());
        assertEquals(0, pref().getFilterBy());
    }

    @Test
    public void buyFromCountryKeepsWantsBoughtThereOrAnywhereAndLeavesQuickWantAlone() throws Exception {
        logIn("Me");
        saveCategory(category);
        Want japan = saveWant(unique("From Japan"), category, 0, 0, "Japan");
        saveWant(unique("From France"), category, 0, 0, "France");
        Want both = saveWant(unique("From both"), category, 0, 0, "France, Japan");
        Want anywhere = saveWant(unique("From anywhere"), category, 0, 0, "No Preference");
        for (int i = 0; i < 10; i++) { // newer: the first ten of the feed are bought elsewhere
            saveWant(unique("From France " + i), category, 0, 0, "France");
        }
        // The app-wide country, the one Quick Want uses, is set to Singapore; picking a country in
        // the filter must leave it as it is.
        HMBApplication.setCountry(new Country("Singapore", true));
        MainActivity activity = startHome();
        // The first page holds ten rows, and all ten are the newer France wants.
        assertEquals(10, titles(activity).size());

        ActivityStarted<CategoryFilterActivity> filter = openFilter(activity);
        filter.activity.findViewById(R.id.rlFilterBuyFrom).performClick();
        // The buy-from row starts the picker with a plain startActivity, so the intent is taken
        // from the started activities, not from the ones started for a result.
        Intent pick = shadowOf(filter.activity).getNextStartedActivity();
        SelectCountryOnFilterActivity countries = Robolectric.buildActivity(SelectCountryOnFilterActivity.class, pick)
                .setup().get();
        ListView list = (ListView) countries.findViewById(R.id.listView_selectCountry);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 10);
        // The picker's first row is the "any where" choice.
        assertTrue(((Country) list.getAdapter().getItem(0)).getValue().equals(activity.getString(R.string.any_where)));
        int japanRow = rowOf(list, "Japan");
        list.performItemClick(list.getAdapter().getView(japanRow, null, list), japanRow, japanRow);
        // Picking a row closes the picker and writes the country into the filter screen's buy-from
        // text.
        assertTrue(countries.isFinishing());
        assertEquals("Japan", ((TextView) filter.activity.findViewById(R.id.tvFilterBuyFrom)).getText().toString());
        assertEquals("Singapore", HMBApplication.getCountry().getValue());
        refresh(activity, filter);

        // Newest first; "France, Japan" counts as bought in Japan, "No Preference" counts as
        // anywhere, and plain "France" is left out.
        List<String> fromJapan = Arrays.asList(anywhere.getTitle(), both.getTitle(), japan.getTitle());
        waitFor(() -> titles(activity).equals(fromJapan));

        // The picker opens on the filter's own country, not Quick Want's.
        filter = openFilter(activity);
        filter.activity.findViewById(R.id.rlFilterBuyFrom).performClick();
        countries = Robolectric.buildActivity(SelectCountryOnFilterActivity.class,
                shadowOf(filter.activity).getNextStartedActivity()).setup().get();
        ListView again = (ListView) countries.findViewById(R.id.listView_selectCountry);
        waitFor(() -> again.getAdapter() != null && again.getAdapter().getCount() > 10);
        // The reopened picker ticks the filter's Japan, not the app-wide Singapore.
        assertTrue(((Country) again.getAdapter().getItem(rowOf(again, "Japan"))).isIsCheck());
        assertFalse(((Country) again.getAdapter().getItem(rowOf(again, "Singapore"))).isIsCheck());
        countries.finish();

        // Logging in or out rebuilds the pages with the same filter.
        BaseSherlockFragment before = discover(activity);
        activity.sendBroadcast(new Intent("broadcastLoginLogout"));
        waitFor(() -> discover(activity) != before && discover(activity).getView() != null);
        assertEquals(fromJapan, titles(activity));

        // So does the app's next start.
        controller.pause().stop().destroy();
        controller = null;
        assertEquals(fromJapan, titles(startHome()));
    }

    /**
     * Returns the adapter position of the country with that value, or fails the test naming it.
     */
    private static int rowOf(ListView list, String country) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (country.equals(((Country) list.getAdapter().getItem(i)).getValue())) {
                return i;
            }
        }
        throw new AssertionError("no country " + country);
    }

    @Test
    public void eachSortOrdersTheFeedAndFavouritesLeaveOutWantsIHelp() throws Exception {
        String me = logIn("Me");
        // Copies and helps are A 2 and 3, B 7 and 1, C 4 and 0, saved in that order, so C is the
        // newest.
        Want a = saveWant(unique("A"), category, 2, 3, "No Preference");
        Want b = saveWant(unique("B"), category, 7, 1, "No Preference");
        Want c = saveWant(unique("C"), category, 4, 0, "No Preference");
        Want helped = saveWant(unique("Helped"), "wanter1");
        // A Help by me on this want keeps it out of every sort's list, the favourites included,
        // although it is a favourite.
        new Help(me, helped.getObjectId(), "wanter1", "Wanter", "Me", helped.getTitle(), 1, false, false, -1,
                false, "").save();
        for (Want favourite : new Want[] {a, helped, c}) {
            FavoriteWant row = new FavoriteWant();
            row.setAdderId(me);
            row.setFavoritedWantId(favourite.getObjectId());
            row.save();
        }

        // Index is the stored sort: 0 is newest first; 1 is favourites only (A and C); 2 is most
        // copies (7, 4, 2); 3 gives C, B, A, whose helps numbers are 0, 1 and 3.
        List<List<String>> expected = Arrays.asList(
                Arrays.asList(c.getTitle(), b.getTitle(), a.getTitle()),
                Arrays.asList(c.getTitle(), a.getTitle()),
                Arrays.asList(b.getTitle(), c.getTitle(), a.getTitle()),
                Arrays.asList(c.getTitle(), b.getTitle(), a.getTitle()));
        for (int sort = 0; sort < 4; sort++) {
            // The sort is stored before startHome, so the home screen reads it at start.
            pref().createFilterBy(sort);
            MainActivity activity = startHome();
            assertEquals("sort " + sort, expected.get(sort), titles(activity));
            // Each pass destroys its home screen and clears the controller, so the next sort
            // starts a fresh one.
            controller.pause().stop().destroy();
            controller = null;
        }
    }
}
