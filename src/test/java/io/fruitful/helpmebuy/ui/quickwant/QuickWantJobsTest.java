/*
 * Exercises the quick-want form end to end under Robolectric. A test opens the form from one of
 * three places: the home screen's quick-want button, a Discover row's copy action, or the Edit
 * entry of a My Want action sheet. It fills the form through the picker activities each row
 * starts, then publishes or saves. The test then checks the text the form shows, the ticks a
 * reopened picker shows, and the Want read back from the server by title or object id. The local
 * helpers locate pages of the home pager and find list rows by title, which the publishing and
 * editing tests use to follow the result back home.
 */
package io.fruitful.helpmebuy.ui.quickwant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.Want;
import io.fruitful.helpmebuy.ui.BaseSherlockFragment;
import io.fruitful.helpmebuy.ui.DiscoverPagerAdapter;
import io.fruitful.helpmebuy.ui.MainActivity;
import io.fruitful.helpmebuy.widgets.datetimepicker.WheelTimePickerDialog;
import io.fruitful.helpmebuy.widgets.datetimepicker.WheelView;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Titles and categories go through unique() before they are used, and the checks look saved wants
 * up by those values.
 */
public class QuickWantJobsTest extends QuickWantTestBase {

    /**
     * The home screen from the launcher, its Discover feed limited to a category of the test's
     * own (a saved filter) so that other tests' wants stay out, the intro already seen.
     */
    private static MainActivity startApp(String category) throws Exception {
        HMBApplication.getInstance().getHMBPref().createCategoriesId(category);
        HMBApplication.getInstance().getHMBPref().setDisplayedFirstTimeIntro(true);
        // The home screen is built from the package's launch intent, as the launcher would start
        // it.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // The wait covers the pager adapter, the Discover page's view and the loading overlay
        // being gone. Callers can then use the feed right away.
        waitUntil(() -> pager.getAdapter() != null && discover(pager).getView() != null
                && main.findViewById(R.id.rlLoading).getVisibility() == View.GONE);
        return main;
    }

