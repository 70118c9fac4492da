/*
 * Robolectric tests that drive the quick-want form and the screens it opens by clicking their
 * views, then check alert texts, the form's shown values and the Want records saved through Parse.
 * Each test logs a user in (or deliberately does not), opens the form, and moves into child
 * activities with startNext, returning to the form by back button, back key or the home menu item.
 * Asynchronous work such as uploads, saves and list loading is awaited with waitUntil or idle
 * before asserting. The tests share application-wide state (HMBApplication statics, the
 * ApplicationStore time object, shared preferences and the app language), and the language test
 * puts English back in a finally block.
 */
package io.fruitful.helpmebuy.ui.quickwant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.parse.ParseFile;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import io.fruitful.helpmebuy.ApplicationStore;
import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.TimeObject;
import io.fruitful.helpmebuy.model.Want;
import io.fruitful.helpmebuy.ui.IActionMyWant;
import io.fruitful.helpmebuy.ui.mywant.DialogMyWantDetailAction;
import io.fruitful.helpmebuy.ui.mywant.chat.DealFixture;
import io.fruitful.helpmebuy.utils.DialogLoading;
import io.fruitful.helpmebuy.widgets.datetimepicker.WheelTimePickerDialog;
import io.fruitful.helpmebuy.widgets.datetimepicker.WheelView;

public class QuickWantRulesTest extends QuickWantTestBase {

    /**
     * Reads the message of the most recent alert through its Robolectric shadow so that tests can
     * compare it with a resource string.
     */
    private static String alertMessage() {
        return shadowOf(latestAlert()).getMessage().toString();
    }

    /**
     * Resolves a string resource through the Robolectric application, so expected alert texts
     * follow the resource values instead of copied literals.
     */
    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** "%2d Month, year", the form's date text. */
    private static String shown(Calendar date) {
        // Locale.US keeps the month name in English whatever the default locale is; %2d pads
        // single digits, so day 5 of March gives " 5 March, " followed by the year, and day 15
        // gives "15 March, ".
        return String.format(Locale.US, "%2d %s, %d", date.get(Calendar.DAY_OF_MONTH),
                new SimpleDateFormat("MMMM", Locale.US).format(date.getTime()), date.get(Calendar.YEAR));
    }

