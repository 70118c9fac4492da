/*
 * Exercises the Me tab's Preference page: each row is set through a picker activity or an options
 * dialog, then saved and checked on the server, in the "MyPrefs" SharedPreferences and in HMBPref.
 * Picker activities are started by hand from the start-for-result request recorded on
 * MainActivity, a list row is chosen by its Parse "value" field, and the picker's result is handed
 * back under the same request. The first test also checks that a user's existing want takes the
 * new maximum helper count and that switching to Japanese translates the shown values. The second
 * deletes the user's UserPreference row first, then shows that a refused minimum rating saves
 * nothing and that a valid save creates exactly one row.
 */
package io.fruitful.helpmebuy.ui.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Locale;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.UserPreference;
import io.fruitful.helpmebuy.model.Want;
import io.fruitful.helpmebuy.ui.MainActivity;
import io.fruitful.helpmebuy.ui.account.AccountTestBase;
import io.fruitful.helpmebuy.ui.me.preference.PreferenceFragment;
import io.fruitful.helpmebuy.ui.quickwant.CategoryActivity;
import io.fruitful.helpmebuy.ui.quickwant.SelectCountryActivity;
import io.fruitful.helpmebuy.ui.quickwant.ShipToActivity;
import io.fruitful.helpmebuy.ui.quickwant.ShippingMethodActivity;
import io.fruitful.helpmebuy.utils.DialogLoading;
import io.fruitful.helpmebuy.utils.LocalizationUtils;

public class PreferenceTest extends AccountTestBase {

    /**
     * The first test leaves the app in Japanese; resetting after every test keeps later tests,
     * which compare English text, from reading translated values.
     */
    @After
    public void backToEnglish() {
        LocalizationUtils.setLanguage("English", RuntimeEnvironment.getApplication());
    }

    private static View openPreference(MainActivity main) throws Exception {
        click(openMeTab(main).getView(), R.id.lnPreference);
        return waitForPage(main, PreferenceFragment.class).getView();
    }

