/*
 * Checks the About screen through Robolectric: the shown version, the seven links that each start
 * a browser view, and the hotline form that refuses a message-less mail and then puts one mail in
 * the server's outbox. Both tests open the screen with the inherited openMenu and read the
 * inherited menu and state.
 */
package com.m123.chat.android.library.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.m123.chat.android.library.R;

import chatserver.ChatState;

import org.junit.Test;

/** The About screen's version and links, and the hotline mail form. */
public class AboutTest extends MenuTestBase {

    @Test
    public void aboutShowsVersionAndLinksOpenBrowser() {
        openMenu(R.id.menu_about, AboutFragment.class);
        assertEquals("Version: 1.0", text(menu, R.id.textAboutApVersion));

        // Pairs of view id and the string resource its tap should open; link[0] is clicked and
        // link[1] gives the expected address.
        int[][] links = {{R.id.textPrivacyStatement, R.string.privacyStatement_link}, {R.id.textLegalNotice, R.string.legalNotice_link},
                {R.id.textCGU, R.string.cgu_link}, {R.id.textCommunityCharter, R.string.communityCharter_link},
                {R.id.buttonFacebook, R.string.facebookLink}, {R.id.buttonTwitter, R.string.twitterLink},
                {R.id.buttonInstagram, R.string.instagramLink}};
        for (int[] link : links) {
            click(menu, link[0]);
            Intent browser = shadowOf(menu).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            // The link resources may hold an {app_name} placeholder, so the expected address is
            // the resource text with the app name substituted.
            assertEquals(menu.getString(link[1]).replace("{app_name}", menu.getString(R.string.app_name)), browser.getDataString());
        }
    }

    @Test
    public void hotlineFormMailsOutboxAndRefusesEmptyMessage() {
        openMenu(R.id.menu_about, AboutFragment.class);
        click(menu, R.id.textCustomerCareContact);
        View form = waitForDialog("fragment_about");
        // The sender address is prefilled from the signed-in user, not typed.
        assertEquals("alice@example.com", field(form, R.id.editTextContactHotlineEmail));

        // Only the title is filled, so the send is refused and the error text names the empty
        // message.
        type(form.findViewById(R.id.editTextContactHotlineTitle), "Pictures");
        form.findViewById(R.id.buttonContactHotlineSend).performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.textViewContactHotlineError).getVisibility());
        assertEquals(menu.getString(R.string.contactHotlineMessageEmpty), field(form, R.id.textViewContactHotlineError));

        type(form.findViewById(R.id.editTextContactHotlineMessage), "My pictures do not load.");
        form.findViewById(R.id.buttonContactHotlineSend).performClick();
        waitForToast(menu.getString(R.string.contactHotlineMailSent));
        // The mail reaches the outbox asynchronously, so the outbox is read only after this wait.
        waitForServer("mail in outbox", () -> !state.outbox.isEmpty());
        ChatState.Mail mail = state.outbox.get(0);
        assertEquals(1, state.outbox.size());
        assertEquals("alice@example.com", mail.from);
        assertEquals(menu.getString(R.string.hotlineMail), mail.to);
        assertEquals("Pictures", mail.subject);
        // The body is the typed message, a newline, then details including the persistent id built
        // as "P" plus the user id and the app version.
        assertTrue(mail.body, mail.body.startsWith("My pictures do not load.\n") && mail.body.contains("persistentId: P" + me.id)
                && mail.body.contains("appVersion: 1.0"));
    }

    private static String field(View form, int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }
}