    @Test
    public void anOfferPriceRangeNeedsAPriceAndAnUpToAboveTheStart() throws Exception {
        logIn("Fay");
        QuickWantActivity form = openNewWant();
        form.findViewById(R.id.offerPriceRelativeLayout_layoutQuichWant).performClick();
        OfferPriceActivity price = startNext(form, OfferPriceActivity.class);
        // Selects the price-range row so that the start-from and up-to fields are the ones the
        // back button validates.
        price.findViewById(R.id.priceRangeLinearLayout_activityOfferPrice).performClick();

        // With both fields still empty, leaving is refused with the one-field-can-be-empty alert.
        price.findViewById(R.id.ibBack_layoutOfferPrice).performClick();
        assertEquals(string(R.string.one_field_can_be_empty), alertMessage());
        type(price, R.id.startFromEditext_layoutOfferPrice, "20");
        type(price, R.id.upToEditext_layoutOfferPrice, "20");
        price.findViewById(R.id.ibBack_layoutOfferPrice).performClick();
        // Equal values are rejected as well, so up-to must be strictly greater than start-from.
        assertEquals(string(R.string.upto_larger_start_from), alertMessage());

        // The on-screen back button takes a one-sided range, and so does the back key.
        type(price, R.id.startFromEditext_layoutOfferPrice, "");
        type(price, R.id.upToEditext_layoutOfferPrice, "70");
        price.findViewById(R.id.ibBack_layoutOfferPrice).performClick();
        assertTrue(price.isFinishing());
        // Closing the price screen writes the one-sided range back into the form's price text
        // along with the currency.
        assertEquals("up to 70 (USD)", text(form, R.id.offerPriceTextView_layoutQuichWant));
        form.findViewById(R.id.offerPriceRelativeLayout_layoutQuichWant).performClick();
        OfferPriceActivity startOnly = startNext(form, OfferPriceActivity.class);
        type(startOnly, R.id.upToEditext_layoutOfferPrice, "");
        type(startOnly, R.id.startFromEditext_layoutOfferPrice, "50");
        // The hardware back path applies the same validation as the on-screen button, and a
        // start-only range is accepted.
        startOnly.onBackPressed();
        assertTrue(startOnly.isFinishing());

        // Reopened, the range shows as saved and leaves as it is; "You tell me" drops it.
        form.findViewById(R.id.offerPriceRelativeLayout_layoutQuichWant).performClick();
        OfferPriceActivity again = startNext(form, OfferPriceActivity.class);
        assertEquals("50", text(again, R.id.startFromEditext_layoutOfferPrice));
        assertEquals("", text(again, R.id.upToEditext_layoutOfferPrice));
        again.findViewById(R.id.priceRangeLinearLayout_activityOfferPrice).performClick(); // the selected row
        assertEquals("50", text(again, R.id.startFromEditext_layoutOfferPrice));
        again.findViewById(R.id.ibBack_layoutOfferPrice).performClick();
        assertTrue(again.isFinishing());
        form.findViewById(R.id.offerPriceRelativeLayout_layoutQuichWant).performClick();
        again = startNext(form, OfferPriceActivity.class);
        // Choosing "You tell me" and going back replaces the range, and the stored up-to value is
        // reset to exactly zero (delta 0).
        again.findViewById(R.id.youTellMeLinearLayout_activityOfferPrice).performClick();
        again.onBackPressed();
        assertEquals("You tell me (USD)", text(form, R.id.offerPriceTextView_layoutQuichWant));
        assertEquals(0.0, HMBApplication.getUpto(), 0);
    }

    @Test
    public void publishingNeedsAPhotoATitleAndALoggedInUser() throws Exception {
        QuickWantActivity form = openNewWant();
        // With neither a photo nor a title, Publish only shows the required-fields alert.
        form.findViewById(R.id.publishImageButton_layoutQuichWant).performClick();
        assertEquals(string(R.string.fill_all_require_fields), alertMessage());
        pickFromGallery(form, R.id.rlFirstImageQuichWant, Color.RED);
        // A title made only of spaces still counts as missing, even once a photo is present.
        type(form, R.id.titleEdittext_layoutQuichWant, "   ");
        form.findViewById(R.id.publishImageButton_layoutQuichWant).performClick();
        assertEquals(string(R.string.fill_all_require_fields), alertMessage());

        // Logged out (HMBPref gives an empty user id), Publish does nothing.
        String title = unique("Umbrella");
        type(form, R.id.titleEdittext_layoutQuichWant, title);
        form.findViewById(R.id.publishImageButton_layoutQuichWant).performClick();
        idle();
        // No loading dialog appears and the form stays open, which shows that Publish took no
        // action without a user.
        assertFalse(ShadowDialog.getLatestDialog() instanceof DialogLoading);
        assertFalse(form.isFinishing());

        ParseUser user = logIn("Gil");
        // The upload fails (the log-in expired on the server): the user is told; after a new
        // log-in the want is published with its one photo once.
        DealFixture.endSessions(user.getObjectId());
        form.findViewById(R.id.publishImageButton_layoutQuichWant).performClick();
        // The upload runs asynchronously, so the test waits until the failure alert is showing
        // before it dismisses it.
        waitUntil(() -> latestAlert().isShowing() && string(R.string.fail_to_publish).equals(alertMessage()));
        tapAlertButton(DialogInterface.BUTTON_POSITIVE);
        ParseUser.logIn(user.getUsername(), "secret1");
        form.findViewById(R.id.publishImageButton_layoutQuichWant).performClick();
        waitUntil(form::isFinishing);
        // The want is found by its unique title; its wanter is the newly logged-in user, and only
        // the first photo slot is filled.
        assertEquals(user.getObjectId(), savedWant(title).getWanterId());
        assertNull(savedWant(title).getPhotoTwo());
    }

