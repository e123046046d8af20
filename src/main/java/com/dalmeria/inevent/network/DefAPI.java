/*
 * Runs API calls through HttpClientHelper on background AsyncTasks and reports the results to a
 * Delegate. InEventAPIRequest executes a GET or POST and parses the body as JSON. In onPostExecute
 * it then either posts InEvent.UnauthorizedEvent on a 401 or hands the response and result to the
 * delegate. Requests that hit UnknownHostException are saved in APISynchronizer. Each later
 * successful non-sync request replays every saved entry as a sync request, which reports to no
 * delegate.
 */
package com.dalmeria.inevent.network;

import android.content.Context;
import android.os.AsyncTask;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.helper.Logger;

import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class DefAPI {

    /**
     * Method codes for InEventAPIRequest; any other value is executed as GET.
     */
    public final static int GET = 0;
    public final static int POST = 1;
    public static final String HOST_DEBUG = "192.168.57.1";
    public static final String HOST = "eventhub.example";

    public final static String PATH = "api/";

    public final static int VERSION = 2;

    private static final String TAG = "DefAPI";

    /**
     * Only returned by getDelegateReceiver; newRequest takes its receiver as a parameter.
     */
    private Delegate delegateReceiver;

    public DefAPI(Delegate context) {
        this.delegateReceiver = context;
    }

    public Delegate getDelegateReceiver() {
        return delegateReceiver;
    }

    public static class InEventAPIRequest extends AsyncTask<String, String, String> {
        private HttpClientHelper client = null;
        private int method = 0;
        private Delegate listenerRequest = null;
        private HttpResponse response = null;
        private JSONObject result = null;
        private String value = null;

        /**
         * Marks replayed queue entries, which do not start another replay and never call the
         * delegate.
         */
        private boolean isForSync = false;

        /**
         * Becomes false in onPostExecute whenever no response was received, whatever the cause.
         */
        private boolean hasInternet = true;

        public InEventAPIRequest(HttpClientHelper client, int method) {
            this.client = client;
            this.method = method;
        }

        public InEventAPIRequest(HttpClientHelper client, int method, Delegate listener) {
            this.client = client;
            this.method = method;
            this.listenerRequest = listener;
        }

        public InEventAPIRequest(HttpClientHelper client, int method, Delegate listener, String value) {
            this.client = client;
            this.method = method;
            this.listenerRequest = listener;
            this.value = value;
        }

        public InEventAPIRequest(HttpClientHelper client, int method, Delegate listener, boolean isForSync) {
            this.isForSync = isForSync;
            this.client = client;
            this.method = method;
            this.listenerRequest = listener;
        }

        @Override
        protected String doInBackground(String... data) {
            // Without a listener there is no context, so a failed request is not queued and no
            // replay runs.
            Context context = null;

            if (listenerRequest != null) {
                context = listenerRequest.getContext();
            }

            try {

                switch (method) {
                    case GET:
                        response = client.executeGet();
                        break;
                    case POST:
                        response = client.executePost();
                        break;
                    default:
                        response = client.executeGet();
                        break;
                }

                HttpEntity entity = response.getEntity();
                try {
                    result = new JSONObject(EntityUtils.toString(entity));
                } catch (JSONException e) {
                    // A body that is not JSON leaves an empty result and skips the replay below.
                    result = new JSONObject();
                    return null;
                }

                if (!isForSync) {
                    if (context != null) {
                        // SYNC
                        APISynchronizer apiSyncronizer =
                                APISynchronizer.get(context);

                        // Bounds the loop to the entries present when it starts.
                        Integer counter = apiSyncronizer.size();

                        // Removing an item moves the rest down, so the next one is always at 0.
                        for (Integer i = 0; i < counter; i++) {
                            HttpClientHelper toSync =
                                    apiSyncronizer.getObjectToSynchronize(0, context);

                            Logger.d("SYNC", "GET: " + toSync.postParams().toString() +
                                    "\nPOST: " + toSync.postParams().toString());

                            // Any POST parameter makes the replay a POST; otherwise it is sent as
                            // a GET.
                            if (toSync.postParams().size() > 0) {
                                new InEventAPIRequest(
                                        toSync,
                                        DefAPI.POST,
                                        listenerRequest,
                                        true
                                ).execute("");
                            } else {
                                new InEventAPIRequest(
                                        toSync,
                                        DefAPI.GET,
                                        listenerRequest,
                                        true
                                ).execute("");
                            }

                            // The entry is deleted right after its request is launched, not after
                            // it succeeds. A replay that fails with UnknownHostException is queued
                            // again by its own catch block, which does not check isForSync.
                            apiSyncronizer.removeObjectToSyncronize(0, context);
                        }
                    }
                }


            } catch (UnknownHostException e) {
                // No internet, needs to synchronize this item later

                if (context != null) {
                    APISynchronizer apiSyncronizer =
                            APISynchronizer.get(context);

                    // Saves this request's parameters for a later replay.
                    apiSyncronizer.insertObjectToSynchronize(client, context);
                }

                e.printStackTrace();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String stringResult) {
            super.onPostExecute(stringResult);

            // Null after any exception in doInBackground that came before a response arrived.
            if (response == null) {
                hasInternet = false;
            }

            try {
                String errorMessage = "";
                try {
                    // getFirstHeader returns null when X-Error is absent; the resulting
                    // NullPointerException is swallowed and the message stays empty.
                    errorMessage = response.getFirstHeader("X-Error").getValue();
                } catch (NullPointerException e) {

                }
                // With a null response this throws, and the outer catch logs the missing
                // connection; the delegate is still called afterwards with hasInternet false.
                Logger.d(TAG, "URI: " + client.getURI() + "\nRESPONSE: " + response.getStatusLine().toString() + "; " + errorMessage);
                Logger.d(TAG, "POST: " + client.postParams().toString());

                // A 401 with a live context posts UnauthorizedEvent and returns, so the delegate
                // is not called.
                if (response.getStatusLine().getStatusCode() == 401) {
                    if (listenerRequest.getContext() != null) {
                        EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
                        return;
                    }
                }
            } catch (NullPointerException e) {
                Logger.d(TAG, "NO INTERNET CONNECTION!");
            }

            if (!isForSync) {
                if (listenerRequest != null) {
                    // result is null if no body was parsed and empty if the body was not JSON;
                    // value is passed back unchanged from the constructor.
                    listenerRequest.requestResults(hasInternet, response, result, value);
                }
            }
        }
    }

    /**
     * Starts a non-sync request, which also replays queued entries when it gets a JSON response.
     */
    public final void newRequest(HttpClientHelper client, int method, Delegate delegateReceiver) {
        InEventAPIRequest request = new InEventAPIRequest(client, method, delegateReceiver);
        request.execute("");
    }
}
