/*
 * Drives Facebook and Twitter login through LoginActivity, setting the social user id with
 * ParseFacebookUtils.setUserId or ParseTwitterUtils.setUserId before each run. A first login with
 * a new id starts SignUpActivity for a result with a social flag. There the screen is prefilled,
 * the password field is hidden, and registering creates the account; returning that result makes
 * the login screen finish with RESULT_OK. A second login with the same id comes after logging out
 * and planting a different shipping method in MyPrefs, and it must finish straight away with the
 * account's saved values restored. The last test backs out of a social sign-up and checks that the
 * half-made server user is deleted and the login form shown again.
 */
package io.fruitful.helpmebuy.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.UserPreference;
import io.fruitful.helpmebuy.model.UserProfile;
import io.fruitful.helpmebuy.ui.login.LoginActivity;
import io.fruitful.helpmebuy.ui.signup.SignUpActivity;

public class SocialLoginTest extends AccountTestBase {

    @Test
    public void facebookNewAccountFinishesSignUpThenLogsInAgainAsFacebookAccount() throws Exception {
        // nanoTime gives an id the server has not seen, so this first login meets a new account.
        String facebookId = String.valueOf(System.nanoTime());
        ParseFacebookUtils.setUserId(facebookId);
        // The expected address is built from the same id, and the sign-up screen is expected to
        // fill it in by itself.
        String email = "facebook." + facebookId + "@example.com";

        LoginActivity login = openLogin(startMain());
        click(login.getWindow().getDecorView(), R.id.btFacebook);
        ShadowActivity.IntentForResult signUpRequest = waitForStartForResult(login);
        assertEquals(9, signUpRequest.requestCode);
        // The extra marks the request as coming from Facebook. The checks below show the screen
        // then prefills name and address, locks the address field and hides the password field.
        assertTrue(signUpRequest.intent.getBooleanExtra("isFromFacebook", false));

        SignUpActivity signUp = startFrom(SignUpActivity.class, signUpRequest.intent);
        EditText etEmail = (EditText) signUp.findViewById(R.id.etEmail);
        // The address arrives later, so the test polls the field before checking it.
        waitUntil(() -> email.equals(etEmail.getText().toString()));
        assertEquals("Facebook User", ((TextView) signUp.findViewById(R.id.etUsername)).getText().toString());
        assertFalse(etEmail.isEnabled());
        assertEquals(View.GONE, signUp.findViewById(R.id.lLPasswordField).getVisibility());
        // No password is typed; registering succeeds without one on this path.
        click(signUp.getWindow().getDecorView(), R.id.btRegister);
        waitUntil(signUp::isFinishing);
        assertEquals(9, shadowOf(signUp).getResultCode());

        returnResult(login, signUpRequest, signUp);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        String userId = ParseUser.getCurrentUser().getObjectId();
        assertEquals(userId, HMBApplication.getInstance().getHMBPref().getObjectIdUser());
        // This Facebook flow stores account type 2, where the e-mail tests expect 1 and the
        // Twitter test expects 3.
        assertEquals(2, HMBApplication.getInstance().getHMBPref().getAccountTypeUser());
        UserProfile profile = inBackground(() -> UserProfile.getQuery().whereEqualTo("userId", userId).getFirst());
        assertEquals("Facebook User", profile.getDisplayName());
        assertEquals(email, profile.getEmailAddress());
        // The profile's link is the Facebook URL prefix followed by the Facebook id.
        assertEquals("https://www.facebook.com/" + facebookId, profile.getFacebookLink());

        // Next time the same Facebook account logs straight in, with its saved preferences in
        // place of those the phone's previous user left.
        inBackground(() -> {
            HMBApplication.logoutAccountUser();
            return null;
        });
        // Puts Sea Freight on the server and Air Mail in MyPrefs; only the server value may
        // survive the login.
        savedShippingMethodAndLeftover(userId, "Sea Freight");
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(again.getWindow().getDecorView(), R.id.btFacebook);
        waitUntil(again::isFinishing);
        // No start-for-result means the known account skipped the sign-up screen.
        assertNull(shadowOf(again).getNextStartedActivityForResult());
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertEquals(userId, HMBApplication.getInstance().getHMBPref().getObjectIdUser());
        assertEquals(2, HMBApplication.getInstance().getHMBPref().getAccountTypeUser());
        assertEquals("Facebook User", HMBApplication.getInstance().getHMBPref().getDisplayNameUser());
        assertEquals("Sea Freight", myPrefs().getString("shipingmethodKey", null));
    }

