/*
 * Shows the people the user has starred for the current event, loaded first from the local
 * database and later from the server on pull-to-refresh. On resume with nothing cached, a
 * background task selects favorite Person rows that are linked to the current event through
 * PersonEvent, sorted by name, and hands them to the adapter. Refresh sends a load request over
 * EventBus tagged with CLASS_ID. onPeopleList receives the reply on the main thread, keeps only
 * the favorites, shows them and posts the full response for saving. personList is shared by the
 * background task, view setup, the star handler and the bus handler. The empty-state layout is
 * toggled from its size at each of those points.
 */
package com.dalmeria.inevent.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.dalmeria.inevent.adapter.NetworkingFavoriteAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.PersonEvent;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.view.DividerItemDecoration;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NetworkingFavoriteFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Tag put on load requests and compared with ev.source in onPeopleList, so replies meant for
     * the people tab (which uses 2) are ignored here.
     */
    public static final int CLASS_ID = 3;
    private EventActivity mainActivity;
    private GlobalContents globalContents;
    private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;
    private NetworkingFavoriteAdapter adapter;
    private RecyclerView peopleRecyclerView;
    private View layoutNoFavorite;
    private Event event;
    private Person user;
    private DatabaseHelper dh;
    private Dao<PersonEvent, Integer> personEventDao;
    private Dao<Person, Integer> personDao;
    /**
     * Cached favorites: null until the first load, and kept across view recreation so onResume and
     * onViewCreated can reuse it without a new query.
     */
    private List<Person> personList;

    public void setTagFilter(List<Tag> tagFilter) {
        // The adapter exists only after onViewCreated, so a filter set before that is dropped.
        if (adapter != null) {
            adapter.setTagFilter(tagFilter, mainActivity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        globalContents = GlobalContents.getGlobalContents(this.getActivity());
        this.dh = ContentHelper.getDbHelper(getActivity());

        this.event = globalContents.getCurrentEvent();
        this.user = globalContents.getAuthenticatedUser();
        // The cast requires the host to be an EventActivity; a different host throws
        // ClassCastException here.
        this.mainActivity = (EventActivity) this.getActivity();

        // pega os Dao a partir do helper do banco de dados
        try {
            personEventDao = dh.getPersonEventDao();
            personDao = dh.getPersonDao();
        } catch (SQLException e) {
            // On failure only the trace is printed and the DAO fields stay null.
            e.printStackTrace();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed and unregistered in onPause, so onPeopleList runs only in
        // that window.
        EventBus.getDefault().register(this);
        // The database is queried only when nothing is cached; a non-empty list from an earlier
        // load or refresh is reused as is.
        if (personList == null || personList.size() == 0) {
            new AsyncTask<String, String, String>() {
                @Override
                protected String doInBackground(String... params) {
                    try {
                        QueryBuilder<PersonEvent, Integer> personEventQb = personEventDao.queryBuilder();
                        // Limits the joined PersonEvent rows to the current event, so people from
                        // other events drop out of the join.
                        personEventQb.where()
                                .eq("event_id", event.getEventID());

                        QueryBuilder<Person, Integer> personQb = personDao.queryBuilder();

                        Where<Person, Integer> where = personQb.where();
                        where.eq("favorite", true);

                        personQb.orderBy("name", true);

                        // Joins the two builders so that only people with a PersonEvent row
                        // matching the filter above come back.
                        personQb.join(personEventQb);

                        PreparedQuery<Person> favoritePeopleQuery = personQb.prepare();

                        // Assigned on the background thread and read in onPostExecute on the main
                        // thread.
                        personList = personDao.query(favoritePeopleQuery);

                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);

                    // If the view is not built yet, the list is applied later by onViewCreated
                    // from personList.
                    if (adapter != null) {
                        adapter.setDataList(personList);
                        if (personList != null && personList.size() > 0) {
                            layoutNoFavorite.setVisibility(View.GONE);
                        } else {
                            layoutNoFavorite.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }.execute();
        } else {
            //The view may already be created when coming back to this tab, so we retrieve
            //the local version of the people list.

            if (adapter != null) {
                adapter.setDataList(personList);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);

        // Clears any spinner left running by a refresh that had not been answered when the
        // fragment paused.
        if (mPullToRefreshLayout != null) {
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

        layoutNoFavorite = view.findViewById(R.id.layoutNoFavorite);

        peopleRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) view.findViewById(R.id.pullToRefreshLayout);
        mPullToRefreshLayout.setOnRefreshListener(this);
        mPullToRefreshLayout.setScrollView(peopleRecyclerView);

        GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);

        // A new adapter is made each time the view is created, so the cached list has to be set on
        // it again below.
        adapter = new NetworkingFavoriteAdapter(mainActivity);

        LinearLayoutManager layoutManager = new LinearLayoutManager(peopleRecyclerView.getContext());

        peopleRecyclerView.addItemDecoration(new DividerItemDecoration(mainActivity, LinearLayoutManager.VERTICAL, R.drawable.divider));
        peopleRecyclerView.setItemAnimator(new DefaultItemAnimator());
        peopleRecyclerView.setLayoutManager(layoutManager);
        peopleRecyclerView.setAdapter(adapter);

        View actionAddFavorite = view.findViewById( R.id.buttonAddFavorite);
        actionAddFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NetworkingFragment) getParentFragment())
                        .pager.setCurrentItem(1);
            }
        });

        // Null means no load has finished yet, so the empty state shows until onResume's query
        // fills the list.
        if (personList == null) {
            layoutNoFavorite.setVisibility( View.VISIBLE);
        }
        else {
            adapter.setDataList(personList);
            if ( personList.size() > 0) {
                layoutNoFavorite.setVisibility(View.GONE);
            } else {
                layoutNoFavorite.setVisibility( View.VISIBLE);
            }
        }

        adapter.setOnClickListener(new NetworkingFavoriteAdapter.OnClickListener<NetworkingFavoriteAdapter.ViewHolder>() {
            @Override
            public void onItemClick(View v, NetworkingFavoriteAdapter.ViewHolder viewHolder) {
                Person person = viewHolder.data;
                final int meID = globalContents.getAuthenticatedUser().getPersonID();

                // Other people open PersonActivity with their id as an extra and are stored as the
                // current person; tapping yourself opens ProfileActivity instead.
                if (person.getPersonID() != meID) {
                    globalContents.setCurrentPerson(person);
                    Intent intent = new Intent(mainActivity, PersonActivity.class);
                    intent.putExtra("personID", person.getPersonID());
                    mainActivity.startActivity(intent);
                    GlobalContents.slideTransitionBegin(mainActivity);
                } else {
                    Intent intent = new Intent(mainActivity, ProfileActivity.class);
                    mainActivity.startActivity(intent);
                    GlobalContents.slideTransitionBegin(mainActivity);
                }
            }

            @Override
            public void onStarClick(View v, NetworkingFavoriteAdapter.ViewHolder viewHolder) {
                Person p = viewHolder.data;
                // Unstarring clears the flag for this user and event and saves it before the row
                // is removed from both the adapter and the cache.
                p.setFavorite(false, user, event);
                p.saveToBD(getActivity());
                adapter.removeFromDataList(p);
                personList.remove(p);
                // Shows the empty state when the last favorite is removed.
                if ( personList.size() == 0) {
                    layoutNoFavorite.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        // Unlike the people tab, no page size or offset is passed (the three middle arguments are
        // null), so a refresh asks for the whole list.
        EventBus.getDefault().post(
                new PersonService.LoadPeopleListEvent(
                        user, event, null, null, null, CLASS_ID));
    }

    @Subscribe(threadMode=ThreadMode.MAIN)
    public void onPeopleList(PersonService.PeopleListEvent ev) {
        if (ev.source == CLASS_ID) {
            // A null body is treated as a network error: a snackbar is shown and the displayed
            // list is left unchanged.
            if (ev.response.body() == null) {
                SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
            } else {
                // Rebuilds the cache from the server reply and keeps only favorites; for example,
                // 40 people with 3 starred gives a list of 3.
                personList = new ArrayList<>();
                for (Person person : ev.response.body()) {
                    if (person.isFavorite()) {
                        personList.add(person);
                    }
                }
                if (personList.size() > 0) {
                    layoutNoFavorite.setVisibility(View.GONE);
                } else {
                    layoutNoFavorite.setVisibility(View.VISIBLE);
                }
                adapter.setDataList(personList);
            }
            // The spinner is stopped in both branches.
            mPullToRefreshLayout.setRefreshing(false);

            // The whole reply is posted for saving, not just the favorites, and this is posted
            // even when the body was null.
            EventBus.getDefault().post(
                    new PersonService.PeopleListSaveEvent(
                            ev.response.body(), user, event, getActivity().getApplicationContext()));
        }
    }
}
