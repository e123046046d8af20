package com.dalmeria.inevent.service;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.helper.ProgressRequestBody;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

/**
 * Handles communication with the server to upload files.
 */
public class FileService {

    private Calls calls;
    private EventBus bus;

    /**
     * {@link FileService} Constructor. Instantiates the service interface for retrofit2.
     *
     * @param bus the set bus, preferably the application-level one.
     */
    public FileService(EventBus bus) {
        this.bus = bus;
        this.calls = NetworkHelper.getRetrofit().create(Calls.class);
    }

    /**
     * Handles the upload of the files to the server through retrofit.
     *
     * @param event the event requesting the upload
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onUploadFileEvent(final UploadFileEvent event) {

        Log.d("FileService", "onUploadFileEvent begin");

        RequestBody requestFile = null;

        // The context is optional. Without it the upload sends a plain body and shows no
        // notification, and a failure shows no alert either.
        if (event.context != null) {

            // The manager and builder are final because the progress callback keeps using them for
            // the whole upload.
            final NotificationManager mNotifyManager =
                    (NotificationManager) event.context.getSystemService(Context.NOTIFICATION_SERVICE);
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(event.context)
                    .setContentTitle(event.context.getString(R.string.file_upload_title))
                    .setContentText(event.context.getString(R.string.file_upload_text))
                    .setSmallIcon(android.R.drawable.ic_popup_sync);

            // The callback reuses one builder, so each update changes the same notification
            // instead of creating a new one.
            requestFile =
                    ProgressRequestBody.create(new ProgressRequestBody.UploadCallbacks() {
                        @Override
                        public void onProgressUpdate(int percentage) {
                            Log.d("UploadCallback", "onProgressUpdate " + percentage);
                            // 100 is treated as done. Any lower value draws a determinate bar out
                            // of 100, so 42 shows the bar at 42%.
                            if (percentage < 100) {
                                builder.setProgress(100, percentage, false);
                                // Id 1 is also used by the failure notification. A failure
                                // therefore replaces the progress notification, and two concurrent
                                // uploads share a single notification.
                                mNotifyManager.notify(1, builder.build());
                            } else {
                                // setProgress(0, 0, false) removes the bar. Together with the new
                                // text and icon, this turns the progress notification into a
                                // finished one.
                                builder.setContentText(event.context.getString(R.string.file_uploaded_title))
                                        .setProgress(0, 0, false);
                                builder.setSmallIcon(R.drawable.m_ic_action_accept_light);
                                mNotifyManager.notify(1, builder.build());
                            }
                        }
                    }, MediaType.parse("multipart/form-data"), event.file);
        } else {
            // With no context there is no progress reporting; the file is streamed as a plain
            // request body.
            requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), event.file);
        }

        // MultipartBody.Part is used to send also the actual file name
        MultipartBody.Part body =
                MultipartBody.Part.createFormData("file", event.file.getName(), requestFile);

        // The file name is sent twice: once as the "name" query parameter and once as the
        // multipart filename of the "file" part.
        calls.upload(event.tokenID, event.file.getName(), body).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                Log.d("FileService", "onResponse");
                Log.d("FileService", response.message());
                // the raw response holds the request URL, which carries the token
                Log.d("FileService", String.valueOf(response.code()));

                // The body is null whenever Retrofit could not convert the response, which
                // includes non-2xx codes.
                if (response.body() != null && response.body().self != null) {
                    Log.d("FileService", response.body().self.toString());
                }

                // This is posted for every HTTP response, including error codes. The response may
                // be null, and the extra is passed back unchanged so the requester can match the
                // result to its request.
                bus.post(new FileUploadedEvent(response.body(), event.extra));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                Log.d("FileService", "onFailure");
                Log.d("FileService", String.valueOf(t.getMessage()));

                if (event.context != null) {

                    // A failure to show the notification is swallowed so that the error event
                    // below is still posted.
                    try {
                        final NotificationManager mNotifyManager =
                                (NotificationManager) event.context.getSystemService(Context.NOTIFICATION_SERVICE);

                        mNotifyManager.notify(1,
                                new NotificationCompat.Builder(event.context)
                                        .setContentTitle(event.context.getString(R.string.file_upload_failed_title))
                                        .setContentText(event.context.getString(R.string.file_upload_failed_text))
                                        .setSmallIcon(android.R.drawable.ic_dialog_alert)
                                        .setProgress(0, 0, false)
                                        .build());
                    } catch (Exception e) {
                        // no worries, I couldn't send the notification
                    }
                }

                // The error event carries no cause. Listeners only learn that the upload failed,
                // not why.
                bus.post(new FileUploadErrorEvent());
            }
        });
    }

    /**
     * {@link FileService} Calls. Defines what kind of retrofit calls are made to the server.
     */
    public interface Calls {

        /**
         * Uploads the given file to server.
         * The interface is not very straightforward. The {@code @Part} is the image itself.
         *
         * @param tokenID the authentication token of the current user.
         * @param name    the name of the file.
         * @param file    the file itself.
         * @return {@link Call} from retrofit to be enqueued.
         */
        @Multipart
        @POST("?action=file.create")
        Call<JsonResponse> upload(
                @Query("tokenID") String tokenID,
                @Query("name") String name,
                @Part MultipartBody.Part file
        );
    }

    /**
     * Defines the event that request a file to be uploaded to the server.
     */
    public static class UploadFileEvent {
        public String tokenID;
        public File file;
        public Context context = null;
        /**
         * An opaque value that is never read here. It is handed back in FileUploadedEvent so the
         * poster can match the result to its request.
         */
        public Object extra = null;

        public UploadFileEvent(String tokenID, File file, Context context) {
            this.tokenID = tokenID;
            this.file = file;
            this.context = context;
        }

        public UploadFileEvent(String tokenID, File file, Object extra, Context context) {
            this.tokenID = tokenID;
            this.file = file;
            this.extra = extra;
            this.context = context;
        }
    }

    /**
     * Defines the event that is posted when the file is uploaded successfully.
     */
    public static class FileUploadedEvent {
        public JsonResponse response;
        /**
         * This stays null when the one-argument constructor is used.
         */
        public Object extra = null;

        public FileUploadedEvent(JsonResponse response) {
            this.response = response;
        }

        public FileUploadedEvent(JsonResponse response, Object extra) {
            this.response = response;
            this.extra = extra;
        }
    }

    /**
     * Defines the event that is posted when the file was NOT uploaded successfully.
     */
    public static class FileUploadErrorEvent {
    }
}
