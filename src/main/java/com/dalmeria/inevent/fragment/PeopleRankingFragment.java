/*
 * Shows a ranking of people for the current event and opens a person's screen when a row is
 * tapped. onResume registers with EventBus and reads the authenticated user and current event;
 * onRefresh sends both in a ranking request, and the reply handler unpacks a ranking array into
 * the adapter. A pull gesture, or a short delay after the view is built, starts each load.
 */
package com.dalmeria.inevent.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.PersonActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.PeopleRankingAdapter;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.view.DividerItemDecoration;
import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PeopleRankingFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener {
    private PeopleRankingAdapter adapter;
    /**
     * Read in onResume and sent with every ranking request.
     */
    private Event event;
    private Person user;
    private com.dalmeria.inevent.helper.SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so ranking replies that arrive while paused are not
        // delivered here.
        EventBus.getDefault().register(this);
        GlobalContents gc = GlobalContents.getGlobalContents(getActivity());
        this.user = gc.getAuthenticatedUser();
        this.event = gc.getCurrentEvent();
    }
    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_people_ranking, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        final RecyclerView list = (RecyclerView) view.findViewById(R.id.recyclerView);
        TextView imageBig = (TextView) view.findViewById(R.id.imageBig);
        TextView imageSmall = (TextView) view.findViewById(R.id.imageSmall);
        TextView textTitle = (TextView) view.findViewById(R.id.textTitle);
        TextView textMessage = (TextView) view.findViewById(R.id.textMessage);
        swipeRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) view.findViewById(R.id.pullToRefreshLayout);

        imageBig.setText(R.string.md_insert_chart);
        imageSmall.setText(R.string.md_person);
        textTitle.setText(R.string.text_no_content_speakers_title);
        textMessage.setText(R.string.text_no_content_speakers_message);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setScrollView(list);
        GlobalContents.setSwipeRefreshColors(swipeRefreshLayout);


        adapter = new PeopleRankingAdapter(getActivity());

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());

        list.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL, R.drawable.divider));
        list.setItemAnimator(new DefaultItemAnimator());
        list.setLayoutManager(layoutManager);
        list.setAdapter(adapter);
        // Start loading data after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The first load starts 250 ms after the view is built, on the main thread, since
                // the Handler is created in onViewCreated; onRefresh sends the user and event
                // fields that onResume assigns.
                onRefresh();
            }
        }, 250);
        adapter.setOnClickListener(new BaseRecyclerAdapter.OnClickListener<PeopleRankingAdapter.ViewHolder>() {
            @Override
            public void onItemClick(View view, PeopleRankingAdapter.ViewHolder viewHolder) {
                // The row's raw JSON must hold personID as a number for this read to succeed.
                int personID = viewHolder.data.self.get("personID").getAsInt();

                Intent intent = new Intent(getActivity(), PersonActivity.class);
                intent.putExtra("personID", personID);
                getActivity().startActivity(intent);
                GlobalContents.slideTransitionBegin(getActivity());
            }
        });
    }

    @Override
    public void onRefresh(){
        // The spinner is switched on for both a pull and the delayed first load; the reply handler
        // switches it off.
        swipeRefreshLayout.setRefreshing(true);
        EventBus.getDefault().post(new PersonService.LoadPeopleRankingListEvent(this.user, this.event));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadPeopleRankingList(PersonService.PeopleRankingListEvent ev){
        if(ev.response.body() != null) {
            // The reply must hold at least one element whose JSON has a ranking array; each entry
            // is wrapped in its own JsonResponse, and the adapter's list is replaced, not merged.
            JsonArray rawPeopleRanking = ev.response.body().get(0).self.getAsJsonArray("ranking");
            List<JsonResponse> peopleRanking = new ArrayList<>();
            for(int i=0; i<rawPeopleRanking.size(); i++) {
                peopleRanking.add(new JsonResponse(rawPeopleRanking.get(i).getAsJsonObject()));
            }
            adapter.setDataList(peopleRanking);
        }else{
            // A null body shows the network-error snackbar on the host activity, which is cast to
            // ToolbarActivity for its coordinator layout.
            SnackbarHelper.make(((ToolbarActivity)getActivity()).coordinatorLayout, R.string.snackbar_text_network_error);
        }
        // The spinner stops in both cases; the null check covers a reply arriving before the view
        // has set the field.
        if(swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
    }
}
