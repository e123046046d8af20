/*
 * Opens the app from a link: the link's last path segment picks the action, and the segments
 * before it form a token. For a recover link, the token goes to the main screen for account
 * recovery. Any other last segment is taken as an event ID. FindPerson looks up the person for the
 * token and signs them in, then FindEvent loads the event and opens its screen. A progress dialog
 * stays up until a step fails or the event step answers, and any failure shows a toast and closes
 * the activity.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class DeepLinkingActivity extends Activity {
    private ProgressDialog progressDialog;
    private GlobalContents globalContents;

    /**
     * Starts empty and is built in onCreate; FindPerson and FindEvent both send it with their
     * requests.
     */
    private String tokenID = "";
    private String eventID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();

        if (action.equals(Intent.ACTION_VIEW) && data != null) {
            String path = data.toString();
            String[] paths = path.split("/");

            // String.split drops trailing empty strings, so a link ending in a slash still yields
            // its last non-empty segment.
            String referenceCode = paths[paths.length - 1];

            // Token is made of the path segments between index 5 and the last one
            for (int i = 5; i < paths.length; i++) {
                if (i == paths.length - 1) {
                    break;
                } else {
                    if (i != 5) {
                        tokenID = tokenID + "/";
                    }
                    tokenID = tokenID + paths[i];
                }
            }

            Log.d("DEEPLINKING", "ref '" + referenceCode + "' ");

            if (referenceCode.trim().equals("recover")) {
                Log.d("DEEPLINKING", "RECOVERY");

                // A token containing the $2a$08 marker is kept as is, and any other token is
                // URL-decoded, so %2F becomes /. If decoding fails, the raw token is kept and only
                // the stack trace is printed.
                if (!tokenID.contains("$2a$08")) {
                    try {
                        tokenID = URLDecoder.decode(tokenID, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                Intent toMain = new Intent(this, MainActivity.class);
                toMain.putExtra("forRecovery", true);
                toMain.putExtra("tokenID", tokenID);
                startActivity(toMain);
                finish();
            } else {
                eventID = referenceCode;

                Log.d("DEEPLINKING", "EVENT " + eventID);

                globalContents = GlobalContents.getGlobalContents(this);
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.progress_please_wait));
                progressDialog.show();
                // The constructor sends the request itself and the result arrives in
                // requestResults; passing false makes a successful lookup go on to FindEvent.
                new FindPerson(false);
            }
        } else {
            ToastHelper.make(R.string.toastSomethingWentWrong, this);
            finish();
        }
    }

    /**
     * Callback for the person lookup by token. On status 200, the first item of the data array
     * becomes the signed-in user, keeps the token from the link and is saved locally. Any other
     * status, bad JSON or no network shows a toast and closes the screen.
     */
    class FindPerson extends Delegate {
        private boolean forRecovery;
        private DefAPI api;

        public FindPerson(boolean forRecovery) {
            this.forRecovery = forRecovery;
            api = new DefAPI(this);
            Person.find(tokenID, api);
        }

        @Override
        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String title) {
            if (hasInternet) {
                switch (response.getStatusLine().getStatusCode()) {
                    case 200:
                        try {
                            Person person = new Person(result.getJSONArray("data").getJSONObject(0));
                            person.setTokenID(tokenID);
                            person.saveToBD(DeepLinkingActivity.this);

                            globalContents.setAuthenticatedUser(person);

                            // The only request made here passes false, so this goes on to the
                            // event lookup; the recovery branch opens the main screen instead.
                            if (!forRecovery) {
                                new FindEvent();
                            } else {
                                progressDialog.dismiss();

                                Intent intent = new Intent(DeepLinkingActivity.this, MainActivity.class);
                                intent.putExtra("forRecovery", true);
                                startActivity(intent);
                                finish();
                            }
                        } catch (JSONException e) {
                            progressDialog.dismiss();
                            ToastHelper.make(R.string.toastSomethingWentWrong, DeepLinkingActivity.this);
                            finish();
                            e.printStackTrace();
                        }
                        break;

                    default:
                        ToastHelper.make(R.string.toastSomethingWentWrong, DeepLinkingActivity.this);
                        finish();
                        progressDialog.dismiss();
                        break;
                }
            } else {
                ToastHelper.make(R.string.toastNetworkError, DeepLinkingActivity.this);
                finish();
                progressDialog.dismiss();
            }
        }

        @Override
        public DefAPI getAPI() {
            return api;
        }

        @Override
        public Context getContext() {
            return DeepLinkingActivity.this;
        }

        @Override
        public void bitmapDelegate(Bitmap bm, int position, int statusCode) {}
    }

    /**
     * Callback for the event lookup with the token and the event ID from the link. On success, the
     * event becomes current, is saved, and EventActivity opens.
     */
    class FindEvent extends Delegate {
        private DefAPI api = new DefAPI(this);

        public FindEvent() {
            Event.get(tokenID, eventID, api);
        }

        @Override
        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String title) {
            // This is the last request, so the dialog is closed first on every outcome.
            progressDialog.dismiss();

            if (hasInternet) {
                switch (response.getStatusLine().getStatusCode()) {
                    case 200:
                        try {
                            Event event = new Event(result.getJSONArray("data").getJSONObject(0));

                            globalContents.setCurrentEvent(event);
                            event.saveToBD(DeepLinkingActivity.this);

                            Intent intent = new Intent(DeepLinkingActivity.this, EventActivity.class);
                            startActivity(intent);
                            finish();
                        } catch (JSONException e) {
                            ToastHelper.make(R.string.toastSomethingWentWrong, DeepLinkingActivity.this);
                            finish();
                            e.printStackTrace();
                        }
                        break;

                    default:
                        ToastHelper.make(R.string.toastSomethingWentWrong, DeepLinkingActivity.this);
                        finish();
                        break;
                }
            } else {
                ToastHelper.make(R.string.toastNetworkError, DeepLinkingActivity.this);
                finish();
            }
        }

        @Override
        public DefAPI getAPI() {
            return api;
        }

        @Override
        public Context getContext() {
            return DeepLinkingActivity.this;
        }


        @Override
        public void bitmapDelegate(Bitmap bm, int position, int statusCode) {

        }


    }
}
