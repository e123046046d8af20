/*
 * Callback base for DefAPI requests: requestResults receives each outcome, getContext feeds
 * offline queueing and the 401 check, and the other two methods default to a no-op and null.
 */
package com.dalmeria.inevent.network;

import android.content.Context;
import android.graphics.Bitmap;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public abstract class Delegate{
    public abstract void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value);
    public abstract Context getContext();
    public void bitmapDelegate(Bitmap bm, int position, int id){}
    public DefAPI getAPI(){
        return null;
    }

}
