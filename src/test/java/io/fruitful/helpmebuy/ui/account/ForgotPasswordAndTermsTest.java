/*
 * Drives the forgot-password screen and the terms-and-conditions links through Robolectric,
 * checking which activity each button starts. The forgot-password test first makes a real account
 * with signUpAccount, logs it out and reaches ForgotPasswordActivity from the login screen. It
 * checks that a malformed address is refused with a popup at once, and that a valid address ends
 * in a confirmation dialog and a recorded reset mail. The terms test walks from the Me tab, the
 * login screen and the sign-up screen in turn, and each is expected to start
 * TermAndConditionActivity.
 */
package io.fruitful.helpmebuy.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseUser;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.ui.BaseSherlockFragment;
import io.fruitful.helpmebuy.ui.MainActivity;
import io.fruitful.helpmebuy.ui.TermAndConditionActivity;
import io.fruitful.helpmebuy.ui.forgotpassword.ForgotPasswordActivity;
import io.fruitful.helpmebuy.ui.login.LoginActivity;
import io.fruitful.helpmebuy.ui.signup.SignUpActivity;

public class ForgotPasswordAndTermsTest extends AccountTestBase {

    @Test
    public void forgotPasswordChecksTheEmailAndConfirmsTheResetRequest() throws Exception {
        String email = uniqueEmail("forgot");
        signUpAccount(unique("Forgot"), email);
        // Logs the new account out so the reset request starts with no current user.
        inBackground(() -> {
            ParseUser.logOut();
            return null;
        });
        LoginActivity login = openLogin(startMain());
        click(login.getWindow().getDecorView(), R.id.ibForgotPassword);
        // Robolectric records started activities instead of running them, so the intent is read
        // back here and the screen is built from it with startFrom.
        Intent started = shadowOf(login).getNextStartedActivity();
        assertEquals(ForgotPasswordActivity.class.getName(), started.getComponent().getClassName());
        ForgotPasswordActivity forgot = startFrom(ForgotPasswordActivity.class, started);
        View root = forgot.getWindow().getDecorView();

        // An address with no @ fails the local check, so the error popup is there at once with no
        // wait. It is dismissed so the later wait can tell a new dialog from this one.
        type(root, R.id.etEmail, "not an email");
        click(root, R.id.ibSendEmail);
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.title_error_invalid_email_address),
                ((TextView) popup.findViewById(R.id.tvTitlePopup)).getText().toString());
        popup.dismiss();

        type(root, R.id.etEmail, email);
        click(root, R.id.ibSendEmail);
        // The valid address goes to the server, so the confirmation arrives later. Comparing
        // against popup keeps the stale error dialog from satisfying the wait.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != popup
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.content_email_forgot), shadowOf(confirm).getMessage().toString());
        // Once the answer is in, the loading overlay must be hidden again.
        assertEquals(View.GONE, root.findViewById(R.id.rlLoading).getVisibility());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // OK
        waitUntil(forgot::isFinishing);
        // The mails recorded for this address must include the reset message. The array's text
        // doubles as the failure message, so a miss shows what was actually sent.
        JSONArray mails = recorded("mail", "to", email);
        assertTrue(mails.toString(), mails.toString().contains("Password Reset"));
    }

    @Test
    public void termsOpenFromLogInSignUpAndTheMeTab() throws Exception {
        // One MainActivity serves both the Me tab check and the later openLogin call, so both
        // entry points share the same app state.
        MainActivity main = startMain();
        BaseSherlockFragment me = openMeTab(main);
        click(me.getView(), R.id.layoutTerms);
        assertTerms(shadowOf(main).getNextStartedActivity());

        LoginActivity login = openLogin(main);
        click(login.getWindow().getDecorView(), R.id.tvTermAndCondition);
        assertTerms(shadowOf(login).getNextStartedActivity());

        click(login.getWindow().getDecorView(), R.id.tvSignUp);
        // Sign-up is started for a result, so its intent comes from the pending start-for-result
        // rather than from getNextStartedActivity.
        SignUpActivity signUp = startFrom(SignUpActivity.class, waitForStartForResult(login).intent);
        clickLink(signUp.getWindow().getDecorView(), R.id.tvTermAndConditionSignUp);
        Intent terms = shadowOf(signUp).getNextStartedActivity();
        assertTerms(terms);

        // Only this last intent is actually launched, to show that the back button finishes the
        // terms screen.
        TermAndConditionActivity screen = startFrom(TermAndConditionActivity.class, terms);
        click(screen.getWindow().getDecorView(), R.id.btnBackTermAndCondition);
        assertTrue(screen.isFinishing());
    }

    /**
     * Compares the target class name only; extras and flags on the intent are not checked.
     */
    private static void assertTerms(Intent started) {
        assertEquals(TermAndConditionActivity.class.getName(), started.getComponent().getClassName());
    }
}
