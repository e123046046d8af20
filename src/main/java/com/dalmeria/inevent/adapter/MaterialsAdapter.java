/*
 * Shows a list of downloadable materials, each with name, URL, upper-cased extension and up to two
 * coloured tags, and can narrow the list to materials carrying one tag. dataListRaw holds
 * everything last supplied and dataList holds what is displayed. setDataList replaces both, then
 * reapplies the current tag through setSelectedTag. The download button opens the material URL
 * with an ACTION_VIEW intent and records a tracking event for the current event, which is read
 * once in the constructor together with the authenticated user.
 */
package com.dalmeria.inevent.adapter;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.MaterialsActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Material;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.Tracking;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MaterialsAdapter extends BaseAdapter {
    private MaterialsActivity activity;
    private List<Material> dataList;
    /**
     * Unfiltered source list; dataList is either this same list or a filtered copy of it.
     */
    private List<Material> dataListRaw;
    private Person user;
    private Event event;
    /**
     * null means no filter, so all materials are shown.
     */
    private Tag selectedTag = null;

    public MaterialsAdapter(MaterialsActivity activity) {
        GlobalContents globalContents = GlobalContents.getGlobalContents(activity);
        this.activity = activity;
        this.user = globalContents.getAuthenticatedUser();
        this.event = globalContents.getCurrentEvent();
        dataList = new ArrayList<>();
        dataListRaw = new ArrayList<>();
    }

    public void setDataList(List<Material> materials) {
        this.dataList = materials;
        this.dataListRaw = materials;
        // Reapplying the current tag keeps an active filter in effect when new data arrives.
        setSelectedTag(selectedTag);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        if(convertView == null){
            convertView = activity.getLayoutInflater().inflate(R.layout.adapter_materials, null);

            holder = new ViewHolder();
            holder.materialName = (TextView) convertView.findViewById(R.id.materialName);
            holder.materialUrl = (TextView) convertView.findViewById(R.id.materialUrl);
            holder.materialExt = (TextView) convertView.findViewById(R.id.materialExt);
            holder.materialIcon = (ImageView) convertView.findViewById(R.id.materialIcon);
            holder.buttonDownload = convertView.findViewById(R.id.buttonDownload);
            holder.layoutTags = convertView.findViewById(R.id.layoutTags);
            holder.tag1 = (TextView) convertView.findViewById(R.id.tag1);
            holder.tag2 = (TextView) convertView.findViewById(R.id.tag2);

            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        Material material = dataList.get(position);
        holder.materialName.setText(material.getName());
        holder.materialUrl.setText(material.getUrl());

        // @todo: set material icon
        String ext = material.getExtension();
        // Example: an extension of " pdf " is shown as "PDF".
        ext = ext.trim().toUpperCase();
        holder.materialExt.setText(ext);

        // The button carries its material in its tag, and the click handler reads the material
        // from there.
        holder.buttonDownload.setTag(material);
        holder.buttonDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Material m = (Material) v.getTag();
                final Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(m.getUrl()));
                // Opening the URL is left to whatever app handles it; afterwards a download event
                // with the event ID, material ID and current time in milliseconds is tracked.
                activity.startActivity(i);
                ((MaterialsActivity) activity).tracking.track(new Tracking.Data(event.getEventID(), "action/material/download", m.getMaterialID(), (new Date()).getTime()));
            }
        });

        // Write tags
        List<Tag> tagList = material.getTagList();
        // The tags row is shown only when at least one tag exists; tags after the second are not
        // displayed.
        if(tagList.size() > 0) {
            // First Tag
            holder.tag1.setText(tagList.get(0).getName());
            holder.tag1.setVisibility(View.VISIBLE);
            holder.layoutTags.setVisibility(View.VISIBLE);

            // mutate() gives this view its own drawable state, so recolouring one label does not
            // change others built from the same background resource. The tag colour must be a
            // string Color.parseColor accepts, such as "#3F51B5".
            GradientDrawable bgShape1 = (GradientDrawable) holder.tag1.getBackground().mutate();
            bgShape1.setColor(Color.parseColor(tagList.get(0).getColor()));
            bgShape1.setStroke(1, Color.parseColor(tagList.get(0).getColor()));
        }else{
            holder.tag1.setVisibility(View.GONE);
            holder.layoutTags.setVisibility(View.GONE);
        }

        if (tagList.size() > 1) {
            // Second Tag
            holder.tag2.setText(tagList.get(1).getName());
            holder.tag2.setVisibility(View.VISIBLE);

            GradientDrawable bgShape2 = (GradientDrawable) holder.tag2.getBackground().mutate();
            bgShape2.setColor(Color.parseColor(tagList.get(1).getColor()));
            bgShape2.setStroke(1, Color.parseColor(tagList.get(1).getColor()));
        }else
            holder.tag2.setVisibility(View.GONE);

        return convertView;
    }

    public void setSelectedTag(Tag tag) {
        selectedTag = tag;

        // Clearing the tag points dataList back at the raw list; setting one builds a new list of
        // the materials whose hasTag returns true, in their original order.
        if (selectedTag == null)
            dataList = dataListRaw;
        else {
            dataList = new ArrayList<>();

            for (Material m : dataListRaw) {
                if (m.hasTag(tag))
                    dataList.add(m);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Material getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row IDs are material IDs.
        return dataList.get(position).getMaterialID();
    }

    public static class ViewHolder{
        public TextView tag1;
        public TextView tag2;
        public TextView materialName;
        public TextView materialUrl;
        public View layoutTags;
        public TextView materialExt;
        public ImageView materialIcon;
        public View buttonDownload;
    }
}
