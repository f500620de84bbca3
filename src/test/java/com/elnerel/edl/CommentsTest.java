/*
 * Drives the notes and replies screens against the QuickBlox Backend running in the test. Notes
 * are custom objects of class EDL tied to an episode; replies are objects of class Comments whose
 * parent is a note. The helpers sign users up and in on the backend, post objects as those users
 * and write the preferences the app reads for its own sign-in. Each test then opens screens from
 * the episode list and checks what they show, how posting and sign-in behave and how failures are
 * reported.
 */
package com.elnerel.edl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elnerel.edl.activities.AddNewCommentActivity;
import com.elnerel.edl.activities.CommentsListActivity;
import com.elnerel.edl.activities.EpisodeListActivity;
import com.elnerel.edl.activities.RepliesActivity;
import com.elnerel.edl.activities.SignUpActivity;
import com.elnerel.edl.activities.SigninActivity;
import com.elnerel.edl.controller.CommentsManager;
import com.elnerel.edl.controller.EpisodeManager;
import com.quickblox.auth.QBAuth;
import com.quickblox.auth.model.QBSession;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.server.Backend;
import com.quickblox.customobjects.QBCustomObjects;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;

public class CommentsTest extends AppHost {

    /** Registers a listener on the backend and signs it in there, as another user of the show. */
    private QBUser listener(String login, String fullName) {
        // The password is built from the login, so a test can sign the same user in again with the
        // returned object.
        QBUser user = new QBUser(login, "secret-" + login);
        user.setFullName(fullName);
        // Opens a new session, then signs the user up and in. Once idle has run the callbacks,
        // this user is the backend's signed-in user and authors every post until the next such
        // call. The empty callbacks ignore results, so a failure here shows only in later
        // assertions.
        QBAuth.createSession(new QBEntityCallbackImpl<QBSession>());
        QBUsers.signUp(user, new QBEntityCallbackImpl<QBUser>());
        QBUsers.signIn(user, new QBEntityCallbackImpl<QBUser>());
        idle();
        return user;
    }

    /** Posts a custom object as the backend's signed-in user; the fields come in name, value pairs. */
    private String post(String className, String parentId, Object... fields) {
        QBCustomObject object = new QBCustomObject();
        object.setClassName(className);
        object.setParentId(parentId);
        HashMap<String, Object> values = new HashMap<String, Object>();
        // Fields alternate name, then value: post("EDL", null, "note", "Hi") sets note to Hi. An
        // odd count throws ArrayIndexOutOfBoundsException, and a name that is not a String throws
        // ClassCastException.
        for (int i = 0; i < fields.length; i += 2) {
            values.put((String) fields[i], fields[i + 1]);
        }
        object.setFields(values);
        // An array holds the id because the anonymous callback can write only through a final
        // reference. If creation fails, or has not called back by the end of idle, this returns
        // null.
        final String[] id = new String[1];
        QBCustomObjects.createObject(object, new QBEntityCallbackImpl<QBCustomObject>() {
            @Override
            public void onSuccess(QBCustomObject created, Bundle params) {
                id[0] = created.getCustomObjectId();
            }
        });
        idle();
        return id[0];
    }

    private String episodeId(int position) {
        // Positions follow the order of loadAllEpisodes; position 0 is the episode that the list's
        // first row shows.
        return EpisodeManager.getEpisodeManager(app).loadAllEpisodes().get(position).getId();
    }

