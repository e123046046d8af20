package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.Notification;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.service.abstractions.AbstractService;
import com.dalmeria.inevent.service.abstractions.ErrorEvent;
import com.dalmeria.inevent.service.abstractions.ListEvent;
import com.dalmeria.inevent.service.abstractions.NetworkListEvent;

import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Handles communication with the server to manage notifications and how to display them in the lists.
 */
public class NotificationService extends AbstractService {

    /**
     * The {@link Notification} instance registered to the bus to receive events.
     */
    private Notification notification = new Notification();

    /**
     * {@link NotificationService} constructor that initializes the service,
     * as well as makes sure the notification gets registered with the bus to receive events.
     *
     * @param bus the application's bus.
     */
    public NotificationService(EventBus bus) {
        // The base class keeps the bus and builds the Calls implementation, which getCalls
        // retrieves later.
        super(bus, Calls.class);

        // register the notification
        bus.register(notification);
    }

    /**
     * {@link NotificationService} calls. Defines what kind of retrofit calls are made
     * to send and receive data from the server.
     */
    public interface Calls {

        /**
         * REST (retrofit interface) call to the server to find notifications.
         *
         * @param tokenID    the user token ID.
         * @param selection  the flow type.
         * @param eventID    the ID of the current event.
         * @param limit      the number of notification the server should get as a maximum.
         * @param offset     the offset of the list to return (for pagination purpose).
         * @param lang       the current language.
         * @return           A Call enqueue.
         */
        @GET("?action=flow.find")
        Call<List<Notification>> find(
                @Query("tokenID") String tokenID,
                @Query("selection") String selection,
                @Query("eventID") Integer eventID,
                @Query("limit") Integer limit,
                @Query("offset") Integer offset,
                @Query("lang") String lang
        );
    }

    /**
     * When asked by a list, loads the notifications into the list.
     *
     * @param loadEvent the {@link LoadNotificationListEvent} that contains all data necessary to
     *                  load the notifications.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadNotifications(final LoadNotificationListEvent loadEvent) {

        // The user is optional. A null tokenID makes Retrofit omit that query parameter, so the
        // request goes out without a token.
        String tokenID = null;

        if (loadEvent.user != null) {
            tokenID = loadEvent.user.getTokenID();
        }

        Calls calls = getCalls(Calls.class);

        // Only "pt" and "en" are sent. Any other device language falls back to "pt", so a device
        // set to "es" gets Portuguese notifications.
        String lang = Locale.getDefault().getLanguage();

        if (!lang.equals("pt") && !lang.equals("en")) {
            lang = "pt";
        }

        // Unlike the user, the event is dereferenced without a check, so it must be non-null.
        calls.find(
                tokenID,
                loadEvent.selection,
                loadEvent.event.getEventID(),
                loadEvent.limit,
                loadEvent.offset,
                lang
        ).enqueue(new Callback<List<Notification>>() {
            @Override
            public void onResponse(
                    Call<List<Notification>> call,
                    Response<List<Notification>> response) {

                // A 401 triggers the global unauthorized handling, and the list event is still
                // posted afterwards.
                if (response.code() == 401) {
                    getBus().post(new InEvent.UnauthorizedEvent());
                }

                // This is posted for every HTTP response, including error codes, so listeners must
                // check the code and a possibly null body.
                getBus().post(new NotificationListEvent(response));
            }

            @Override
            public void onFailure(Call<List<Notification>> call, Throwable t) {
                // Only transport-level failures reach this point; HTTP error codes are handled in
                // onResponse.
                getBus().post(new NotificationErrorEvent(t));
            }
        });
    }

    /**
     * The event used by the list to load data.
     */
    public static class LoadNotificationListEvent extends NetworkListEvent {

        /**
         * The logged user
         */
        public Person user = null;

        /**
         * The current event.
         */
        public Event event = null;

        /**
         * Defines what kind of notifications to get.
         */
        public String selection = null;

        /**
         * Defines the {@link LoadNotificationListEvent} to be posted to the BUS when
         * from a notification list.
         *
         * @param user      the current logged user.
         * @param event     the current event.
         * @param selection what kind of notifications to get.
         * @param limit     the number of notification per page.
         * @param offset    the page offset to load.
         */
        public LoadNotificationListEvent(
                Person user,
                Event event,
                String selection,
                Integer limit,
                Integer offset) {

            // The base class stores the limit and offset that are passed to find for paging, for
            // example limit 20 and offset 40 for the third page of 20.
            super(limit, offset);

            this.user = user;
            this.event = event;
            this.selection = selection;
        }
    }

    /**
     * Event posted back to the bus when a list of notifications is found back from
     * the server.
     */
    public static class NotificationListEvent extends ListEvent<Notification> {

        /**
         * Constructor of the {@link NotificationListEvent} class that sets the response
         *
         * @param response the response from the server.
         */
        public NotificationListEvent(Response<List<Notification>> response) {
            // The base class keeps the raw response, so the status code remains available to
            // listeners.
            super(response);
        }
    }

    /**
     * Posted to the BUS when the list of notifications needs to be saved.
     */
    public static class NotificationListSaveEvent {
        /**
         * The response from the server that contains the list of notifications.
         */
        public Response<List<Notification>> response = null;

        /**
         * The current context.
         */
        public Context context = null;

        /**
         * Defines the {@link NotificationListSaveEvent}.
         *
         * @param response the response from the server.
         * @param context  the Android context from where the notification list is being saved.
         */
        public NotificationListSaveEvent(
                Response<List<Notification>> response,
                Context context) {

            this.response = response;
            this.context = context;
        }
    }

    /**
     * Posted to the BUS when an error occurs while trying to load the notification list.
     */
    public static class NotificationErrorEvent extends ErrorEvent {

        /**
         * Defines the {@link NotificationErrorEvent} to be posted to the BUS when the server
         * can't be reached.
         *
         * @param throwable the {@code Throwable} that defines the error.
         */
        public NotificationErrorEvent(Throwable throwable) {
            // The cause is kept so listeners can tell a network failure apart from other errors.
            super(throwable);
        }
    }
}
