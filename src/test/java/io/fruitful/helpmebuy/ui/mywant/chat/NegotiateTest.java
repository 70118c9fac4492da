/*
 * Checks the list of offers on a want: one row per help, showing the helper's name, an unread
 * badge, the last message and a section header named after the deal's stage. Two helps are set up
 * on the same want: one negotiating with two unread messages, and one from a second helper that is
 * filed under order placed. The test then walks from a row to the helper's profile, to the chat,
 * and to a new want, and after each step it checks that Back returns to the right page. It also
 * checks that the page arguments, meaning the want and the chat page number, survive the round
 * trip.
 */
package io.fruitful.helpmebuy.ui.mywant.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.parse.ParseUser;

import org.junit.Test;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.Help;
import io.fruitful.helpmebuy.model.UserProfile;
import io.fruitful.helpmebuy.ui.discover.OtherUserProfileFragment;
import io.fruitful.helpmebuy.ui.mywant.DetailMyWantFragment;
import io.fruitful.helpmebuy.ui.quickwant.QuickWantActivity;

/** The offers on my want (NegotiateFragment). */
public class NegotiateTest extends DealFixture {

    @Test
    public void offersAreGroupedByDealAndOpenChatProfileNewWantAndBack() throws Exception {
        wanterAndHelper();
        Help negotiating = help(want, 2);
        // Two unread messages for the wanter; the row's badge must show exactly this number.
        negotiating.setNumberUnreadMessageWanter(2);
        negotiating.save();
        helperSays(negotiating, "I can get it for 180 USD");
        ParseUser otherHelper = signUp("hana");
        UserProfile otherProfile = new UserProfile();
        otherProfile.setUserId(otherHelper.getObjectId());
        otherProfile.setDisplayName("Hana");
        otherProfile.save();
        // A second helper's help, built directly with its own constructor arguments. The list
        // files it under the order-placed header checked below.
        Help ordered = new Help(otherHelper.getObjectId(), want.getObjectId(), wanter.getObjectId(), wanterName,
                "Hana", want.getTitle(), 3, false, false, -1, false, want.getDescription());
        ordered.save();
        helperSays(ordered, "Order received");

        NegotiateFragment offers = openOffers();
        assertEquals(string(R.string.title_detail), text(actionBar(), R.id.tvTitle));
        final ListView rows = (ListView) offers.getView().findViewById(R.id.lvNegotiate);
        // Rows are found by object id, because the grouping by deal decides their order.
        waitUntil(() -> position(rows, negotiating.getObjectId()) >= 0 && position(rows, ordered.getObjectId()) >= 0);
        View row = row(rows, negotiating);
        assertEquals(helperName, text(row, R.id.tvName));
        assertEquals("2", text(row, R.id.notificationNumber));
        assertTrue(shown(row, R.id.notificationNumber));
        // The sender label is the helper's name followed by a colon, shown in front of the last
        // message.
        assertEquals(helperName + ":", text(row, R.id.tvSenderName));
        assertEquals("I can get it for 180 USD", text(row, R.id.tvMessageLast));
        assertEquals(string(R.string.negotiating_uppercase), text(row, R.id.header));
        View orderedRow = row(rows, ordered);
        assertEquals("Hana", text(orderedRow, R.id.tvName));
        assertEquals(string(R.string.order_placed_uppercase), text(orderedRow, R.id.header));
        // With no unread messages the badge is INVISIBLE rather than GONE, so it still takes up
        // its space in the row.
        assertEquals(View.INVISIBLE, orderedRow.findViewById(R.id.notificationNumber).getVisibility());

        // The avatar opens the helper's profile, whose Back returns to the offers of the want, on the
        // same pages of My Want.
        int pageChat = offers.getArguments().getInt("number_page_chat");
        row.findViewById(R.id.ivAvatar).performClick();
        OtherUserProfileFragment profile = waitForPage(OtherUserProfileFragment.class);
        assertEquals(helper.getObjectId(), profile.getArguments().getString("userId"));
        final View card = profile.getView();
        // The profile is complete once the username and the rating line are shown; the rating line
        // is formatted with 0 raters for a new helper.
        waitUntil(() -> helperName.equals(text(card, R.id.tvUsername))
                && text(card, R.id.tvNumberUserRating).equals(String.format(string(R.string.title_rated_by_users), 0)));
        actionBar().findViewById(R.id.ibArrowBack).performClick();
        offers = waitForPage(NegotiateFragment.class);
        // The rebuilt offers page still carries the same want in its wantDetail argument.
        assertEquals(want.getObjectId(), ((com.parse.ParseObject) offers.getArguments().getParcelable("wantDetail")).getObjectId());
        assertEquals(pageChat, offers.getArguments().getInt("number_page_chat"));

        // A row opens the chat with that helper; the chat's Back comes back to the offers.
        final ListView again = (ListView) offers.getView().findViewById(R.id.lvNegotiate);
        waitUntil(() -> position(again, negotiating.getObjectId()) >= 0);
        int position = position(again, negotiating.getObjectId());
        again.performItemClick(again.getAdapter().getView(position, null, again), position, position);
        waitForChat(negotiating);
        // Opening a chat from a row also sets the application's current help to that row's help.
        assertEquals(negotiating.getObjectId(), HMBApplication.getHelpMyWant().getObjectId());
        assertEquals(helperName, text(actionBar(), R.id.tvTitle));
        actionBar().findViewById(R.id.layoutBack).performClick();
        offers = waitForPage(NegotiateFragment.class);

        // New want, then Back to the want's detail.
        actionBar().findViewById(R.id.ibQuickWant).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(QuickWantActivity.class.getName(), started.getComponent().getClassName());
        actionBar().findViewById(R.id.layoutBack).performClick();
        waitForPage(DetailMyWantFragment.class);
    }

    /**
     * Builds a fresh row view for the help's position in the adapter.
     */
    private static View row(ListView rows, Help help) {
        int position = position(rows, help.getObjectId());
        return rows.getAdapter().getView(position, null, rows);
    }
}
