/*
 * Exercises the My Profile page and the pages it opens: the figures and rating stars it derives
 * from saved feedback, helps, wants and blocks; a rename that must spread to every row naming the
 * user; a new avatar and home country saved through the back-button prompt; password changes and
 * their rules; and the two feedback lists. Each test seeds rows on the server through
 * `inBackground`, then starts the main activity and reaches the page through the Me tab. Results
 * are read back from the UI, the stored preferences and fresh server queries.
 */
package io.fruitful.helpmebuy.ui.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.BlockedHelper;
import io.fruitful.helpmebuy.model.Feedback;
import io.fruitful.helpmebuy.model.Help;
import io.fruitful.helpmebuy.model.UserProfile;
import io.fruitful.helpmebuy.model.Want;
import io.fruitful.helpmebuy.ui.MainActivity;
import io.fruitful.helpmebuy.ui.account.AccountTestBase;
import io.fruitful.helpmebuy.ui.account.SignUpTest;
import io.fruitful.helpmebuy.ui.me.profile.MyProfileFragment;
import io.fruitful.helpmebuy.ui.me.profile.changepassword.ChangePasswordFragment;
import io.fruitful.helpmebuy.ui.me.profile.viewfeedbacks.FeedBacksFragment;
import io.fruitful.helpmebuy.ui.quickwant.SelectCountryActivity;

public class MyProfileTest extends AccountTestBase {

    /**
     * Builds an unsaved feedback row; whoever is passed as helper is the one the rating is about.
     */
    private static Feedback feedback(String helperId, String wanterId, int rating, String content) {
        Feedback feedback = new Feedback();
        feedback.setHelperId(helperId);
        feedback.setWanterId(wanterId);
        feedback.setRating(rating);
        feedback.setContent(content);
        return feedback;
    }

    private static Help help(String helperId, String wanterId, int status) {
        Help help = new Help();
        help.setHelperId(helperId);
        help.setWanterId(wanterId);
        help.setHelpStatus(status);
        // Every help gets its own unique want id, so rows from separate tests or calls never share
        // a want.
        help.setWantId(unique("want"));
        return help;
    }

    /** A want of the user that stays out of everybody's Discover feed. */
    private static Want want(String wanterId, int status) {
        Want want = new Want();
        want.setTitle(unique("Profile want"));
        want.setWanterId(wanterId);
        want.setStatus(status);
        want.setIsSuspended(true);
        return want;
    }

    private static MyProfileFragment openMyProfile(MainActivity main) throws Exception {
        click(openMeTab(main).getView(), R.id.lnMyProfile);
        MyProfileFragment profile = waitForPage(main, MyProfileFragment.class);
        // Member-since text is filled in only once the profile has loaded, so waiting for it makes
        // the page safe to read.
        TextView memberSince = (TextView) profile.getView().findViewById(R.id.tvMemberSince);
        waitUntil(() -> memberSince.getText().length() > 0);
        return profile;
    }

