/*
 * Drives the app's screens under Robolectric as a signed-in attendee or staff member, against the
 * test server's fixture rows. Helpers sign in and open an event, switch bottom tabs, and tap a
 * visible text by climbing to its nearest clickable parent. Robolectric only records the intents
 * the app starts, so each started screen is built from that intent with open(). The tests then
 * assert on visible texts, toasts, dialogs and the server's rows. Steps depend on order: a
 * screen's lists must have loaded before rowOf or tap can find a text, and a dialog must be the
 * latest before it is clicked.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.fragment.ScheduleFragment;

import com.google.gson.JsonElement;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Quizzes, feedback, questions and comments of an activity, reached from the app's start through the
 * event's schedule, against the API server.
 * A tall screen keeps every row of the lists laid out.
 */
@Config(qualifiers = "h1600dp")
public class ParticipationTest extends InEventTestBase {

    /** An attendee answers the open quizzes one after another, then sees the tallies of the last one. */
    @Test
    public void answerAnActivitysQuizzes() throws Exception {
        // openLecture walks from sign-in through the event's whole schedule to the opening
        // keynote.
        LectureActivity lecture = openLecture("bruno@example.com", "bruno123");
        final Activity quizzes = tapAndOpen(lecture, "Quizzes");
        // The quizzes screen shows the first open quiz as an alert dialog once its list loads.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Which platform do you build for?", shadowOf(first).getTitle().toString());
        // The second option is the one the list later reports as "Your answer: iOS".
        shadowOf(first).clickOnItem(1);
        // The next quiz's dialog replaces the first; it is told apart by identity, not by title.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != first);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Answering the last open quiz starts the result screen.
        Activity result = waitForStart(QuizResultActivity.class);
        // "1 (50%)" is an option's tally: one answer, making up half of all the answers to that
        // quiz.
        waitFor(() -> visibleTexts(result).contains("1 (50%)"));
        assertTrue(visibleTexts(result).contains("Native or cross-platform?"));
        // The list behind reloads with the answers given.
        waitFor(() -> visibleTexts(quizzes).contains("Your answer: iOS"));
        assertTrue(visibleTexts(quizzes).contains("Your answer: Native"));
    }

    /** Staff see totals and no answer button, and add a quiz (a question and at least two options) that the list then shows. */
    @Test
    public void staffAddAQuiz() throws Exception {
        LectureActivity lecture = openLecture("ana@example.com", "staff123");
        final Activity quizzes = tapAndOpen(lecture, "Quizzes");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The negative button closes the dialog that opens on load without answering, leaving the
        // list to check.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Staff rows carry totals only, so no "Answer" text shows anywhere on the list.
        assertFalse(visibleTexts(quizzes).contains("Answer"));

        shadowOf(quizzes).clickMenuItem(R.id.action_add);
        // The intent is kept so the add screen's result can be handed back to the quizzes screen
        // later.
        Intent addIntent = nextStarted();
        Activity add = open(addIntent);
        ((EditText) add.findViewById(R.id.editQuizText)).setText("Which IDE?");
        ViewGroup options = (ViewGroup) add.findViewById(R.id.layoutOptions);
        ((EditText) options.getChildAt(0)).setText("Android Studio");
        shadowOf(add).clickMenuItem(R.id.action_save);
        assertEquals(app().getString(R.string.toastEmptyFields), toastText());
        ((EditText) options.getChildAt(1)).setText("IntelliJ");
        shadowOf(add).clickMenuItem(R.id.action_save);
        waitFor(add::isFinishing);
        // 100 is the result code the add screen finishes with after a successful save.
        assertEquals(100, shadowOf(add).getResultCode());

        // Robolectric doesn't deliver activity results itself; handing the result back is what
        // makes the list reload.
        shadowOf(quizzes).receiveResult(addIntent, 100, null);
        waitFor(() -> visibleTexts(quizzes).contains("Which IDE?"));
        // A quiz that was just added has no answers yet.
        assertTrue(visibleTexts(quizzes).contains("0 people answered"));
    }

