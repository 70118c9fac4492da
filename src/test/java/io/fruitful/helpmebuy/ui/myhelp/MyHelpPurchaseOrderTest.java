/*
 * Robolectric tests of the helper's purchase order page in My Help. The first test builds a help
 * at status 3 with a two-item order. It opens the chat from the help's row and then the order from
 * the chat's deal header. It then checks the page's fields, the PayPal link, the e-mailed HTML
 * order and the accept flow with its receiving e-mail. The second test builds one ordered help per
 * status and puts each order page straight onto page 2. There it checks which action buttons show,
 * taps one and expects a given status and subrecord and a return to the chat. Every button check
 * goes through buttons(), which reports the buttons in the fixed order of BUTTONS.
 */
package io.fruitful.helpmebuy.ui.myhelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.Help;
import io.fruitful.helpmebuy.model.PurchaseOrder;
import io.fruitful.helpmebuy.ui.myhelp.chat.MyHelpChatFragment;
import io.fruitful.helpmebuy.ui.myhelp.placeorder.DetailPurchaseOderMyHelpFragment;
import io.fruitful.helpmebuy.ui.mywant.chat.DealFixture;
import io.fruitful.helpmebuy.ui.mywant.paypal.PaypalLoginActivity;

/** The purchase order as the helper sees it, from the chat's deal header. */
public class MyHelpPurchaseOrderTest extends MyHelpFixture {
    /**
     * Every action button the order page can show, in the order buttons() reports them. Each id
     * must exist in the page's layout, since buttons() calls isShown on whatever findViewById
     * returns.
     */
    private static final List<Integer> BUTTONS = Arrays.asList(R.id.btnAccept_detailMyHelp, R.id.btnReject_detailMyHelp,
            R.id.btnCancelDeal_layoutDetailMyHelp, R.id.btnMarkAsDeliveringDeal_layoutDetailMyHelp,
            R.id.btnInform_layoutDetailMyHelp, R.id.btnAcceptRefund_detailMyHelp, R.id.btnRejectRefund_detailMyHelp);