    private static int starOf(View root, int id) {
        // Returns the drawable resource id the star's image was created from, so stars can be
        // compared to drawable ids rather than bitmaps.
        return shadowOf(((ImageButton) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void myProfileShowsCountsAndStarsAndSavesTheNameEverywhere() throws Exception {
        String me = newLoggedInUser(unique("Profile")).getObjectId();
        String wanter1 = unique("wanter"), wanter2 = unique("wanter"), helper = unique("helper");
        // Seeded so each figure has a known value. Two feedbacks about me rated 4 and 5 give 4.5
        // from 2 users; a third is mine about a helper. Two helps list me as helper, and the page
        // counts one of them as completed. Three wants are mine, and one completed want deal is
        // expected.
        List<ParseObject> rows = new ArrayList<ParseObject>(Arrays.asList(
                feedback(me, wanter1, 4, "good"), feedback(me, wanter2, 5, "great"),
                feedback(helper, me, 3, "fine"),
                help(me, wanter1, 11), help(me, wanter2, 2), help(helper, me, 2),
                want(me, 3), want(me, 1), want(me, 1)));
        BlockedHelper block = new BlockedHelper();
        block.setWanterId(wanter1);
        block.setHelperId(me);
        rows.add(block);
        inBackground(() -> {
            ParseObject.saveAll(rows);
            return null;
        });

        MainActivity main = startMain();
        View root = openMyProfile(main).getView();
        // The offer-help count arriving is the wait point; the other figures are read right after
        // it.
        waitUntil(() -> "2".equals(((TextView) root.findViewById(R.id.tvNumberOfferHelp)).getText().toString()));
        assertEquals("4.5", ((TextView) root.findViewById(R.id.tvNumberRating)).getText().toString());
        assertEquals(String.format(string(R.string.title_rated_by_users), 2),
                ((TextView) root.findViewById(R.id.tvNumberUserRating)).getText().toString());
        assertEquals("1", ((TextView) root.findViewById(R.id.tvNumberCompletedHelpDeal)).getText().toString());
        assertEquals("3", ((TextView) root.findViewById(R.id.tvNumberPublishWant)).getText().toString());
        assertEquals("1", ((TextView) root.findViewById(R.id.tvNumberCompletedWantDeal)).getText().toString());
        // A 4.5 rating fills the fourth star and half-fills the fifth.
        assertEquals(R.drawable.rating_color, starOf(root, R.id.ibStarFour));
        assertEquals(R.drawable.rating_half, starOf(root, R.id.ibStarFive));
        assertEquals("Hong Kong", ((TextView) root.findViewById(R.id.tvHomeCountry)).getText().toString());

        // Any page's replacement (a want opened from Discover, say) rebuilds every page: the same
        // profile page loads again and shows the same figures.
        pager(main).getAdapter().notifyDataSetChanged();
        View again = waitForPage(main, MyProfileFragment.class).getView();
        assertTrue(again != root);
        waitUntil(() -> "2".equals(((TextView) again.findViewById(R.id.tvNumberOfferHelp)).getText().toString()));
        assertEquals("4.5", ((TextView) again.findViewById(R.id.tvNumberRating)).getText().toString());
        assertEquals("1", ((TextView) again.findViewById(R.id.tvNumberCompletedHelpDeal)).getText().toString());
        assertEquals("1", ((TextView) again.findViewById(R.id.tvNumberCompletedWantDeal)).getText().toString());

        String newName = unique("Renamed");
        // Both fields are edited before one save, which must update the stored display name and
        // the shown username at once.
        type(again, R.id.etDisplayname, newName);
        type(again, R.id.etAboutMe, "I buy books");
        click(actionBar(main), R.id.btSave);
        waitForAlert(string(R.string.update_profile_success));
        assertEquals(newName, HMBApplication.getInstance().getHMBPref().getDisplayNameUser());
        assertEquals(newName, ((TextView) again.findViewById(R.id.tvUsername)).getText().toString());

        // The rename spreads to the other rows after the save reports success, so this polls: each
        // pass refetches every seeded row and the user. Because of the short-circuit, the row
        // check runs only once the user's displayName has changed.
        waitUntil(() -> inBackground(() -> {
            for (ParseObject row : rows) {
                row.fetch();
            }
            return newName.equals(ParseUser.getQuery().get(me).getString("displayName"));
        }) && allRenamed(rows, me, newName));
        UserProfile profile = inBackground(() -> UserProfile.getQuery().whereEqualTo("userId", me).getFirst());
        assertEquals(newName, profile.getDisplayName());
        assertEquals("I buy books", profile.getAboutMe());
    }

    /** Each row names the user under the field of the user's side. */
    private static boolean allRenamed(List<ParseObject> rows, String me, String name) {
        for (ParseObject row : rows) {
            String field;
            // A want here is always one of mine, so my name sits in its wanter field.
            if (row instanceof Want) {
                field = "wanterDisplayName";
            } else if (row instanceof BlockedHelper) {
                field = "helperDisplayName";
            } else {
                // Feedback and help rows name me on whichever side holds my id. For example,
                // feedback(me, wanter1, …) uses helperDisplayName, while feedback(helper, me, …)
                // uses wanterDisplayName.
                field = me.equals(row.getString("helperId")) ? "helperDisplayName" : "wanterDisplayName";
            }
            if (!name.equals(row.getString(field))) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void myProfileChangesAvatarAndHomeCountryAndAsksToSaveOnBack() throws Exception {
        String me = newLoggedInUser(unique("Avatar")).getObjectId();
        // Left by a ship-to pick made earlier (Quick Want or Preference).
        HMBApplication.getInstance().setCallFromShipTo(true);
        MainActivity main = startMain();
        View root = openMyProfile(main).getView();

        click(root, R.id.ibEditPhoto);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // Camera
        ShadowActivity.IntentForResult camera = waitForStartForResult(main);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera app is expected to write the photo to the output URI, so the test writes a
        // picture there before delivering the result.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = main.getContentResolver().openOutputStream(output)) {
            Files.copy(SignUpTest.pictureFile("camera.png").toPath(), out);
        }
        // The camera result carries no data, so the app has to read the photo from the URI it
        // chose; cropping then follows.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        SignUpTest.cropAndReturn(main, waitForStartForResult(main));

        click(root, R.id.rlHomeCountry);
        ShadowActivity.IntentForResult pick = waitForStartForResult(main);
        SelectCountryActivity countries = startFrom(SelectCountryActivity.class, pick.intent);
        ListView list = (ListView) countries.findViewById(R.id.listView_selectCountry);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // The country list loads asynchronously and its order is not fixed here, so Japan's row
        // index is searched for by the row's "value" field.
        int japan = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("Japan".equals(((ParseObject) list.getAdapter().getItem(i)).getString("value"))) {
                japan = i;
            }
        }
        list.performItemClick(null, japan, japan);
        // Picking a row finishes the chooser at once; its result is then handed back to the main
        // activity.
        assertTrue(countries.isFinishing());
        returnResult(main, pick, countries);
        assertEquals("Japan", ((TextView) root.findViewById(R.id.tvHomeCountry)).getText().toString());
        assertEquals("Japan", ((TextView) root.findViewById(R.id.tvLocation)).getText().toString());
        // After the result is handled, the My Profile pick flag is off again.
        assertFalse(HMBApplication.getInstance().isCallFromMyProfile());

        // Unsaved changes make back ask to save; confirming saves before returning to the Me page.
        click(actionBar(main), R.id.ibArrowBack);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.save_content), shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForPage(main, MeFragment.class);

        UserProfile profile = inBackground(() -> UserProfile.getQuery().whereEqualTo("userId", me).getFirst());
        assertEquals("Japan", profile.getHomeCountry());
        assertNotNull(profile.getProfilePicture());
        // The stored picture URL must equal the uploaded file's URL, so later screens read the
        // same picture.
        assertEquals(profile.getProfilePicture().getUrl(), HMBApplication.getInstance().getHMBPref().getProfilePictureUser());
    }

    @Test
    public void changePasswordFromMyProfileSavesTheNewPassword() throws Exception {
        ParseUser user = newLoggedInUser(unique("Password"));
        MainActivity main = startMain();
        View profile = openMyProfile(main).getView();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.rlChangePassword).getVisibility());
        click(profile, R.id.rlChangePassword);
        View root = waitForPage(main, ChangePasswordFragment.class).getView();

        type(root, R.id.etOldPassword, PASSWORD);
        type(root, R.id.etNewPassword, "newsecret1");
        type(root, R.id.etRepeatNewPassword, "newsecret1");
        click(actionBar(main), R.id.btSave);
        // Back before the save answers: the save goes on and its result still shows.
        click(actionBar(main), R.id.ibArrowBack);
        waitForAlert(string(R.string.successful_change_password));

        String email = user.getEmail();
        // Logging in with the new password proves the server took it, and that it is the same
        // account.
        ParseUser loggedIn = inBackground(() -> ParseUser.logIn(email, "newsecret1"));
        assertEquals(user.getObjectId(), loggedIn.getObjectId());
    }

