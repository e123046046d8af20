/*
 * Shows an about screen whose tappable areas open web pages in the browser and, for a signed-in
 * user, a feedback dialog. The authenticated user is read once in onCreate and decides whether the
 * feedback control is wired up or hidden. Submitting feedback only posts a SendFeedbackEvent on
 * the default EventBus. The activity hears back through onSendFeedbackSuccess, which is delivered
 * only while it is registered between onResume and onPause. Both the hardware back key and the
 * toolbar up arrow go through onBackPressed, so the slide exit transition always runs.
 */
package com.dalmeria.inevent;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.PersonService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AboutUsActivity extends ToolbarActivity {

    /**
     * Authenticated user captured in onCreate. Null means nobody is signed in; otherwise it is the
     * person attached to every feedback event posted from the dialog.
     */
    private Person user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        getSupportActionBar().setTitle(R.string.AboutUs);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        user = GlobalContents.getGlobalContents(this).getAuthenticatedUser();

        findViewById(R.id.mainPage).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the finger-up event opens the page and is consumed. Every other action
                // returns false, so the view's own touch handling still receives it.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://company.example/"));
                    startActivity(browserIntent);
                } else {
                    return false;
                }
                return true;
            }

        });

        findViewById(R.id.facebook).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplepage"));
                    startActivity(browserIntent);
                } else {
                    return false;
                }
                return true;
            }

        });

        // Feedback needs a sender, so without a signed-in user the control is removed from the
        // layout instead of being given a listener.
        if (user != null) {
            findViewById(R.id.sendFeedback).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // A fresh dialog layout is inflated on each tap, so every dialog starts
                        // with an empty comment field. editComment is final so the OK listener can
                        // read it when the button is pressed.
                        View commentLayout = getLayoutInflater().inflate(R.layout.dialog_comment, null);
                        final EditText editComment = (EditText) commentLayout.findViewById(R.id.editComment);
                        new AlertDialog.Builder(AboutUsActivity.this)
                                .setTitle(getString(R.string.buttonSendFeedback))
                                .setView(commentLayout)
                                .setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The text is sent exactly as typed, empty included.
                                        // Sending is left to whoever subscribes to
                                        // SendFeedbackEvent, and success comes back as a
                                        // SendFeedbackSuccessEvent.
                                        EventBus.getDefault().post(new PersonService.SendFeedbackEvent(user, editComment.getText().toString()));
                                    }
                                })
                                .setNegativeButton(R.string.buttonCancel, null)
                                .create()
                                .show();
                    } else {
                        return false;
                    }
                    return true;
                }

            });
        } else {
            findViewById(R.id.sendFeedback).setVisibility(View.GONE);
        }

        findViewById(R.id.whiteLabelLayout).setVisibility(View.VISIBLE);
    }

    @Subscribe
    public void onSendFeedbackSuccess(PersonService.SendFeedbackSuccessEvent event) {
        ToastHelper.make(R.string.toastThanksFeedback, AboutUsActivity.this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with the unregister in onPause, so EventBus does not hold on to the activity while
        // it is in the background.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super has started finishing, so the slide exit transition applies to this
        // activity's exit.
        GlobalContents.slideTransitionFinish(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                result = false;
                break;
        }
        return result;
    }
}
