/*
 * Feeds a GridView from a list of Photo objects that the caller sets, one ImageView cell per
 * photo, whose image is requested from GlobalContents by the photo's URL. Cells are recycled, so
 * getView resets the cell's height, image and click listener on every bind.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.dalmeria.inevent.FullScreenPhotoActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Photo;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the event's photos as square cells. A tap opens FullScreenPhotoActivity at the tapped
 * photo, whose pager lists the same event photos.
 */
public class PhotosAdapter extends BaseAdapter {
    private Activity activity;
    private GlobalContents globalContents;
    private List<Photo> dataList = new ArrayList<>();

    public PhotosAdapter(Activity activity) {
        this.activity = activity;
        // GlobalContents is fetched once here and reused for every image request.
        this.globalContents = GlobalContents.getGlobalContents(activity);
    }

    public void setDataList(List<Photo> dataList) {
        // The caller's list is kept by reference, not copied.
        this.dataList = dataList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Photo getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so an ID does not stay with a photo when the list
        // changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The parent must be a GridView, since the column width is read through a cast below.
        ImageView imageView = (ImageView) convertView;

        if (imageView == null) {
            imageView = (ImageView) LayoutInflater.from(activity).inflate(R.layout.adapter_photo, parent, false);
        }

        // Square cells: as tall as the grid's column is wide.
        int side = ((GridView) parent).getColumnWidth();
        // getColumnWidth is 0 before the grid's first layout; then the cell keeps its inflated
        // height.
        if (side > 0) imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, side));

        // Clears the photo a recycled cell held before the new one is requested.
        imageView.setImageDrawable(null);
        globalContents.getImageLoader(dataList.get(position).getUrl(), imageView);

        // A new listener on each bind captures this position; keeping the old one would open the
        // photo of the row the cell showed before.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, FullScreenPhotoActivity.class);
                intent.putExtra("position", position);
                activity.startActivity(intent);
            }
        });

        return imageView;
    }
}
