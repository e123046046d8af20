package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.NetworkHelper;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Handles communication with the server to manage lectures and how to display them in the lists.
 */
public class LectureService {

    /**
     * The Lecture instance registered to the bus.
     */
    private Lecture lecture;

    /**
     * Member field of calls for the interface (retrofit) to communicate with the server
     * for loading purpose.
     */
    private Calls calls;

    /**
     * Define the EventBus used by the service.
     */
    private EventBus bus;

    /**
     * Defines the {@link LectureService}. Registers for the EventBus to receive events.
     *
     * @param bus the bus to where register and use.
     */
    public LectureService(EventBus bus) {
        // The bus is kept so the callbacks can post results back to the same bus that delivered
        // the request.
        this.bus = bus;
        this.calls = NetworkHelper.getRetrofit().create(Calls.class);
        // One Lecture instance lives as long as the service. It is registered so its subscriber
        // methods receive bus events.
        this.lecture = new Lecture();
        // Registration happens in the constructor, so constructing a second service registers a
        // second Lecture on the same bus.
        this.bus.register(lecture);
    }

    /**
     * Defines the calls made to the server to comunicate through the interface.
     */
    public interface Calls {
        /**
         * REST (retrofit interface) call to the server to find lectures.
         *
         * @param tokenID    the user token ID.
         * @param eventID    the event ID.
         * @param selection  the type of selection: all or enrolled
         * @return           A Call enqueue.
         */
        @GET("?action=activity.find")
        Call<List<JsonResponse>> find(
                @Query("tokenID") String tokenID,
                @Query("eventID") Integer eventID,
                @Query("selection") String selection
        );
    }

    /**
     * When asked by a list, loads the lectures into the list.
     *
     * @param e the {@link LoadLectureListEvent} that contains all data necessaries to load
     *          the lectures.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadLectures(final LoadLectureListEvent e) {

        // "+meeting" is present in both selections, so meetings are always requested together with
        // lectures. Only the all/enrolled prefix changes.
        String selection = "all+meeting";

        if (e.enrolled) {
            selection = "enrolled+meeting";
        }

        // The user and event must be non-null. They are dereferenced here, on the async thread,
        // before the request is sent.
        calls.find(e.user.getTokenID(), e.event.getEventID(), selection).enqueue(
                new Callback<List<JsonResponse>>() {
                    @Override
                    public void onResponse(
                            Call<List<JsonResponse>> call,
                            Response<List<JsonResponse>> response) {

                        // A 401 posts UnauthorizedEvent but does not return early, so listeners
                        // still receive the list event below for the same response.
                        if (response.code() == 401) {
                            bus.post(new InEvent.UnauthorizedEvent());
                        }

                        // This is posted for every HTTP response, including error codes. Listeners
                        // must check the response code, because the body may be null.
                        bus.post(new LectureMeetingListEvent(response, e.user, e.event));
                    }

                    @Override
                    public void onFailure(Call<List<JsonResponse>> call, Throwable t) {
                        // This is reached only when no HTTP response was obtained, for example a
                        // network error or a cancelled call. Server error codes go through
                        // onResponse.
                        bus.post(new LectureErrorEvent(t));
                    }
                }
        );
    }

    /**
     * The event used by the list to load data.
     */
    public static class LoadLectureListEvent {

        /**
         * The logged user
         */
        public Person user = null;
        /**
         * The current event.
         */
        public Event event = null;
        /**
         * Defines if the list should only show the lectures the user has eventually
         * enrolled to.
         */
        public boolean enrolled = false;

        /**
         * Defines the {@link LoadLectureListEvent} to be posted to the BUS when
         * from a lecture list.
         *
         * @param user     the current logged user.
         * @param event    the current event.
         * @param enrolled if the list should only show the lectures the user has eventually
         *                 enrolled to.
         */
        public LoadLectureListEvent(Person user, Event event, boolean enrolled) {
            // The user and event are kept so the response handler can tell which user and event
            // the list belongs to.
            this.user = user;
            this.event = event;
            this.enrolled = enrolled;
        }
    }

    /**
     * Event posted back to the bus when a list of lectures/meetings is found back from
     * the server.
     */
    public static class LectureMeetingListEvent {

        /**
         * The response comming back from the server.
         */
        public Response<List<JsonResponse>> response = null;
        /**
         * The current event.
         */
        public Event event = null;

        /**
         * The current user.
         */
        public Person user = null;

        /**
         * COnstructor of the {@link LectureMeetingListEvent} class that sets the response,
         * the user and the event.
         *
         * @param response the response from the server.
         * @param user     the current user.
         * @param event    the current event.
         */
        public LectureMeetingListEvent(
                Response<List<JsonResponse>> response,
                Person user,
                Event event) {

            // The full Retrofit response is kept, not just its body, so handlers can read the
            // status code.
            this.response = response;
            this.event = event;
            this.user = user;
        }
    }

    /**
     * Posted to the BUS when a list of lectures/meetings was saved.
     */
    public static class LectureMeetingListSavedEvent {
    }

    /**
     * Posted to the BUS when the service need to save the list of lectures.
     */
    public static class LectureMeetingListSaveEvent {
        /**
         * The response from the server that contains the list of lectures.
         */
        public Response<List<JsonResponse>> response = null;

        /**
         * Whether to setup the push notifications for the current logged user.
         */
        public boolean setupPushNotifications = false;

        /**
         * The logged user.
         */
        public Person user = null;

        /**
         * The current event.
         */
        public Event event = null;

        /**
         * The current context.
         */
        public Context context = null;

        /**
         * Defines the {@link LectureMeetingListSaveEvent}.
         *
         * @param response               the response from the server.
         * @param setupPushNotifications whether the user wants to receive push notifications.
         * @param user                   the current user.
         * @param event                  the current event.
         * @param context                the Android context from where the lecture list is being saved.
         */
        public LectureMeetingListSaveEvent(
                Response<List<JsonResponse>> response,
                boolean setupPushNotifications,
                Person user,
                Event event,
                Context context) {

            // All fields are stored as given; the constructor applies no null checks or defaults.
            this.response = response;
            this.setupPushNotifications = setupPushNotifications;
            this.user = user;
            this.event = event;
            this.context = context;
        }
    }

    /**
     * Posted to the BUS when an error occurs while trying to load the lectures/meetings list.
     */
    public static class LectureErrorEvent {

        /**
         * The throwable thrown by the error.
         */
        public Throwable throwable = null;

        /**
         * Defines the {@link LectureErrorEvent} to be posted to the BUS when the server can't
         * be reached.
         *
         * @param throwable the {@code Throwable} that defines the error.
         */
        public LectureErrorEvent(Throwable throwable) {
            this.throwable = throwable;
        }
    }
}
