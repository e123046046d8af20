package com.dalmeria.inevent;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays one video, given by URL in the "uri" extra, full screen with the standard media controls.
 * An empty URL closes the screen.
 */
public class FullScreenVideoActivity extends Activity {

	private String uri = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null) {
			Bundle bundle = getIntent().getExtras();

			if (bundle == null) {
				finish();
				return;
			}

			uri = bundle.getString("uri", "");
		} else {
			uri = savedInstanceState.getString("uri", "");
		}

		if (uri.equals("")) {
			finish();
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setContentView(R.layout.activity_full_screen_video);

			VideoView videoView = (VideoView) findViewById(R.id.videoView);
			MediaController mediaController = new MediaController(this);
			mediaController.setAnchorView(videoView);
			videoView.setMediaController(mediaController);
			videoView.setVideoURI(Uri.parse(uri));
			videoView.start();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("uri", uri);
	}
}