    /** An attendee comments (at least 3 characters) and deletes the comment again. */
    @Test
    public void commentOnAnActivity() throws Exception {
        final Activity comments = tapAndOpen(openLecture("bruno@example.com", "bruno123"), "Comments");
        EditText message = (EditText) comments.findViewById(R.id.messageText);
        // "ok" has two characters, under the minimum of three, so the field shows an error and
        // nothing is sent.
        message.setText("ok");
        comments.findViewById(R.id.sendMessage).performClick();
        assertEquals(app().getString(R.string.errTextTooShort), message.getError().toString());

        message.setText("Nice talk, thanks");
        comments.findViewById(R.id.sendMessage).performClick();
        waitFor(() -> visibleTexts(comments).contains("Nice talk, thanks"));
        assertEquals(app().getString(R.string.toastCommentSent), toastText());
        // rowOf climbs from the comment's text to its list row, whose remove button deletes it.
        rowOf(comments, "Nice talk, thanks").findViewById(R.id.remove).performClick();
        waitFor(() -> !visibleTexts(comments).contains("Nice talk, thanks"));
        assertEquals(app().getString(R.string.toastCommentDeleted), toastText());
    }

    /** Staff can't comment (406) but delete anyone's comment. */
    @Test
    public void staffDeleteAComment() throws Exception {
        final Activity comments = tapAndOpen(openLecture("ana@example.com", "staff123"), "Comments");
        // Waiting for a seeded comment makes sure the list has loaded before anything is sent or
        // removed.
        waitFor(() -> visibleTexts(comments).contains("Great opening!"));
        ((EditText) comments.findViewById(R.id.messageText)).setText("Welcome, everyone");
        comments.findViewById(R.id.sendMessage).performClick();
        // The server refuses a staff comment, so the test waits for whichever toast comes and then
        // checks its text.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app().getString(R.string.toastCannotBeStaff), toastText());
        rowOf(comments, "Great opening!").findViewById(R.id.remove).performClick();
        waitFor(() -> !visibleTexts(comments).contains("Great opening!"));
        assertEquals(app().getString(R.string.toastCommentDeleted), toastText());
    }

    /** An attendee sees the approved questions and their own, asks one (not empty), upvotes another and removes their own. */
    @Test
    public void questionBoard() throws Exception {
        final Activity board = tapAndOpen(openLecture("bruno@example.com", "bruno123"), "Ask a question");
        waitFor(() -> visibleTexts(board).contains("Will the slides be shared?"));
        // Another person's question that isn't approved stays hidden from an attendee.
        assertFalse(visibleTexts(board).contains("Is there a waiting list?"));
        // A single space counts as an empty question.
        ask(board, " ");
        assertEquals(app().getString(R.string.toastEmptyFields), toastText());
        ask(board, "Any tips for testing?");
        waitFor(() -> visibleTexts(board).contains("Any tips for testing?"));
        assertEquals(app().getString(R.string.toastYourQuestionWasSent), toastText());
        // The asker sees their own new question, marked as waiting for approval.
        assertTrue(visibleTexts(rowOf(board, "Any tips for testing?")).contains("Waiting for approval"));

        rowOf(board, "Will the slides be shared?").findViewById(R.id.voteUp).performClick();
        // The upvote shows in that question's own row as a new count of 2 votes.
        waitFor(() -> visibleTexts(rowOf(board, "Will the slides be shared?")).contains("2 votes"));
        rowOf(board, "Any tips for testing?").findViewById(R.id.buttonOptions).performClick();
        // The first item of the row's options popup removes the question.
        pickFromPopup(0);
        waitFor(() -> !visibleTexts(board).contains("Any tips for testing?"));
        // No question with this text is left on the server.
        assertNull(serverRow("questions", "text", "Any tips for testing?"));
    }

