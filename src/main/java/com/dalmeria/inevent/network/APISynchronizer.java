/*
 * Keeps a queue of requests that could not be sent, so they can be replayed later. Each entry is
 * stored through ContentHelper as a JSON string shaped {"get":[{"key","value"}...],"post":[...]}
 * and mirrored in the in-memory objects vector, with howMany tracking the count. The single
 * instance loads stored entries when it is first created. insertObjectToSynchronize serializes an
 * HttpClientHelper's parameters, and getObjectToSynchronize rebuilds a client from an entry by
 * position. removeObjectToSyncronize deletes from storage and rebuilds memory, so positions shift
 * down after each removal.
 */
package com.dalmeria.inevent.network;

import android.content.Context;
import android.util.Log;

import com.dalmeria.inevent.content.ContentHelper;

import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APISynchronizer {
    private static APISynchronizer self = null;
    /**
     * Number of entries loaded or inserted, minus any stored entries that failed to parse.
     */
    private int howMany = 0;
    private Vector< JSONObject > objects = new Vector<JSONObject>();

    
    private APISynchronizer(Context context){
        loadObjectsToSynchronize(context);
    }

    public static APISynchronizer get(Context context){
        if(self == null){
            self = new APISynchronizer(context);
        }

        return self;
    }

    public Integer size(){
        return howMany;
    }

    /**
     * Appends to objects without clearing it; callers that reload must clear first, as
     * removeObjectToSyncronize does.
     */
    private void loadObjectsToSynchronize(Context context){
        ContentHelper ch = ContentHelper.getContentHelper(context);
        howMany = ch.countObjectToSynchronize(context);

        for(int i = 0; i < howMany; i++){
            try {
                String fromSP = ch.loadObjectToSynchronize(i, context);
                Log.d("fromSP", fromSP);

                JSONObject object = new JSONObject(fromSP);

                objects.add(object);
            }catch (Exception e){
                e.printStackTrace();

                // A bad entry is skipped and not counted. With 3 stored entries and one
                // unparsable, howMany ends at 2 and the vector holds 2, so vector positions past
                // the bad entry no longer match storage indexes.
                howMany--;
            }
        }
    }

    /**
     * Removes from storage, then reloads the in-memory list and howMany from storage.
     */
    public void removeObjectToSyncronize(Integer id, Context context){
        ContentHelper ch = ContentHelper.getContentHelper(context);
        ch.destroyObjectToSynchronize(id, context);
        objects.clear();
        loadObjectsToSynchronize(context);
    }

    public Integer insertObjectToSynchronize(HttpClientHelper client, Context context){
        List<NameValuePair> getParams = client.getParams();
        List<NameValuePair> postParams = client.postParams();

        JSONArray getParamsJSON = new JSONArray();

        try {
            Integer i, size;
            // Each parameter becomes a key/value object; for example a=1 gives
            // {"key":"a","value":"1"}.
            for(i = 0, size = getParams.size(); i < size; i++){
                JSONObject obj = new JSONObject();
                obj.put("key", getParams.get(i).getName());
                obj.put("value", getParams.get(i).getValue());

                getParamsJSON.put(obj);
            }

            JSONArray postParamsJSON = new JSONArray();
            for(i = 0, size = postParams.size(); i < size; i++){
                JSONObject obj = new JSONObject();
                obj.put("key", postParams.get(i).getName());
                obj.put("value", postParams.get(i).getValue());

                postParamsJSON.put(obj);
            }

            JSONObject main = new JSONObject();
            main.put("get", getParamsJSON);
            main.put("post", postParamsJSON);

            // Memory and the count are updated before the storage write, whose return value is
            // passed back.
            objects.add(main);

            howMany++;
            ContentHelper ch = ContentHelper.getContentHelper(context);
            return ch.insertObjectToSynchronize(main.toString(), context);
        }catch (Exception e){
            e.printStackTrace();
        }

        // -1 signals that serialization or storage threw.
        return -1;
    }

    public HttpClientHelper getObjectToSynchronize(Integer id, Context context){
        JSONObject toInsertInClientHelper = null;

        // An empty count triggers a reload from storage first; if the count is still empty, null
        // is returned.
        if(howMany == 0){
            loadObjectsToSynchronize(context);
        }
        if(howMany == 0){
            return null;
        }

        try {
            // id is a position in the vector, not a storage key.
            toInsertInClientHelper = objects.get(id);

            // Only the parameters are restored, onto a new client for DefAPI.HOST.
            HttpClientHelper client = new HttpClientHelper(DefAPI.HOST);

            JSONArray getParams = toInsertInClientHelper.getJSONArray("get");
            JSONArray postParams = toInsertInClientHelper.getJSONArray("post");

            for(int i = 0, size = getParams.length(); i < size; i++){
                JSONObject obj = getParams.getJSONObject(i);
                client.addParamForGet(obj.getString("key"), obj.getString("value"));
            }

            for(int i = 0, size = postParams.length(); i < size; i++){
                JSONObject obj = postParams.getJSONObject(i);
                client.addParamForPost(obj.getString("key"), obj.getString("value"));
            }

            return client;
        }catch (JSONException e){
            e.printStackTrace();
        }

        return null;
    }
}
