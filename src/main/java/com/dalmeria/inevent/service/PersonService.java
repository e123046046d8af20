/*
 * Turns request events posted on an EventBus into Retrofit calls for people, chats, rankings,
 * feedback, RSVP and device binding, and posts each outcome back onto the same bus as a result
 * event. Each @Subscribe handler reads the public fields of its request event, builds a call
 * through the Calls interface and enqueues it. onResponse posts a result event that wraps the raw
 * Response, and onFailure posts PersonErrorEvent with the Throwable. The list and person loaders
 * also post InEvent.UnauthorizedEvent on a 401 and then still post their normal result, so one
 * request can yield both events. The handlers fire only once this instance is itself registered
 * with the bus, and ASYNC mode runs them on a background thread of the bus.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.ConfigureGcm;
import com.dalmeria.inevent.helper.NetworkHelper;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class PersonService {

	/**
	 * Created and registered on the bus in the constructor and not read anywhere else in this
	 * class; the field keeps the registered instance referenced.
	 */
	private Person person;
	private Calls calls;
	private EventBus bus;

	public PersonService(EventBus bus) {

		this.bus = bus;
		// Retrofit builds the Calls implementation from the annotations on the interface below,
		// and each relative "?action=..." path resolves against the base URL of the Retrofit
		// instance that NetworkHelper returns.
		this.calls = NetworkHelper.getRetrofit().create(Calls.class);

		person = new Person();
		// Registers a fresh Person on the same bus, so it receives events posted there.
		this.bus.register(person);

	}

    /**
     * Posts PersonCreatedEvent for any HTTP response, including error statuses where body() is
     * null, and posts PersonErrorEvent only when the call itself fails, for example with no
     * network; there is no 401 check here.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onPersonCreate(final PersonCreateEvent ev)
    {
        Call<Person> call = calls.create(ev.name, ev.username, ev.password);

        call.enqueue(new Callback<Person>() {
            @Override
            public void onResponse(Call<Person> call, Response<Person> response) {
                bus.post(new PersonCreatedEvent(response));
            }

            @Override
            public void onFailure(Call<Person> call, Throwable t) {
                bus.post(new PersonErrorEvent(t));
            }
        });
    }

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onLoadPeopleList(final LoadPeopleListEvent ev) {

		// Retrofit leaves a null query, limit or offset out of the URL, so a LoadPeopleListEvent
		// built with nulls sends only tokenID, eventID and the fixed selection.
		Call<List<Person>> call = this.calls.find(ev.user.getTokenID(), ev.event.getEventID(), ev.query, ev.limit, ev.offset);
		call.enqueue(new Callback<List<Person>>() {
			@Override
			public void onResponse(Call<List<Person>> call, Response<List<Person>> response) {

                // A 401 does not end the flow: UnauthorizedEvent is posted, and PeopleListEvent
                // still follows with the failed response, whose body is null.
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

				// The request's event, user and source are copied into the result, so the
				// subscriber can match it to the LoadPeopleListEvent that asked for it.
				bus.post(new PeopleListEvent(response, ev.event, ev.user, ev.source));

			}

			@Override
			public void onFailure(Call<List<Person>> call, Throwable t) {
				bus.post(new PersonErrorEvent(t));
			}
		});

	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onLoadChatList(final LoadChatListEvent ev) {

		Call<List<JsonResponse>> call = this.calls.findChats(ev.user.getTokenID(), ev.event.getEventID());
		call.enqueue(new Callback<List<JsonResponse>>() {
			@Override
			public void onResponse(Call<List<JsonResponse>> call, Response<List<JsonResponse>> response) {

                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

				// source is echoed back unchanged, in the same way as for the people list.
				bus.post(new ChatListEvent(response, ev.source));

			}

			@Override
			public void onFailure(Call<List<JsonResponse>> call, Throwable t) {
				bus.post(new PersonErrorEvent(t));
			}
		});

	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onLoadPeopleRankingList(final LoadPeopleRankingListEvent ev) {

		Call<List<JsonResponse>> call = this.calls.ranking(ev.user.getTokenID(), ev.event.getEventID());
		call.enqueue(new Callback<List<JsonResponse>>() {
			@Override
			public void onResponse(Call<List<JsonResponse>> call, Response<List<JsonResponse>> response) {

                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

				bus.post(new PeopleRankingListEvent(response));

			}

			@Override
			public void onFailure(Call<List<JsonResponse>> call, Throwable t) {
				bus.post(new PersonErrorEvent(t));
			}
		});

	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onLoadPerson(LoadPersonEvent ev) {

		// With the two-argument LoadPersonEvent constructor, personID stays null and Retrofit
		// drops it from the query, which gives the same request that onRefreshAuthenticatedPerson
		// sends.
		Call<Person> call = this.calls.get(ev.user.getTokenID(), ev.event.getEventID(), ev.personID);
		call.enqueue(new Callback<Person>() {
			@Override
			public void onResponse(Call<Person> call, Response<Person> response) {

                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                bus.post(new PersonEvent(response));

			}

			@Override
			public void onFailure(Call<Person> call, Throwable t) {
				bus.post(new PersonErrorEvent(t));
			}
		});

	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onRefreshAuthenticatedPerson(final RefreshAuthenticatedPersonEvent ev) {

		// Passing null for personID means the query carries only tokenID and eventID; the request
		// token comes from ev.user, but the token kept on the stored user is read from
		// GlobalContents below.
		Call<Person> call = this.calls.get(ev.user.getTokenID(), ev.event.getEventID(), null);
		call.enqueue(new Callback<Person>() {
			@Override
			public void onResponse(Call<Person> call, Response<Person> response) {

                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                // The refreshed person replaces the stored authenticated user only when both
                // exist; on a 401 or any other error body() is null, so the stored user is left as
                // it was.
                GlobalContents gc = GlobalContents.getGlobalContents(ev.context);
                if (gc.getAuthenticatedUser() != null && response.body() != null) {
                    // The token of the current session user is copied onto the fetched person
                    // before it is saved and before it becomes the authenticated user, so the
                    // replacement carries the same token.
                    response.body().setTokenID(gc.getAuthenticatedUser().getTokenID());
                    response.body().saveToBD(ev.context);
                    gc.setAuthenticatedUser(response.body());
                }

                // PersonEvent is posted for every HTTP response, also after a 401, whether or not
                // the stored user was updated.
                bus.post(new PersonEvent(response));

			}

			@Override
			public void onFailure(Call<Person> call, Throwable t) {
				bus.post(new PersonErrorEvent(t));
			}
		});

	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onSendFeedback(SendFeedbackEvent event) {

		final Call<JsonResponse> call = calls.sendFeedback(event.user.getTokenID(), event.message);
		call.enqueue(new Callback<JsonResponse>() {
			@Override
			public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                // Reports success only for a 2xx response; a 401 posts UnauthorizedEvent, and any
                // other status or a network failure posts PersonErrorEvent.
                if (response.isSuccessful()) {
                    bus.post(new SendFeedbackSuccessEvent());
                } else if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                } else {
                    bus.post(new PersonErrorEvent(new Exception("HTTP " + response.code())));
                }
			}

			@Override
			public void onFailure(Call<JsonResponse> call, Throwable t) {
				bus.post(new PersonErrorEvent(t));
			}
		});

	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onSendRsvp(SendRsvpEvent ev) {

		// The RSVP goes through the generic operate action: the key "rsvp" is sent in the query
		// and the int becomes the form value, so an rsvp of 1 is sent as value=1.
		Call<JsonResponse> call = this.calls.operate(ev.user.getTokenID(), ev.event.getEventID(), "rsvp", String.valueOf(ev.rsvp));
		call.enqueue(new Callback<JsonResponse>() {
			@Override
			public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {

                // Only 401 is singled out; every other status, including non-2xx ones, posts
                // SendRsvpSuccessEvent.
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                } else {
                    bus.post(new SendRsvpSuccessEvent());
                }

			}

			@Override
			public void onFailure(Call<JsonResponse> call, Throwable t) {
				bus.post(new PersonErrorEvent(t));
			}
		});

	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onBindDevice(BindDeviceEvent event) {

		// The device key is read from ConfigureGcm for the given context, and model is sent as the
		// literal "0"; both callbacks below are empty, so no result or error event is posted for
		// this request.
		String deviceKey = ConfigureGcm.getInstance().getRegistrationId(event.context);
		Call<JsonResponse> call = calls.bindDevice(event.user.getTokenID(), "0", deviceKey);
		call.enqueue(new Callback<JsonResponse>() {
			@Override
			public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {

			}

			@Override
			public void onFailure(Call<JsonResponse> call, Throwable t) {

			}
		});

	}

	public interface Calls {

		@POST("?action=person.create")
		@FormUrlEncoded
		Call<Person> create(@Field("name") String name,
									@Field("username") String username,
									@Field("password") String password);

		/**
		 * This is a GET, so the feedback message travels URL-encoded in the query string instead
		 * of in a body.
		 */
		@GET("?action=person.sendFeedback")
		Call<JsonResponse> sendFeedback(@Query("tokenID") String tokenID,
											@Query("message") String message);

		/**
		 * tokenID, eventID and key go in the URL, and only value is form-encoded in the POST body.
		 */
		@POST("?action=event.person.operate")
		@FormUrlEncoded
		Call<JsonResponse> operate(@Query("tokenID") String tokenID,
									   @Query("eventID") Integer eventID,
									   @Query("key") String key,
									   @Field("value") String value);

		@POST("?action=person.device.bind&companyID=536")
		@FormUrlEncoded
		Call<JsonResponse> bindDevice(@Query("tokenID") String tokenID,
										  @Field("model") String model,
										  @Field("deviceKey") String regId);

		@GET("?action=event.person.get")
		Call<Person> get(@Query("tokenID") String tokenID,
							 @Query("eventID") Integer eventID,
							 @Query("personID") Integer personID);

		/**
		 * selection=approved is fixed in the path, so a caller cannot ask for any other selection.
		 */
		@GET("?action=event.person.find&selection=approved")
		Call<List<Person>> find(@Query("tokenID") String tokenID,
									  @Query("eventID") Integer eventID,
									  @Query("query") String query,
									  @Query("limit") Integer limit,
									  @Query("offset") Integer offset);

		@GET("?action=chat.find")
		Call<List<JsonResponse>> findChats(@Query("tokenID") String tokenID,
								 @Query("eventID") Integer eventID);

		@GET("?action=tracking.userRanking")
		Call<List<JsonResponse>> ranking(@Query("tokenID") String tokenID,
								  @Query("eventID") Integer eventID);

	}

    /**
     * Request handled by onPersonCreate; the three values are sent as form fields of the POST.
     */
    public static class PersonCreateEvent
    {

        public String name = null;
        public String username = null;
        public String password = null;

        public PersonCreateEvent(String name, String username, String password) {
            this.name = name;
            this.username = username;
            this.password = password;
        }

    }

	/**
	 * Failure result for the handlers above that report errors; for feedback it also wraps a
	 * non-2xx status as an Exception whose message is "HTTP " plus the code, for example "HTTP
	 * 500".
	 */
	public static class PersonErrorEvent {

		public Throwable throwable = null;

		public PersonErrorEvent(Throwable t) {
			throwable = t;
		}

	}

	public static class PersonCreatedEvent {

		public Response<Person> response = null;

		public PersonCreatedEvent(Response<Person> response) {
			this.response = response;
		}

	}

	/**
	 * Not posted or subscribed to in this class; it bundles a people list with the user, event and
	 * context.
	 */
	public static class PeopleListSaveEvent {

		public List<Person> peopleList = null;
		public Person user = null;
		public Event event = null;
		public Context context = null;

		public PeopleListSaveEvent(List<Person> peopleList,
                                   Person user,
                                   Event event,
                                   Context context) {
			this.peopleList = peopleList;
            this.user = user;
			this.event = event;
			this.context = context;
		}

	}

	/**
	 * limit, offset and query may be null to leave them out of the request; source is an opaque
	 * int that is copied into PeopleListEvent.
	 */
	public static class LoadPeopleListEvent {

		public Person user = null;
		public Event event = null;
		public Integer limit = null;
		public Integer offset = null;
		public String query = null;
		public int source = 0;

		public LoadPeopleListEvent(Person user,
                                   Event event,
                                   String query,
                                   Integer limit,
                                   Integer offset,
                                   int source) {
			this.user = user;
			this.event = event;
			this.query = query;
			this.limit = limit;
			this.offset = offset;
			this.source = source;
		}

	}

	public static class LoadChatListEvent {

		public Person user = null;
		public Event event = null;
		public int source = 0;

		public LoadChatListEvent(Person user,
                                 Event event,
                                 int source) {
			this.user = user;
			this.event = event;
			this.source = source;
		}

	}

	public static class LoadPeopleRankingListEvent {

		public Person user = null;
		public Event event = null;

		public LoadPeopleRankingListEvent(Person user, Event event) {
			this.user = user;
			this.event = event;
		}

	}

	public static class RefreshAuthenticatedPersonEvent {

		public Person user = null;
		public Event event = null;
		public Context context = null;

		public RefreshAuthenticatedPersonEvent(Person user,
                                               Event event,
                                               Context context) {
			this.user = user;
			this.event = event;
			this.context = context;
		}

	}

	/**
	 * The two-argument constructor leaves personID null, and onLoadPerson turns that into a
	 * request without a personID.
	 */
	public static class LoadPersonEvent {

		public Person user = null;
		public Event event = null;
		public Integer personID =  null;

		public LoadPersonEvent(Person user, Event event) {
			this.user = user;
			this.event = event;
		}

		public LoadPersonEvent(Person user, Event event, Integer personID) {
			this.user = user;
			this.event = event;
			this.personID = personID;
		}

	}

	public static class PersonEvent {

		public Response<Person> response = null;

		public PersonEvent(Response<Person> response) {
			this.response = response;
		}

	}

	/**
	 * onLoadPeopleList posts this for every HTTP response, so response may be a non-2xx one with a
	 * null body.
	 */
	public static class PeopleListEvent {

		public Response<List<Person>> response = null;
		public Person user;
		public int source;

		public Event event = null;

		public PeopleListEvent(Response<List<Person>> response, Event event, Person user, int source) {
			this.response = response;
			this.event = event;
            this.user = user;
            this.source = source;
		}

	}

	public static class ChatListEvent {

		public Response<List<JsonResponse>> response = null;
        public int source;

		public ChatListEvent(Response<List<JsonResponse>> response, int source) {
			this.response = response;
            this.source = source;
		}

	}

	public static class PeopleRankingListEvent {

		public Response<List<JsonResponse>> response = null;

		public PeopleRankingListEvent(Response<List<JsonResponse>> response) {
			this.response = response;
		}

	}

	public static class SendFeedbackEvent {

		public Person user = null;
		public String message = "";

		public SendFeedbackEvent(Person user, String message) {
			this.user = user;
			this.message = message;
		}

	}

	public static class SendFeedbackSuccessEvent {

	}

	/**
	 * The default of -1 is always overwritten by the constructor; the value is sent as its decimal
	 * string.
	 */
	public static class SendRsvpEvent {

		public Person user = null;
		public Event event = null;
		public int rsvp = -1;

		public SendRsvpEvent(Person user, Event event, int rsvp) {
			this.user = user;
			this.event = event;
			this.rsvp = rsvp;
		}

	}

	public static class SendRsvpSuccessEvent {

	}

	/**
	 * context is needed to read the stored registration id before the bind request is built.
	 */
	public static class BindDeviceEvent {

		public Person user = null;
		public Context context = null;

		public BindDeviceEvent(Person user, Context c) {
			this.user = user;
			this.context = c;
		}

	}

}
