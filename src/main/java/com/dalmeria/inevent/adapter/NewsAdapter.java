/*
 * Keeps a list of news messages and turns each into a row of the shared flow layout. setDataSet
 * swaps in a new list and refreshes the view, while addToDataSet appends to the current list
 * without notifying, so appended rows only appear after the next notifyDataSetChanged. Each row's
 * fixed parts are set once when it is inflated, and getView then fills only the sender, text and
 * relative time.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.helper.TimeHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * List of news messages: the sender as title, the message below and how long ago it was sent.
 * Rows use the notification flow layout with the message icon.
 */
public class NewsAdapter extends BaseAdapter {
    /**
     * Serves both as the inflater context and as the context TimeHelper formats the time with.
     */
    private Activity activity;
    private List<Data> dataSet = new ArrayList<>();

    public NewsAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * The old rows are replaced, and the list is notified.
     */
    public void setDataSet(List<Data> dataSet) {
        this.dataSet = dataSet;
        notifyDataSetChanged();
    }

    /**
     * Appends to whichever list setDataSet last handed over, so that caller's list grows too.
     */
    public void addToDataSet(Data data) {
        dataSet.add(data);
    }

    @Override
    public int getCount() {
        return dataSet.size();
    }

    @Override
    public Object getItem(int position) {
        return dataSet.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The ID is just the position, so it does not stay with a message when the list is
        // replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // The message icon, the hidden lecture time and the visible message are the same for every
        // row, so they are set only on inflation and recycled rows keep them.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.adapter_flow, parent, false);

            holder = new ViewHolder();
            holder.flowType = (TextView) convertView.findViewById(R.id.flowType);
            holder.flowTitle = (TextView) convertView.findViewById(R.id.flowTitle);
            holder.flowMessage = (TextView) convertView.findViewById(R.id.flowMessage);
            holder.flowTime = (TextView) convertView.findViewById(R.id.flowTime);
            convertView.findViewById(R.id.flowLectureTime).setVisibility(View.GONE);
            holder.flowType.setText(R.string.md_message);
            holder.flowMessage.setVisibility(View.VISIBLE);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        Data data = dataSet.get(position);
        holder.flowTitle.setText(data.senderName);
        holder.flowMessage.setText(data.message);
        // The timestamp is in epoch seconds.
        holder.flowTime.setText(TimeHelper.fromNow(new Date(data.timestamp * 1000L), activity));

        return convertView;
    }

    /**
     * Stored as the row's tag so a recycled row reaches its views without searching again.
     */
    public static class ViewHolder {
        public TextView flowType;
        public TextView flowTitle;
        public TextView flowMessage;
        public TextView flowTime;
    }

    /**
     * One message, as NewsFragment reads it from the server.
     */
    public static class Data {
        public String categoryType;
        public String senderID;
        public String receiverID;
        public String message;
        public String senderName;
        // Epoch seconds.
        public long timestamp;
    }
}
