/*
 * Shows a single photo given as a URL, in one of two modes chosen by the "display" extra. In
 * display mode a plain image sits in a layout whose "outside" view closes the activity when
 * tapped. Otherwise a zoomable image comes with back, download and share buttons that work like
 * those of the photo pager, applied to this one URL. Both values are saved with the instance
 * state, so a recreated activity comes back in the same mode with the same photo. In both modes
 * the image load is posted 250 ms after onCreate.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.view.TouchImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class FullScreenSinglePhotoActivity extends Activity {

	private GlobalContents globalContents;
	/**
	 * Empty means there is no photo; onCreate closes the activity in that case.
	 */
	private String photoUrl = "";
	/**
	 * True selects the plain display layout; false selects the zoomable layout with action
	 * buttons.
	 */
	private boolean display = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Fresh launch reads the intent extras; recreation reads the values written by
		// onSaveInstanceState.
		if (savedInstanceState == null) {

			Bundle bundle = getIntent().getExtras();

			if (bundle == null) {
				finish();
				return;
			}

			photoUrl = bundle.getString("photoUrl", "");
			display = bundle.getBoolean("display", false);
		}
		else {
			photoUrl = savedInstanceState.getString("photoUrl", "");
			display = savedInstanceState.getBoolean("display", false);
		}

		// With no URL, finish is called before any layout is set, so nothing is shown.
		if (photoUrl.equals("")) {
			finish();
		}
		else {

			globalContents = GlobalContents.getGlobalContents(this);

			if (display) {

				setContentView(R.layout.activity_full_screen_single_photo_display);

				final ImageView picture = (ImageView) findViewById(R.id.picture);

				// A Handler made here posts to the main thread, so the load starts about 250 ms
				// after onCreate returns and still runs on the main thread.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						globalContents.getImageLoader(photoUrl, picture);
					}
				}, 250);

				findViewById(R.id.outside).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// v is always the view the listener was set on, so whether tapping it
						// closes the screen depends on that view's type in the layout.
						if (!(v instanceof ImageView)) {
							finish();
						}
					}
				});
			}
			else {

				setContentView(R.layout.activity_full_screen_single_photo);
                GlobalContents.setStatusBarColor(this);

				final TouchImageView imageView = (TouchImageView) findViewById(R.id.imageView);

				final View actionBack = findViewById(R.id.actionBack);
				final View actionDownload = findViewById(R.id.actionDownload);
				final View actionShare = findViewById(R.id.actionShare);

				actionBack.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						finish();
					}
				});

				actionDownload.setOnClickListener(new View.OnClickListener() {

					// Cleared again within the same click, because enqueue only queues the
					// download and returns.
					boolean lock = false;

					@Override
					public void onClick(View view) {

						if (!lock) {

							lock = true;

							DownloadManager.Request request = new DownloadManager.Request(
									Uri.parse(photoUrl));

							// The file name carries the millisecond timestamp, so separate
							// downloads get separate names.
							request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "photo-" + new Date().getTime());
							request.allowScanningByMediaScanner();
							request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

							DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
							dm.enqueue(request);

							lock = false;
						}
					}
				});

				actionShare.setOnClickListener(new View.OnClickListener() {

					boolean lock = false;

					@Override
					public void onClick(View view) {


						if (!lock) {

							// Held until onPostExecute so taps during the background work start no
							// second task.
							lock = true;

							new AsyncTask<String, String, String>() {

								private Intent intent;

								@Override
								protected String doInBackground(String... strings) {

									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("image/jpeg");

									// The image loader fetches the bitmap synchronously, which is
									// why this runs in doInBackground.
									Bitmap photoBmp = globalContents.getImageLoader().loadImageSync(photoUrl);

									if (photoBmp == null) {
										intent = null;
									}
									else {

										ByteArrayOutputStream bytes = new ByteArrayOutputStream();
										photoBmp.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
										// A fixed path shared with every share, so each share
										// overwrites the last file.
										File f = new File(Environment.getExternalStorageDirectory()
												+ File.separator + "temporary_file.jpg");
										try {
											f.createNewFile();
								/* write the bytes in file */
											FileOutputStream fo = new FileOutputStream(f);
											try {
												fo.write(bytes.toByteArray());
											} finally {
												fo.close();
											}
											intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
										} catch (IOException e) {
											e.printStackTrace();
											// On a write failure the chooser is skipped; only the
											// stack trace is printed.
											intent = null;
										}
									}

									return null;
								}

								@Override
								protected void onPostExecute(String s) {

									super.onPostExecute(s);

									// Runs on the main thread; the chooser opens only if the file
									// was written and attached.
									if (intent != null) {
										startActivity(Intent.createChooser(intent, getString(R.string.action_share)));
									}

									lock = false;
								}
							}.execute();
						}
					}
				});

				// Same 250 ms delayed load as display mode, but into the zoomable view.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						globalContents.getImageLoader(photoUrl, imageView);
					}
				}, 250);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// Both keys match those read in onCreate, so recreation restores both the URL and the
		// mode.
		outState.putString("photoUrl", photoUrl);
		outState.putBoolean("display", display);
	}
}