    @Test
    public void twitterNewAccountFinishesSignUpThenLogsInAgainAsTwitterAccount() throws Exception {
        String twitterId = String.valueOf(System.nanoTime());
        ParseTwitterUtils.setUserId(twitterId);
        // Here the test types an address itself instead of waiting for a prefilled one, as the
        // Facebook case does.
        String email = uniqueEmail("twitter");

        LoginActivity login = openLogin(startMain());
        click(login.getWindow().getDecorView(), R.id.btTwitter);
        ShadowActivity.IntentForResult signUpRequest = waitForStartForResult(login);
        assertTrue(signUpRequest.intent.getBooleanExtra("isFromTwitter", false));

        SignUpActivity signUp = startFrom(SignUpActivity.class, signUpRequest.intent);
        // The prefilled display name is twitter_user_ followed by the Twitter id.
        assertEquals("twitter_user_" + twitterId,
                ((TextView) signUp.findViewById(R.id.etUsername)).getText().toString());
        assertEquals(View.GONE, signUp.findViewById(R.id.lLPasswordField).getVisibility());
        type(signUp.getWindow().getDecorView(), R.id.etEmail, email);
        click(signUp.getWindow().getDecorView(), R.id.btRegister);
        waitUntil(signUp::isFinishing);

        returnResult(login, signUpRequest, signUp);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        String userId = ParseUser.getCurrentUser().getObjectId();
        // The Twitter flow stores account type 3, and the typed address becomes the stored e-mail.
        assertEquals(3, HMBApplication.getInstance().getHMBPref().getAccountTypeUser());
        assertEquals(email, HMBApplication.getInstance().getHMBPref().getEmailAddressUser());
        UserProfile profile = inBackground(() -> UserProfile.getQuery().whereEqualTo("userId", userId).getFirst());
        assertEquals("twitter_user_" + twitterId, profile.getDisplayName());

        inBackground(() -> {
            HMBApplication.logoutAccountUser();
            return null;
        });
        // Same leftover set-up as the Facebook test, with Express as the value saved on the
        // server.
        savedShippingMethodAndLeftover(userId, "Express");
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(again.getWindow().getDecorView(), R.id.btTwitter);
        waitUntil(again::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertEquals(userId, HMBApplication.getInstance().getHMBPref().getObjectIdUser());
        assertEquals(3, HMBApplication.getInstance().getHMBPref().getAccountTypeUser());
        // The name and e-mail the Me tab and the messages use come from the account's profile.
        assertEquals("twitter_user_" + twitterId, HMBApplication.getInstance().getHMBPref().getDisplayNameUser());
        assertEquals(email, HMBApplication.getInstance().getHMBPref().getEmailAddressUser());
        assertEquals("Express", myPrefs().getString("shipingmethodKey", null));
    }

    /** The account's saved shipping method on the server, and another user's left in MyPrefs. */
    private static void savedShippingMethodAndLeftover(String userId, String shippingMethod) throws Exception {
        // Saves the method on the server first, then overwrites shipingmethodKey in MyPrefs.
        // commit writes synchronously, so the leftover value is in place before the login screen
        // starts.
        inBackground(() -> {
            UserPreference saved = UserPreference.getQuery().whereEqualTo("userId", userId).getFirst();
            saved.setShippingMethod(shippingMethod);
            saved.save();
            return null;
        });
        myPrefs().edit().putString("shipingmethodKey", "Air Mail").commit();
    }

    private static SharedPreferences myPrefs() {
        // Opens the same file name and mode the app uses for MyPrefs, so reads here see what login
        // writes.
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
    }

    @Test
    public void backFromASocialSignUpDeletesTheHalfMadeUserAndStaysOnLogIn() throws Exception {
        // A fresh id guarantees the login goes to the sign-up screen.
        ParseFacebookUtils.setUserId(String.valueOf(System.nanoTime()));
        LoginActivity login = openLogin(startMain());
        click(login.getWindow().getDecorView(), R.id.btFacebook);
        ShadowActivity.IntentForResult signUpRequest = waitForStartForResult(login);
        SignUpActivity signUp = startFrom(SignUpActivity.class, signUpRequest.intent);
        // Opening the sign-up screen already leaves a current ParseUser with a server id; that id
        // is kept to check later that the user was deleted.
        String halfMadeId = ParseUser.getCurrentUser().getObjectId();

        click(signUp.getWindow().getDecorView(), R.id.ibArrowBack);
        assertTrue(signUp.isFinishing());
        // Deleting the user and logging out complete later, so the test waits for the current user
        // to clear.
        waitUntil(() -> ParseUser.getCurrentUser() == null);
        // Fetching the deleted id must throw. The exception is returned instead of thrown so its
        // code can be checked; a successful fetch returns null, and the check below then fails.
        ParseException gone = inBackground(() -> {
            try {
                ParseUser.getQuery().get(halfMadeId);
                return null;
            } catch (ParseException e) {
                return e;
            }
        });
        assertEquals(ParseException.OBJECT_NOT_FOUND, gone.getCode());

        // The sign-up result goes back to LoginActivity, which must show its form again, hide the
        // loading view and stay open with no stored user.
        returnResult(login, signUpRequest, signUp);
        waitUntil(() -> login.findViewById(R.id.rlLogin).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, login.findViewById(R.id.rlLoading).getVisibility());
        assertFalse(login.isFinishing());
        assertEquals("", HMBApplication.getInstance().getHMBPref().getObjectIdUser());
    }
}
