/*
 * Binds Person entries to people rows of a RecyclerView, showing a picture or initials, a name, an
 * optional headline and up to two colored tag chips. Each row also has indicators for a private
 * profile, a favorite and the person's relation to the signed-in user. Rows are inflated with the
 * click listener held by the base adapter and filled from its dataList by position. The
 * authenticated user is read once in the constructor, and each bind compares the row's person ID
 * with it: the user's own row gets the "me" string, while other rows show "1st" only when the
 * person is an ally.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.InitialsDrawer;

import java.util.List;

/**
 * NetworkingPeopleAdapter
 */

public class NetworkingPeopleAdapter extends NetworkingBaseAdapter<Person, NetworkingPeopleAdapter.ViewHolder> {

    private GlobalContents globalContents;
    private Person user;


    public NetworkingPeopleAdapter(Activity activity) {
        this.globalContents = GlobalContents.getGlobalContents(activity);
        // Captured once; every bind compares row IDs against this person.
        this.user = this.globalContents.getAuthenticatedUser();
    }

    @Override
    public NetworkingPeopleAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View peopleView = inflater.inflate(R.layout.adapter_networking_people, parent, false);
        return new ViewHolder(peopleView, onClickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        Person data = dataList.get(position);
        viewHolder.data = data;
        viewHolder.personPicture.setImageResource(R.drawable.default_picture);
        // The initials bitmap replaces the default resource right away, so the row shows initials
        // until a non-empty image address is loaded into the same view.
        viewHolder.personPicture.setImageBitmap(InitialsDrawer.draw(viewHolder.getContext(), data.getName()));
        if (!data.getImage().equals(""))
            globalContents.getImageLoader(data.getImage(), viewHolder.personPicture);
        // Private profiles show the invisible indicator; each indicator is set both ways on every
        // bind because holders are recycled.
        if (data.isPrivate())
            viewHolder.invisibleIndicator.setVisibility(View.VISIBLE);
        else
            viewHolder.invisibleIndicator.setVisibility(View.GONE);
        // The user's own row always shows the indicator, with the localized "me" text.
        if (data.getPersonID() == user.getPersonID()) {
            viewHolder.allyIndicator.setVisibility(View.VISIBLE);
            viewHolder.allyIndicator.setText(R.string.me);
        } else {
            // The text is reset before the ally check so a recycled row that showed "me" does not
            // keep it; non-allies hide the indicator.
            viewHolder.allyIndicator.setText("1st");
            if (data.isAlly())
                viewHolder.allyIndicator.setVisibility(View.VISIBLE);
            else
                viewHolder.allyIndicator.setVisibility(View.GONE);
        }
        viewHolder.personName.setText(data.getName());
        viewHolder.personHeadline.setText(data.getHeadline());
        if (data.getHeadline().equals(""))
            viewHolder.personHeadline.setVisibility(View.GONE);
        else
            viewHolder.personHeadline.setVisibility(View.VISIBLE);
        // At most two tags appear, and with none both chips are hidden.
        List<Tag> tags = data.getTags();
        if (tags.size() > 0) {
            viewHolder.personTag1.setText(tags.get(0).getName());
            viewHolder.personTag1.setVisibility(View.VISIBLE);
            GradientDrawable background1 = (GradientDrawable)viewHolder.personTag1.getBackground().mutate();
            // Fill and 1-pixel stroke both use the tag's color string; Color.parseColor throws
            // IllegalArgumentException if that string is not a recognised color such as #RRGGBB.
            // mutate() keeps the change to this row's own background.
            background1.setColor(Color.parseColor(tags.get(0).getColor()));
            background1.setStroke(1, Color.parseColor(tags.get(0).getColor()));
        } else {
            viewHolder.personTag1.setVisibility(View.GONE);
        }

        if (tags.size() > 1) {
            viewHolder.personTag2.setText(tags.get(1).getName());
            viewHolder.personTag2.setVisibility(View.VISIBLE);
            GradientDrawable background2 = (GradientDrawable)viewHolder.personTag2.getBackground().mutate();
            background2.setColor(Color.parseColor(tags.get(1).getColor()));
            background2.setStroke(1, Color.parseColor(tags.get(1).getColor()));
        } else {
            viewHolder.personTag2.setVisibility(View.GONE);
        }
        // The favorite icon shows only for favorited people.
        if (data.isFavorite())
            viewHolder.iconFavorite.setVisibility(View.VISIBLE);
        else
            viewHolder.iconFavorite.setVisibility(View.GONE);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public Person data;
        private View rootView;
        private OnClickListener<ViewHolder> onClickListener;
        public ImageView personPicture;
        public TextView personName;
        public TextView personHeadline;
        public TextView personTag1;
        public TextView personTag2;
        public ImageView iconFavorite;
        public View invisibleIndicator;
        public TextView allyIndicator;

        /**
         * Finds each child view once and makes the whole row the click target; a null listener
         * means clicks are ignored.
         */
        public ViewHolder(View rootView, OnClickListener<ViewHolder> onClickListener) {
            super(rootView);
            this.rootView = rootView;
            rootView.setOnClickListener(this);
            this.onClickListener = onClickListener;
            this.personPicture = (ImageView) rootView.findViewById(R.id.personPicture);
            this.personName = (TextView) rootView.findViewById(R.id.personName);
            this.personHeadline = (TextView) rootView.findViewById(R.id.personHeadline);
            this.personTag1 = (TextView) rootView.findViewById(R.id.personTag1);
            this.personTag2 = (TextView) rootView.findViewById(R.id.personTag2);
            this.iconFavorite = (ImageView) rootView.findViewById(R.id.iconFavorite);
            this.invisibleIndicator = rootView.findViewById(R.id.invisibleIndicator);
            this.allyIndicator = (TextView) rootView.findViewById(R.id.allyIndicator);
        }

        @Override
        public void onClick(View view) {
            if (onClickListener != null)
                onClickListener.onItemClick(view, this);
        }

        public Context getContext() {
            return rootView.getContext();
        }
    }

}
