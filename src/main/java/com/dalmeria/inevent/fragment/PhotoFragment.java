/*
 * Shows the current event's photos in a grid and lets staff members add a new photo. onViewCreated
 * first fills the grid from the local database rows for the event, then calls onRefresh, which
 * fetches the server list, replaces those cached rows and shows the new list. Adding a photo is a
 * chain of activity results: the menu chooser (request code 9) leads to a 480x480 crop (request
 * code 10). The cropped bitmap is encoded into imageBytes, UploadPicture sends it, and CreatePhoto
 * registers the returned URL for the event and refreshes the grid. mainActivity, user and
 * currentEvent are set in onCreateView, and every later callback reads them.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.android.camera.CropImageIntentBuilder;
import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.PhotosAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Photo;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class PhotoFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    public static String TAG = "EventActivity$PhotoFragment";
    private Bitmap selectedImage;
    private GlobalContents globalContents;
    private Tracking tracking;
    private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;
    private Event currentEvent;
    private Person user;
    private GridView gridview;
    /**
     * Camera output file that createImageFile creates when the menu builds the capture intent;
     * onActivityResult reads it when the chooser result has no data URI.
     */
    private File mCurrentPicture;
    private PhotosAdapter adapter;
    private Dao<Photo, Integer> photoDao;
    private View rootView;
    private View textNoPhotos, layoutContent;

    private ToolbarActivity mainActivity = null;
    /**
     * List the empty-state check reads; it is replaced by the database query and again by each
     * successful server reply.
     */
    private List<Photo> dataList = new ArrayList<>();
    /**
     * PNG bytes of the cropped image; UploadPicture sends a request only when this is non-null.
     */
    private ByteArrayOutputStream imageBytes = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        try {
            photoDao = ContentHelper.getDbHelper(mainActivity).getPhotoDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @SuppressLint({"DefaultLocale", "NewApi"})
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The host activity must be a ToolbarActivity, because every snackbar is shown on its
        // coordinatorLayout.
        mainActivity = (ToolbarActivity) getActivity();
        globalContents = GlobalContents.getGlobalContents(mainActivity);
        user = globalContents.getAuthenticatedUser();
        currentEvent = globalContents.getCurrentEvent();

        /* Tracking */
        if (currentEvent != null) {
            tracking = Tracking.getInstance(getActivity());
            tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/photos", user.getPersonID(), new Date().getTime()));
        }

        rootView = inflater.inflate(R.layout.fragment_photos, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        gridview = (GridView) rootView.findViewById(R.id.gridview);
        textNoPhotos = rootView.findViewById(R.id.textNoPhotos);
        layoutContent = rootView.findViewById(R.id.layoutContent);

        /* Swipe to Refresh */
        mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
        mPullToRefreshLayout.setOnRefreshListener(this);
        mPullToRefreshLayout.setScrollView(gridview);
        GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);

        adapter = new PhotosAdapter(getActivity());
        gridview.setAdapter(adapter);

        // A failed query is ignored, so the grid stays empty until the network reply arrives.
        try {
            // Cached rows for the event are kept in the field and shown at once, so the empty-state
            // check follows them until a network reply arrives.
            dataList = photoDao.queryForEq("eventID", currentEvent.getEventID());
            adapter.setDataList(dataList);
        } catch (SQLException e) {
        }

        // Every time the view is created, a server fetch starts right after the cached rows are
        // shown.
        onRefresh();
    }

    /* SWIPE TO REFRESH */
    @Override
    public void onRefresh() {
        /* Swipe to refresh */
        mPullToRefreshLayout.setRefreshing(true);
        // The token and event ID select the photo list; the delegate below handles every outcome,
        // including turning off the refresh spinner.
        Photo.find(user.getTokenID(), currentEvent.getEventID(),
                new DefAPI(new Delegate() {

                    @Override
                    public Context getContext() {
                        return null;
                    }

                    @Override
                    public void requestResults(boolean hasInternet, HttpResponse response,
                                               JSONObject result, String jsonString) {
                        // Only a reply with internet and status 200 replaces the list; any other
                        // outcome shows a snackbar and leaves the cached list on screen.
                        if (hasInternet) {
                            if (response.getStatusLine().getStatusCode() == 200) {
                                JSONArray jsonArray;
                                try {
                                    jsonArray = result.getJSONArray("data");
                                    dataList = new ArrayList<>();

                                    /* Delete the old list for a new one. */
                                    try {
                                        // All cached rows for this event are deleted before the
                                        // new ones are saved, so photos gone from the server also
                                        // leave the cache; a failed delete is ignored and saving
                                        // goes on.
                                        DeleteBuilder<Photo, Integer> db = photoDao.deleteBuilder();
                                        db.where().eq("eventID", currentEvent.getEventID());
                                        photoDao.delete(db.prepare());
                                    } catch (SQLException e2) {}

                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        Photo photo = new Photo(jsonArray.getJSONObject(i));
                                        // Each photo is written to the database as it is parsed,
                                        // so the cache is rebuilt in the same loop that builds the
                                        // list.
                                        photo.saveToBD(mainActivity);
                                        dataList.add(photo);
                                    }
                                    adapter.setDataList(dataList);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                            }
                        } else {
                            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                        }
                        // This runs after every outcome, including a failed request, so it checks
                        // whichever list is current. For example, if 3 cached photos are shown and
                        // the request fails, dataList still has 3 entries and the text stays
                        // hidden.
                        if (dataList == null || dataList.size() == 0) {
                            textNoPhotos.setVisibility(View.VISIBLE);
                        } else {
                            textNoPhotos.setVisibility(View.GONE);
                        }
                        mPullToRefreshLayout.setRefreshing(false);
                    }
                }));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only staff get the upload menu, so only staff can start the upload chain.
        if (user.isStaff(mainActivity)) {
            inflater.inflate(R.menu.photo, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        int id = item.getItemId();
        // Select picture
        if (id == R.id.action_file_upload) {
            // The chooser offers a gallery pick, with camera capture added as an extra initial
            // option.
            Intent pickIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // createImageFile also stores the new file in mCurrentPicture; if it throws, the
            // capture intent is sent without an output extra.
            try {
                takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(createImageFile()));
            } catch (IOException e) {
                e.printStackTrace();
            }
            Intent chooserIntent = Intent.createChooser(pickIntent, getString(R.string.intent_title_select_picture));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePhotoIntent});
            // Request code 9 marks the chooser result in onActivityResult; code 10 marks the crop
            // result.
            startActivityForResult(chooserIntent, 9);
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {

        // The same file is the crop destination for code 9 and the file read for code 10, which is
        // how the two steps connect.
        File croppedImageFile = new File(getActivity().getFilesDir(), "temp_pic_to_up.png");

        try {
            if (requestCode == 9 && resultCode == Activity.RESULT_OK) {
                Uri source;
                // A gallery pick returns a data URI; when there is none, the image is taken to be
                // the camera output at mCurrentPicture.
                if (imageReturnedIntent != null && imageReturnedIntent.getData() != null) {
                    source = imageReturnedIntent.getData();
                } else {
                    source = Uri.fromFile(mCurrentPicture);
                }
                Uri imageUri = Uri.fromFile(croppedImageFile);
                // The crop activity is asked for a 480 by 480 image, saved to croppedImageFile.
                CropImageIntentBuilder cropImage = new CropImageIntentBuilder(480, 480, imageUri);
                cropImage.setSourceImage(source);
                startActivityForResult(cropImage.getIntent(getActivity()), 10);

            } else if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
                selectedImage = BitmapFactory.decodeFile(croppedImageFile.getAbsolutePath());
                // Scaling again makes the bitmap exactly 480x480 whatever size the crop returned;
                // false turns off bilinear filtering.
                selectedImage = Bitmap.createScaledBitmap(selectedImage, 480, 480, false);
                imageBytes = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value of 100 has no effect. Creating
                // UploadPicture right after this starts the upload from its constructor.
                selectedImage.compress(Bitmap.CompressFormat.PNG, 100, imageBytes);

                /* Upload Picture to Server and Create Photo */
                new UploadPicture();
            }

        } catch (Exception e) {
            // Any failure in either step ends up here, for example a bitmap that fails to decode;
            // it is printed and nothing is uploaded.
            e.printStackTrace();
        }

        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
    }

    /**
     * Creates an empty file in the public Pictures directory, named PNG_ plus a yyyyMMdd_HHmmss
     * stamp in the default locale, then random digits from createTempFile, then .png; the file is
     * kept in mCurrentPicture.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "PNG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".png", storageDir);
        mCurrentPicture = image;
        return image;
    }

    /**
     * Each instance sends imageBytes once, from its constructor, while an indeterminate progress
     * dialog blocks the screen. If imageBytes is null, no request is sent and the dialog is never
     * created.
     */
    class UploadPicture extends Delegate {

        private ProgressDialog dialog;

        public UploadPicture() {
            if (imageBytes != null) {
                dialog = new ProgressDialog(mainActivity);
                dialog.setMessage(getString(R.string.progress_please_wait));
                dialog.setIndeterminate(true);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();

                Photo.upload(user, imageBytes, new DefAPI(this));
            }
        }

        @Override
        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result,
                                   String jsonString) {
            dialog.dismiss();
            if (hasInternet) {
                // Only a non-null response is checked, not its status. The body is expected to
                // hold a data array whose first object has a url, and that URL goes on to
                // CreatePhoto.
                if (response != null) {
                    try {
                        JSONArray data = result.getJSONArray("data");
                        JSONObject jsonObject = data.getJSONObject(0);
                        String urlPhoto = jsonObject.getString("url");
                        new CreatePhoto(urlPhoto);
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                    }
                } else {
                    SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                }
            } else {
                SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
            }
        }

        @Override
        public Context getContext() {
            return mainActivity;
        }
    }

    /**
     * Each instance posts one create request from its constructor, linking the uploaded URL to the
     * current event with the user's token.
     */
    class CreatePhoto extends Delegate {
        public CreatePhoto(String urlPhoto) {
            Photo.create(user.getTokenID(), currentEvent.getEventID(), urlPhoto, new DefAPI(this));
        }

        @Override
        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String jsonString) {
            if (hasInternet) {
                // A 200 reloads the grid through onRefresh before showing the success snackbar. A
                // 401 shows a sign-in toast and posts UnauthorizedEvent on the default EventBus
                // for its subscribers. Any other status shows the network error.
                switch (response.getStatusLine().getStatusCode()) {
                    case 200:
                        onRefresh();
                        SnackbarHelper.success(mainActivity.coordinatorLayout, R.string.snackbar_text_content_updated);
                        break;
                    case 401:
                        ToastHelper.make(R.string.toastPleaseSignInAgain, mainActivity);
                        EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
                        break;
                    default:
                        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                        break;
                }
            } else {
                SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
            }
        }

        @Override
        public Context getContext() {
            return mainActivity;
        }
    }
}