    /** Staff see the waiting questions: one approved stays approved on reload, one ignored is hidden here only. */
    @Test
    public void staffModerateQuestions() throws Exception {
        final Activity board = tapAndOpen(openLecture("ana@example.com", "staff123"), "Manage questions");
        waitFor(() -> visibleTexts(board).contains("Can we get the recording?"));
        // Ignoring one question and approving another run back to back on the same loaded list.
        rowOf(board, "Can we get the recording?").findViewById(R.id.buttonIgnore).performClick();
        rowOf(board, "Is there a waiting list?").findViewById(R.id.buttonApprove).performClick();
        // Once approved, the row shows a vote count in place of the Approve button.
        waitFor(() -> visibleTexts(rowOf(board, "Is there a waiting list?")).contains("0 votes"));
        assertFalse(visibleTexts(rowOf(board, "Is there a waiting list?")).contains("Approve"));

        // Refreshing reloads from the server: the approved question returns and the ignored one
        // stays hidden.
        shadowOf(board).clickMenuItem(R.id.action_refresh);
        waitFor(() -> visibleTexts(board).contains("Is there a waiting list?"));
        assertFalse(visibleTexts(board).contains("Can we get the recording?"));
        // The server's approved flags show the approval stored and the ignored question still not
        // approved, so ignoring only hides it in this list.
        assertEquals("1", serverRow("questions", "questionID", "802").get("approved").getAsString());
        assertEquals("0", serverRow("questions", "questionID", "803").get("approved").getAsString());
    }

