/*
 * Plays the live stream of the lecture shown by StreamActivity. It is a framework fragment, like
 * LectureCommentsFragment next to it. The address known so far (the one kept in the Stream table,
 * or else the lecture's own stream field) starts playing at once; GetStream then asks the server
 * for the current address with activity.stream.get, keeps it in the Stream table and switches to
 * it when it differs. With no address, or when the player fails, a notice replaces the video.
 */
package com.dalmeria.inevent.fragment;

import android.app.Fragment;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.StreamActivity;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Stream;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import java.sql.SQLException;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamVideoFragment extends Fragment {

	private StreamActivity mainActivity;
	private Lecture lecture;

	private VideoView videoView;
	private View progressVideo;
	private View textNoStream;

	// The address being played; null until one is known.
	private String streamUrl = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_stream_video, container, false);

		videoView = (VideoView) rootView.findViewById(R.id.videoView);
		progressVideo = rootView.findViewById(R.id.progressVideo);
		textNoStream = rootView.findViewById(R.id.textNoStream);

		MediaController mediaController = new MediaController(getActivity());
		mediaController.setAnchorView(videoView);
		videoView.setMediaController(mediaController);

		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				progressVideo.setVisibility(View.GONE);
				videoView.start();
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
				showNoStream();
				// Handled here, so VideoView shows no dialog of its own.
				return true;
			}
		});

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mainActivity = (StreamActivity) getActivity();
		lecture = mainActivity.currentLecture;
		// The activity finishes by itself when its lecture could not be loaded.
		if (lecture == null) return;

		String known = loadStream();
		if (known == null || known.equals("")) known = lecture.getStream();
		play(known);

		Person user = GlobalContents.getGlobalContents(mainActivity).getAuthenticatedUser();
		if (user != null) new GetStream(user.getTokenID());
		else if (streamUrl == null) showNoStream();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (streamUrl != null) videoView.start();
	}

	@Override
	public void onPause() {
		super.onPause();
		videoView.pause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		videoView.stopPlayback();
	}

	/**
	 * Starts the given address unless it is empty or already playing.
	 */
	private void play(String url) {
		if (url == null || url.equals("") || url.equals(streamUrl)) return;

		streamUrl = url;
		textNoStream.setVisibility(View.GONE);
		progressVideo.setVisibility(View.VISIBLE);
		videoView.setVisibility(View.VISIBLE);
		videoView.setVideoURI(Uri.parse(url));
	}

	private void showNoStream() {
		progressVideo.setVisibility(View.GONE);
		videoView.setVisibility(View.GONE);
		textNoStream.setVisibility(View.VISIBLE);
	}

	/**
	 * The address kept in the Stream table for this lecture, or null.
	 */
	private String loadStream() {
		try {
			Stream row = ContentHelper.getDbHelper(mainActivity).getStreamDao().queryForId(lecture.getActivityID());
			return row == null ? null : row.getStream();
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Keeps the address in the Stream table, one row per lecture.
	 */
	private void saveStream(String url) {
		try {
			ContentHelper.getDbHelper(mainActivity).getStreamDao().createOrUpdate(new Stream(lecture.getActivityID(), url));
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	// Asks the server for the lecture's current stream address.
	class GetStream extends Delegate {

		private DefAPI api = null;

		public GetStream(String tokenID) {
			api = new DefAPI(this);
			lecture.stream(tokenID, api);
		}

		@Override
		public void requestResults(boolean success, HttpResponse response, JSONObject result, String value) {
			// The fragment may be gone by the time the reply arrives.
			if (!isAdded()) return;

			if (success && response.getStatusLine().getStatusCode() == 200) {
				try {
					String url = result.getJSONArray("data").getJSONObject(0).optString("stream", "");
					if (!url.equals("")) {
						saveStream(url);
						play(url);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Nothing to play after the reply, whatever it was.
			if (streamUrl == null) showNoStream();
		}

		@Override
		public DefAPI getAPI() {
			return api;
		}

		@Override
		public Context getContext() {
			return mainActivity;
		}
	}
}
