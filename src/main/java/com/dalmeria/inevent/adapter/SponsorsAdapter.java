/*
 * Feeds a list of sponsors to a ListView, one row each with the company name, an optional website
 * and a logo. Rows are recycled through a ViewHolder kept in the view's tag, so every getView
 * rebinds all fields. The logo first gets an initials bitmap of the company name; when a logo
 * string is present, the image loader is then handed the same view.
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
import com.dalmeria.inevent.content.Sponsor;
import com.dalmeria.inevent.helper.InitialsDrawer;

import java.util.ArrayList;
import java.util.List;

public class SponsorsAdapter extends BaseAdapter {
    /**
     * Null after neither the constructor nor setDataSet, since a null list is swapped for an empty
     * one. The caller's list is held as given, so putToDataSet appends to it.
     */
    private List<Sponsor> dataSet = new ArrayList<>();

    private Activity activity;
    private GlobalContents globalContents;
    private LayoutInflater layoutInflater;

    public SponsorsAdapter(List<Sponsor> dataSet, Activity activity) {
        this.dataSet = dataSet;
        this.activity = activity;

        layoutInflater = activity.getLayoutInflater();
        globalContents = GlobalContents.getGlobalContents(getContext());

        if (this.dataSet == null)
            this.dataSet = new ArrayList<>();
    }

    public void putToDataSet(Sponsor sponsor) {
        dataSet.add(sponsor);
        notifyDataSetChanged();
    }

    public void setDataSet(List<Sponsor> dataSet) {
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
        // Row ids are sponsor IDs, not positions.
        return dataSet.get(position).getSponsorID();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A fresh row is inflated and its views looked up once; a reused row gets its holder back
        // from the tag.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.adapter_sponsor, null);

            holder = new ViewHolder();
            holder.sponsorName = (TextView) convertView.findViewById(R.id.sponsorName);
            holder.sponsorWebsite = (TextView) convertView.findViewById(R.id.sponsorWebsite);
            holder.sponsorLogo = (ImageView) convertView.findViewById(R.id.sponsorLogo);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        holder.sponsor = dataSet.get(position);

        holder.sponsorName.setText((holder.sponsor).getCompanyName());
        holder.sponsorWebsite.setText(holder.sponsor.getWebsite());
        // The website line is hidden when empty and shown otherwise, because a reused row may
        // carry the previous sponsor's state.
        if(holder.sponsor.getWebsite().equals("")) holder.sponsorWebsite.setVisibility(View.GONE);
        else holder.sponsorWebsite.setVisibility(View.VISIBLE);
        // The initials bitmap stays when the logo string is empty; otherwise the loader receives
        // the logo and the view.
        holder.sponsorLogo.setImageBitmap(InitialsDrawer.draw(activity, holder.sponsor.getCompanyName()));
        if(!holder.sponsor.getLogo().equals(""))
            globalContents.getImageLoader(holder.sponsor.getLogo(), holder.sponsorLogo);

        return convertView;
    }

    public Context getContext() {
        return activity;
    }

    /**
     * Holds the looked-up views and the sponsor currently bound to the row.
     */
    public static final class ViewHolder {
        public Sponsor sponsor;
        public TextView sponsorName;
        public TextView sponsorWebsite;
        public ImageView sponsorLogo;
    }
}
