/*
 * Drives the purchase-order screen of a deal under Robolectric. Each test first seeds a help at a
 * chosen status and a saved order with items. It then opens the order from the help's chat and
 * checks the fields shown, the visible action buttons, and what each action writes back. A status
 * change is checked by waiting for the help to reach the expected status and for the chat page to
 * return. Later checks read the status messages and pushes recorded for the help. The helpers
 * order, openOrder, pay and waitForEmail wrap the seeding, the navigation, and the intents the
 * screen starts, so each test runs as seed, open, act, then wait.
 */
package io.fruitful.helpmebuy.ui.mywant.placeorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.paypal.android.MEP.PayPalActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.Help;
import io.fruitful.helpmebuy.model.ProductItem;
import io.fruitful.helpmebuy.model.PurchaseOrder;
import io.fruitful.helpmebuy.ui.mywant.chat.DealFixture;
import io.fruitful.helpmebuy.ui.mywant.chat.MyWantChatFragment;

/** The purchase order (DetailPurchaseOderFragment), paying it, e-mailing it. */
public class PurchaseOrderTest extends DealFixture {

    /**
     * Every action button the order screen can show, in the order actions() reports them. A button
     * left out of this array is never reported, so a status that showed it would still match a
     * shorter expected list.
     */
    private static final int[] ACTIONS = {R.id.tvCancelOrder, R.id.tvPay, R.id.tvAskForRefund,
            R.id.tvConfirmReceivedProduct, R.id.tvReceivedRefund};

    @Test
    public void orderShowsItsFieldsItemsAndTimeAndConfirmsTheProductArrived() throws Exception {
        wanterAndHelper();
        // Status 6 is the state in which the receipt can be confirmed. The order below is saved
        // without chat records, and each of its two items has quantity 2 at unit price 5.
        Help help = help(want, 6);
        PurchaseOrder order = order(help, false, "Camera body", "Lens cap");

        DetailPurchaseOderFragment detail = openOrder(help);
        View root = detail.getView();
        assertEquals(wanterName, text(root, R.id.tvAccountNameOne_purchaseOder));
        assertEquals(helperName, text(root, R.id.tvAccountNameTwo_purchaseOder));
        assertEquals("1-2-3 Shibuya, Tokyo", text(root, R.id.tvAddressTwo_purchaseOder));
        assertEquals("Gift wrap please", text(root, R.id.tvDescription_purchaseOder));
        // These amounts come from order(): subtotal 20, shipping 5, service 1 and total 26. The
        // screen prints each as the currency, a space and the double value, for example USD 20.0.
        assertEquals("USD 20.0", text(root, R.id.tvSubTotal));
        assertEquals("USD 5.0", text(root, R.id.tvShippingFee));
        assertEquals("USD 1.0", text(root, R.id.tvServiceFee));
        assertEquals("USD 26.0", text(root, R.id.tvTotal));
        // The PO number is built from the order's object id, so only containment in the label is
        // checked.
        assertContains(text(root, R.id.tvPoNumber_purchaseOder), order.getPONumber());
        assertEquals(string(R.string.chat_records_not_included), text(root, R.id.tvChatRecord_purchaseOder));
        // The label holds more than the date, so it is matched on the creation day formatted as
        // yyyy-MM-dd.
        assertContains(text(root, R.id.tvTimeOfOrder),
                new java.text.SimpleDateFormat("yyyy-MM-dd").format(order.getCreatedAt()));
        ListView items = (ListView) root.findViewById(R.id.lvPurchaseOder);
        // Row 1 is expected to be the second product passed to order(). Passing a null convertView
        // makes the adapter build a fresh row view.
        View lens = items.getAdapter().getView(1, null, items);
        assertEquals("Lens cap", text(lens, R.id.tvProductName_purchaseOderItem));
        assertContains(text(lens, R.id.tvQty_purchaseOderItem), "2");
        // At status 6 only the refund request and the receipt confirmation are visible.
        assertEquals(java.util.Arrays.asList(R.id.tvAskForRefund, R.id.tvConfirmReceivedProduct), actions(root));
        assertTrue(shown(actionBar(), R.id.ibShare));

        // Confirm the product arrived: the help at 11, the status message and the push; back to the chat.
        root.findViewById(R.id.tvConfirmReceivedProduct).performClick();
        // The help must be saved at 11 before the chat page is awaited.
        waitForStatus(help, 11);
        waitForChat(help);
        // Exactly one status message and one push are expected; a duplicate of either keeps this
        // condition false.
        waitUntil(() -> statusMessages(help.getObjectId()).size() == 1 && pushes(help.getObjectId()).size() == 1);
        assertEquals(11, statusMessages(help.getObjectId()).get(0).getInt("newStatus"));
    }

