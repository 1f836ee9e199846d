/*
 * Runs the chat conversation end to end between alice and bob, who are both put into the shared
 * server state with a live session, then driven through MainActivity and MenuActivity. openChat
 * signs alice in, builds the menu it starts and taps bob's new-messages row. Messages, contents,
 * reports and read flags are written and read under the lock on state. The until helper advances
 * the main looper in 50 ms steps and polls a condition under that lock until it yields a value.
 * The tests cover sending text and pictures, blocked and offline recipients, the album viewer and
 * voice player, abuse reports, and per-page read marking.
 */
package com.m123.chat.android.library.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.m123.chat.android.library.AppTestBase;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MainActivity;
import com.m123.chat.android.library.activity.MenuActivity;

import chatserver.ChatState;
import chatserver.ChatState.Message;
import chatserver.ChatState.Profile;
import chatserver.ChatState.Report;
import chatserver.ChatState.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

/**
 * Alice signs in with her saved credentials and opens, from the new-messages list,
 * the conversation with bob, another user of the stub server.
 */
public class ChatTest extends AppTestBase {

    private Profile me, bob;
    /**
     * Set only once openChat has run; closeMenu checks it for null so that tests which never open
     * the menu skip the teardown.
     */
    private ActivityController<MenuActivity> controller;
    private MenuActivity menu;

    @Before
    public void twoUsers() {
        me = user("alice");
        bob = user("bob");
    }

    @After
    public void closeMenu() {
        if (controller != null) {
            // Walks the menu through pause, stop and destroy so its lifecycle ends before the next
            // test.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void conversationFromNewMessagesShowsReadsAndSendsTextAndPicture() throws IOException {
        Message hello = message(bob, me, "Hello alice", null);
        // A picture in alice's own album, so the album picker has exactly one item to choose.
        long picture = content(me, 0, png());
        me.album.put(picture, 1);
        ListView list = openChat("bob");

        assertEquals("bob", text(menu, R.id.textViewChatPseudo));
        assertEquals("Hello alice", rowText(list, 0, R.id.textViewMessageLeft));
        until("message read on the server", () -> hello.read);

        send("Hi bob");
        // until returns the first non-null result, here the newest message from alice.
        Message sent = until("text on the server", () -> lastFrom(me));
        assertEquals(bob.id, sent.to);
        assertEquals("Hi bob", sent.text);
        assertEquals("Hi bob", rowText(list, 1, R.id.textViewMessageRight));
        // The first message sent is followed by a promotional row.
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.relativeLayoutMessagePromo).getVisibility());

        click(menu, R.id.buttonChatPicture);
        GridView grid = dialog("fragment_albumcontent").findViewById(R.id.gridViewAlbumContent);
        // Waits for the picker grid to show its single picture before tapping it.
        until("album picker", () -> grid.getChildCount() == 1);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // Returns null while the newest message is still the text, so the wait ends only when a
        // second message arrives.
        Message pictureSent = until("picture on the server", () -> lastFrom(me) != sent ? lastFrom(me) : null);
        assertEquals(Long.valueOf(picture), pictureSent.content);
        assertEquals(bob.id, pictureSent.to);
        // Row 3, because row 2 is the promotional row after the first sent message.
        ImageView shown = row(list, 3).findViewById(R.id.imageViewMessageRight);
        until("picture row", () -> shown.getDrawable() != null);

