/*
 * Creates feed posts, loads feed lists and fetches link previews, each in response to a bus event.
 * Creating a post is a two-stage flow on one FeedProcessEvent type. With process true,
 * onProcessFileForFeed either asks FileService to upload the attached file or reposts a copy with
 * process false. After an upload, onFileForFeedProcessed writes the returned URL into the same
 * event and reposts it with process false, and onCreateFeed then sends feed.create. Requests use
 * the Calls interface handed to AbstractService, and results go out as FeedCreatedEvent,
 * FeedListEvent or sticky preview events.
 */
package com.dalmeria.inevent.service;

import android.content.Context;
import android.util.Log;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.Feed;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.service.abstractions.AbstractService;
import com.dalmeria.inevent.service.abstractions.ErrorEvent;
import com.dalmeria.inevent.service.abstractions.ListEvent;
import com.dalmeria.inevent.service.abstractions.NetworkListEvent;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class FeedService extends AbstractService {

    /**
     * Created and registered in the constructor so its subscribers get events from this bus; the
     * service does not read it otherwise.
     */
    private Feed feed = null;

    /**
     * Shared by both feed.find variants in onLoadFeed; after a 401 the list event is still posted
     * with the same response.
     */
    Callback<List<Feed>> feedListCallback = new Callback<List<Feed>>() {
        @Override
        public void onResponse(Call<List<Feed>> call, Response<List<Feed>> response) {
            if(response.code() == 401)
                getBus().post(new InEvent.UnauthorizedEvent());
            getBus().post(new FeedListEvent(response));
        }

        @Override
        public void onFailure(Call<List<Feed>> call, Throwable t) {
            getBus().post(new FeedErrorEvent(t));
        }
    };

    public FeedService(EventBus bus) {
        super(bus, Calls.class);

        feed = new Feed();
        bus.register(feed);
    }

    /**
     * This handler and onCreateFeed both subscribe to FeedProcessEvent, so each post reaches both,
     * and the process flag decides which one acts; this one acts on true.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onProcessFileForFeed(final FeedProcessEvent ev) {

        if(ev.process) {
            Log.d("FeedService", "onProcessFileForFeed begin");
            if (ev.file != null) {
                Log.d("FeedService", "onProcessFileForFeed needs upload");
                // ev itself rides along as the upload's extra, which is how onFileForFeedProcessed
                // links the upload result back to this post.
                getBus().post(new FileService.UploadFileEvent(ev.tokenID, ev.file, ev, ev.context));
            } else {
                // With no file there is nothing to upload; a copy with process false goes straight
                // to creation (flipping ev itself would let onCreateFeed, which got ev too, create it).
                FeedProcessEvent create = new FeedProcessEvent(ev.tokenID, ev.title, ev.text, ev.extra, ev.type, ev.actionTitle, ev.actionUrl, null, ev.event, ev.context);
                create.process = false;
                getBus().post(create);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onFileForFeedProcessed(FileService.FileUploadedEvent ev) {

        // Upload results from other callers arrive here too; only those whose extra is a
        // FeedProcessEvent belong to a feed post.
        if(ev.extra instanceof FeedProcessEvent) {
            Log.d("FeedService", "onProcessFileForFeed uploaded!");
            // A null response is treated as a failed upload.
            if(ev.response == null) {
                getBus().post(new FeedCreateErrorEvent());
            } else {
                // The original event is changed and reposted rather than copied: process false
                // sends it to onCreateFeed, and clearing file leaves nothing to upload.
                FeedProcessEvent fpe = (FeedProcessEvent) ev.extra;
                fpe.process = false;
                fpe.file = null;
                // The uploaded URL replaces extra, which onCreateFeed sends as picture, video or
                // externalUrl depending on type; for a picture post it becomes the picture field.
                fpe.extra = ev.response.self.get("url").getAsString();
                // Only videos read a thumbnail, which onCreateFeed then sends as the picture
                // field.
                if(fpe.type == FeedProcessEvent.TYPE.video)
                    fpe.thumbnail = ev.response.self.get("thumbnail").getAsString();
                Log.d("FeedService", "onProcessFileForFeed url = " + fpe.extra);
                getBus().post(fpe);
            }
        }
    }

    /**
     * Every upload error is reported as a feed creation error, whichever upload it came from.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onFileForFeedError(FileService.FileUploadErrorEvent ev) {
        getBus().post(new FeedCreateErrorEvent());
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onCreateFeed(final FeedProcessEvent ev) {

        // Acts only on events past the upload stage, where process is false.
        if(!ev.process) {
            Log.d("FeedService", "onCreateFeed begin");

            Calls calls = getCalls(Calls.class);
            // Exactly one of companyID and eventID is set: the fixed company when there is no
            // event, otherwise the event's ID. picture gets extra for pictures and the thumbnail
            // for other types, video gets extra only for videos, and externalUrl gets extra only
            // for type none. For example, a video with extra u and thumbnail t sends picture t,
            // video u and no externalUrl.
            calls.create(
                    ev.tokenID,
                    ev.event != null ? null : Integer.valueOf(536),
                    ev.event != null ? Integer.valueOf(ev.event.getEventID()) : null,
                    ev.title,
                    ev.text,
                    ev.type == FeedProcessEvent.TYPE.picture ? ev.extra : ev.thumbnail,
                    ev.type == FeedProcessEvent.TYPE.video ? ev.extra : null,
                    ev.type == FeedProcessEvent.TYPE.none ? ev.extra : null,
                    ev.actionTitle,
                    ev.actionUrl
            ).enqueue(new Callback<Feed>() {
                @Override
                public void onResponse(Call<Feed> call, Response<Feed> response) {
                    Log.d("FeedService", "onResponse");
                    Log.d("FeedService", response.message());
                    Log.d("FeedService", String.valueOf(response.code()));
                    // Posted for any HTTP status, so a post the server rejects also arrives as
                    // FeedCreatedEvent.
                    getBus().post(new FeedCreatedEvent(response));
                }

                @Override
                public void onFailure(Call<Feed> call, Throwable t) {
                    Log.d("FeedService", "onFailure");
                    // getMessage can return null, which Log.d rejects, so it is converted to a
                    // string before logging.
                    Log.d("FeedService", String.valueOf(t.getMessage()));
                    getBus().post(new FeedCreateErrorEvent());
                }
            });
        }
    }

    /**
     * Runs on the posting thread, while enqueue sends the request in the background.
     */
    @Subscribe
    public void onLoadFeed(LoadFeedListEvent loadFeedEvent) {
        String tokenID = null;
        if(loadFeedEvent.user != null)
            tokenID = loadFeedEvent.user.getTokenID();

        Calls calls = getCalls(Calls.class);
        // A null event picks the company feed, so a list built with buildLoadFromEvent and a null
        // event lands here with a null companyId, which is then left out of the query.
        if(loadFeedEvent.event == null) {
            calls.findFromCompany(tokenID, loadFeedEvent.companyId, "approved+me", loadFeedEvent.limit, loadFeedEvent.offset)
                    .enqueue(feedListCallback);
        } else {
            calls.findFromEvent(tokenID, loadFeedEvent.event.getEventID(), "approved+me", loadFeedEvent.limit, loadFeedEvent.offset)
                    .enqueue(feedListCallback);
        }
    }

    /**
     * As a sticky subscriber, it also receives a FeedPreviewEvent posted sticky before this
     * service registered.
     */
    @Subscribe(sticky = true)
    public void onFeedPreviewEvent(final FeedPreviewEvent event) {
        Calls calls = getCalls(Calls.class);
        calls.loadPreview(event.tokenID, event.url).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Any earlier sticky success on the default bus is removed, then the new result is
                // posted sticky with the requested url, so a late subscriber can check that the
                // result matches its own request.
                FeedPreviewSuccessEvent stickyEvent = EventBus.getDefault().getStickyEvent(FeedPreviewSuccessEvent.class);
                if(stickyEvent != null)
                    EventBus.getDefault().removeStickyEvent(stickyEvent);
                getBus().postSticky(new FeedPreviewSuccessEvent(response, event.url));
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Errors follow the same replace-then-post-sticky pattern as successes, also
                // carrying the requested url.
                FeedPreviewErrorEvent stickyEvent = EventBus.getDefault().getStickyEvent(FeedPreviewErrorEvent.class);
                if(stickyEvent != null)
                    EventBus.getDefault().removeStickyEvent(stickyEvent);
                getBus().postSticky(new FeedPreviewErrorEvent(t, event.url));
            }
        });
    }

    public interface Calls {
        @FormUrlEncoded
        @POST("?action=feed.create")
        Call<Feed> create(@Query("tokenID") String tokenID,
                          @Query("companyID") Integer companyID,
                          @Query("eventID") Integer eventID,
                          @Field("title") String title,
                          @Field("text") String text,
                          @Field("picture") String picture,
                          @Field("video") String video,
                          @Field("externalUrl") String externalUrl,
                          @Field("actionTitle") String actionTitle,
                          @Field("actionUrl") String actionUrl);

        @GET("?action=feed.find")
        Call<List<Feed>> findFromEvent(@Query("tokenID") String tokenID,
                                       @Query("eventID") Integer eventID,
                                       @Query("selection") String selection,
                                       @Query("limit") Integer limit,
                                       @Query("offset") Integer offset);

        @GET("?action=feed.find")
        Call<List<Feed>> findFromCompany(@Query("tokenID") String tokenID,
                                       @Query("companyID") Integer companyID,
                                       @Query("selection") String selection,
                                         @Query("limit") Integer limit,
                                         @Query("offset") Integer offset);

        @GET("?action=feed.preview")
        Call<JsonObject> loadPreview(@Query("tokenID") String tokenID, @Query("url") String url);
    }

    /**
     * Carries one post through both stages; extra holds the caller's value until an upload
     * replaces it with the uploaded file's URL.
     */
    public static class FeedProcessEvent {
        public enum TYPE {
            video,
            picture,
            none
        }
        public String tokenID = null;
        public String title = null;
        public String text = null;
        public String extra = null;
        public String thumbnail = null;
        public TYPE type = TYPE.none;
        public File file = null;
        public String actionTitle = null;
        public String actionUrl = null;
        public Event event = null;
        /**
         * Starts true, meaning the upload stage is still to run; false means the post is ready for
         * feed.create.
         */
        public boolean process = true;
        public Context context = null;

        public FeedProcessEvent(String tokenID, String title, String text, String extra, TYPE type, String actionTitle, String actionUrl, File file, Event event, Context context) {
            this.tokenID = tokenID;
            this.title = title;
            this.text = text;
            this.extra = extra;
            this.type = type;
            this.actionTitle = actionTitle;
            this.actionUrl = actionUrl;
            this.file = file;
            this.event = event;
            this.context = context;
        }
    }

    public static class FeedListEvent extends ListEvent<Feed> {
        public boolean fromBd = false;

        public FeedListEvent(Response<List<Feed>> response) {
            super(response);
        }

        /**
         * Returns this, so the flag can be set in the same expression that builds the event.
         */
        public FeedListEvent setFromBd(boolean fromBd) {
            this.fromBd = fromBd;
            return this;
        }
    }

    public static class FeedCreateErrorEvent {}

    public static class FeedCreatedEvent {
        private Response<Feed> response = null;

        public FeedCreatedEvent(Response<Feed> response) {
            this.response = response;
        }
    }

    public static class FeedErrorEvent extends ErrorEvent {
        public FeedErrorEvent(Throwable throwable) {
            super(throwable);
        }
    }

    /**
     * The private constructor means instances come only from the two builders, each of which
     * leaves the other source null.
     */
    public static class LoadFeedListEvent extends NetworkListEvent {

        public Person user = null;
        public Event event = null;
        public Integer companyId = null;

        private LoadFeedListEvent(Person user, Event event, Integer companyId, Integer limit, Integer offset) {
            super(limit, offset);
            this.user = user;
            this.event = event;
            this.companyId = companyId;
        }

        public static LoadFeedListEvent buildLoadFromEvent(Person user, Event event, Integer limit, Integer offset) {
            return new LoadFeedListEvent(user, event, null, limit, offset);
        }

        public static LoadFeedListEvent buildLoadFromCompany(Person user, Integer companyId, Integer limit, Integer offset) {
            return new LoadFeedListEvent(user, null, companyId, limit, offset);
        }

    }

    public static class FeedListSaveEvent {
        public Response<List<Feed>> response = null;
        public boolean append = false;
        public Context context = null;

        public FeedListSaveEvent(Response<List<Feed>> response, boolean append, Context context) {
            this.response = response;
            this.append = append;
            this.context = context;
        }
    }

    public static class FeedPreviewEvent {
        public String tokenID;
        public String url;

        public FeedPreviewEvent(String tokenID, String url) {
            this.tokenID = tokenID;
            this.url = url;
        }
    }

    /**
     * url repeats the address that was requested, so receivers can match the result to their
     * request.
     */
    public static class FeedPreviewSuccessEvent {
        public Response<JsonObject> response;
        public String url;

        public FeedPreviewSuccessEvent(Response<JsonObject> response, String url) {
            this.response = response;
            this.url = url;
        }
    }

    public static class FeedPreviewErrorEvent extends ErrorEvent {
        public String url;

        public FeedPreviewErrorEvent(Throwable throwable, String url) {
            super(throwable);
            this.url = url;
        }
    }
}
