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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.EventsAdapter;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.view.DividerItemDecoration;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The events tab of MainActivity: the company's events, searched by name on the server when the
 * company tool shows the search bar. Each loaded list is also saved to the database. Tapping an
 * event makes it the stored current event and opens EventActivity in place of MainActivity.
 * Results arrive over EventBus and are received only while the fragment is resumed.
 */
public class EventListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

	private EventsAdapter adapter;
	private SwipeRefreshLayout swipeRefreshLayout;
	private EditText editSearch;

	@Override
	public void onResume() {
		super.onResume();
		EventBus.getDefault().register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_event_list, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		RecyclerView list = (RecyclerView) view.findViewById(R.id.recyclerView);
		editSearch = (EditText) view.findViewById(R.id.editSearch);
		swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.pullToRefreshLayout);

		swipeRefreshLayout.setOnRefreshListener(this);
		GlobalContents.setSwipeRefreshColors(swipeRefreshLayout);

		if (!GlobalContents.getCompanyTool(getActivity()).isSearchBar()) {
			editSearch.setVisibility(View.GONE);
		}
		// The search runs when the keyboard's search action is pressed.
		editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					GlobalContents.dismissKeyboard(getActivity());
					onRefresh();
					return true;
				}
				return false;
			}
		});

		adapter = new EventsAdapter(getActivity());

		list.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL, R.drawable.divider));
		list.setItemAnimator(new DefaultItemAnimator());
		list.setLayoutManager(new LinearLayoutManager(getActivity()));
		list.setAdapter(adapter);

		adapter.setOnClickListener(new BaseRecyclerAdapter.OnClickListener<EventsAdapter.ViewHolder>() {
			@Override
			public void onItemClick(View v, EventsAdapter.ViewHolder viewHolder) {
				enterEvent(viewHolder.event);
			}
		});

		// Start loading data after a short delay
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isAdded()) {
					onRefresh();
				}
			}
		}, 250);
	}

	/**
	 * Loads the events, filtered by the search text when there is one.
	 */
	@Override
	public void onRefresh() {
		swipeRefreshLayout.setRefreshing(true);

		String name = editSearch.getText().toString().trim();
		EventBus.getDefault().post(new EventService.LoadEventsEvent(
				GlobalContents.getGlobalContents(getActivity()).getAuthenticatedUser(),
				name.equals("") ? null : name, null, null, null, null));
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventList(EventService.EventListEvent ev) {
		swipeRefreshLayout.setRefreshing(false);

		if (ev.response.body() != null) {
			adapter.setDataList(ev.response.body());
			EventBus.getDefault().post(new EventService.EventListSaveEvent(ev.response, getActivity().getApplicationContext()));
		} else {
			SnackbarHelper.make(((ToolbarActivity) getActivity()).coordinatorLayout, R.string.snackbar_text_network_error);
		}
	}

	/**
	 * Other event requests post the same error, so only one that ends a load of this list is shown.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventError(EventService.EventErrorEvent ev) {
		if (swipeRefreshLayout.isRefreshing()) {
			swipeRefreshLayout.setRefreshing(false);
			SnackbarHelper.make(((ToolbarActivity) getActivity()).coordinatorLayout, R.string.snackbar_text_network_error);
		}
	}

	private void enterEvent(Event event) {
		GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
		globalContents.setCurrentEvent(event);
		event.saveToBD(getActivity());
		globalContents.storeCurrentEventForSession();

		startActivity(new Intent(getActivity(), EventActivity.class));
		getActivity().finish();
	}
}
