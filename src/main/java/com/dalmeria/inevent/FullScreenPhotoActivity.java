/*
 * Shows every stored photo of the current event in a swipeable pager and lets the user download or
 * share the photo on screen. onCreate builds the pager adapter and reads the starting page from
 * the launch extras or saved state. It then loads the event's Photo rows through the ORMLite DAO
 * into the adapter, and only after that wires the buttons, which all read the pager's current
 * item. Download hands the photo URL to the system DownloadManager. Share loads the bitmap on a
 * background task, writes it to a fixed JPEG file in external storage and opens a chooser. The
 * inner adapter inflates one zoomable page per photo, and its page-matching and removal code casts
 * each page to RelativeLayout.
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
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Photo;
import com.dalmeria.view.TouchImageView;
import com.j256.ormlite.dao.Dao;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FullScreenPhotoActivity extends Activity {

	/**
	 * Shared with the download and share listeners, which map the pager's current index to a Photo
	 * through it.
	 */
	private FullScreenPhotoAdapter adapter;
	private GlobalContents globalContents;
	private Event currentEvent;
	private Dao<Photo, Integer> photoDao;
	private int position = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		globalContents = GlobalContents.getGlobalContents(this);
		// The event whose ID filters the photo query below.
		currentEvent = globalContents.getCurrentEvent();

		setContentView(R.layout.activity_full_screen_photo);
        GlobalContents.setStatusBarColor(this);
		final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);

		// Starts with an empty list, so the pager shows no pages until setDataList runs.
		adapter = new FullScreenPhotoAdapter(this);

		viewPager.setAdapter(adapter);

		// A null state means a fresh launch, so the start page comes from the intent; after
		// recreation it comes from the value saved in onSaveInstanceState.
		if (savedInstanceState == null) {
			Bundle bundle = getIntent().getExtras();

			// Without extras there is no start page to show, so the activity closes before any
			// data is loaded.
			if (bundle == null) {
				finish();
				return;
			}

			position = bundle.getInt("position", 0);
		}
		else {
			position = savedInstanceState.getInt("position", 0);
		}

		try {
			photoDao = ContentHelper.getDbHelper(this).getPhotoDao();
			// Selects only the photos whose "eventID" column equals the current event's ID, in the
			// order the DAO returns them.
			List<Photo> dataList = photoDao.queryForEq("eventID", currentEvent.getEventID());
			adapter.setDataList(dataList);
		}
		catch (SQLException e) {
			// A database failure closes the screen instead of showing an empty pager.
			finish();
			return;
		}

		// Runs after setDataList so the pager already knows the page count when it jumps to the
		// saved index.
		viewPager.setCurrentItem(position);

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

			// Set and cleared within the same click on the main thread, since the enqueue call
			// returns without waiting for the download.
			boolean lock = false;

			@Override
			public void onClick(View view) {

				if (!lock) {

					lock = true;

					Photo photo = adapter.getItem(viewPager.getCurrentItem());

					DownloadManager.Request request = new DownloadManager.Request(
							Uri.parse(photo.getUrl()));

					// The name is "photo-" plus the current time in milliseconds, so taps in
					// different milliseconds never overwrite each other's file.
					request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "photo-" + new Date().getTime());
					request.allowScanningByMediaScanner();
					// The system notification stays visible while the download runs and after it
					// completes.
					request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

					DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
					dm.enqueue(request);

					lock = false;
				}
			}
		});

		actionShare.setOnClickListener(new View.OnClickListener() {

			// Stays true from the tap until onPostExecute, so taps made while the background work
			// runs are ignored.
			boolean lock = false;

			@Override
			public void onClick(View view) {


				if (!lock) {

					lock = true;

					new AsyncTask<String, String, String>() {

						private Intent intent;

						@Override
						protected String doInBackground(String... strings) {

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("image/jpeg");

							// The bitmap is loaded synchronously here, which is why this work runs
							// in doInBackground rather than on the main thread.
							Bitmap photoBmp = adapter.getBitmap(viewPager.getCurrentItem());

							// A null intent tells onPostExecute to skip the chooser.
							if (photoBmp == null) {
								intent = null;
							}
							else {

								ByteArrayOutputStream bytes = new ByteArrayOutputStream();
								photoBmp.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
								// Every share writes to the same path, so each one replaces the
								// file from the previous share.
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
									// On a write failure no share is offered; the trace is only
									// printed.
									intent = null;
								}
							}

							return null;
						}

						@Override
						protected void onPostExecute(String s) {

							super.onPostExecute(s);

							// Runs on the main thread, where starting the chooser and clearing the
							// lock are done.
							if (intent != null) {
								startActivity(Intent.createChooser(intent, getString(R.string.action_share)));
							}

							lock = false;
						}
					}.execute();
				}
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the start index read in onCreate under the same "position" key that onCreate
		// reads back.
		outState.putInt("position", position);
	}

	public class FullScreenPhotoAdapter extends PagerAdapter {

		/**
		 * Replaced as a whole by setDataList; getCount, getItem and instantiateItem all index into
		 * it.
		 */
		private List<Photo> dataList;
		private Activity activity;
		private LayoutInflater inflater;
		private GlobalContents globalContents;

		public FullScreenPhotoAdapter(Activity activity) {
			this.activity = activity;
			this.dataList = new ArrayList<Photo>();
			globalContents = GlobalContents.getGlobalContents(activity);
		}

		public Photo getItem(int pos) {
			return dataList.get(pos);
		}

		/**
		 * Blocks until the image loader returns the bitmap for the photo's URL, so callers must be
		 * off the main thread.
		 */
		public Bitmap getBitmap(int pos) {
			return globalContents.getImageLoader().loadImageSync(getItem(pos).getUrl());
		}

		public void setDataList(List<Photo> dataList) {
			this.dataList = dataList;
			// Makes the pager query getCount again and rebuild its pages for the new list.
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page object returned by instantiateItem is the inflated root view itself, so
			// identity comparison is enough.
			return view == ((RelativeLayout) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Passing false keeps the inflater from attaching the page, because it is added to the
			// pager explicitly below.
			View viewLayout = inflater.inflate(
					R.layout.fragment_full_screen_photo,
					container,
					false);

			TouchImageView imageView = (TouchImageView) viewLayout
					.findViewById(R.id.imageView);

			Photo photo = dataList.get(position);

			// Passes the photo URL and the target view to GlobalContents, which starts loading the
			// image into the page.
			globalContents.getImageLoader(photo.getUrl(), imageView);

			((ViewPager) container).addView(viewLayout);

			// This view becomes the key object the pager later passes to isViewFromObject and
			// destroyItem.
			return viewLayout;
		}

		/**
		 * Removes the page the pager no longer keeps; it casts the key object back to
		 * RelativeLayout.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((RelativeLayout) object);
		}
	}
}
