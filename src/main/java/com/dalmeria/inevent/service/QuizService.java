/*
 * Turns quiz requests posted on an EventBus into Retrofit calls that fetch a quiz or send a chosen
 * option, then posts the outcome back on the bus. Each handler takes the token from the event's
 * user, enqueues the call, and posts either a success event that wraps the raw Response or an
 * error event that carries the Throwable when the call itself fails. There is no 401 handling
 * here, so an unauthorized response arrives as an ordinary GotQuizEvent or RespondedQuizEvent.
 */
package com.dalmeria.inevent.service;

import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.service.abstractions.ErrorEvent;
import com.dalmeria.inevent.service.abstractions.SimpleEntityEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class QuizService {

	private Calls calls;
	private EventBus bus;

	public QuizService(EventBus bus) {

		this.bus = bus;
		this.calls = NetworkHelper.getRetrofit().create(Calls.class);

	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onGetQuiz(GetQuizEvent quizEvent) {

		// A null user gives an empty token string, so Retrofit still sends a tokenID parameter; a
		// null value would have been dropped from the URL.
		String tokenID = "";
		if (quizEvent.user != null) {
			tokenID = quizEvent.user.getTokenID();
		}

		Call<JsonResponse> call = this.calls.getQuiz(
				tokenID,
				quizEvent.quizId
				);

		call.enqueue(new Callback<JsonResponse>() {
			@Override
			public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
				// Posted for every HTTP status, so subscribers must check the response before
				// reading its body.
				bus.post(new GotQuizEvent(response));
			}

			@Override
			public void onFailure(Call<JsonResponse> call, Throwable t) {
				bus.post(new GetQuizErrorEvent(t));
			}
		});

	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onRespondQuiz(RespondQuizEvent respondQuizEvent) {

		// Same null-user fallback as in onGetQuiz.
		String tokenID = "";
		if (respondQuizEvent.user != null) {
			tokenID = respondQuizEvent.user.getTokenID();
		}

		Call<JsonResponse> call = this.calls.respondQuiz(
				tokenID,
				respondQuizEvent.quizId,
				respondQuizEvent.quizOptionID
		);

		call.enqueue(new Callback<JsonResponse>() {
			@Override
			public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
				bus.post(new RespondedQuizEvent(response));
			}

			@Override
			public void onFailure(Call<JsonResponse> call, Throwable t) {
				bus.post(new RespondQuizErrorEvent(t));
			}
		});

	}

	public interface Calls {

		@GET("?action=quiz.get")
		Call<JsonResponse> getQuiz(@Query("tokenID") String tokenID,
				@Query("quizID") Integer quizID);

		@POST("?action=quiz.respond")
		Call<JsonResponse> respondQuiz(@Query("tokenID") String tokenID,
				@Query("quizID") Integer quizID,
				@Query("quizOptionID") Integer quizOptionID);

	}

	public static class GetQuizEvent {

		public Person user = null;
		/**
		 * -1 is only the field default; the constructor always overwrites it, with null if the
		 * caller passes null.
		 */
		public Integer quizId = -1;

		public GetQuizEvent(Person user, Integer quizId) {
			this.user = user;
			this.quizId = quizId;
		}

	}

	public static class GotQuizEvent extends SimpleEntityEvent<JsonResponse> {

        public GotQuizEvent(Response<JsonResponse> response) {
            super(response);
        }

    }

	public static class GetQuizErrorEvent extends ErrorEvent {

        public GetQuizErrorEvent(Throwable throwable) {
            super(throwable);
        }

    }

	public static class RespondQuizEvent {

		public Person user = null;
		public Integer quizId = -1;
		public Integer quizOptionID = -1;

		public RespondQuizEvent(Person user, Integer quizId, Integer quizOptionID) {
			this.user = user;
			this.quizId = quizId;
			this.quizOptionID = quizOptionID;
		}

	}

	/**
	 * Wraps the answer call's response in the same way that GotQuizEvent wraps the fetch.
	 */
	public static class RespondedQuizEvent extends SimpleEntityEvent<JsonResponse> {

		public RespondedQuizEvent(Response<JsonResponse> response) {
			super(response);
		}

	}

	public static class RespondQuizErrorEvent extends ErrorEvent {

		public RespondQuizErrorEvent(Throwable throwable) {
			super(throwable);
		}

	}

}
