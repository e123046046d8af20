/*
 * Shows a fixed menu of entries, each a title and a picture given as string resource IDs, with a
 * Type that callers read through getType to decide what a tapped entry opens. Rows are inflated on
 * demand, and their two text views are filled on each bind.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;

import java.util.ArrayList;
import java.util.List;

public class MoreAdapter extends BaseAdapter {
    private Activity activity;
    private GlobalContents globalContents;
    private List<Data> dataList = new ArrayList<>();

    public MoreAdapter(Activity activity) {
        this.activity = activity;
        this.globalContents = GlobalContents.getGlobalContents(activity);
    }

    public void setDataList(List<Data> dataList) {
        this.dataList = dataList;
        // notifyDataSetInvalidated tells attached views the previous data is no longer valid,
        // rather than merely changed.
        notifyDataSetInvalidated();
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Data getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the ID, since entries have no ID of their own.
        return position;
    }

    public Type getType(int pos){
        return dataList.get(pos).type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null)
            convertView = activity.getLayoutInflater().inflate(R.layout.adapter_more, null);

        TextView moreTitle = (TextView) convertView.findViewById(R.id.moreTitle);
        TextView morePicture = (TextView) convertView.findViewById(R.id.morePicture);
        MoreAdapter.Data data = getItem(position);
        moreTitle.setText(data.title);
        // The picture is set as text, so it is a string resource rather than an image.
        morePicture.setText(data.picture);

        return convertView;
    }

    public static class Data{
        public Data(Type type, int title, int picture){
            this.type = type;
            this.title = title;
            this.picture = picture;
        }

        public int title;
        public int picture;
        public Type type;
    }

    public enum Type{
        QUESTION, COMMENT, QUIZ, FEEDBACK, MATERIAL
    }
}
