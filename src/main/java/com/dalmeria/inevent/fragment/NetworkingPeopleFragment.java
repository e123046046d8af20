/*
 * Shows the people of the current event in pages of 25, taken from the local database first and
 * from the server as the user scrolls or refreshes. On resume with nothing cached, a background
 * task reads the stored people, keeps the first page, and then attaches an endless-scroll
 * listener. onViewCreated may schedule a refresh 250 ms later if fewer than a full page is cached
 * and UpdateManager allows it. Refresh and load-more post LoadPeopleListEvent with PAGE_SIZE,
 * offset * PAGE_SIZE and CLASS_ID. onPeopleList replaces the list for page 0 and appends
 * otherwise. apiLock blocks new requests while one is pending and is cleared when a reply or a
 * PersonErrorEvent arrives. offset counts pages, and offline load-more falls back to slicing the
 * stored list.
 */
package com.dalmeria.inevent.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.PersonActivity;
import com.dalmeria.inevent.ProfileActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.NetworkingPeopleAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.helper.EndlessRecyclerViewScrollListener;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.view.DividerItemDecoration;

import java.sql.SQLException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NetworkingPeopleFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Page length; pages start at items 0, 25, 50, and so on.
     */
    private static final int PAGE_SIZE = 25;
    /**
     * Matched against ev.source so this tab ignores replies requested by the favorites tab (3).
     */
    public static final int CLASS_ID = 2;

    private EventActivity mainActivity;
    private GlobalContents globalContents;
    private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;
    private NetworkingPeopleAdapter adapter;
    private RecyclerView peopleRecyclerView;
    private LinearLayoutManager layoutManager;
    private Event event;
    private Person user;
    private DatabaseHelper dh;
    /**
     * A page index, not an item count: the server skip is offset * PAGE_SIZE, so offset 2 starts
     * at item 50.
     */
    private int offset = 0;
    /**
     * True from when a request is posted until a reply or error handler clears it.
     */
    private boolean apiLock = false;

    /**
     * After a load-more this holds only the latest page or slice, not everything the adapter
     * shows.
     */
    private List<Person> personList = null;

    public void setTagFilter(List<Tag> tagFilter) {
        if (adapter != null) {
            adapter.setTagFilter(tagFilter, mainActivity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.globalContents = GlobalContents.getGlobalContents(this.getActivity());
        this.dh = ContentHelper.getDbHelper(getActivity());

        this.event = globalContents.getCurrentEvent();
        this.user = globalContents.getAuthenticatedUser();
        this.mainActivity = (EventActivity) this.getActivity();
    };

    @Override
    public void onResume() {
        super.onResume();

        // Paired with the unregister in onPause, so the bus handlers run only while resumed.
        EventBusHelper.register(EventBus.getDefault(), this);

        if (personList == null || personList.size() == 0 ) {
            new AsyncTask<String, String, String>() {
                @Override
                protected String doInBackground(String... params) {
                    try {
                        event.populatePeople(dh);
                    } catch (SQLException e) {
                        // On failure only the trace is printed, and whatever event.getPeople
                        // returns is still used below.
                        e.printStackTrace();
                    }
                    personList = event.getPeople();
                    // Truncates to the first page; for example, 60 stored people gives 25 shown,
                    // matching offset 0, so the next load-more asks for items 25 to 49.
                    if (personList.size() > PAGE_SIZE) {
                        personList = personList.subList(0, PAGE_SIZE);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);

                    if (adapter != null) {
                        adapter.setDataList(personList);
                        // Endless scroll is attached only after the first page is in the adapter.
                        setupEndlessScroll();
                    }
                }
            }.execute();
        }
        else {
            if ( adapter != null) {
                // The cached list was already set on the adapter in onViewCreated; only the scroll
                // listener is attached again.
                setupEndlessScroll();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), this);

        if ( mPullToRefreshLayout != null ) {
            mPullToRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_networking_people, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        peopleRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) view.findViewById(R.id.pullToRefreshLayout);
        mPullToRefreshLayout.setOnRefreshListener(this);
        mPullToRefreshLayout.setScrollView(peopleRecyclerView);

        GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);

        adapter = new NetworkingPeopleAdapter(mainActivity);

        layoutManager = new LinearLayoutManager(peopleRecyclerView.getContext());

        peopleRecyclerView.addItemDecoration(new com.dalmeria.view.DividerItemDecoration(mainActivity, LinearLayoutManager.VERTICAL, R.drawable.divider));
        peopleRecyclerView.setItemAnimator(new DefaultItemAnimator());
        peopleRecyclerView.setLayoutManager(layoutManager);
        peopleRecyclerView.setAdapter(adapter);

        if ( personList != null ) {
            adapter.setDataList(personList);
        }

        // An automatic refresh is considered only when less than a full page is cached, and
        // UpdateManager decides per key.
        if ( personList == null || personList.size() < PAGE_SIZE) {
            boolean shouldUpdate = UpdateManager.shouldUpdate(
                    "networking/people", mainActivity);

            if (shouldUpdate) {
                // refresh shortly after the view has been set up
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onRefresh();
                    }
                }, 250);
            }
        }

        adapter.setOnClickListener(new BaseRecyclerAdapter.OnClickListener<NetworkingPeopleAdapter.ViewHolder>() {
            @Override
            public void onItemClick(View view, NetworkingPeopleAdapter.ViewHolder viewHolder) {
                Person person = viewHolder.data;
                final int meID = globalContents.getAuthenticatedUser().getPersonID();

                // Other people open PersonActivity with their id and are stored as current;
                // tapping yourself opens ProfileActivity.
                if (person.getPersonID() != meID) {
                    globalContents.setCurrentPerson(person);
                    Intent intent = new Intent(mainActivity, PersonActivity.class);
                    intent.putExtra("personID", person.getPersonID());
                    mainActivity.startActivity(intent);
                    GlobalContents.slideTransitionBegin(mainActivity);
                } else {
                    Intent intent = new Intent(getActivity(), ProfileActivity.class);
                    getActivity().startActivity(intent);
                    GlobalContents.slideTransitionBegin(getActivity());
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        if (apiLock) {
            // While a request is pending, a swipe only dismisses the spinner it started.
            mPullToRefreshLayout.setRefreshing(false);
        } else {
            // A refresh always restarts at page 0, so the reply replaces the list instead of
            // appending to it.
            offset = 0;
            apiLock = true;

            EventBus.getDefault().post(
                    new PersonService.LoadPeopleListEvent(user, event, null, PAGE_SIZE, offset * PAGE_SIZE, CLASS_ID));
        }
    }

    @Subscribe(threadMode=ThreadMode.MAIN)
    public void onPeopleList(PersonService.PeopleListEvent ev) {
        if (ev.source == CLASS_ID) {
            if (ev.response.body() == null) {
                // With no body, page 0 shows an error and later pages try the stored list.
                continueLoadWithoutConnection();
            } else {
                personList = ev.response.body();

                // Page 0 replaces the data; later pages are appended and announced as a range, for
                // example with oldSize 25 and 25 new items, positions 25 to 49.
                if (offset == 0) adapter.setDataList(personList);
                else {
                    int oldSize = adapter.getItemCount();

                    adapter.appendToDataList(personList);
                    adapter.notifyItemRangeInserted(oldSize, personList.size());
                }

                // Each received page is posted for saving.
                EventBus.getDefault().post(
                        new PersonService.PeopleListSaveEvent(ev.response.body(), user, event, getActivity().getApplicationContext()));
            }
            // Both outcomes stop the spinner and release the lock so further loads can run.
            mPullToRefreshLayout.setRefreshing(false);
            apiLock = false;
        }
    }

    @Subscribe(threadMode=ThreadMode.MAIN)
    public void onPersonErrorEvent(PersonService.PersonErrorEvent ev) {
        // Error events are not filtered by source, so any PersonErrorEvent runs the fallback and
        // clears the lock here.
        continueLoadWithoutConnection();
        mPullToRefreshLayout.setRefreshing(false);
        apiLock = false;
    }

    public void continueLoadWithoutConnection() {
        // For a first-page load there is nothing to fall back to beyond what is shown, so only the
        // error snackbar appears.
        if (offset == 0) {
            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
        } else {
            // load more was called and an network error occurred
            // retry loading database
            personList = event.getPeople();
            // Falls back to the matching slice of stored people; page 1 needs at least 50 stored
            // to take items 25 to 49.
            if ( personList != null && personList.size() >= (offset + 1) * PAGE_SIZE) {
                // For example, offset 2 needs at least 75 stored people and takes items 50 to 74.
                personList = personList.subList(offset * PAGE_SIZE, (offset + 1) * PAGE_SIZE);

                int oldSize = adapter.getItemCount();
                adapter.appendToDataList(personList);
                adapter.notifyItemRangeInserted(oldSize, personList.size());
            } else {
                SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
            }
        }
    }

    public void setupEndlessScroll() {
        if ( peopleRecyclerView != null ) {

            // Existing listeners are removed first so repeated onResume calls do not stack several
            // load-more triggers.
            peopleRecyclerView.clearOnScrollListeners();
            peopleRecyclerView.addOnScrollListener(
                    new EndlessRecyclerViewScrollListener(layoutManager) {
                        @Override
                        public void onLoadMore(int page, int totalItemsCount) {
                            // A load is requested only when the item count is a whole number of
                            // pages; 50 items asks for more, while 37 means the last page was
                            // short and the list is complete.
                            int modulus = totalItemsCount % PAGE_SIZE;

                            if (modulus == 0 && !apiLock && mPullToRefreshLayout != null) {
                                EventBus.getDefault().post(
                                        new PersonService.LoadPeopleListEvent(
                                                user, event, null, PAGE_SIZE, ++offset * PAGE_SIZE, CLASS_ID));

                                apiLock = true;
                                // The lock and spinner stay set until onPeopleList or
                                // onPersonErrorEvent clears them.
                                mPullToRefreshLayout.setRefreshing(true);
                            }
                        }
                    });
        }
    }
}
