/*
 * Drives the action sheet of the helper's chat, whose rows and chat header depend on the help's
 * status. sheetRows opens the sheet and lists its visible rows in a fixed order, tapSheet taps one
 * row, and assertSheet opens a chat and checks both header and rows. The tests take deals through
 * acceptance with a receiving e-mail, cancellation, rejection, shipping and refunds, checking the
 * Help status, the status ChatMessage, the Want counters and pushes on the server. They also cover
 * item details, copying the want, the rating page, e-mail verification and refused addresses.
 * openChat puts a new MyHelpChatFragment on page 2 of the main pager, the same path the screens
 * after the chat use to return to it.
 */
package io.fruitful.helpmebuy.ui.myhelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.text.Spanned;
import android.text.style.ClickableSpan;

import com.parse.ParseUser;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.ChatMessage;
import io.fruitful.helpmebuy.model.Help;
import io.fruitful.helpmebuy.model.PurchaseOrder;
import io.fruitful.helpmebuy.model.UserProfile;
import io.fruitful.helpmebuy.model.Want;
import io.fruitful.helpmebuy.push.PushDelivery;
import io.fruitful.helpmebuy.ui.discover.ImageDiscoverActivity;
import io.fruitful.helpmebuy.ui.myhelp.chat.MyHelpChatFragment;
import io.fruitful.helpmebuy.ui.mywant.chat.DealFixture;
import io.fruitful.helpmebuy.ui.mywant.userrating.UserRatingFragment;
import io.fruitful.helpmebuy.ui.quickwant.QuickWantActivity;

/** The chat's action sheet, by deal status. */
public class MyHelpDealTest extends MyHelpFixture {

