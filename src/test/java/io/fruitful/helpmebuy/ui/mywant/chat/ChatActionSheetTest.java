/*
 * Drives the chat's action sheet as the wanter, starting from DealFixture's logged-in wanter and a
 * help reached through My Want tab, want detail and helpers list. Two tests tap rows on a live
 * chat and play the helper's side with helperChanges. They check the outcome on the server through
 * the master-key reads statusMessages, pushes and waitForStatus. Another test builds sheets
 * straight from in-memory Help objects and compares their visible rows, in ROWS order, with the
 * list expected for each status. The last one recreates the activity while the sheet is open.
 */
package io.fruitful.helpmebuy.ui.mywant.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.BlockedHelper;
import io.fruitful.helpmebuy.model.Help;
import io.fruitful.helpmebuy.model.Want;
import io.fruitful.helpmebuy.ui.mywant.DetailMyWantFragment;
import io.fruitful.helpmebuy.ui.mywant.userrating.UserRatingFragment;

/** The chat's action sheet (ChatDialogFragment), and the rows it offers by deal status. */
public class ChatActionSheetTest extends DealFixture {

    /**
     * visibleRows reports ids in this order, so each expected list in the tests is written in the
     * same order. A row id missing here is never reported, even when it is visible.
     */
    private static final int[] ROWS = {R.id.tvItemDetails, R.id.tvSuspend, R.id.tvBlockHelper, R.id.tvReject,
            R.id.tvPlaceOrder, R.id.tvCancelOrder, R.id.tvAskForRefund, R.id.tvConfirmReceivedProduct,
            R.id.tvRateHelper, R.id.tvViewRatingResult, R.id.tvResume, R.id.tvPay};

