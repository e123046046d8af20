/*
 * Drives a fragment through getting an image or a video. It checks permissions through the host
 * activity's PermissionsManager, launches a camera-or-gallery chooser or a video camera, and then
 * crops the chosen picture to 480 by 480. Each public check method registers callbacks for its
 * request code only on the first call, then runs doCheckForPermissions. The callbacks run at once
 * when the permissions are already granted, and otherwise after the system dialog. Results come
 * back to the fragment under request codes 9 (image), 13 (video) and 10 (crop), which are fixed
 * inside this class.
 */
package com.dalmeria.inevent.helper;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.afollestad.materialcamera.MaterialCamera;
import com.android.camera.CropImageIntentBuilder;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.listener.ActionPermission;
import com.dalmeria.inevent.listener.PermissionCallbacks;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TakePhotoOrPickImageHelper {

    /**
     * Camera output target, replaced with a new temp file each time the picture or video grant
     * callbacks run, and null if creating that file failed.
     */
    private File file;
    private Fragment fragment;
    /**
     * Data intent from the latest picture result, read by the callbacks registered for that
     * request code.
     */
    private Intent pictureResultData;

    public TakePhotoOrPickImageHelper(File file, @NonNull Fragment fragment) {
        this.file = file;
        this.fragment = fragment;
    }

    /**
     * Needs storage and camera permissions. On grant it creates a fresh image file and opens the
     * picture chooser; on denial it shows a snackbar. Callbacks are registered only if none exist
     * for requestCode, which also keeps registerPermissionCallbacks from throwing on a duplicate
     * code.
     */
    public void checkPermissionAndTakeAPicture(final int requestCode) {
        // A null getActivity() also fails this check, so it leads to the IllegalArgumentException
        // too.
        if (fragment.getActivity() instanceof ActionPermission) {
            PermissionsManager permissionsManager = ((ActionPermission)
                    fragment.getActivity()).getPermissionManager();
            PermissionCallbacks permissionCallbacks = permissionsManager
                    .getPermissionCallbacks(requestCode);

            String[] permissionsNeeded = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA};
            if (permissionCallbacks == null) {
                permissionsManager.registerPermissionCallbacks(requestCode, new PermissionCallbacks() {

                    @Override
                    public void onPermissionsAlreadyGranted(int requestCode, List<String> perms) {
                        file = createImageFile();

                        startTakePictureAndPickPhotoIntent(fragment.getActivity());
                    }

                    @Override
                    public void onPermissionsGranted(int requestCode, List<String> perms) {
                        file = createImageFile();

                        startTakePictureAndPickPhotoIntent(fragment.getActivity());
                    }

                    @Override
                    public void onPermissionsDenied(int requestCode, List<String> perms) {
                        SnackbarHelper.make(fragment.getView(), R.string.all_permissions_denied);
                    }
                });
            }

            // Runs whether or not callbacks were registered just now, so a repeated call reuses
            // the callbacks already stored for this code.
            permissionsManager.doCheckForPermissions(fragment.getActivity(), requestCode,
                    R.string.access_storage_take_picture_rationale, permissionsNeeded);

        } else
            throw new IllegalArgumentException("The activity must implements ActionPermission");
    }

    /**
     * Uses the same permission flow as the picture method, but the granted paths launch
     * MaterialCamera video capture instead.
     */
    public void checkPermissionAndTakeAVideo(final int requestCode) {
        if (fragment.getActivity() instanceof ActionPermission) {
            PermissionsManager permissionsManager = ((ActionPermission)
                    fragment.getActivity()).getPermissionManager();
            PermissionCallbacks permissionCallbacks = permissionsManager
                    .getPermissionCallbacks(requestCode);

            String[] permissionsNeeded = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA};
            if (permissionCallbacks == null) {
                permissionsManager.registerPermissionCallbacks(requestCode, new PermissionCallbacks() {

                    @Override
                    public void onPermissionsAlreadyGranted(int requestCode, List<String> perms) {
                        file = createImageFile();

                        startTakeVideoAndPickVideoIntent(fragment.getActivity());
                    }

                    @Override
                    public void onPermissionsGranted(int requestCode, List<String> perms) {
                        file = createImageFile();

                        startTakeVideoAndPickVideoIntent(fragment.getActivity());
                    }

                    @Override
                    public void onPermissionsDenied(int requestCode, List<String> perms) {
                        SnackbarHelper.make(fragment.getView(), R.string.all_permissions_denied);
                    }
                });
            }

            permissionsManager.doCheckForPermissions(fragment.getActivity(), requestCode,
                    R.string.access_storage_take_picture_rationale, permissionsNeeded);

        } else
            throw new IllegalArgumentException("The activity must implements ActionPermission");
    }


    /**
     * Asks only for storage access before cropping the returned picture. data may be null when the
     * picture was taken with the camera.
     */
    public void checkPermissionsAndHandleResultFromPicture(final int requestCode, final Intent data) {
        if (fragment.getActivity() instanceof ActionPermission) {
            PermissionsManager permissionsManager = ((ActionPermission)
                    fragment.getActivity()).getPermissionManager();
            PermissionCallbacks permissionCallbacks = permissionsManager
                    .getPermissionCallbacks(requestCode);

            // The registered callbacks read the data intent from the latest call, so a later call
            // with the same code uses its own data.
            pictureResultData = data;
            if (permissionCallbacks == null) {
                permissionsManager.registerPermissionCallbacks(requestCode, new PermissionCallbacks() {

                    @Override
                    public void onPermissionsAlreadyGranted(int requestCode, List<String> perms) {
                        handleResultFromPicture(pictureResultData, fragment.getActivity());
                    }

                    @Override
                    public void onPermissionsGranted(int requestCode, List<String> perms) {
                        handleResultFromPicture(pictureResultData, fragment.getActivity());
                    }

                    @Override
                    public void onPermissionsDenied(int requestCode, List<String> perms) {
                        SnackbarHelper.make(fragment.getView(), R.string.access_storage_permission_denied);
                    }
                });
            }

            permissionsManager.doCheckForPermissions(fragment.getActivity(), requestCode,
                    R.string.access_storage_rationale, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        } else
            throw new IllegalArgumentException("The activity must implements ActionPermission");
    }

    /**
     * Callbacks are registered once per request code and capture the resultFromCropListener from
     * that first call. Later calls with the same code run that first listener, not the one passed
     * in.
     */
    public void checkPermissionsAndHandleResultFromCrop(final int requestCode,
                                                        final ResultFromCropListener resultFromCropListener) {
        if (fragment.getActivity() instanceof ActionPermission) {
            PermissionsManager permissionsManager = ((ActionPermission)
                    fragment.getActivity()).getPermissionManager();
            PermissionCallbacks permissionCallbacks = permissionsManager
                    .getPermissionCallbacks(requestCode);

            if (permissionCallbacks == null) {
                permissionsManager.registerPermissionCallbacks(requestCode, new PermissionCallbacks() {

                    @Override
                    public void onPermissionsAlreadyGranted(int requestCode, List<String> perms) {
                        handleResultFromCrop(fragment.getActivity(), resultFromCropListener);
                    }

                    @Override
                    public void onPermissionsGranted(int requestCode, List<String> perms) {
                        handleResultFromCrop(fragment.getActivity(), resultFromCropListener);
                    }

                    @Override
                    public void onPermissionsDenied(int requestCode, List<String> perms) {
                        SnackbarHelper.make(fragment.getView(), R.string.access_storage_permission_denied);
                    }
                });
            }

            permissionsManager.doCheckForPermissions(fragment.getActivity(), requestCode,
                    R.string.access_storage_rationale, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        } else
            throw new IllegalArgumentException("The activity must implements ActionPermission");
    }

    /**
     * Creates an empty file named PNG_ plus the yyyyMMdd_HHmmss time, an underscore and a suffix
     * from createTempFile, ending in .png, in the public Pictures directory. The suffix keeps two
     * calls in the same second from colliding. Returns null when creation throws IOException,
     * after printing the stack trace.
     */
    private File createImageFile() {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "PNG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File image = null;
        try {
            image = File.createTempFile(
                    imageFileName,
                    ".png",
                    storageDir
            );
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Opens a chooser over the gallery pick intent. A camera capture that writes to file is added
     * as an extra initial choice only when file exists, so a failed file creation leaves just
     * picking.
     */
    private void startTakePictureAndPickPhotoIntent(Activity activity) {

        // The fragment recognises the image result by this request code.
        int REQUEST_IMAGE = 9;

        Intent pickIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        String pickTitle = activity.getString(R.string.intent_title_select_picture);
        Intent chooserIntent = Intent.createChooser(pickIntent, pickTitle);

        if (file != null) {
            Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));

            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                    new Intent[]{takePhotoIntent});
        }

        fragment.startActivityForResult(chooserIntent, REQUEST_IMAGE);
    }

    private void startTakeVideoAndPickVideoIntent(Activity activity) {
        // The video capture result arrives under this request code.
        int REQUEST_VIDEO = 13;

        Intent intent = new MaterialCamera(activity)
                .qualityProfile(1)
                .autoSubmit(false)
                .allowRetry(true)
                .showPortraitWarning(false)
                .getIntent();

        fragment.startActivityForResult(intent, REQUEST_VIDEO);
    }

    private void handleResultFromCrop(Activity activity, ResultFromCropListener resultFromCropListener) {
        resultFromCropListener.run(activity);
    }

    /**
     * With no data URI, the result is the camera capture into file; otherwise the gallery URI is
     * the crop source. The cropped output always goes to the same private file, so each crop
     * overwrites the previous one.
     */
    private void handleResultFromPicture(Intent data, Activity activity) {
        File croppedImageFile =
                new File(activity.getFilesDir(), "temp_pic_to_up.png");

        Uri source;
        if (data == null || data.getData() == null) {
            // Photo taken with the camera into the prepared file
            source = Uri.fromFile(file);
        } else {
            // Image picked from the gallery
            source = data.getData();
        }

        Uri croppedImage = Uri.fromFile(croppedImageFile);

        CropImageIntentBuilder cropImage = new CropImageIntentBuilder(480, 480, croppedImage);
        cropImage.setSourceImage(source);

        // Crop results return under this request code.
        int REQUEST_CROP_IMAGE = 10;

        fragment.startActivityForResult(cropImage.getIntent(activity), REQUEST_CROP_IMAGE);
    }

    /**
     * Returns the last file made by createImageFile, or the constructor's file if none has been
     * made yet; either may be null.
     */
    public File getFile() {
        return file;
    }

    public interface ResultFromCropListener {
        void run(Activity activity);
    }
}
