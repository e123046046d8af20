/*
 * Shows each lecture in the platform's two-line row, with its name on the first line and its begin
 * and end times in UTC on the second. The caller's list is kept as given; rows are reused, but
 * their text views are looked up on each bind since no holder is kept.
 */
package com.dalmeria.inevent.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.helper.UTCDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Plain list of lectures, each with its name and its time span, for picking one. It takes no
 * context: rows are inflated from the list's own.
 */
public class ScheduleSimpleAdapter extends BaseAdapter {
    private List<Lecture> dataList = new ArrayList<>();

    public void setDataList(List<Lecture> dataList) {
        this.dataList = dataList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Lecture getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // activityID is the row ID, so a picked row's ID is the lecture's activity ID.
        return dataList.get(position).getActivityID();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        }

        Lecture lecture = dataList.get(position);
        // E.g. "09:00 - 10:30".
        SimpleDateFormat timeFormat = UTCDate.format("HH:mm");
        // Only hours and minutes are shown, so a lecture that ends on a later day shows no day;
        // one UTC formatter, built anew on each bind, formats both ends.
        String time = timeFormat.format(lecture.getDateBeginCal().getTime())
                + " - " + timeFormat.format(lecture.getDateEndCal().getTime());

        ((TextView) convertView.findViewById(android.R.id.text1)).setText(lecture.getName());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(time);

        return convertView;
    }
}