    @Test
    public void changePasswordRules() throws Exception {
        newLoggedInUser(unique("Password rules"));
        MainActivity main = startMain();
        click(openMyProfile(main).getView(), R.id.rlChangePassword);
        View root = waitForPage(main, ChangePasswordFragment.class).getView();
        View save = actionBar(main).findViewById(R.id.btSave);

        type(root, R.id.etOldPassword, PASSWORD);
        type(root, R.id.etNewPassword, "short");
        type(root, R.id.etRepeatNewPassword, "short");
        // With a new password that is too short, the save button stays disabled.
        assertFalse(save.isEnabled());

        type(root, R.id.etOldPassword, "notmypassword");
        type(root, R.id.etNewPassword, "newsecret1");
        type(root, R.id.etRepeatNewPassword, "newsecret1");
        assertTrue(save.isEnabled());
        save.performClick();
        // A wrong old password shows the wrong-password alert.
        assertEquals(string(R.string.wrong_password), alertMessage());

        type(root, R.id.etOldPassword, PASSWORD);
        type(root, R.id.etRepeatNewPassword, "newsecret2");
        save.performClick();
        // A repeat that differs from the new password shows that same wrong-password alert.
        assertEquals(string(R.string.wrong_password), alertMessage());

        type(root, R.id.etNewPassword, PASSWORD);
        type(root, R.id.etRepeatNewPassword, PASSWORD);
        save.performClick();
        // A new password equal to the old one is refused with its own message.
        assertEquals(string(R.string.new_password_should_be_different), alertMessage());

        // Accounts that log in through Facebook or Twitter have no password to change.
        HMBApplication.getInstance().getHMBPref().setAccountTypeUser(2);
        click(actionBar(main), R.id.ibArrowBack);
        View profile = waitForPage(main, MyProfileFragment.class).getView();
        assertEquals(View.GONE, profile.findViewById(R.id.rlChangePassword).getVisibility());
    }

