/*
 * Feeds a list of speakers to a ListView, one row each with the speaker's name, an optional
 * headline and a picture. Rows are recycled through a ViewHolder kept in the view's tag, so every
 * getView rebinds all fields. The picture first gets an initials bitmap; when the speaker has an
 * image string, the image loader is then handed the same view.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Speaker;
import com.dalmeria.inevent.helper.InitialsDrawer;

import java.util.ArrayList;
import java.util.List;

public class SpeakerAdapter extends BaseAdapter {
    /**
     * Null after neither the constructor nor setDataSet, since a null list is swapped for an empty
     * one. The caller's list is held as given, so putToDataSet adds to it.
     */
    private List<Speaker> dataSet = new ArrayList<>();

    private Activity activity;
    private GlobalContents globalContents;
    private LayoutInflater layoutInflater;

    public SpeakerAdapter(List<Speaker> dataSet, Activity activity) {
        this.dataSet = dataSet;
        this.activity = activity;

        layoutInflater = activity.getLayoutInflater();
        globalContents = GlobalContents.getGlobalContents(getContext());

        if (this.dataSet == null)
            this.dataSet = new ArrayList<>();
    }

    public void putToDataSet(Speaker speaker) {
        dataSet.add(speaker);
        notifyDataSetChanged();
    }

    public void setDataSet(List<Speaker> dataSet) {
        this.dataSet = dataSet;
        if (this.dataSet == null)
            this.dataSet = new ArrayList<>();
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
        // Row ids are speaker IDs, not positions.
        return dataSet.get(position).getSpeakerID();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A fresh row is inflated and its views looked up once; a reused row gets its holder back
        // from the tag.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.adapter_speaker, null);

            holder = new ViewHolder();
            holder.speakerName = (TextView) convertView.findViewById(R.id.speakerName);
            holder.speakerHeadline = (TextView) convertView.findViewById(R.id.speakerHeadline);
            holder.speakerPicture = (ImageView) convertView.findViewById(R.id.speakerPicture);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        holder.speaker = dataSet.get(position);

        holder.speakerName.setText((holder.speaker).getName());
        holder.speakerHeadline.setText(holder.speaker.getHeadline());
        // Visibility is set both ways because a reused row may carry the previous speaker's state.
        if(holder.speaker.getHeadline().equals("")) holder.speakerHeadline.setVisibility(View.GONE);
        else holder.speakerHeadline.setVisibility(View.VISIBLE);
        // The initials bitmap shows at once and stays when the image string is empty; otherwise
        // the loader receives the image and the view.
        holder.speakerPicture.setImageBitmap(InitialsDrawer.draw(activity, holder.speaker.getName()));
        if(!holder.speaker.getImage().equals(""))
            globalContents.getImageLoader(holder.speaker.getImage(), holder.speakerPicture);

        return convertView;
    }

    public Context getContext() {
        return activity;
    }

    /**
     * Holds the looked-up views and the speaker currently bound to the row.
     */
    public static final class ViewHolder {
        public Speaker speaker;
        public TextView speakerName;
        public TextView speakerHeadline;
        public ImageView speakerPicture;
    }
}
