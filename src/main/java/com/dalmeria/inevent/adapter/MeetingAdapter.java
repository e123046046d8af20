/*
 * Draws the rows of one day for a host's meeting page from the dataList that MeetingBaseAdapter
 * fills through setDataList, where each item is either a Lecture or a Meeting. getView inflates a
 * row once, keeps its views in a ViewHolder stored as the row tag, and refills that holder on
 * every call. For a Meeting, the viewer's role and the slot's state decide both the title and
 * whether the row gets the active or the disabled background. Times are formatted as HH:mm from
 * each model's begin and end calendars, and the place line appears only when a place is set.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.SortableModel;
import com.dalmeria.inevent.helper.UTCDate;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One day of a host's meeting slots, with the user's own lectures in between (as busy rows). The
 * host and staff see who booked each slot; other users see whether they can book it, whether it
 * is theirs, or that it is taken. Row taps are handled by the fragment.
 */
public class MeetingAdapter extends MeetingBaseAdapter {
    /**
     * Whose slots these are; compared by person ID with the viewing user to pick the host view.
     */
    private Person host;

    /**
     * The activity and user are fields inherited from the base adapter; the list stays empty until
     * setDataList is called.
     */
    public MeetingAdapter(Activity activity, Person user, Person host) {
        super();
        this.activity = activity;
        this.user = user;
        this.host = host;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A recycled row was also inflated here, so the views hidden below stay hidden and are not
        // reset on reuse.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.adapter_schedule, parent, false);

            holder = new ViewHolder();
            holder.layoutSelector = convertView.findViewById(R.id.layoutSelector);
            holder.title = (TextView) convertView.findViewById(R.id.lectureTitle);
            holder.place = (TextView) convertView.findViewById(R.id.lectureSpeakers);
            holder.timeBegin = (TextView) convertView.findViewById(R.id.lectureTimeBegin);
            holder.timeEnd = (TextView) convertView.findViewById(R.id.lectureTimeEnd);
            holder.iconPlace = convertView.findViewById(R.id.iconPlace);
            convertView.findViewById(R.id.enrollment).setVisibility(View.GONE);
            convertView.findViewById(R.id.lectureTag1).setVisibility(View.GONE);
            convertView.findViewById(R.id.lectureTag2).setVisibility(View.GONE);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        SortableModel object = dataList.get(position);

        // A new formatter is built on each call, so rows share no formatter state.
        SimpleDateFormat timeFormat = UTCDate.format("HH:mm");
        String place;

        // Any item that is not a Lecture is cast to Meeting, so the list must hold only these two
        // types or the cast throws.
        if (object instanceof Lecture) {
            Lecture lecture = (Lecture) object;

            // The user's own lectures only mark the time as busy.
            holder.title.setText(lecture.getName());
            holder.timeBegin.setText(timeFormat.format(lecture.getDateBeginCal().getTime()));
            holder.timeEnd.setText(timeFormat.format(lecture.getDateEndCal().getTime()));
            holder.layoutSelector.setBackgroundResource(R.drawable.schedule_disabled);
            place = lecture.getLocation();
        } else {
            Meeting meeting = (Meeting) object;
            boolean available;

            // The host and staff check comes first, so they see guest names even on a slot that
            // others could still book.
            if (user.getPersonID() == host.getPersonID() || user.isStaff(activity)) {
                // The host and staff see the guests; a slot with none is free.
                JSONArray guests = meeting.getGuests();
                String names = "";
                for (int i = 0; i < guests.length(); i++) {
                    try {
                        // The separator goes before each name after the first, so guests A and B
                        // read "A, B".
                        if (!names.equals("")) names += ", ";
                        names += guests.getJSONObject(i).getString("personName");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Free means no guests at all; with two guests the row reads the meeting-with text
                // plus ": A, B" on the disabled background.
                available = guests.length() == 0;
                holder.title.setText(available ? activity.getString(R.string.text_empty_meeting_slot)
                        : activity.getString(R.string.text_meeting_with) + ": " + names);
            } else if (meeting.isMaySubscribe()) {
                // Bookable slots are checked before the user's own status, so such a slot always
                // shows as empty.
                available = true;
                holder.title.setText(R.string.text_empty_meeting_slot);
            } else if (meeting.getStatus(user) >= 0) {
                // The user is one of the guests of this slot.
                available = true;
                holder.title.setText(activity.getString(R.string.text_meeting_with) + " " + host.getName());
            } else {
                // Reached when the user can neither book the slot nor finds a non-negative status
                // in it.
                available = false;
                holder.title.setText(R.string.text_meeting_slot_taken);
            }

            holder.timeBegin.setText(timeFormat.format(meeting.getDateBeginCal().getTime()));
            holder.timeEnd.setText(timeFormat.format(meeting.getDateEndCal().getTime()));
            // A Lecture row always takes the disabled background, while a Meeting row uses the
            // flag chosen above.
            holder.layoutSelector.setBackgroundResource(available ? R.drawable.schedule : R.drawable.schedule_disabled);
            place = meeting.getSpot();
        }

        // The place line and its icon are hidden when there is no place.
        if (place == null || place.equals("")) {
            holder.place.setVisibility(View.GONE);
            holder.iconPlace.setVisibility(View.GONE);
        } else {
            // Visibility is set back explicitly because a recycled row may have hidden these views
            // for an earlier row with no place.
            holder.place.setText(place);
            holder.place.setVisibility(View.VISIBLE);
            holder.iconPlace.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Caches one row's views so that a recycled row skips the findViewById lookups.
     */
    public static class ViewHolder {
        public View layoutSelector;
        public TextView title;
        public TextView place;
        public TextView timeBegin;
        public TextView timeEnd;
        public View iconPlace;
    }
}
