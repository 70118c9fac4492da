/*
 * Tests the order form a wanter fills in from the chat: its defaults, adding and deleting product
 * rows, picking a currency, the totals, and what Propose writes (the purchase order, its items,
 * the help at status 3, a status message and a push). The second test covers the gate on a
 * verified e-mail, the order in which Propose validates its fields, and a failed save that still
 * dismisses the loading dialog. Private helpers open the chat's action sheet and the form, read
 * the error box, and find product rows on screen. orderOf and itemsOf query orders newest first
 * and items in the order they were created.
 */
package io.fruitful.helpmebuy.ui.mywant.placeorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.Currency;
import io.fruitful.helpmebuy.model.Help;
import io.fruitful.helpmebuy.model.ProductItem;
import io.fruitful.helpmebuy.model.PurchaseOrder;
import io.fruitful.helpmebuy.ui.mywant.chat.ChatDialogFragment;
import io.fruitful.helpmebuy.ui.mywant.chat.DealFixture;
import io.fruitful.helpmebuy.ui.mywant.chat.MyWantChatFragment;
import io.fruitful.helpmebuy.ui.quickwant.CurrencyActivity;
import io.fruitful.helpmebuy.utils.DialogLoading;
import io.fruitful.helpmebuy.utils.Utils;

/** Place an order (PlaceOrderFragment), and the checks and failures it rests on. */
public class PlaceOrderTest extends DealFixture {

    @Before
    public void freshCurrencyLists() {
        HMBApplication.setListAllCurrence(null);
        HMBApplication.setListPopularCurrency(null);
    }

    @Test
    public void orderIsWrittenInTheChosenCurrencyProposedAndTheNextOrderStartsAfresh() throws Exception {
        wanterAndHelper();
        // The e-mail is marked verified first; without this, Place order shows the verification
        // box, as the second test shows.
        markEmailVerified(wanter);
        Help help = help(want, 2);
        MyWantChatFragment chat = openChat(help);
        PlaceOrderFragment form = placeOrder();
        View root = form.getView();

        // The form starts from the wanter, the want and one product named after it.
        waitUntil(() -> "Wendy Wanter".equals(text(root, R.id.tvToName)));
        ((EditText) root.findViewById(R.id.tvToName)).setText("W. Wanter");
        assertEquals(want.getDescription(), text(root, R.id.edtDescription));
        assertEquals("USD - US Dollar", text(root, R.id.tvCurrency));
        ListView products = (ListView) root.findViewById(R.id.lvProduct);
        // The form starts with exactly one product, titled after the want, with a quantity of 1
        // and an empty price.
        assertEquals(want.getTitle(), field(products, 0, R.id.edtProductNameItem).getText().toString());
        assertEquals("1", field(products, 0, R.id.edtQty).getText().toString());

        // Items: add two, fill them, delete the last one after a confirmation.
        root.findViewById(R.id.btnAddItem).performClick();
        root.findViewById(R.id.btnAddItem).performClick();
        idle();
        field(products, 0, R.id.edtQty).setText("2");
        field(products, 0, R.id.edtPrice).setText("3000");
        field(products, 1, R.id.edtProductNameItem).setText("Lens cap");
        field(products, 1, R.id.edtPrice).setText("6000");
        field(products, 2, R.id.edtProductNameItem).setText("Strap");
        // The third row ("Strap") is deleted only after the confirmation box's positive button is
        // pressed, which leaves two rows.
        row(products, 2).findViewById(R.id.imbDeleteProduct).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, products.getAdapter().getCount());
        ((EditText) root.findViewById(R.id.etdShippingFee)).setText("500");
        ((EditText) root.findViewById(R.id.edtServiceFee)).setText("500");
        ((EditText) root.findViewById(R.id.edtShippingAddress)).setText("1-2-3 Shibuya, Tokyo");
        ((Switch) root.findViewById(R.id.switchPlace)).setChecked(true);
        // Subtotal is 2 × 3000 for the first row plus 1 × 6000 for the second (quantity left at
        // 1), which is 12000. The fees are not part of the subtotal.
        assertEquals("12000.0", text(root, R.id.etdSubTotal));

        // The currency, picked in CurrencyActivity; the rows keep what was typed.
        root.findViewById(R.id.layoutCurrency).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertTrue(pick.getBooleanExtra("isFromPlaceOrder", false));
        // Robolectric records the started activity without running it, so CurrencyActivity is
        // built here from the same intent.
        CurrencyActivity currencies = Robolectric.buildActivity(CurrencyActivity.class, pick).setup().get();
        ListView popular = (ListView) currencies.findViewById(R.id.mListViewPopular_layoutCurrency);
        waitUntil(() -> positionOf(popular, "JPY") >= 0);
        int jpy = positionOf(popular, "JPY");
        popular.performItemClick(popular.getAdapter().getView(jpy, null, popular), jpy, jpy);
        idle();
        assertEquals("JPY - Japanese Yen", text(root, R.id.tvCurrency));
        // The total is the subtotal plus the shipping and service fees: 12000 + 500 + 500 = 13000,
        // prefixed with the currency code.
        assertEquals("JPY13000.0", text(root, R.id.tvTotal));
        assertEquals("2", field(products, 0, R.id.edtQty).getText().toString());
        assertEquals("6000.0", field(products, 1, R.id.edtPrice).getText().toString());
        // Choosing a currency keeps the typed quantity and price of each row and relabels each row
        // in the new currency.
        assertEquals("JPY", text(row(products, 1), R.id.tvCurrency));

