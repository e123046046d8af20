/*
 * Runs four network requests driven by the event bus: loading one event, searching the company's
 * events, listing a user's badges for an event and fetching an event's tool settings. Each handler
 * runs on a background thread, builds its Retrofit call from the request event's fields and posts
 * the HTTP response back as a result event. A 401 first posts InEvent.UnauthorizedEvent, then the
 * result event still follows, and every transport failure becomes an EventErrorEvent. The
 * constructor creates Event, Badge and EventTool instances and registers them on the same bus the
 * results are posted to.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Badge;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.EventTool;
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

public class EventService {

    private EventBus bus;
    private Calls calls;
    /**
     * Subscriber instances owned by this service; fields keep them reachable while they stay
     * registered.
     */
    private Event event;
    private Badge badge;
    private EventTool eventTool;

    public EventService(EventBus bus) {
        this.bus = bus;

        calls = NetworkHelper.getRetrofit().create(Calls.class);

        event = new Event();
        badge = new Badge();
        eventTool = new EventTool();
        // Registered on the injected bus, the same one every result and error below is posted to.
        this.bus.register(event);
        this.bus.register(badge);
        this.bus.register(eventTool);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadEvent(final LoadEvent ev) {
        // A null user leaves tokenID null, and Retrofit leaves null @Query values out, so the
        // request carries no tokenID.
        String tokenID = null;
        if(ev.user != null)
            tokenID = ev.user.getTokenID();

        // ev.event must not be null, since its ID is read here.
        Call<Event> call = calls.get(tokenID, ev.event.getEventID());
        call.enqueue(new Callback<Event>() {
            @Override
            public void onResponse(Call<Event> call, Response<Event> response) {
                // Posting this first means unauthorized handling runs before EventLoaded delivers
                // the same 401 response.
                if(response.code() == 401)
                    bus.post(new InEvent.UnauthorizedEvent());
                bus.post(new EventLoaded(response));
            }

            @Override
            public void onFailure(Call<Event> call, Throwable t) {
                bus.post(new EventErrorEvent(t));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadEvents(final LoadEventsEvent event) {
        // Every filter is optional: a value left null is dropped from the query string.
        String tokenID = null;
        String dateBegin = null;
        String dateEnd = null;
        if(event.user != null)
            tokenID = event.user.getTokenID();

        // The Long would go to String.valueOf(Object), which turns null into the text "null", so
        // the check keeps a missing date from being sent as that word; 1500000000 becomes
        // "1500000000".
        if(event.dateBegin != null)
            dateBegin = String.valueOf(event.dateBegin);

        if(event.dateEnd != null)
            dateEnd = String.valueOf(event.dateEnd);

        // limit and offset pass through unchanged, and a null drops them like the other filters.
        Call<List<Event>> call =
                calls.find(tokenID, event.name, dateBegin, dateEnd, event.limit, event.offset);
        call.enqueue(new Callback<List<Event>>() {
            @Override
            public void onResponse(Call<List<Event>> call, Response<List<Event>> response) {
                if(response.code() == 401)
                    bus.post(new InEvent.UnauthorizedEvent());
                bus.post(new EventListEvent(response));
            }

            @Override
            public void onFailure(Call<List<Event>> call, Throwable t) {
                bus.post(new EventErrorEvent(t));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadBadges(final LoadBadgesEvent ev) {
        // Unlike the other loaders, user is read without a null check, so both user and event must
        // be non-null here.
        Call<List<Badge>> call = calls.findBadges(ev.user.getTokenID(), ev.event.getEventID());
        call.enqueue(new Callback<List<Badge>>() {
            @Override
            public void onResponse(Call<List<Badge>> call, Response<List<Badge>> response) {
                if(response.code() == 401)
                    bus.post(new InEvent.UnauthorizedEvent());
                bus.post(new BadgeListEvent(response));
            }

            @Override
            public void onFailure(Call<List<Badge>> call, Throwable t) {
                // Badge failures share EventErrorEvent with the other three loaders, so the error
                // event does not say which request failed.
                bus.post(new EventErrorEvent(t));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadEventTool(final LoadEventTool ev) {
        // The tool request sends only the event ID, with no token.
        Call<EventTool> call = calls.getTool(ev.event.getEventID());
        call.enqueue(new Callback<EventTool>() {
            @Override
            public void onResponse(Call<EventTool> call, Response<EventTool> response) {
                if(response.code() == 401)
                    bus.post(new InEvent.UnauthorizedEvent());
                // The caller's context is not used for the request; it is only forwarded so the
                // save handler has a Context.
                bus.post(new EventToolSaveEvent(response, ev.context));
            }

            @Override
            public void onFailure(Call<EventTool> call, Throwable t) {
                bus.post(new EventErrorEvent(t));
            }
        });
    }

    public interface Calls {
        @GET("?action=event.get")
        Call<Event> get(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID);

        /**
         * The search always targets the same company, with best-fit selection ordered by
         * dateBegin; only the six parameters below vary.
         */
        @GET("?action=company.event.find&selection=best-fit&order=dateBegin&companyID=536")
        Call<List<Event>> find(
                @Query("tokenID") String tokenID,
                @Query("name") String name,
                @Query("dateBegin") String dateBegin,
                @Query("dateEnd") String dateEnd,
                @Query("limit") Integer limit,
                @Query("offset") Integer offset
        );

        @GET("?action=person.badge.find")
        Call<List<Badge>> findBadges(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID);

        @GET("?action=event.tool.get")
        Call<EventTool> getTool(@Query("eventID") Integer eventID);
    }

    public static class LoadEvent {
        public Person user = null;
        public Event event = null;

        public LoadEvent(Person user, Event event) {
            this.user = user;
            this.event = event;
        }
    }

    public static class EventLoaded {
        public Response<Event> response = null;

        public EventLoaded(Response<Event> response) {
            this.response = response;
        }
    }

    public static class EventErrorEvent {
        public Throwable throwable = null;

        public EventErrorEvent(Throwable throwable) {
            this.throwable = throwable;
        }
    }

    /**
     * Every field may be null, and each null is dropped from the search query.
     */
    public static class LoadEventsEvent {
        public Person user = null;
        public String name = null;
        public Long dateBegin = null;
        public Long dateEnd = null;
        public Integer limit = null;
        public Integer offset = null;

        public LoadEventsEvent(Person user, String name, Long dateBegin, Long dateEnd, Integer limit, Integer offset) {
            this.user = user;
            this.name = name;
            this.dateBegin = dateBegin;
            this.dateEnd = dateEnd;
            this.limit = limit;
            this.offset = offset;
        }
    }

    public static class LoadBadgesEvent {
        public Person user = null;
        public Event event = null;

        public LoadBadgesEvent(Person user, Event event) {
            this.user = user;
            this.event = event;
        }
    }

    public static class EventListEvent {
        public Response<List<Event>> response = null;

        public EventListEvent(Response<List<Event>> response) {
            this.response = response;
        }
    }

    public static class EventListSaveEvent {
        public Response<List<Event>> response = null;
        public Context context = null;

        public EventListSaveEvent(Response<List<Event>> response, Context context) {
            this.response = response;
            this.context = context;
        }
    }

    public static class BadgeListEvent {
        public Response<List<Badge>> response = null;

        public BadgeListEvent(Response<List<Badge>> response) {
            this.response = response;
        }
    }

    public static class BadgeListSaveEvent {
        public Response<List<Badge>> response = null;
        public Context context = null;

        public BadgeListSaveEvent(Response<List<Badge>> response, Context context) {
            this.response = response;
            this.context = context;
        }
    }

    /**
     * event supplies the ID for the request; context is carried through to EventToolSaveEvent.
     */
    public static class LoadEventTool {
        public Event event = null;
        public Context context = null;

        public LoadEventTool(Event event, Context context) {
            this.event = event;
            this.context = context;
        }
    }

    public static class EventToolSaveEvent {
        public Response<EventTool> response = null;
        public Context context = null;

        public EventToolSaveEvent(Response<EventTool> response, Context context) {
            this.response = response;
            this.context = context;
        }
    }
}
