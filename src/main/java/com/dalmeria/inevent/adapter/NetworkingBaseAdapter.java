/*
 * Adds tag filtering on top of BaseRecyclerAdapter for lists of people or chats. backupDataList
 * holds the full list and dataList holds what is shown. The two are the same object when no filter
 * is active, which is how the append methods detect filtering.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.PersonChat;
import com.dalmeria.inevent.content.Tag;

import java.util.ArrayList;
import java.util.List;

public abstract class NetworkingBaseAdapter<D, T extends RecyclerView.ViewHolder> extends BaseRecyclerAdapter<D, T> {

    protected List<D> backupDataList = new ArrayList<>();

    @Override
    public void setDataList(List<D> dataList) {
        super.setDataList(dataList);
        backupDataList = dataList;
    }

    @Override
    public void appendToDataList(List<D> addDataList) {
        // Compared by reference before the base call: different objects mean a filter is applied.
        boolean filtered = this.dataList != backupDataList;
        super.appendToDataList(addDataList);
        // After an append, the backup is set to the current dataList; if a filter is active, the
        // appended items are added to the backup instead.
        if (filtered) {
            backupDataList = new ArrayList<>(backupDataList);
            backupDataList.addAll(addDataList);
        } else
            backupDataList = this.dataList;
    }

    @Override
    public void addToDataList(D data) {
        boolean filtered = this.dataList != backupDataList;
        super.addToDataList(data);
        if (filtered) {
            // A copy is made so the previous backup list object is not modified.
            backupDataList = new ArrayList<>(backupDataList);
            backupDataList.add(data);
        } else
            backupDataList = this.dataList;
    }

    public void setTagFilter(List<Tag> tags, Context c) {

        // An empty tag list removes the filter. Otherwise only Person items, or PersonChat items
        // whose person has any of the tags, are kept; items of any other type are dropped.
        if (tags.size() > 0) {
            dataList = new ArrayList<>();

            for (D d : backupDataList) {
                boolean hasTag = false;

                if (d instanceof Person)
                    hasTag = ((Person) d).hasAnyOfTags(tags, c);
                else if (d instanceof PersonChat)
                    hasTag = ((PersonChat) d).getPerson().hasAnyOfTags(tags, c);

                if (hasTag)
                    dataList.add(d);
            }

        } else
            dataList = backupDataList;

        notifyDataSetChanged();
    }
}