    @Test
    public void theDefaultDeliverDateIsThePeriodFromToday() throws Exception {
        logIn("Hal");
        // The period is written before the form opens because the form reads the delivery-before
        // preference when it starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", 0).edit()
                .putString("deliverybeforeKey", "30 days").commit();
        QuickWantActivity form = openNewWant();
        Calendar in30 = Calendar.getInstance();
        in30.add(Calendar.DAY_OF_MONTH, 30);
        assertEquals(shown(in30), text(form, R.id.deliveryBeforeTextView_layoutQuichWant));
        TimeObject time = ApplicationStore.getInstance().getTimeObject();
        // The time object keeps the day zero-based, the month as a Calendar month index and the
        // year as an offset from this year; a date 30 days ahead that falls on day 3 of January
        // next year gives day 2, month 0 and year 1.
        assertEquals(in30.get(Calendar.DAY_OF_MONTH) - 1, time.getDay());
        assertEquals(in30.get(Calendar.MONTH), time.getMonth());
        assertEquals(in30.get(Calendar.YEAR) - Calendar.getInstance().get(Calendar.YEAR), time.getYear());

        pickFromGallery(form, R.id.rlFirstImageQuichWant, Color.RED);
        String title = unique("Tent");
        type(form, R.id.titleEdittext_layoutQuichWant, title);
        form.findViewById(R.id.publishImageButton_layoutQuichWant).performClick();
        waitUntil(form::isFinishing);
        Calendar saved = Calendar.getInstance();
        saved.setTime(savedWant(title).getDeliverDate());
        // Comparing through shown() checks only day, month and year, so the time of day of the
        // saved date does not matter.
        assertEquals(shown(in30), shown(saved));
    }

    @Test
    public void theDayWheelFollowsTheShownMonthAndTheDialogSurvivesARotation() throws Exception {
        logIn("Ida");
        ActivityController<QuickWantActivity> controller =
                Robolectric.buildActivity(QuickWantActivity.class, newWantIntent()).setup();
        QuickWantActivity form = controller.get();
        // The last day of a month next year whose length differs from this month's.
        Calendar last = Calendar.getInstance();
        // A 31-day current month leads to February and any shorter month leads to January (31
        // days), so the target month's length always differs from the current one.
        int month = last.getActualMaximum(Calendar.DAY_OF_MONTH) == 31 ? Calendar.FEBRUARY : Calendar.JANUARY;
        // Setting the day to 1 together with the month prevents a current day such as 31 from
        // rolling the date into the following month.
        last.set(last.get(Calendar.YEAR) + 1, month, 1);
        last.set(Calendar.DAY_OF_MONTH, last.getActualMaximum(Calendar.DAY_OF_MONTH));

        WheelTimePickerDialog wheels = openWheels(form);
        // Item 1 on the years wheel is next year, which matches the year offset kept in the time
        // object.
        wheel(wheels, R.id.years).setCurrentItem(1);
        wheel(wheels, R.id.months).setCurrentItem(month);
        // Day item 40 lies past the end of every month, and the form shows the month's last day,
        // so the selection is clamped to that month's length.
        wheel(wheels, R.id.days).setCurrentItem(40);
        done(wheels);
        assertEquals(shown(last), text(form, R.id.deliveryBeforeTextView_layoutQuichWant));

        // Reopened on the stored date, the wheels still end at that month's last day.
        wheels = openWheels(form);
        // Day items are zero-based, so a month ending on day 28 reopens with item 27 selected.
        assertEquals(last.get(Calendar.DAY_OF_MONTH) - 1, wheel(wheels, R.id.days).getCurrentItem());
        wheel(wheels, R.id.days).setCurrentItem(40);
        done(wheels);
        assertEquals(shown(last), text(form, R.id.deliveryBeforeTextView_layoutQuichWant));

        // Rotated while open, the dialog comes back and reports to the new form.
        openWheels(form);
        // recreate() rebuilds the activity as a configuration change would, with the picker dialog
        // still open.
        controller.recreate();
        QuickWantActivity rotated = controller.get();
        idle();
        // The restored dialog is looked up by its "DateTime" tag in the new activity's fragment
        // manager, and its Done must update that new form.
        done((WheelTimePickerDialog) rotated.getFragmentManager().findFragmentByTag("DateTime"));
        assertEquals(shown(last), text(rotated, R.id.deliveryBeforeTextView_layoutQuichWant));
    }

