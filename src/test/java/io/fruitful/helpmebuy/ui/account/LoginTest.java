/*
 * Covers e-mail login through LoginActivity, against a real backend account made by signUpAccount.
 * The first test seeds the account's UserPreference row and logs in from the Me tab. It then
 * checks that login copies the user's fields into HMBPref and the preference values into the
 * MyPrefs shared preferences, and subscribes the installation to a per-user push channel. It also
 * checks that handing the result back to MainActivity switches the Me tab to the logged-in view
 * and rebuilds the feed page. The second test covers the local field checks and a wrong-password
 * failure, which must leave the stored user empty.
 */
package io.fruitful.helpmebuy.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.UserPreference;
import io.fruitful.helpmebuy.prefs.HMBPref;
import io.fruitful.helpmebuy.ui.BaseSherlockFragment;
import io.fruitful.helpmebuy.ui.MainActivity;
import io.fruitful.helpmebuy.ui.login.LoginActivity;
import io.fruitful.helpmebuy.utils.Utils;

public class LoginTest extends AccountTestBase {

    @Test
    public void emailLogInFromTheMeTabFillsThePrefsSubscribesAndShowsTheUser() throws Exception {
        String name = unique("Login");
        String email = uniqueEmail("login");
        final ParseUser account = signUpAccount(name, email);
        inBackground(() -> {
            // The test relies on the account already having a UserPreference row keyed by its
            // objectId, since getFirst would throw otherwise. The row is edited to non-default
            // values so the login has something distinct to copy down.
            UserPreference preference = UserPreference.getQuery().whereEqualTo("userId", account.getObjectId()).getFirst();
            preference.setCategory("Books");
            preference.setShipTo("Japan");
            preference.setExtraInfo("Shibuya");
            preference.setMaxHelperPerWant(7);
            preference.setMinHelperRating(2);
            preference.save();
            // Logging out after the save makes the UI login below start from no current user.
            ParseUser.logOut();
            return null;
        });

        MainActivity main = startMain();
        LoginActivity login = openLogin(main);
        type(login.getWindow().getDecorView(), R.id.etEmailAddress, email);
        type(login.getWindow().getDecorView(), R.id.etPassword, PASSWORD);
        click(login.getWindow().getDecorView(), R.id.btLogin);
        // Login completes asynchronously, so the test waits for the screen to finish before
        // reading any state.
        waitUntil(login::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        HMBPref pref = HMBApplication.getInstance().getHMBPref();
        assertEquals(account.getObjectId(), pref.getObjectIdUser());
        assertEquals(name, pref.getDisplayNameUser());
        assertEquals(email, pref.getEmailAddressUser());
        assertEquals(1, pref.getAccountTypeUser());
        // The stored password is compared as Utils.getMd5Hash of PASSWORD, not as plain text.
        assertEquals(Utils.getMd5Hash(PASSWORD), pref.getPassword());
        assertEquals(7, pref.getMaxHelperPerWant());
        // Preference values land in two places: HMBPref holds max helpers, and the separate
        // MyPrefs file holds each value under its own key, with ship-to split into country and
        // extra info.
        SharedPreferences myPrefs = RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        assertEquals("Books", myPrefs.getString("categoryKey", null));
        assertEquals("Japan", myPrefs.getString("shiptoKey_country", null));
        assertEquals("Shibuya", myPrefs.getString("shiptoKey_extraInfo", null));
        // The -1 and null defaults make a missing key fail the comparison instead of matching by
        // chance.
        assertEquals(7, myPrefs.getInt("maxhelperKey", -1));
        assertEquals(2, myPrefs.getInt("minhelperKey", -1));
        // Channel subscription finishes later, so the test polls. The channels list may still be
        // null before the first subscription, and the expected channel is CHANNEL_ followed by the
        // user's objectId.
        waitUntil(() -> {
            List<String> channels = ParseInstallation.getCurrentInstallation().getList("channels");
            return channels != null && channels.contains("CHANNEL_" + account.getObjectId());
        });

        // The result goes back to the Me tab, which now shows the user; the feed reloads for them.
        BaseSherlockFragment feedBefore = page(main, 0);
        // Robolectric does not deliver results by itself; receiveResult feeds the login's request
        // intent, result code and result intent into MainActivity.
        shadowOf(main).receiveResult(login.getIntent(), shadowOf(login).getResultCode(),
                shadowOf(login).getResultIntent());
        View me = page(main, 3).getView();
        waitUntil(() -> me.findViewById(R.id.lnLoggedIn).getVisibility() == View.VISIBLE);
        assertEquals(name, ((TextView) me.findViewById(R.id.tvUsername)).getText().toString());
        assertEquals(View.GONE, me.findViewById(R.id.btLoginNow).getVisibility());
        // The feed counts as reloaded once page 0 is a different fragment whose view has been
        // created.
        waitUntil(() -> page(main, 0) != feedBefore && page(main, 0).getView() != null);
    }

    @Test
    public void logInChecksTheFieldsAndAWrongPasswordFails() throws Exception {
        String email = uniqueEmail("wrongpw");
        signUpAccount(unique("Wrong password"), email);
        inBackground(() -> {
            ParseUser.logOut();
            return null;
        });
        // Built directly, without MainActivity, because this test needs only the login screen's
        // own behaviour.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View root = login.getWindow().getDecorView();

        // Both fields are bad here: a malformed address and a password the form rejects. Both
        // notice icons show and no alert is raised, so these checks run without any server call.
        type(root, R.id.etEmailAddress, "not-an-email");
        type(root, R.id.etPassword, "12345");
        click(root, R.id.btLogin);
        assertEquals(View.VISIBLE, root.findViewById(R.id.ivNotiEmail).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.ivNotiPassword).getVisibility());
        assertNull(alertMessage());

        // Valid-looking fields clear both notice icons. The wrong password then fails on the
        // server, and the login_fail alert appears only after a wait.
        type(root, R.id.etEmailAddress, email);
        type(root, R.id.etPassword, "wrongpassword");
        click(root, R.id.btLogin);
        assertEquals(View.GONE, root.findViewById(R.id.ivNotiEmail).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.ivNotiPassword).getVisibility());
        waitForAlert(string(R.string.login_fail));
        assertFalse(login.isFinishing());
        // An empty object id in HMBPref means no user was stored by the failed attempt.
        assertEquals("", HMBApplication.getInstance().getHMBPref().getObjectIdUser());
    }
}