    @Test
    public void actionSheetShowsTheItemCopiesTheWantAcceptsAndCancelsTheDeal() throws Exception {
        wanterWantAndHelper(unique("Espresso machine"));
        // One negotiating help to start: accepting should move it to confirmed (negotiating 0,
        // confirmed 1), and cancelling should move it back.
        want.setNegotiatingHelpsNumber(1);
        want.save();
        Help help = help(3);
        PurchaseOrder order = purchaseOrder(help, "Espresso machine");
        // Verifying the helper's e-mail first lets accept go straight to the account dialog; the
        // third test shows an unverified helper gets a verification box instead.
        verifyEmail(helper);
        startApp();
        MyHelpChatFragment chat = openChatFromRow(help);
        assertEquals(getString(R.string.deal_status) + " " + getString(R.string.waiting_for_your_acceptance),
                text(chat.getView(), R.id.tvStatusPurchaseOrder));

        // Item details: the want as the helper sees it, with its wanter and photo.
        assertEquals(Arrays.asList(R.id.tvItemDetails, R.id.tvAcceptDeal, R.id.tvRejectDeal), sheetRows());
        tapSheet(R.id.tvItemDetails);
        DetailMyHelpFragment detail = waitForPage2(DetailMyHelpFragment.class);
        View page = detail.getView();
        assertEquals(want.getTitle(), text(page, R.id.tvTitleMyWantDetailItem));
        assertEquals(wanterProfile.getDisplayName(), text(page, R.id.tvUsernameWant));
        assertEquals(want.getDescription(), text(page, R.id.tvDescriptionWant));
        ViewGroup photos = (ViewGroup) ((io.fruitful.helpmebuy.widgets.SwipeView) page.findViewById(R.id.swipe_view))
                .getChildContainer();
        // The SwipeView's child container holds one view for the want's single photo; tapping it
        // starts ImageDiscoverActivity and leaves this want in HMBApplication.getWantDetail.
        assertEquals(1, photos.getChildCount());
        photos.getChildAt(0).performClick();
        assertEquals(new ComponentName(activity, ImageDiscoverActivity.class),
                shadowOf(activity).getNextStartedActivity().getComponent());
        assertEquals(want.getObjectId(), HMBApplication.getWantDetail().getObjectId());

        // Copy this want.
        actionBar().findViewById(R.id.ibShare).performClick();
        idle();
        DialogFragment actions = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("DialogMyHelpDetailAction");
        actions.getDialog().findViewById(R.id.tvCopy_myHelpDetailAction).performClick();
        ShadowActivity.IntentForResult copy = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(new ComponentName(activity, QuickWantActivity.class), copy.intent.getComponent());
        assertEquals(93, copy.requestCode);
        assertEquals(want.getObjectId(), copy.intent.getStringExtra("copyWantId"));
        assertEquals(want.getTitle(), HMBApplication.getTitleQuickWant());
        // The copy takes my preferences' shipping method; the want shown keeps its own.
        assertEquals(getString(R.string.no_preference), HMBApplication.getShippingMethod().getValue());
        assertEquals("Express", ((Want) detail.getArguments().getParcelable("wantDetail")).getShippingMethod());

        // Back to the chat, then accept the deal with the PayPal receiving e-mail.
        actionBar().findViewById(R.id.ibBack).performClick();
        // Back from the detail page gives a new chat fragment, so chat is fetched again before
        // later views are read from it.
        chat = loadedChat();
        // Spaces in the unique name become underscores to form an address; the same text fills
        // both the address and the confirm fields.
        String paypal = unique("paypal").replace(' ', '_') + "@example.com";
        tapSheet(R.id.tvAcceptDeal);
        Dialog account = waitForDialogWith(R.id.etEmail);
        ((EditText) account.findViewById(R.id.etEmail)).setText(paypal);
        ((EditText) account.findViewById(R.id.etEmailConfirm)).setText(paypal);
        account.findViewById(R.id.tvDoneAdd).performClick();
        // After Done the help goes from status 3 to 4, the order gets an accepted date and this
        // address, and the address is saved both locally and in the helper's UserProfile.
        waitUntil(() -> DealFixture.serverHelp(help).optInt("status") == 4);
        waitUntil(() -> PurchaseOrder.getQuery().get(order.getObjectId()).getAcceptedDate() != null);
        assertEquals(paypal, PurchaseOrder.getQuery().get(order.getObjectId()).getReceiverEmail());
        assertEquals(paypal, HMBApplication.getInstance().getHMBPref().getReceivingEmailUser());
        waitUntil(() -> paypal.equals(profileOf(helper).getString("receivingEmail")));
        assertStatusMessage(help, 4, 0);
        waitUntil(() -> Want.getQuery().get(want.getObjectId()).getConfirmedHelpsNumber() == 1);
        assertEquals(0, Want.getQuery().get(want.getObjectId()).getNegotiatingHelpsNumber());
        // chat was reassigned above, so the lambda below needs this effectively final copy.
        MyHelpChatFragment accepted = chat;
        waitUntil(() -> text(accepted.getView(), R.id.tvStatusPurchaseOrder).endsWith(getString(R.string.waiting_for_wanter_payment)));

        // Waiting for payment: cancelling the deal is all that is left.
        assertEquals(Arrays.asList(R.id.tvCancelDeal), sheetRows());
        tapSheet(R.id.tvCancelDeal);
        // Cancelling goes from 4 back to 2, reverses the counters and hides the header, since
        // status 2 has none.
        waitUntil(() -> DealFixture.serverHelp(help).optInt("status") == 2);
        assertStatusMessage(help, 2, 2);
        waitUntil(() -> Want.getQuery().get(want.getObjectId()).getNegotiatingHelpsNumber() == 1);
        assertEquals(0, Want.getQuery().get(want.getObjectId()).getConfirmedHelpsNumber());
        assertFalse(shown(accepted.getView(), R.id.lnStatusOrder));
    }