    @Test
    public void actionsFollowTheDealStatus() throws Exception {
        wanterAndHelper();
        Help help = help(want, 3);
        order(help, false, "Camera body");

        // Order placed: cancel (after a confirmation) or share.
        View root = openOrder(help).getView();
        // At status 3 cancel is the only action, and the share button stays visible.
        assertEquals(java.util.Arrays.asList(R.id.tvCancelOrder), actions(root));
        assertTrue(shown(actionBar(), R.id.ibShare));
        root.findViewById(R.id.tvCancelOrder).performClick();
        // The first idle lets the confirmation dialog show, and the second runs its positive
        // handler before the status wait.
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        waitForStatus(help, 2);
        waitForChat(help);
        // The cancel records 2 in the message's statusSubrecord field.
        assertEquals(2, statusMessages(help.getObjectId()).get(0).getInt("statusSubrecord"));

        // Accepted by the helper: cancel or pay, no share. PayPal's error shows its message, a cancel says so.
        helperChanges(help, 4, false);
        // The order is opened again after the helper's change, so the buttons reflect status 4.
        root = openOrder(help).getView();
        assertEquals(java.util.Arrays.asList(R.id.tvCancelOrder, R.id.tvPay), actions(root));
        assertFalse(shown(actionBar(), R.id.ibShare));
        // Each pay() call taps Pay again and returns a fresh checkout intent. Returning result
        // code 2 with an ERROR_MESSAGE extra makes the screen toast that message text.
        shadowOf(activity).receiveResult(pay(root), 2,
                new Intent().putExtra("com.paypal.android.ERROR_MESSAGE", "Card declined"));
        idle();
        assertEquals("Card declined", ShadowToast.getTextOfLatestToast());
        // A cancelled result with no data falls back to the canceled_pay string.
        shadowOf(activity).receiveResult(pay(root), Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(string(R.string.canceled_pay), ShadowToast.getTextOfLatestToast());

        // Paid through PayPal: the help at 5, back to the chat.
        PayPalActivity.setPaid(true);
        try {
            Intent checkout = pay(root);
            // The checkout activity is built from the same intent, so the result code the order
            // screen receives is the one that activity sets.
            PayPalActivity paid = Robolectric.buildActivity(PayPalActivity.class, checkout).setup().get();
            shadowOf(activity).receiveResult(checkout, shadowOf(paid).getResultCode(), null);
        } finally {
            PayPalActivity.setPaid(false);
        }
        waitForStatus(help, 5);
        waitForChat(help);

        // Paid: ask for a refund, which keeps the status it came from.
        root = openOrder(help).getView();
        assertEquals(java.util.Arrays.asList(R.id.tvAskForRefund), actions(root));
        root.findViewById(R.id.tvAskForRefund).performClick();
        // waitForStatus gives back the help as saved at 7. Its pre-refund status must be 5, the
        // status the refund was asked from.
        assertEquals(5, waitForStatus(help, 7).getPreRefundStatus());
        waitForChat(help);

        // Refund accepted by the helper: confirm it was received.
        helperChanges(help, 8, false);
        root = openOrder(help).getView();
        // At status 8 the only action is confirming that the refund was received.
        assertEquals(java.util.Arrays.asList(R.id.tvReceivedRefund), actions(root));
        root.findViewById(R.id.tvReceivedRefund).performClick();
        waitForStatus(help, 10);
        waitForChat(help);
    }

    @Test
    public void refundStepsThatCannotBeSavedSayWhatFailed() throws Exception {
        wanterAndHelper();
        // There are two deals: one paid at 5 on the fixture's want, and one at 8 on a second saved
        // want. Only the second gets an order, because its refund receipt is confirmed from the
        // order screen.
        Help paid = help(want, 5);
        Help refunded = help(newSavedWant(), 8);
        order(refunded, false, "Camera body");

        // The help is gone from the server: asking for a refund says that the request failed.
        openChat(paid);
        // Deleting the help through the REST endpoint after its chat is open makes the save behind
        // the refund request fail.
        rest("DELETE", "/parse/classes/Help/" + paid.getObjectId(), null);
        actionBar().findViewById(R.id.rlActionSheetChat).performClick();
        idle();
        ((android.support.v4.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ChatDialogFragment"))
                .getView().findViewById(R.id.tvAskForRefund).performClick();
        waitUntil(() -> string(R.string.ask_for_refund_error).equals(ShadowToast.getTextOfLatestToast()));

        // Confirming a refund received says that the confirmation failed.
        want = wantOf(refunded);
        actionBar().findViewById(R.id.layoutBack).performClick();
        waitForPage(io.fruitful.helpmebuy.ui.mywant.chat.NegotiateFragment.class);
        actionBar().findViewById(R.id.layoutBack).performClick();
        waitForPage(io.fruitful.helpmebuy.ui.mywant.DetailMyWantFragment.class);
        actionBar().findViewById(R.id.ibBack).performClick();
        openChat(refunded);
        // The order is opened while the help still exists, and only the confirmation tap below
        // meets the deleted help.
        View root = openOrderFromChat(refunded).getView();
        rest("DELETE", "/parse/classes/Help/" + refunded.getObjectId(), null);
        root.findViewById(R.id.tvReceivedRefund).performClick();
        waitUntil(() -> string(R.string.received_refund_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void emailSendsTheOrderAsAnHtmlAttachmentToTheHelper() throws Exception {
        wanterAndHelper();
        Help help = help(want, 3);
        // This order includes chat records, so the attachment also carries the chat. It has three
        // items, each 2 at 5.
        PurchaseOrder order = order(help, true, "Camera body", "Lens cap", "Annulled voucher");
        DetailPurchaseOderFragment detail = openOrder(help);

        actionBar().findViewById(R.id.ibShare).performClick();
        idle();
        // The share sheet is a PlaceOrderDialogFragment registered under the tag
        // DetailPurchaseOderFragment.
        PlaceOrderDialogFragment share = (PlaceOrderDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("DetailPurchaseOderFragment");
        share.getView().findViewById(R.id.lnEmailPurchaseOrder).performClick();
        Intent email = waitForEmail();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("text/html", email.getType());
        assertEquals(java.util.Arrays.asList(helper.getEmail()),
                java.util.Arrays.asList(email.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        // The subject names only the first product.
        assertEquals("Purchase order: Camera body", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(string(R.string.body_email_invoice), email.getStringExtra(Intent.EXTRA_TEXT));
        Uri attachment = email.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is served by the app's cache file provider and read back through the
        // content resolver.
        assertEquals("io.fruitful.helpmebuy.utils.CacheFileProvider", attachment.getAuthority());
        String html = read(attachment);
        assertContains(html, "Purchase order " + order.getPONumber());
        assertContains(html, "From: " + wanterName + "<br/>To: " + helperName);
        // Each item row has quantity 2, unit price 5 and line total 2 × 5 = 10. The e-mail uses
        // two decimals, unlike the screen's USD 20.0.
        assertContains(html, "<td>Lens cap</td><td>2</td><td>USD 5.00</td><td>USD 10.00</td>");
        assertContains(html, "<td>Annulled voucher</td>");
        assertContains(html, "Total: USD 26.00");
        // This chat line appears only because the order was saved with chat records included.
        assertContains(html, "<b>" + helperName + ":</b> Hello, I can buy it in Seoul");

        // A second e-mail lists each product once; closing the sheet before its file is written keeps it.
        share.getView().findViewById(R.id.lnEmailPurchaseOrder).performClick();
        // The sheet is dismissed right after the tap, before the file is written, and the e-mail
        // must still arrive.
        share.dismiss();
        String again = read((Uri) waitForEmail().getParcelableExtra(Intent.EXTRA_STREAM));
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one counts
        // the matches. One match gives 2 pieces, so the count is 1.
        assertEquals(1, again.split("<td>Lens cap</td>", -1).length - 1);
    }

    // ---- support ----

    /** A purchase order of the wanter for this help, with its items (2 of each at 5). */
    private PurchaseOrder order(Help help, boolean chatRecords, String... products) throws Exception {
        PurchaseOrder order = new PurchaseOrder();
        order.setHelpId(help.getObjectId());
        order.setCurrency("USD");
        order.setShipperName(wanterName);
        order.setReceiverName(helperName);
        order.setReceiverEmail(helper.getEmail());
        order.setShippingAddress("1-2-3 Shibuya, Tokyo");
        order.setDescription("Gift wrap please");
        order.setSubTotalFee(20);
        order.setShippingFee(5);
        order.setServiceFee(1);
        order.setTotalFee(26);
        order.setHMBFee(1);
        order.setIncludeChatRecords(chatRecords);
        // The order is saved twice because the PO number needs the object id, which exists only
        // after the first save.
        order.save();
        order.setPONumber(io.fruitful.helpmebuy.utils.Utils.createPONumber(order.getObjectId()));
        order.save();
        for (String product : products) {
            ProductItem item = new ProductItem();
            item.setProducName(product);
            item.setQuantity(2);
            item.setUnitPrice(5);
            // Each item points at the order through its object id, which is set by then.
            item.setPurchaseOderId(order.getObjectId());
            item.save();
        }
        return order;
    }

    private io.fruitful.helpmebuy.model.Want newSavedWant() throws Exception {
        // A unique title keeps this want apart from other tests' wants.
        io.fruitful.helpmebuy.model.Want other = newWant(unique("Tripod"));
        other.save();
        return other;
    }

    private static io.fruitful.helpmebuy.model.Want wantOf(Help help) throws Exception {
        // This is a blocking fetch by the help's wantId.
        return io.fruitful.helpmebuy.model.Want.getQuery().get(help.getWantId());
    }

    /** Into the help's chat (unless it is on screen), then its purchase-order header. */
    private DetailPurchaseOderFragment openOrder(Help help) throws Exception {
        // The chat is opened only when there is no activity yet or page 1 is not a chat. Otherwise
        // the chat that waitForChat returned to is reused.
        if (activity == null || !(page(1) instanceof MyWantChatFragment)) {
            openChat(help);
        }
        return openOrderFromChat(help);
    }

    private DetailPurchaseOderFragment openOrderFromChat(Help help) throws Exception {
        final MyWantChatFragment chat = waitForChat(help);
        // The wait needs the order strip to be shown and the application's current help to be this
        // help. Otherwise the tap could open a previous help's order.
        waitUntil(() -> shown(chat.getView(), R.id.lnStatusOrder)
                && help.getObjectId().equals(io.fruitful.helpmebuy.HMBApplication.getHelpMyWant().getObjectId()));
        chat.getView().findViewById(R.id.lnStatusOrder).performClick();
        final DetailPurchaseOderFragment detail = waitForPage(DetailPurchaseOderFragment.class);
        // The list's adapter is set only once the order is loaded, so callers can read its rows as
        // soon as this returns.
        waitUntil(() -> ((ListView) detail.getView().findViewById(R.id.lvPurchaseOder)).getAdapter() != null);
        return detail;
    }

    /** The action buttons the order shows. */
    private static java.util.List<Integer> actions(View root) {
        java.util.List<Integer> visible = new java.util.ArrayList<Integer>();
        for (int id : ACTIONS) {
            // Only VISIBLE counts, so a button that is INVISIBLE or GONE is left out.
            if (root.findViewById(id).getVisibility() == View.VISIBLE) {
                visible.add(id);
            }
        }
        return visible;
    }

    /** Taps Pay and waits for the PayPal checkout the order starts. */
    private Intent pay(View root) throws Exception {
        root.findViewById(R.id.tvPay).performClick();
        // The one-element array lets the lambda keep the intent it found.
        final Intent[] started = new Intent[1];
        waitUntil(() -> {
            // Each call takes the next queued start for a result. The first one that is not null
            // must be the PayPal checkout, or the assertion below fails.
            org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            started[0] = next == null ? null : next.intent;
            return started[0] != null;
        });
        assertEquals(PayPalActivity.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    /** Waits for the e-mail chooser and gives the e-mail inside it. */
    private Intent waitForEmail() throws Exception {
        final Intent[] started = new Intent[1];
        // The e-mail is started through a chooser, so the next plain start must be ACTION_CHOOSER.
        waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
        // The actual send intent is carried inside the chooser as EXTRA_INTENT.
        return started[0].getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private String read(Uri uri) throws Exception {
        InputStream in = activity.getContentResolver().openInputStream(uri);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // The loop stops when read returns 0 or -1.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        // The whole content is decoded as UTF-8 in one pass, so multi-byte characters split across
        // 4096-byte chunks come out whole.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
