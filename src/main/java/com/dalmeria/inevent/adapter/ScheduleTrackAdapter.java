package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Tag;

import java.util.ArrayList;
import java.util.List;

/**
 * Single-choice list of tags for the filter dialogs. Position 0 is always an added "all" entry
 * with ID -1, which the dialogs read as "no filter"; the given tags follow in their order.
 */
public class ScheduleTrackAdapter extends BaseAdapter {
    private Context context;
    private List<Tag> dataList = new ArrayList<>();

    public ScheduleTrackAdapter(Context context, List<Tag> tags) {
        this.context = context;

        // The caller's list is copied, not changed.
        int eventID = tags.size() > 0 ? tags.get(0).getEventID() : 0;
        dataList.add(new Tag(-1, eventID, context.getString(R.string.filter_all), "#000000", Tag.TYPE.activity));
        dataList.addAll(tags);
    }

    /**
     * Position of the tag with the same ID, or 0 (the "all" entry) when it is not listed.
     */
    public int getItemPosition(Tag tag) {
        int position = dataList.indexOf(tag);
        return position == -1 ? 0 : position;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Tag getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return dataList.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The single-choice row is Checkable, so the list's CHOICE_MODE_SINGLE shows the choice.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_single_choice, parent, false);
        }

        ((TextView) convertView).setText(dataList.get(position).getName());

        return convertView;
    }
}
