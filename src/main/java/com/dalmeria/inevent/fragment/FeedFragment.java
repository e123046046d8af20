/*
 * Shows a feed of posts in a RecyclerView, scoped to the current event when one is set and to a
 * fixed company ID otherwise. Each resume registers the fragment on EventBus, wires scroll
 * listeners, adapter callbacks and the FAB, then reads cached rows from ORMLite on a background
 * thread. Cached rows and network pages both arrive as FeedListEvent in onLoadFeed on the main
 * thread. onLoadFeed fills or extends the adapter and posts a save event for network pages. The
 * offset and counter fields decide which page requestFeedLoad asks for, and flushLoadFeed resets
 * them before a loud refresh. A static lock in the endless-scroll listener blocks overlapping page
 * requests until a result or error comes back.
 */
package com.dalmeria.inevent.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.FeedNewActivity;
import com.dalmeria.inevent.FullScreenSinglePhotoActivity;
import com.dalmeria.inevent.FullScreenVideoActivity;
import com.dalmeria.inevent.MainActivity;
import com.dalmeria.inevent.PersonActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.FeedAdapter;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.Feed;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.helper.AnimationUtil;
import com.dalmeria.inevent.helper.EndlessRecyclerOnScrollListener;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.service.FeedService;
import com.j256.ormlite.dao.Dao;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Implements OnRefreshListener so the pull gesture on pullToRefreshLayout calls onRefresh, which
 * runs a loud refresh from offset 0.
 */
