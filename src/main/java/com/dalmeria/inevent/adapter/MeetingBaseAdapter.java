package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.widget.BaseAdapter;

import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.SortableModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared data of a day of lectures and meeting slots; subclasses draw the rows. getItem returns
 * the model itself, so list clicks need no cast to SortableModel.
 */
public abstract class MeetingBaseAdapter extends BaseAdapter {
    protected Activity activity;
    protected Person user;
    protected List<SortableModel> dataList = new ArrayList<>();

    /**
     * The old list is replaced.
     */
    public void setDataList(List<SortableModel> dataList) {
        this.dataList = dataList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public SortableModel getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