    /** Three notes on the newest episode: no reply, one reply and two replies. */
    private String[] seedNotes() throws Exception {
        storeFeed();
        String episode = episodeId(0);
        listener("ann", "Ann Author");
        // Times are in milliseconds and the screens show them through Helper.milliSecondsToTimer:
        // 75000 as 01:15, 3930000 as 1:05:30 and 30000 as 00:30.
        String first = post("EDL", null, "episodeID", episode, "trackTimeStamp", 75000, "note", "First note");
        String second = post("EDL", null, "episodeID", episode, "trackTimeStamp", 3930000, "note", "Second note");
        String third = post("EDL", null, "episodeID", episode, "trackTimeStamp", 30000, "note", "Third note");
        listener("bob", "Bob Builder");
        // A second user posts the replies, so notes and replies have different authors; the first
        // note's two replies go in, in the order the replies screen should list them.
        post("Comments", second, "trackTimeStamp", 3930000, "commentText", "A reply");
        post("Comments", first, "trackTimeStamp", 75000, "commentText", "Older reply");
        post("Comments", first, "trackTimeStamp", 75000, "commentText", "Newer reply");
        // The ids come back in posting order, while the notes screen lists newest first: position
        // 0 is the third note and position 2 is the first.
        return new String[]{first, second, third};
    }

    private void signInPreferences(QBUser user) {
        // Writes only what the app reads as a signed-in user; the backend's session is not
        // touched.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("userIsSignedIn", true)
                .putString("userName", user.getLogin()).putString("password", user.getPassword()).commit();
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // Fails at once if the app started a different screen than the one expected.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private ListView list(Activity activity, int id) {
        return (ListView) activity.findViewById(id);
    }

    private CommentsListActivity openComments(EpisodeListActivity episodes, int position) {
        // The click makes the app call startActivity, which Robolectric only records; start builds
        // the recorded intent into a live activity.
        row(episodes, position).findViewById(R.id.compoundNotesButton).performClick();
        CommentsListActivity comments = start(CommentsListActivity.class, shadowOf(episodes).getNextStartedActivity());
        // The progress bar turning GONE marks the notes as loaded.
        waitFor("the notes", () -> activityProgressGone(comments));
        return comments;
    }

    private boolean activityProgressGone(Activity activity) {
        return activity.findViewById(R.id.notesListProgress_bar).getVisibility() == View.GONE;
    }

