/*
 * Loads the speakers of an event, or a single speaker, in response to EventBus requests, and posts
 * each Retrofit result back on the bus. Both handlers post InEvent.UnauthorizedEvent on a 401 and
 * then still post their normal result. They differ on a network failure: the list load posts
 * nothing, while the single load posts a SpeakerEvent whose response is null.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.Speaker;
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

public class SpeakerService {

	private Speaker speaker;
	private EventBus bus;
	/**
	 * Initialised at its declaration, so the Retrofit proxy exists before the constructor body
	 * runs.
	 */
	private Calls calls = NetworkHelper.getRetrofit().create(Calls.class);

	public SpeakerService(EventBus bus) {

		this.bus = bus;

		speaker = new Speaker();
		// Registers a Speaker instance on the same bus so that it receives events; the field only
		// keeps it referenced.
		this.bus.register(speaker);

	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onLoadSpeakerList(final LoadSpeakerListEvent ev) {

		// The request uses the raw tokenID string carried by the event, not a Person.
		Call<List<Speaker>> call = calls.find(ev.tokenID, ev.event.getEventID());
		call.enqueue(new Callback<List<Speaker>>() {
			@Override
			public void onResponse(Call<List<Speaker>> call, Response<List<Speaker>> response) {

                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

				bus.post(new SpeakerListEvent(response, ev.event));

			}

			// Left empty, so a failed list load posts no event of any kind.
			@Override
			public void onFailure(Call<List<Speaker>> call, Throwable t) {

			}
		});

	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onLoadSpeaker(final LoadSpeakerEvent ev) {

		Call<Speaker> call = calls.get(ev.tokenID, ev.speaker.getSpeakerID());
		call.enqueue(new Callback<Speaker>() {
			@Override
			public void onResponse(Call<Speaker> call, Response<Speaker> response) {

                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

				bus.post(new SpeakerEvent(response));

			}

			@Override
			public void onFailure(Call<Speaker> call, Throwable t) {

				// A null response marks the failure, so SpeakerEvent subscribers must null-check
				// response before using it.
				bus.post(new SpeakerEvent(null));

			}
		});

	}

	public interface Calls {

		@GET("?action=speaker.find")
		Call<List<Speaker>> find(@Query("tokenID") String tokenID,
				@Query("eventID") Integer eventID);

		@GET("?action=speaker.get")
		Call<Speaker> get(@Query("tokenID") String tokenID,
				@Query("speakerID") Integer speakerID);

	}

	public static class LoadSpeakerListEvent {

		public String tokenID = null;
		public Event event = null;

		public LoadSpeakerListEvent(String tokenID, Event event) {
			this.tokenID = tokenID;
			this.event = event;
		}

	}

	public static class SpeakerListEvent {

		public Response<List<Speaker>> response = null;
		public Event event = null;

		public SpeakerListEvent(Response<List<Speaker>> response, Event event) {
			this.response = response;
			this.event = event;
		}

	}

	/**
	 * Not posted or subscribed to in this class; it pairs a list response with its event and a
	 * context.
	 */
	public static class SaveSpeakerListEvent {

		public Response<List<Speaker>> response = null;
		public Event event = null;
		public Context context = null;

		public SaveSpeakerListEvent(Response<List<Speaker>> response, Event event, Context context) {
			this.response = response;
			this.event = event;
			this.context = context;
		}

	}

	public static class LoadSpeakerEvent {

		public String tokenID = null;
		public Speaker speaker = null;

		public LoadSpeakerEvent(String tokenID, Speaker speaker) {
			this.tokenID = tokenID;
			this.speaker = speaker;
		}

	}

	public static class SpeakerEvent {

		public Response<Speaker> response = null;

		public SpeakerEvent(Response<Speaker> response) {
			this.response = response;
		}

	}

}
