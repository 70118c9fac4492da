/*
 * Robolectric tests of the profile of another user, opened on a home-screen page as
 * OtherUserProfileFragment. Each test saves a wanter's profile, feedbacks, helps and wants through
 * DiscoverTestBase and its own helpers, starts the home screen, and reaches the profile either by
 * tapping a Discover row's avatar or by handing the fragment its arguments through onSwitchToPage.
 * The checks cover the shown totals and rating stars, the link buttons, the feedbacks list that
 * replaces the profile on the same page, and the Back arrow's path to the page the profile was
 * opened from.
 */
package io.fruitful.helpmebuy.ui.discover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import org.junit.Test;

import java.time.Duration;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.Feedback;
import io.fruitful.helpmebuy.model.Help;
import io.fruitful.helpmebuy.model.UserProfile;
import io.fruitful.helpmebuy.model.Want;
import io.fruitful.helpmebuy.ui.BaseSherlockFragment;
import io.fruitful.helpmebuy.ui.MainActivity;
import io.fruitful.helpmebuy.ui.me.profile.viewfeedbacks.ViewFeedBacksFragment;
import io.fruitful.helpmebuy.ui.mywant.chat.NegotiateFragment;

/** A wanter's profile opened from Discover: what it shows, its links, the feedbacks and Back. */
public class OtherUserProfileTest extends DiscoverTestBase {

    /**
     * Saves one feedback from wanterId about helperId with the given rating; the same pair may be
     * saved more than once.
     */
    private static void saveFeedback(String helperId, String wanterId, int rating) throws Exception {
        Feedback feedback = new Feedback();
        feedback.setHelperId(helperId);
        feedback.setWanterId(wanterId);
        feedback.setRating(rating);
        feedback.setContent("Thanks from " + wanterId);
        feedback.save();
    }

    /**
     * Saves a help by helperId on a placeholder want; only the helper and the status vary between
     * calls.
     */
    private static void saveHelp(String helperId, int status) throws Exception {
        Help help = new Help(helperId, "some want", "someone", "Someone", "Helper", "Title", status, false, false,
                -1, false, "");
        help.save();
    }