    /** An activity without a questionnaire says so; the event's questionnaire takes an answer from each kind of widget. */
    @Test
    public void sendFeedback() throws Exception {
        EventActivity home = openSchedule("bruno@example.com", "bruno123");
        // This activity has no questionnaire, so the feedback screen closes itself with a toast.
        Activity none = tapAndOpen(tapAndOpen(home, "Offline-first apps"), "Send your feedback");
        waitFor(none::isFinishing);
        assertEquals(app().getString(R.string.toastNoFeedbackAvailable), toastText());

        // Tab 4 is the More tab, which lists Event information and the quick actions.
        tab(home, 4);
        Activity form = tapAndOpen(tapAndOpen(home, "Event information"), "Send your feedback");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView questions = (ListView) dialog.findViewById(R.id.listView);
        ((EditText) questions.getChildAt(0).findViewById(R.id.answerText)).setText("More coffee");
        ((RatingBar) questions.getChildAt(1).findViewById(R.id.answerInteger)).setRating(4);
        ((RadioGroup) questions.getChildAt(2).findViewById(R.id.answerBool)).check(R.id.radioYes);
        // The fourth question takes several options and the fifth just one.
        ListView tracks = (ListView) questions.getChildAt(3).findViewById(R.id.answersOptions);
        // Positions 0 and 2 are stored as the options' IDs, "[941,943]", and position 1 of the
        // next list as "952".
        tracks.performItemClick(null, 0, 0);
        tracks.performItemClick(null, 2, 0);
        ((ListView) questions.getChildAt(4).findViewById(R.id.answersOptions)).performItemClick(null, 1, 0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(form::isFinishing);
        assertEquals(app().getString(R.string.toastThanksFeedback), toastText());
        List<String> answers = new ArrayList<>();
        // Collects the value column of every feedbackAnswers row, in the order the server lists
        // them.
        for (JsonElement row : server.rows("feedbackAnswers")) answers.add(row.getAsJsonObject().get("value").getAsString());
        // The expected values trace the widgets in order: the text as typed, rating 4 as "4", Yes
        // as "1", then the option IDs.
        assertEquals(Arrays.asList("More coffee", "4", "1", "[941,943]", "952"), answers);
    }

    /** The More tab's quick actions on the activities around now: no quiz in the coffee break; in the Q&A a quiz answered once (then 406), a question, a comment, feedback and materials. */
    @Test
    public void quickActions() throws Exception {
        // openScheduleOfNow returns only once activities 205 and 206, the ones around now, are in
        // the local database.
        EventActivity home = openScheduleOfNow("bruno@example.com", "bruno123");
        tab(home, 4);
        // The coffee break has no quiz, so a snackbar says so and no quiz screen starts.
        quickAction(home, "Answer a quiz", "Coffee break");
        waitFor(() -> visibleTexts(home).contains(app().getString(R.string.snackbar_text_no_quiz)));
        // The same quiz is answered twice; the second attempt must be refused and end with
        // toastAlreadyAnsweredQuiz.
        for (int i = 0; i < 2; i++) {
            quickAction(home, "Answer a quiz");
            Activity quiz = waitForStart(DialogQuizActivity.class);
            assertEquals("Is the Q&A useful?", shadowOf(quizDialog()).getTitle().toString());
            shadowOf(quizDialog()).clickOnItem(0);
            waitFor(quiz::isFinishing);
            // Clearing the latest dialog makes quizDialog wait for the next round's own dialog
            // rather than this one.
            ShadowAlertDialog.reset();
        }
        assertEquals(app().getString(R.string.toastAlreadyAnsweredQuiz), toastText());
        int answers = 0;
        // Only answers to quiz 703 are counted; exactly one shows that the refused second answer
        // wasn't stored.
        for (JsonElement row : server.rows("quizAnswers")) if (row.getAsJsonObject().get("quizID").getAsInt() == 703) answers++;
        assertEquals(1, answers);

        ((EditText) quickAction(home, "Ask a question").findViewById(R.id.editQuestion)).setText("When is the break?");
        finishStep();
        waitFor(() -> visibleTexts(home).contains(app().getString(R.string.toastYourQuestionWasSent)));
        // The question is tied to activity 205, the Q&A that quickAction picked.
        assertEquals("205", serverRow("questions", "text", "When is the break?").get("activityID").getAsString());
        ((EditText) quickAction(home, "Send a comment").findViewById(R.id.editComment)).setText("Loud and clear");
        finishStep();
        waitFor(() -> visibleTexts(home).contains(app().getString(R.string.toastCommentSent)));
        assertEquals("205", serverRow("comments", "text", "Loud and clear").get("activityID").getAsString());

        quickAction(home, "Give feedback");
        // The feedback and materials screens both get activity 205, under different extra keys.
        assertEquals(205, started(DialogFeedbackActivity.class).getIntExtra("activityID", 0));
        quickAction(home, "Download materials");
        assertEquals(205, started(MaterialsActivity.class).getIntExtra("lectureID", 0));
    }

    /** Staff can't answer the quiz (401). */
    @Test
    public void staffCannotAnswerAQuiz() throws Exception {
        EventActivity home = openScheduleOfNow("ana@example.com", "staff123");
        tab(home, 4);
        quickAction(home, "Answer a quiz");
        Activity quiz = waitForStart(DialogQuizActivity.class);
        // Staff pick an option and the answer is refused with toastOrganizerCannotAnswer.
        shadowOf(quizDialog()).clickOnItem(1);
        waitFor(quiz::isFinishing);
        assertEquals(app().getString(R.string.toastOrganizerCannotAnswer), toastText());
    }

    /** The quiz screen covered for a moment, or left and come back to, keeps its one quiz without the loading dialog; back leaves it. */
    @Test
    public void quizScreenCoveredOrLeftAndLeftWithBack() throws Exception {
        EventActivity home = openScheduleOfNow("bruno@example.com", "bruno123");
        tab(home, 4);
        quickAction(home, "Answer a quiz");
        // The test builds its own controller from the started intent so it can drive the screen's
        // lifecycle.
        ActivityController<DialogQuizActivity> screen = Robolectric.buildActivity(DialogQuizActivity.class, started(DialogQuizActivity.class)).setup();
        AlertDialog quiz = quizDialog();
        // Pause then resume stands for the screen being covered for a moment.
        screen.pause().resume();
        // Stop then start stands for leaving the screen and coming back to it.
        screen.pause().stop().start().resume();
        finishBackgroundWork();
        idle();
        int quizzes = 0;
        // Every progress dialog ever shown must be hidden, and exactly one other dialog may still
        // show: the quiz, not a copy of it.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof ProgressDialog) assertFalse(shown.isShowing());
            else if (shown.isShowing()) quizzes++;
        }
        assertEquals(1, quizzes);

        // Back on the quiz dialog must finish the screen behind it.
        quiz.onBackPressed();
        idle();
        assertTrue(screen.get().isFinishing());
    }

