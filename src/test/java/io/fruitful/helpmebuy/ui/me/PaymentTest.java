/*
 * Drives the Me tab's payment page in Robolectric as a new logged-in user, following the receiving
 * e-mail account from its empty state through add, edit and a later revisit. openPayment reaches
 * the page through the Me tab, and enterAccount fills and confirms the account dialog.
 * waitForReceivingEmail then holds the test until the app's preferences carry the new address, and
 * only after that reads the stored profile back. The first test also follows the sign-up link and
 * the selling-fees screen; the second shows that a refused address brings an error popup and
 * stores nothing.
 */
package io.fruitful.helpmebuy.ui.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.UserProfile;
import io.fruitful.helpmebuy.ui.MainActivity;
import io.fruitful.helpmebuy.ui.account.AccountTestBase;
import io.fruitful.helpmebuy.ui.me.payment.PaymentFragment;
import io.fruitful.helpmebuy.ui.me.payment.SellingFeesActivity;

public class PaymentTest extends AccountTestBase {

    /**
     * Taps the Payment row on the Me tab and returns the root view of the PaymentFragment once
     * that page is current. Later view lookups go through this root, so after leaving the page it
     * must be called again to get the new fragment's views.
     */
    private static View openPayment(MainActivity main) throws Exception {
        click(openMeTab(main).getView(), R.id.lnPayment);
        return waitForPage(main, PaymentFragment.class).getView();
    }

    /** Opens the add/edit dialog with a tap on the view, types the address and taps Done. */
    private static void enterAccount(View root, int tapId, String email) {
        click(root, tapId);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checking that the dialog is showing proves the tap opened a new dialog, so the lookups
        // below do not reach into an older, dismissed one.
        assertTrue(dialog.isShowing());
        ((TextView) dialog.findViewById(R.id.etEmail)).setText(email);
        dialog.findViewById(R.id.tvDoneAdd).performClick();
        // Done closes the dialog even when the address is refused, so the invalid-email test can
        // read its error popup as the newest alert.
        assertFalse(dialog.isShowing());
    }

    /** Waits until the save went through (HMBPref takes the address then) and checks the profile. */
    private static void waitForReceivingEmail(String userId, String email) throws Exception {
        // Polling the local preference gives the save time to finish; the profile is then fetched
        // through inBackground, matched by userId, to show the server copy changed as well.
        waitUntil(() -> email.equals(HMBApplication.getInstance().getHMBPref().getReceivingEmailUser()));
        assertEquals(email, inBackground(() ->
                UserProfile.getQuery().whereEqualTo("userId", userId).getFirst().getReceivingEmail()));
    }

    @Test
    public void paymentAddsAndEditsTheReceivingEmailAndLinksToPayPalAndFees() throws Exception {
        // A new user has no receiving e-mail, so the page opens empty: the add title and the
        // no-accounts block are shown and the accounts block is gone.
        String me = newLoggedInUser(unique("Payment")).getObjectId();
        MainActivity main = startMain();
        View root = openPayment(main);
        assertEquals(View.VISIBLE, root.findViewById(R.id.tvTitleAddAccount).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.rlNoAccounts).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.rlAccounts).getVisibility());

        // The sign-up link must start an ACTION_VIEW intent for the provider's get-started page,
        // not an in-app screen.
        clickLink(root, R.id.tvSignUpPaymentFragment);
        Intent paypal = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, paypal.getAction());
        assertEquals("https://www.paypal.com/vn/webapps/mpp/get-started", paypal.getDataString());

        // Robolectric only records the started intent, so the fees activity is built by hand from
        // it, and its back button must finish it.
        click(root, R.id.btnSellingFees);
        Intent fees = shadowOf(main).getNextStartedActivity();
        assertEquals(SellingFeesActivity.class.getName(), fees.getComponent().getClassName());
        SellingFeesActivity feesScreen = startFrom(SellingFeesActivity.class, fees);
        click(feesScreen.getWindow().getDecorView(), R.id.btnBackSellingFees);
        assertTrue(feesScreen.isFinishing());

        String email = uniqueEmail("paypal");
        enterAccount(root, R.id.tvTitleAddAccount, email);
        waitForReceivingEmail(me, email);
        // Once added, the layout flips: the account row shows the address and the add title hides.
        assertEquals(email, ((TextView) root.findViewById(R.id.tvAccount)).getText().toString());
        assertEquals(View.VISIBLE, root.findViewById(R.id.rlAccounts).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.tvTitleAddAccount).getVisibility());

        String changed = uniqueEmail("paypal2");
        // Tapping the account row reopens the dialog filled with the current address; Cancel
        // closes it unsaved before the real edit through the same row.
        click(root, R.id.rlAccounts);
        assertEquals(email, ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.etEmail))
                .getText().toString());
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tvCancelAdd).performClick();
        enterAccount(root, R.id.rlAccounts, changed);
        waitForReceivingEmail(me, changed);

        // Coming back, the page shows the stored account.
        click(actionBar(main), R.id.ibArrowBack);
        waitForPage(main, MeFragment.class);
        View again = openPayment(main);
        assertEquals(changed, ((TextView) again.findViewById(R.id.tvAccount)).getText().toString());
        assertEquals(View.VISIBLE, again.findViewById(R.id.rlAccounts).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.tvTitleAddAccount).getVisibility());
    }

    @Test
    public void paymentRefusesAnInvalidEmail() throws Exception {
        newLoggedInUser(unique("Payment rules"));
        MainActivity main = startMain();
        View root = openPayment(main);
        // A refused address shows content_error_email in the popup, leaves the receiving-e-mail
        // preference empty and keeps the add title visible.
        enterAccount(root, R.id.tvTitleAddAccount, "paypal@nowhere");
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.content_error_email),
                ((TextView) popup.findViewById(R.id.tvContentPopup)).getText().toString());
        assertEquals("", HMBApplication.getInstance().getHMBPref().getReceivingEmailUser());
        assertEquals(View.VISIBLE, root.findViewById(R.id.tvTitleAddAccount).getVisibility());
    }
}
