/*
 * Shows one speaker's profile, first from the local database and then refreshed through a service
 * reached over the event bus. onCreateView reads the speaker row for the stored ID. onViewCreated
 * fills the header through draw, wires the lecture list and schedules a first refresh. onRefresh
 * posts a load request, and the reply comes back to onLoadSpeaker on the main thread, which
 * replaces the speaker, stores it, rebuilds the lecture list and redraws. Replies are received
 * only while the fragment is resumed, because it registers with the bus in onResume and
 * unregisters in onPause.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.FullScreenSinglePhotoActivity;
import com.dalmeria.inevent.LectureActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.SpeakerLecturesAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Speaker;
import com.dalmeria.inevent.helper.InitialsDrawer;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.SpeakerService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressLint("DefaultLocale")
public class SpeakerFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private View rootView = null;
    /**
     * Filled from the arguments bundle or from saved state; both reads fall back to -1 when the
     * key is absent.
     */
    private int speakerID;
    private ToolbarActivity mainActivity = null;
    private Dao<Speaker, Integer> speakerDao;
    /**
     * The speaker on screen, replaced by every successful reply; the click listeners built in draw
     * read this field when clicked, so they always use the newest data.
     */
    private Speaker speaker;
    /**
     * The app's own refresh layout type, held under the same simple name as the support-library
     * listener interface this fragment implements.
     */
    private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;
    private GlobalContents globalContents;
    private DatabaseHelper dh;
    private SpeakerLecturesAdapter adapter;
    private ListView lecturesListView;
    private View layoutNoLectures;
    private Dao<Lecture, Integer> lectureDao;

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Caching the ID here makes it available before onCreateView runs, with -1 if the caller
        // left it out.
        speakerID = args.getInt("speakerID", -1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written back so a recreated fragment can read the same ID in onCreateView.
        outState.putInt("speakerID", speakerID);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu is never called and the refresh action would not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any reply posted while the fragment is paused is not delivered here, so the spinner can
        // stay on until the next refresh.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On recreation the saved ID replaces whatever setArguments stored.
        if (savedInstanceState != null) {
            speakerID = savedInstanceState.getInt("speakerID", -1);
        }
        dh = ContentHelper.getDbHelper(getActivity());
        try {
            speakerDao = dh.getSpeakerDao();
            lectureDao = dh.getLectureDao();
            // Read synchronously so the toolbar title and draw have data before any network reply
            // arrives.
            speaker = speakerDao.queryForId(speakerID);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        globalContents = GlobalContents.getGlobalContents(getActivity());
        // The cast requires the host activity to be a ToolbarActivity; it is also the context used
        // for later navigation.
        mainActivity = (ToolbarActivity) getActivity();
        mainActivity.getSupportActionBar().setTitle(speaker.getName());
        rootView = inflater.inflate(R.layout.fragment_speaker, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // draw only touches header views, so it can run before the refresh layout and list below
        // are looked up.
        draw();
        mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
        mPullToRefreshLayout.setOnRefreshListener(this);
        GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);
        layoutNoLectures = rootView.findViewById(R.id.layoutNoLectures);
        lecturesListView = (ListView) rootView.findViewById(R.id.lecturesListView);
        adapter = new SpeakerLecturesAdapter(getActivity());
        lecturesListView.setAdapter(adapter);
        lecturesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items are the Lecture objects handed to updateDataSet in onLoadSpeaker; the
                // lecture's activity ID is passed on as the lectureID extra.
                Lecture lecture = (Lecture) adapter.getItem(position);
                Intent intent = new Intent(mainActivity, LectureActivity.class);
                intent.putExtra("lectureID", lecture.getActivityID());
                mainActivity.startActivity(intent);
                GlobalContents.slideTransitionBegin(mainActivity);
            }
        });
        // Runs the first refresh 250 ms later on the main thread; by then mPullToRefreshLayout,
        // which onRefresh uses, has been assigned above.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onRefresh();
            }
        }, 250);
    }

    /**
     * Fills the header from the current speaker, hiding each part whose value is an empty string;
     * called once on view creation and again after each successful load.
     */
    public void draw() {
        TextView speakerName = (TextView) rootView.findViewById(R.id.textName);
        ImageView speakerPicture = (ImageView) rootView.findViewById(R.id.imagePicture);
        TextView speakerHeadline = (TextView) rootView.findViewById(R.id.textHeadline);
        TextView speakerEmail = (TextView) rootView.findViewById(R.id.textEmail);
        TextView speakerDescription = (TextView) rootView.findViewById(R.id.textDescription);
        View layoutSocialNetwork = rootView.findViewById(R.id.layoutSocialNetwork);
        View layoutDescription = rootView.findViewById(R.id.layoutDescription);

        final View facebookProfile = rootView.findViewById(R.id.facebookProfile);
        View linkedInProfile = rootView.findViewById(R.id.linkedInProfile);
        View twitterProfile = rootView.findViewById(R.id.twitterProfile);
        TextView facebookIdText = (TextView) rootView.findViewById(R.id.facebookID);
        TextView linkedInIdText = (TextView) rootView.findViewById(R.id.linkedInID);
        TextView twitterIdText = (TextView) rootView.findViewById(R.id.twitterID);
        View layoutActivities = rootView.findViewById(R.id.layoutActivities);

        if (!speaker.getFacebook().equals("")) {
            facebookProfile.setVisibility(View.VISIBLE);
            facebookProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent;
                    try {
                        // getPackageInfo throws when the app is not installed, so the catch branch
                        // falls back to the web profile page with the same ID.
                        mainActivity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/" + speaker.getFacebook()));
                    } catch (Exception e) {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://facebook.com/profile.php?id=" + speaker.getFacebook()));
                    }
                    startActivity(intent);
                }
            });
        } else {
            facebookProfile.setVisibility(View.GONE);
        }

        if (!speaker.getLinkedIn().equals("")) {
            linkedInProfile.setVisibility(View.VISIBLE);
            linkedInProfile.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // A full profile URL is reduced to its last path segment
                    String linkedInID;
                    // For a value such as a profile URL ending in "/in/some-id", the ID becomes
                    // "some-id"; a bare "some-id" is used as it is.
                    if (speaker.getLinkedIn().contains("http") || speaker.getLinkedIn().contains("linkedin.com")) {
                        linkedInID = speaker.getLinkedIn().substring(speaker.getLinkedIn().lastIndexOf('/')+1);
                    } else {
                        linkedInID = speaker.getLinkedIn();
                    }
                    String pkg = "com.linkedin.android";
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.linkedin.com/in/" + linkedInID ));
                    // The same web URL is built either way; setting the package only routes it to
                    // the installed app, otherwise any handler such as a browser opens it.
                    if (GlobalContents.isPackageInstalled(pkg, getActivity())) {
                        intent.setPackage(pkg);
                    }
                    startActivity(intent);
                }
            });
        } else {
            linkedInProfile.setVisibility(View.GONE);
        }

        if (!speaker.getTwitter().equals("")) {
            twitterProfile.setVisibility(View.VISIBLE);
            twitterProfile.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent;
                    try {
                        // Same probe as for Facebook: a missing app throws and leads to the web
                        // URL, and only the app branch adds the new-task flag.
                        mainActivity.getPackageManager().getPackageInfo("com.twitter.android", 0);
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=" + speaker.getTwitter()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } catch (Exception e) {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + speaker.getTwitter()));
                    }
                    startActivity(intent);
                }
            });
        } else {
            twitterProfile.setVisibility(View.GONE);
        }

        // The whole section is hidden only when all three handles are empty; otherwise just the
        // empty ones were hidden above.
        if (speaker.getFacebook().equals("") && speaker.getLinkedIn().equals("") && speaker.getTwitter().equals("")) {
            layoutSocialNetwork.setVisibility(View.GONE);
        } else {
            layoutSocialNetwork.setVisibility(View.VISIBLE);
        }

        speakerName.setText(speaker.getName());
        speakerEmail.setText(speaker.getEmail());
        if (speaker.getEmail().equals("")) {
            speakerEmail.setVisibility(View.GONE);
        } else {
            speakerEmail.setVisibility(View.VISIBLE);
        }
        // With an image, the picture opens full screen on click; without one, a bitmap drawn from
        // the name is shown and no click listener is set.
        if (!speaker.getImage().equals("")) {
            globalContents.getImageLoader(speaker.getImage(), speakerPicture);
            speakerPicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mainActivity, FullScreenSinglePhotoActivity.class);
                    intent.putExtra("photoUrl", speaker.getImage());
                    intent.putExtra("display", true);
                    mainActivity.startActivity(intent);
                }
            });
        } else {
            speakerPicture.setImageBitmap(InitialsDrawer.draw(getActivity(), speaker.getName()));
        }
        speakerHeadline.setText(speaker.getHeadline());
        speakerDescription.setText(speaker.getDescription());
        if (speaker.getDescription().equals("")) {
            layoutDescription.setVisibility(View.GONE);
        } else {
            layoutDescription.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items already in the menu so only the refresh action inflated below is shown.
        if (menu.hasVisibleItems()) {
            menu.clear();
        }
        inflater.inflate(R.menu.refresh, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_refresh:
                onRefresh();
                break;
        }
        // Returns true for every item, so any selection reaching this fragment counts as handled.
        return true;
    }

    @Override
    public void onRefresh() {
        // Both the swipe gesture and the menu action come here, and the spinner stays on until
        // onLoadSpeaker turns it off; the request carries the user's token and the current
        // speaker.
        mPullToRefreshLayout.setRefreshing(true);
        EventBus.getDefault().post(new SpeakerService.LoadSpeakerEvent(globalContents.getAuthenticatedUser().getTokenID(), speaker));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadSpeaker(SpeakerService.SpeakerEvent ev) {
        // A failed request (no response) or a null body counts as a network error: the snackbar
        // is shown and the speaker and list keep their previous contents.
        if (ev.response != null && ev.response.body() != null) {
            speaker = ev.response.body();
            speaker.saveToBD(mainActivity);
            // The activities string holds a JSON array of objects with an integer activityID; for
            // example, an array with one object whose activityID is 12 leads to a query for
            // lecture 12.
            JsonElement jel = new JsonParser().parse(speaker.getActivities());
            JsonArray activities = jel.getAsJsonArray();
            // With no activities the placeholder is shown and the list hidden, and the adapter
            // keeps its old items.
            if (activities.size() == 0) {
                layoutNoLectures.setVisibility(View.VISIBLE);
                lecturesListView.setVisibility(View.GONE);
            } else {
                layoutNoLectures.setVisibility(View.GONE);
                lecturesListView.setVisibility(View.VISIBLE);
                List<Lecture> lectureList = new ArrayList<Lecture>();
                for (int i = 0; i < activities.size() ; i++) {
                    try {
                        Lecture lecture = lectureDao.queryForId(activities.get(i).getAsJsonObject().get("activityID").getAsInt());
                        if (lecture == null) {
                            continue;
                        }
                        speaker.bindLecture(lecture, mainActivity);
                        lectureList.add(lecture);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                adapter.updateDataSet(lectureList);
            }
            // Redraws the header so it shows the values just received.
            draw();
        } else {
            SnackbarHelper.make(rootView, R.string.snackbar_text_network_error);
        }
        // Checked because this handler has no other guard on the refresh layout being assigned.
        if (mPullToRefreshLayout != null) {
            mPullToRefreshLayout.setRefreshing(false);
        }
    }
}
