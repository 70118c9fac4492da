/*
 * Checks what happens when a Discover row, its photos and its detail page are tapped, with wants
 * saved through the base class. Tapping a row or its photo swaps the Discover page for
 * DetailDiscoverFragment, and a detail photo starts ImageDiscoverActivity. The row's buttons offer
 * help, favourite and copy, and its action sheet offers help, favourite removal and reporting.
 * actionSheet, alert and confirmHelpAndExpect wrap the dialogs: in both help paths a confirmation
 * alert has to be accepted before an answer follows. The outcomes are then read back through Parse
 * queries and HMBApplication's static fields.
 */
package io.fruitful.helpmebuy.ui.discover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseFile;
import com.parse.ParseQuery;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.ChatMessage;
import io.fruitful.helpmebuy.model.FavoriteWant;
import io.fruitful.helpmebuy.model.Feedback;
import io.fruitful.helpmebuy.model.Help;
import io.fruitful.helpmebuy.model.InappropriateWant;
import io.fruitful.helpmebuy.model.UserPreference;
import io.fruitful.helpmebuy.model.Want;
import io.fruitful.helpmebuy.ui.MainActivity;
import io.fruitful.helpmebuy.ui.myhelp.chat.MyHelpChatFragment;
import io.fruitful.helpmebuy.ui.quickwant.QuickWantActivity;
import io.fruitful.helpmebuy.widgets.SwipeView;

/** A want's detail and the actions on a Discover row: help, favourite, copy and report. */
public class DiscoverActionsTest extends DiscoverTestBase {

    /** The action sheet a row's "..." button opens. */
    private static View actionSheet(MainActivity activity, int index) {
        row(activity, index).findViewById(R.id.lnActionSheet).performClick();
        // settle lets the fragment manager add the sheet before it is looked up by its tag.
        settle();
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("wantDiscoverFragmentDialog");
        return sheet.getView();
    }

