/*
 * Shows the current event's news in a swipe-to-refresh list, and gives staff a menu for sending
 * messages. onCreateView wires up the list, adapter and refresh layout, then triggers onRefresh
 * 250 ms later. Each refresh builds a LoadNews delegate: its constructor requests the first page
 * and installs an endless-scroll listener that requests further pages through the same delegate.
 * requestResults turns the JSON "data" array into adapter rows, replacing them on the first page
 * and appending on later pages. The fields set in onCreateView are used by LoadNews and the menu
 * handlers, so those only work after the view is created.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.ListView;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.LectureSelectorActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.SendMessageActivity;
import com.dalmeria.inevent.adapter.MenuEventAdapter;
import com.dalmeria.inevent.adapter.NewsAdapter;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EndlessScrollListener;
import com.dalmeria.inevent.helper.UnavailableContent;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment containing news from a specific event
 */
public class NewsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /*
    * Fragment components
    * */
    private View rootView = null;
    private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;
    /**
     * Set by casting the host activity, so this fragment must be attached to an EventActivity.
     * LoadNews reads currentEvent and unavailableContentHandler from it.
     */
    private EventActivity mainActivity = null;
    /**
     * Kept as a field so the dialog's item click listener can dismiss it after starting the chosen
     * screen.
     */
    private AlertDialog dialog;
    private ListView flowList;
    private NewsAdapter adapter;
    private GlobalContents globalContents;
    private Handler handler;
    /**
     * Read once in onCreateView and may be null; the menu code checks for null before calling
     * isStaff.
     */
    private Person user;

    public NewsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Throws ClassCastException if the host activity is not an EventActivity.
        mainActivity = (EventActivity) getActivity();

        /*
        * Sets title of ActionBar
        * */
        mainActivity.getSupportActionBar().setTitle(R.string.newsTitle);

        /*
        * Sets up empty view
        * */
        mainActivity.setEmptyText(getString(R.string.noNews));

        /*
        * Get global content
        * */
        globalContents = GlobalContents.getGlobalContents(mainActivity);

        user = globalContents.getAuthenticatedUser();

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_news, container, false);


        flowList = (ListView) rootView.findViewById(R.id.listView);
        mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
        mPullToRefreshLayout.setOnRefreshListener(this);

        mPullToRefreshLayout.setScrollView(flowList);
        GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);

        adapter = new NewsAdapter(mainActivity);
        flowList.setAdapter(adapter);

        // The Handler binds to the looper of the thread running onCreateView, so the delayed
        // onRefresh runs on that same thread after the view has been returned.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                onRefresh();
            }
        }, 250);


        return rootView;
    }

    @Override
    public void onRefresh() {
        // Every refresh makes a new LoadNews whose offset starts at 0. Its constructor replaces
        // the list's scroll listener, so paging always starts again from the first page. The
        // instance is not stored; it is reached through the api object and the scroll listener.
        mPullToRefreshLayout.setRefreshing(true);
        new LoadNews(adapter, "self", flowList, mPullToRefreshLayout);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // When oldAsShit() is true, every user gets a menu (flow_staff_old or flow_old). Otherwise
        // only staff get flow_staff, and other users get no items from this fragment.
        if (GlobalContents.oldAsShit()) {
            // Inflate the menu; this adds items to the action bar if it is present.
            if (user != null && user.isStaff(mainActivity))
                inflater.inflate(R.menu.flow_staff_old, menu);
            else
                inflater.inflate(R.menu.flow_old, menu);
        } else {
            if (user != null && user.isStaff(mainActivity))
                inflater.inflate(R.menu.flow_staff, menu);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        // Only the send-message item is handled here; every other id, including Home/Up, falls
        // through to the superclass.
        switch (id) {
            case R.id.action_send_message:

                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                builder.setTitle(R.string.dialog_send_message_title);
                View inflatedView = mainActivity.getLayoutInflater().inflate(R.layout.dialog_select_message, null);
                ViewGroup layoutList = (ViewGroup) inflatedView;
                // Assumes the ListView is the first child of the root of dialog_select_message.
                ListView listView = (ListView) layoutList.getChildAt(0);
                List<MenuEventAdapter.Data> list = new ArrayList<>();
                MenuEventAdapter.Data data = new MenuEventAdapter.Data();
                data.title = mainActivity.getString(R.string.dialog_send_message_event);
                data.subtitle = "";
                data.icon = getString(R.string.md_event);
                // The click handler switches on ids 0 and 1, matching the tags given to these two
                // rows: 0 for the whole event, 1 for an activity.
                data.tag = 0;
                data.badge = 0;
                list.add(data);

                MenuEventAdapter.Data data2 = new MenuEventAdapter.Data();
                data2.title = mainActivity.getString(R.string.dialog_send_message_activity);
                data2.subtitle = "";
                data2.icon = getString(R.string.md_group);
                data2.tag = 1;
                data2.badge = 0;
                list.add(data2);

                MenuEventAdapter adapter = new MenuEventAdapter(getActivity());
                adapter.setDataList(list);
                listView.setAdapter(adapter);
                builder.setView(inflatedView);

                // show() returns the dialog instance, and the listener below uses it to close the
                // dialog.
                dialog = builder.show();

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        MenuEventAdapter.MenuIdentification holder = (MenuEventAdapter.MenuIdentification) view.getTag();
                        Intent intent;
                        switch (holder.id) {
                            case 0:
                                intent = new Intent(mainActivity, SendMessageActivity.class);
                                intent.putExtra("TARGET", 0);
                                // Started from the activity, so the result for request code 4 goes
                                // to EventActivity's onActivityResult, not to this fragment.
                                // TARGET 0 is passed as an extra.
                                mainActivity.startActivityForResult(intent, 4);

                                mainActivity.overridePendingTransition(R.animator.schedule_selector_transition,
                                        R.animator.schedule_selector_transition_back);

                                break;
                            case 1:
                                intent = new Intent(mainActivity, LectureSelectorActivity.class);
                                // Request code 2, which the host activity also receives, as in the
                                // case above.
                                mainActivity.startActivityForResult(intent, 2);

                                mainActivity.overridePendingTransition(R.animator.schedule_selector_transition,
                                        R.animator.schedule_selector_transition_back);

                                break;
                        }

                        // Runs for any row, so the dialog closes even when the id matches neither
                        // case.
                        dialog.dismiss();

                    }
                });
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    class LoadNews extends Delegate {

        /**
         * Number of news items fetched so far; it is sent as the paging offset, and 0 also means
         * the response replaces the list.
         */
        private int offset = 0;
        /**
         * Counts pages parsed successfully; used to rebuild offset after each page.
         */
        private int counter = 0;
        private NewsAdapter adapter;
        private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;
        private DefAPI api;

        public LoadNews(NewsAdapter adapter, final String selection, ListView flowList,
                        final com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout) {

            this.mPullToRefreshLayout = mPullToRefreshLayout;
            this.adapter = adapter;
            // Hides any earlier "no content" or "no network" notice before the new request starts.
            mainActivity.unavailableContentHandler.dismiss();

            api = new DefAPI(this);
            mainActivity.currentEvent.news(selection, GlobalContents.getGlobalContents(mainActivity)
                    .getAuthenticatedUser().getTokenID(), offset, api);


            // Replaces any listener set by an earlier LoadNews. Requests from it share this
            // delegate and api, so responses go through requestResults and use the offset updated
            // there.
            flowList.setOnScrollListener(new EndlessScrollListener() {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {

                    // Load the next page once the list holds more than 10 items
                    if (totalItemsCount > 10) {
                        // The page argument is ignored; the request uses the offset field. Lists
                        // of 10 items or fewer never ask for more.
                        mPullToRefreshLayout.setRefreshing(true);
                        mainActivity.currentEvent.news(selection, GlobalContents.getGlobalContents(mainActivity)
                                .getAuthenticatedUser().getTokenID(), offset, api);
                    }
                }
            });
        }

        /*
         * Handles the news request response and fills the adapter
         * */
        @Override
        public void requestResults(boolean result, HttpResponse response, JSONObject content, String error) {

            if (result) {
                // Only 200 fills the list; 401 and every other status show the no-network notice.
                switch (response.getStatusLine().getStatusCode()) {
                    case 200:
                        int len = 0;

                        // Convert to Data
                        List<NewsAdapter.Data> flowArray = new ArrayList<>();
                        try {

                            // A missing "data" key throws JSONException. The catch then returns
                            // early and the adapter is left unchanged.
                            JSONArray obj = content.getJSONArray("data");

                            len = obj.length();
                            for (int i = 0; i < len; i++) {

                                NewsAdapter.Data flow = new NewsAdapter.Data();
                                flow.categoryType = "news";
                                flow.senderID = obj
                                        .getJSONObject(i)

                                        .optString("senderID", "");

                                flow.receiverID = obj
                                        .getJSONObject(i)

                                        .optString("receiverID", "");

                                flow.message = obj
                                        .getJSONObject(i)
                                        .optString("message", "");

                                flow.senderName = obj.getJSONObject(i)
                                        .optString("senderName", "");

                                // "date" is required and parsed as a long. A missing key throws
                                // during the loop, and the partly built flowArray is thrown away
                                // because it is only applied after the loop.
                                flow.timestamp = Long.parseLong(obj.getJSONObject(i)
                                        .getString("date"));

                                flowArray.add(flow);

                            }


                            // Set data set or append data to list
                            if(offset == 0) {
                                // The first page replaces all rows; an empty first page shows the
                                // no-content notice instead.
                                adapter.setDataSet(flowArray);
                                if(flowArray.size() == 0) {
                                    mainActivity.unavailableContentHandler.show(UnavailableContent.Type.NO_CONTENT);
                                }
                            }  else {
                                for(NewsAdapter.Data flow : flowArray) {
                                    // Later pages are appended one row at a time, followed by a
                                    // single notify.
                                    adapter.addToDataSet(flow);
                                }
                                adapter.notifyDataSetChanged();
                            }

                            // count total of elements got
                            offset = len + (counter * 25);
                            // The counter is incremented after offset is computed from it,
                            // assuming earlier pages held 25 items each. Example: a first page of
                            // 25 gives offset 25 + 0×25 = 25 and counter 1. A second page of 25
                            // gives 25 + 1×25 = 50. A third page of 10 gives 10 + 2×25 = 60.
                            counter++;

                        } catch (JSONException e) {
                            e.printStackTrace();
                            return;
                        }
                        // Runs after both the replace and the append branches.
                        adapter.notifyDataSetChanged();
                        break;
                    case 401:
                        mainActivity.unavailableContentHandler.show(UnavailableContent.Type.NO_NETWORK);
                        break;
                    default:
                        mainActivity.unavailableContentHandler.show(UnavailableContent.Type.NO_NETWORK);
                }
            } else {
                mainActivity.unavailableContentHandler.show(UnavailableContent.Type.NO_NETWORK);
            }

            // Stops the spinner for every status and for a failed request. The JSONException path
            // returns before reaching this line.
            mPullToRefreshLayout.setRefreshing(false);

        }

        @Override
        public DefAPI getAPI() {
            // Returns null rather than the api field this delegate created.
            return null;
        }

        @Override
        public Context getContext() {
            // Requests made through DefAPI(this) get the host EventActivity as their context.
            return mainActivity;
        }

        @Override
        public void bitmapDelegate(Bitmap bitmap, int status, int connectionID) {
            /*do nothing*/
        }

        
    }
}
