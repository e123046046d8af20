/*
 * Turns an AdFindEvent posted on the bus into an ad.find request for that event's ID, and posts
 * the HTTP response back as an AdFoundEvent. The Retrofit interface is built once in the
 * constructor and reused by every request, and the handler runs on a background thread picked by
 * the bus.
 */
package com.dalmeria.inevent.service;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class AdvertisementService {

    private EventBus bus;
    private Calls calls;

    public AdvertisementService(EventBus bus) {
        this.bus = bus;
        calls = NetworkHelper.getRetrofit().create(Calls.class);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadEvent(final AdFindEvent ev) {

        // The integer event ID is sent as text, so an event with ID 42 becomes the query parameter
        // eventID=42; ev.event must not be null.
        Call<JsonObject> call = calls.find(String.valueOf(ev.event.getEventID()));
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Posted for any HTTP status, error codes included, so receivers must check the
                // response before reading its body.
                bus.post(new AdFoundEvent(response));
            }

            // A transport failure posts nothing, so no AdFoundEvent follows the request.
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });
    }

    public static class AdFoundEvent {
        public Response<JsonObject> response = null;

        public AdFoundEvent(Response<JsonObject> response) {
            this.response = response;
        }
    }

    public interface Calls {
        @GET("?action=ad.find")
        Call<JsonObject> find(@Query("eventID") String eventID);
    }

    public static class AdFindEvent {
        /**
         * Package-private and read only by onLoadEvent to get the event ID.
         */
        Event event = null;

        public AdFindEvent(Event event) {
            this.event = event;
        }
    }
}