    @Test
    public void sheetMovesTheDealAndEachChangeIsSavedAnnouncedAndPushed() throws Exception {
        // The help starts at status 2, the status whose sheet offers Place order in
        // rowsFollowTheDealStatus.
        wanterAndHelper();
        Help help = help(want, 2);
        MyWantChatFragment chat = openChat(help);
        View root = chat.getView();

        // Suspend, then resume: the flag, the banner, a status message with its sub-record and a push.
        tap(R.id.tvSuspend);
        // The banner and the server-side status message are awaited together, so the server is not
        // read before the app's save lands.
        waitUntil(() -> shown(root, R.id.lnStatusSuspendedAnd) && statusMessages(help.getObjectId()).size() == 1);
        assertTrue(Help.getQuery().get(help.getObjectId()).isSuspended());
        assertFalse(root.findViewById(R.id.etChat).isEnabled());
        // statusMessages is oldest first, so index 0 is the suspend's message with sub-record 5,
        // and index 1 below is the resume's with 6.
        assertEquals(5, statusMessages(help.getObjectId()).get(0).getInt("statusSubrecord"));
        // The suspended help's sheet matches deal(4, true, false) below: only Item details and
        // Resume.
        assertEquals(Arrays.asList(R.id.tvItemDetails, R.id.tvResume), rows());
        tap(R.id.tvResume);
        waitUntil(() -> !shown(root, R.id.lnStatusSuspendedAnd) && statusMessages(help.getObjectId()).size() == 2);
        assertFalse(Help.getQuery().get(help.getObjectId()).isSuspended());
        assertEquals(6, statusMessages(help.getObjectId()).get(1).getInt("statusSubrecord"));
        // One push per change. The first carries the help_status_changed type and is addressed to
        // the helper's channel, which channelOf reads back from the server.
        waitUntil(() -> pushes(help.getObjectId()).size() == 2);
        JSONObject push = pushes(help.getObjectId()).get(0);
        assertEquals("help_status_changed", push.getString("type"));
        assertEquals("CHANNEL_" + helper.getObjectId(), channelOf(help, push));

        // An order placed earlier is cancelled after a confirmation.
        helperChanges(help, 3, false);
        // waitForHelp watches the app's own copy of the help rather than the server. The sheet's
        // rows follow that copy, so it must hold status 3 before the sheet is opened.
        waitForHelp(3);
        tap(R.id.tvCancelOrder);
        // Cancel order asks for confirmation first. The positive button commits it, and idle runs
        // what the click posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Cancelling moves the help back to status 2 and adds a third status message, with
        // sub-record 2.
        waitForStatus(help, 2);
        waitUntil(() -> statusMessages(help.getObjectId()).size() == 3);
        assertEquals(2, statusMessages(help.getObjectId()).get(2).getInt("statusSubrecord"));

        // Paid: ask for a refund, which keeps the status it came from.
        helperChanges(help, 5, false);
        waitForHelp(5);
        tap(R.id.tvAskForRefund);
        // Asking for a refund sets status 7 and keeps 5, the status it was asked from, in
        // preRefundStatus.
        assertEquals(5, waitForStatus(help, 7).getPreRefundStatus());

        // Shipped: confirm the product arrived; the help moves from the want's confirmed to completed.
        rest("PUT", "/parse/classes/Want/" + want.getObjectId(), "{\"negotiatingHelpsNumber\":0,\"confirmedHelpsNumber\":1}");
        helperChanges(help, 6, false);
        waitForHelp(6);
        tap(R.id.tvConfirmReceivedProduct);
        // The want was set just above to 0 negotiating and 1 confirmed. Confirming the product
        // (status 11) must therefore move that one help, taking confirmed from 1 to 0 and
        // completed from 0 to 1.
        waitForStatus(help, 11);
        waitUntil(() -> Want.getQuery().get(want.getObjectId()).getCompletedHelpsNumber() == 1);
        assertEquals(0, Want.getQuery().get(want.getObjectId()).getConfirmedHelpsNumber());

        // Rate the helper: the rating screen's Back rebuilds this chat with its want.
        tap(R.id.tvRateHelper);
        // Rate helper replaces page 1 with the rating screen. Its Back rebuilds the chat, and
        // waitForChat waits for the full thread to be listed again.
        waitForPage(UserRatingFragment.class);
        actionBar().findViewById(R.id.ibBack_actionbar_userRating_edit).performClick();
        chat = waitForChat(help);
        // The rebuilt chat gets its want back through the wantDetail argument.
        assertEquals(want.getObjectId(), ((ParseObject) chat.getArguments().getParcelable("wantDetail")).getObjectId());
        // rated is set on the server, then status 11 is pushed again, so the app's help becomes
        // rated. That swaps Rate helper for View rating result, as rowsFollowTheDealStatus expects
        // for a rated 11.
        rest("PUT", "/parse/classes/Help/" + help.getObjectId(), "{\"rated\":true}");
        helperChanges(help, 11, false);
        waitUntil(() -> HMBApplication.getHelpMyWant().isRated());
        tap(R.id.tvViewRatingResult);
        waitForPage(UserRatingFragment.class);
        actionBar().findViewById(R.id.ibBack_actionbar_userRating_edit).performClick();
        chat = waitForChat(help);

        // The helper refunded: the status row's link confirms the refund was received.
        helperChanges(help, 8, false);
        waitForHelp(8);
        // Reopening makes the chat list its whole thread, so the status message pushed for 8 is
        // the last row.
        chat = reopenChat(help);
        ListView list = chatList(chat);
        int row = list.getAdapter().getCount() - 1;
        TextView notify = (TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.tvNotify);
        Spanned link = (Spanned) notify.getText();
        // The first clickable span in that row's notice confirms the refund; status 10 on the
        // server shows it went through.
        link.getSpans(0, link.length(), ClickableSpan.class)[0].onClick(notify);
        waitForStatus(help, 10);
    }

