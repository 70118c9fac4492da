/*
 * Checks two Me-tab pages that hand work to other apps. The Help Center page shows its send button
 * only once an email and a message are typed, then fires a mail intent to support. The Share App
 * page sends the invitation text through a chooser or straight to SMS. The chooser-wrapped intents
 * are opened with `chosen`, and the SMS intent is read directly.
 */
package io.fruitful.helpmebuy.ui.me;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;

import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.ui.MainActivity;
import io.fruitful.helpmebuy.ui.account.AccountTestBase;
import io.fruitful.helpmebuy.ui.me.helpcenter.HelpCenterFragment;
import io.fruitful.helpmebuy.ui.me.shareapp.ShareAppFragment;

public class HelpCenterAndShareTest extends AccountTestBase {

    @Test
    public void helpCenterMailsSupportAndShareAppSharesTheInvitation() throws Exception {
        newLoggedInUser(unique("Help center"));
        MainActivity main = startMain();
        click(openMeTab(main).getView(), R.id.lnHelpCenter);
        View root = waitForPage(main, HelpCenterFragment.class).getView();
        View send = actionBar(main).findViewById(R.id.ibSendEmail);
        // The send button stays hidden until both fields hold text.
        assertEquals(View.INVISIBLE, send.getVisibility());
        type(root, R.id.etEmail, "buyer@example.com");
        // The surrounding spaces are typed on purpose; the mail body below must arrive trimmed.
        type(root, R.id.etContentEmail, "  My order has not arrived.  ");
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
        // The mail goes through a chooser, so the real send intent is unwrapped before its action
        // and extras are checked.
        Intent mail = chosen(shadowOf(main).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"support@shop.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(string(R.string.suport_hmb), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("My order has not arrived.", mail.getStringExtra(Intent.EXTRA_TEXT));

        // Going back lands on the Me page, which then opens Share App.
        click(actionBar(main), R.id.ibArrowBack);
        click(waitForPage(main, MeFragment.class).getView(), R.id.lnShareApp);
        View share = waitForPage(main, ShareAppFragment.class).getView();
        // The shared text is the content string and the link string joined by a single newline;
        // both share paths must send exactly this.
        String invitation = string(R.string.share_app_content) + "\n" + string(R.string.share_facebook_link);
        click(share, R.id.tvShareAppOther);
        Intent other = chosen(shadowOf(main).getNextStartedActivity());
        assertEquals("text/plain", other.getType());
        assertEquals(invitation, other.getStringExtra(Intent.EXTRA_TEXT));
        click(share, R.id.tvShareAppMessage);
        // The SMS share starts its intent directly, with no chooser, so it is read as-is and the
        // text rides in the "sms_body" extra.
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals(invitation, sms.getStringExtra("sms_body"));
    }

    /** The intent a chooser offers. */
    private static Intent chosen(Intent chooser) {
        // Fails the test when the intent is not a chooser, then returns the intent the chooser
        // wraps, or null if it carries none.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