        // Alice's own picture opens in the viewer without the report button.
        shown.performClick();
        assertEquals(View.GONE, dialog("fragment_album").findViewById(R.id.buttonAbuse).getVisibility());
    }

    @Test
    public void blockedSenderIsToldAndOfflineRecipientShowsNotice() {
        message(bob, me, "Hello alice", null);
        ListView list = openChat("bob");
        synchronized (state) {
            // bob blacklists alice after the conversation is open, so the refusal comes from the
            // send itself.
            bob.blackList.add(me.id);
        }
        send("Are you there?");
        waitForToast("bob does not accept your messages.");
        // No message from alice was ever stored, so lastFrom stays null.
        assertEquals(null, lastFrom(me));
        assertEquals(View.GONE, menu.findViewById(R.id.textViewChatRecipientDisconnected).getVisibility());

        synchronized (state) {
            bob.blackList.clear();
            // bob keeps his session but loses its volatile id, which the screen reports as his
            // having left while the message is still stored.
            state.liveSession(bob.id).volatileId = null;
        }
        send("Still there?");
        TextView notice = menu.findViewById(R.id.textViewChatRecipientDisconnected);
        until("disconnected notice", () -> notice.getVisibility() == View.VISIBLE);
        assertEquals("bob has left the chat.", notice.getText().toString());
        assertEquals("Still there?", lastFrom(me).text);
        assertEquals("Still there?", rowText(list, 1, R.id.textViewMessageRight));
    }

    @Test
    public void pictureOpensAlbumViewerAndVoiceRowOpensPlayer() throws IOException {
        message(bob, me, "", content(bob, 0, png()));
        // Type 2 is stored as audio/mpeg; its three bytes are never played, because the player is
        // given media info instead.
        long voice = content(bob, 2, new byte[] {1, 2, 3});
        message(bob, me, "", voice);
        ListView list = openChat("bob");

        row(list, 0).findViewById(R.id.imageViewMessageLeft).performClick();
        View viewer = dialog("fragment_album");
        ViewPager2 pager = viewer.findViewById(R.id.pager);
        assertEquals(1, pager.getAdapter().getItemCount());
        until("picture page", () -> {
            ImageView page = viewer.findViewById(R.id.imageViewAlbumContent);
            return page != null && page.getDrawable() != null;
        });
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.buttonAbuse).getVisibility());
        back("fragment_album");

        // Robolectric's player plays what it is told exists: the sound at the address the server gave.
        String url = menu.getString(R.string.HTTP_URL) + "content/" + voice;
        // Gives the address a duration of 3000 ms, which the progress text shows as 00:03.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(menu, Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(3000, 0));
        row(list, 1).findViewById(R.id.imageViewPLayTableRowMessageLeft).performClick();
        TextView progress = dialog("fragment_voicemessage").findViewById(R.id.textProgressPlay);
        until("playing", () -> progress.getText().toString().endsWith("/00:03"));
    }

    @Test
    public void otherUsersPictureOpensViewerOnPictureAndPublicAlbum() throws IOException {
        // Three pictures exist, a profile picture and two album entries, but the pager below holds
        // only two.
        bob.picture = content(bob, 0, png());
        bob.album.put(content(bob, 0, png()), 1);
        bob.album.put(content(bob, 0, png()), 2);
        message(bob, me, "Hello alice", null);
        openChat("bob");

        click(menu, R.id.imageViewChatPhoto);
        View viewer = dialog("fragment_album");
        ViewPager2 pager = viewer.findViewById(R.id.pager);
        // The private album is not shown to alice, who is not one of bob's buddies.
        assertEquals(2, pager.getAdapter().getItemCount());
        // One dot per pager page.
        assertEquals(2, ((ViewGroup) viewer.findViewById(R.id.linearLayoutDot)).getChildCount());
    }

    @Test
    public void reportsOfUserPictureAndMessageReachTheServer() throws IOException {
        bob.picture = content(bob, 0, png());
        long picture = content(bob, 0, png());
        message(bob, me, "", picture);
        Message rude = message(bob, me, "rude words", null);
        ListView list = openChat("bob");

        click(menu, R.id.imageViewChatPhoto);
        dialog("fragment_album").findViewById(R.id.buttonAbuse).performClick();
        dialog("fragment_reportabuse_profile").findViewById(R.id.buttonReportAbuse).performClick();
        // Reports are appended in order, so each step waits for the list to reach its next size.
        Report user = until("user report", () -> state.reports.size() == 1 ? state.reports.get(0) : null);
        // A report on the user carries neither a content nor a message id.
        assertReport(user, null, null);
        back("fragment_album");

        row(list, 0).findViewById(R.id.imageViewMessageLeft).performClick();
        dialog("fragment_album").findViewById(R.id.buttonAbuse).performClick();
        dialog("fragment_reportabuse_media").findViewById(R.id.buttonReportAbuse).performClick();
        Report media = until("picture report", () -> state.reports.size() == 2 ? state.reports.get(1) : null);
        assertReport(media, picture, null);
        back("fragment_album");

        // Row 1 is the rude text message; the warning button sends a report without a dialog.
        row(list, 1).findViewById(R.id.buttonWarning).performClick();
        waitForToast(menu.getString(R.string.reportAbuseSent));
        Report message = until("message report", () -> state.reports.size() == 3 ? state.reports.get(2) : null);
        assertReport(message, null, rude.id);
    }

    @Test
    public void pagerMarksReadOnlyTheVisibleConversation() {
        Profile carol = user("carol");
        Message toBob = message(bob, me, "from bob", null);
        Message toCarol = message(carol, me, "from carol", null);
        openChat("bob");
        until("bob's message read", () -> toBob.read);
        synchronized (state) {
            // Opening bob's conversation must not mark carol's message read.
            assertFalse(toCarol.read);
        }

        // A swipe to the next page shows carol's conversation, which marks her message read.
        ((ViewPager2) menu.findViewById(R.id.pagerChat)).setCurrentItem(1);
        until("carol's message read", () -> toCarol.read);
        // The pager's pages are child fragments of the content frame; the one that is resumed is
        // the page on screen.
        Fragment pages = menu.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        Fragment shown = until("page shown", () -> pages.getChildFragmentManager().getFragments().stream()
                .filter(page -> page.isResumed()).findFirst().orElse(null));
        assertEquals("carol", ((TextView) shown.requireView().findViewById(R.id.textViewChatPseudo)).getText().toString());
    }

    /*
     * The two users on the server.
     */

    /** An adult profile connected to the live. */
    private Profile user(String nickname) {
        synchronized (state) {
            Profile p = state.addProfile(nickname, nickname + "-pw", nickname + "@example.com");
            // About thirty years earlier. The 30L keeps the product in long, since it is near 946
            // billion ms and would overflow an int.
            p.birthDate = System.currentTimeMillis() - 30L * 365 * 24 * 3600 * 1000;
            Session s = new Session();
            s.id = "S" + p.id;
            s.profileId = p.id;
            // A non-null volatile id is what makes the user count as connected; the blocked-sender
            // test clears it to show bob as gone.
            s.volatileId = "V" + p.id;
            state.sessions.put(s.id, s);
            return p;
        }
    }

    /**
     * Stores bytes as server content owned by the given profile. Type 2 is labelled audio/mpeg and
     * every other type image/png. Returns the new id used by album entries and messages.
     */
    private long content(Profile owner, int type, byte[] data) {
        synchronized (state) {
            ChatState.Content c = new ChatState.Content();
            c.id = state.nextId();
            c.owner = owner.id;
            c.type = type;
            c.mimeType = type == 2 ? "audio/mpeg" : "image/png";
            c.data = data;
            state.contents.put(c.id, c);
            return c.id;
        }
    }

    /**
     * Adds a message dated now to the server list; a null content makes it a plain text message.
     */
    private Message message(Profile from, Profile to, String text, Long content) {
        synchronized (state) {
            Message m = new Message();
            m.id = state.nextId();
            m.date = System.currentTimeMillis();
            m.from = from.id;
            m.to = to.id;
            m.text = text;
            m.content = content;
            state.messages.add(m);
            return m;
        }
    }

    /**
     * Scans all messages and keeps the last one from the profile, or null if there is none.
     */
    private Message lastFrom(Profile from) {
        synchronized (state) {
            Message last = null;
            for (Message m : state.messages) {
                last = m.from == from.id ? m : last;
            }
            return last;
        }
    }

    private void assertReport(Report report, Long contentId, Long messageId) {
        assertEquals(me.id, report.reporter);
        // The reported party is recorded as the "P" prefixed id string, unlike the numeric
        // reporter.
        assertEquals("P" + bob.id, report.reported);
        assertEquals(contentId, report.contentId);
        assertEquals(messageId, report.messageId);
    }

    /**
     * An 8 by 8 RGB image encoded as PNG, small enough for any picture slot.
     */
    private static byte[] png() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /*
     * The screens.
     */

    /**
     * Signs alice in with her saved credentials from the start screen, builds the menu it starts,
     * and taps the new-messages row of the given user.
     *
     * @return the messages of the conversation opened
     */
    private ListView openChat(String nickname) {
        saveCredentials(me.nickname, me.password);
        MainActivity main = startScreen().get();
        click(main, R.id.buttonMainConnection);
        // The menu is built from the intent that MainActivity started after the connection tap.
        controller = Robolectric.buildActivity(MenuActivity.class, waitForStarted(main)).setup();
        menu = controller.get();

        RecyclerView rows = menu.findViewById(R.id.recyclerViewMessage);
        // A row is tapped once the list is laid out, as a user sees it.
        View row = until("new-messages row of " + nickname, () -> {
            // The scan is skipped while the adapter has pending updates or layout is requested, so
            // the lambda returns null and until idles again instead of tapping a stale row.
            for (int i = 0; !rows.hasPendingAdapterUpdates() && !rows.isLayoutRequested() && i < rows.getChildCount(); i++) {
                TextView name = rows.getChildAt(i).findViewById(R.id.textViewMessageNickname);
                if (name != null && nickname.equals(name.getText().toString())) {
                    return rows.getChildAt(i);
                }
            }
            return null;
        });
        row.performClick();
        // Returns the conversation's message list once the chat screen has inflated it.
        return until("conversation", () -> menu.findViewById(R.id.listViewChatMessages));
    }

    private void send(String text) {
        ((EditText) menu.findViewById(R.id.editTextChatMessage)).setText(text);
        click(menu, R.id.buttonChatSend);
    }

    private View row(ListView list, int position) {
        // ListView children cover only the visible rows, so the position is offset by the first
        // visible position. The wait continues until that row is attached.
        return until("row " + position, () -> list.getChildCount() > position - list.getFirstVisiblePosition()
                ? list.getChildAt(position - list.getFirstVisiblePosition()) : null);
    }

    private String rowText(ListView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    /** The view of the dialog fragment shown with this tag. */
    private View dialog(String tag) {
        // Only a resumed fragment has a shown view, so a dialog still being added yields null and
        // the wait goes on.
        return until(tag, () -> {
            Fragment fragment = menu.getSupportFragmentManager().findFragmentByTag(tag);
            return fragment != null && fragment.isResumed() ? fragment.getView() : null;
        });
    }

    /** Presses Back on the dialog shown with this tag. */
    private void back(String tag) {
        ((DialogFragment) menu.getSupportFragmentManager().findFragmentByTag(tag)).requireDialog().onBackPressed();
        // Pressing Back dismisses asynchronously; waiting for the tag to disappear keeps the next
        // dialog lookup from finding this one.
        until(tag + " closed", () -> menu.getSupportFragmentManager().findFragmentByTag(tag) == null);
    }

    /**
     * Waits for a value (not null nor false), letting the screens lay out and their delayed work
     * run; the value is read while the server's state is locked.
     */
    private <T> T until(String what, Supplier<T> value) {
        // A one-slot array lets the lambda hand out the value it found, since it cannot assign a
        // local.
        Object[] found = new Object[1];
        waitFor(what, () -> {
            // Advancing the main looper's clock by 50 ms runs delayed posts as well as queued work
            // before each check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            synchronized (state) {
                found[0] = value.get();
            }
            // Both null and Boolean.FALSE count as not yet, so one helper serves checks that
            // return values and ones that return booleans.
            return found[0] != null && !Boolean.FALSE.equals(found[0]);
        });
        @SuppressWarnings("unchecked")
        T result = (T) found[0];
        return result;
    }
}