public class FeedFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private RecyclerView recyclerView;
    private View layoutNoContent;
    /**
     * Cast from getActivity() in onCreateView. Later code uses its fab, coordinatorLayout and
     * tracking members, so the host activity must be a ToolbarActivity.
     */
    private ToolbarActivity mainActivity = null;
    private FeedAdapter adapter;
    /**
     * Null means no current event. In that case the database query, the network request and the
     * share text all fall back to the company scope. Re-read from GlobalContents on every resume.
     */
    private Event event;
    /**
     * Found in the host activity's layout, not in this fragment's view. If the activity has no
     * such view, the quick-return listener's weak reference is null and that listener does
     * nothing.
     */
    private ViewGroup appBottomContent;
    private com.dalmeria.inevent.helper.SwipeRefreshLayout pullToRefreshLayout;
    private EventBus mBus = EventBus.getDefault();
    /**
     * Stays null when getFeedDao throws in configureFeedFragment. loadFeedFromBD then tries again
     * on its background thread.
     */
    private Dao<Feed, Integer> feedDao;
    private CompanyTool companyTool;
    private GlobalContents globalContents;
    /**
     * offset is the start index sent with the next page request. counter is the number of network
     * pages received since the last flushLoadFeed.
     */
    private int counter, offset;
    /**
     * May be null. The options menu, like and share-reporting paths then skip their server calls,
     * because each needs the user's token.
     */
    private Person user;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching it to the container, which is what a fragment's
        // onCreateView must return.
        View rootView = inflater.inflate(R.layout.fragment_feed, container, false);
        // A host that is not a ToolbarActivity throws ClassCastException here.
        mainActivity = (ToolbarActivity) getActivity();
        companyTool = GlobalContents.getCompanyTool(mainActivity);

        // The title is set only when the host is not MainActivity and has an action bar. The
        // company tab text wins over the default string.
        if(!(mainActivity instanceof MainActivity) && mainActivity.getSupportActionBar() != null) {
            mainActivity.getSupportActionBar().setTitle(companyTool.getTabText("feed", getString(R.string.feedTitle)));
        }

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        layoutNoContent = rootView.findViewById(R.id.layoutNoContent);
        // These four views make up the empty-state placeholder. imageBig and imageSmall are
        // TextViews filled from string resources, not images.
        TextView imageBig = (TextView) rootView.findViewById(R.id.imageBig);
        TextView imageSmall = (TextView) rootView.findViewById(R.id.imageSmall);
        TextView textTitle = (TextView) rootView.findViewById(R.id.textTitle);
        TextView textMessage = (TextView) rootView.findViewById(R.id.textMessage);
        // Searched in the activity because the bottom bar lives outside this fragment.
        appBottomContent = (ViewGroup) getActivity().findViewById(R.id.appBottomContent);

        imageBig.setText(R.string.md_event_note);
        imageSmall.setText(R.string.md_person);
        textTitle.setText(companyTool.getTabText("feed", getString(R.string.text_no_content_feed_title)));
        textMessage.setText(R.string.text_no_content_feed_message);

        pullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with the unregister in onPause, so the @Subscribe methods below run only while
        // the fragment is resumed.
        EventBus.getDefault().register(this);

        // Runs on every resume. Scroll listeners from an earlier resume are cleared first, then
        // added again.
        recyclerView.clearOnScrollListeners();
        // Order matters. configureFeedFragment installs the LinearLayoutManager that
        // instantiateEndlessScroll casts, and it sets feedDao, event and user, which the click
        // callbacks and loadFeedFromBD read.
        configureFeedFragment();
        instantiateEndlessScroll();
        setClickListenersForAdapter();
        loadFeedFromBD();
    }

    /**
     * Runs on every resume. It refreshes shared state from GlobalContents, then attaches the
     * adapter and layout manager only when they are missing, so a resume does not reset the
     * visible list.
     */
    private void configureFeedFragment() {
        setHasOptionsMenu(true);

        // Locate Database (SQLite via ORMLite)
        try {
            // On SQLException feedDao keeps its previous value, which is null on the first run.
            // The failure is only printed.
            DatabaseHelper dh = ContentHelper.getDbHelper(getActivity());
            feedDao = dh.getFeedDao();
        } catch (SQLException e1) {
            e1.printStackTrace();
        }

        globalContents = GlobalContents.getGlobalContents(getActivity());
        // event and user are read again each time, so a change made in GlobalContents while the
        // fragment was paused applies after the next resume.
        event = globalContents.getCurrentEvent();
        user = globalContents.getAuthenticatedUser();

        pullToRefreshLayout.setOnRefreshListener(this);
        // setScrollView is a method of the app's own SwipeRefreshLayout subclass. It is given the
        // RecyclerView the gesture should watch.
        pullToRefreshLayout.setScrollView(recyclerView);
        GlobalContents.setSwipeRefreshColors(pullToRefreshLayout); // Define cores do carregandinho

        // Configuração do RecyclerView
        if (recyclerView.getLayoutManager() == null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(mainActivity));
        }

        // Inicialização na view do adapter
        if (adapter == null) {
            // The adapter lives as long as this fragment instance. A new view from onCreateView
            // gets the same adapter, and therefore the same data, through the null check below.
            adapter = new FeedAdapter(mainActivity);
        }

        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(adapter);
        }

        // Added after the clear in onResume, so only one quick-return listener is attached at a
        // time.
        recyclerView.addOnScrollListener(new Listeners.RecyclerViewQuickReturnScrollListener(appBottomContent));

        if(mainActivity.fab != null) {
            // The listener holds only a weak reference to this fragment.
            mainActivity.fab.setOnClickListener(new Listeners.FabOnClickListener(new WeakReference<>(this)));
            // The scale-in animation of the FAB starts 250 ms after each resume.
            new Handler(Looper.getMainLooper()).postDelayed(new FabAnimationRunnable(mainActivity.fab), 250);
        }
    }

    private void instantiateEndlessScroll() {
        // This cast relies on configureFeedFragment having installed a LinearLayoutManager when
        // none was set.
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        Listeners.FeedEndlessScroll feedEndlessScroll = new Listeners.FeedEndlessScroll(linearLayoutManager, this);
        recyclerView.addOnScrollListener(feedEndlessScroll);
    }

    /**
     * A new anonymous listener is set on every resume. Its private lock field therefore starts
     * again at false each time.
     */
    private void setClickListenersForAdapter() {
        adapter.setOnClickListener(new FeedAdapter.OnClickListener() {

            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder viewHolder, int pos) {}

            @Override
            public void onPersonClick(View view, RecyclerView.ViewHolder viewHolder, int pos) {
                final Feed feed = (Feed) adapter.getItem(pos);
                // TWITTER and FACEBOOK items open the author's profile URL. Every other type opens
                // PersonActivity for feed.getPersonID(), but not in anonymous mode.
                switch (FeedAdapter.ViewType.parseType(feed.getType())) {
                    case TWITTER:
                        handleSocialPersonClick(feed);
                    break;
                    case FACEBOOK:
                        handleSocialPersonClick(feed);
                    break;
                    default:
                        if (!companyTool.isAnonymous()) {
                            final Intent intent = new Intent(mainActivity, PersonActivity.class);
                            intent.putExtra("personID", feed.getPersonID());
                            mainActivity.startActivity(intent);
                            // Called right after startActivity, so the slide transition applies to
                            // the activity just launched.
                            GlobalContents.slideTransitionBegin(mainActivity);
                        }
                    break;
                }
            }

            @Override
            public void onPersonPictureClick(View view, RecyclerView.ViewHolder viewHolder, int pos) {
                // Anonymous mode also blocks the full-screen author photo. The URL comes from
                // FeedAdapter.handlePersonImage, the same helper the adapter uses.
                if (!companyTool.isAnonymous()) {
                    final Feed feed = (Feed) adapter.getItem(pos);
                    final Intent intent = new Intent(mainActivity, FullScreenSinglePhotoActivity.class);
                    intent.putExtra("photoUrl", FeedAdapter.handlePersonImage(feed));
                    intent.putExtra("display", true);
                    mainActivity.startActivity(intent);
                }
            }

            @Override
            public void onFeedOptionsClick(View view, RecyclerView.ViewHolder viewHolder, final int pos) {
                // Without a user there is no token for the delete call, so no menu is shown.
                if(user == null) { return; }
                FeedAdapter.ViewHolder holder = (FeedAdapter.ViewHolder) viewHolder;
                final Feed feed = (Feed) adapter.getItem(pos);

                // The popup is anchored to the tapped row's options button.
                PopupMenu popup = new PopupMenu(getActivity(), holder.buttonFeedOptions);
                popup.getMenuInflater().inflate(R.menu.menu_post, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        // Only action_remove is handled. Any other item still returns true, which
                        // marks the click as consumed.
                        switch (item.getItemId()) {
                            case R.id.action_remove:
                                AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                        .setTitle(R.string.popup_remove_post_title)
                                        .setMessage(R.string.popup_remove_post_message)
                                        .setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The progress dialog is dismissed first in the
                                                // callback, whatever the result.
                                                final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                                                progressDialog.setMessage(getActivity().getString(R.string.progress_please_wait));
                                                progressDialog.show();

                                                // feed and pos are captured when the menu was
                                                // opened. The removal below uses that same adapter
                                                // position.
                                                feed.delete(user.getTokenID(), new DefAPI(new Delegate() {
                                                    @Override
                                                    public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String errorMessage) {
                                                        progressDialog.dismiss();
                                                        if(hasInternet){
                                                            // Only HTTP 200 removes the post. It is taken out of
                                                            // the adapter data, then out of the local database
                                                            // so the next cached load does not bring it back.
                                                            // Finally the adapter is notified at pos, and
                                                            // following rows rebind their positions through the
                                                            // range change.
                                                            if(response.getStatusLine().getStatusCode() == 200){
                                                                adapter.remove(feed);
                                                                feed.removeFromBD(getActivity());
                                                                adapter.notifyItemRemoved(pos);
                                                                adapter.notifyItemRangeChanged(pos, adapter.getItemCount());
                                                            } else {
                                                                ToastHelper.make(R.string.toastNetworkError, getActivity());
                                                            }
                                                        } else {
                                                            ToastHelper.make(R.string.toastNetworkError, getActivity());
                                                        }
                                                    }

                                                    @Override
                                                    public Context getContext() {
                                                        return null;
                                                    }
                                                }));
                                            }
                                        })
                                        .setNegativeButton(R.string.buttonCancel, null)
                                        .create();
                                alertDialog.show();
                        }
                        return true;
                    }
                });
                popup.show();
            }

            @Override
            public void onPictureClick(View view, RecyclerView.ViewHolder viewHolder, int pos) {
                // The photo source depends on the view type. PHOTO items use getUrl(), while FEED
                // and all other types use getPicture().
                final Feed feed = (Feed) adapter.getItem(pos);
                Log.d("onPictureClick", "Clicked!");
                String picture;
                switch(FeedAdapter.ViewType.parseType(feed.getType())) {
                    case FEED:
                        picture = feed.getPicture();
                    break;
                    case PHOTO:
                        picture = feed.getUrl();
                    break;
                    default:
                        picture = feed.getPicture();
                    break;
                }

                // A non-empty video string opens the video player with that URI. The chosen
                // picture is then not used.
                if(feed.getVideo().equals("")) {
                    final Intent intent = new Intent(mainActivity, FullScreenSinglePhotoActivity.class);
                    intent.putExtra("photoUrl", picture);
                    mainActivity.startActivity(intent);
                } else {
                    final Intent intent = new Intent(mainActivity, FullScreenVideoActivity.class);
                    intent.putExtra("uri", feed.getVideo());
                    mainActivity.startActivity(intent);
                }
            }

            @Override
            public void onExternalLayoutClick(View view, RecyclerView.ViewHolder viewHolder, int pos) {
                final Feed feed = (Feed) adapter.getItem(pos);

                // The external URL is opened by whatever app handles ACTION_VIEW for it.
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(feed.getExternalUrl()));
                mainActivity.startActivity(intent);
            }

            @Override
            public void onButtonActionClick(View view, RecyclerView.ViewHolder viewHolder, int pos) {
                final Feed feed = (Feed) adapter.getItem(pos);
                // Only the types "feed" and "material" react. "feed" opens the action URL and logs
                // a conversion with the feed ID. "material" opens the material URL and logs a
                // download with the material ID. Both are logged only when an event is set, with
                // the current time in milliseconds.
                if(feed.getType().equals("feed")) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(feed.getActionUrl()));
                    mainActivity.startActivity(intent);
                    if(event != null) {
                        ((ToolbarActivity) mainActivity).tracking.track(new Tracking.Data(event.getEventID(), "action/feed/conversion", feed.getFeedID(), new Date().getTime()));
                    }
                }
                else if(feed.getType().equals("material")) {
                    final Intent intent=new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(feed.getUrl()));
                    mainActivity.startActivity(intent);
                    if(event != null) {
                        ((ToolbarActivity) mainActivity).tracking.track(new Tracking.Data(event.getEventID(), "action/material/download", feed.getMaterialID(), new Date().getTime()));
                    }
                }
            }

            @Override
            public void onLikeClick(View view, RecyclerView.ViewHolder viewHolder, int pos) {
                // Without a user there is no token, so the like is ignored and the row is left
                // unchanged.
                if(user == null) { return; }
                FeedAdapter.ViewHolder holder = (FeedAdapter.ViewHolder) viewHolder;
                final Feed feed = (Feed) adapter.getItem(pos);

                // DefAPI(null) sends the toggle with no callback. The row is updated right away,
                // without waiting for the server.
                feed.toggleLike(user.getTokenID(), new DefAPI(null));

                // isLiked() is read after toggleLike. The shown count is adjusted by one from its
                // current text, which must parse as an integer. Example: text "4" with isLiked()
                // true becomes "5", and with false becomes "3".
                if(feed.isLiked()) {
                    holder.like.setText(R.string.md_favorite);
                    holder.txtLikeCount.setText(String.valueOf(Integer.valueOf(holder.txtLikeCount.getText().toString()) + 1));
                } else {
                    holder.like.setText(R.string.md_favorite_outline);
                    holder.txtLikeCount.setText(String.valueOf(Integer.valueOf(holder.txtLikeCount.getText().toString()) - 1));
                }
            }

            // Blocks a second image share while the background task of the first one is still
            // running. It is cleared in onPostExecute.
            private boolean lock = false;

            @Override
            public void onShareClick(View view, RecyclerView.ViewHolder viewHolder, int pos) {
                final FeedAdapter.ViewHolder holder = (FeedAdapter.ViewHolder) viewHolder;

                final Feed feed = (Feed) adapter.getItem(pos);
                String text;

                // Items with a picture are shared as a JPEG image through a background task. Items
                // without one are shared as text to a filtered list of apps.
                if(!feed.getPicture().equals("")) {
                    if(lock) { return; } else { lock = true; }
                    // doInBackground loads and writes the image off the main thread and leaves the
                    // result in intent. onPostExecute runs on the main thread and opens the
                    // chooser only when intent is not null.
                    new AsyncTask<String, String, String>() {

                        private Intent intent;

                        @Override
                        protected String doInBackground(String... strings) {

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("image/jpeg");

                            // loadImageSync blocks, which is why it runs in doInBackground. A null
                            // bitmap sets intent to null, so no chooser opens.
                            Bitmap photoBmp = globalContents.getImageLoader().loadImageSync(feed.getPicture());
                            if (photoBmp == null) {
                                intent = null;
                            } else {
                                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                                // The bitmap is encoded as JPEG at quality 100 into memory first,
                                // then written to the file in one call.
                                photoBmp.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

                                // Every share writes to one fixed file on external storage and
                                // overwrites the last one. The URI below is built from that same
                                // file.
                                File f = new File(Environment.getExternalStorageDirectory() + File.separator + "temporary_file.jpg");
                                try {
                                    f.createNewFile();
                                    FileOutputStream fo = new FileOutputStream(f);
                                    try {
                                        fo.write(bytes.toByteArray());
                                    } finally {
                                        fo.close();
                                    }
                                    // EXTRA_STREAM is set only after the write and close succeed.
                                    // Any IOException clears intent instead.
                                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    intent = null;
                                }
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(String s) {
                            super.onPostExecute(s);
                            try {
                                if(intent != null) {
                                    // startActivity errors, such as no app accepting the share,
                                    // end up in the catch block and show a toast instead.
                                    mainActivity.startActivity(Intent.createChooser(intent, mainActivity.getString(R.string.action_share)));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                ToastHelper.make(R.string.toastNoAppToShare, mainActivity);
                            }
                            // Cleared whether or not startActivity threw, so later image shares can run.
                            lock = false;
                        }
                    }.execute();
                }
                else {
                    // The text starts with a hashtag of the event nickname, or of the app name
                    // when no event is set, then a space, then the external URL or, when that is
                    // empty, the post text. Example: nickname "expo", empty external URL and text
                    // "Hello" give "#expo Hello".
                    if (event != null) {
                        text = "#" + event.getNickname() + " ";
                    } else {
                        text = "#" + mainActivity.getString(R.string.app_name) + " ";
                    }
                    if(!feed.getExternalUrl().equals(""))
                        text += feed.getExternalUrl();
                    else
                        text += feed.getText();

                    List<Intent> targetedShareIntents = new ArrayList<>();
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/jpeg");
                    // Share targets are found by querying apps that take an image/jpeg
                    // ACTION_SEND. Each targeted intent built below is sent as text/plain, though.
                    List<ResolveInfo> resInfo = mainActivity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    int count = 0;
                    if (!resInfo.isEmpty()) {
                        // Only packages that match one of the three name checks get a targeted
                        // intent, with the same text, NEW_TASK flag and explicit package. All
                        // other packages are skipped.
                        for (ResolveInfo resolveInfo : resInfo) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            Intent targetedShareIntent = new Intent(Intent.ACTION_SEND);
                            targetedShareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            targetedShareIntent.setType("text/plain");
                            if (packageName.contains("facebook")) {
                                targetedShareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else if (packageName.startsWith("com.twitter.android")) {
                                targetedShareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else if (packageName.contains("whatsapp")) {
                                targetedShareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                continue;
                            }

                            targetedShareIntent.setPackage(packageName);
                            targetedShareIntents.add(targetedShareIntent);
                            count++;
                        }
                        // When no package matched, a toast is shown and the code falls through to
                        // the refresh at the end of the method.
                        if(count == 0) {
                            ToastHelper.make(R.string.toastNoAppToShare, mainActivity);
                        } else {
                            // The reload waits for the share's reply, so that it shows the server's count.
                            if(user != null) {
                            feed.share(user.getTokenID(), new DefAPI(new Delegate() {
                                @Override
                                public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String errorMessage) {
                                    refresh(true);
                                }

                                @Override
                                public Context getContext() {
                                    return null;
                                }
                            }));
                            }
                            // The first targeted intent becomes the chooser's main intent, and the
                            // rest go in EXTRA_INITIAL_INTENTS, so the chooser lists every matched
                            // app. count is at least 1 here, so remove(0) has an element.
                            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), mainActivity.getString(R.string.action_share));
                            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                            mainActivity.startActivity(chooserIntent);
                            // Returns early so the trailing refresh does not run. Any reload then
                            // comes only from the share callback, and only when a user is set.
                            return;
                        }
                    }
                }

                // Every other share click also forces a loud reload from offset 0, including while an
                // image share is still running.
                refresh(true);
            }

            @Override
            public void onLayoutViaSocialMediaClick(View view, RecyclerView.ViewHolder viewHolder, int pos) {
                final Feed feed = (Feed) adapter.getItem(pos);
                // The layout that shows which social network a post came from opens the same
                // profile URL as the author name.
                handleSocialPersonClick(feed);
            }

            // The profile URL is built by appending the post's username to the network's base URL.
            // View types other than TWITTER and FACEBOOK do nothing.
            private void handleSocialPersonClick(final Feed feed) {
                FeedAdapter.ViewType viewType = FeedAdapter.ViewType.parseType(feed.getType());
                if (viewType == FeedAdapter.ViewType.TWITTER) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + feed.getUsername()));
                    mainActivity.startActivity(intent);
                } else if (viewType == FeedAdapter.ViewType.FACEBOOK) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://facebook.com/" + feed.getUsername()));
                    mainActivity.startActivity(intent);
                }
            }
        });
    }

    /**
     * Reads cached posts on a background thread, newest first by date. With an event it returns
     * rows for that event or for company 536. Without one it returns only company 536's rows. Then
     * it hands the list to refreshFeed.
     */
    private void loadFeedFromBD() {
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                List<Feed> feedList = new ArrayList<>();
                try {
                    // Retries the DAO lookup that may have failed in configureFeedFragment.
                    if(feedDao == null) {
                        feedDao = ContentHelper.getDbHelper(getActivity()).getFeedDao();
                    }

                    if (event != null) {
                        feedList = feedDao
                                .queryBuilder()
                                .orderBy("date", false)
                                .where()
                                .eq("eventID", event.getEventID())
                                .or()
                                .eq("companyID", 536)
                                .query();
                    } else {
                        feedList = feedDao
                                .queryBuilder()
                                .orderBy("date", false)
                                .where()
                                .eq("companyID", 536)
                                .query();
                    }
                } catch(SQLException ignore) {
                    // On a query error feedList stays empty, so refreshFeed falls back to a loud
                    // network refresh.
                    ignore.printStackTrace();
                }
                // Called from the worker thread. Neither branch of refreshFeed touches views
                // directly.
                refreshFeed(feedList);
                return null;
            }
        }.execute();
    }

    /**
     * A non-empty cached list is posted as a FeedListEvent flagged fromBd, so onLoadFeed shows it
     * without saving it again or moving the paging state. An empty or null list starts a loud
     * network load instead.
     */
    private void refreshFeed(List<Feed> feedList) {
        if(feedList != null && feedList.size() > 0) {
            mBus.post(new FeedService.FeedListEvent(Response.success(feedList)).setFromBd(true));
        } else {
            refreshFeedOnMainThread(true);
        }
    }

    /**
     * Posts to the main looper because refresh changes views and can be reached from
     * loadFeedFromBD's worker thread.
     */
    private void refreshFeedOnMainThread(final boolean loud) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                refresh(loud);
            }
        });
    }

    /**
     * A loud refresh resets paging to offset 0 and shows the spinner before requesting. A quiet
     * one requests at the current offset with no spinner.
     */
    private void refresh(boolean loud) {
        if (loud) {
            this.flushLoadFeed();
            pullToRefreshLayout.setRefreshing(true);
        }
        requestFeedLoad();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The spinner is stopped here because subscriber methods will not run while the fragment
        // is unregistered, so no result will stop it.
        EventBus.getDefault().unregister(this);
        if(pullToRefreshLayout != null){
            pullToRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 1 is the FAB's FeedNewActivity. Any return reloads from the start, so
            // a new post shows on top.
            case 1: refresh(true); break;
        }
    }

    // This method zeroes the counter and offset variables responsible to load the feed.
    // After calling this, when you call requestFeedLoad() it will consider that you want to refresh (discard old data).
    private void flushLoadFeed() {
        counter = 0;
        offset = 0;
    }

    private void clearReferences() {
        if(recyclerView != null) {
            recyclerView.clearOnScrollListeners();
            if(recyclerView.getAdapter() != null)
                ((FeedAdapter) recyclerView.getAdapter()).setDataList(null);
            recyclerView.setAdapter(null);
        }
        if(mainActivity != null && mainActivity.fab != null)
            mainActivity.fab.setOnClickListener(null);
    }

    @Override
    public void onRefresh() {
        // The pull gesture always reloads from the start.
        refresh(true);
    }

    /**
     * Posts a load request for a page of 25 items starting at offset. The request is scoped to the
     * current event, or to company 536 with no event. onLoadFeed and onRefreshError subscribe to
     * the FeedService events that carry results.
     */
    public void requestFeedLoad() {
        if (event != null) {
            EventBus.getDefault().post(FeedService.LoadFeedListEvent.buildLoadFromEvent(user, event, 25, offset));
        } else {
            EventBus.getDefault().post(FeedService.LoadFeedListEvent.buildLoadFromCompany(user, 536, 25, offset));
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadFeed(FeedService.FeedListEvent event) {
        // Cleared first, so the endless-scroll listener can ask again even when this page turns
        // out empty.
        Listeners.FeedEndlessScroll.lock = false;
        if(event.response.body() == null || event.response.body().isEmpty()) {
            // An empty or null body is turned into a FeedErrorEvent flagged as empty content. This
            // fragment's onRefreshError then shows the placeholder if needed, without the
            // network-error snackbar.
            mBus.post((new FeedService.FeedErrorEvent(new Throwable())).setEmptyContent(true));
        } else {
            loadFeedListRecyclerView(event.response.body(), event.fromBd);
            if (!event.fromBd) {
                // Only network pages are saved. this.offset is read after loadFeedListRecyclerView
                // has updated it.
                EventBus.getDefault().post(new FeedService.FeedListSaveEvent(event.response, this.offset > 0, getActivity().getApplicationContext()));
            }
        }

        // Asks UpdateManager about the key "feed" with a 75000 ms (75 s) interval. When it returns
        // true a network refresh follows. It is loud only when this result was empty, otherwise it
        // quietly requests at the current offset.
        if(UpdateManager.shouldUpdate("feed", getActivity(), 75000l)){
            refreshFeedOnMainThread(event.response.body() == null || event.response.body().isEmpty());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshError(FeedService.FeedErrorEvent ev) {
        Listeners.FeedEndlessScroll.lock = false;
        if(adapter.getItemCount() == 0) {
            layoutNoContent.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        // Empty-content errors come from onLoadFeed and get no snackbar. Other errors show the
        // network-error message.
        if(!ev.isEmptyContent()) {
            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
        }
        pullToRefreshLayout.setRefreshing(false);
    }

    public void loadFeedListRecyclerView(List<Feed> feedList, boolean fromBd) {
        // Inside EventActivity the result is used only while the feed tab is current. Otherwise it
        // is dropped and offset and counter stay the same.
        if(!(mainActivity instanceof EventActivity) || ((EventActivity) mainActivity).currentFragmentType == EventActivity.Type.FEED) {
            if (feedList != null) {
                // Sorted newest first: comparing dates and negating the result reverses the order.
                // Example: dates 100, 300, 200 become 300, 200, 100.
                Collections.sort(feedList, new Comparator<Feed>() {
                    @Override
                    public int compare(Feed lhs, Feed rhs) {

                        return Long.valueOf(lhs.getDate()).compareTo(Long.valueOf(rhs.getDate())) * -1;
                    }
                });
            }

            // The first page and any cached list replace the adapter's data. Later network pages
            // are appended.
            if (offset == 0 || fromBd) {
                // The placeholder shows only when both the new list and the current adapter are
                // empty.
                if(feedList.size() == 0 && adapter.getItemCount() == 0) {
                    layoutNoContent.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    layoutNoContent.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }
                adapter.setDataList(feedList);
            } else {
                adapter.addToDataList(feedList);
            }
            pullToRefreshLayout.setRefreshing(false);

            List<Feed> tempList = new ArrayList<>();
            // Only items of the current event count toward the next offset. Items of the company
            // scope returned with them are left out.
            if(this.event != null) {
                for (int i = 0; i < feedList.size(); i++) {
                    final Feed feed = feedList.get(i);
                    if(feed.getEventID() == this.event.getEventID()) {
                        tempList.add(feed);
                    }
                }
            } else {
                tempList.addAll(feedList);
            }
            // Next page offset. A network page counts only items whose eventID matches the current
            // event, plus 25 for each earlier network page. Example: the third page (counter 2)
            // returning 18 matching items gives 18 + 2*25 = 68. With no current event every item
            // of a network page counts. A database load leaves offset and counter as they are.
            if (!fromBd) {
                offset = tempList.size() + (counter * 25); // 25 is the limit number
                // counter grows on every network page and is reset only by flushLoadFeed(), so a
                // loud refresh must flush before requesting or the offset keeps growing.
                counter++;
            }
        }
    }

    /**
     * Read by FeedEndlessScroll to decide when to ask for the next page.
     */
    public int getOffset() {
        return offset;
    }

    /**
     * The listeners are static classes that hold the fragment and views through weak references,
     * so a view or FAB keeping them does not keep the fragment alive.
     */
    private static class Listeners {

        private static class FeedEndlessScroll extends EndlessRecyclerOnScrollListener {

            public static boolean lock = false;
            WeakReference<FeedFragment> feedFragmentWeakReference;

            public FeedEndlessScroll(LinearLayoutManager linearLayoutManager, FeedFragment feedFragment) {
                super(linearLayoutManager);
                feedFragmentWeakReference = new WeakReference<>(feedFragment);
            }

            @Override
            public void onLoadMore(int current_page, int totalItemCount) {
                if(feedFragmentWeakReference.get() != null) {
                    FeedFragment feedFragment = feedFragmentWeakReference.get();
                    // More is requested only once the list holds more than 80% of the current
                    // offset, and only while lock is clear. Example: offset 50 needs more than 40
                    // items. lock is static, so it is shared by every instance of this listener,
                    // and it is cleared when the fragment receives a load result or error.
                    if (totalItemCount > calcLoadMore(feedFragment) && !lock) {
                        // The spinner is shown, the page is requested, and then lock is set.
                        // onLoadFeed or onRefreshError clears it again.
                        feedFragment.pullToRefreshLayout.setRefreshing(true);
                        feedFragment.requestFeedLoad();
                        lock = true;
                    }
                }
            }

            /**
             * Truncates 80% of the offset to an int. Example: offset 68 gives 54.4, truncated to
             * 54, so more than 54 items are needed.
             */
            private int calcLoadMore(FeedFragment feedFragment) {
                return (int) (feedFragment.getOffset() * .8);
            }
        }

        /**
         * Hides the activity's bottom bar when a fling moves down the list and shows it again when
         * a fling moves up.
         */
        private static class RecyclerViewQuickReturnScrollListener extends RecyclerView.OnScrollListener {
            private WeakReference<ViewGroup> appBottomContentWeakReference;
            /**
             * dYAcumulator is the running sum of dy, and lastDy is that sum before the current
             * event. Comparing them gives the direction of the latest scroll step.
             */
            int dYAcumulator, lastDy, recyclerViewState;
            boolean hided;
            ObjectAnimator slideOut, slideIn;

            public RecyclerViewQuickReturnScrollListener(ViewGroup appBottomContent) {
                this.appBottomContentWeakReference = new WeakReference<>(appBottomContent);
                this.dYAcumulator = 0;
                this.lastDy = 0;
                this.recyclerViewState = RecyclerView.SCROLL_STATE_IDLE;
                this.hided = false;
                this.slideOut = null;
                this.slideIn = null;
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // The state is kept so onScrolled can act only during SCROLL_STATE_SETTLING, the
                // fling after the finger lifts, and not while dragging.
                recyclerViewState = newState;
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if(appBottomContentWeakReference.get() != null) {
                    ViewGroup appBottomContent = appBottomContentWeakReference.get();
                    dYAcumulator += dy;

                    // A zero dy with the bar still pushed down, as RecyclerView reports after a
                    // layout change, slides the bar back in with a new animator based on its
                    // bottom.
                    if(dy == 0 && appBottomContent.getTranslationY() > 0) {
                        AnimationUtil.getSlideInAnimator(appBottomContent, appBottomContent.getBottom()).start();
                    }

                    if(recyclerViewState == RecyclerView.SCROLL_STATE_SETTLING) {

                        // hided keeps the same animation from restarting on every scroll event.
                        // Each animator is created once and reused. The opposite animator is
                        // cancelled first so the two do not run at once.
                        if(dYAcumulator > lastDy && !hided) {
                            if(slideOut == null) {
                                slideOut = AnimationUtil.getSlideOutAnimator(appBottomContent);
                            }

                            if(slideIn != null && slideIn.isRunning()) {
                                slideIn.cancel();
                            }

                            hided = true;
                            slideOut.start();
                        } else if(dYAcumulator < lastDy && hided) {
                            if(slideIn == null) {
                                slideIn = AnimationUtil.getSlideInAnimator(appBottomContent);
                            }

                            if(slideOut != null && slideOut.isRunning()) {
                                slideOut.cancel();
                            }

                            hided = false;
                            slideIn.start();
                        }
                    }
                    // Stored on every event, so the next comparison uses the latest sum.
                    lastDy = dYAcumulator;
                }
            }
        }

        private static class FabOnClickListener implements View.OnClickListener {
            private WeakReference<FeedFragment> feedFragmentWeakReference;

            private FabOnClickListener(WeakReference<FeedFragment> feedFragmentWeakReference) {
                this.feedFragmentWeakReference = feedFragmentWeakReference;
            }

            @Override
            public void onClick(View v) {
                // startActivityForResult is issued on the fragment, so the result reaches its
                // onActivityResult with request code 1.
                if(v.getContext() instanceof Activity && feedFragmentWeakReference.get() != null) {
                    Activity activity = (Activity) v.getContext();
                    Intent intent = new Intent(activity, FeedNewActivity.class);
                    feedFragmentWeakReference.get().startActivityForResult(intent, 1);
                    // Called after startActivityForResult so the custom transition applies to the
                    // FeedNewActivity launch.
                    activity.overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
                }
            }
        }
    }

    /**
     * Scales the FAB in after the 250 ms delay posted in configureFeedFragment. It holds the FAB
     * weakly, so a FAB released during the delay is skipped.
     */
    private static class FabAnimationRunnable implements Runnable {
        private WeakReference<FloatingActionButton> fabWeakReference;

        private FabAnimationRunnable(FloatingActionButton fab) {
            fabWeakReference = new WeakReference<>(fab);
        }

        @Override
        public void run() {
            if(fabWeakReference.get() != null) {
                final ObjectAnimator scaleInAnimator = AnimationUtil.getScaleInAnimator(fabWeakReference.get());
                scaleInAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // The FAB is made visible only when the scale animation starts, so it
                        // appears as it begins to grow.
                        fabWeakReference.get().setVisibility(View.VISIBLE);
                        scaleInAnimator.addListener(null);
                        // All listeners are removed after the first start, so the animator does
                        // not keep this callback.
                        scaleInAnimator.removeAllListeners();
                        scaleInAnimator.removeAllUpdateListeners();
                    }
                });
                scaleInAnimator.start();
            }
        }
    }
}
