/*
 * Binds a list of events to recycled card views for a RecyclerView, using the row list and click
 * listener inherited from BaseRecyclerAdapter. onCreateViewHolder inflates a card and gives its
 * holder the shared click listener. onBindViewHolder fills in the name, a date range, the place
 * and the cover image. Taps on a card go through the holder to that listener, which receives the
 * holder and, with it, the bound event.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.UTCDate;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class EventsAdapter extends BaseRecyclerAdapter<Event, EventsAdapter.ViewHolder> {

    /**
     * Source of the image loader used to fetch event covers.
     */
    private GlobalContents globalContents;

    public EventsAdapter(Activity activity) {
        this.globalContents = GlobalContents.getGlobalContents(activity);
    }

    @Override
    public EventsAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_events, viewGroup, false);
        // onClickListener is not declared here; it comes from BaseRecyclerAdapter and is read as
        // each holder is created.
        return new ViewHolder(view, onClickListener);
    }

    @Override
    public void onBindViewHolder(EventsAdapter.ViewHolder viewHolder, int i) {
        // dataList is inherited from BaseRecyclerAdapter; the event is also kept on the holder so
        // click handling can reach it.
        Event e = dataList.get(i);
        viewHolder.event = e;
        String durationText = "";

        // Begin and end are strings holding seconds; if either fails to parse, the catch leaves
        // durationText empty and the row shows no dates.
        try {
            Calendar dateBegin = Calendar.getInstance();
            dateBegin.setTimeInMillis(Long.parseLong(e.getDateBegin()) * 1000L);
            Calendar dateEnd = Calendar.getInstance();
            dateEnd.setTimeInMillis(Long.parseLong(e.getDateEnd()) * 1000L);

            SimpleDateFormat sdf = UTCDate.format("MMM dd");
            String begin = sdf.format(dateBegin.getTime());
            String end = sdf.format(dateEnd.getTime());
            durationText += begin + " - " + end;
            sdf = UTCDate.format("yyyy");
            // The year is taken from the end date only, giving text shaped like MMM dd - MMM dd,
            // yyyy, which is uppercased when set.
            durationText += ", " + sdf.format(dateEnd.getTime());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        viewHolder.eventName.setText(e.getName());
        viewHolder.eventDuration.setText(durationText.toUpperCase());
        viewHolder.eventPlace.setText((e.getCity() + ", " + e.getState()).toUpperCase());
        // The default cover is set first so a recycled holder does not keep the previous event's
        // cover when this event has none to load.
        viewHolder.eventCover.setImageResource(R.drawable.event_cover);

        // Only a non-empty cover that differs from the listed default image path is loaded;
        // otherwise the bundled drawable stays.
        if (!e.getCover().equals("images/512-InEvent-iOS.png") && !e.getCover().equals("")) {
            String url = e.getCover();
            globalContents.getImageLoader(url, viewHolder.eventCover);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView eventCover;
        public ProgressBar eventCoverProgress;
        public TextView eventName;
        public TextView eventDuration;
        public TextView eventPlace;
        public Event event;

        private OnClickListener<EventsAdapter.ViewHolder> onClickListener;

        /**
         * The whole card is the click target, and the listener may be null, which onClick checks
         * before forwarding.
         */
        public ViewHolder(View itemView, OnClickListener<EventsAdapter.ViewHolder> onClickListener) {
            super(itemView);
            itemView.setOnClickListener(this);
            this.onClickListener = onClickListener;

            eventName =  (TextView) itemView.findViewById(R.id.textEventName);
            eventCoverProgress = (ProgressBar) itemView.findViewById(R.id.progressBar);
            eventDuration = (TextView) itemView.findViewById(R.id.textEventDuration);
            eventPlace = (TextView) itemView.findViewById(R.id.textEventPlace);
            eventCover = (ImageView) itemView.findViewById(R.id.imageEventCover);
        }

        @Override
        public void onClick(View v) {
            if (onClickListener != null)
                onClickListener.onItemClick(v, this);
        }
    }
}
