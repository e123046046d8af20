/*
 * Collects usage records in memory and sends them in batches. Callers get the single shared
 * instance through getInstance, add records with track, and later call dispatch. On a background
 * thread, dispatch drains the queue into a JSON array and posts it with the user's token as a
 * TrackingService.DispatchTrackingEvent on the default EventBus. The token is read from the
 * authenticated user and re-read on each getInstance call while it is still empty.
 */
package com.dalmeria.inevent.helper;

import android.content.Context;
import android.os.AsyncTask;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.service.TrackingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tracking {
    private static Tracking tracking = null;
    private List<Data> dataList = null;
    /**
     * Empty until an authenticated user is found; dispatch sends whatever value is held at that
     * moment.
     */
    private String tokenID = "";

    private Tracking(Context context){
        // Wrapped so that track can add from any thread while dispatch drains under the same lock.
        dataList = Collections.synchronizedList(new ArrayList<Data>());

        Person user = GlobalContents.getGlobalContents(context).getAuthenticatedUser();
        if(user != null){
            tokenID = user.getTokenID();
        }

    }

    /**
     * The context is used only to look up the authenticated user; the first caller's context
     * creates the instance.
     */
    public static Tracking getInstance(Context context){
        if(tracking == null){
            tracking = new Tracking(context);
        }

        // if tokenID is blank, try to recover it.
        if(tracking.tokenID.equals("")){
            Person user = GlobalContents.getGlobalContents(context).getAuthenticatedUser();
            if(user != null){
                tracking.tokenID = user.getTokenID();
            }
        }
        return tracking;
    }

    /**
     * Sends the queued tracking data in the background and empties the queue.
     */
    public void dispatch(){
        new AsyncTask<Object, Object, Object>(){
            @Override
            protected Object doInBackground(Object[] params) {
                // Iterating a synchronized list is not itself locked, so the drain holds the
                // list's lock to keep a concurrent track() from racing with i.remove().
                synchronized (dataList) {
                Iterator i = dataList.iterator();
                try {
                    JSONArray content = new JSONArray();

                    while(i.hasNext()) {
                        JSONObject obj = new JSONObject();
                        Data data = (Data)i.next();
                        obj.put("eventID", String.valueOf(data.eventID));
                        obj.put("target", data.target);
                        obj.put("targetID", String.valueOf(data.targetID));
                        // date is divided by 1000 and truncated before sending; for example
                        // 1,234,567 becomes "1234".
                        obj.put("date", String.valueOf(((long) (data.date / 1000))));
                        content.put(obj);

                        // Each record is removed as soon as it is in the array, so a later
                        // dispatch does not send it again.
                        i.remove();
                    }
                    // An empty queue posts nothing.
                    if (content.length() != 0) {
                        EventBus.getDefault().post(new TrackingService.DispatchTrackingEvent(tokenID, content.toString()));
                    }
                } catch (JSONException ignored) {
                    // On a JSON error nothing is posted and the queue is replaced by a new empty
                    // list, dropping both drained and pending records.
                    dataList = new ArrayList<>();
                }
                }
                return null;

            }
        }.execute();
    }

    public void track(Data data){
        // Only queues the record; nothing is sent until dispatch runs.
        this.dataList.add(data);
    }

    public static class Data{
        public int eventID;
        public String target;
        public int targetID;
        public long date;

        public Data(int eventID, String target, int targetID, long date){
            this.eventID = eventID;
            this.target = target;
            this.targetID = targetID;
            this.date = date;
        }
    }
}
