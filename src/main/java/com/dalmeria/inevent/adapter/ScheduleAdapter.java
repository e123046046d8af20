/*
 * Binds a mixed list of lectures and meetings to RecyclerView rows and filters that list by a
 * search string. Each bind first resets the row styling, then takes one of two branches. Lectures
 * get title highlighting, up to two coloured tags, start and end times, a speaker line and, for a
 * signed-in user outside the personal calendar, an add/remove button that calls the server and
 * flips the lecture's approved flag on success. Meetings get their spot, the other person or guest
 * names, and times. The filter reads dataBackup and swaps the inherited dataList, so dataBackup
 * must hold the full list before filtering.
 */
package com.dalmeria.inevent.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.SortableModel;
import com.dalmeria.inevent.content.Speaker;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.fragment.ScheduleFragment;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.UTCDate;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.view.NewTextView;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleAdapter extends BaseRecyclerAdapter<SortableModel, ScheduleAdapter.ViewHolder> implements Filterable {
    /**
     * Full, unfiltered list searched by getFilter; an empty search makes dataList this very list
     * object, so it must hold every row the screen can show.
     */
    public List<SortableModel> dataBackup = new ArrayList<>();
    private Activity activity;
    /**
     * Signed-in user read once at construction; when it is null, no enrollment controls are set up
     * on lecture rows.
     */
    private Person user;

    /**
     * Starts as PersonalCalendar; setMode only stores the value, so rows change on their next
     * bind, for example after notifyDataSetChanged.
     */
    private ScheduleFragment.Mode mode = ScheduleFragment.Mode.PersonalCalendar;

    public ScheduleAdapter(Activity activity) {
        this.activity = activity;

        final GlobalContents globalContents = GlobalContents.getGlobalContents(activity);
        user = globalContents.getAuthenticatedUser();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_schedule, parent, false);
        // Each holder gets the adapter's click listener, so a row tap reaches it with the holder,
        // whose object field is set during bind.
        ViewHolder vh = new ViewHolder(v, onClickListener);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Items are expected to be a Lecture or a Meeting; anything that is not a Lecture is cast
        // to Meeting below.
        SortableModel object = dataList.get(position);

        // Rows are recycled, so the colour and bold weight left by a highlighted or approved
        // lecture are reset to normal before this item is drawn.
        holder.lectureTitle.setTextColor(activity.getResources().getColor(R.color.text));
        holder.lectureTitle.setTypeface(Typeface.create(holder.lectureTitle.getTypeface(), Typeface.NORMAL));

        if (object instanceof Lecture) {
            final Lecture lecture = (Lecture) object;

            holder.lectureTitle.setText(lecture.getName());
            holder.lectureSpeakers.setText("");
            holder.iconPlace.setVisibility(View.GONE);

            // A highlight value of "1" turns the title bold in the header colour; any other value
            // keeps the reset style.
            if (lecture.getHighlight().equals("1")) {
                holder.lectureTitle.setTextColor(activity.getResources().getColor(R.color.textHeader));
                holder.lectureTitle.setTypeface(holder.lectureTitle.getTypeface(), Typeface.BOLD);
            }

            // Only the first two tags are shown; each slot is hidden when the lecture has fewer
            // tags, so a recycled row never shows a stale tag.
            List<Tag> tags = lecture.getTags();
            if(tags.size() > 0) {
                holder.lectureTag1.setText(tags.get(0).getName());
                holder.lectureTag1.setVisibility(View.VISIBLE);
                // In the general calendar an enrolled lecture (approved "1") gets tags in the
                // plain contrast colour; otherwise each tag's fill and 1 px stroke come from its
                // own colour string, parsed by Color.parseColor.
                if(mode == ScheduleFragment.Mode.GeneralCalendar && lecture.getApproved().equals("1")) {
                    // The tag's background drawable is made mutable first, so the colour set here
                    // stays on this row and does not reach other rows built from the same resource.
                    GradientDrawable shape = (GradientDrawable) holder.lectureTag1.getBackground().mutate();
                    shape.setColor(activity.getResources().getColor(R.color.backgroundMaxContrast));
                    shape.setStroke(1, activity.getResources().getColor(R.color.backgroundMaxContrast));
                } else {
                    GradientDrawable shape = (GradientDrawable) holder.lectureTag1.getBackground().mutate();
                    shape.setColor(Color.parseColor(tags.get(0).getColor()));
                    shape.setStroke(1, Color.parseColor(tags.get(0).getColor()));
                }
            } else {
                holder.lectureTag1.setVisibility(View.GONE);
            }

            if(tags.size() > 1) {
                holder.lectureTag2.setText(tags.get(1).getName());
                holder.lectureTag2.setVisibility(View.VISIBLE);
                if(mode == ScheduleFragment.Mode.GeneralCalendar && lecture.getApproved().equals("1")) {
                    GradientDrawable shape = (GradientDrawable) holder.lectureTag2.getBackground().mutate();
                    shape.setColor(activity.getResources().getColor(R.color.backgroundMaxContrast));
                    shape.setStroke(1, activity.getResources().getColor(R.color.backgroundMaxContrast));
                } else {
                    GradientDrawable shape = (GradientDrawable) holder.lectureTag2.getBackground().mutate();
                    shape.setColor(Color.parseColor(tags.get(1).getColor()));
                    shape.setStroke(1, Color.parseColor(tags.get(1).getColor()));
                }
            } else {
                holder.lectureTag2.setVisibility(View.GONE);
            }

            Calendar lectureCalendarBegin = Calendar.getInstance();
            // Begin and end are strings of seconds since the epoch; multiplying by 1000L gives
            // milliseconds, so "1500000000" becomes 1500000000000.
            lectureCalendarBegin.setTimeInMillis(Long.parseLong(lecture.getDateBegin()) * 1000L);
            Calendar lectureCalendarEnd = Calendar.getInstance();
            lectureCalendarEnd.setTimeInMillis(Long.parseLong(lecture.getDateEnd()) * 1000L);

            String lectureSpeakers = "";

            // Both ends are shown as hours and minutes, using the formatter that UTCDate supplies.
            SimpleDateFormat simpleDateFormat = UTCDate.format("HH:mm");
            String lectureTimeBegin = simpleDateFormat.format(lectureCalendarBegin.getTime());
            String lectureTimeEnd   = simpleDateFormat.format(lectureCalendarEnd.getTime());

            // Copying into a HashSet drops entries that Speaker's equals treats as equal, and the
            // set's iteration order, not the lecture's order, decides the joined order.
            Set<Speaker> speakersSet = new HashSet<>(lecture.getSpeakers());
            // With an empty set, toArray stores into the given one-slot array and sets slot 0 to
            // null, so the check below leaves the speaker line empty. With one or more speakers,
            // it returns a new array of the set's size.
            Speaker[] speakersArray  = speakersSet.toArray(new Speaker[] {new Speaker()});

            if (speakersArray!=null) {
                try {
                    // Names are joined with ", ", so speakers A and B give "A, B"; null entries
                    // are skipped.
                    if (speakersArray.length > 0 && speakersArray[0] != null) {
                        lectureSpeakers = speakersArray[0].getName();
                        for (int i = 1; i < speakersArray.length; i += 1) {
                            if (speakersArray[i] != null)
                                lectureSpeakers += ", " + speakersArray[i].getName();
                        }
                    }
                } catch (IndexOutOfBoundsException ignored) { }
            }

            holder.lectureTimeBegin.setText(lectureTimeBegin);
            holder.lectureTimeEnd.setText(lectureTimeEnd);
            // An empty result hides the speaker line. Otherwise the line is filled and made
            // visible again, because a recycled row may have had it hidden.
            if(lectureSpeakers.equals("")) holder.lectureSpeakers.setVisibility(View.GONE);
            else {
                holder.lectureSpeakers.setText(lectureSpeakers);
                holder.lectureSpeakers.setVisibility(View.VISIBLE);
            }

            // The bound item is kept on the holder so the click listener can tell which lecture or
            // meeting was tapped.
            holder.object = lecture;
            holder.layoutSelector.setBackgroundResource(R.drawable.schedule);

            // With a signed-in user, enrollment is hidden in the personal calendar. In other modes
            // it shows remove and greys the title for an approved lecture, or shows add otherwise.
            if (user!=null) {
                if(mode == ScheduleFragment.Mode.PersonalCalendar)
                    holder.enrollment.setVisibility(View.GONE);
                else {
                    holder.enrollment.setVisibility(View.VISIBLE);
                    holder.buttonEnroll.setVisibility(View.VISIBLE);
                    if (lecture.getApproved().equals("1")) {
                        holder.enrollment.setBackgroundResource(R.drawable.button_circular_remove);
                        holder.buttonEnroll.setText(activity.getText(R.string.md_remove));
                        holder.lectureTitle.setTextColor(activity.getResources().getColor(R.color.textDisabled));
                    } else {
                        holder.enrollment.setBackgroundResource(R.drawable.button_circular_add);
                        holder.buttonEnroll.setText(activity.getText(R.string.md_add));
                        holder.lectureTitle.setTextColor(activity.getResources().getColor(R.color.text));
                    }

                    // Every bind sets a new touch listener that replaces the old one, so a
                    // recycled button acts on the lecture bound now. Only ACTION_UP starts a
                    // request and returns true; other actions return false.
                    holder.buttonEnroll.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent e) {
                            if (e.getAction() == MotionEvent.ACTION_UP) {
                                Delegate delegate = new Delegate() {
                                    @Override
                                    public void requestResults(boolean success, HttpResponse response, JSONObject json, String message) {
                                        holder.buttonEnroll.setVisibility(View.VISIBLE);
                                        holder.enrollmentProgress.setVisibility(View.GONE);

                                        // success is tested first, so response is only read after
                                        // a successful call. On status 200 the approved flag flips
                                        // between "1" and "0", is saved through saveToBD and every
                                        // row redraws. A 406 shows the activity-is-full error; any
                                        // other result shows a network error.
                                        if (success && response.getStatusLine().getStatusCode() == 200) {
                                            if (lecture.getApproved().equals("1"))
                                                lecture.setApproved("0");
                                            else
                                                lecture.setApproved("1");
                                            lecture.saveToBD(activity);
                                            notifyDataSetChanged();
                                        } else if (success && response.getStatusLine().getStatusCode() == 406)
                                            SnackbarHelper.error(holder.buttonEnroll, R.string.snackbar_text_activity_is_full);
                                        else
                                            SnackbarHelper.make(holder.buttonEnroll, R.string.snackbar_text_network_error);
                                    }

                                    @Override
                                    public Context getContext() {
                                        return null;
                                    }
                                };

                                // Approved lectures are dismissed and others bound, both with the
                                // user's token; the flag itself only changes in the delegate after
                                // a 200 reply.
                                if (lecture.getApproved().equals("1"))
                                    lecture.dismiss(user.getTokenID(), new DefAPI(delegate));
                                else
                                    lecture.bind(user.getTokenID(), new DefAPI(delegate));

                                // The button is swapped for the progress wheel until the delegate
                                // restores it.
                                holder.buttonEnroll.setVisibility(View.GONE);
                                holder.enrollmentProgress.setVisibility(View.VISIBLE);
                                return true;
                            } else
                                return false;
                        }
                    });
                }
            }

        } else {
            // Meeting rows never show enrollment and use the disabled background; the spot fills
            // the speaker line, next to the place icon.
            final Meeting meeting = (Meeting) object;

            holder.enrollment.setVisibility(View.GONE);
            holder.layoutSelector.setBackgroundResource(R.drawable.schedule_disabled);

            holder.object = meeting;
            holder.lectureSpeakers.setText(meeting.getSpot());
            holder.iconPlace.setVisibility(View.VISIBLE);

            // When the meeting has a person other than the user, the title names that person.
            // Otherwise it lists every guest's personName after the "meeting with" text, so guests
            // A and B give "<with text>: A, B". A meeting with no guests shows the empty-slot text
            // instead.
            if (meeting.getPerson() != null && user != null && user.getPersonID() != meeting.getPerson().getPersonID())
                holder.lectureTitle.setText(activity.getString(R.string.text_meeting_with) + " " + meeting.getPerson().getName());
            else {
                JSONArray guests = meeting.getGuests();
                String names = activity.getString(R.string.text_meeting_with) + ": ";
                // first keeps the separator off the front and only turns false once a name is
                // added, so a guest whose JSON lacks personName adds no stray comma.
                boolean first = true;

                for (int i = 0; i < guests.length(); i += 1) {
                    try {
                        String name = guests.getJSONObject(i).getString("personName");
                        if (!first)
                            names += ", ";
                        names += name;
                        first = false;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (guests.length() == 0) names = activity.getString(R.string.text_empty_meeting_slot);

                holder.lectureTitle.setText(names);
            }

            // Tags are hidden here because a recycled lecture row may have shown them.
            holder.lectureTag1.setVisibility(View.GONE);
            holder.lectureTag2.setVisibility(View.GONE);

            Calendar lectureCalendarBegin = Calendar.getInstance();
            // Meeting times are seconds, scaled to milliseconds the same way as lecture times.
            lectureCalendarBegin.setTimeInMillis(meeting.getDateBegin() * 1000L);
            Calendar lectureCalendarEnd = Calendar.getInstance();
            lectureCalendarEnd.setTimeInMillis(meeting.getDateEnd() * 1000L);

            SimpleDateFormat simpleDateFormat = UTCDate.format("HH:mm");
            String lectureTimeBegin = simpleDateFormat.format(lectureCalendarBegin.getTime());
            String lectureTimeEnd   = simpleDateFormat.format(lectureCalendarEnd.getTime());

            holder.lectureTimeBegin.setText(lectureTimeBegin);
            holder.lectureTimeEnd.setText(lectureTimeEnd);
            // Made visible again because a recycled lecture row may have hidden the speaker line.
            holder.lectureSpeakers.setVisibility(View.VISIBLE);
        }
    }

    @SuppressLint("DefaultLocale")
    @Override
    public Filter getFilter() {
        return new Filter() {
            @SuppressLint("DefaultLocale")
            @Override
            protected Filter.FilterResults performFiltering(CharSequence constraint) {
                // Android's Filter calls this on a worker thread. An empty constraint returns
                // dataBackup itself. Otherwise the search is lowercased and each item is kept if
                // its own isSimilar accepts it; meetings also get the activity.
                Filter.FilterResults results = new Filter.FilterResults();

                if (constraint.length() == 0) {
                    results.values = dataBackup;
                    results.count = dataBackup.size();
                } else {
                    final List<SortableModel> filteredData = new ArrayList<>();
                    final String filterPattern = constraint.toString().toLowerCase();

                    for (int i = 0; i < dataBackup.size(); i += 1) {
                        if (dataBackup.get(i) instanceof Lecture) {
                            if (((Lecture) dataBackup.get(i)).isSimilar(filterPattern))
                                filteredData.add(dataBackup.get(i));
                        } else if (((Meeting) dataBackup.get(i)).isSimilar(filterPattern, activity))
                            filteredData.add(dataBackup.get(i));
                    }

                    results.values = filteredData;
                    results.count = filteredData.size();
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
                // Runs on the main thread: dataList becomes the filtered list, or dataBackup
                // itself, and then every row redraws.
                dataList = (List<SortableModel>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    public ScheduleFragment.Mode getMode() {
        return mode;
    }

    public void setMode(ScheduleFragment.Mode mode) {
        this.mode = mode;
    }

    /**
     * Looks up the row's views once at creation and forwards a tap anywhere on the row to the
     * adapter's listener, together with this holder.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private BaseRecyclerAdapter.OnClickListener<ViewHolder> onClickListener;

        public SortableModel object;
        public View layoutSelector;
        public NewTextView lectureTitle;
        public NewTextView lectureSpeakers;
        public NewTextView lectureTimeBegin;
        public NewTextView lectureTimeEnd;
        public View iconPlace;
        public View enrollment;
        public TextView buttonEnroll;
        public ProgressWheel enrollmentProgress;
        public TextView lectureTag1;
        public TextView lectureTag2;

        public ViewHolder(View v, BaseRecyclerAdapter.OnClickListener<ViewHolder> onClickListener) {
            super(v);
            v.setOnClickListener(this);
            this.onClickListener = onClickListener;

            layoutSelector = v.findViewById(R.id.layoutSelector);
            lectureTitle = (NewTextView) v.findViewById(R.id.lectureTitle);
            lectureSpeakers = (NewTextView) v.findViewById(R.id.lectureSpeakers);
            lectureTimeBegin = (NewTextView) v.findViewById(R.id.lectureTimeBegin);
            lectureTimeEnd = (NewTextView) v.findViewById(R.id.lectureTimeEnd);
            iconPlace = v.findViewById(R.id.iconPlace);
            enrollment = v.findViewById(R.id.enrollment);
            buttonEnroll = (TextView) v.findViewById(R.id.buttonEnroll);
            enrollmentProgress = (ProgressWheel) v.findViewById(R.id.enrollmentProgress);
            lectureTag1 = (TextView) v.findViewById(R.id.lectureTag1);
            lectureTag2 = (TextView) v.findViewById(R.id.lectureTag2);
        }

        @Override
        public void onClick(View v) {
            // A tap is ignored when no listener was given.
            if (onClickListener != null)
                onClickListener.onItemClick(v, this);
        }
    }
}
