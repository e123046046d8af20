/*
 * Binds a list of people to ranking rows, each showing an engagement score as a percentage label
 * and a progress bar. Each row's data is a JsonResponse whose `self` object must hold
 * "personName", "personImage" and "engagement". `onCreateViewHolder` inflates a row and hands it
 * the adapter's click listener. `onBindViewHolder` fills the row and stores the item on the
 * holder, so a click handler can read `holder.data`.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.helper.InitialsDrawer;
import com.dalmeria.view.RoundedProgressBar;
import com.nostra13.universalimageloader.core.ImageLoader;

public class PeopleRankingAdapter extends BaseRecyclerAdapter<JsonResponse, PeopleRankingAdapter.ViewHolder> {
    /**
     * Comes from the shared GlobalContents and loads remote person photos into the rows.
     */
    private ImageLoader imageLoader;

    public PeopleRankingAdapter(Context context) {
        super();
        GlobalContents gc = GlobalContents.getGlobalContents(context);
        imageLoader = gc.getImageLoader();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_people_ranking, parent, false);

        // The listener is captured when the holder is built, so replacing the adapter's listener
        // later does not reach holders that already exist.
        return new ViewHolder(v, onClickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        JsonResponse o = dataList.get(position);
        holder.data = o;
        // The initials bitmap is set first, so rows with no photo still show something. It also
        // replaces any photo left from a recycled row until the loader finishes.
        holder.personPicture.setImageBitmap(InitialsDrawer.draw(holder.getContext(), o.self.get("personName").getAsString()));
        if(!o.self.get("personImage").getAsString().equals("")) {
            imageLoader.
                    displayImage(o.self.get("personImage").getAsString(),
                            holder.personPicture, GlobalContents.defaultOptions);
        }
        // The cast truncates rather than rounds: an engagement of 0.756 becomes 75.6, then 75,
        // shown as "75%".
        int percentage = (int)(o.self.get("engagement").getAsFloat() * 100);
        holder.personName.setText(o.self.get("personName").getAsString());
        holder.percentage.setText(percentage + "%");
        // The bar gets the raw fraction (0.756 in the example above), not the truncated integer.
        holder.progressBar.setPercent(o.self.get("engagement").getAsFloat());
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public View view;
        private OnClickListener<ViewHolder> onClickListener;
        public ImageView personPicture;
        public TextView personName;
        public RoundedProgressBar progressBar;
        public TextView percentage;

        public JsonResponse data;

        public ViewHolder(View v, final OnClickListener<ViewHolder> onClickListener) {
            super(v);
            v.setOnClickListener(this);
            this.view = v;
            this.onClickListener = onClickListener;

            personPicture = (ImageView) v.findViewById(R.id.personPicture);
            personName = (TextView) v.findViewById(R.id.personName);
            progressBar = (RoundedProgressBar) v.findViewById(R.id.progressBar);
            percentage = (TextView) v.findViewById(R.id.percentage);
        }

        @Override
        public void onClick(View view) {
            // With no listener set, clicks on a row are ignored.
            if (onClickListener != null) {
                onClickListener.onItemClick(view, this);
            }
        }

        public Context getContext() {
            return view.getContext();
        }
    }
}
