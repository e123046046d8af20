/*
 * Lists the current event's chat conversations, one row per person with their last message. On
 * resume, unless a list is already held, it reads stored PersonChat rows for the event in the
 * background, newest first. A pull to refresh, or a delayed refresh when UpdateManager asks for
 * one, posts a LoadChatListEvent on the EventBus. The answer arrives as a ChatListEvent on the
 * main thread, where each entry is saved as Chat and PersonChat rows and shown. The fragment is
 * registered on the bus only between onResume and onPause, so answers that arrive while it is
 * paused are not received.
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

import com.dalmeria.inevent.ChatActivity;
import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.NetworkingChatAdapter;
import com.dalmeria.inevent.content.Chat;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.PersonChat;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.view.DividerItemDecoration;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NetworkingChatFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Passed in each LoadChatListEvent this fragment posts.
     */
    public static final int CLASS_ID = 1;

    private GlobalContents globalContents;
    private RecyclerView peopleChatRecyclerView;
    private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;
    private View layoutNoChat;

    private NetworkingChatAdapter adapter;
    private DatabaseHelper dh;
    private Event event;
    private Person user;
    private EventActivity mainActivity;
    private List<PersonChat> personChatList;
    private Dao<PersonChat, Integer> personChatDao;
    private Dao<Person, Integer> personDao;
    private Dao<Chat, Integer> chatDao;


    /**
     * Does nothing until onViewCreated has built the adapter; after that the filter is applied
     * inside the adapter.
     */
    public void setTagFilter(List<Tag> tagIDS) {
        if (adapter != null) {
            adapter.setTagFilter(tagIDS, mainActivity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        globalContents = GlobalContents.getGlobalContents(getActivity());
        dh = ContentHelper.getDbHelper(getActivity());
        event = globalContents.getCurrentEvent();
        user = globalContents.getAuthenticatedUser();

        // The host must be an EventActivity, otherwise this cast throws ClassCastException.
        mainActivity = (EventActivity) getActivity();
        try {
            personChatDao = dh.getPersonChatDao();
            personDao = dh.getPersonDao();
            chatDao = dh.getChatDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);

        // A list already held skips the database query and is only handed to the adapter again.
        if (personChatList == null || personChatList.size() == 0) {
            new AsyncTask<String, String, String>() {
                @Override
                protected String doInBackground(String... params) {
                    try {
                        QueryBuilder<PersonChat, Integer> queryBd = personChatDao.queryBuilder();
                        Where<PersonChat, Integer> where = queryBd.where();

                        where.eq("event_id", event.getEventID());

                        queryBd.setWhere(where);
                        queryBd = queryBd.orderBy("date", false);
                        // The result is assigned on the background thread and read in
                        // onPostExecute on the main thread. On SQLException, the list stays null
                        // and the no-chat view is shown.
                        personChatList = queryBd.query();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);

                    if (adapter != null) {
                        adapter.setDataList(personChatList);
                        if (personChatList == null || personChatList.size() == 0) {
                            layoutNoChat.setVisibility(View.VISIBLE);
                        } else {
                            layoutNoChat.setVisibility(View.GONE);
                        }
                    }
                }
            }.execute();
        } else {
            if (adapter != null) {
                adapter.setDataList(personChatList);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);

        // Stops the spinner because a reply to a pending refresh cannot reach this fragment while
        // it is unregistered.
        if (mPullToRefreshLayout != null) {
            mPullToRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_networking_chat, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        layoutNoChat = view.findViewById(R.id.layoutNoChat);

        peopleChatRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) view.findViewById(R.id.pullToRefreshLayout);

        mPullToRefreshLayout.setOnRefreshListener(this);
        mPullToRefreshLayout.setScrollView(peopleChatRecyclerView);

        GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);

        adapter = new NetworkingChatAdapter(mainActivity);
        LinearLayoutManager layoutManager = new LinearLayoutManager(peopleChatRecyclerView.getContext());
        peopleChatRecyclerView.addItemDecoration(new DividerItemDecoration(mainActivity, 1, R.drawable.divider));
        peopleChatRecyclerView.setItemAnimator(new DefaultItemAnimator());
        peopleChatRecyclerView.setLayoutManager(layoutManager);
        peopleChatRecyclerView.setAdapter(adapter);

        View actionNewChat = view.findViewById(R.id.buttonSendMessage);
        actionNewChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The parent must be a NetworkingFragment. The button moves its pager to page 1.
                NetworkingFragment f = (NetworkingFragment) getParentFragment();
                f.pager.setCurrentItem(1);
            }
        });

        // Shows the empty view unless a list survives from an earlier view of this fragment.
        if (personChatList == null || personChatList.size() == 0) {
            layoutNoChat.setVisibility(View.VISIBLE);
        } else {
            layoutNoChat.setVisibility(View.GONE);
        }

        boolean needsUpdate = UpdateManager.shouldUpdate("networking/chat", mainActivity);
        if (needsUpdate) {
            Handler handler = new Handler();
            // The refresh runs 250 ms after the view is set up and only when UpdateManager reports
            // that "networking/chat" needs an update.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onRefresh();
                }
            }, 250L);
        }

        adapter.setOnClickListener(new BaseRecyclerAdapter.OnClickListener<NetworkingChatAdapter.ViewHolder>() {
            @Override
            public void onItemClick(View view, NetworkingChatAdapter.ViewHolder holder) {
                PersonChat personChat = holder.data;
                Intent intentStaffChat = new Intent(getActivity(), ChatActivity.class);
                intentStaffChat.putExtra("personID", personChat.getPerson().getPersonID());
                getActivity().startActivity(intentStaffChat);

                GlobalContents.slideTransitionBegin(getActivity());

                Chat chat = personChat.getLastChat();
                // Marks the conversation's last message as viewed, stores it locally, and redraws
                // the list so the row shows the new state.
                chat.setViewed(true, user.getTokenID(), event, mainActivity);
                chat.saveToBD(mainActivity);

                adapter.notifyDataSetChanged();

                ((EventActivity)mainActivity).tracking.track(new Tracking.Data(event.getEventID(), "action/person/message", user.getPersonID(), new Date().getTime()));
            }
        });
    }

    @Override
    public void onRefresh() {
        EventBus.getDefault().post(new PersonService.LoadChatListEvent(user, event, CLASS_ID));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadChatList(PersonService.ChatListEvent ev) {
        // A null body shows the error and leaves the current list and adapter untouched.
        if (ev.response.body() == null) {
            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
        } else {
            // Each refresh builds a new list. People not found locally by personID are skipped,
            // and a failing database call drops only that one entry.
            personChatList = new ArrayList<>();

            for (JsonResponse jsonResponse : ev.response.body()) {
                JsonObject chatJson = jsonResponse.self.getAsJsonObject("lastChat");
                try {

                    Person lead = personDao.queryForId(jsonResponse.self.get("personID").getAsInt());

                    if (lead != null) {
                        Chat chat;
                        // When the last message was sent by the other person, that person is
                        // passed first and the user second; otherwise the order is reversed.
                        // "viewed" counts as true only when it is the string "1".
                        if (chatJson.get("senderID").getAsInt() == lead.getPersonID()) {
                            chat = new Chat(chatJson.get("chatID").getAsInt(), lead, user, chatJson.get("message").getAsString(), chatJson.get("date").getAsLong(), chatJson.get("viewed").getAsString().equals("1"));
                        } else {
                            chat = new Chat(chatJson.get("chatID").getAsInt(), user, lead, chatJson.get("message").getAsString(), chatJson.get("date").getAsLong(), chatJson.get("viewed").getAsString().equals("1"));
                        }

                        // createOrUpdate lets repeated refreshes update the stored rows instead of
                        // failing on existing ones.
                        chatDao.createOrUpdate(chat);

                        PersonChat personChat = new PersonChat(lead, chat, event);
                        personChatDao.createOrUpdate(personChat);
                        personChatList.add(personChat);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }


            if (personChatList.size() == 0) {
                layoutNoChat.setVisibility(View.VISIBLE);
            } else {
                layoutNoChat.setVisibility(View.GONE);
            }

            adapter.setDataList(personChatList);
        }
        // The spinner stops after both a successful and a failed load.
        mPullToRefreshLayout.setRefreshing(false);
    }

}