    @Test
    public void sheetShowsTheItemRejectsAndBlocksTheHelperOnAllMyWants() throws Exception {
        wanterAndHelper();
        Help help = help(want, 2);
        // A second want of the same wanter, with its own help from the same helper, shows later
        // that a block reaches every want of the wanter.
        Want other = newWant(unique("Lens"));
        other.save();
        Help otherHelp = help(other, 1);

        // Item details, whose Back returns to the chat.
        MyWantChatFragment chat = openChat(help);
        tap(R.id.tvItemDetails);
        DetailMyWantFragment detail = waitForPage(DetailMyWantFragment.class);
        // The detail shown is this chat's want, held in HMBApplication's static.
        assertEquals(want.getObjectId(), HMBApplication.getWantMyWantDetail().getObjectId());
        actionBar().findViewById(R.id.ibBack).performClick();
        chat = waitForChat(help);

        // Reject after a confirmation.
        tap(R.id.tvReject);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Reject sets status 9 and writes one status message with sub-record 1. The action bar
        // title then shows the rejected string, and the sheet keeps only Item details, as for
        // status 9 below.
        waitForStatus(help, 9);
        waitUntil(() -> statusMessages(help.getObjectId()).size() == 1);
        assertEquals(1, statusMessages(help.getObjectId()).get(0).getInt("statusSubrecord"));
        waitUntil(() -> string(R.string.rejected).equals(text(actionBar(), R.id.tvTitle)));
        assertEquals(Arrays.asList(R.id.tvItemDetails), rows());

        // Block, from the other want's chat: every help of this helper on my wants is blocked.
        actionBar().findViewById(R.id.layoutBack).performClick();
        // Back from the chat to the helpers, then to the want detail, then off the detail, so
        // openChat can start again from the My Want tab.
        waitForPage(NegotiateFragment.class);
        actionBar().findViewById(R.id.layoutBack).performClick();
        waitForPage(DetailMyWantFragment.class);
        actionBar().findViewById(R.id.ibBack).performClick();
        // want is reassigned because openOffers finds the want's row by this field.
        want = other;
        chat = openChat(otherHelp);
        tap(R.id.tvBlockHelper);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Blocking from the other want's chat blocks both helps, and exactly one BlockedHelper
        // record pairs this wanter with this helper.
        waitUntil(() -> Help.getQuery().get(help.getObjectId()).isBlocked()
                && Help.getQuery().get(otherHelp.getObjectId()).isBlocked());
        waitUntil(() -> string(R.string.helper_blocked).equals(text(actionBar(), R.id.tvTitle)));
        assertFalse(actionBar().findViewById(R.id.rlActionSheetChat).isEnabled());
        ParseQuery<BlockedHelper> blocked = ParseQuery.getQuery(BlockedHelper.class);
        blocked.whereEqualTo("wanterId", wanter.getObjectId());
        blocked.whereEqualTo("helperId", helper.getObjectId());
        waitUntil(() -> blocked.count() == 1);
        // A status message (sub-record 7) in both chats, and a push only for the chat on screen.
        waitUntil(() -> statusMessages(help.getObjectId()).size() == 2 && statusMessages(otherHelp.getObjectId()).size() == 1);
        // The earlier reject wrote index 0 for the first help, so its block message is at index 1.
        assertEquals(7, statusMessages(help.getObjectId()).get(1).getInt("statusSubrecord"));
        assertEquals(7, statusMessages(otherHelp.getObjectId()).get(0).getInt("statusSubrecord"));
        waitUntil(() -> pushes(otherHelp.getObjectId()).size() == 1 && pushes(help.getObjectId()).size() == 1);
    }

    @Test
    public void rowsFollowTheDealStatus() throws Exception {
        // Only the app is started: each sheet in this test is built from an in-memory Help, so no
        // users or wants are saved.
        startApp();
        List<Integer> negotiating = Arrays.asList(R.id.tvItemDetails, R.id.tvSuspend, R.id.tvBlockHelper, R.id.tvReject);
        List<Integer> orderable = Arrays.asList(R.id.tvItemDetails, R.id.tvSuspend, R.id.tvBlockHelper, R.id.tvReject,
                R.id.tvPlaceOrder);
        List<Integer> ordered = Arrays.asList(R.id.tvItemDetails, R.id.tvCancelOrder);
        List<Integer> itemOnly = Arrays.asList(R.id.tvItemDetails);
        // Each case pairs a status with the rows expected. For example, 2 and 10 add Place order
        // to the negotiating rows, 3 and 4 offer only Cancel order, and 7 to 9 leave Item details
        // alone.
        Object[][] cases = {
                {1, negotiating}, {2, orderable}, {3, ordered}, {4, ordered},
                {5, Arrays.asList(R.id.tvItemDetails, R.id.tvAskForRefund)},
                {6, Arrays.asList(R.id.tvItemDetails, R.id.tvAskForRefund, R.id.tvConfirmReceivedProduct)},
                {7, itemOnly}, {8, itemOnly}, {9, itemOnly}, {10, orderable},
                {11, Arrays.asList(R.id.tvItemDetails, R.id.tvAskForRefund, R.id.tvRateHelper)},
        };
        for (Object[] each : cases) {
            assertEquals("status " + each[0], each[1], rows(deal((Integer) each[0], false, false)));
        }
        // A rated 11 swaps Rate helper for View rating result, and a suspended help at 4 shows
        // Resume instead of Cancel order.
        assertEquals(Arrays.asList(R.id.tvItemDetails, R.id.tvAskForRefund, R.id.tvViewRatingResult),
                rows(deal(11, false, true)));
        assertEquals(Arrays.asList(R.id.tvItemDetails, R.id.tvResume), rows(deal(4, true, false)));
    }