    private static WheelTimePickerDialog openWheels(QuickWantActivity form) {
        // Tapping the deliver-before row opens the picker; idle() lets the fragment transaction
        // run before the tag lookup.
        form.findViewById(R.id.deliverBeforeRelativeLayout_layoutQuichWant).performClick();
        idle();
        return (WheelTimePickerDialog) form.getFragmentManager().findFragmentByTag("DateTime");
    }

    private static WheelView wheel(WheelTimePickerDialog wheels, int id) {
        return (WheelView) wheels.getDialog().findViewById(id);
    }

    private static void done(WheelTimePickerDialog wheels) {
        wheels.getDialog().findViewById(R.id.doneButton_timepicker).performClick();
        idle();
    }

    @Test
    public void anEditSavesTheCategoryValueAndAFailedSaveCanBeTriedAgain() throws Exception {
        ParseUser me = logIn("Jo");
        // The language is switched before the want is edited; the finally block puts English back
        // so that later tests see English texts.
        HMBApplication.getInstance().getHMBPref().createAppLanguage("Japanese");
        try {
            Want mine = myWant(me, "Cameras");
            QuickWantActivity form = editFromActionSheet(mine);
            assertEquals("カメラ", text(form, R.id.categoryTextView_layoutQuichWant));
            form.findViewById(R.id.btnSave_layoutQuichWant).performClick();
            waitUntil(form::isFinishing);
            assertEquals("Cameras", Want.getQuery().get(mine.getObjectId()).getCategory());

            // Saving a want removed meanwhile fails; Save again tries again and tells so again.
            Want gone = myWant(me, "Fashion");
            QuickWantActivity retry = editFromActionSheet(gone);
            // The want is deleted after the form has loaded it, so the save targets a record that
            // no longer exists.
            gone.delete();
            retry.findViewById(R.id.btnSave_layoutQuichWant).performClick();
            // At first the test only requires that an alert exists; on the retry it requires the
            // alert to be showing, because the earlier one was dismissed.
            waitUntil(() -> latestAlert() != null && string(R.string.fail_to_publish).equals(alertMessage()));
            tapAlertButton(DialogInterface.BUTTON_POSITIVE);
            retry.findViewById(R.id.btnSave_layoutQuichWant).performClick();
            waitUntil(() -> latestAlert().isShowing() && string(R.string.fail_to_publish).equals(alertMessage()));
            assertFalse(retry.isFinishing());

            // An upload that fails (the log-in expired on the server) is told too, and the loading ends.
            tapAlertButton(DialogInterface.BUTTON_POSITIVE);
            DealFixture.endSessions(me.getObjectId());
            retry.findViewById(R.id.btnSave_layoutQuichWant).performClick();
            // Besides the alert, this waits until no loading dialog is still showing, which shows
            // that the failed upload also ended the loading state.
            waitUntil(() -> latestAlert().isShowing() && string(R.string.fail_to_publish).equals(alertMessage())
                    && ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof DialogLoading && d.isShowing()));
        } finally {
            HMBApplication.getInstance().getHMBPref().createAppLanguage("English");
        }
    }

    /**
     * Builds and saves a want owned by the given user with status 1 and a 100×100 green JPEG, so
     * the edit form has a photo to load.
     */
    private static Want myWant(ParseUser me, String category) throws Exception {
        Want want = new Want(unique("Lamp"));
        want.setWanterId(me.getObjectId());
        want.setCategory(category);
        want.setShipTo("Japan");
        want.setShippingMethod("Air Mail");
        want.setBuyFrom("Korea");
        want.setPriceCurrency("USD");
        want.setStatus(1);
        ParseFile photo = new ParseFile("lamp.jpg", jpeg(100, 100, Color.GREEN));
        // The photo file is saved first so that the want refers to an uploaded file when it is
        // saved.
        photo.save();
        want.setPhotoOne(photo);
        want.save();
        return want;
    }

    /** The want's detail (as My Want holds it) and its action sheet's Edit. */
    private static QuickWantActivity editFromActionSheet(Want want) throws Exception {
        // A plain activity hosts the action sheet, and its next started activity reveals the
        // intent sent by Edit.
        Activity detail = Robolectric.buildActivity(Activity.class).setup().get();
        // The detail want is stored in the application before the sheet is shown, where My Want
        // keeps it.
        HMBApplication.setWantMyWantDetail(want);
        // The listener callbacks do nothing because the test only follows the activity that Edit
        // starts.
        new DialogMyWantDetailAction(detail, want, new IActionMyWant() {
            @Override
            public void onResumWant(boolean fromBottom) {
            }

            @Override
            public void onEditWant(Want edited) {
            }

            @Override
            public void onCancelWant() {
            }
        }, null).show();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvEdit_shareMyWant).performClick();
        QuickWantActivity form = open(shadowOf(detail).getNextStartedActivity());
        // The visible edit top bar confirms that the form opened in edit mode, not as a new want.
        assertEquals(View.VISIBLE, form.findViewById(R.id.topbar_layoutQuichWant_edit).getVisibility());
        // The photo loads asynchronously, so the form is returned only after the first image has a
        // drawable.
        waitUntil(() -> ((ImageView) form.findViewById(R.id.ivFirstImageQuichWant)).getDrawable() != null);
        return form;
    }

    @Test
    public void leavingTheCountryPickerByHomeKeepsTheBuyFromChoice() throws Exception {
        logIn("Kim");
        QuickWantActivity form = openNewWant();
        form.findViewById(R.id.suggestBuyRelativeLayout_layoutQuichWant).performClick();
        SelectCountryActivity buyFrom = startNext(form, SelectCountryActivity.class);
        ListView countries = (ListView) buyFrom.findViewById(R.id.listView_selectCountry);
        checkRow(countries, "Korea");
        search(buyFrom, "jap");
        checkRow(countries, "Japan");
        shadowOf(buyFrom).clickMenuItem(android.R.id.home);
        assertEquals("Japan, Korea", text(form, R.id.suggestBuyFromTextView_layoutQuichWant));

        form.findViewById(R.id.shiptoRelativeLayout_layoutQuichWant).performClick();
        ShipToActivity shipTo = startNext(form, ShipToActivity.class);
        shipTo.findViewById(R.id.countryLayout).performClick();
        SelectCountryActivity country = startNext(shipTo, SelectCountryActivity.class);
        // The country list loads asynchronously, so the test waits for its adapter before leaving.
        waitUntil(() -> ((ListView) country.findViewById(R.id.listView_selectCountry)).getAdapter() != null);
        shadowOf(country).clickMenuItem(android.R.id.home);
        assertTrue(country.isFinishing());
        // Leaving the ship-to country picker by home without choosing leaves the form's buy-from
        // text unchanged.
        assertEquals("Japan, Korea", text(form, R.id.suggestBuyFromTextView_layoutQuichWant));
    }
}
