package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.easyvideoplayer.EasyVideoPlayer;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.Feed;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.TakePhotoOrPickImageHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.FeedService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FeedNewFragment extends Fragment {

    // Activity
    private ToolbarActivity mainActivity = null;

    // Layout elements
    private View rootView = null;
    private EditText text, title;
    private ImageView picture, externalPicture;
    private Bitmap selectedImage;
    private View externalLayout, layoutExtra, progressBar, layoutAction;
    private TextView removeExtra, externalTitle, externalUrl, addPhoto, addAction, addVideo, vactionTitle;
    private EasyVideoPlayer video;

    // User and events data
    private Event event;
    private Person user;
    private GlobalContents globalContents;

    // Database access
    private DatabaseHelper dh;
    private Dao<Feed, Integer> feedDao;

    // Control extra content posted
    private boolean extraUrl = false, extraPicture = false, extraVideo = false;

    // Lock post content (CAN NOT CHANGE IMAGE OR URL)
    private boolean extraLock = false;
    private String extraContent = "";

    // User action on his posts
    private boolean extraAction = false;
    private String actionTitle = "", actionUrl = "";

    // Class Utilities
    TakePhotoOrPickImageHelper takePhotoOrPickImageHelper;
    private File mCurrentPicture, croppedImageFile = null, trimmedVideoFile = null;

    // The image
    private ByteArrayOutputStream imageBytes = null;

    // URLs already previewed or that failed to load
    private List<String> goneUrls = new ArrayList<>();


    /*
    Class builder, run at creation
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        // This fragment have its own option menu which belongs to the activity
        setHasOptionsMenu(true);

        // Attach the database handler
        dh = ContentHelper.getDbHelper(getActivity());

        // This will hold global information
        globalContents = GlobalContents.getGlobalContents(getActivity());

        // Get the current event and user
        event = globalContents.getCurrentEvent();
        user = globalContents.getAuthenticatedUser();

        // Attach the activity to this
        mainActivity = (ToolbarActivity) getActivity();

        // Utility to take or pick pictures and videos
        takePhotoOrPickImageHelper = new TakePhotoOrPickImageHelper(mCurrentPicture, this);

        // Try to get the Feed DAO
        try {
            feedDao = dh.getFeedDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /*
    Generate layout, this is the first step for generating the UI layout
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Connect to empty Layout and set its reference to this class
        rootView = inflater.inflate(R.layout.fragment_feed_new, container, false);

        // Get class fields using their references
        title = (EditText) rootView.findViewById(R.id.title);
        text = (EditText) rootView.findViewById(R.id.text);
        layoutExtra = rootView.findViewById(R.id.layoutExtra);
        picture = (ImageView) rootView.findViewById(R.id.picture);
        video = (EasyVideoPlayer) rootView.findViewById(R.id.video);
        externalLayout = rootView.findViewById(R.id.externalLayout);
        externalPicture = (ImageView) rootView.findViewById(R.id.externalPicture);
        externalTitle = (TextView) rootView.findViewById(R.id.externalTitle);
        externalUrl = (TextView) rootView.findViewById(R.id.externalUrl);
        removeExtra = (TextView) rootView.findViewById(R.id.removeExtra);
        progressBar = rootView.findViewById(R.id.progressBar);
        addPhoto = (TextView) rootView.findViewById(R.id.addPhoto);
        addVideo = (TextView) rootView.findViewById(R.id.addVideo);
        addAction = (TextView) rootView.findViewById(R.id.addAction);
        layoutAction = rootView.findViewById(R.id.layoutAction);
        vactionTitle = (TextView) rootView.findViewById(R.id.actionTitle);

        // Remove text that links content because it should not be visible by default
        removeExtra.setVisibility(View.GONE);

        // Do adjustments to the layout if the user is attending
        if (!user.isStaff(mainActivity)) {

            // Remove action and title from the views
            addAction.setVisibility(View.GONE);
            title.setVisibility(View.GONE);

        }

        // Set event listeners in order to interact with UI
        removeExtra.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Remove extra, title and action if present
                layoutExtra.setVisibility(View.GONE);
                layoutAction.setVisibility(View.GONE);

                // Reset control variables and get back the add content buttons
                extraUrl = false;
                extraPicture = false;
                extraVideo = false;
                // Every extra and action field is reset together, so the next post carries nothing
                // from the removed extra.
                extraContent = "";
                actionTitle = "";
                actionUrl = "";
                extraLock = false;
                extraAction = false;
                croppedImageFile = null;
                trimmedVideoFile = null;
                setControlsWithoutExtra();
            }
        });

        // Choose an image from gallery or take a fresh one
        addPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takePhotoOrPickImageHelper.checkPermissionAndTakeAPicture(1);
            }
        });

        // Choose a video from gallery or record a fresh one
        addVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takePhotoOrPickImageHelper.checkPermissionAndTakeAVideo(3);
            }
        });

        // Action menu button, This allows the user to set text and link to the buttons appearing in Posts
        addAction.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Get the Dialog/POPUP layout and set a reference to it
                final View actionLayout = LayoutInflater.from(mainActivity).inflate(R.layout.dialog_post_action, null, false);

                // Get the Dialog/POPUP elements
                final EditText title = (EditText) actionLayout.findViewById(R.id.title);
                final EditText url = (EditText) actionLayout.findViewById(R.id.url);

                // Build a popup
                AlertDialog dialog = new AlertDialog.Builder(mainActivity)
                        .setTitle(R.string.text_action_button) // Set the dialog title
                        .setView(actionLayout) // set the view (Here is how we get the EditTexts)
                        .setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() { // set up the OK button

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                // Yes, we have an action
                                extraAction = true;

                                // Set the action content
                                actionTitle = title.getText().toString();
                                actionUrl = url.getText().toString();

                                // This layout can always appear to check the title and url being set
                                layoutExtra.setVisibility(View.VISIBLE);

                                // Clear any other content not selected extra
                                picture.setVisibility(View.GONE);
                                video.setVisibility(View.GONE);
                                externalLayout.setVisibility(View.GONE);

                                // Set the action title to be seen
                                layoutAction.setVisibility(View.VISIBLE);
                                vactionTitle.setText(actionTitle);

                                // Hide add and action buttons while positing content
                                setControlsWithExtra();

                            }
                        })
                        .setNegativeButton(R.string.buttonCancel, null) // set up the Cancel button

                        .create(); // With the arguments we create the POPUP

                // Call POPUP for the user
                dialog.show();

            }
        });

        // Watch the text so that a written URL gets its preview loaded
        text.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

                // If there is no extra external URL
                if (!extraUrl && !extraPicture) {

                    // List of URLs found
                    List<String> urls = extractUrls(editable.toString());

                    // If there is at least 1 URLs add it to external
                    if (urls.size() != 0) {

                        String url = urls.get(0);

                        // if it matches a URL and has not been added yet
                        if (Patterns.WEB_URL.matcher(url).matches() && !goneUrls.contains(url)) {

                            // A preview result left from an earlier URL is removed first, so it is
                            // not delivered again as if it answered the new request.
                            FeedService.FeedPreviewEvent stickyEvent = EventBus.getDefault().getStickyEvent(FeedService.FeedPreviewEvent.class);

                            if (stickyEvent != null) {
                                EventBus.getDefault().removeStickyEvent(stickyEvent);
                            }

                            // Load webpage data
                            loadUrl(url);

                        }

                    }

                }

            }
        });

        // Return the layout generated
        return rootView;
    }

    /**
     * @param str string to get urls from
     * @return urls found
     */
    public static List<String> extractUrls(String str) {
        List<String> containedUrls = new ArrayList<String>();
        // The scheme must be followed by one or more "//" or "\\" groups. The last character class
        // holds the range "+-=", so every character from '+' to '=' matches, including ',' and
        // digits.
        String urlRegex = "((https?|ftp|gopher|telnet|file):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)";
        Pattern pattern = Pattern.compile(urlRegex, Pattern.CASE_INSENSITIVE);
        Matcher urlMatcher = pattern.matcher(str);

        while (urlMatcher.find()) {
            // Matches are returned in the order they appear, so the caller's urls.get(0) is the
            // first URL in the text.
            containedUrls.add(str.substring(urlMatcher.start(0),
                    urlMatcher.end(0)));
        }
        return containedUrls;
    }

    // Show the spinner and request the link preview
    private void loadUrl(String url) {

        progressBar.setVisibility(View.VISIBLE);

        // Load webpage data
        Feed.loadPreview(user.getTokenID(), url.trim());

    }

    /*
    Fixes the layout in case the user already have some extra content
     */
    public void setControlsWithExtra() {

        addPhoto.setVisibility(View.GONE);
        addVideo.setVisibility(View.GONE);
        addAction.setVisibility(View.GONE);
        removeExtra.setVisibility(View.VISIBLE);

    }

    /*
    Reverses the changes done in setControlsWithExtra
     */
    public void setControlsWithoutExtra() {

        addPhoto.setVisibility(View.VISIBLE);
        addVideo.setVisibility(View.VISIBLE);

        // The action button comes back only for staff, matching what onCreateView hides for other
        // users.
        if (user.isStaff(mainActivity))
            addAction.setVisibility(View.VISIBLE);

        removeExtra.setVisibility(View.GONE);

    }

    /*
    Show the link preview once it is loaded
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onFeedPreviewSuccessEvent(final FeedService.FeedPreviewSuccessEvent event) {

        final JsonObject response = event.response.body();

        if (response != null) {

            JsonArray previewArray = response.getAsJsonArray("data");

            if (previewArray.size() > 0) {

                JsonObject preview = previewArray.get(0).getAsJsonObject();

                // Turn off spinner
                progressBar.setVisibility(View.GONE);

                // Show the preview layout
                picture.setVisibility(View.GONE);
                video.setVisibility(View.GONE);
                layoutExtra.setVisibility(View.VISIBLE);
                externalLayout.setVisibility(View.VISIBLE);

                // Each field is read with getAsString before the null check, so a missing "image",
                // "title" or "url" key fails on the call itself and the null test never applies.
                globalContents.getImageLoader(preview.get("image").getAsString() == null ? "" : preview.get("image").getAsString(), externalPicture);

                externalTitle.setText(preview.get("title").getAsString() == null ? "" : preview.get("title").getAsString());

                externalUrl.setText(preview.get("url").getAsString() == null ? "" : preview.get("url").getAsString());

                // Remove URL from listener
                extraUrl = true;
                // extraContent keeps the URL as typed by the user, not the "url" field from the
                // preview, and is sent as the post's extra content.
                extraContent = event.url;

                // Swap the add buttons for the remove option
                setControlsWithExtra();

                // Check that the url is not placed again
                goneUrls.add(event.url);

            } else {

                // An empty "data" array is reported as a failure, which puts the URL in goneUrls
                // through the error handler.
                EventBus.getDefault().postSticky(new FeedService.FeedPreviewErrorEvent(new Throwable(), event.url));

            }

        } else {

            // A response without a body takes the same error path, so the spinner is hidden and
            // the URL is not tried again.
            EventBus.getDefault().postSticky(new FeedService.FeedPreviewErrorEvent(new Throwable(), event.url));

        }

    }

    /*
    The link preview failed to load
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onFeedPreviewErrorEvent(final FeedService.FeedPreviewErrorEvent event) {

        // Turn off spinner
        progressBar.setVisibility(View.GONE);

        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_could_not_fetch);

        // Check that the url is not placed again
        goneUrls.add(event.url);

    }

    /*
    Follows onCreateView
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mainActivity.getSupportActionBar().setTitle(R.string.feedTitle);
    }


    // Retrieve the file path from a content URI
    public String getRealPathFromURI(Uri contentUri) {
        String res = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = mainActivity.getContentResolver().query(contentUri, proj, null, null, null);
        // res stays null when the query returns no rows.
        if (cursor.moveToFirst()) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            res = cursor.getString(column_index);
        }
        cursor.close();
        return res;
    }

    /**
     * @param size must be size in bytes
     * @return string with size in the appropriated scale
     */
    public static String readableFileSize(long size) {

        // Zero and negative sizes return a bare "0" with no unit, since log10 of them cannot be
        // used.
        if (size <= 0) {
            return "0";
        }

        final String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
        // digitGroups is the power of 1024 that fits the size. For example, 1536 bytes gives
        // log10(1536)/log10(1024) ≈ 1.06, which becomes 1, so the result is 1536/1024 = "1.5 kB".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));

        // Sizes of 1024^5 bytes or more give a digitGroups past the last unit and index outside
        // the array.
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];

    }

    // Handles all the views data results
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {

        try {

            // Trimmed video result
            if (requestCode == 13) {

                String videoPath = data.getDataString();
                Log.d("Video", "IS " + videoPath);

                try {
                    trimmedVideoFile = new File(videoPath.replace("file:///", ""));
                    Log.d("Video", "SIZE IS: " + readableFileSize(trimmedVideoFile.length()));

                    // Show the video layout
                    layoutExtra.setVisibility(View.VISIBLE);
                    externalLayout.setVisibility(View.GONE);
                    picture.setVisibility(View.GONE);
                    video.setVisibility(View.VISIBLE);

                    video.setSource(Uri.parse(videoPath));

                    // A video is attached
                    extraVideo = true;

                    // Swap the add buttons for the remove option
                    setControlsWithExtra();

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (requestCode == 9 && resultCode == Activity.RESULT_OK) {

                takePhotoOrPickImageHelper.checkPermissionsAndHandleResultFromPicture(0, data);

            } else if (requestCode == 10 && resultCode == Activity.RESULT_OK) {

                takePhotoOrPickImageHelper.checkPermissionsAndHandleResultFromCrop(2, new TakePhotoOrPickImageHelper.ResultFromCropListener() {
                    @Override
                    public void run(Activity activity) {

                        // The crop result is read from this fixed file name in the activity's
                        // files directory, and the same file is later uploaded as
                        // croppedImageFile.
                        croppedImageFile = new File(activity.getFilesDir(), "temp_pic_to_up.png");

                        // The preview is scaled to 480x480 without filtering, whatever its aspect
                        // ratio, and imageBytes keeps its PNG encoding.
                        selectedImage = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(croppedImageFile.getAbsolutePath()), 480, 480, false);

                        imageBytes = new ByteArrayOutputStream();

                        selectedImage.compress(Bitmap.CompressFormat.PNG, 100, imageBytes);

                        // Show the picture layout
                        layoutExtra.setVisibility(View.VISIBLE);
                        externalLayout.setVisibility(View.GONE);
                        video.setVisibility(View.GONE);
                        picture.setVisibility(View.VISIBLE);

                        // Show the selected image
                        picture.setImageBitmap(selectedImage);

                        // A picture is attached
                        extraPicture = true;

                        // Swap the add buttons for the remove option
                        setControlsWithExtra();

                    }
                });

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The superclass is called after handling and also after any exception, which was only
        // printed.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*
    Generate the option menu
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Clean actual options
        if (menu.hasVisibleItems()) {
            // Items already in the menu, such as the activity's own, are cleared so that only the
            // new_post items remain.
            menu.clear();
        }

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.new_post, menu);

        // Build this menu
        super.onCreateOptionsMenu(menu, inflater);

    }

    /*
    Handle on menu click
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;

        // Handle item selection
        switch (item.getItemId()) {


            // On user click the post button
            case R.id.action_create: {

                // Check if there is any issue with the text
                if (text.getText().toString().length() < 5) {

                    // Set error as the field isn't filled out yet
                    text.setError(getString(R.string.errTextTooShort));

                } else {

                    // Post the feed
                    class CreatePost {

                        // Create a Loading bar
                        private ProgressDialog dialog;

                        public CreatePost() {

                            // Get the variables
                            String _title = title.getText().toString();
                            String _text = text.getText().toString();

                            // Set variable TYPE for Feed POST
                            FeedService.FeedProcessEvent.TYPE type = FeedService.FeedProcessEvent.TYPE.none;
                            // A picture takes priority over a video. removeExtra resets both
                            // flags, and the add buttons are hidden while an extra is present, so
                            // both are not normally set together.
                            if (extraPicture)
                                type = FeedService.FeedProcessEvent.TYPE.picture;
                            else if (extraVideo)
                                type = FeedService.FeedProcessEvent.TYPE.video;

                            // Post the event
                            EventBus.getDefault().post(new FeedService.FeedProcessEvent(
                                    user.getTokenID(),
                                    _title.equals("") ? null : _title,
                                    _text.equals("") ? null : _text,
                                    extraContent, type,
                                    actionTitle, // action title
                                    actionUrl, // action url
                                    extraPicture ? croppedImageFile : trimmedVideoFile,
                                    user.isStaff(mainActivity) ? null : event,
                                    mainActivity));

                            // Without media show a loading bar while posting, otherwise just warn the user
                            if ((imageBytes == null || !extraPicture) && !extraVideo) {

                                // The dialog is created only on this path. onFeedCreated and
                                // onFeedCreateError dismiss it, and CreatePost is registered only
                                // here, so they only run with a dialog present.
                                dialog = new ProgressDialog(mainActivity);
                                dialog.setMessage(getString(R.string.progress_please_wait));
                                dialog.setIndeterminate(true);
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.show();

                                // Register the EventBus
                                EventBusHelper.register(EventBus.getDefault(), this);

                            } else {

                                // Inform the user that the post is being created
                                new AlertDialog.Builder(mainActivity)
                                        .setTitle(R.string.dialog_post_creation_title)
                                        .setMessage(R.string.dialog_post_creation_text)
                                        .setPositiveButton(R.string.buttonOk, null)
                                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialogInterface) {

                                                // Close the create post screen
                                                mainActivity.finish();

                                            }
                                        })
                                        .create()
                                        .show();

                            }
                        }

                        // Wait for the success event, when created
                        @Subscribe(threadMode = ThreadMode.MAIN)
                        public void onFeedCreated(final FeedService.FeedCreatedEvent event) {

                            // Close loading bar
                            dialog.dismiss();

                            // Unregister this object
                            EventBusHelper.unregister(EventBus.getDefault(), this);

                            // Return a sucess text
                            SnackbarHelper.success(mainActivity.coordinatorLayout, R.string.snackbar_text_post_created);

                            // Return to the old activity
                            mainActivity.finish();

                        }

                        // If any error occurs while posting the Feed
                        @Subscribe(threadMode = ThreadMode.MAIN)
                        public void onFeedCreateError(final FeedService.FeedCreateErrorEvent event) {

                            // Close loading bar
                            dialog.dismiss();

                            // Unregister this object
                            EventBusHelper.unregister(EventBus.getDefault(), this);

                            // Return a error text
                            SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.toastNetworkError);

                            // Return to the old activity
                            mainActivity.finish();

                        }
                    }

                    // The constructor posts the feed
                    new CreatePost();
                }

                result = true;
                break;

            }

        }
        return result;
    }


    /**
     * If we are on Activity Resume than register the EventBus
     */
    @Override
    public void onResume() {
        // Always call the superclass
        super.onResume();

        // Registration is what delivers the sticky preview success and error events; any sticky
        // event already posted is delivered as soon as this runs.
        EventBus.getDefault().register(this);
    }

    /**
     * If we are on Activity pause than unregister the EventBus and clear sticky events
     */
    @Override
    public void onPause() {
        // Always call the superclass
        super.onPause();

        // Unregistering here pairs with the register in onResume; registering twice without this
        // would make EventBus throw.
        EventBus.getDefault().unregister(this);
        // Sticky preview results are cleared on pause, so a preview that arrives while paused is
        // dropped and its URL never reaches goneUrls; typing it again requests it once more.
        EventBus.getDefault().removeAllStickyEvents();
    }

}