        // Propose: the order, its items, the help at 3, the status message and the push.
        actionBar().findViewById(R.id.btnProPose).performClick();
        waitForStatus(help, 3);
        // After Propose the help reaches status 3 and page 1 goes back to the chat.
        waitForPage(MyWantChatFragment.class);
        PurchaseOrder order = orderOf(help);
        // The PO number is filled in after the order is first saved, so the test waits for it
        // before reading the order again.
        waitUntil(() -> orderOf(help).getPONumber() != null);
        order = orderOf(help);
        assertEquals(Utils.createPONumber(order.getObjectId()), order.getPONumber());
        assertEquals("JPY", order.getCurrency());
        assertEquals(12000, order.getSubTotalFee(), 0);
        assertEquals(13000, order.getTotalFee(), 0);
        assertEquals(500, order.getShippingFee(), 0);
        assertEquals(500, order.getServiceFee(), 0);
        // The HMB fee comes from the total in USD: JPY 13000 is about USD 87, in the 50 to 100 band.
        assertEquals(1.5, order.getHMBFee(), 0);
        assertEquals(helper.getEmail(), order.getReceiverEmail());
        assertEquals(helperName, order.getReceiverName());
        assertEquals("W. Wanter", order.getShipperName());
        assertEquals("1-2-3 Shibuya, Tokyo", order.getShippingAddress());
        assertEquals(want.getDescription(), order.getDescription());
        // The switch turned on above is saved as the order's include-chat-records flag.
        assertTrue(order.getIncludeChatRecords());
        List<ProductItem> items = itemsOf(order);
        assertEquals(2, items.size());
        assertEquals(want.getTitle(), items.get(0).getProducName());
        assertEquals(2, items.get(0).getQuantity());
        assertEquals(3000, items.get(0).getUnitPrice(), 0);
        assertEquals("Lens cap", items.get(1).getProducName());
        assertEquals(1, items.get(1).getQuantity());
        // Proposing writes exactly one status message, with a newStatus of 3, and exactly one push
        // for the help.
        waitUntil(() -> statusMessages(help.getObjectId()).size() == 1);
        assertEquals(3, statusMessages(help.getObjectId()).get(0).getInt("newStatus"));
        waitUntil(() -> pushes(help.getObjectId()).size() == 1);

