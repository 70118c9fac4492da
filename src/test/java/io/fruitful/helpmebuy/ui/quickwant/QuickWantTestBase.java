package io.fruitful.helpmebuy.ui.quickwant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.Window;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import io.fruitful.helpmebuy.ApplicationStore;
import io.fruitful.helpmebuy.BackendTest;
import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.Want;
import io.fruitful.helpmebuy.ui.quickwant.takephoto.CropPhotoActivity;
import io.fruitful.helpmebuy.utils.KBitmapFactory;

/**
 * What the Quick Want tests share: a logged-in user, the photo pick answered as Android answers
 * it (gallery or camera result, then the app's own CropPhotoActivity), and the pickers opened
 * from the form.
 */
abstract class QuickWantTestBase extends BackendTest {

    /**
     * Robolectric keeps static state between tests; a new process starts with none of it.
     */
    @Before
    public void startLikeANewProcess() {
        HMBApplication.setCopyStatus(-1);
        HMBApplication.setCountry(null);
        HMBApplication.setCategory(null);
        HMBApplication.setShippingMethod(null);
        HMBApplication.setListCountrySelected(null);
        HMBApplication.setListCountrySuggest(null);
        HMBApplication.setExtraInfo(null);
        HMBApplication.setYouTellMe(true);
        HMBApplication.setStartFrom(0.0);
        HMBApplication.setUpto(0.0);
        HMBApplication.setListURLWantPhoto(null);
        HMBApplication.setCallFromShipTo(false);
        HMBApplication.setCallFromMyProfile(false);
        HMBApplication.setWantMyWantDetail(null);
        HMBApplication.setWantArrayDiscover(null);
        HMBApplication.setWantArrayListSearch(null);
        HMBApplication.setCurrentPageDiscover(0);
        HMBApplication.setSearchDiscover(false);
        HMBApplication.setKeySearhDiscover(null);
        HMBApplication.setArrayHashMapMyWant(null);
        HMBApplication.setCurrentTabWant(0);
        HMBApplication.setTitleQuickWant(null);
        HMBApplication.setDescription(null);
        HMBApplication.mainActivity = null;
        HMBApplication.quickWantActivity = null;
        ApplicationStore.getInstance().setTimeObject(null);
        for (int i = 1; i <= 4; i++) {
            KBitmapFactory.getInstance().deleteBitmap("photoQuickWant" + i);
        }
        QuickWantActivity.setIActionMyWant(null);
    }