    @Test
    public void publishAWantWithGalleryAndCameraPhotos() throws Exception {
        ParseUser user = logIn("Ann Wanter");
        // An earlier want of the same user is saved first. The My Want list must then show it and
        // the new want once each.
        Want earlier = new Want("Earlier want");
        earlier.setWanterId(user.getObjectId());
        earlier.setStatus(1);
        earlier.setNegotiatingHelpsNumber(0);
        earlier.save();
        MainActivity main = startApp(unique("none"));
        main.findViewById(R.id.ibQuickWant).performClick();
        // The quick-want button starts the form for a result. The test opens that intent itself
        // and sets the calling activity, so the form's result can be fed back to main below.
        ShadowActivity.IntentForResult newWant = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(QuickWantActivity.class.getName(), newWant.intent.getComponent().getClassName());
        QuickWantActivity form = open(newWant.intent);
        shadowOf(form).setCallingActivity(main.getComponentName());

        // The picker opens at once for the first slot; the second photo comes from the camera,
        // a third from the gallery is viewed and removed again.
        pickFromGallery(form, 0, Color.RED);
        takeWithCamera(form, R.id.rlSecondImageQuichWant, Color.BLUE);
        pickFromGallery(form, R.id.rlThreeImageQuichWant, Color.GREEN);
        assertEquals(Color.RED, shownColor(form, R.id.ivFirstImageQuichWant));
        assertEquals(Color.BLUE, shownColor(form, R.id.ivSecondImageQuichWant));
        // Tapping a filled slot opens the image viewer, while the cancel badge asks before
        // clearing the slot.
        form.findViewById(R.id.rlThreeImageQuichWant).performClick();
        assertTrue(dialogShowing(ImageViewerDialog.class));
        form.findViewById(R.id.ibThreeImageQuichWantCancel).performClick();
        tapAlertButton(android.content.DialogInterface.BUTTON_POSITIVE);
        assertNull(((ImageView) form.findViewById(R.id.ivThreeImageQuichWant)).getDrawable());

        String title = unique("Red sneakers");
        ((EditText) form.findViewById(R.id.titleEdittext_layoutQuichWant)).setText(title);
        ((EditText) form.findViewById(R.id.descriptionEdittext_layoutQuichWant)).setText("Size 42");
        // The remaining-characters count is read from the view's hint, not its text.
        assertEquals("493", ((TextView) form.findViewById(R.id.tvNumberLeft_quichWant)).getHint().toString());
        form.findViewById(R.id.publishImageButton_layoutQuichWant).performClick();

        View published = form.findViewById(R.id.rlPublished);
        waitUntil(() -> published.getVisibility() == View.VISIBLE);
        waitUntil(form::isFinishing);
        // The form finishes only after showing the published overlay, and it sets RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // Back home, the result turns the pager to a new My Want page, the one reload of the
        // list: the form does not also broadcast its create.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "IntentCreateWant".equals(i.getAction())));
        shadowOf(main).receiveResult(newWant.intent, shadowOf(form).getResultCode(),
                shadowOf(form).getResultIntent());
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // Page index 1 of the pager is the My Want page.
        assertEquals(1, pager.getCurrentItem());
        // It lists the new want and the earlier one once each.
        waitUntil(() -> myWantChat(pager).getView() != null && rowsTitled(myWantChat(pager), title) > 0);
        CountDownLatch loaded = new CountDownLatch(1);
        // A no-op task on AsyncTask's serial executor runs only after the tasks queued before it.
        // Once it counts down, any second reload queued by then has run, and idle() then drains
        // the main looper before the rows are counted.
        AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
        waitUntil(() -> loaded.getCount() == 0);
        idle();
        assertEquals(1, rowsTitled(myWantChat(pager), title));
        assertEquals(1, rowsTitled(myWantChat(pager), "Earlier want"));

        Want want = savedWant(title);
        assertEquals(user.getObjectId(), want.getWanterId());
        assertEquals("Ann Wanter", want.getWanterDisplayName());
        assertEquals("Size 42", want.getDescription());
        // Nothing was picked, so the saved want carries the form's defaults: Uncategorised, Hong
        // Kong, By Hand, No Preference, 6 helpers, status 1, USD and no price range.
        assertEquals("Uncategorised", want.getCategory());
        assertEquals("Hong Kong", want.getShipTo());
        assertEquals("By Hand", want.getShippingMethod());
        assertEquals("No Preference", want.getBuyFrom());
        assertEquals(6, want.getMaxHelper());
        assertEquals(1, want.getStatus());
        assertFalse(want.isPriceRange());
        assertEquals("USD", want.getPriceCurrency());
        assertEquals(0, want.getInt("helpsNumber"));
        assertEquals(0, want.getCopiesNumber());
        assertFalse(want.getBoolean("needsNoMoreHelper"));
        assertNotNull(want.getPhotoOne().getUrl());
        assertNotNull(want.getPhotoTwo().getUrl());
        // Only two photo slots stay filled, because the third photo was removed before publishing.
        assertNull(want.getPhotoThree());
    }

    private static BaseSherlockFragment myWantChat(ViewPager pager) {
        // Item 1 of the adapter is the My Want page.
        return (BaseSherlockFragment) ((DiscoverPagerAdapter) pager.getAdapter()).getItem(1);
    }

    private static int rowsTitled(BaseSherlockFragment myWant, String title) {
        ListView chat = (ListView) myWant.getView().findViewById(R.id.lvChat);
        int rows = 0;
        // The loop checks the adapter on every step, so a list without an adapter counts 0 rows.
        for (int i = 0; chat.getAdapter() != null && i < chat.getAdapter().getCount(); i++) {
            Object item = chat.getAdapter().getItem(i);
            // Rows that are not Wants, or whose title differs, add nothing to the count.
            rows += item instanceof Want && title.equals(((Want) item).getTitle()) ? 1 : 0;
        }
        return rows;
    }