    @Test
    public void actionSheetRowsAndChatHeaderFollowTheDealStatus() throws Exception {
        wanterWantAndHelper(unique("Drone"));
        Help suspended = help(5);
        suspended.setSuspended(true);
        suspended.save();
        Help rated = help(11);
        rated.setRated(true);
        rated.save();
        List<Help> byStatus = new ArrayList<Help>();
        // byStatus index 0 to 5 holds statuses 3, 4, 5, 7, 11 and 2, in the order of the checks
        // below.
        for (int status : new int[] { 3, 4, 5, 7, 11, 2 }) {
            byStatus.add(help(status));
        }
        startApp();
        openMyHelp();

        // A header of 0 expects lnStatusOrder hidden; status 11 shows deal_completed with only
        // item details, while status 2 shows no header.
        assertSheet(byStatus.get(0), R.string.waiting_for_your_acceptance, R.id.tvItemDetails, R.id.tvAcceptDeal,
                R.id.tvRejectDeal);
        assertSheet(byStatus.get(1), R.string.waiting_for_wanter_payment, R.id.tvCancelDeal);
        assertSheet(byStatus.get(2), R.string.payment_made_ready_for_shipping, R.id.tvItemDetails, R.id.tvMarkAsDelivering);
        assertSheet(byStatus.get(3), R.string.refund_requested, R.id.tvItemDetails, R.id.tvAcceptRefund,
                R.id.tvRefuseRefund);
        assertSheet(byStatus.get(4), R.string.deal_completed, R.id.tvItemDetails);
        assertSheet(byStatus.get(5), 0, R.id.tvItemDetails);
        MyHelpChatFragment chat = assertSheet(suspended, 0, R.id.tvItemDetails); // input off, no deal header
        assertTrue(shown(chat.getView(), R.id.lnStatusSuspendedAnd));
        assertFalse(chat.getView().findViewById(R.id.etChat).isEnabled());
        assertFalse(chat.getView().findViewById(R.id.ibChat).isEnabled());

        // A rated deal: view my rating, on My Help's page, and back; the rating banner goes there too.
        assertSheet(rated, R.string.deal_completed, R.id.tvItemDetails, R.id.tvViewRating);
        // View rating opens UserRatingFragment with tagRating 2; its own back button returns to
        // the chat.
        tapSheet(R.id.tvViewRating);
        UserRatingFragment rating = waitForPage2(UserRatingFragment.class);
        assertEquals(2, rating.getArguments().getInt("tagRating"));
        actionBar().findViewById(R.id.ibBack_actionbar_userRating_edit).performClick();
        chat = loadedChat();
        // The lnRate banner also opens the rating on page 2, and page 1 must not hold a rating
        // page.
        chat.getView().findViewById(R.id.lnRate).performClick();
        waitForPage2(UserRatingFragment.class);
        assertEquals(2, pager().getCurrentItem());
        assertFalse(page(1) instanceof UserRatingFragment);
    }

    @Test
    public void acceptingNeedsAVerifiedEmailAndTwoEqualValidAddresses() throws Exception {
        wanterWantAndHelper(unique("Guitar"));
        Help help = help(3);
        PurchaseOrder order = purchaseOrder(help, "Guitar");
        startApp();
        openMyHelp();
        MyHelpChatFragment chat = openChat(help);

        // Not verified: the verification box, whose resend asks the backend for a new mail.
        int mailsBefore = mailsTo(helper.getEmail());
        tapSheet(R.id.tvAcceptDeal);
        // Tapping accept unverified shows the verification AlertDialog; its negative button asks
        // for a new mail, seen by the recorded mail count rising, while the account's e-mail stays
        // the same.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(getString(R.string.title_email_verification), shadowOf(box).getTitle().toString());
        box.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        waitUntil(() -> mailsTo(helper.getEmail()) > mailsBefore);
        waitUntil(() -> ParseUser.getQuery().get(helper.getObjectId()).getEmail().equals(helper.getEmail()));

        verifyEmail(helper);
        // Both refused attempts must leave the help at status 3, no receiver e-mail on the order
        // and no messages in the thread.
        assertAccountRefused(chat, "not-an-e-mail", "not-an-e-mail", R.string.content_error_email);
        assertAccountRefused(chat, "a@example.com", "b@example.com", R.string.email_different);
        assertEquals(3, Help.getQuery().get(help.getObjectId()).getHelpStatus());
        assertNull(PurchaseOrder.getQuery().get(order.getObjectId()).getReceiverEmail());
        assertTrue(messages(help).isEmpty());
    }