    /**
     * Lets the app's background tasks (AsyncTask's serial queue, which outlives a test) finish
     * while the main looper delivers the Parse callbacks they wait for.
     */
    @After
    public void letTheAppsTasksFinish() throws Exception {
        AtomicBoolean reached = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> reached.set(true));
        waitUntil(reached::get);
    }

    /** Signs up a user and fills HMBPref as LoginActivity does after a log-in. */
    protected static ParseUser logIn(String displayName) throws Exception {
        ParseUser user = new ParseUser();
        String name = unique("qw").replace(" ", "");
        user.setUsername(name);
        user.setPassword("secret1");
        user.setEmail(name + "@example.com");
        user.signUp();
        HMBApplication.getInstance().getHMBPref().createUserData(user.getObjectId(), name, "hash",
                name + "@example.com", displayName, 1, "", "", "", "", "", "", "", "", 6);
        return user;
    }

    /** A JPEG of the given size, as a camera or gallery would hand over. */
    protected static byte[] jpeg(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    protected static QuickWantActivity open(Intent intent) {
        return Robolectric.buildActivity(QuickWantActivity.class, intent).setup().get();
    }

    /** The form as the New want buttons (Discover, Me, My Want, My Help) open it. */
    protected static QuickWantActivity openNewWant() {
        return open(newWantIntent());
    }

    protected static Intent newWantIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), QuickWantActivity.class)
                .putExtra("keyRequestCodeCreateWant", 1);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static AlertDialog latestAlert() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps a button of the alert on screen; the dialog runs its listener from the looper. */
    protected static void tapAlertButton(int which) {
        latestAlert().getButton(which).performClick();
        idle();
    }

    /** Taps a photo slot, then Gallery, and answers the pick with a gallery image. */
    protected static void pickFromGallery(QuickWantActivity form, int slotId, int color) throws Exception {
        if (slotId != 0) {
            form.findViewById(slotId).performClick();
        }
        tapAlertButton(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri image = Uri.parse("content://media/external/images/media/" + System.nanoTime());
        shadowOf(form.getContentResolver()).registerInputStream(image,
                new ByteArrayInputStream(jpeg(400, 300, color)));
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
        crop(form);
    }

    /** Taps a photo slot, then Camera, and writes the photo where the camera intent asks. */
    protected static void takeWithCamera(QuickWantActivity form, int slotId, int color) throws Exception {
        form.findViewById(slotId).performClick();
        tapAlertButton(DialogInterface.BUTTON_NEGATIVE);
        ShadowActivity.IntentForResult camera = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = form.getContentResolver().openOutputStream(output)) {
            out.write(jpeg(300, 400, color));
        }
        shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, null);
        crop(form);
    }

    /** Runs the crop the form starts and hands its result back. */
    private static void crop(QuickWantActivity form) {
        ShadowActivity.IntentForResult crop = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(CropPhotoActivity.class.getName(), crop.intent.getComponent().getClassName());
        CropPhotoActivity cropActivity =
                Robolectric.buildActivity(CropPhotoActivity.class, crop.intent).setup().get();
        cropActivity.findViewById(R.id.btnSaveCropPhoto).performClick();
        shadowOf(form).receiveResult(crop.intent, shadowOf(cropActivity).getResultCode(),
                shadowOf(cropActivity).getResultIntent());
    }

    /** Starts the picker the form asked for, as Android would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return (T) Robolectric.buildActivity(type, next).setup().get();
    }

    /** Waits for a picker's list, then taps the row whose text is shown first by value. */
    protected static void tapRow(ListView list, String value) throws Exception {
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (value.equals(valueOf(item))) {
                View row = list.getAdapter().getView(i, null, list);
                list.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + value);
    }

    /** Ticks the check box of the row showing this value (multi-pick lists). */
    protected static void checkRow(ListView list, String value) throws Exception {
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (value.equals(valueOf(list.getAdapter().getItem(i)))) {
                View row = list.getAdapter().getView(i, null, list);
                row.findViewById(R.id.checkBox_layoutCurrencyItem).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + value);
    }

    /**
     * Opens the picker's search box in the action bar and types into it. The action bar asks the
     * activity for its menu as Android does (Robolectric draws no action bar of its own).
     */
    protected static void search(Activity picker, String text) {
        RoboMenu menu = new RoboMenu(picker);
        picker.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        MenuItem item = menu.findItem(R.id.item_menu_search_currency);
        item.expandActionView();
        ((EditText) item.getActionView().findViewById(R.id.abs__search_src_text)).setText(text);
        idle();
    }

    private static String valueOf(Object item) throws Exception {
        return (String) item.getClass().getMethod("getValue").invoke(item);
    }

    /** The pure colour (red, green or blue) the photo in an image view is made of. */
    protected static int shownColor(Activity activity, int imageViewId) {
        int pixel = ((BitmapDrawable) ((ImageView) activity.findViewById(imageViewId)).getDrawable())
                .getBitmap().getPixel(5, 5);
        int r = Color.red(pixel);
        int g = Color.green(pixel);
        int b = Color.blue(pixel);
        return r > 200 && g < 50 && b < 50 ? Color.RED : g > 200 && r < 50 && b < 50 ? Color.GREEN
                : b > 200 && r < 50 && g < 50 ? Color.BLUE : pixel;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static boolean dialogShowing(Class<?> type) {
        return type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing();
    }

    /** The want the form saved under this title (the title is unique to the test). */
    protected static Want savedWant(String title) throws Exception {
        List<Want> wants = Want.getQuery().whereEqualTo("title", title).find();
        assertEquals(1, wants.size());
        return wants.get(0);
    }
}