    @Test
    public void sheetRebuiltByTheSystemWithoutItsHelpIsClosed() throws Exception {
        wanterAndHelper();
        openChat(help(want, 2));
        openSheet();
        // The sheet is open when the activity is rebuilt. Afterwards no fragment under the sheet's
        // tag may remain.
        controller.recreate();
        // recreate yields a new activity, so the field is read again for idle and the lookup
        // below.
        activity = controller.get();
        idle();
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("ChatDialogFragment"));
    }

    private static Help deal(int status, boolean suspended, boolean rated) {
        // Never saved. Only status, suspended and rated vary between calls, in the positions the
        // fixture's help() uses for them.
        return new Help("helper", "want", "wanter", "Wendy", "Harry", "Camera", status, false, suspended, -1, rated,
                "A camera");
    }

    /** The visible action rows of the sheet shown for this help. */
    private List<Integer> rows(Help help) throws Exception {
        ChatDialogFragment sheet = ChatDialogFragment.newInstance(null, help, 0);
        // The sheet is shown directly under its own tag, without the action bar, so no chat needs
        // to be open.
        sheet.show(activity.getSupportFragmentManager(), "rows");
        idle();
        return visibleRows(sheet);
    }

    /** Waits until the chat holds the help with this status (after a push). */
    private void waitForHelp(final int status) throws Exception {
        // The app's copy of the help, not the server's, so this waits until the pushed message has
        // been taken in.
        waitUntil(() -> HMBApplication.getHelpMyWant().getHelpStatus() == status);
    }

    /** Opens the action sheet and lists its visible action rows. */
    private List<Integer> rows() throws Exception {
        return visibleRows(openSheet());
    }

    private static List<Integer> visibleRows(ChatDialogFragment sheet) {
        List<Integer> visible = new ArrayList<Integer>();
        for (int id : ROWS) {
            if (sheet.getView().findViewById(id).getVisibility() == View.VISIBLE) {
                visible.add(id);
            }
        }
        // Each sheet is dismissed before returning, so the next openSheet or rows call shows a
        // fresh one.
        sheet.dismiss();
        idle();
        return visible;
    }

    private ChatDialogFragment openSheet() throws Exception {
        actionBar().findViewById(R.id.rlActionSheetChat).performClick();
        idle();
        // The action bar click shows the sheet under the tag ChatDialogFragment. If nothing was
        // shown, sheet is null and the next line fails.
        ChatDialogFragment sheet = (ChatDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("ChatDialogFragment");
        assertTrue(sheet.getDialog().isShowing());
        return sheet;
    }

    /** Opens the action sheet and taps a row. */
    private void tap(int row) throws Exception {
        // Each tap opens a new sheet, so a row always reflects the help's current status.
        ChatDialogFragment sheet = openSheet();
        sheet.getView().findViewById(row).performClick();
        idle();
    }

    private static String channelOf(Help help, JSONObject push) throws Exception {
        // The push's channel is kept by the backend with the push; the payload names the help.
        assertEquals(help.getObjectId(), push.getString("helpId"));
        // The where condition rides in the query string, so it is URL-encoded. It matches any push
        // whose payload text contains the help id.
        String where = java.net.URLEncoder.encode("{\"payload\":{\"$regex\":\"" + help.getObjectId() + "\"}}", "UTF-8");
        JSONObject status = new JSONObject(rest("GET", "/parse/classes/_PushStatus?where=" + where, null))
                .getJSONArray("results").getJSONObject(0);
        // The first matching push record is taken, and its stored query's channels.$in list gives
        // the channel, read as its first entry.
        return new JSONObject(status.getString("query")).getJSONObject("channels").getJSONArray("$in").getString(0);
    }
}
