/*
 * Exercises SignUpActivity for e-mail accounts, from the login screen's sign-up link through to
 * the saved server records and local preferences. pictureFile and cropAndReturn are public static
 * helpers that let a test play the gallery's part and run CropPhotoActivity, so the avatar path
 * can be driven end to end. The full test feeds a picked picture through the crop screen and
 * registers. It then checks the UserProfile and UserPreference rows, the MyPrefs defaults and
 * HMBPref, and finally hands the sign-up result back to LoginActivity. The second test covers when
 * the register button enables, the local e-mail and password checks shown in a popup, and a server
 * refusal for a taken e-mail.
 */
package io.fruitful.helpmebuy.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.UserPreference;
import io.fruitful.helpmebuy.model.UserProfile;
import io.fruitful.helpmebuy.prefs.HMBPref;
import io.fruitful.helpmebuy.ui.login.LoginActivity;
import io.fruitful.helpmebuy.ui.quickwant.takephoto.CropPhotoActivity;
import io.fruitful.helpmebuy.ui.signup.SignUpActivity;
import io.fruitful.helpmebuy.utils.Utils;

public class SignUpTest extends AccountTestBase {

    /** A small picture file, as a gallery or camera would hand over. */
    public static File pictureFile(String name) throws Exception {
        // The file is written to the app's cache directory under the given name, so a second call
        // with the same name overwrites it.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // Makes a 60 by 40 pixel bitmap in one colour and saves it as PNG. PNG is lossless, so the
        // quality value of 100 has no effect but the call still needs one.
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Answers a crop request by running CropPhotoActivity and saving its crop. */
    public static void cropAndReturn(Activity caller, ShadowActivity.IntentForResult cropRequest) throws Exception {
        // Fails at once if the caller asked for anything other than the crop screen.
        assertEquals(CropPhotoActivity.class.getName(), cropRequest.intent.getComponent().getClassName());
        CropPhotoActivity crop = startFrom(CropPhotoActivity.class, cropRequest.intent);
        // Saving must finish CropPhotoActivity with RESULT_OK straight away; only then is its
        // result handed back to caller by returnResult.
        click(crop.getWindow().getDecorView(), R.id.btnSaveCropPhoto);
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        returnResult(caller, cropRequest, crop);
    }

    @Test
    public void emailSignUpWithAGalleryAvatarMakesTheAccountAndLogsIn() throws Exception {
        String name = unique("Sign up");
        String email = uniqueEmail("signup");
        LoginActivity login = openLogin(startMain());
        click(login.getWindow().getDecorView(), R.id.tvSignUp);
        ShadowActivity.IntentForResult signUpRequest = waitForStartForResult(login);
        // The login screen starts sign-up with request code 9, and the sign-up screen later
        // finishes with result code 9 as well.
        assertEquals(9, signUpRequest.requestCode);
        SignUpActivity signUp = startFrom(SignUpActivity.class, signUpRequest.intent);
        View root = signUp.getWindow().getDecorView();

        type(root, R.id.etUsername, name);
        type(root, R.id.etEmail, email);
        type(root, R.id.etPassword, PASSWORD);
        type(root, R.id.edt_mobileNumber, "5550100");

        // The avatar tap opens a choice dialog. The pick intent it leads to is only recorded, so
        // the test answers it itself with a file Uri from pictureFile.
        click(root, R.id.ivAvatar);
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Gallery
        ShadowActivity.IntentForResult pick = waitForStartForResult(signUp);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(1, pick.requestCode);
        shadowOf(signUp).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(pictureFile("gallery.png"))));
        // After the picked picture arrives, the activity makes a second request for the crop
        // screen. cropAndReturn answers it, and the avatar view must then hold a drawable.
        cropAndReturn(signUp, waitForStartForResult(signUp));
        assertNotNull(((ImageView) root.findViewById(R.id.ivAvatar)).getDrawable());

        assertTrue(root.findViewById(R.id.btRegister).isEnabled());
        click(root, R.id.btRegister);
        waitUntil(signUp::isFinishing);
        // The sign-up screen finishes with result code 9, not RESULT_OK; the final returnResult
        // shows LoginActivity turning it into RESULT_OK.
        assertEquals(9, shadowOf(signUp).getResultCode());

