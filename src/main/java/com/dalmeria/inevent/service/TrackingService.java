/*
 * Sends tracking content to the server under a given token whenever a DispatchTrackingEvent
 * reaches the bus, and discards the result because both callbacks are empty. The handler sets no
 * thread mode, so EventBus runs it on the posting thread. That does not block the poster, because
 * enqueue returns at once and does the network work asynchronously.
 */
package com.dalmeria.inevent.service;

import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.helper.NetworkHelper;

import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class TrackingService {

	private Calls calls;

	public TrackingService() {
		this.calls = NetworkHelper.getRetrofit().create(Calls.class);
	}

	public interface Calls {

		/**
		 * content travels as a form field in the POST body, while tokenID stays in the URL.
		 */
		@FormUrlEncoded
		@POST("?action=tracking.create")
		Call<JsonResponse> dispatch(@Query("tokenID") String tokenID,
									   @Field("content") String content);

	}

	@Subscribe
	public void onDispatchTracking(DispatchTrackingEvent event) {

		Call<JsonResponse> call = calls.dispatch(event.tokenID, event.content);
		call.enqueue(new Callback<JsonResponse>() {
			@Override
			public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {

			}

			@Override
			public void onFailure(Call<JsonResponse> call, Throwable t) {

			}
		});

	}

	public static class DispatchTrackingEvent {

		public String tokenID = null;
		public String content = null;

		public DispatchTrackingEvent(String tokenID, String content) {
			this.tokenID = tokenID;
			this.content = content;
		}

	}

}
