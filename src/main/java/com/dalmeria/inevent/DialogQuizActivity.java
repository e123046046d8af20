/*
 * Loads one quiz question and lets the signed-in user pick an answer from a list dialog. It talks
 * to the quiz service only through EventBus events. onResume registers for events and posts
 * GetQuizEvent while no reply has been handled. The reply or error arrives on the main thread,
 * where a body is turned into a Quiz and shown. Picking an option posts RespondQuizEvent, and the responded or error event shows a
 * toast with the outcome and finishes. Registration lasts from onResume to onStop, so replies that
 * arrive after the activity stops are not delivered here.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Quiz;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.service.QuizService.GetQuizErrorEvent;
import com.dalmeria.inevent.service.QuizService.GetQuizEvent;
import com.dalmeria.inevent.service.QuizService.GotQuizEvent;
import com.dalmeria.inevent.service.QuizService.RespondQuizErrorEvent;
import com.dalmeria.inevent.service.QuizService.RespondQuizEvent;
import com.dalmeria.inevent.service.QuizService.RespondedQuizEvent;

import org.apache.http.HttpStatus;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DialogQuizActivity extends Activity {

    private GlobalContents globalContents;
    private ProgressDialog progressDialogLoading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        globalContents = GlobalContents.getGlobalContents(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registration comes before GetQuizEvent is posted, so this activity is already subscribed
        // when the reply is posted.
        if (EventBus.getDefault().isRegistered(this)) {
            return;
        }
        EventBus.getDefault().register(this);

        // The value is -1 when the quizID extra is absent, and in that case the activity closes.
        int eventID = getIntent().getIntExtra("quizID", -1);

        if (eventID == -1) {
            finish();
            return;
        }

        if (globalContents.getAuthenticatedUser() == null) {
            ToastHelper.make(R.string.toastPleaseSignIn, this);
            finish();
        }
        else if (progressDialogLoading == null || progressDialogLoading.isShowing()) {
            if (progressDialogLoading == null) {
                progressDialogLoading = new ProgressDialog(this);
                progressDialogLoading.setMessage(getString(R.string.progress_please_wait));
                progressDialogLoading.show();
            }

            EventBus.getDefault().post(new GetQuizEvent(globalContents.getAuthenticatedUser(), eventID));
        }
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotQuizEvent(GotQuizEvent event) {
        progressDialogLoading.dismiss();
        // When the reply has no body, no dialog is shown and the activity stays open.
        if (event.response.body() != null) {
            displayDialog(new Quiz(event.response.body().self));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQuizErrorEvent(GetQuizErrorEvent event) {
        progressDialogLoading.dismiss();
        ToastHelper.make(R.string.toastNetworkError, this);
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRespondedQuizEvent(RespondedQuizEvent event) {
        // A 401 is reported as "organizer cannot answer" and a 406 as "already answered". Any
        // other code counts as a network error, and every case finishes the activity.
        switch (event.response.code()) {
            case HttpStatus.SC_OK:
                ToastHelper.make(R.string.toastThanksQuiz, this);
                break;
            case HttpStatus.SC_UNAUTHORIZED:
                ToastHelper.make(R.string.toastOrganizerCannotAnswer, this);
                break;
            case HttpStatus.SC_NOT_ACCEPTABLE:
                ToastHelper.make(R.string.toastAlreadyAnsweredQuiz, this);
                break;
            default:
                ToastHelper.make(R.string.toastNetworkError, this);
                break;
        }

        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRespondErrorEvent(RespondQuizErrorEvent event) {
        ToastHelper.make(R.string.toastNetworkError, this);
        finish();
    }

    private void displayDialog(final Quiz quiz) {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setTitle(quiz.getText());

        // The rows hold only option text, so the click handler maps a row back to its option by
        // its position, which follows the order of the option list.
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item);
        for (Quiz.Option o : quiz.getOptionList()) {
            arrayAdapter.add(o.text);
        }

        builderSingle.setAdapter(arrayAdapter,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        int position = 0;

                        for (Quiz.Option o : quiz.getOptionList()) {
                            if (position++ == which) {
                                EventBus.getDefault().post(new RespondQuizEvent(globalContents.getAuthenticatedUser(), quiz.getQuizID(), o.optionID));

                                break;
                            }
                        }

                        // Only the dialog closes here. The activity finishes when the responded or
                        // error event arrives.
                        dialog.dismiss();
                    }
                });
        builderSingle.setNegativeButton(R.string.buttonCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

                finish();
            }
        });

        AlertDialog dialog = builderSingle.create();
        // Cancelling, for example with back, closes the whole activity.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                finish();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