    /** No thread that CommentsManager started to ask QuickBlox is still running. */
    private static boolean commentsThreadsEnded() {
        // Scans every live thread's stack for a frame from one of CommentsManager's nested or
        // anonymous classes, whose names add a $ to the outer name. It returns true once no such
        // frame is found.
        return Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(CommentsManager.class.getName() + "$")));
    }

    @Test
    public void notesListNewestFirstWithAuthorsAndReplyCounts() throws Exception {
        seedNotes();
        EpisodeListActivity episodes = launch(null);
        // The count in the row comes from the backend after the list is shown, so the test waits
        // for it.
        waitFor("the note count", () -> "3".equals(text(row(episodes, 0), R.id.notesCountLabel)));

        CommentsListActivity comments = openComments(episodes, 0);
        assertEquals(EpisodeManager.getEpisodeManager(app).getEpisode(episodeId(0)).getTitle(), comments.getTitle().toString());
        ListView notes = list(comments, R.id.notesList);
        // Reply counts arrive after the notes, so the test waits for the first note's count at
        // position 2 before reading the rows.
        waitFor("the reply counts", () -> "2 Replies".equals(text(notes.getAdapter().getView(2, null, notes), R.id.noteReplyCountLabel)));
        View newest = notes.getAdapter().getView(0, null, notes);
        assertEquals("Third note", text(newest, R.id.noteTextView));
        assertEquals("00:30", text(newest, R.id.noteTimeStampOnButton));
        assertEquals("Ann Author", text(newest, R.id.userNameLabel));
        assertEquals("No Reply", text(newest, R.id.noteReplyCountLabel));
        // Only the form of the creation time is checked: a date, a space, then a time.
        assertTrue(text(newest, R.id.noteCreatedAtLabel).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        View middle = notes.getAdapter().getView(1, null, notes);
        assertEquals("1:05:30", text(middle, R.id.noteTimeStampOnButton));
        assertEquals("1 Reply", text(middle, R.id.noteReplyCountLabel));

        // Episode 1 has no notes, so its notes screen shows the no-notes text in the empty view.
        CommentsListActivity none = openComments(episodes, 1);
        assertEquals(app.getString(R.string.empty_list_no_comments),
                ((TextView) none.findViewById(android.R.id.empty)).getText().toString());
        waitFor("the threads that asked QuickBlox to end", CommentsTest::commentsThreadsEnded);
    }

    @Test
    public void noteCanPlayItsEpisodeFromItsTimeStamp() throws Exception {
        seedNotes();
        CommentsListActivity comments = openComments(launch(null), 0);
        ListView notes = list(comments, R.id.notesList);
        // Position 2 is the first note, stamped 75000 ms. The wait needs status 5, which the other
        // tests' waits also label as playing, and a position of 75 s.
        notes.getAdapter().getView(2, null, notes).findViewById(R.id.compoundPlayButtonplayEpisdoeFromThisPoint).performClick();
        waitFor("playing from 01:15", () -> audioService.getMediaStatus() == 5
                && audioService.getCurrentDuration(episodeId(0)) / 1000 == 75);
    }

    @Test
    public void repliesListAndPostingAReply() throws Exception {
        String[] notes = seedNotes();
        // The third user is signed in both on the backend and in the preferences, as posting a
        // reply needs.
        signInPreferences(listener("cat", "Cat Replier"));
        CommentsListActivity comments = openComments(launch(null), 0);
        ListView notesList = list(comments, R.id.notesList);
        // Position 2 is the first note, and the intent that starts its replies carries its id as
        // noteID.
        notesList.performItemClick(null, 2, 2);
        Intent repliesIntent = shadowOf(comments).getNextStartedActivity();
        assertEquals(notes[0], repliesIntent.getStringExtra("noteID"));
        RepliesActivity replies = start(RepliesActivity.class, repliesIntent);
        assertEquals("First note", replies.getTitle().toString());
        ListView replyList = list(replies, R.id.commentsList);
        // The replies screen lists the note itself first and then its replies, oldest first: three
        // rows in all.
        waitFor("the replies", () -> replyList.getAdapter() != null && replyList.getAdapter().getCount() == 3);
        assertEquals("First note", text(replyList.getAdapter().getView(0, null, replyList), R.id.commentsTextView));
        assertEquals("Ann Author", text(replyList.getAdapter().getView(0, null, replyList), R.id.commentsUserTextView));
        assertEquals("Older reply", text(replyList.getAdapter().getView(1, null, replyList), R.id.commentsTextView));
        assertEquals("Bob Builder", text(replyList.getAdapter().getView(2, null, replyList), R.id.commentsUserTextView));

        View post = replies.findViewById(R.id.commentsAddButton);
        // The post button starts disabled and turns enabled once there is text; assertShowWhole
        // also checks that it fits on the screen.
        assertFalse(post.isEnabled());
        assertShowWhole(post);
        ((EditText) replies.findViewById(R.id.commentsInputET)).setText("My reply");
        assertTrue(post.isEnabled());
        post.performClick();
        // The new reply is added as the fourth row, under the signed-in user's full name.
        waitFor("the posted reply", () -> replyList.getAdapter().getCount() == 4);
        assertEquals("My reply", text(replyList.getAdapter().getView(3, null, replyList), R.id.commentsTextView));
        assertEquals("Cat Replier", text(replyList.getAdapter().getView(3, null, replyList), R.id.commentsUserTextView));

        // A reply the backend refuses closes the posting dialog and says why.
        QBAuth.createSession(new QBEntityCallbackImpl<QBSession>()); // the backend no longer knows the user
        idle();
        ((EditText) replies.findViewById(R.id.commentsInputET)).setText("Refused reply");
        post.performClick();
        // The toast carries the backend's own error message, and the posting dialog must be closed
        // by then.
        waitFor("the refusal", () -> "Forbidden. Need user.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A note without replies lists itself alone, however often the user comes back to it.
        notesList.performItemClick(null, 0, 0);
        // Position 0 is the third note, which has no replies.
        ActivityController<RepliesActivity> alone = Robolectric.buildActivity(RepliesActivity.class,
                shadowOf(comments).getNextStartedActivity()).setup();
        View progress = alone.get().findViewById(R.id.commentsListProgressBar);
        // Each pass waits for the load to end, shows the progress bar again and takes the activity
        // through stop and restart. Waiting for GONE again proves that every return loads afresh,
        // and the count of 1 shows that the reloads add no duplicate rows.
        for (int i = 0; i < 3; i++) {
            waitFor("the note's replies", () -> progress.getVisibility() == View.GONE);
            progress.setVisibility(View.VISIBLE);
            alone.pause().stop().restart().start().resume();
        }
        waitFor("the note's replies", () -> progress.getVisibility() == View.GONE);
        ListView aloneList = list(alone.get(), R.id.commentsList);
        assertEquals(1, aloneList.getAdapter().getCount());
        assertEquals("Third note", text(aloneList.getAdapter().getView(0, null, aloneList), R.id.commentsTextView));
    }

    @Test
    public void replyButtonStaysDisabledWhenNotSignedIn() throws Exception {
        seedNotes();
        CommentsListActivity comments = openComments(launch(null), 0);
        list(comments, R.id.notesList).performItemClick(null, 0, 0);
        RepliesActivity replies = start(RepliesActivity.class, shadowOf(comments).getNextStartedActivity());
        ((EditText) replies.findViewById(R.id.commentsInputET)).setText("My reply");
        // The preferences were never written, so the button stays disabled even with text in the
        // field.
        assertFalse(replies.findViewById(R.id.commentsAddButton).isEnabled());
    }

    @Test
    public void addingANoteAtThePlayPositionWithRetry() throws Exception {
        storeFeed();
        QBUser me = listener("dan", "Dan Noter");
        signInPreferences(me);
        EpisodeListActivity episodes = launch(null);
        // Playing the newest episode makes the mini player appear, with its add-note button.
        row(episodes, 0).findViewById(R.id.compoundPlayButton).performClick();
        waitFor("playing", () -> audioService.getMediaStatus() == 5
                && episodes.findViewById(R.id.miniMediaPlayerAddNewNoteButton) != null);
        // Seeking to 75000 ms gives the new note the time 01:15, which its screen shows as its
        // title.
        audioService.mEpisodePlayer.seekTo(75000);
        waitFor("the seek", () -> audioService.getCurrentDuration(episodeId(0)) / 1000 == 75);
        episodes.findViewById(R.id.miniMediaPlayerAddNewNoteButton).performClick();
        AddNewCommentActivity add = start(AddNewCommentActivity.class, shadowOf(episodes).getNextStartedActivity());
        assertEquals("01:15", add.getTitle().toString());

        View send = add.findViewById(R.id.sendNote);
        // With no text, send is disabled; performClick still runs its listener, which answers with
        // the Nothing To Post toast.
        assertFalse(send.isEnabled());
        assertShowWhole(send);
        // This drawing is kept to compare with the enabled look below.
        Bitmap disabled = drawn(send);
        send.performClick();
        assertEquals("Nothing To Post", ShadowToast.getTextOfLatestToast());

        // Dropping the backend's user makes the first send fail.
        QBAuth.createSession(new QBEntityCallbackImpl<QBSession>()); // the backend no longer knows the user
        idle();
        ((EditText) add.findViewById(R.id.newNoteInputET)).setText("Great point");
        // More than a quarter of the button's pixels must change between its disabled and enabled
        // drawings.
        assertTrue("Send looks alike disabled and enabled", changedShare(disabled, drawn(send)) > 0.25);
        send.performClick();
        waitFor("the retry dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && app.getString(R.string.dialogTitleFailed).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        // Signing the user in again lets the retry, which is on the dialog's negative button,
        // succeed.
        QBUsers.signIn(me, new QBEntityCallbackImpl<QBUser>());
        idle();
        retry.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // A successful post finishes the screen and shows the postedComment toast.
        waitFor("the posted note", add::isFinishing);
        assertEquals(app.getString(R.string.postedComment), ShadowToast.getTextOfLatestToast());

        CommentsListActivity comments = openComments(episodes, 0);
        ListView notes = list(comments, R.id.notesList);
        // The posted note is the episode's only one and is stamped 01:15.
        waitFor("the note", () -> notes.getAdapter() != null && notes.getAdapter().getCount() == 1);
        assertEquals("Great point", text(notes.getAdapter().getView(0, null, notes), R.id.noteTextView));
        assertEquals("01:15", text(notes.getAdapter().getView(0, null, notes), R.id.noteTimeStampOnButton));
    }

    @Test
    public void signInFromAddNote() throws Exception {
        storeFeed();
        QBUser me = listener("eve", "Eve Listener");
        // Built directly instead of through launch, to keep the controller for pause and resume;
        // no sign-in preferences are written.
        ActivityController<EpisodeListActivity> list = Robolectric.buildActivity(EpisodeListActivity.class).setup();
        EpisodeListActivity episodes = list.get();
        idle();
        row(episodes, 0).findViewById(R.id.compoundPlayButton).performClick();
        waitFor("playing", () -> episodes.findViewById(R.id.miniMediaPlayerAddNewNoteButton) != null);
        // Without a signed-in user, the add-note button opens the sign-in screen instead of a new
        // note.
        episodes.findViewById(R.id.miniMediaPlayerAddNewNoteButton).performClick();
        // The list is paused, as it would be behind the sign-in screen, and is resumed further
        // down.
        list.pause();
        SigninActivity signin = start(SigninActivity.class, shadowOf(episodes).getNextStartedActivity());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);

        ((EditText) signin.findViewById(R.id.signinUserNameField)).setText("eve");
        ((EditText) signin.findViewById(R.id.signinPasswordField)).setText("wrong");
        signin.findViewById(R.id.signinButton).performClick();
        // The wrong password gives the backend's Unauthorized toast and writes no sign-in
        // preference.
        waitFor("the error toast", () -> "Unauthorized".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(preferences.contains("userIsSignedIn"));

        ((EditText) signin.findViewById(R.id.signinPasswordField)).setText(me.getPassword());
        signin.findViewById(R.id.signinButton).performClick();
        // A successful sign-in stores the login and password, then opens the notes of the playing
        // episode.
        waitFor("signed in", () -> preferences.getBoolean("userIsSignedIn", false));
        assertEquals("eve", preferences.getString("userName", null));
        assertEquals(me.getPassword(), preferences.getString("password", null));
        Intent comments = shadowOf(signin).getNextStartedActivity();
        assertEquals(CommentsListActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals(episodeId(0), comments.getStringExtra("com.edl.app.episodeId"));

        // Back on the list, the mini player now opens a new note.
        list.resume();
        // Once the list is resumed, the same button opens a new note, because the preferences now
        // mark the user as signed in.
        idle();
        episodes.findViewById(R.id.miniMediaPlayerAddNewNoteButton).performClick();
        assertEquals(AddNewCommentActivity.class.getName(), shadowOf(episodes).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signInFromTheMenuClosesAndNoAccountNeeded() throws Exception {
        storeFeed();
        QBUser me = listener("fay", "Fay Menu");
        // The same intent is used for both screens; from it, a successful sign-in closes the
        // screen instead of opening notes.
        Intent fromMenu = new Intent(app, SigninActivity.class).putExtra("com.edl.app.episodeId", "");
        SigninActivity signin = start(SigninActivity.class, fromMenu);
        ((EditText) signin.findViewById(R.id.signinUserNameField)).setText("fay");
        ((EditText) signin.findViewById(R.id.signinPasswordField)).setText(me.getPassword());
        signin.findViewById(R.id.signinButton).performClick();
        waitFor("closed", signin::isFinishing);

        SigninActivity again = start(SigninActivity.class, fromMenu);
        // Declining an account closes the screen and stores that the user was already asked.
        again.findViewById(R.id.signinDontNeedAccountTV).performClick();
        assertTrue(again.isFinishing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("askedUserAboutAccountAlready", false));
    }

    @Test
    public void signUpCreatesTheAccountAndOpensTheNotes() throws Exception {
        storeFeed();
        // Registers the login taken, so the first full sign-up attempt is refused.
        listener("taken", "Already There");
        launch(null);
        // The test waits for the session the app creates on launch before it goes to sign-up.
        waitFor("the app's session", () -> com.elnerel.edl.controller.CommentsManager.mQBSession != null);
        Intent fromNote = new Intent(app, SigninActivity.class).putExtra("com.edl.app.episodeId", episodeId(0));
        SigninActivity signin = start(SigninActivity.class, fromNote);
        signin.findViewById(R.id.signupButton).performClick();
        SignUpActivity signup = start(SignUpActivity.class, shadowOf(signin).getNextStartedActivity());

        signup.findViewById(R.id.newAccountCreateButton).performClick();
        // An empty form is refused with the completeFormPlease toast.
        assertEquals(app.getString(R.string.completeFormPlease), ShadowToast.getTextOfLatestToast());

        ((EditText) signup.findViewById(R.id.newAccountUserNameET)).setText("taken");
        ((EditText) signup.findViewById(R.id.newAccountPasswordET)).setText("password1");
        ((EditText) signup.findViewById(R.id.newAccountFullNameET)).setText("New Listener");
        ((EditText) signup.findViewById(R.id.newAccountEmailET)).setText("new@example.com");
        signup.findViewById(R.id.newAccountCreateButton).performClick();
        // The backend's message for a login that exists reaches the user as a toast.
        waitFor("the taken login", () -> "login has already been taken".equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) signup.findViewById(R.id.newAccountUserNameET)).setText("newcomer");
        signup.findViewById(R.id.newAccountCreateButton).performClick();
        // peekNextStartedActivity leaves the intent in place, so the condition can be checked
        // again on each pass.
        waitFor("the notes screen", () -> {
            Intent next = shadowOf(signup).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(CommentsListActivity.class.getName());
        });
        assertEquals("newcomer", PreferenceManager.getDefaultSharedPreferences(app).getString("userName", null));
        // The account exists on the backend with the full name entered, and the new user is now
        // the one signed in there.
        assertEquals("New Listener", Backend.get().findUser("newcomer").getFullName());
        assertEquals("newcomer", Backend.get().currentUser.getLogin());
    }

    @Test
    public void offlineNotesOfferToLoadAgain() throws Exception {
        seedNotes();
        EpisodeListActivity episodes = launch(null);
        // Going offline only after launch means only the notes screen meets the lost network.
        setOnline(false);
        row(episodes, 0).findViewById(R.id.compoundNotesButton).performClick();
        CommentsListActivity comments = start(CommentsListActivity.class, shadowOf(episodes).getNextStartedActivity());
        assertEquals(app.getString(R.string.networkNotAvailable), ShadowToast.getTextOfLatestToast());
        TextView empty = (TextView) comments.findViewById(android.R.id.empty);
        // The empty view shows the network error text and also serves as the control that loads
        // the notes again.
        assertEquals(app.getString(R.string.empty_list_network_error), empty.getText().toString());

        setOnline(true);
        // Back online, a click on the empty view fetches the three notes.
        empty.performClick();
        ListView notes = list(comments, R.id.notesList);
        waitFor("the notes", () -> notes.getAdapter() != null && notes.getAdapter().getCount() == 3);
    }
}