    @Test
    public void statusChangesFromTheSheetAndTheRefundLinkReachTheWanter() throws Exception {
        wanterWantAndHelper(unique("Kayak"));
        Help toReject = help(3);
        Help toShip = help(5);
        Help toRefund = help(7);
        Help toRefuse = help(7);
        // A pre-refund status of 6 is where refusing the refund should return this help, from 7 to
        // 6.
        toRefuse.setPreRefundStatus(6);
        toRefuse.save();
        Help refunded = help(7);
        Help gone = help(7);
        // Each of these carries a type-5 message with new status 7, which row 0 of the thread
        // shows with the refund-completed link.
        for (Help asked : new Help[] { refunded, gone }) {
            ChatMessage refundAsked = message(asked, null);
            refundAsked.setMessageType(5);
            refundAsked.setNewStatus(7);
            refundAsked.save();
        }
        startApp();
        openMyHelp();

        openChat(toReject);
        tapSheet(R.id.tvRejectDeal);
        // Rejecting needs the alert's positive button; the help goes from 3 to 2.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertStatusMessage(toReject, 2, 1);
        assertEquals(2, Help.getQuery().get(toReject.getObjectId()).getHelpStatus());

        openChat(toShip);
        // Marking as delivering goes from 5 to 6, accepting a refund from 7 to 8, and refusing one
        // from 7 back to the stored 6.
        tapSheet(R.id.tvMarkAsDelivering);
        assertStatusMessage(toShip, 6, 0);
        assertEquals(6, Help.getQuery().get(toShip.getObjectId()).getHelpStatus());

        openChat(toRefund);
        tapSheet(R.id.tvAcceptRefund);
        assertStatusMessage(toRefund, 8, 0);
        assertEquals(8, Help.getQuery().get(toRefund.getObjectId()).getHelpStatus());

        openChat(toRefuse);
        tapSheet(R.id.tvRefuseRefund);
        assertStatusMessage(toRefuse, 6, 3);
        assertEquals(6, Help.getQuery().get(toRefuse.getObjectId()).getHelpStatus());

        // Refund completed: the link in the wanter's refund request of the thread.
        tapRefundCompleted(openChat(refunded));
        assertStatusMessage(refunded, 8, 0);
        assertEquals(8, Help.getQuery().get(refunded.getObjectId()).getHelpStatus());

        // The same on a help the server no longer has: the save fails, and no status change reaches the wanter.
        MyHelpChatFragment goneChat = openChat(gone);
        // The help is deleted only after its chat has loaded, so the failure hits the save from
        // the link and not the chat's load.
        DealFixture.rest("DELETE", "/parse/classes/Help/" + gone.getObjectId(), null);
        int pushes = PushDelivery.recorded(wanter.getObjectId()).length();
        tapRefundCompleted(goneChat);
        // When nothing should happen there is nothing to wait for, so the main looper is idled 60
        // times with 50 ms sleeps, about 3 seconds, before the push count is compared.
        for (int i = 0; i < 60; i++) {
            idle();
            Thread.sleep(50);
        }
        assertEquals(pushes, PushDelivery.recorded(wanter.getObjectId()).length());
    }

    static void tapRefundCompleted(MyHelpChatFragment chat) {
        // The first ClickableSpan in row 0's tvNotify text is invoked directly instead of through
        // a simulated touch; a row without a span fails with an index error.
        ListView thread = (ListView) chat.getView().findViewById(R.id.lvChat);
        TextView notify = (TextView) thread.getAdapter().getView(0, null, thread).findViewById(R.id.tvNotify);
        Spanned link = (Spanned) notify.getText();
        link.getSpans(0, link.length(), ClickableSpan.class)[0].onClick(notify);
    }

    /** Opens the help's chat the way the screens after it come back to it. */
    MyHelpChatFragment openChat(Help help) throws Exception {
        activity.onSwitchToPage(MyHelpChatFragment.newInstance(help), 2);
        return loadedChat();
    }

