/*
 * Staff screen that creates a quiz for the current lecture. The form holds the question and its
 * options (two to start with, more through "add option"). Saving sends quiz.create and then one
 * quiz.option.create per non-empty option, one after the other so they keep their order. When the
 * last option is stored the activity finishes with result 100, which makes QuizFragment reload.
 * If a request fails the form stays open; saving again goes on with the same quiz from the first
 * option not yet stored, so no second quiz is created.
 */
package com.dalmeria.inevent;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Quiz;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class QuizAddActivity extends ToolbarActivity {

    private GlobalContents globalContents;
    private Lecture lecture;

    private EditText editQuizText;
    private LinearLayout layoutOptions;
    private ProgressDialog progressDialog;

    // Option texts taken from the form when saving.
    private List<String> options = new ArrayList<>();
    // The quiz once the server has created it, and how many of the options it already holds.
    private Quiz quiz = null;
    private int sentOptions = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tracking = Tracking.getInstance(this);
        setContentView(R.layout.activity_quiz_add);
        globalContents = GlobalContents.getGlobalContents(this);

        //check user info
        if (globalContents.getAuthenticatedUser() == null) {
            Intent intent = new Intent(this, SignInActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        lecture = globalContents.getCurrentLecture();
        if (lecture == null) {
            ToastHelper.make(R.string.toastActivityInexistent, this);
            finish();
            return;
        }

        getSupportActionBar().setTitle(R.string.quiz_add_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        editQuizText = (EditText) findViewById(R.id.editQuizText);
        layoutOptions = (LinearLayout) findViewById(R.id.layoutOptions);

        findViewById(R.id.buttonAddOption).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText option = new EditText(QuizAddActivity.this);
                option.setHint(R.string.quiz_add_option_hint);
                option.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                layoutOptions.addView(option, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                option.requestFocus();
            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.progress_please_wait));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) progressDialog.dismiss();
        tracking.dispatch();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.quiz_add, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_save:
                save();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        GlobalContents.slideTransitionFinish(this);
    }

    /**
     * A quiz needs its question and at least two options; empty option fields are left out.
     */
    private void save() {
        String text = editQuizText.getText().toString().trim();

        options.clear();
        for (int i = 0; i < layoutOptions.getChildCount(); i++) {
            String option = ((EditText) layoutOptions.getChildAt(i)).getText().toString().trim();
            if (!option.equals("")) options.add(option);
        }

        if (text.equals("") || options.size() < 2) {
            ToastHelper.make(R.string.toastEmptyFields, this);
            return;
        }

        GlobalContents.dismissKeyboard(this);
        progressDialog.show();

        if (quiz == null)
            new CreateQuiz(text);
        else
            sendNextOption();
    }

    /**
     * Stores the next option, or finishes once every option is stored.
     */
    private void sendNextOption() {
        if (sentOptions < options.size()) {
            new AddOption(options.get(sentOptions));
        } else {
            progressDialog.dismiss();
            // 100 makes QuizFragment reload its list.
            setResult(100);
            finish();
            GlobalContents.slideTransitionFinish(this);
        }
    }

    /**
     * Shows the error of a failed request and leaves the form open.
     */
    private void requestFailed(boolean hasInternet, HttpResponse response) {
        progressDialog.dismiss();
        if (hasInternet && response.getStatusLine().getStatusCode() == 401) {
            ToastHelper.make(R.string.toastPleaseSignInAgain, this);
            EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
        } else {
            ToastHelper.make(R.string.toastCantSynchronize, this);
        }
    }

    // Creates the quiz for the lecture; the reply's first "data" element carries its quizID.
    class CreateQuiz extends Delegate {

        public CreateQuiz(String text) {
            Quiz.create(globalContents.getAuthenticatedUser().getTokenID(), String.valueOf(lecture.getActivityID()), text, new DefAPI(this));
        }

        @Override
        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
            if (hasInternet && response.getStatusLine().getStatusCode() == 200) {
                try {
                    JSONObject data = result.getJSONArray("data").getJSONObject(0);
                    // Only the ID is needed: the options are added by quizID.
                    Quiz created = new Quiz();
                    created.setQuizID(Integer.parseInt(data.getString("quizID")));
                    quiz = created;
                    // The quiz exists now, so the list behind must reload whatever happens next.
                    setResult(100);
                    sendNextOption();
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    ToastHelper.make(R.string.toastCantSynchronize, QuizAddActivity.this);
                }
            } else {
                requestFailed(hasInternet, response);
            }
        }

        @Override
        public Context getContext() {
            return QuizAddActivity.this;
        }
    }

    // Adds one option to the created quiz and then moves on to the next one.
    class AddOption extends Delegate {

        public AddOption(String text) {
            quiz.addAnswer(globalContents.getAuthenticatedUser().getTokenID(), text, new DefAPI(this));
        }

        @Override
        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
            if (hasInternet && response.getStatusLine().getStatusCode() == 200) {
                sentOptions++;
                sendNextOption();
            } else {
                requestFailed(hasInternet, response);
            }
        }

        @Override
        public Context getContext() {
            return QuizAddActivity.this;
        }
    }
}