        // The order is cancelled; the next order starts from the want alone, the first keeps its items.
        chat = waitForChat(help);
        cancelOrder();
        // Cancelling the order returns the help to status 2, which allows a new order.
        waitForStatus(help, 2);
        form = placeOrder();
        ListView next = (ListView) form.getView().findViewById(R.id.lvProduct);
        // The next form starts again from the want alone: one row with the want's title and an
        // empty price, and nothing carried over from the cancelled order.
        assertEquals(1, next.getAdapter().getCount());
        assertEquals(want.getTitle(), field(next, 0, R.id.edtProductNameItem).getText().toString());
        assertEquals("", field(next, 0, R.id.edtPrice).getText().toString());
        field(next, 0, R.id.edtPrice).setText("95");
        ((EditText) form.getView().findViewById(R.id.edtShippingAddress)).setText("1-2-3 Shibuya, Tokyo");
        actionBar().findViewById(R.id.btnProPose).performClick();
        waitForStatus(help, 3);
        PurchaseOrder first = order;
        // orderOf gives the newest order, so the test waits until that order is no longer the
        // first one and has its single item.
        waitUntil(() -> !orderOf(help).getObjectId().equals(first.getObjectId()) && itemsOf(orderOf(help)).size() == 1);
        assertEquals(95, itemsOf(orderOf(help)).get(0).getUnitPrice(), 0);
        // The cancelled order still has its two items.
        assertEquals(2, itemsOf(first).size());
    }

    @Test
    public void orderNeedsAVerifiedEmailAndItsFieldsAndAFailedSaveEndsTheWait() throws Exception {
        wanterAndHelper();
        Help help = help(want, 2);
        openChat(help);

        // An unverified e-mail gets the verification box; resend keeps the address.
        openSheet().getView().findViewById(R.id.tvPlaceOrder).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && string(R.string.title_email_verification).equals(
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        AlertDialog verify = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(page(1) instanceof PlaceOrderFragment);
        String email = wanter.getEmail();
        // The negative button resends the verification. Straight afterwards the current user's
        // e-mail differs from the old one; the waits require it to return to the same address,
        // saved locally and on the server.
        verify.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(email.equals(ParseUser.getCurrentUser().getEmail()));
        waitUntil(() -> email.equals(ParseUser.getCurrentUser().getEmail()) && !ParseUser.getCurrentUser().isDirty());
        waitUntil(() -> email.equals(ParseUser.getQuery().get(wanter.getObjectId()).getEmail()));

        // Verified: the form, and Propose checks the address, then each product.
        markEmailVerified(wanter);
        PlaceOrderFragment form = placeOrder();
        View root = form.getView();
        ListView products = (ListView) root.findViewById(R.id.lvProduct);
        // Propose checks the shipping address first, then each product's price, quantity and name;
        // each step fixes one field to reach the next error.
        assertEquals(string(R.string.error_shipping_address), propose());
        ((EditText) root.findViewById(R.id.edtShippingAddress)).setText("1-2-3 Shibuya, Tokyo");
        assertEquals(string(R.string.error_product_price), propose());
        field(products, 0, R.id.edtPrice).setText("120");
        field(products, 0, R.id.edtQty).setText("");
        assertEquals(string(R.string.error_product_quantity), propose());
        field(products, 0, R.id.edtQty).setText("1");
        field(products, 0, R.id.edtProductNameItem).setText("");
        // Idling after editing the name lets the row's change reach the form before the check.
        idle();
        assertEquals(string(R.string.error_product_name), propose());
        field(products, 0, R.id.edtProductNameItem).setText("Camera body");
        idle();

        // A shipping fee of a lone "." counts as 0. The order cannot be saved (the log-in ended on
        // the server): the loading dialog goes away.
        ((EditText) root.findViewById(R.id.etdShippingFee)).setText(".");
        // Ending the sessions on the server makes the order save fail.
        endSessions(wanter.getObjectId());
        actionBar().findViewById(R.id.btnProPose).performClick();
        idle();
        // The latest dialog must be the loading dialog shown by Propose; it has to go away even
        // though the save failed, and the form stays on page 1.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof DialogLoading);
        waitUntil(() -> !loading.isShowing());
        assertTrue(page(1) instanceof PlaceOrderFragment);
    }

    /** Action sheet, Place order: waits for the order form. */
    private PlaceOrderFragment placeOrder() throws Exception {
        openSheet().getView().findViewById(R.id.tvPlaceOrder).performClick();
        idle();
        PlaceOrderFragment form = waitForPage(PlaceOrderFragment.class);
        // Waits for the product list's adapter, so callers can read rows at once.
        waitUntil(() -> ((ListView) form.getView().findViewById(R.id.lvProduct)).getAdapter() != null);
        return form;
    }

    private void cancelOrder() throws Exception {
        openSheet().getView().findViewById(R.id.tvCancelOrder).performClick();
        idle();
        // The cancel confirmation goes ahead only through its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private ChatDialogFragment openSheet() throws Exception {
        actionBar().findViewById(R.id.rlActionSheetChat).performClick();
        idle();
        // The action sheet is found under the "ChatDialogFragment" tag, the same tag the chat uses
        // for its other dialogs.
        return (ChatDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ChatDialogFragment");
    }

    /** Taps Propose and gives the message of the error box it shows. */
    private String propose() throws Exception {
        actionBar().findViewById(R.id.btnProPose).performClick();
        idle();
        AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(box).getMessage().toString();
        // The box is dismissed, so the next Propose tap does not land behind an open dialog.
        box.dismiss();
        idle();
        return message;
    }

    /** The product row on screen at this position. */
    private static View row(ListView list, int position) throws Exception {
        // getChildAt counts the rows laid out on screen. It matches the adapter position only
        // while the list has not scrolled past its first row, so the test waits until that child
        // exists.
        waitUntil(() -> list.getChildCount() > position);
        return list.getChildAt(position);
    }

    private static EditText field(ListView list, int position, int id) throws Exception {
        return (EditText) row(list, position).findViewById(id);
    }

    /**
     * Returns -1 while the list has no adapter or no currency whose value starts with the code;
     * for example, "JPY" matches a value beginning "JPY".
     */
    private static int positionOf(ListView list, String code) {
        if (list.getAdapter() == null) {
            return -1;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Currency && ((Currency) item).getValue().startsWith(code)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The help's newest purchase order by createdAt, so a later order hides an earlier one.
     */
    static PurchaseOrder orderOf(Help help) throws Exception {
        ParseQuery<PurchaseOrder> query = PurchaseOrder.getQuery();
        query.whereEqualTo("helpId", help.getObjectId());
        query.addDescendingOrder("createdAt");
        return query.getFirst();
    }

    /**
     * Items come back in the order they were created, so index 0 is the row that started from the
     * want's title.
     */
    static List<ProductItem> itemsOf(PurchaseOrder order) throws Exception {
        ParseQuery<ProductItem> query = ProductItem.getQuery();
        query.whereEqualTo("purchaseOrderId", order.getObjectId());
        query.orderByAscending("createdAt");
        return query.find();
    }
}