    // ---- steps

    /** Taps the quick action and picks the Q&A under way; the dialog then shows the action's own step, if any. */
    static Dialog quickAction(EventActivity home, String action) {
        // The Live Q&A is the activity under way in event 102.
        return quickAction(home, action, "Live Q&A");
    }

    static Dialog quickAction(EventActivity home, String action, String activity) {
        GridView grid = (GridView) home.findViewById(R.id.gridview);
        // Only the grid cells that are laid out are searched, hence the tall screen; every cell
        // whose texts include the action is clicked.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (visibleTexts(grid.getChildAt(i)).contains(action)) grid.performItemClick(grid.getChildAt(i), i, i);
        }
        idle();
        // The latest dialog lists the activities around now, in which the row for the activity is
        // picked.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView lectures = (ListView) dialog.findViewById(R.id.listView);
        for (int i = 0; i < lectures.getChildCount(); i++) {
            if (visibleTexts(lectures.getChildAt(i)).contains(activity)) lectures.performItemClick(lectures.getChildAt(i), i, i);
        }
        idle();
        return dialog;
    }

    /** The single quiz's dialog of options, once the quiz has loaded. */
    static AlertDialog quizDialog() throws Exception {
        // ProgressDialog is an AlertDialog, so the loading dialog would otherwise count as the
        // quiz.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** OK on the step dialog's last step. */
    static void finishStep() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the click's work on the main looper run before the test goes on.
        idle();
    }

    /** Asks the question through the board's menu. */
    static void ask(Activity board, String text) {
        shadowOf(board).clickMenuItem(R.id.action_ask);
        // The menu item opens the ask dialog, which becomes the latest alert dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editQuestion)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Picks the item of the popup menu that the app shows. */
    static void pickFromPopup(int position) {
        // The popup the app shows is the application's latest popup window, as recorded by
        // Robolectric.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup's menu items sit in a ListView somewhere in its content view.
        ListView list = (ListView) find(popup.getContentView(), ListView.class);
        list.performItemClick(null, position, 0);
        idle();
    }

    /**
     * Searches depth first, the view itself before its children, and returns the first match or
     * null.
     */
    static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Every visible text in the row. */
    static List<String> visibleTexts(View row) {
        List<String> out = new ArrayList<>();
        // A view that isn't visible adds nothing and hides its whole subtree; an EditText is a
        // TextView, so typed text counts as well.
        if (row.getVisibility() != View.VISIBLE) return out;
        if (row instanceof TextView) out.add(((TextView) row).getText().toString());
        if (row instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) out.addAll(visibleTexts(((ViewGroup) row).getChildAt(i)));
        }
        return out;
    }

    /** The list row that shows the text. */
    static View rowOf(Activity screen, String text) {
        for (TextView view : visibleTextViews(screen)) {
            if (view.getText().toString().equals(text)) {
                View v = view;
                while (!(v.getParent() instanceof AbsListView)) v = (View) v.getParent();
                return v;
            }
        }
        // The failure message lists every visible text to show what the screen held.
        throw new AssertionError("no row " + text + " in " + visibleTexts(screen));
    }

    /** Signs in, opens event 101, its schedule and the opening keynote. */
    static LectureActivity openLecture(String username, String password) throws Exception {
        EventActivity home = openSchedule(username, password);
        waitFor(() -> visibleTexts(home).contains("Opening keynote"));
        return (LectureActivity) tapAndOpen(home, "Opening keynote");
    }

    /** Signs in, opens event 101 and its whole schedule. */
    static EventActivity openSchedule(String username, String password) throws Exception {
        EventActivity home = openEventAs(username, password, "Mobile Summit 2030");
        // Tab 1 holds the schedule fragment.
        tab(home, 1);
        // "My schedule" flips to the whole schedule once its first load is done.
        ScheduleFragment schedule = (ScheduleFragment) home.currentFragment;
        waitFor(() -> {
            // The fab switches between the personal and the whole schedule; it is clicked on each
            // poll while the personal one shows.
            if (schedule.mode == ScheduleFragment.Mode.PersonalCalendar) home.fabWheel.performClick();
            return schedule.mode == ScheduleFragment.Mode.GeneralCalendar && visibleTexts(home).contains("Offline-first apps");
        });
        return home;
    }

    /**
     * Signs in, opens the year-long event 102, whose schedule starts on the current week, and its whole schedule,
     * once it holds the activities around now (the Q&A and the coffee break).
     */
    static EventActivity openScheduleOfNow(String username, String password) throws Exception {
        EventActivity home = openEventAs(username, password, "Design Week 2031");
        tab(home, 1);
        ScheduleFragment schedule = (ScheduleFragment) home.currentFragment;
        DatabaseHelper db = ContentHelper.getDbHelper(home);
        waitFor(() -> {
            if (schedule.mode == ScheduleFragment.Mode.PersonalCalendar) home.fabWheel.performClick();
            return schedule.mode == ScheduleFragment.Mode.GeneralCalendar
                    && db.getLectureDao().queryForId(205) != null && db.getLectureDao().queryForId(206) != null;
        });
        return home;
    }

    static void tab(EventActivity home, int position) {
        GridView tabs = (GridView) home.findViewById(R.id.bottomTab);
        // A tab is chosen by clicking its grid item at that position, as a user tap would.
        tabs.performItemClick(tabs.getChildAt(position), position, position);
        idle();
    }

    /** Taps the visible text (its nearest clickable parent) and opens the screen that the tap starts. */
    static Activity tapAndOpen(Activity screen, String text) throws Exception {
        tap(screen, text);
        return open(nextStarted());
    }

    static void tap(Activity screen, String text) {
        for (TextView view : visibleTextViews(screen)) {
            if (view.getText().toString().equals(text)) {
                View v = view;
                while (!v.isClickable()) v = (View) v.getParent();
                v.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no text " + text + " in " + visibleTexts(screen));
    }

    /** Waits until the app starts the screen (passing over what else it started) and opens it. */
    static Activity waitForStart(Class<? extends Activity> screen) throws Exception {
        return open(started(screen));
    }

    static Intent started(Class<? extends Activity> screen) throws Exception {
        final Intent[] next = new Intent[1];
        // Each poll takes the next started intent and skips any that start another screen; the
        // one-element array lets the lambda hand the match out.
        waitFor(() -> (next[0] = nextStarted()) != null && next[0].getComponent() != null
                && next[0].getComponent().getClassName().equals(screen.getName()));
        return next[0];
    }

    /** Starts the screen and lets its delayed first load start. */
    static Activity open(Intent intent) throws Exception {
        // setup runs the screen's lifecycle up to resumed.
        Activity screen = Robolectric.buildActivity(screenOf(intent), intent).setup().get();
        // Advancing the main looper by one second lets a first load that the screen posts with a
        // delay begin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return screen;
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> screenOf(Intent intent) throws ClassNotFoundException {
        // The class to build comes from the class name in the intent's component.
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }
}