        // Sign-up leaves the new user as the current user, with the e-mail as its username.
        String userId = ParseUser.getCurrentUser().getObjectId();
        assertEquals(email, ParseUser.getCurrentUser().getUsername());
        UserProfile profile = inBackground(() -> UserProfile.getQuery().whereEqualTo("userId", userId).getFirst());
        assertEquals(name, profile.getDisplayName());
        assertEquals(email, profile.getEmailAddress());
        assertEquals("5550100", profile.getPhoneNumber());
        // No country was chosen, so the home country must be the hongkong string.
        assertEquals(string(R.string.hongkong), profile.getHomeCountry());
        assertNotNull(profile.getProfilePicture());
        // The preference row may not exist yet when sign-up finishes, so the test polls the server
        // until one appears before reading it.
        waitUntil(() -> !inBackground(() -> UserPreference.getQuery().whereEqualTo("userId", userId).find()).isEmpty());
        List<UserPreference> preferences = inBackground(() -> UserPreference.getQuery().whereEqualTo("userId", userId).find());
        // A new account's defaults: 10 helpers per want and the English language.
        assertEquals(10, preferences.get(0).getMaxHelperPerWant());
        assertEquals(string(R.string.english), preferences.get(0).getLanguage());
        // The Preference page reads these defaults from MyPrefs.
        SharedPreferences myPrefs = RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        // Each key must be present; the null and -1 defaults would fail the match.
        assertEquals(string(R.string.uncategorised), myPrefs.getString("categoryKey", null));
        assertEquals(string(R.string.no_preference), myPrefs.getString("shipingmethodKey", null));
        assertEquals(string(R.string.hongkong), myPrefs.getString("shiptoKey_country", null));
        assertEquals(10, myPrefs.getInt("maxhelperKey", -1));

        HMBPref pref = HMBApplication.getInstance().getHMBPref();
        assertEquals(userId, pref.getObjectIdUser());
        assertEquals(name, pref.getDisplayNameUser());
        // HMBPref keeps the uploaded picture's URL rather than the local file.
        assertEquals(profile.getProfilePicture().getUrl(), pref.getProfilePictureUser());
        // What the Me tab's change-password check rests on: an e-mail account and its password.
        assertEquals(1, pref.getAccountTypeUser());
        assertEquals(Utils.getMd5Hash(PASSWORD), pref.getPassword());

        // Handing the sign-up result back makes LoginActivity finish with RESULT_OK.
        returnResult(login, signUpRequest, signUp);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void signUpChecksTheFieldsAndATakenEmail() throws Exception {
        // An account is made first so its e-mail is already taken on the server.
        String takenEmail = uniqueEmail("taken");
        signUpAccount(unique("Taken"), takenEmail);
        inBackground(() -> {
            ParseUser.logOut();
            return null;
        });
        // Started on its own, so the intent carries no isFromFacebook or isFromTwitter extra.
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        View root = signUp.getWindow().getDecorView();
        View register = root.findViewById(R.id.btRegister);

        // The button stays disabled until name, e-mail and password all have text. The address
        // does not need to be valid for the button to enable.
        assertFalse(register.isEnabled());
        type(root, R.id.etUsername, "Someone");
        type(root, R.id.etEmail, "someone@example");
        assertFalse(register.isEnabled());
        type(root, R.id.etPassword, "12345");
        assertTrue(register.isEnabled());

        // someone@example lacks a top-level domain, so it is refused with the invalid-address
        // popup, read at once with no wait.
        register.performClick();
        assertEquals(string(R.string.title_error_invalid_email_address), popupTitle());

        type(root, R.id.etEmail, uniqueEmail("someone"));
        // With a valid address, the five-character password is then refused as too short, also
        // shown at once.
        register.performClick();
        assertEquals(string(R.string.title_error_password_is_too_short), popupTitle());

        // With valid fields and a taken e-mail, the server refuses: the signup_fail alert appears,
        // the screen stays open and HMBPref stores no user.
        type(root, R.id.etEmail, takenEmail);
        type(root, R.id.etPassword, PASSWORD);
        register.performClick();
        waitForAlert(string(R.string.signup_fail));
        assertFalse(signUp.isFinishing());
        assertEquals("", HMBApplication.getInstance().getHMBPref().getObjectIdUser());
    }

    /** The title of the error popup (layout_popup_discover) last shown. */
    private static String popupTitle() {
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(popup.isShowing());
        String title = ((TextView) popup.findViewById(R.id.tvTitlePopup)).getText().toString();
        // Dismissed so a later getLatestAlertDialog check cannot pass on this same dialog.
        popup.dismiss();
        return title;
    }
}
