/*
 * Checks the helper-rating page of the My Want screens against the backend. The test saves a
 * completed want, a help and the helper's profile, then opens UserRatingFragment through
 * openRating. It submits once with no star and again with four stars and a note, then reads back
 * from the server the saved Feedback, the help's rated flag, the chat message and the push. It
 * then opens the page again on the stored help to check the read-only view. feedbacks and pushes
 * query by the help's objectId, so the help must be saved before either is used.
 */
package io.fruitful.helpmebuy.ui.mywant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.parse.ParseQuery;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.ChatMessage;
import io.fruitful.helpmebuy.model.Feedback;
import io.fruitful.helpmebuy.model.Help;
import io.fruitful.helpmebuy.model.UserProfile;
import io.fruitful.helpmebuy.model.Want;
import io.fruitful.helpmebuy.push.PushDelivery;
import io.fruitful.helpmebuy.ui.MainActivity;
import io.fruitful.helpmebuy.ui.mywant.userrating.UserRatingFragment;

/**
 * Rating the helper of a completed deal from the My Want chat; a rated help shows the
 * saved rating.
 */
public class MyWantRatingTest extends MyWantScreens {

    @Test
    public void rateTheHelperSavesFeedbackMarksTheHelpAndTellsTheHelper() throws Exception {
        logIn("Rita");
        Want want = want(unique("Bike"), 0, 0, 1, 0);
        want.save();
        // help() gives the helper an id built from System.nanoTime, which the profile below and
        // the pushes filter reuse.
        final Help help = help(want, 9, 0);
        help.save();
        // Saving a profile under the helper's id lets the page show "Hal Helper", which is awaited
        // before anything is tapped.
        UserProfile helper = new UserProfile();
        helper.setUserId(help.getHelperId());
        helper.setDisplayName("Hal Helper");
        helper.save();

        MainActivity activity = startApp();
        tapMyWantTab(activity);
        final View rating = openRating(activity, help);
        waitUntil(() -> "Hal Helper".equals(text(rating, R.id.tvAccountName_userRating)));
        View submit = activity.getSupportActionBar().getCustomView().findViewById(R.id.btnSubmit_actionbar_userRating);
        assertEquals(View.VISIBLE, submit.getVisibility());
        submit.performClick(); // no star yet: nothing is saved

        rating.findViewById(R.id.imbRateFour_userRating).performClick();
        ((EditText) rating.findViewById(R.id.edt_leaveFeedback_userRating)).setText("Fast and careful");
        submit.performClick();
        // The submit's results are awaited here: both the recorded push and the page leaving
        // UserRatingFragment, before the server is read.
        waitUntil(() -> !pushes(help).isEmpty() && !(page1(activity) instanceof UserRatingFragment));

        // get(0) throws if no Feedback was saved for this help.
        Feedback feedback = feedbacks(help).get(0);
        assertEquals(4, feedback.getRating());
        assertEquals("Fast and careful", feedback.getContent());
        assertEquals(help.getHelperId(), feedback.getHelperId());
        assertEquals(userId, feedback.getWanterId());
        // Fetched again from the server, since the local help object was built with rated set to
        // false.
        assertTrue(ParseQuery.getQuery(Help.class).get(help.getObjectId()).isRated());
        ChatMessage message = ParseQuery.getQuery(ChatMessage.class).whereEqualTo("helpId", help.getObjectId()).getFirst();
        assertEquals(5, message.getInt("messageType"));
        assertEquals(4, message.getInt("statusSubrecord"));
        assertFalse(message.getBoolean("senderIsHelper"));
        JSONObject push = pushes(help).get(0);
        // The push carries the sub-record as the string "4", the same value as statusSubrecord on
        // the chat message.
        assertEquals("4", push.getJSONObject("data").getString("helpStatusSubRecord"));
        assertEquals(want.getObjectId(), push.getJSONObject("data").getString("wantId"));

        // The rated help, opened again: the saved stars and text, read-only, no Submit.
        final View rated = openRating(activity, ParseQuery.getQuery(Help.class).get(help.getObjectId()));
        waitUntil(() -> "Fast and careful".equals(text(rated, R.id.tvFeedback_userRating)));
        assertEquals(R.drawable.rating_color, star(rated, R.id.imbRateFour_userRating));
        assertEquals(R.drawable.rating_gray, star(rated, R.id.imbRateFive_userRating));
        assertFalse(rated.findViewById(R.id.imbRateOne_userRating).isEnabled());
        assertEquals(View.GONE, rated.findViewById(R.id.edt_leaveFeedback_userRating).getVisibility());
        assertEquals(View.GONE, activity.getSupportActionBar().getCustomView()
                .findViewById(R.id.btnSubmit_actionbar_userRating).getVisibility());
    }

    /** What the chat's "rate" does: the help handed on, the rating page shown in place of the chat. */
    private static View openRating(MainActivity activity, Help help) {
        UserRatingFragment fragment = new UserRatingFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("tagRating", 1);
        // The help goes through the application's shared state, which clearAppState resets to null
        // before each test.
        HMBApplication.getInstance().setHelpMyWant(help);
        fragment.setArguments(bundle);
        // Position 1 is the pager slot that page1 reads.
        activity.onSwitchToPage(fragment, 1);
        idle();
        assertTrue(page1(activity) instanceof UserRatingFragment);
        return page1(activity).getView();
    }

    private static int star(View root, int id) {
        // Robolectric's shadow reports the resource id the drawable was made from, so a star
        // compares as rating_color or rating_gray.
        return shadowOf(((ImageButton) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static List<Feedback> feedbacks(Help help) throws Exception {
        return ParseQuery.getQuery(Feedback.class).whereEqualTo("helpId", help.getObjectId()).find();
    }

    /** The pushes the backend's stand-in recorded for the helper about this help. */
    private static List<JSONObject> pushes(Help help) throws Exception {
        List<JSONObject> found = new java.util.ArrayList<JSONObject>();
        JSONArray pushes = PushDelivery.recorded(help.getHelperId());
        // Keeps only the pushes whose data names this help's objectId.
        for (int i = 0; i < pushes.length(); i++) {
            if (help.getObjectId().equals(pushes.getJSONObject(i).getJSONObject("data").optString("helpId"))) {
                found.add(pushes.getJSONObject(i));
            }
        }
        return found;
    }
}