    @Test
    public void feedbackListsShowFeedbackAboutMeAndMineAboutHelpers() throws Exception {
        String me = newLoggedInUser(unique("Feedback")).getObjectId();
        String wanter = unique("wanter"), helper = unique("helper");
        String wanterName = unique("Wanter"), helperName = unique("Helper");
        // The profiles give the other users display names, which the feedback lists must show in
        // place of raw ids.
        UserProfile wanterProfile = new UserProfile();
        wanterProfile.setUserId(wanter);
        wanterProfile.setDisplayName(wanterName);
        UserProfile helperProfile = new UserProfile();
        helperProfile.setUserId(helper);
        helperProfile.setDisplayName(helperName);
        inBackground(() -> {
            ParseObject.saveAll(Arrays.asList(wanterProfile, helperProfile,
                    feedback(me, wanter, 5, "Bought it fast"), feedback(helper, me, 4, "Clear wanter")));
            return null;
        });
        MainActivity main = startMain();

        click(openMyProfile(main).getView(), R.id.rlViewFeedbackAboutYou);
        View row = onlyRow(main);
        assertEquals(wanterName, ((TextView) row.findViewById(R.id.tvName_feedbackItem)).getText().toString());
        assertEquals("Bought it fast", ((TextView) row.findViewById(R.id.tvContent_feedbackItem)).getText().toString());
        assertEquals(string(R.string.feedbacks_about_me),
                ((TextView) actionBar(main).findViewById(R.id.tvTitle)).getText().toString());

        click(actionBar(main), R.id.ibArrowBack);
        View profile = waitForPage(main, MyProfileFragment.class).getView();
        click(profile, R.id.rlViewFeedbackToHelper);
        row = onlyRow(main);
        assertEquals(helperName, ((TextView) row.findViewById(R.id.tvName_feedbackItem)).getText().toString());
        assertEquals("Clear wanter", ((TextView) row.findViewById(R.id.tvContent_feedbackItem)).getText().toString());
    }

    /** The single row the feedback page lists, once its profiles are loaded. */
    private static View onlyRow(MainActivity main) throws Exception {
        FeedBacksFragment page = waitForPage(main, FeedBacksFragment.class);
        ListView list = (ListView) page.getView().findViewById(R.id.lvFeedback);
        // The adapter is set only after the rows and their profiles load, so the count is read
        // once it exists; exactly one row is allowed.
        waitUntil(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        return list.getAdapter().getView(0, null, list);
    }
}