    @Test
    public void purchaseOrderShowsItsFieldsLinksToPaypalMailsTheOrderAndIsAccepted() throws Exception {
        // At help status 3 the page shows Accept and Reject. The receiver e-mail is set to the
        // helper's so the mailed order's recipient can be checked against it; accepting replaces
        // it later in the test.
        wanterWantAndHelper(unique("Rice cooker"));
        Help help = help(3);
        PurchaseOrder order = purchaseOrder(help, "Rice cooker", "Annulled steamer basket");
        order.setReceiverEmail(helper.getEmail());
        order.save();
        verifyEmail(helper);
        startApp();
        openChatFromRow(help);

        View page = openOrder();
        assertEquals(activity.getString(R.string.purchase_order_request), text(actionBar(), R.id.tvTitle));
        assertEquals(helperName, text(page, R.id.tvAccountNameOne_detailMyHelp));
        assertEquals(wanterProfile.getDisplayName(), text(page, R.id.tvAccountNameTwo_detailMyHelp));
        assertEquals("1 Harbour Road, Hong Kong", text(page, R.id.tvAddressTwo_detailMyHelp));
        assertEquals("Gift wrap please", text(page, R.id.tvDescription_detailMyHelp));
        assertEquals(activity.getString(R.string.chat_records_not_included), text(page, R.id.tvChatRecord_detailMyHelp));
        // The totals as the page formats them: 20.0 + 5.0 + 1.0 gives the 26.0 total.
        assertEquals("USD 20.0", text(page, R.id.tvSubTotal));
        assertEquals("USD 5.0", text(page, R.id.tvShippingFee));
        assertEquals("USD 1.0", text(page, R.id.tvServiceFee));
        assertEquals("USD 26.0", text(page, R.id.tvTotal));
        assertEquals("PO-" + order.getObjectId(), text(page, R.id.tvPoNumber_detailMyHelp));
        // Only the shape is checked: any label ending in ": " followed by yyyy-MM-dd HH:mm:ss. The
        // test therefore holds in any time zone and at any clock.
        assertTrue(text(page, R.id.tvTimeOfOrder).matches(".*: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        ListView items = (ListView) page.findViewById(R.id.lvDetailMyHelp);
        assertEquals(2, items.getAdapter().getCount());
        // The row is drawn with a null convertView; its quantity 2 × unit price 5.0 gives the 10.0
        // amount.
        View first = items.getAdapter().getView(0, null, items);
        assertEquals("Rice cooker", text(first, R.id.tvProductName_purchaseOderItem));
        assertEquals("2", text(first, R.id.tvQty_purchaseOderItem));
        assertEquals("5.0", text(first, R.id.tvUnitPrice_purchaseOderItem));
        assertEquals("10.0", text(first, R.id.tvAmount_purchaseOderItem));
        // buttons() keeps the order of BUTTONS, so the expected list is written in that order.
        assertEquals(Arrays.asList(R.id.btnAccept_detailMyHelp, R.id.btnReject_detailMyHelp), buttons(page));

        // The PayPal log-in link.
        TextView paypal = (TextView) page.findViewById(R.id.tvLoginPaypal);
        Spanned link = (Spanned) paypal.getText();
        // performClick on the TextView would not run a span's handler, so the first
        // ClickableSpan's onClick is called directly with the view.
        link.getSpans(0, link.length(), ClickableSpan.class)[0].onClick(paypal);
        assertEquals(new ComponentName(activity, PaypalLoginActivity.class),
                shadowOf(activity).getNextStartedActivity().getComponent());

        // E-mail the order.
        actionBar().findViewById(R.id.ibShare).performClick();
        idle();
        // The share dialog is looked up by the tag the page shows it under.
        DialogFragment share = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DetailMyHelpFragment");
        share.getDialog().findViewById(R.id.lnEmailPurchaseOrder).performClick();
        // The chooser is not started within the click, so the test waits for a recorded start
        // before taking it.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("text/html", mail.getType());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("Rice cooker"));
        assertEquals(Arrays.asList(helper.getEmail()), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The \A delimiter matches only at the start of input, so next() returns the whole
        // attachment. The second item's name must appear in a table cell of that HTML.
        assertTrue(new Scanner(activity.getContentResolver().openInputStream(attachment), "UTF-8").useDelimiter("\\A").next()
                .contains("<td>Annulled steamer basket</td>"));
        share.dismiss();
        idle();

        // Accept, with the PayPal receiving e-mail; then back to the chat.
        String receiving = unique("seller").replace(' ', '_') + "@example.com";
        page.findViewById(R.id.btnAccept_detailMyHelp).performClick();
        Dialog account = waitForDialogWith(R.id.etEmail);
        ((EditText) account.findViewById(R.id.etEmail)).setText(receiving);
        ((EditText) account.findViewById(R.id.etEmailConfirm)).setText(receiving);
        // The same address goes into both fields before Done is tapped.
        account.findViewById(R.id.tvDoneAdd).performClick();
        // Acceptance is checked on the backend: the help's status must reach 4 and the order must
        // get an accepted date, and both are polled.
        waitUntil(() -> DealFixture.serverHelp(help).optInt("status") == 4);
        waitUntil(() -> PurchaseOrder.getQuery().get(order.getObjectId()).getAcceptedDate() != null);
        // The receiver e-mail, set to the helper's before the app started, is now the typed
        // address.
        assertEquals(receiving, PurchaseOrder.getQuery().get(order.getObjectId()).getReceiverEmail());
        assertStatusMessage(help, 4, 0);
        waitForPage2(MyHelpChatFragment.class);
    }

    @Test
    public void purchaseOrderButtonsFollowTheStatusAndEachOneChangesIt() throws Exception {
        wanterWantAndHelper(unique("Tent"));
        // One help per path. Two are at status 7 because accepting and rejecting a refund each
        // move their help to another status.
        Help reject = orderedHelp(3);
        Help cancel = orderedHelp(4);
        Help ship = orderedHelp(5);
        Help inform = orderedHelp(6);
        Help refund = orderedHelp(7);
        Help refuse = orderedHelp(7);
        startApp();
        openMyHelp();

        // Reject asks for confirmation in an alert dialog. Its positive button is pressed before
        // status 2 and subrecord 1 are checked.
        openOrder(reject, R.id.btnAccept_detailMyHelp, R.id.btnReject_detailMyHelp);
        tap(R.id.btnReject_detailMyHelp);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        changed(reject, 2, 1);

        openOrder(cancel, R.id.btnCancelDeal_layoutDetailMyHelp);
        changed(cancel, R.id.btnCancelDeal_layoutDetailMyHelp, 2, 2);
        openOrder(ship, R.id.btnMarkAsDeliveringDeal_layoutDetailMyHelp);
        changed(ship, R.id.btnMarkAsDeliveringDeal_layoutDetailMyHelp, 6, 0);
        openOrder(inform, R.id.btnInform_layoutDetailMyHelp);
        changed(inform, R.id.btnInform_layoutDetailMyHelp, 11, 0);
        openOrder(refund, R.id.btnAcceptRefund_detailMyHelp, R.id.btnRejectRefund_detailMyHelp);
        // At status 7 the page also shows the accept-refund pane.
        assertTrue(shown(page2(), R.id.lnContentAcceptRefund));
        changed(refund, R.id.btnAcceptRefund_detailMyHelp, 8, 0);
        openOrder(refuse, R.id.btnAcceptRefund_detailMyHelp, R.id.btnRejectRefund_detailMyHelp);
        // Rejecting the refund expects status 5, the value orderedHelp stores as the pre-refund
        // status.
        changed(refuse, R.id.btnRejectRefund_detailMyHelp, 5, 3);
    }

    /** A help of this status with an order (made before the app runs: see MyHelpFixture.help). */
    private Help orderedHelp(int status) throws Exception {
        // The help and order are saved before startApp, so the app finds them on the backend when
        // it starts; the order's item is named Tent.
        Help help = help(status);
        help.setPreRefundStatus(5);
        help.save();
        purchaseOrder(help, "Tent");
        return help;
    }

    /** Opens the help's order page, as the chat's deal header does, and checks its buttons. */
    private void openOrder(Help help, Integer... shownButtons) throws Exception {
        // The help is handed over through HMBApplication before the order fragment is created.
        // Page 2 then switches to the order directly, without going through the chat.
        HMBApplication.setHelpMyHelp(help);
        activity.onSwitchToPage(DetailPurchaseOderMyHelpFragment.newInstance(), 2);
        // The status in the assertion message names the failing case.
        assertEquals("status " + help.getHelpStatus(), Arrays.asList(shownButtons), buttons(orderPage()));
    }

    /**
     * Taps the button, then makes the same checks as the confirmed reject.
     */
    private void changed(Help help, int button, int status, int subrecord) throws Exception {
        tap(button);
        changed(help, status, subrecord);
    }

    /** The change is saved and sent, and the page goes back to the chat. */
    private void changed(Help help, int status, int subrecord) throws Exception {
        // The checks run in this order: the status message, then the help's status read fresh from
        // the backend, then page 2 returning to the chat.
        assertStatusMessage(help, status, subrecord);
        assertEquals(status, Help.getQuery().get(help.getObjectId()).getHelpStatus());
        waitForPage2(MyHelpChatFragment.class);
    }

    private void tap(int button) {
        // Idling runs the work the click posts to the main looper before anything is checked.
        page2().findViewById(button).performClick();
        idle();
    }

    private View page2() {
        return page(2).getView();
    }

    /** Taps the chat's deal header and waits for the order's items. */
    private View openOrder() throws Exception {
        page2().findViewById(R.id.lnStatusOrder).performClick();
        return orderPage();
    }

    private View orderPage() throws Exception {
        // Waits for the order fragment on page 2, then for its list's adapter, which appears once
        // the order's items are loaded. The view is returned only after both.
        DetailPurchaseOderMyHelpFragment order = waitForPage2(DetailPurchaseOderMyHelpFragment.class);
        ListView items = (ListView) order.getView().findViewById(R.id.lvDetailMyHelp);
        waitUntil(() -> items.getAdapter() != null);
        return order.getView();
    }

    private static List<Integer> buttons(View page) {
        // Collects the ids whose view and all its ancestors are visible, as isShown checks, in
        // BUTTONS order. The list is empty when none show.
        List<Integer> shownButtons = new java.util.ArrayList<Integer>();
        for (int id : BUTTONS) {
            View button = page.findViewById(id);
            if (button.isShown()) {
                shownButtons.add(id);
            }
        }
        return shownButtons;
    }
}