    MyHelpChatFragment assertSheet(Help help, int header, Integer... rows) throws Exception {
        // A header of 0 expects no status block; otherwise it is a string resource expected after
        // deal_status. The failure message names the status, and the sheet is cancelled so the
        // next call finds it closed.
        MyHelpChatFragment chat = openChat(help);
        if (header == 0) {
            assertFalse(shown(chat.getView(), R.id.lnStatusOrder));
        } else {
            assertTrue(shown(chat.getView(), R.id.lnStatusOrder));
            assertEquals(getString(R.string.deal_status) + " " + getString(header),
                    text(chat.getView(), R.id.tvStatusPurchaseOrder));
        }
        assertEquals("status " + help.getHelpStatus(), Arrays.asList(rows), sheetRows());
        sheet().getDialog().findViewById(R.id.tvCancel).performClick();
        idle();
        return chat;
    }

    void assertAccountRefused(MyHelpChatFragment chat, String email, String confirm, int error) throws Exception {
        // Fills both fields, taps Done, then waits for the tvContentPopup dialog, compares its
        // text with the expected error and closes it with OK.
        tapSheet(R.id.tvAcceptDeal);
        Dialog account = waitForDialogWith(R.id.etEmail);
        ((EditText) account.findViewById(R.id.etEmail)).setText(email);
        ((EditText) account.findViewById(R.id.etEmailConfirm)).setText(confirm);
        account.findViewById(R.id.tvDoneAdd).performClick();
        idle();
        Dialog shownError = waitForDialogWith(R.id.tvContentPopup);
        assertEquals(getString(error), text(shownError.findViewById(R.id.tvContentPopup).getRootView(), R.id.tvContentPopup));
        shownError.findViewById(R.id.btnOk).performClick();
        idle();
    }

    static int mailsTo(String email) throws Exception {
        // Counts the mails the test server has recorded for the address, so a rise shows that a
        // new mail was sent.
        return new JSONArray(get("http://localhost:1337/mail/recorded?to=" + email)).length();
    }

    /** The action sheet's shown rows, in order. */
    List<Integer> sheetRows() throws Exception {
        // Rows are checked in this array's fixed order, so the list compares by set and order
        // regardless of layout; Cancel must always be shown.
        actionBar().findViewById(R.id.rlActionSheetChat).performClick();
        idle();
        View sheet = sheet().getDialog().findViewById(R.id.tvItemDetails).getRootView();
        List<Integer> rows = new ArrayList<Integer>();
        for (int id : new int[] { R.id.tvItemDetails, R.id.tvViewRating, R.id.tvAcceptDeal, R.id.tvRejectDeal,
                R.id.tvMarkAsDelivering, R.id.tvAcceptRefund, R.id.tvRefuseRefund, R.id.tvCancelDeal }) {
            if (shown(sheet, id)) {
                rows.add(id);
            }
        }
        assertTrue(shown(sheet, R.id.tvCancel));
        return rows;
    }

    /** Taps a row of the action sheet, opening the sheet first when it is closed. */
    void tapSheet(int row) throws Exception {
        // sheet() is null before the first open, and its dialog may be gone or hidden after a tap;
        // any of these reopens the sheet.
        if (sheet() == null || sheet().getDialog() == null || !sheet().getDialog().isShowing()) {
            actionBar().findViewById(R.id.rlActionSheetChat).performClick();
            idle();
        }
        sheet().getDialog().findViewById(row).performClick();
        idle();
    }

    DialogFragment sheet() {
        // The sheet shares the "ChatDialogFragment" tag with the attach and image dialogs, so this
        // returns whichever of them was last added under it.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ChatDialogFragment");
    }

    static UserProfile profileOf(ParseUser user) throws Exception {
        // Profiles are matched by the user's object id in their userId field, not by their own id.
        return UserProfile.getQuery().whereEqualTo("userId", user.getObjectId()).getFirst();
    }

    String getString(int id) {
        return activity.getString(id);
    }
}