    /** Taps the row of a picker list whose value is the given one. */
    private static void pick(Activity picker, int listId, String value) throws Exception {
        ListView list = (ListView) picker.findViewById(listId);
        // The adapter's items are ParseObjects that arrive after the picker starts, so the list is
        // awaited until it has at least one row before it is searched.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (value.equals(((ParseObject) list.getAdapter().getItem(i)).getString("value"))) {
                // Clicking a matching row must finish the picker, and only the first match is
                // taken.
                list.performItemClick(null, i, i);
                assertTrue(picker.isFinishing());
                return;
            }
        }
        // A value absent from the list fails loudly with its name rather than leaving the row
        // unchanged.
        throw new AssertionError("no " + value);
    }

    /** Opens a picker from a Preference row, picks the value and hands the answer back. */
    private static void pickFromRow(MainActivity main, View root, int rowId, Class<? extends Activity> type,
                                    int listId, String value) throws Exception {
        // The order matters: the row tap records a start-for-result request, the picker is built
        // from that request's intent, and returnResult delivers the picker's answer under the same
        // request so the fragment can fill in its value.
        click(root, rowId);
        ShadowActivity.IntentForResult request = waitForStartForResult(main);
        Activity picker = startFrom(type, request.intent);
        pick(picker, listId, value);
        returnResult(main, request, picker);
    }

    /** Picks the entry at a position in the options dialog the row opened. */
    private static void pickOption(View root, int rowId, int position) {
        // These options live in an in-page dialog, not an activity; position is a 0-based row of
        // lvPreferenceOptions, and any tap must close the dialog.
        click(root, rowId);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView options = (ListView) dialog.findViewById(R.id.lvPreferenceOptions);
        options.performItemClick(null, position, position);
        assertFalse(dialog.isShowing());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void preferencesArePickedAndSavedAndTheLanguageSwitches() throws Exception {
        String me = newLoggedInUser(unique("Preference")).getObjectId();
        // The want starts with a maximum of 10 helpers; after a maximum of 6 is saved, this
        // existing want is expected to drop to 6 as well.
        Want want = new Want(unique("Preference want"));
        want.setWanterId(me);
        want.setMaxHelper(10);
        want.setIsSuspended(true);
        inBackground(() -> {
            want.save();
            return null;
        });
        MainActivity main = startMain();
        View root = openPreference(main);

        pickFromRow(main, root, R.id.rlCategory, CategoryActivity.class,
                R.id.categoryListView_layoutCategory, "Books & Magazines");
        assertEquals("Books & Magazines", text(root, R.id.tvCategoryValuePreference));
        pickFromRow(main, root, R.id.rlSuggestBuyFrom, SelectCountryActivity.class,
                R.id.listView_selectCountry, "Japan");
        assertEquals("Japan", text(root, R.id.tvSuggestBuyFromValuePreference));

        // Ship To nests a second picker: its country row starts SelectCountryActivity with a plain
        // start, not for result, so it is read with getNextStartedActivity, and the finished
        // picker is destroyed before the extra info is typed.
        click(root, R.id.rlShipto);
        ShadowActivity.IntentForResult shipToRequest = waitForStartForResult(main);
        ShipToActivity shipTo = startFrom(ShipToActivity.class, shipToRequest.intent);
        click(shipTo.getWindow().getDecorView(), R.id.countryLayout);
        SelectCountryActivity countries = startFrom(SelectCountryActivity.class, shadowOf(shipTo).getNextStartedActivity());
        pick(countries, R.id.listView_selectCountry, "Korea");
        destroyFinished(countries);
        type(shipTo.getWindow().getDecorView(), R.id.extraInfoEdittext_layoutShipTo, "Gangnam");
        click(shipTo.getWindow().getDecorView(), R.id.ibBack_layoutShipTo);
        returnResult(main, shipToRequest, shipTo);
        // The row joins extra info and country, so "Gangnam" and "Korea" read "Gangnam, Korea",
        // while the server and local prefs keep them as two fields.
        assertEquals("Gangnam, Korea", text(root, R.id.tvShiptoValuePreference));

        pickFromRow(main, root, R.id.rlShippingMethod, ShippingMethodActivity.class,
                R.id.mListView_layoutShipingMethod, "Air Mail");
        assertEquals("Air Mail", text(root, R.id.tvShippingMethodValuePreference));
        // Positions count from 0: row 1 of the delivery list is expected to read "14 days" and row
        // 3 of the language list "Japanese".
        pickOption(root, R.id.rlDeliveryPeriod, 1);
        assertEquals("14 days", text(root, R.id.tvDeliveryBeforeValuePreference));
        pickOption(root, R.id.rlGeneralSetting, 3);
        assertEquals("Japanese", text(root, R.id.tvGeneralSettingValuePreference));
        type(root, R.id.edtMaxHelperValuePreference, "6");
        type(root, R.id.edtMinHelperValuePreference, "3");

        // The successful_preference alert marks the end of the save; only then is the server row
        // read and compared field by field.
        click(actionBar(main), R.id.btSave);
        waitForAlert(string(R.string.successful_preference));
        UserPreference saved = inBackground(() -> UserPreference.getQuery().whereEqualTo("userId", me).getFirst());
        assertEquals("Books & Magazines", saved.getCategory());
        assertEquals("Japan", saved.getBuyFrom());
        assertEquals("Korea", saved.getShipto());
        assertEquals("Gangnam", saved.getExtraInfo());
        assertEquals("Air Mail", saved.getShippingMethod());
        assertEquals("14 days", saved.getDeliveryPeriod());
        assertEquals("Japanese", saved.getLanguage());
        assertEquals(6, saved.getMaxHelperPerWant());
        assertEquals(3, saved.getMinHelperRating());
        // The same choices are mirrored in the "MyPrefs" file; the default -1 for the max-helper
        // key would show the value was never written.
        SharedPreferences myPrefs = RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        assertEquals("Books & Magazines", myPrefs.getString("categoryKey", null));
        assertEquals("Korea", myPrefs.getString("shiptoKey_country", null));
        assertEquals("Gangnam", myPrefs.getString("shiptoKey_extraInfo", null));
        assertEquals(6, myPrefs.getInt("maxhelperKey", -1));
        // New wants take the new maximum, and so do the user's wants.
        assertEquals(6, HMBApplication.getInstance().getHMBPref().getMaxHelperPerWant());
        // The want's change may land after the save alert, so it is refetched until its maximum
        // reads 6.
        waitUntil(() -> inBackground(() -> Want.getQuery().get(want.getObjectId())).getMaxHelper() == 6);
        // The app now speaks Japanese, down to the picker values.
        assertEquals("Japanese", HMBApplication.getInstance().getHMBPref().getAppLanguage());
        // Switching language changes the activity's configuration locale; the reopened page then
        // shows the stored category and country in Japanese.
        assertEquals(Locale.JAPANESE, main.getResources().getConfiguration().locale);
        click(actionBar(main), R.id.ibArrowBack);
        waitForPage(main, MeFragment.class);
        View again = openPreference(main);
        assertEquals("本・雑誌", text(again, R.id.tvCategoryValuePreference));
        assertEquals("日本", text(again, R.id.tvSuggestBuyFromValuePreference));
    }

    @Test
    public void aUserWithoutPreferenceRowGetsOneAndTheMinimumRatingIsChecked() throws Exception {
        String me = newLoggedInUser(unique("No preference")).getObjectId();
        inBackground(() -> {
            // Deleting the row that a new user gets leaves the page to start from defaults, which
            // the shipping method's "No Preference" shows.
            UserPreference.getQuery().whereEqualTo("userId", me).getFirst().delete();
            return null;
        });
        MainActivity main = startMain();
        View root = openPreference(main);
        assertEquals("No Preference", text(root, R.id.tvShippingMethodValuePreference));

        // A minimum rating of 6 is refused with min_help_rating_alert and nothing is saved; 2 with
        // a maximum of 4 then goes through.
        type(root, R.id.edtMinHelperValuePreference, "6");
        click(actionBar(main), R.id.btSave);
        assertEquals(string(R.string.min_help_rating_alert), alertMessage());

        type(root, R.id.edtMinHelperValuePreference, "2");
        type(root, R.id.edtMaxHelperValuePreference, "4");
        click(actionBar(main), R.id.btSave);
        waitForAlert(string(R.string.successful_preference));
        // Waiting for every loading dialog to close lets the save finish before the rows are
        // counted, so a second insert would show up as two rows.
        waitUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof DialogLoading && d.isShowing()));
        List<UserPreference> rows = inBackground(() -> UserPreference.getQuery().whereEqualTo("userId", me).find());
        assertEquals(1, rows.size());
        assertEquals(4, rows.get(0).getMaxHelperPerWant());
        assertEquals(2, rows.get(0).getMinHelperRating());
        assertEquals("No Preference", rows.get(0).getShippingMethod());
        assertEquals(4, HMBApplication.getInstance().getHMBPref().getMaxHelperPerWant());
    }
}
