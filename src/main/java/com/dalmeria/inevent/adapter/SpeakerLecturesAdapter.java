/*
 * Builds a filtered copy of the given lectures and shows each in the schedule row layout, adapted
 * once at inflation: the speakers line is reused for the day and place, the enrollment view is
 * hidden and the schedule background is set. Each bind then fills the title, that info line and
 * the begin and end times, all formatted in UTC.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.helper.UTCDate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lectures of one speaker, each with its day, time span and place. Lectures not found in the
 * local database arrive as null and are left out.
 */
public class SpeakerLecturesAdapter extends BaseAdapter {
    private Activity activity;
    private List<Lecture> dataSet = new ArrayList<>();

    public SpeakerLecturesAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Replaces the rows with the non-null lectures of the list.
     */
    public void updateDataSet(List<Lecture> lectures) {
        // A new list is built, so later changes to the caller's list do not reach the rows.
        dataSet = new ArrayList<>();
        for (Lecture lecture : lectures) {
            // Skipping nulls here means every row in getView has a lecture; a null list itself
            // throws NullPointerException.
            if (lecture != null) dataSet.add(lecture);
        }
        notifyDataSetChanged();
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
        // activityID is the row ID, so an ID stays with its lecture.
        return dataSet.get(position).getActivityID();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.adapter_schedule, parent, false);

            holder = new ViewHolder();
            holder.lectureTitle = (TextView) convertView.findViewById(R.id.lectureTitle);
            // The speakers view holds the day and place, not speaker names.
            holder.lectureInfo = (TextView) convertView.findViewById(R.id.lectureSpeakers);
            holder.lectureTimeBegin = (TextView) convertView.findViewById(R.id.lectureTimeBegin);
            holder.lectureTimeEnd = (TextView) convertView.findViewById(R.id.lectureTimeEnd);
            // These settings are the same for every row, so they are done only at inflation and a
            // recycled row keeps them.
            convertView.findViewById(R.id.layoutSelector).setBackgroundResource(R.drawable.schedule);
            convertView.findViewById(R.id.enrollment).setVisibility(View.GONE);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        Lecture lecture = dataSet.get(position);

        // Shown in UTC as ScheduleAdapter does.
        Date begin = lecture.getDateBeginCal().getTime();
        Date end = lecture.getDateEndCal().getTime();

        // The day comes first on the second line, since a speaker's lectures may span days.
        String info = UTCDate.format("dd/MM").format(begin);
        // The null check comes first so a missing location does not throw; null and empty both
        // leave only the day, while "Hall A" gives the day followed by " - Hall A".
        if (lecture.getLocation() != null && !lecture.getLocation().equals(""))
            info += " - " + lecture.getLocation();

        holder.lectureTitle.setText(lecture.getName());
        holder.lectureInfo.setText(info);
        // A new formatter is built for each time, with the same UTC pattern, so begin and end read
        // alike.
        holder.lectureTimeBegin.setText(UTCDate.format("HH:mm").format(begin));
        holder.lectureTimeEnd.setText(UTCDate.format("HH:mm").format(end));

        return convertView;
    }

    public static class ViewHolder {
        public TextView lectureTitle;
        public TextView lectureInfo;
        public TextView lectureTimeBegin;
        public TextView lectureTimeEnd;
    }
}
