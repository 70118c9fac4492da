/*
 * Walks the Me tab for a logged-in user: the shown name and logged-in layout, the store link, the
 * New want button, and log-out. Log-out must reset stored preferences, clear the Parse user and
 * rebuild the Discover page. After that, New want must send the user to log in first. Steps run in
 * order on one activity, so each check depends on the state the previous step left.
 */
package io.fruitful.helpmebuy.ui.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.prefs.HMBPref;
import io.fruitful.helpmebuy.ui.BaseSherlockFragment;
import io.fruitful.helpmebuy.ui.MainActivity;
import io.fruitful.helpmebuy.ui.account.AccountTestBase;
import io.fruitful.helpmebuy.ui.login.LoginActivity;
import io.fruitful.helpmebuy.ui.quickwant.QuickWantActivity;

public class MeTabTest extends AccountTestBase {

    @Test
    public void meTabShowsTheUserOpensStoreAndNewWantAndLogsOut() throws Exception {
        String name = unique("Me tab");
        newLoggedInUser(name);
        MainActivity main = startMain();
        BaseSherlockFragment me = openMeTab(main);
        View root = me.getView();

        // Logged in, the account block is shown and the log-in button is gone, and the action bar
        // offers log-out.
        assertEquals(View.VISIBLE, root.findViewById(R.id.lnLoggedIn).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.btLoginNow).getVisibility());
        assertEquals(name, ((TextView) root.findViewById(R.id.tvUsername)).getText().toString());
        assertEquals(View.VISIBLE, actionBar(main).findViewById(R.id.tvLogout).getVisibility());

        ShadowActivity shadowMain = shadowOf(main);
        click(root, R.id.layoutHelpMeBuy);
        Intent store = shadowMain.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store banner opens a web page through a plain view intent, not a page inside the
        // app.
        assertEquals("http://www.storefront.example", store.getDataString());

        click(actionBar(main), R.id.ibQuickWant);
        ShadowActivity.IntentForResult newWant = shadowMain.getNextStartedActivityForResult();
        assertEquals(QuickWantActivity.class.getName(), newWant.intent.getComponent().getClassName());
        // New want starts Quick Want for a result; the request code and the extra must match the
        // values the activity's result handling expects.
        assertEquals(93, newWant.requestCode);
        assertEquals(1, newWant.intent.getIntExtra("keyRequestCodeCreateWant", 0));

        // Kept so the test can later tell that log-out replaced the Discover page with a new
        // instance.
        BaseSherlockFragment feedBefore = page(main, 0);
        View meBar = actionBar(main);
        click(meBar, R.id.tvLogout);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.title_logout_application), shadowOf(confirm).getMessage().toString());
        HMBPref pref = HMBApplication.getInstance().getHMBPref();
        // Non-default values are stored just before confirming, so the asserts after log-out prove
        // they were reset rather than never set.
        pref.createMaxHelperPerWant(7);
        pref.createAppLanguage("Japanese");
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Log-out runs asynchronously; the log-in button reappearing is the sign it finished.
        waitUntil(() -> root.findViewById(R.id.btLoginNow).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, root.findViewById(R.id.lnLoggedIn).getVisibility());
        // The stored user id becomes empty, the helper limit goes back to the user default, the
        // language goes back to English, and no Parse user stays current.
        assertEquals("", pref.getObjectIdUser());
        assertEquals(HMBPref.MAX_HELPER_PER_WANT_USER_DEFAULT, pref.getMaxHelperPerWant());
        assertEquals("English", pref.getAppLanguage());
        assertNull(ParseUser.getCurrentUser());
        // The feed is loaded again for nobody: a new Discover page replaces the old one.
        waitUntil(() -> page(main, 0) != feedBefore && page(main, 0).getView() != null);

        // Logged out, the New want button asks for a log-in first.
        click(meBar, R.id.ibQuickWant);
        // Logged out, the same button starts Login for a result instead of Quick Want.
        ShadowActivity.IntentForResult login = shadowMain.getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
    }
}