    /**
     * Returns the drawable resource the star button was created from, so the test can tell full,
     * half and empty stars apart.
     */
    private static int star(View profile, int id) {
        return shadowOf(((ImageButton) profile.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Taps a tab and lets the pager finish sliding to its page. */
    private static void tap(MainActivity activity, int tab) {
        ((ViewGroup) activity.findViewById(R.id.fixed_icon_tabs)).getChildAt(tab).performClick();
        // One second of looper time lets the pager finish sliding to the tapped page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * The profile counts as loaded only when Discover's page is the profile with a view and its
     * completed-want total is filled, so the assertions never read blank counters.
     */
    private static boolean loaded(MainActivity activity) {
        return discover(activity) instanceof OtherUserProfileFragment && discover(activity).getView() != null
                && text(discover(activity).getView(), R.id.tvNumberCompletedWantDeal).length() > 0;
    }

    @Test
    public void wantersProfileShowsTheirRecordLinksAndFeedbacksAndGoesBackToDiscover() throws Exception {
        // Another logged-in user opens the profile, so the wanter is always somebody else.
        logIn("Me");
        String wanter = unique("wanter").replace(" ", "");
        UserProfile profile = saveProfile(wanter, "Wanda");
        profile.setHomeCountry("Japan");
        profile.setFacebookLink("facebook.com/wanda");
        profile.setWebsiteLink("https://wanda.example");
        profile.save();
        // buyerA rates twice, so three feedbacks come from two users; the expected 4.5 and "Rated
        // by 2 users" match one rating per user (4 and 5) rather than all three, which would
        // average 4.33.
        saveFeedback(wanter, "buyerA", 4);
        saveFeedback(wanter, "buyerB", 5);
        saveFeedback(wanter, "buyerA", 4);
        // Three helps give the offer total 3, and only one of their statuses counts as a completed
        // deal.
        saveHelp(wanter, 11);
        saveHelp(wanter, 2);
        saveHelp(wanter, 1);
        // A second want of the wanter, with no category, stays out of the feed but adds to the
        // published total of 2; only one of the two wants counts as completed.
        Want done = new Want(unique("Done"));
        done.setWanterId(wanter);
        done.setStatus(3);
        done.save();
        Want want = saveWant(unique("Wanda's want"), wanter);
        MainActivity activity = startHome();

        // Row 0 is Wanda's want, the only want in this test's category.
        row(activity, 0).findViewById(R.id.ivAvatar).performClick();
        waitFor(() -> loaded(activity));
        View page = discover(activity).getView();
        assertEquals("Wanda", text(page, R.id.tvUsername));
        assertEquals("Japan", text(page, R.id.tvHomeCountry));
        assertTrue(text(page, R.id.tvMemberSince).length() > 0);
        assertEquals("4.5", text(page, R.id.tvNumberRating));
        // A 4.5 rating fills the fourth star and shows the fifth as half.
        assertEquals(R.drawable.rating_color, star(page, R.id.ibStarFour));
        assertEquals(R.drawable.rating_half, star(page, R.id.ibStarFive));
        assertEquals("Rated by 2 users", text(page, R.id.tvNumberUserRating));
        assertEquals("3", text(page, R.id.tvNumberOfferHelp));
        assertEquals("1", text(page, R.id.tvNumberCompletedHelpDeal));
        assertEquals("2", text(page, R.id.tvNumberPublishWant));
        assertEquals("1", text(page, R.id.tvNumberCompletedWantDeal));
        // No LinkedIn link was saved, so its button is hidden.
        assertEquals(View.GONE, page.findViewById(R.id.btnLinkedIn).getVisibility());

        page.findViewById(R.id.btnFacebook).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://facebook.com/wanda", browser.getDataString());
        page.findViewById(R.id.btnWebsite).performClick();
        assertEquals("https://wanda.example", shadowOf(activity).getNextStartedActivity().getDataString());

        // Another page changing (as the My Help page does when it opens a chat) builds every page
        // again; the profile then shows the same totals.
        activity.onSwitchToPage(page(activity, 2), 2);
        // Waiting for a view other than the old one proves the page was built again.
        waitFor(() -> loaded(activity) && discover(activity).getView() != page);
        View again = discover(activity).getView();
        assertEquals("4.5", text(again, R.id.tvNumberRating));
        assertEquals("1", text(again, R.id.tvNumberCompletedHelpDeal));
        assertEquals("1", text(again, R.id.tvNumberCompletedWantDeal));

        again.findViewById(R.id.btnViewAllFeedbacks).performClick();
        settle();
        assertTrue(discover(activity) instanceof ViewFeedBacksFragment);
        ListView feedbacks = (ListView) discover(activity).getView().findViewById(R.id.lvFeedback);
        waitFor(() -> feedbacks.getAdapter() != null);
        // The list holds all three feedbacks, including buyerA's repeated one.
        assertEquals(3, feedbacks.getAdapter().getCount());

        // The first Back returns from the feedbacks to the profile and the second from the profile
        // to the Discover feed.
        activity.getSupportActionBar().getCustomView().findViewById(R.id.ibArrowBack).performClick();
        waitFor(() -> loaded(activity));
        activity.getSupportActionBar().getCustomView().findViewById(R.id.ibArrowBack).performClick();
        settle();
        assertTrue(discover(activity) instanceof DiscoverFragment);
        assertEquals(want.getTitle(), titles(activity).get(0));
    }

    @Test
    public void backToTheNegotiationKeepsItsPageCounters() throws Exception {
        logIn("Me");
        String wanter = unique("wanter").replace(" ", "");
        saveProfile(wanter, "Wanda");
        saveFeedback(wanter, "buyerA", 4);
        Want want = saveWant(unique("Negotiated"), wanter);
        MainActivity activity = startHome();

        // The profile opened from the negotiation page of My Want, with the arguments it sends.
        BaseSherlockFragment profile = new OtherUserProfileFragment();
        // The negotiation page's counters 2, 1 and 3 go in with the profile and must come back
        // unchanged.
        Bundle data = new Bundle();
        data.putString("userId", wanter);
        data.putInt("fromNegotiate", 1);
        data.putInt("number_page_chat", 2);
        data.putInt("number_page_confirm", 1);
        data.putInt("number_page_completed", 3);
        data.putInt("loadAgainNegotiateMyWant", 0);
        data.putParcelable("wantDetail", want);
        profile.setArguments(data);
        // What the My Want pages keep for their want detail, as when the negotiation was opened.
        HMBApplication.setWantMyWantDetail(want);
        // Puts the profile on page 1, then taps that tab to bring it into view.
        activity.onSwitchToPage(profile, 1);
        tap(activity, 1);
        // View all feedbacks only needs to show, which the saved feedback provides.
        waitFor(() -> page(activity, 1).getView() != null && "Wanda".equals(text(page(activity, 1).getView(),
                R.id.tvUsername)) && page(activity, 1).getView().findViewById(R.id.btnViewAllFeedbacks).isShown());

        // The feedbacks open on this page, and come back to the profile there.
        page(activity, 1).getView().findViewById(R.id.btnViewAllFeedbacks).performClick();
        settle();
        // The feedbacks replace page 1 only, while page 0 stays on the Discover feed.
        assertTrue(page(activity, 1) instanceof ViewFeedBacksFragment);
        assertTrue(discover(activity) instanceof DiscoverFragment);
        activity.getSupportActionBar().getCustomView().findViewById(R.id.ibArrowBack).performClick();
        settle();
        assertTrue(page(activity, 1) instanceof OtherUserProfileFragment);
        activity.getSupportActionBar().getCustomView().findViewById(R.id.ibArrowBack).performClick();
        settle();

        // The second Back leaves the profile for the negotiation page, whose arguments carry the
        // same three counters.
        assertTrue(page(activity, 1) instanceof NegotiateFragment);
        Bundle back = page(activity, 1).getArguments();
        assertEquals(2, back.getInt("number_page_chat"));
        assertEquals(1, back.getInt("number_page_confirm"));
        assertEquals(3, back.getInt("number_page_completed"));
    }
}
