/*
 * Runs the networking screen for the current event: a tabbed pager of chat, people and favorite
 * lists chosen from the company tool flags, a search mode in the action bar, and a tag filter
 * dialog opened from the activity's floating button. On create it may offer to sync device
 * contacts, gated by Ally's first-time and allowed flags and the READ_CONTACTS permission, and
 * then uploads the contact email rows. Typed search text is debounced on the main looper and
 * posted to PersonService as a LoadPeopleListEvent. Results return as a PeopleListEvent through
 * EventBus, but only while the fragment is resumed. The fields offset and apiLock are shared by
 * the first-page search, the endless scroll and the result handler, so each page is placed in
 * order.
 */
package com.dalmeria.inevent.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.NetworkingSearchAdapter;
import com.dalmeria.inevent.content.Ally;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.PersonChat;
import com.dalmeria.inevent.content.PersonEvent;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.EndlessScrollListener;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.PermissionsManager;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.SwipeRefreshLayout;
import com.dalmeria.inevent.listener.ActionPermission;
import com.dalmeria.inevent.listener.PermissionCallbacks;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.view.HeaderListView;
import com.dalmeria.view.MViewPager;
import com.dalmeria.view.NewTextView;
import com.dalmeria.view.RowLayout;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkingFragment extends Fragment {
    public static final String TAG = "NetworkingFragment";
    public static final int CLASS_ID = 000;

    /**
     * Number of people requested per search page. offset counts pages, so the server offset is
     * offset * PAGE_SIZE; for example, offset 2 starts at item 30.
     */
    private final int PAGE_SIZE = 15;

    private GlobalContents globalContents;
    private DatabaseHelper dh;

    private View rootView;
    private Dao<Person, Integer> personDao;
    private Dao<PersonChat, Integer> personChatDao;
    private Dao<PersonEvent, Integer> personEventDao;

    private EventActivity mainActivity = null;
    private HeaderListView listSearch;
    private View layoutPages;
    private SwipeRefreshLayout layoutSearch;

    /**
     * Page index of the current search, not an item count. setSearch resets it to 0, and the
     * endless scroll listener increments it before it builds each request.
     */
    private int offset = 0;
    /**
     * Set while a search request is in flight, so setSearch ignores further calls. It is cleared
     * only in onLoadPeople, when a source 0 result arrives.
     */
    private boolean apiLock = false;

    private String query;
    private NetworkingSearchAdapter searchAdapter;
    private NetworkingPagerAdapter adapter = null;
    private TextView textSearchPlaceholder;

    public MViewPager pager;
    /**
     * Pager position to restore in onResume. It starts at 1 and is overwritten from the pager in
     * every onPause.
     */
    private int currentPage = 1;

    private Event event;
    private Person user;
    private CompanyTool companyTool;

    /**
     * Database snapshots loaded the first time the search view opens and reused until it closes.
     * oldPeopleList also supplies fallback pages when a search response has no body.
     */
    private List<PersonChat> oldChatList = null;
    private List<Person> oldPeopleList = null;

    /**
     * Delegates to the pager adapter, which refreshes only the visible tab. It does nothing until
     * onViewCreated has created the adapter.
     */
    public void refresh() {
        if (adapter != null) adapter.refresh();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu runs; that method also finds the search views and installs
        // the search adapter.
        setHasOptionsMenu(true);

        // A later visit syncs from here, before onCreateView reads the user and the event.
        user = GlobalContents.getGlobalContents(getActivity()).getAuthenticatedUser();
        event = GlobalContents.getGlobalContents(getActivity()).getCurrentEvent();
        // On the first visit a consent dialog is shown, and only Yes records consent through
        // Ally.allow and starts the permission check. No just dismisses it; later visits sync only
        // if Ally.allowed returns true.
        if (Ally.firstTime(getActivity())) {
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.dialog_contact_sync_title)
                    .setMessage(R.string.dialog_contact_sync_message)
                    .setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Ally.allow(getActivity());
                            checkPermissionsAndSyncContacts();
                        }
                    })
                    .setNegativeButton(R.string.buttonNo, null).create();
            dialog.show();
        } else if (Ally.allowed(getActivity())) {
            checkPermissionsAndSyncContacts();
        }
    }

    /**
     * Requires the host activity to expose a PermissionsManager. Callbacks are registered under
     * request code 0, so an existing grant and a later grant both lead to mustSyncContact. A
     * denial shows a snackbar on this fragment's view.
     */
    private void checkPermissionsAndSyncContacts() {
        if (!(getActivity() instanceof ActionPermission)) {
            throw new IllegalArgumentException("The activity must implements ActionPermission");
        }
        PermissionsManager permissionsManager = ((ActionPermission) getActivity()).getPermissionManager();
        int requestCode = 0;
        permissionsManager.registerPermissionCallbacks(requestCode, new PermissionCallbacks() {
            @Override
            public void onPermissionsAlreadyGranted(int requestCode, List<String> perms) {
                mustSyncContact();
            }

            @Override
            public void onPermissionsGranted(int requestCode, List<String> perms) {
                mustSyncContact();
            }

            @Override
            public void onPermissionsDenied(int requestCode, List<String> perms) {
                SnackbarHelper.make(getView(), R.string.read_contact_permission_denied);
            }
        });
        // Registration comes first so the callbacks are in place when the manager reports the
        // result for the same request code.
        permissionsManager.doCheckForPermissions(getActivity(), requestCode, R.string.read_contact_rationale, Manifest.permission.READ_CONTACTS);
    }

    /**
     * Queries all device contacts only to get their count. The upload runs only when
     * Ally.hasChanged returns true for that count, so an unchanged contact book is not re-sent.
     */
    private void mustSyncContact() {
        ContentResolver cr = getActivity().getContentResolver();
        final Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

        if (cur != null && Ally.hasChanged(getActivity(), cur.getCount())) {
            syncContacts();
        }
        if (cur != null) cur.close();
    }

    /**
     * Reads the email rows from the contacts provider and builds one JSON object per row, each
     * with one-element "emails" and "telephones" arrays. The array is then sent with the user's
     * token and the event ID through Ally.sync.
     */
    private void syncContacts() {
        final String[] PROJECTION = new String[] { ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.CommonDataKinds.Email.DATA };
        ContentResolver cr = getActivity().getContentResolver();
        Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION, null, null, null);

        JSONArray jsonArray = new JSONArray();

        // A null or empty cursor leaves jsonArray empty, so nothing is uploaded. The finally block
        // closes the cursor even if reading a row throws.
        if (cursor != null && cursor.getCount() > 0) {
            try {
                int emailPosition = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
                int phonePosition = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
                while (cursor.moveToNext()) {
                    String email = cursor.getString(emailPosition);
                    String phone = cursor.getString(phonePosition);
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("emails", new JSONArray());
                        jsonObject.getJSONArray("emails").put(email);
                        jsonObject.put("telephones", new JSONArray());
                        jsonObject.getJSONArray("telephones").put(phone);
                        jsonArray.put(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                cursor.close();
            }
        }

        // No upload happens for a visitor without an authenticated user or when no email rows were
        // read.
        if (jsonArray.length() > 0 && user != null) {
            Ally.sync(user.getTokenID(), event.getEventID(), jsonArray, new DefAPI(new Delegate() {
                @Override
                public void requestResults(boolean isConnected, HttpResponse response, JSONObject json, String result) {
                    // The outcome is shown on the activity's coordinator layout. Only HTTP 200
                    // counts as success; any other status, or no connection, shows the network
                    // error snackbar.
                    if (isConnected) {
                        if (response.getStatusLine().getStatusCode() == 200) {
                            SnackbarHelper.success(mainActivity.coordinatorLayout, R.string.snackbar_text_contact_sync_successful);
                        }
                        else {
                            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                        }
                    }
                    else {
                        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                    }
                }

                @Override
                public Context getContext() {
                    return null;
                }
            }));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // globalContents is fetched once and kept across view recreations. The current event, the
        // user and the DAOs are read again on every view creation.
        if (globalContents == null) {
            globalContents = GlobalContents.getGlobalContents(getActivity());
        }

        dh = ContentHelper.getDbHelper(getActivity());
        event = globalContents.getCurrentEvent();
        user = globalContents.getAuthenticatedUser();

        try {
            personDao = dh.getPersonDao();
            personChatDao = dh.getPersonChatDao();
            personEventDao = dh.getPersonEventDao();

            // Loads the event's people through the database helper. Any SQLException here is only
            // logged, and view creation continues.
            event.populatePeople(dh);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        companyTool = GlobalContents.getCompanyTool(getActivity());
        // The host must be an EventActivity; its action bar, tab layout, fab and coordinator
        // layout are used throughout. The title comes from the company's "networking" tab text,
        // with peopleTitle as the default.
        mainActivity = (EventActivity) getActivity();
        mainActivity.getSupportActionBar().setTitle(companyTool.getTabText("networking", getString(R.string.peopleTitle)));
        rootView = inflater.inflate(R.layout.fragment_networking, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter uses the child fragment manager, so the tab fragments belong to this
        // fragment. The activity's shared tab layout and fab are bound to this screen, and the fab
        // opens the tag filter.
        pager = rootView.findViewById(R.id.pager);
        adapter = new NetworkingPagerAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);
        mainActivity.tablayout.setupWithViewPager(pager);

        FloatingActionButton fab = mainActivity.fab;
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterTags();
            }
        });
        // Opens on position 1, which is the people tab whenever chat is enabled.
        pager.setCurrentItem(1);

        // Tells a user whose profile is private that others cannot see them.
        if (user != null && user.isPrivate()) {
            SnackbarHelper.make(pager, R.string.snackbar_text_you_are_hidden);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tag selection starts empty on every resume. The filter already passed to the tabs is not
        // reset here.
        filteredTags = new ArrayList<>();
        // The subscription lasts from onResume to onPause, so search results posted while paused
        // are not delivered to onLoadPeople.
        EventBusHelper.register(EventBus.getDefault(), this);

        if (pager != null) {
            // The tab layout belongs to the activity, so it is rebound to this pager on every
            // resume before the saved page is restored.
            mainActivity.tablayout.setupWithViewPager(pager);
            pager.setCurrentItem(currentPage);

            // Re-apply the current page once more after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    pager.setCurrentItem(currentPage);
                }
            }, 250);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), this);
        // Assumes onViewCreated has set the pager. The current tab is saved so onResume can
        // restore it.
        currentPage = pager.getCurrentItem();
    }

    /**
     * Tags chosen in the filter dialog. Chip clicks change this list immediately, even if the
     * dialog is then cancelled; it reaches the tabs only when OK is pressed.
     */
    private List<Tag> filteredTags = new ArrayList<>();

    /**
     * Builds one toggleable chip per tag inside a RowLayout, colored from the tag's color string,
     * and shows them in a dialog. OK passes filteredTags to every tab fragment.
     */
    private void filterTags() {
        View view = mainActivity.getLayoutInflater().inflate(R.layout.dialog_filter_tags, null);
        RowLayout tagLayout = view.findViewById(R.id.layoutTags);
        try {
            Dao<Tag, Integer> tagDao = ContentHelper.getDbHelper(mainActivity).getTagDao();
            // Selects the current event's tags whose type is not activity.
            List<Tag> tags = tagDao.queryBuilder().where().eq("eventID", globalContents.getCurrentEvent().getEventID()).and().ne("type", Tag.TYPE.activity).query();

            // With no matching tags, an error snackbar is shown and no dialog opens.
            if (tags.size() == 0) {
                SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.snackbar_text_no_tags_filter);
                return;
            }

            for (Tag tag : tags) {
                NewTextView tagView = new NewTextView(getActivity(), 2, 12);
                ViewGroup.LayoutParams layoutSp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                tagView.setHorizontallyScrolling(true);
                tagView.setPadding(16, 8, 16, 8);
                tagView.setEllipsize(TextUtils.TruncateAt.END);
                tagView.setSingleLine(true);
                tagView.setMaxLines(1);
                tagView.setLayoutParams(layoutSp);
                tagView.setText(tag.getName().toUpperCase());

                // The casts below rely on R.drawable.tag_text inflating to a GradientDrawable.
                tagView.setBackgroundResource(R.drawable.tag_text);

                // indexOf uses Tag equality to decide whether a chip starts selected. Selected
                // chips get white text on a fill in the tag color; unselected chips get text in
                // the tag color with a 1 px outline on a near-white fill.
                if (filteredTags.indexOf(tag) != -1) {
                    tagView.setTextColor(Color.parseColor("#ffffff"));
                    GradientDrawable gd = (GradientDrawable) tagView.getBackground();
                    gd.setStroke(0, Color.parseColor(tag.getColor()));
                    gd.setColor(Color.parseColor(tag.getColor()));
                } else {
                    tagView.setTextColor(Color.parseColor(tag.getColor()));
                    GradientDrawable gd = (GradientDrawable) tagView.getBackground();
                    gd.setStroke(1, Color.parseColor(tag.getColor()));
                    gd.setColor(Color.parseColor("#fefefe"));
                }

                // The Tag is stored on the view so the click handler can read it back without
                // capturing the loop variable.
                tagView.setTag(tag);
                tagView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Tag tag = (Tag) view.getTag();
                        NewTextView tagView = (NewTextView) view;
                        // The toggle applies the same two styles as above and adds or removes the
                        // tag, so chip colors always match list membership.
                        if (filteredTags.indexOf(tag) == -1) {
                            tagView.setTextColor(Color.parseColor("#ffffff"));
                            GradientDrawable gd = (GradientDrawable) tagView.getBackground();
                            gd.setStroke(0, Color.parseColor(tag.getColor()));
                            gd.setColor(Color.parseColor(tag.getColor()));

                            filteredTags.add(tag);
                        } else {
                            tagView.setTextColor(Color.parseColor(tag.getColor()));
                            GradientDrawable gd = (GradientDrawable) tagView.getBackground();
                            gd.setStroke(1, Color.parseColor(tag.getColor()));
                            gd.setColor(Color.parseColor("#fefefe"));

                            filteredTags.remove(tag);
                        }
                    }
                });
                tagLayout.addView(tagView);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        AlertDialog dialog = new AlertDialog.Builder(mainActivity)
                .setTitle(R.string.filter)
                .setView(view)
                .setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        adapter.setTagFilter(filteredTags);
                    }
                }).setNegativeButton(R.string.buttonCancel, null).create();

        dialog.show();
    }

    /**
     * Besides inflating the menu, this method finds the search views, creates the search adapter
     * and sets up endless scroll. Search therefore works only after the menu is created and
     * rootView has been inflated.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)  {
        inflater.inflate(R.menu.people_old, menu);

        MenuItem searchItem = menu.findItem(R.id.item_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        textSearchPlaceholder = rootView.findViewById(R.id.textSearchPlaceholder);
        layoutPages = rootView.findViewById(R.id.layoutPages);
        layoutSearch = rootView.findViewById(R.id.layoutSearch);
        // The search list is located by its view tag, not by an ID.
        listSearch = rootView.findViewWithTag("listSearch");

        GlobalContents.setSwipeRefreshColors(layoutSearch);
        layoutSearch.setScrollView(listSearch);

        searchAdapter = new NetworkingSearchAdapter(getActivity());
        listSearch.setAdapter(searchAdapter);

        setupEndlessScrollForSearch();

        // Closing search restores the pager and tabs and drops both cached lists, so the next open
        // reloads them from the database. Returning false lets SearchView collapse as usual.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose()  {
                layoutPages.setVisibility(View.VISIBLE);
                layoutSearch.setVisibility(View.GONE);
                mainActivity.tablayout.setVisibility(View.VISIBLE);

                oldChatList = null;
                oldPeopleList = null;

                return false;
            }
        });

        // Opening search hides the pager and tabs and shows the placeholder until text is typed.
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutPages.setVisibility(View.GONE);
                layoutSearch.setVisibility(View.VISIBLE);
                mainActivity.tablayout.setVisibility(View.GONE);
                textSearchPlaceholder.setVisibility(View.VISIBLE);
                listSearch.setVisibility(View.GONE);

                // Loaded once per search session: the event's chats, newest first, and the people
                // joined with this event's PersonEvent rows, sorted by name. If either list is
                // null, both are reloaded.
                if (oldChatList == null || oldPeopleList == null) {
                    try {
                        QueryBuilder<PersonChat, Integer> queryBd = personChatDao.queryBuilder();
                        Where<PersonChat, Integer> where = queryBd.where();
                        where.eq("event_id", event.getEventID());
                        queryBd.setWhere(where);
                        queryBd.orderBy("date", false);
                        oldChatList = queryBd.query();

                        QueryBuilder<PersonEvent, Integer> personEventQb = personEventDao.queryBuilder();
                        personEventQb.where().eq("event_id", event.getEventID());

                        QueryBuilder<Person, Integer> personQb = personDao.queryBuilder();
                        personQb.orderBy("name", true);
                        personQb.join(personEventQb);

                        PreparedQuery<Person> peopleQuery = personQb.prepare();
                        oldPeopleList = personDao.query(peopleQuery);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }

                // Before anything is typed, the recent chats are shown and the people list is
                // empty.
                searchAdapter.setChatList(oldChatList);
                searchAdapter.setPeopleList(new ArrayList<Person>());
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submitting cancels the pending debounce run and searches at once.
                GlobalContents.dismissKeyboard(mainActivity);
                handler.removeCallbacks(runnable);
                setSearch();

                return true;
            }

            // State for the debounce below. The runnable reposts itself for another 1000 ms when
            // lastTimestamp is 0 or the gap is at most 2 ms; otherwise it calls setSearch. Trace:
            // the first run at time t sets lastTimestamp to t and reposts; the run near t+1000
            // sees a gap of about 1000 and searches. lastTimestamp is never reset, so later
            // searches fire after a single 1000 ms delay.
            private long lastTimestamp = 0;
            private Handler handler = new Handler(Looper.getMainLooper());
            private Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    long currentTimestamp = new Date().getTime();

                    if (lastTimestamp == 0 || currentTimestamp - lastTimestamp <= 2) {
                        lastTimestamp = currentTimestamp;
                        handler.postDelayed(this, 1000);
                        return;
                    }
                    setSearch();
                }
            };

            @Override
            public boolean onQueryTextChange(String s) {
                // Each non-empty change stores the lowercased text as query and restarts the 1000
                // ms timer, so continued typing keeps delaying the search. Empty text clears the
                // people results and shows the placeholder without searching.
                if (s.length() > 0) {
                    s = s.toLowerCase();
                    query = s;

                    handler.removeCallbacks(runnable);
                    handler.postDelayed(runnable, 1000);

                    textSearchPlaceholder.setVisibility(View.GONE);
                    listSearch.setVisibility(View.VISIBLE);
                } else {
                    searchAdapter.setPeopleList(new ArrayList<Person>());
                    textSearchPlaceholder.setVisibility(View.VISIBLE);
                    listSearch.setVisibility(View.GONE);
                }
                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Starts a fresh first page: it resets offset, shows the spinner and posts a request with
     * offset 0 and source 0. It does nothing while apiLock is set.
     */
    private void setSearch() {
        if (!apiLock) {
            apiLock = true;
            offset = 0;
            layoutSearch.setRefreshing(true);
            EventBus.getDefault().post(new PersonService.LoadPeopleListEvent(user, event, query, PAGE_SIZE, offset * PAGE_SIZE, 0));
        }
    }

    /**
     * Handles only source 0 results, which are the ones this fragment's search requests use. With
     * a body, page 0 replaces the people list and later pages append; then the query filter is
     * applied with false.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadPeople(PersonService.PeopleListEvent ev) {
        if (ev.source == 0) {
            if (ev.response.body() != null) {
                if (offset == 0) {
                    searchAdapter.setPeopleList(ev.response.body());
                } else {
                    searchAdapter.addPeopleList(ev.response.body());
                }

                searchAdapter.setSearchFilter(query, false);
            }
            else {
                // Without a body, the fallback slices the cached list for page offset, items
                // [offset*15, offset*15+15). It is used only when the cache holds at least
                // (offset+1)*15 people; for example, offset 1 needs at least 30 people and adds
                // items 15 to 29. Otherwise a network error is shown.
                if (oldPeopleList != null && oldPeopleList.size() >= (offset + 1) * PAGE_SIZE) {
                    List<Person> personList = oldPeopleList.subList(offset * PAGE_SIZE, (offset + 1) * PAGE_SIZE);
                    searchAdapter.addPeopleList(personList);
                }
                else {
                    SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                }

                searchAdapter.setSearchFilter(query, true);
            }

            // Whatever the outcome, the spinner stops and the lock is released, so the next search
            // can start.
            layoutSearch.setRefreshing(false);
            apiLock = false;
        }
    }

    /**
     * Requires listSearch to have been found; it is called from onCreateOptionsMenu.
     */
    public void setupEndlessScrollForSearch() {
        if (listSearch != null) {
            listSearch.setOnScrollListener(new EndlessScrollListener() {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    // Paging stops when the first page already holds fewer than PAGE_SIZE people.
                    // It also stops if the search layout was never found.
                    if (NetworkingFragment.this.offset == 0 && NetworkingFragment.this.searchAdapter.countPeopleList() < NetworkingFragment.this.PAGE_SIZE) return;
                    if (layoutSearch == null) return;
                    if (NetworkingFragment.this.apiLock) return;

                    // Pre-increments offset so the request asks for the next page; from offset 0
                    // it requests 15 people starting at item 15. Setting apiLock makes setSearch
                    // ignore calls until the page arrives.
                    EventBus.getDefault().post(new PersonService.LoadPeopleListEvent(user, event, NetworkingFragment.this.query, PAGE_SIZE, ++NetworkingFragment.this.offset * PAGE_SIZE, 0));
                    NetworkingFragment.this.apiLock = true;
                    layoutSearch.setRefreshing(true);
                }
            });
        }
    }

    /**
     * The tab set is fixed at construction from companyTool's chat and favorite flags, giving 3,
     * 2, 2 or 1 tabs. The people tab is always present: at index 1 when chat is on, otherwise at
     * index 0. fragments and titles are parallel arrays.
     */
    public class NetworkingPagerAdapter extends FragmentPagerAdapter {
        private Fragment[] fragments;
        private String[] titles;
        private FragmentManager fm;

        public NetworkingPagerAdapter(FragmentManager fm) {
            super(fm);
            this.fm = fm;

            if (companyTool.isChat() && companyTool.isFavorite()) {
                fragments = new Fragment[3];
                fragments[0] = new NetworkingChatFragment();
                fragments[1] = new NetworkingPeopleFragment();
                fragments[2] = new NetworkingFavoriteFragment();

                titles = new String[3];
                titles[0] = getString(R.string.ChatList);
                titles[1] = getString(R.string.PeopleList);
                titles[2] = getString(R.string.FavoriteList);

            } else if (companyTool.isChat()) {

                fragments = new Fragment[2];
                fragments[0] = new NetworkingChatFragment();
                fragments[1] = new NetworkingPeopleFragment();

                titles = new String[2];
                titles[0] = getString(R.string.ChatList);
                titles[1] = getString(R.string.PeopleList);

            } else if (companyTool.isFavorite()) {

                fragments = new Fragment[2];
                fragments[0] = new NetworkingPeopleFragment();
                fragments[1] = new NetworkingFavoriteFragment();

                titles = new String[2];
                titles[0] = getString(R.string.PeopleList);
                titles[1] = getString(R.string.FavoriteList);

            } else {

                fragments = new Fragment[1];
                fragments[0] = new NetworkingPeopleFragment();

                titles = new String[1];
                titles[0] = getString(R.string.PeopleList);

            }
        }

        public void refresh() {
            // Picks the fragment at the pager's current index in the child manager's list, so the
            // list order must match the tab positions. onRefresh is called according to the
            // fragment's type, and any exception, including an index out of range, is swallowed.
            List<Fragment> fragments = fm.getFragments();
            try {
                Fragment f = fragments.get(pager.getCurrentItem());
                if (f instanceof NetworkingChatFragment) {
                    ((NetworkingChatFragment) f).onRefresh();
                } else if (f instanceof NetworkingPeopleFragment) {
                    ((NetworkingPeopleFragment) f).onRefresh();
                } else {
                    ((NetworkingFavoriteFragment) f).onRefresh();
                }
            } catch (Exception e) {

            }
        }

        public void setTagFilter(List<Tag> tagFilter) {
            // Passes the same tag list to every fragment in the child manager. Any fragment that
            // is not chat or people is cast to NetworkingFavoriteFragment.
            List<Fragment> fragments = fm.getFragments();
            for (Fragment f : fragments) {
                if (f instanceof NetworkingChatFragment) {
                    ((NetworkingChatFragment) f).setTagFilter(tagFilter);
                } else if (f instanceof NetworkingPeopleFragment) {
                    ((NetworkingPeopleFragment) f).setTagFilter(tagFilter);
                } else {
                    ((NetworkingFavoriteFragment) f).setTagFilter(tagFilter);
                }
            }
        }

        @Override
        public int getCount() {
            // Counts titles, which has the same length as fragments in every constructor branch.
            return titles.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instances built in the constructor rather than creating new ones.
            return fragments[position];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public Parcelable saveState() {
            // Returning null means this adapter saves no state of its own for the pager.
            return null;
        }
    }
}