    /** The alert on screen, if its message is the given one. */
    private static AlertDialog alert(String message) {
        // Only the most recent dialog is inspected; the method returns null unless it is an
        // AlertDialog on screen with exactly this message, so waitFor can poll for one answer in
        // particular.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing() && shadowOf((AlertDialog) dialog).getMessage() != null
                && message.equals(shadowOf((AlertDialog) dialog).getMessage().toString())) {
            return (AlertDialog) dialog;
        }
        return null;
    }

    /** Confirms the "offer help" question and waits for the answer with the message. */
    private static void confirmHelpAndExpect(MainActivity activity, String message) throws Exception {
        AlertDialog confirm = alert(activity.getString(R.string.help_content));
        // Accepting the confirmation is what starts the checks; the answer alert shows up later,
        // so the test waits for its message before dismissing it.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> alert(message) != null);
        alert(message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void rowOrPhotoOpensTheDetailAndItsPhotoOpensTheViewer() throws Exception {
        logIn("Me");
        Want photographed = saveWant(unique("Camera bag"), "wanter1");
        // A saved ParseFile set as the first photo gives the row, the detail and the viewer a
        // photo to show.
        ParseFile photo = new ParseFile("bag.jpg", new byte[] {1, 2, 3});
        photo.save();
        photographed.setPhotoOne(photo);
        photographed.setDescription("Black, with two pockets");
        photographed.save();
        Want newer = saveWant(unique("Tripod"), "wanter1");
        MainActivity activity = startHome();
        assertEquals(Arrays.asList(newer.getTitle(), photographed.getTitle()), titles(activity));

        ListView list = feed(activity);
        // The list position is one more than the row index passed to row(), here 2 for row 1.
        list.performItemClick(row(activity, 1), 2, 2);
        settle();
        assertTrue(discover(activity) instanceof DetailDiscoverFragment);
        View detail = discover(activity).getView();
        assertEquals(photographed.getTitle(), text(detail, R.id.tvTitleDetailDiscover));
        assertEquals("Black, with two pockets", text(detail, R.id.tvDescriptionDetailDiscover));

        activity.getSupportActionBar().getCustomView().findViewById(R.id.ibBack).performClick();
        settle();
        assertTrue(discover(activity) instanceof DiscoverFragment);

        SwipeView photos = (SwipeView) row(activity, 1).findViewById(R.id.swipe_view);
        ((FrameLayout) photos.getChildContainer().getChildAt(0)).performClick();
        settle();
        assertTrue(discover(activity) instanceof DetailDiscoverFragment);
        detail = discover(activity).getView();
        assertEquals(photographed.getTitle(), text(detail, R.id.tvTitleDetailDiscover));

        SwipeView detailPhotos = (SwipeView) detail.findViewById(R.id.swipe_view);
        ((FrameLayout) detailPhotos.getChildContainer().getChildAt(0)).performClick();
        // The detail photo starts the viewer with a plain startActivity, so the intent is read
        // from the shadow and the viewer is built from it.
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageDiscoverActivity.class.getName(), viewer.getComponent().getClassName());
        ImageDiscoverActivity images = Robolectric.buildActivity(ImageDiscoverActivity.class, viewer).setup().get();
        assertEquals(photographed.getTitle(),
                ((TextView) images.findViewById(R.id.tvTitleDiscoverItem)).getText().toString());
        // One saved photo gives the viewer exactly one frame.
        assertEquals(1, ((SwipeView) images.findViewById(R.id.swipe_view)).getChildContainer().getChildCount());
        images.findViewById(R.id.ibCancelShowImage).performClick();
        assertTrue(images.isFinishing());
    }

    @Test
    public void offerHelpFromTheActionSheetCreatesTheHelpAndOpensItsChat() throws Exception {
        String me = logIn("Helper Me");
        Want older = saveWant(unique("Rice cooker"), "wanter1");
        Want newer = saveWant(unique("Umbrella"), "wanter2");
        MainActivity activity = startHome();
        assertEquals(Arrays.asList(newer.getTitle(), older.getTitle()), titles(activity));

        // Row 1 is the older want, "Rice cooker", from wanter1.
        actionSheet(activity, 1).findViewById(R.id.tvHelpBuyer).performClick();
        settle();
        alert(activity.getString(R.string.help_content)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // After the help is made, the pager moves to page 2 and shows MyHelpChatFragment there,
        // and the want leaves the feed.
        waitFor(() -> page(activity, 2) instanceof MyHelpChatFragment && pager.getCurrentItem() == 2);
        assertEquals(Arrays.asList(newer.getTitle()), titles(activity));

        // The query narrows to this want and this helper, so a count of 1 shows that exactly one
        // Help was created.
        ParseQuery<Help> helps = Help.getQuery().whereEqualTo("wantId", older.getObjectId()).whereEqualTo("helperId", me);
        assertEquals(1, helps.count());
        Help help = helps.getFirst();
        assertEquals("wanter1", help.getWanterId());
        assertEquals("Helper Me", help.getHelperDisplayName());
        assertEquals(older.getTitle(), help.getWantTitle());
        assertEquals(1, help.getHelpStatus());
        // The Help just created is also held app-wide in HMBApplication.
        assertEquals(help.getObjectId(), HMBApplication.getHelpMyHelp().getObjectId());
        // Sorted by creation time: first the greeting sent by me, then a status message carrying
        // new status 1.
        List<ChatMessage> messages = ParseQuery.getQuery(ChatMessage.class).whereEqualTo("helpId", help.getObjectId())
                .orderByAscending("createdAt").find();
        assertEquals(2, messages.size());
        assertEquals(1, messages.get(0).getMessageType());
        assertEquals(activity.getString(R.string.hello), messages.get(0).getContent());
        assertEquals(me, messages.get(0).getSenderId());
        assertEquals(5, messages.get(1).getMessageType());
        assertEquals(1, messages.get(1).getNewStatus());
        assertEquals(9, messages.get(1).getStatusSubrecord());
        // The want's helps number may be updated after the chat opens, so the test waits for it
        // rather than reading it once.
        waitFor(() -> Want.getQuery().get(older.getObjectId()).getHelpsNumber() == 1);
    }

    @Test
    public void offerHelpRefusesMyOwnWantAFullOrFinishedWantAndATooLowRating() throws Exception {
        String me = logIn("Me");
        // With the stored user id blank while the feed loads, my own want is not left out, so all
        // four wants are listed.
        pref().setObjectIdUser("");
        Want rated = saveWant(unique("Rated"), "picky");
        UserPreference picky = new UserPreference();
        picky.setUserId("picky");
        // The wanter "picky" asks for helpers rated 4 or more, while my only feedback gives me 2.
        picky.setMinHelperRating(4);
        picky.save();
        Feedback feedback = new Feedback();
        feedback.setHelperId(me);
        feedback.setWanterId("someone");
        feedback.setRating(2);
        feedback.save();
        Want finished = saveWant(unique("Finished"), "wanter1");
        Want full = saveWant(unique("Full"), "wanter1");
        // Maximum helpers is 2; the helps number is raised to 2 only after the feed loaded, so
        // this refusal comes from the want as saved when help is offered.
        full.setMaxHelper(2);
        full.save();
        Want mine = saveWant(unique("Mine"), me);
        MainActivity activity = startHome();
        assertEquals(Arrays.asList(mine.getTitle(), full.getTitle(), finished.getTitle(), rated.getTitle()),
                titles(activity));

        // Logged in while the rows loaded before the log-in still show (a log-in's result reloads them).
        pref().setObjectIdUser(me);

        // Row 0 is my own want, newest of the four.
        row(activity, 0).findViewById(R.id.lnHelp).performClick();
        confirmHelpAndExpect(activity, activity.getString(R.string.you_can_not_help));

        full.setHelpsNumber(2);
        full.save();
        row(activity, 1).findViewById(R.id.lnHelp).performClick();
        confirmHelpAndExpect(activity, activity.getString(R.string.no_more_helpers));

        finished.setNeedNoMoreHelper(true);
        finished.save();
        row(activity, 2).findViewById(R.id.lnHelp).performClick();
        confirmHelpAndExpect(activity, activity.getString(R.string.need_no_more_help));

        row(activity, 3).findViewById(R.id.lnHelp).performClick();
        // The 4 in the message is the wanter's minimum rating set above.
        confirmHelpAndExpect(activity, "This buyer only accepts helpers rated 4.0 stars or more.");

        // None of the four refusals saved a Help, and no row left the feed.
        assertEquals(0, Help.getQuery().whereEqualTo("helperId", me).count());
        assertEquals(4, titles(activity).size());
    }

    @Test
    public void favouriteFromTheRowAndRemoveFromTheActionSheet() throws Exception {
        String me = logIn("Me");
        Want want = saveWant(unique("Kite"), "wanter1");
        MainActivity activity = startHome();

        row(activity, 0).findViewById(R.id.lnFavourite).performClick();
        waitFor(() -> alert(activity.getString(R.string.added_to_favorite_list_successfully)) != null);
        // The query is built once and counted again after the removal.
        ParseQuery<FavoriteWant> favourites = FavoriteWant.getQuery().whereEqualTo("adderId", me)
                .whereEqualTo("favoritedWantId", want.getObjectId());
        assertEquals(1, favourites.count());
        // The row's star is checked by the drawable resource it was created from.
        assertEquals(R.drawable.star_icon_active, shadowOf(((ImageView) row(activity, 0)
                .findViewById(R.id.ivFavourite)).getDrawable()).getCreatedFromResId());

        View sheet = actionSheet(activity, 0);
        // On a want that is already a favourite the sheet hides "add" and offers only "remove".
        assertEquals(View.GONE, sheet.findViewById(R.id.tvAddToFavorite).getVisibility());
        sheet.findViewById(R.id.tvRemoveFavorite).performClick();
        waitFor(() -> alert(activity.getString(R.string.removed_from_favorite_list_successfully)) != null);
        assertEquals(0, favourites.count());
        assertEquals(R.drawable.ic_favourite, shadowOf(((ImageView) row(activity, 0)
                .findViewById(R.id.ivFavourite)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void copyOpensQuickWantWithTheWantAndCountsTheCopy() throws Exception {
        logIn("Me");
        Want copied = saveWant(unique("Desk lamp"), "wanter1");
        copied.setDescription("Warm light");
        copied.save();
        saveWant(unique("Newer"), "wanter1");
        MainActivity activity = startHome();

        // Copy on row 1, the older "Desk lamp".
        row(activity, 1).findViewById(R.id.lnCopy).performClick();
        ShadowActivity.IntentForResult quickWant = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(QuickWantActivity.class.getName(), quickWant.intent.getComponent().getClassName());
        // The copy starts Quick Want for a result with request code 93, carrying the want's id,
        // its row position and request extra 2.
        assertEquals(93, quickWant.requestCode);
        assertEquals(2, quickWant.intent.getIntExtra("keyRequestCodeCreateWant", -1));
        assertEquals(copied.getObjectId(), quickWant.intent.getStringExtra("copyWantId"));
        assertEquals(1, quickWant.intent.getIntExtra("positionList", -1));
        // Title, description and copy status are handed over through HMBApplication's static
        // fields, not the intent.
        assertEquals(copied.getTitle(), HMBApplication.getTitleQuickWant());
        assertEquals("Warm light", HMBApplication.getDescription());
        assertEquals(1, HMBApplication.getCopyStatus());

        // Quick Want answers with the row it was given.
        shadowOf(activity).receiveResult(quickWant.intent, Activity.RESULT_OK,
                new Intent().putExtra("positionList", 1).putExtra("keyRequestCodeCreateWant", 2));
        settle();
        assertEquals("1", text(row(activity, 1), R.id.tvCopiesNumber));
        assertEquals("0", text(row(activity, 0), R.id.tvCopiesNumber));
    }

    @Test
    public void reportAsInappropriateFromTheActionSheet() throws Exception {
        String me = logIn("Me");
        Want want = saveWant(unique("Suspicious"), "wanter1");
        MainActivity activity = startHome();

        actionSheet(activity, 0).findViewById(R.id.tvReportInppropriate).performClick();
        waitFor(() -> alert(activity.getString(R.string.successful_inappropriate_want)) != null);

        // The report is stored as an InappropriateWant naming the want and the reporter.
        InappropriateWant report = InappropriateWant.getQuery().whereEqualTo("inappropriateWantId", want.getObjectId())
                .getFirst();
        assertEquals(me, report.getReporterId());
        // The want's report count may lag behind the alert, so the test waits for it.
        waitFor(() -> Want.getQuery().get(want.getObjectId()).getReportInappropriateCount() == 1);
    }
}
