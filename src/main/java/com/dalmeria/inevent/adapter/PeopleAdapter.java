/*
 * Lists people in an AdapterView from a list of string maps, one map per row. A new row view is
 * inflated only when there is none to recycle, and its ViewHolder is kept in the view's tag so the
 * child lookups happen once per view. getView fills the name, a job line and a picture that starts
 * as drawn initials and is handed to the image loader when an image URI is present.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.InitialsDrawer;
import com.dalmeria.view.NewTextView;

import java.util.ArrayList;
import java.util.HashMap;

public class PeopleAdapter extends BaseAdapter
{
    public static class ViewHolder
    {
        public NewTextView personName,
                           personJob;
        public String personID;
        public ImageView personPicture;
    }

    /**
     * getView reads name, headline, email, id and imageUri; headline and imageUri must be present,
     * since equals is called on them.
     */
    public ArrayList<HashMap<String, String>> data;
    /**
     * Each instance holds the inflater of the activity that built it.
     */
    private LayoutInflater inflater = null;
    private Activity activity;
    private GlobalContents globalContents;

    //constructor
    public PeopleAdapter(Activity a, ArrayList<HashMap<String, String>> data)
    {
        this.activity = a;
        this.data = data;

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.globalContents = GlobalContents.getGlobalContents(activity);
    }

    @Override
    public int getCount()
    {
        // A null list counts as empty instead of throwing.
        return this.data == null ? 0 : data.size();
    }

    @Override
    public View getItem(int position)
    {
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View towardsReturn = convertView;

        // Rows are inflated only when no recycled view is passed in.
        if(towardsReturn == null)
        {
            towardsReturn = inflater.inflate(R.layout.adapter_people, null);

            ViewHolder holder = new ViewHolder();

            holder.personPicture = (ImageView) towardsReturn.findViewById(R.id.personPicture);
            holder.personName = (NewTextView) towardsReturn.findViewById(R.id.personName);
            holder.personJob = (NewTextView) towardsReturn.findViewById(R.id.personJob);

            //set up the holder
            towardsReturn.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) towardsReturn.getTag();

        HashMap<String, String> people = data.get(position);

        //set up the text
        holder.personName.setText(people.get("name"));

        // An empty headline falls back to the email address.
        if(people.get("headline").equals("")) holder.personJob.setText(people.get("email"));
        else holder.personJob.setText(people.get("headline"));

        holder.personID = people.get("id");

        // The picture is tagged with the person's ID.
        holder.personPicture.setTag(holder.personID);

        //set up the holder
        towardsReturn.setTag(holder);

        // Drawing initials first replaces any image left from a recycled row; the loader is asked
        // for the real image only when imageUri is non-empty.
        holder.personPicture.setImageBitmap(InitialsDrawer.draw(activity, people.get("name")));

        if(!people.get("imageUri").equals(""))
        {
            globalContents.getImageLoader(people.get("imageUri"), holder.personPicture);
        }

        return towardsReturn;
    }
}
