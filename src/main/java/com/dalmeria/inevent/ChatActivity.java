/*
 * Runs a one-to-one chat between the signed-in user and another person within the current event.
 * onCreate takes the other person's ID from the intent or saved state, then loads that person and
 * the stored messages between the two from the local ORMLite database. If the person is found
 * locally, sending is wired at once; otherwise findPerson fetches the person from the server
 * first. Both paths register this activity in GlobalContents as the receiver of incoming chats and
 * call onRefresh, which replaces the list with the server's messages, marks unread ones viewed and
 * caches them. sendMessage shows a placeholder bubble at once and swaps in the stored server copy
 * when the request succeeds.
 */
package com.dalmeria.inevent;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dalmeria.inevent.adapter.ChatAdapter;
import com.dalmeria.inevent.content.Chat;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.PersonChat;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends ToolbarActivity implements SwipeRefreshLayout.OnRefreshListener, GlobalContents.OnChatReceived {

    protected static final String TAG = "Chat";
    public static final String PREFS_NAME = "com.dalmeria.inevent";
    /**
     * Event whose chat is shown. Its ID goes into every tracking record, request and notification
     * ID.
     */
    public Event currentEvent = null;
    /**
     * The other participant. It stays null until it is loaded from the local database or, failing
     * that, by findPerson; the send button is wired only after it is set.
     */
    public Person currentPerson = null;
    /**
     * Signed-in user. It is one side of every message, and its token authorizes the requests.
     */
    public Person user;
    private GlobalContents globalContents;
    /**
     * The DAOs come from the shared DatabaseHelper; if getting them throws, they stay null.
     */
    private Dao<Chat, Integer> chatDao;
    private Dao<Person, Integer> personDao;
    private Dao<PersonChat, Integer> personChatDao;
    private Tracking tracking;
    /**
     * Conversation summary for currentPerson. After each successful send it receives the new
     * message as its last chat and is saved.
     */
    private PersonChat personChat;

    private ListView listView;
    private EditText messageText;
    private View sendMessage;
    private ChatAdapter adapter;
    private ProgressDialog progressDialog;

    private com.dalmeria.inevent.helper.SwipeRefreshLayout pullToRefreshLayout;

    /**
     * Messages read from the database in onCreate and shown until the server refresh replaces
     * them. It stays null when the person is not stored locally.
     */
    private List<Chat> chatList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        tracking = Tracking.getInstance(this);

        globalContents = GlobalContents.getGlobalContents(this);

        user = globalContents.getAuthenticatedUser();

        // Chatting needs an identity, so without one the sign-in screen is opened and this
        // activity closes.
        if (user == null){
            Intent intent = new Intent(this, SignInActivity.class);
            startActivity(intent);
            finish();
        }else{
            Log.d("CHATACTIVITY", "CHATACTIVITY INITED");

            DatabaseHelper dh = ContentHelper.getDbHelper(this);
            try {
                chatDao = dh.getChatDao();
                personDao = dh.getPersonDao();
                personChatDao = dh.getPersonChatDao();
            } catch (SQLException e1) {
                e1.printStackTrace();
            }

            currentEvent = globalContents.getCurrentEvent();

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            int personID;

            // A fresh start reads "personID" from the intent extras; a recreated activity reads
            // the same key from the saved Bundle. Both fall back to -1 when the key is absent.
            if (savedInstanceState == null) {
                Bundle extras = getIntent().getExtras();
                // Without extras there is no one to chat with, so the activity closes before any
                // view is set up.
                if(extras == null) {
                    finish();
                    return;
                }

                personID = extras.getInt("personID", -1);

            } else {
                personID = savedInstanceState.getInt("personID", -1);
            }

            if (personID != -1){
                try {
                    currentPerson = personDao.queryForId(personID);
                    // A person missing from the local database is fetched later by findPerson
                    if (currentPerson != null) {
                        // Reuses the first stored summary for this person. If none exists, a new
                        // one with no last chat is built for the current event.
                        List<PersonChat> personChatList = personChatDao.queryForEq("person_id", currentPerson.getPersonID());
                        if (personChatList != null && personChatList.size() != 0){
                            personChat = personChatList.get(0);
                        }else{
                            personChat = new PersonChat(currentPerson, null, currentEvent);
                        }
                        // Selects rows where currentPerson is sender or receiver AND the user is
                        // sender or receiver, which gives the messages exchanged between the two.
                        // For example, with user 12 and person 40, a row 12→40 or 40→12 matches,
                        // and 40→7 does not.
                        QueryBuilder<Chat, Integer> queryBuilder = chatDao.queryBuilder();
                        Where<Chat, Integer> where = queryBuilder.where();
                        where.and(
                                where.or(
                                        where.eq("receiver_id", currentPerson.getPersonID()),
                                        where.eq("sender_id", currentPerson.getPersonID())
                                ),
                                where.or(
                                        where.eq("receiver_id", user.getPersonID()),
                                        where.eq("sender_id", user.getPersonID())
                                )
                        );
                        queryBuilder.setWhere(where);

                        chatList = queryBuilder.query();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                listView = (ListView) findViewById(R.id.listView);
                messageText = (EditText) findViewById(R.id.messageText);
                sendMessage = findViewById(R.id.sendMessage);
                pullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) findViewById(R.id.pullToRefreshLayout);
                pullToRefreshLayout.setOnRefreshListener(this);
                pullToRefreshLayout.setScrollView(listView);

                GlobalContents.setSwipeRefreshColors(pullToRefreshLayout);

                adapter = new ChatAdapter(this, listView);

                listView.setAdapter(adapter);

                // ALWAYS_SCROLL keeps the list pinned to its bottom whenever the adapter's data
                // changes, so newly added messages stay visible.
                listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

                if (chatList != null){
                    adapter.setDataList(chatList);
                }

                // Copied into a final local so the delayed Runnable can capture it.
                final int personToFind = personID;

                // The person is not stored locally. After 250 ms a progress dialog is shown and
                // findPerson starts; its callback dismisses the dialog on every outcome.
                if (currentPerson == null) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog = new ProgressDialog(ChatActivity.this);
                            progressDialog.setMessage(getString(R.string.progress_please_wait));
                            progressDialog.show();
                            findPerson(personToFind);
                        }
                    }, 250);
                } else {
                    sendMessage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendMessage();
                            // Runs after sendMessage on every tap, so a tap that sendMessage
                            // rejects for empty text is still recorded.
                            tracking.track(new Tracking.Data(currentEvent.getEventID(), "action/person/message", currentPerson.getPersonID(), new Date().getTime()));
                        }
                    });

                    tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/chat", currentPerson.getPersonID(), new Date().getTime()));

                    getSupportActionBar().setTitle(currentPerson.getName());

                    // These statics tell GlobalContents which conversation is open and which
                    // listener to call with onReceive. onBackPressed resets them to -1 and null.
                    GlobalContents.chatWithPersonID = currentPerson.getPersonID();
                    GlobalContents.onChatReceivedListener = this;

                    // Removes any pending notification for this conversation. The notification ID
                    // is built from the event ID and the person ID.
                    GcmIntentService.clearNotification(GcmIntentService.buildChatNotificationId(currentEvent.getEventID(), currentPerson.getPersonID()), this);

                    // The first server refresh is posted 250 ms later instead of running inside
                    // onCreate.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onRefresh();
                        }
                    }, 250);
                }
            }else {
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops routing incoming chats to this screen once it is gone.
        if (GlobalContents.onChatReceivedListener == this) {
            GlobalContents.chatWithPersonID = -1;
            GlobalContents.onChatReceivedListener = null;
        }
        // Sends the tracking records queued while the screen was open.
        tracking.dispatch();
    }

    /**
     * Asks the server for the person by event ID and person ID, using the user's token. On status
     * 200 with a readable first element in "data", it builds currentPerson and creates personChat
     * if missing. It then does the same wiring as the local path in onCreate and refreshes. Any
     * other outcome shows a network error and closes the activity.
     */
    private void findPerson(int personID) {
        Person.find(String.valueOf(currentEvent.getEventID()), String.valueOf(personID), user.getTokenID(), new DefAPI(new Delegate() {
            public Context getContext() {
                return ChatActivity.this;
            }

            @Override
            public void requestResults(boolean hasInternet, HttpResponse response,
                                       JSONObject result, String value) {
                // Dismissed first, so the progress dialog closes whatever the result.
                progressDialog.dismiss();
                if (hasInternet) {

                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        try {
                            currentPerson = new Person(result.getJSONArray("data").getJSONObject(0));
                            // personChat is still null when the person was absent locally, since
                            // onCreate builds it only for a locally found person.
                            if (personChat == null) {
                                personChat = new PersonChat(currentPerson, null, currentEvent);
                            }

                            sendMessage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    sendMessage();
                                    tracking.track(new Tracking.Data(currentEvent.getEventID(), "action/person/message", currentPerson.getPersonID(), new Date().getTime()));

                                }
                            });

                            tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/chat", currentPerson.getPersonID(), new Date().getTime()));

                            getSupportActionBar().setTitle(currentPerson.getName());

                            GlobalContents.chatWithPersonID = currentPerson.getPersonID();
                            GlobalContents.onChatReceivedListener = ChatActivity.this;

                            onRefresh();
                        } catch (JSONException exception) {
                            finish();

                            SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
                        }
                    } else {
                        SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
                        finish();
                    }
                } else {
                    SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
                    finish();
                }
            }

            @Override
            public DefAPI getAPI() {
                return null;
            }

            @Override
            public void bitmapDelegate(Bitmap bm, int position, int id) {

            }

        }));
    }

    /**
     * Empty text gets an inline error and nothing is sent. Otherwise the field is cleared at once
     * and a placeholder marked as sending is appended, so the message shows before the server
     * answers.
     */
    private void sendMessage(){
        if (messageText.getText().length() == 0){
            messageText.setError(getString(R.string.errTextTooShort));
        }else{
            pullToRefreshLayout.setRefreshing(true);

            final String message = messageText.getText().toString();
            messageText.setText("");

            // ID -1 marks the message as not yet stored. The final reference lets the callback
            // remove this exact object later.
            final Chat placeholderChat = new Chat(-1, user, currentPerson, message, new Date().getTime(), true);

            placeholderChat.setSending(true);

            adapter.addToDataList(placeholderChat);

            Chat.create(user, currentEvent, currentPerson, message, new DefAPI(new Delegate() {
                public Context getContext() {
                    return ChatActivity.this;
                }

                @Override
                public void requestResults(boolean hasInternet, HttpResponse response,
                                           JSONObject result, String value) {
                    // The refresh indicator is turned on when the send starts and off here,
                    // whatever the result.
                    pullToRefreshLayout.setRefreshing(false);

                    if (hasInternet) {

                        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                            try {
                                JSONObject chatJson = result.getJSONArray("data")
                                        .getJSONObject(0);

                                Person sender, receiver;

                                // The direction comes from comparing "senderID" with the user's
                                // ID. For example, with user 12, a senderID of 12 makes the user
                                // the sender and currentPerson the receiver. A missing senderID
                                // becomes 0 and so counts as sent by currentPerson.
                                if (user.getPersonID() == chatJson.optInt("senderID", 0)){
                                    sender = user;
                                    receiver = currentPerson;
                                }else{
                                    receiver = user;
                                    sender = currentPerson;
                                }

                                // viewed is true only when the field's string is exactly "1".
                                // Missing fields default to ID 0, an empty message and date 0.
                                final Chat chat = new Chat(chatJson.optInt("chatID", 0), sender, receiver, chatJson.optString("message", ""), chatJson.optLong("date", 0), chatJson.optString("viewed", "0").equals("1"));

                                // Database failures are only logged; the list still shows the
                                // server copy.
                                try {
                                    chatDao.createOrUpdate(chat);
                                    personChat.setLastChat(chat);
                                    personChat.saveToBD(ChatActivity.this);
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }

                                // Swaps the placeholder for the server version, which carries the
                                // real chat ID.
                                adapter.removeFromDataList(placeholderChat);
                                adapter.addToDataList(chat);

                                // Selects the last row, so the view jumps to the newest message.
                                listView.setSelection(adapter.getCount() - 1);

                            } catch (JSONException exception) {
                                exception.printStackTrace();
                            }
                        } else {
                            adapter.removeFromDataList(placeholderChat);
                            messageText.setText(message);
                            ToastHelper.make(R.string.toastNetworkError, ChatActivity.this);
                        }
                    } else {
                        ToastHelper.make(R.string.toastNetworkError, ChatActivity.this);
                    }
                }

                @Override
                public DefAPI getAPI() {
                    return null;
                }

                @Override
                public void bitmapDelegate(Bitmap bm, int position, int id) {

                }

            }));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Reset so that incoming chats are no longer routed to this closing screen.
        GlobalContents.chatWithPersonID = -1;
        GlobalContents.onChatReceivedListener = null;
        GlobalContents.slideTransitionFinish(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("personID", currentPerson != null ? currentPerson.getPersonID() : getIntent().getIntExtra("personID", -1));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.refresh, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_refresh:
                // Turns the indicator on here because the refresh comes from the menu, not a
                // swipe.
                pullToRefreshLayout.setRefreshing(true);
                onRefresh();
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onRefresh() {
        try{
            // Wrapped so that any exception from the refresh layout is ignored and the request
            // still goes out.
            pullToRefreshLayout.setRefreshing(true);
        }catch (Exception e){}
        Chat.find(user, currentEvent, currentPerson, new DefAPI(new Delegate() {
            public Context getContext() {
                return ChatActivity.this;
            }

            @Override
            public void requestResults(boolean hasInternet, HttpResponse response,
                                       JSONObject result, String value) {
                try{
                    pullToRefreshLayout.setRefreshing(false);
                }catch (Exception e){}
                if (hasInternet) {

                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        try {
                            JSONArray chatArray = result.getJSONArray("data");
                            List<Chat> dataList = new ArrayList<Chat>();
                            for (int i = chatArray.length() - 1; i>=0; i--){
                                JSONObject chatJson = chatArray
                                        .getJSONObject(i);

                                Person sender, receiver;

                                // Same direction rule as in sendMessage: a senderID equal to the
                                // user's ID makes the user the sender, and anything else makes
                                // currentPerson the sender.
                                if (user.getPersonID() == chatJson.optInt("senderID", 0)){
                                    sender = user;
                                    receiver = currentPerson;
                                }else{
                                    receiver = user;
                                    sender = currentPerson;
                                }

                                final Chat chat = new Chat(chatJson.optInt("chatID", 0), sender, receiver, chatJson.optString("message", ""), chatJson.optLong("date", 0), chatJson.optString("viewed", "0").equals("1"));

                                // Each unread message is passed to setViewed with the user's
                                // token, the event and this context before it is cached. Messages
                                // already marked as viewed are skipped.
                                if (!chat.isViewed()) {
                                    chat.setViewed(true, user.getTokenID(), currentEvent, ChatActivity.this);
                                }

                                try {
                                    chatDao.createOrUpdate(chat);
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }

                                dataList.add(chat);
                            }

                            adapter.setDataList(dataList);

                        } catch (JSONException exception) {
                            // A malformed response closes the conversation. This differs from a
                            // non-200 status or no connection, which only show the snackbar and
                            // keep the screen open.
                            finish();

                            SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
                        }
                    } else {
                        SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
                    }
                } else {
                    SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
                }
            }

            @Override
            public DefAPI getAPI() {
                return null;
            }

            @Override
            public void bitmapDelegate(Bitmap bm, int position, int id) {

            }

        }));
    }

    @Override
    public void onReceive() {
        onRefresh();
    }
}