    @Test
    public void eachPickerReturnsItsChoiceToTheFormAndThePublishedWant() throws Exception {
        logIn("Ben");
        QuickWantActivity form = openNewWant();
        pickFromGallery(form, 0, Color.RED);

        form.findViewById(R.id.categoryRelativeLayout_layoutQuichWant).performClick();
        CategoryActivity category = startNext(form, CategoryActivity.class);
        tapRow((ListView) category.findViewById(R.id.categoryListView_layoutCategory), "Cameras");
        assertEquals("Cameras", text(form, R.id.categoryTextView_layoutQuichWant));
        form.findViewById(R.id.categoryRelativeLayout_layoutQuichWant).performClick();
        // Reopening the category picker must show the earlier pick ticked, and nothing else.
        assertEquals(List.of("Cameras"), ticked(startNext(form, CategoryActivity.class), R.id.categoryListView_layoutCategory));

        form.findViewById(R.id.offerPriceRelativeLayout_layoutQuichWant).performClick();
        OfferPriceActivity price = startNext(form, OfferPriceActivity.class);
        // Tapping this row switches the offer to a price range before the currency is chosen.
        price.findViewById(R.id.priceRangeLinearLayout_activityOfferPrice).performClick();
        price.findViewById(R.id.kindOfCurency_activityOfferprice).performClick();
        CurrencyActivity currency = startNext(price, CurrencyActivity.class);
        ListView popular = (ListView) currency.findViewById(R.id.mListViewPopular_layoutCurrency);
        // The test waits for both the popular list and the full currency list, so the ticks are
        // read on loaded lists.
        waitUntil(() -> popular.getAdapter() != null
                && currency.findViewById(R.id.mListViewAllCurrency_layoutCurrency).getVisibility() == View.VISIBLE);
        // Each opening ticks the current currency alone, every row under its full name.
        assertEquals(List.of("USD - US Dollar"), ticked(currency, R.id.mListViewPopular_layoutCurrency));
        search(currency, "euro");
        // The search narrows the list, then tapping the full-named row sends back only the code,
        // EUR.
        tapRow(popular, "EUR - Euro");
        assertEquals("EUR", text(price, R.id.currencyTextView_layoutOfferPrice));
        price.findViewById(R.id.kindOfCurency_activityOfferprice).performClick();
        CurrencyActivity again = startNext(price, CurrencyActivity.class);
        assertEquals(List.of("EUR - Euro"), ticked(again, R.id.mListViewPopular_layoutCurrency));
        // The new pick is ticked in the popular list only and nowhere in the full list.
        assertEquals(List.of(), ticked(again, R.id.mListViewAllCurrency_layoutCurrency));
        // This picker is closed without a pick, so the price screen keeps EUR.
        again.finish();
        ((EditText) price.findViewById(R.id.startFromEditext_layoutOfferPrice)).setText("10");
        ((EditText) price.findViewById(R.id.upToEditext_layoutOfferPrice)).setText("25.5");
        price.findViewById(R.id.ibBack_layoutOfferPrice).performClick();
        // A range is shown as Start from, the lower bound, up to, the upper bound, and the
        // currency in brackets.
        assertEquals("Start from 10 up to 25.5 (EUR)", text(form, R.id.offerPriceTextView_layoutQuichWant));

        // Several buy-from countries: one ticked before a search, one found by it.
        form.findViewById(R.id.suggestBuyRelativeLayout_layoutQuichWant).performClick();
        SelectCountryActivity buyFrom = startNext(form, SelectCountryActivity.class);
        ListView countries = (ListView) buyFrom.findViewById(R.id.listView_selectCountry);
        checkRow(countries, "Japan");
        search(buyFrom, "kor");
        // A country ticked before the search stays ticked after it. Going back joins the picks
        // with a comma and a space.
        checkRow(countries, "Korea");
        buyFrom.onBackPressed();
        assertEquals("Japan, Korea", text(form, R.id.suggestBuyFromTextView_layoutQuichWant));

        // Ship-to: a country (leaving its picker once without a pick) and extra info.
        form.findViewById(R.id.shiptoRelativeLayout_layoutQuichWant).performClick();
        ShipToActivity shipTo = startNext(form, ShipToActivity.class);
        shipTo.findViewById(R.id.countryLayout).performClick();
        // Leaving the country picker once without a pick must not change the ship-to.
        startNext(shipTo, SelectCountryActivity.class).onBackPressed();
        shipTo.findViewById(R.id.countryLayout).performClick();
        SelectCountryActivity shipCountry = startNext(shipTo, SelectCountryActivity.class);
        tapRow((ListView) shipCountry.findViewById(R.id.listView_selectCountry), "Singapore");
        ((EditText) shipTo.findViewById(R.id.extraInfoEdittext_layoutShipTo)).setText("Room 5");
        shipTo.findViewById(R.id.ibBack_layoutShipTo).performClick();
        // Ship-to shows the extra info first, then the country. The buy-from choice is untouched
        // even though both rows use SelectCountryActivity.
        assertEquals("Room 5, Singapore", text(form, R.id.shiptoTextView_layoutQuichWant));
        assertEquals("Japan, Korea", text(form, R.id.suggestBuyFromTextView_layoutQuichWant));

        form.findViewById(R.id.shipingMethodRelativeLayout_layoutQuichWant).performClick();
        ShippingMethodActivity shipping = startNext(form, ShippingMethodActivity.class);
        tapRow((ListView) shipping.findViewById(R.id.mListView_layoutShipingMethod), "Air Mail");
        assertEquals("Air Mail", text(form, R.id.shippingMethodTextView_layoutQuichWant));

        // Deliver before: March of next year on the wheels, after once choosing no preference.
        form.findViewById(R.id.deliverBeforeRelativeLayout_layoutQuichWant).performClick();
        idle();
        // The date picker is a framework dialog fragment under the tag DateTime. The same instance
        // is used again after the second tap.
        WheelTimePickerDialog wheels = (WheelTimePickerDialog) form.getFragmentManager().findFragmentByTag("DateTime");
        wheels.getDialog().findViewById(R.id.noPreferenceButton_timepicker).performClick();
        idle();
        assertEquals("No Preference", text(form, R.id.deliveryBeforeTextView_layoutQuichWant));
        form.findViewById(R.id.deliverBeforeRelativeLayout_layoutQuichWant).performClick();
        idle();
        ((WheelView) wheels.getDialog().findViewById(R.id.years)).setCurrentItem(1);
        ((WheelView) wheels.getDialog().findViewById(R.id.months)).setCurrentItem(Calendar.MARCH);
        wheels.getDialog().findViewById(R.id.doneButton_timepicker).performClick();
        idle();
        Calendar today = Calendar.getInstance();
        int nextYear = today.get(Calendar.YEAR) + 1;
        // The %2d pads the day to two places. For example, day 3 is shown as " 3 March," followed
        // by the year.
        assertEquals(String.format("%2d March, %d", today.get(Calendar.DAY_OF_MONTH), nextYear),
                text(form, R.id.deliveryBeforeTextView_layoutQuichWant));

        String title = unique("Lens");
        ((EditText) form.findViewById(R.id.titleEdittext_layoutQuichWant)).setText(title);
        form.findViewById(R.id.publishImageButton_layoutQuichWant).performClick();
        waitUntil(form::isFinishing);
        Want want = savedWant(title);
        assertEquals("Cameras", want.getCategory());
        assertTrue(want.isPriceRange());
        assertEquals(10.0, want.getPriceFrom(), 0);
        assertEquals(25.5, want.getPriceTo(), 0);
        assertEquals("EUR", want.getPriceCurrency());
        assertEquals("Japan, Korea", want.getBuyFrom());
        assertEquals("Singapore", want.getShipTo());
        assertEquals("Room 5", want.getExtraInfo());
        assertEquals("Air Mail", want.getShippingMethod());
        Calendar deliver = Calendar.getInstance();
        deliver.setTime(want.getDeliverDate());
        assertEquals(nextYear, deliver.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, deliver.get(Calendar.MONTH));
        // The saved deliver date keeps today's day of the month along with the chosen year and
        // month.
        assertEquals(today.get(Calendar.DAY_OF_MONTH), deliver.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void aNewFormStartsFromMyPrefsAndResetReturnsToThem() throws Exception {
        logIn("Cy");
        // The preferences LoginActivity copies from the user's UserPreference (no deliver period).
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", 0).edit()
                .putString("categoryKey", "Fashion")
                .putString("suggestBuyFromKey", "Japan, Korea")
                .putString("shiptoKey_country", "Japan")
                .putString("shiptoKey_extraInfo", "Room 5")
                .putString("shipingmethodKey", "Air Mail")
                .commit();
        QuickWantActivity form = openNewWant();
        assertEquals("Fashion", text(form, R.id.categoryTextView_layoutQuichWant));
        assertEquals("Japan, Korea", text(form, R.id.suggestBuyFromTextView_layoutQuichWant));
        // The extra info comes before the country here as well.
        assertEquals("Room 5, Japan", text(form, R.id.shiptoTextView_layoutQuichWant));
        assertEquals("Air Mail", text(form, R.id.shippingMethodTextView_layoutQuichWant));
        pickFromGallery(form, 0, Color.RED);
        assertPublishedWithThePreferences(form);

        // A second form: ship-to and shipping method changed, a photo and a title, then Reset.
        form = openNewWant();
        form.findViewById(R.id.shiptoRelativeLayout_layoutQuichWant).performClick();
        ShipToActivity shipTo = startNext(form, ShipToActivity.class);
        shipTo.findViewById(R.id.countryLayout).performClick();
        SelectCountryActivity country = startNext(shipTo, SelectCountryActivity.class);
        tapRow((ListView) country.findViewById(R.id.listView_selectCountry), "Singapore");
        shipTo.onBackPressed();
        form.findViewById(R.id.shipingMethodRelativeLayout_layoutQuichWant).performClick();
        ShippingMethodActivity shipping = startNext(form, ShippingMethodActivity.class);
        tapRow((ListView) shipping.findViewById(R.id.mListView_layoutShipingMethod), "Sea Freight");
        form.findViewById(R.id.shipingMethodRelativeLayout_layoutQuichWant).performClick();
        // The reopened shipping picker shows the new choice ticked on its own.
        assertEquals(List.of("Sea Freight"), ticked(startNext(form, ShippingMethodActivity.class), R.id.mListView_layoutShipingMethod));
        pickFromGallery(form, 0, Color.RED);
        type(form, R.id.titleEdittext_layoutQuichWant, "Draft");
        assertEquals("Room 5, Singapore", text(form, R.id.shiptoTextView_layoutQuichWant));

        form.findViewById(R.id.btnReset_layoutQuichWant).performClick();
        tapAlertButton(android.content.DialogInterface.BUTTON_POSITIVE);
        // Reset clears the title and the photo and returns the pickers to the MyPrefs values. The
        // price goes back to its default label, "You tell me (USD)".
        assertEquals("", text(form, R.id.titleEdittext_layoutQuichWant));
        assertNull(((ImageView) form.findViewById(R.id.ivFirstImageQuichWant)).getDrawable());
        assertEquals("Fashion", text(form, R.id.categoryTextView_layoutQuichWant));
        assertEquals("Room 5, Japan", text(form, R.id.shiptoTextView_layoutQuichWant));
        assertEquals("Air Mail", text(form, R.id.shippingMethodTextView_layoutQuichWant));
        assertEquals("You tell me (USD)", text(form, R.id.offerPriceTextView_layoutQuichWant));
        pickFromGallery(form, R.id.rlFirstImageQuichWant, Color.BLUE);
        // The want is published after Reset, and it must carry the MyPrefs values again. So the
        // second form's ship-to and shipping method did not stick.
        assertPublishedWithThePreferences(form);
    }

    private static void assertPublishedWithThePreferences(QuickWantActivity form) throws Exception {
        // A unique title is used so savedWant finds this want alone.
        String title = unique("Scarf");
        type(form, R.id.titleEdittext_layoutQuichWant, title);
        form.findViewById(R.id.publishImageButton_layoutQuichWant).performClick();
        waitUntil(form::isFinishing);
        Want want = savedWant(title);
        assertEquals("Fashion", want.getCategory());
        assertEquals("Japan, Korea", want.getBuyFrom());
        assertEquals("Japan", want.getShipTo());
        assertEquals("Room 5", want.getExtraInfo());
        assertEquals("Air Mail", want.getShippingMethod());
        // No currency was picked, so USD is expected.
        assertEquals("USD", want.getPriceCurrency());
    }

    @Test
    public void copyAWantFromDiscoverPublishesANewOneAndCountsTheCopy() throws Exception {
        // Another user's want, in a category of this test's own that the Discover feed shows.
        String category = unique("qwcat").replace(' ', '_');
        Want source = new Want(unique("Teapot"));
        // The source want belongs to another user id, so the later copy can be told apart by its
        // wanterId.
        source.setWanterId("someone");
        source.setWanterDisplayName("Someone");
        source.setCategory(category);
        source.setMaxHelper(5);
        source.setHelpsNumber(0);
        source.setCopiesNumber(0);
        source.setStatus(1);
        source.setDescription("Blue glaze");
        source.setBuyFrom("Japan");
        source.setShipTo("Korea");
        source.setShippingMethod("Air Mail");
        source.setIsPriceRange(true);
        source.setPriceFrom(5);
        source.setPriceTo(9);
        source.setPriceCurrency("GBP");
        Calendar deliver = Calendar.getInstance();
        // The deliver date is March 3 of next year, to be checked later on the form and on the
        // copy.
        deliver.set(deliver.get(Calendar.YEAR) + 1, Calendar.MARCH, 3);
        source.setDeliverDate(deliver.getTime());
        source.put("IsInappropriate", false);
        // A 200 by 200 green JPEG lets the form's first slot be checked by colour once it is
        // loaded.
        ParseFile photo = new ParseFile("teapot.jpg", jpeg(200, 200, Color.GREEN));
        photo.save();
        source.setPhotoOne(photo);
        source.save();
        // The user logs in only after the source is saved.
        ParseUser me = logIn("Di");

        MainActivity main = startApp(category);
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // The feed is limited to the test's own category, so its first want must be the source.
        waitUntil(() -> discover(pager).getWantArrayList() != null && !discover(pager).getWantArrayList().isEmpty());
        assertEquals(source.getTitle(), discover(pager).getWantArrayList().get(0).getTitle());
        ListView feed = (ListView) discover(pager).getView().findViewById(R.id.lvDiscover);
        // The feed's first want is reached through adapter row 1, and that row's copy action
        // starts the form for a result.
        feed.getAdapter().getView(1, null, feed).findViewById(R.id.lnCopy).performClick();
        QuickWantActivity form = open(shadowOf(main).getNextStartedActivityForResult().intent);

        // The source photo loads into the first slot, so the colour check waits for its drawable.
        waitUntil(() -> ((ImageView) form.findViewById(R.id.ivFirstImageQuichWant)).getDrawable() != null);
        assertEquals(Color.GREEN, shownColor(form, R.id.ivFirstImageQuichWant));
        assertEquals(source.getTitle(), text(form, R.id.titleEdittext_layoutQuichWant));
        assertEquals("Blue glaze", text(form, R.id.descriptionEdittext_layoutQuichWant));
        assertEquals(category, text(form, R.id.categoryTextView_layoutQuichWant));
        assertEquals("Japan", text(form, R.id.suggestBuyFromTextView_layoutQuichWant));
        // Price, dates and texts are copied from the source, and the range is shown as Start from
        // 5 up to 9 (GBP).
        assertEquals("Start from 5 up to 9 (GBP)", text(form, R.id.offerPriceTextView_layoutQuichWant));
        assertEquals(String.format(" 3 March, %d", deliver.get(Calendar.YEAR)),
                text(form, R.id.deliveryBeforeTextView_layoutQuichWant));
        // Ship-to and shipping method come from the copier's preferences (none: the defaults).
        assertEquals("Hong Kong", text(form, R.id.shiptoTextView_layoutQuichWant));

        form.findViewById(R.id.publishImageButton_layoutQuichWant).performClick();
        waitUntil(form::isFinishing);
        List<Want> copies = Want.getQuery().whereEqualTo("title", source.getTitle())
                .whereEqualTo("wanterId", me.getObjectId()).find();
        // Exactly one want with this title belongs to the copier.
        assertEquals(1, copies.size());
        Want copy = copies.get(0);
        assertEquals(category, copy.getCategory());
        assertEquals("Blue glaze", copy.getDescription());
        assertTrue(copy.isPriceRange());
        assertEquals(9.0, copy.getPriceTo(), 0);
        assertEquals("GBP", copy.getPriceCurrency());
        assertEquals("Hong Kong", copy.getShipTo());
        assertEquals("Japan", copy.getBuyFrom());
        // The copy starts with no copies of its own. The source's counter is checked separately
        // below.
        assertEquals(0, copy.getCopiesNumber());
        assertEquals(1, copy.getStatus());
        assertNotNull(copy.getPhotoOne());
        Calendar copied = Calendar.getInstance();
        copied.setTime(copy.getDeliverDate());
        assertEquals(deliver.get(Calendar.YEAR), copied.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, copied.get(Calendar.MONTH));
        assertEquals(3, copied.get(Calendar.DAY_OF_MONTH));
        // The source is fetched again until its copiesNumber reaches 1.
        waitUntil(() -> inBackground(() -> Want.getQuery().get(source.getObjectId())).getCopiesNumber() == 1);
    }

    private static BaseSherlockFragment discover(ViewPager pager) {
        // Fragment 0 of the adapter is the Discover page.
        return ((DiscoverPagerAdapter) pager.getAdapter()).getFragmentArrayList().get(0);
    }

    @Test
    public void editMyWantFromItsActionSheetSavesTheSameWant() throws Exception {
        ParseUser me = logIn("Ed");
        Want mine = new Want(unique("Kettle"));
        mine.setWanterId(me.getObjectId());
        mine.setWanterDisplayName("Ed");
        mine.setCategory("Electronics");
        mine.setStatus(1);
        mine.setMaxHelper(6);
        mine.setHelpsNumber(0);
        mine.setNegotiatingHelpsNumber(0);
        mine.setConfirmedHelpsNumber(0);
        mine.setCompletedHelpsNumber(0);
        // The want starts with a copies count of 2, which the edit must keep.
        mine.setCopiesNumber(2);
        mine.setIsSuspended(false);
        mine.setShipTo("Japan");
        mine.setShippingMethod("Air Mail");
        mine.setBuyFrom("Korea");
        mine.setPriceCurrency("USD");
        mine.setUpdatedDate(new java.util.Date());
        ParseFile photo = new ParseFile("kettle.jpg", jpeg(200, 200, Color.GREEN));
        photo.save();
        mine.setPhotoOne(photo);
        mine.save();

        // My Want tab, the want's row, its detail and the action sheet's Edit.
        MainActivity main = startApp(unique("none"));
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        ((ViewGroup) main.findViewById(R.id.fixed_icon_tabs)).getChildAt(1).performClick();
        idle();
        waitUntil(() -> position(myWantList(pager), mine.getTitle()) >= 0);
        ListView list = myWantList(pager);
        int row = position(list, mine.getTitle());
        // The row view comes from the adapter, with the position also used as the id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idle();
        // The share button exists only once the want's detail page is shown, and it opens the
        // action sheet.
        waitUntil(() -> main.findViewById(R.id.ibShare) != null);
        main.findViewById(R.id.ibShare).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvEdit_shareMyWant).performClick();
        // Edit starts the form with a plain start, not for a result.
        QuickWantActivity form = open(shadowOf(main).getNextStartedActivity());

        // In edit mode the form shows its edit top bar and the want's current title.
        assertEquals(View.VISIBLE, form.findViewById(R.id.topbar_layoutQuichWant_edit).getVisibility());
        assertEquals(mine.getTitle(), text(form, R.id.titleEdittext_layoutQuichWant));
        // The existing photo must be loaded before the camera fills the second slot.
        waitUntil(() -> ((ImageView) form.findViewById(R.id.ivFirstImageQuichWant)).getDrawable() != null);
        takeWithCamera(form, R.id.rlSecondImageQuichWant, Color.BLUE);
        String title = unique("Copper kettle");
        ((EditText) form.findViewById(R.id.titleEdittext_layoutQuichWant)).setText(title);
        // Save is used here, not Publish.
        form.findViewById(R.id.btnSave_layoutQuichWant).performClick();
        waitUntil(form::isFinishing);

        // The edit must update the same object id. The title changes, while the category and the
        // copies count stay.
        Want saved = Want.getQuery().get(mine.getObjectId());
        assertEquals(title, saved.getTitle());
        assertEquals("Electronics", saved.getCategory());
        assertEquals(2, saved.getCopiesNumber());
        assertTrue(saved.getPhotoOne().getName().contains("photoQuickWant1")); // the photos keep their slots
        assertTrue(saved.getPhotoTwo().getName().contains("photoQuickWant2"));
        // The first photo is uploaded again, so its URL differs from the one saved at setup.
        assertFalse(photo.getUrl().equals(saved.getPhotoOne().getUrl()));
        idle();
        // The detail page left open behind the form must show the new title.
        waitUntil(() -> main.findViewById(R.id.tvTitleMyWantDetailItem) != null
                && title.equals(text(main, R.id.tvTitleMyWantDetailItem)));
    }

    /** The values a reopened picker shows ticked, once its list is loaded. */
    private static List<String> ticked(Activity picker, int listId) throws Exception {
        ListView list = (ListView) picker.findViewById(listId);
        waitUntil(() -> list.getAdapter() != null);
        List<String> values = new java.util.ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The check box id from the currency row layout is looked up in every picker's rows,
            // and each ticked row is read from its ParseObject's value field.
            if (((CheckBox) list.getAdapter().getView(i, null, list).findViewById(R.id.checkBox_layoutCurrencyItem)).isChecked()) {
                values.add(((ParseObject) list.getAdapter().getItem(i)).getString("value"));
            }
        }
        return values;
    }

    private static ListView myWantList(ViewPager pager) {
        View page = ((DiscoverPagerAdapter) pager.getAdapter()).getFragmentArrayList().get(1).getView();
        // Returns null when the page has no view yet, and position() treats that as not found.
        return page == null ? null : (ListView) page.findViewById(R.id.lvChat);
    }

    private static int position(ListView list, String title) {
        // A missing list or adapter returns -1 so the waitUntil condition keeps waiting.
        if (list == null || list.getAdapter() == null) {
            return -1;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Want && title.equals(((Want) item).getTitle())) {
                // Returns the first matching row, so a duplicate title further down is never
                // reached.
                return i;
            }
        }
        return -1;
    }
}
