/*
 * Shows a list of Feed items as RecyclerView rows, picking one of several row layouts from each
 * item's type string. getItemViewType turns that string into a ViewType id, and onCreateViewHolder
 * turns the id back into a layout. onBindViewHolder parses the string again and hands the row to a
 * build method for that type, which fills the holder's views. ViewHolder looks up every possible
 * child view by id, leaving null any the layout lacks, and sends taps to an OnClickListener. Call
 * setOnClickListener before the list creates rows, because each holder keeps the listener it was
 * given when it was made.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Feed;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.InitialsDrawer;
import com.dalmeria.inevent.helper.ToolbarActivity;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Contains a feed layout showing event's relevant information to the user
 */
public class FeedAdapter extends BaseRecyclerAdapter<Feed, FeedAdapter.ViewHolder> {

    /**
     * Fetched once from the activity in the constructor and used for the signed-in user and for
     * each image load, which takes an image address and the ImageView to fill.
     */
    private GlobalContents globalContents;
    /**
     * Read only once, at construction, so a later sign-in or sign-out shows up only in a new
     * adapter; null means nobody is signed in.
     */
    private Person user;
    /**
     * Raw-typed listener given to each holder when onCreateViewHolder runs; holders made before a
     * later setOnClickListener call keep the old value.
     */
    private OnClickListener onClickListener;

    public FeedAdapter(ToolbarActivity activity) {
        globalContents = GlobalContents.getGlobalContents(activity);
        user = globalContents.getAuthenticatedUser();
    }

    /**
     * Affects only holders created after this call, so set it before the adapter is attached;
     * otherwise earlier rows may keep a null listener and ignore taps.
     */
    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * viewType is the id from getItemViewType, so for example type "tw" gives id 4, then TWITTER,
     * then the social layout; an unknown id falls to UNDEFINED and the plain feed layout.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (ViewType.parseId(viewType)) {
            case FEED:
                view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.adapter_feed, parent, false);
                break;

            case MATERIAL:
                view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.adapter_feed_materials, parent, false);
                break;

            case PHOTO:
                view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.adapter_feed_photo, parent, false);
                break;

            // Twitter and Facebook share one layout; buildTwitterContent and buildFacebookContent
            // set the logo, label and colour that tell them apart.
            case TWITTER:
                view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.adapter_feed_social, parent, false);
                break;

            case FACEBOOK:
                view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.adapter_feed_social, parent, false);
                break;

            // Reached for UNDEFINED, which covers a null, empty or unknown type string, so those
            // rows use the plain feed layout.
            default:
                view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.adapter_feed, parent, false);
                break;
        }
        // The holder gets the listener as it is right now and keeps it for its whole life, even
        // when recycled.
        return new ViewHolder(view, onClickListener);
    }

    /**
     * A null type becomes "", which matches no entry and gives UNDEFINED (-1). Matching is exact,
     * so "FB" also gives -1 and the plain feed layout.
     */
    @Override
    public int getItemViewType(int position) {
        Feed feed = dataList.get(position);
        return ViewType.parseType((feed.getType() == null) ? "" : feed.getType()).id;
    }

    /**
     * Parses the type with the same null-to-empty rule as getItemViewType, so the chosen build
     * method always matches the layout that was inflated for this row.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Feed feed = dataList.get(position);
        // Stores the position at bind time; every click callback reports this stored value instead
        // of reading it at tap time.
        holder.pos = holder.getAdapterPosition();

        switch (ViewType.parseType((feed.getType() == null) ? "" : feed.getType())) {
            case FEED:
                buildFeedContent(feed, holder);
                break;

            case MATERIAL:
                buildMaterialContent(feed, holder);
                break;

            case PHOTO:
                buildPhotoContent(feed, holder);
                break;

            case TWITTER:
                buildTwitterContent(feed, holder);
                break;

            case FACEBOOK:
                buildFacebookContent(feed, holder);
                break;

            default:
                buildFeedContent(feed, holder);
                break;
        }

        // Only some layouts contain the options button. It is shown just to the post's author or
        // to staff (never to a visitor who has not signed in), and is set both ways because
        // holders are recycled.
        if (holder.buttonFeedOptions != null) {
            // && binds tighter than ||, so this reads as: no user, or (not the author and not
            // staff).
            if (user == null || user.getPersonID() != feed.getPersonID() && !user.isStaff(holder.getContext())) {
                holder.buttonFeedOptions.setVisibility(View.GONE);
            } else {
                holder.buttonFeedOptions.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Configure post content
     */
    void buildFeedContent(final Feed feed, ViewHolder holder) {
        // Made visible on every bind because a recycled holder may have had them hidden before.
        // Like the other string getters below, the feed's string fields must be non-null, and an
        // empty string means absent.
        holder.layoutPersonalInformation.setVisibility(View.VISIBLE);
        holder.layoutContent.setVisibility(View.VISIBLE);

        holder.personImage.setVisibility(View.VISIBLE);
        // The initials bitmap is set first, so a row whose feed has no person image still shows
        // the name's initials; if there is an address, the loader is then given the same view.
        holder.personImage.setImageBitmap(InitialsDrawer.draw(holder.getContext(), feed.getPersonName()));
        if (!feed.getPersonImage().equals("")) {
            globalContents.getImageLoader(feed.getPersonImage(), holder.personImage);
        }
        holder.personName.setText(feed.getPersonName());
        holder.personHeadline.setText(feed.getPersonHeadline());

        // Both branches set visibility so a recycled row never keeps the previous item's approval
        // state.
        if (!feed.isApproved()) {
            holder.waitingForApproval.setVisibility(View.VISIBLE);
        } else {
            holder.waitingForApproval.setVisibility(View.GONE);
        }

        // The headline is hidden when it holds only "@" once trimmed, for example " @ ", which
        // counts as an empty handle.
        if (feed.getPersonHeadline().trim().equals("@")) {
            holder.personHeadline.setVisibility(View.GONE);
        } else {
            holder.personHeadline.setVisibility(View.VISIBLE);
        }

        if (feed.getTitle().equals("")) {
            holder.title.setVisibility(View.GONE);
        } else {
            holder.title.setVisibility(View.VISIBLE);
            holder.title.setText(feed.getTitle());
        }

        holder.date.setText(buildDate(feed, holder.getContext()));

        holder.text.setVisibility(View.VISIBLE);
        holder.text.setText(feed.getText());

        // Four cases: no picture with a video shows the frame and placeholder; a picture with a
        // video shows the picture and frame; a picture alone shows only the picture; with neither,
        // all are hidden.
        if (feed.getPicture().equals("")) {
            holder.picture.setVisibility(View.GONE);

            if (!feed.getVideo().equals("")) {
                holder.videoFrame.setVisibility(View.VISIBLE);
                holder.videoPlaceholder.setVisibility(View.VISIBLE);

            } else {
                holder.videoFrame.setVisibility(View.GONE);
                holder.videoPlaceholder.setVisibility(View.GONE);
            }

        } else {
            holder.picture.setVisibility(View.VISIBLE);
            holder.videoPlaceholder.setVisibility(View.GONE);

            // Reset to the default cover before the loader is called, so the view does not start
            // from a previous row's picture.
            holder.picture.setImageResource(R.drawable.event_cover);
            globalContents.getImageLoader(feed.getPicture(),  holder.picture);

            if (!feed.getVideo().equals("")) {
                holder.videoFrame.setVisibility(View.VISIBLE);

            } else {
                holder.videoFrame.setVisibility(View.GONE);
            }
        }

        // The link preview appears only when the feed has an external URL; its title and picture
        // are not checked for emptiness.
        if (feed.getExternalUrl().equals("")) {
            holder.externalLayout.setVisibility(View.GONE);

        } else {
            holder.externalLayout.setVisibility(View.VISIBLE);
            holder.externalTitle.setText(feed.getExternalTitle());
            holder.externalUrl.setText(feed.getExternalUrl());
            globalContents.getImageLoader(feed.getExternalPicture(), holder.externalPicture);
        }

        // The action row needs both a URL and a title; if either is empty, it is hidden.
        if (feed.getActionUrl().equals("") || feed.getActionTitle().equals("")) {
            holder.layoutAction.setVisibility(View.GONE);

        } else {
            holder.layoutAction.setVisibility(View.VISIBLE);
            holder.actionTitle.setText(feed.getActionTitle());
        }

        configureFeedControlsLayout(feed, holder);
    }

    /**
     * Drops as many trailing characters from the name as the extension has, so the extension must
     * be no longer than the name. For example, "agenda.pdf" with ".pdf" gives "agenda", but with
     * "pdf" it gives "agenda.".
     */
    void buildMaterialContent(Feed feed, ViewHolder holder) {
        holder.materialName.setText(feed.getName().substring(0, feed.getName().length() - feed.getExtension().length()));
        holder.materialExt.setText(feed.getExtension().toUpperCase());
        holder.materialDate.setText(buildDate(feed, holder.getContext()));
        // actionTitle is not null-checked here or in configureFeedControlsLayout, so the material
        // layout must contain actionTitle, controlsLayout, like and share.
        holder.actionTitle.setText(R.string.buttonDownloadFile);
        configureFeedControlsLayout(feed, holder);
    }

    // Configura layout controls
    private void configureFeedControlsLayout(Feed feed, ViewHolder holder) {
        // The controls, like and share views are used without null checks, but the two count views
        // are checked, because only some layouts include them.
        holder.controlsLayout.setVisibility(View.VISIBLE);
        holder.like.setVisibility(View.VISIBLE);
        holder.share.setVisibility(View.VISIBLE);

        // The like view switches between two string resources depending on whether the current
        // user has liked the item.
        if (feed.isLiked()) {
            holder.like.setText(R.string.md_favorite);
        } else {
            holder.like.setText(R.string.md_favorite_outline);
        }

        if (holder.txtLikeCount != null) {
            holder.txtLikeCount.setText(String.valueOf(feed.getLikes()));
        }

        if (holder.txtShareCount != null) {
            holder.txtShareCount.setText(String.valueOf(feed.getShares()));
        }
    }

    /**
     * Only the picture is loaded from the feed's URL; a photo row sets no other view.
     */
    void buildPhotoContent(Feed feed, ViewHolder holder) {
        globalContents.getImageLoader(feed.getUrl(), holder.picture);
    }

    void buildTwitterContent(Feed feed, ViewHolder holder) {
        // Twitter names get an "@" prefix, for example username "inevent" becomes "@inevent";
        // Facebook names are shown as they are.
        holder.personName.setText("@" + feed.getUsername());
        holder.layoutViaSocialMedia.setVisibility(View.VISIBLE);

        holder.feedSocialMediaLogo.setImageResource(R.drawable.twitter_logo);
        holder.feedSocialMediaName.setText(R.string.on_twitter);
        holder.feedSocialMediaName.setTextColor(holder.getContext().getResources().getColor(R.color.md_material_blue_600));

        buildSocialContent(feed, holder);
    }

    void buildFacebookContent(Feed feed, ViewHolder holder) {
        holder.personName.setText(feed.getUsername());
        holder.layoutViaSocialMedia.setVisibility(View.VISIBLE);

        holder.feedSocialMediaLogo.setImageResource(R.drawable.facebook_logo);
        holder.feedSocialMediaName.setText(R.string.on_facebook);
        holder.feedSocialMediaName.setTextColor(holder.getContext().getResources().getColor(R.color.com_facebook_blue));

        buildSocialContent(feed, holder);
    }

    /**
     * Social posts show their message rather than the feed text, and never a title.
     */
    void buildSocialContent(Feed feed, ViewHolder holder) {
        holder.title.setVisibility(View.GONE);
        holder.date.setText(buildDate(feed, holder.getContext()));
        holder.text.setVisibility(View.VISIBLE);
        holder.text.setText(feed.getMessage());

        handleSocialMediaPersonImage(feed, holder);
    }

    /**
     * Prefers the post's own photo and falls back to the person image; with neither, the image
     * view is hidden rather than showing initials.
     */
    private void handleSocialMediaPersonImage(Feed feed, ViewHolder holder) {
        if (!feed.getPhoto().equals("")) {
            holder.personImage.setVisibility(View.VISIBLE);
            globalContents.getImageLoader(feed.getPhoto(), holder.personImage);

        } else if (!feed.getPersonImage().equals("")) {
            holder.personImage.setVisibility(View.VISIBLE);
            globalContents.getImageLoader(feed.getPersonImage(), holder.personImage);

        } else {
            holder.personImage.setVisibility(View.GONE);
        }
    }

    // Verify if is possible to show image for facebook/twitter post
    public static String handlePersonImage(Feed feed) {
        // Same order as handleSocialMediaPersonImage, the photo first and then the person image,
        // but it returns the address; "" means there is nothing to show.
        if (!feed.getPhoto().equals("")) {
            return feed.getPhoto();

        } else if (!feed.getPersonImage().equals("")) {
            return feed.getPersonImage();
        }
        return "";
    }

    // Verifica tempo a partir da data de um post ao invés de mostrar a data em si
    String buildDate(Feed feed, Context context) {
        // Set to "" as the first step in the try block, so the result is never null; it is "" when
        // the date is missing or not a number, or when the post lies in the future, since no
        // branch below then matches.
        String date = null;

        try {
            date = "";

            Calendar datePost = new GregorianCalendar();
            // getDate holds seconds since the epoch, so "1500000000" becomes 1500000000000 ms.
            datePost.setTimeInMillis(Long.parseLong(feed.getDate()) * 1000L);
            // The time zone does not change getTimeInMillis, so the difference depends only on the
            // two instants.
            datePost.setTimeZone(TimeZone.getTimeZone("UTC"));

            Calendar dateNow = new GregorianCalendar();
            dateNow.setTimeZone(TimeZone.getTimeZone("UTC"));

            long duration = dateNow.getTimeInMillis() - datePost.getTimeInMillis();
            // Each unit is the whole count of the total, and the next two lines reduce minutes and
            // hours to remainders. For example, 93,780,000 ms gives 1563 min, 26 h and 1 day, then
            // 3 min and 2 h.
            long diffMinutes = duration / 1000 / 60;
            long diffHours = duration / 1000 / 3600;
            long diffDays = duration / 1000 / 86400;

            diffMinutes -= (diffHours * 60);
            diffHours -= (diffDays * 24);

            // Rounds up just below a boundary: 2 h 59 min shows as 3 hours.
            if (1 + diffMinutes == 60) {
                diffMinutes = 0;
                diffHours += 1;
            }

            // Likewise, 23 h 10 min becomes 0 h and 1 day, so it shows as "1 day".
            if (1 + diffHours == 24) {
                diffHours = 0;
                diffDays += 1;
            }

            // Only the largest non-zero unit is shown; the singular resource is used when the
            // count is exactly 1.
            if (diffDays > 0) {
                date = String.format(
                        (diffDays == 1) ? context.getResources().getString(R.string.formatted_day) : context.getResources().getString(R.string.formatted_days),
                        diffDays
                );

            } else if (diffHours > 0) {
                date = String.format(
                        (diffHours == 1) ? context.getResources().getString(R.string.formatted_hour) : context.getResources().getString(R.string.formatted_hours),
                        diffHours
                );

            } else if (diffMinutes >= 0) {
                // Includes zero, so a post made under a minute ago gets the plural minutes text
                // with 0.
                date = String.format(
                        (diffMinutes == 1) ? context.getResources().getString(R.string.formatted_minute) : context.getResources().getString(R.string.formatted_minutes),
                        diffMinutes
                );
            }

        } catch (Exception e) {
            // Não foi possível gerar
        }
        return date;
    }

    // Classe que representa cada item do feed
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Tags mark which child view a click came from; onClick compares them by equals. The root
         * view gets no tag here, so its taps go to onItemClick.
         */
        private final String CLICK_PERSON = "clickPerson";
        private final String CLICK_PERSON_PICTURE = "clickPersonPicture";
        private final String CLICK_FEED_OPTIONS = "clickFeedOptions";
        private final String CLICK_PICTURE = "clickPicture";
        private final String CLICK_EXTERNAL_LAYOUT = "clickExternalLayout";
        private final String CLICK_BUTTON_ACTION = "clickButtonAction";
        private final String CLICK_LIKE = "clickLike";
        private final String CLICK_SHARE = "clickShare";
        private final String CLICK_LAYOUT_VIA_SOCIAL_MEDIA = "clickLayoutViaSocialMedia";

        /**
         * Set in onBindViewHolder and passed to every listener callback.
         */
        public int pos = 0;
        private View rootView;
        /**
         * May be null; every callback checks it before use.
         */
        private OnClickListener<ViewHolder> onClickListener;

        public Context getContext() {
            return rootView.getContext();
        }

        /**
         * Each view below is looked up in the constructor and is null when the inflated layout has
         * no such id, so the build method for each type may only touch views its layout contains.
         */
        public ImageView personImage;
        public TextView personName;
        public TextView personHeadline;
        public TextView title;
        public TextView text;
        public TextView date;
        public ImageView picture;

        public View videoPlaceholder;
        public TextView videoFrame;

        public View externalLayout;
        public ImageView externalPicture;
        public TextView externalTitle;
        public TextView externalUrl;

        public View controlsLayout;
        public TextView like;
        public TextView share;

        public View layoutAction;
        public View buttonAction;
        public TextView actionTitle;

        public View layoutPersonalInformation;
        public View layoutContent;

        public View layoutViaSocialMedia;
        public TextView feedSocialMediaName;
        public ImageView feedSocialMediaLogo;

        public View buttonFeedOptions;
        public TextView waitingForApproval;

        public View layoutMaterial;
        public TextView materialExt;
        public TextView materialName;
        public TextView materialDate;

        public TextView txtLikeCount;
        public TextView txtShareCount;

        public ViewHolder(View v, OnClickListener<ViewHolder> onClickListener) {
            super(v);
            // The root is registered first, so taps on untagged areas of the row still reach
            // onClick.
            v.setOnClickListener(this);
            rootView = v;
            this.onClickListener = onClickListener;

            personImage = (ImageView) v.findViewById(R.id.personImage);
            personName = (TextView) v.findViewById(R.id.personName);
            personHeadline = (TextView) v.findViewById(R.id.personHeadline);
            title = (TextView) v.findViewById(R.id.title);
            text = (TextView) v.findViewById(R.id.text);
            date = (TextView) v.findViewById(R.id.date);
            picture = (ImageView) v.findViewById(R.id.picture);

            videoPlaceholder = v.findViewById(R.id.videoPlaceholder);
            videoFrame = (TextView) v.findViewById(R.id.videoFrame);

            externalLayout = v.findViewById(R.id.externalLayout);
            externalPicture = (ImageView) v.findViewById(R.id.externalPicture);
            externalTitle = (TextView) v.findViewById(R.id.externalTitle);
            externalUrl = (TextView) v.findViewById(R.id.externalUrl);

            controlsLayout = v.findViewById(R.id.controlsLayout);
            like = (TextView) v.findViewById(R.id.like);
            share = (TextView) v.findViewById(R.id.share);

            layoutAction = v.findViewById(R.id.layoutAction);
            buttonAction = v.findViewById(R.id.buttonAction);
            actionTitle = (TextView) v.findViewById(R.id.actionTitle);

            layoutPersonalInformation = v.findViewById(R.id.layoutPersonalInformation);
            layoutContent = v.findViewById(R.id.layoutContent);

            layoutViaSocialMedia = v.findViewById(R.id.layoutViaSocialMedia);
            feedSocialMediaName = (TextView) v.findViewById(R.id.feedSocialMediaName);
            feedSocialMediaLogo = (ImageView) v.findViewById(R.id.feedSocialMediaLogo);

            buttonFeedOptions = v.findViewById(R.id.buttonFeedOptions);
            waitingForApproval = (TextView) v.findViewById(R.id.waitingForApproval);

            layoutMaterial = v.findViewById(R.id.layoutMaterial);
            materialExt = (TextView) v.findViewById(R.id.materialExt);
            materialName = (TextView) v.findViewById(R.id.materialName);
            materialDate = (TextView) v.findViewById(R.id.materialDate);

            txtLikeCount = (TextView) v.findViewById(R.id.txtLikeCount);
            txtShareCount = (TextView) v.findViewById(R.id.txtShareCount);

            // Each tappable child gets its tag and this holder as listener only when the layout
            // contains it.
            if (personName != null) {
                personName.setTag(CLICK_PERSON);
                personName.setOnClickListener(this);
            }

            if (personImage != null) {
                personImage.setTag(CLICK_PERSON_PICTURE);
                personImage.setOnClickListener(this);
            }

            if (buttonFeedOptions != null) {
                buttonFeedOptions.setTag(CLICK_FEED_OPTIONS);
                buttonFeedOptions.setOnClickListener(this);
            }

            if (picture != null) {
                picture.setTag(CLICK_PICTURE);
                picture.setOnClickListener(this);
            }

            if (externalLayout != null) {
                externalLayout.setTag(CLICK_EXTERNAL_LAYOUT);
                externalLayout.setOnClickListener(this);
            }

            if (buttonAction != null) {
                buttonAction.setTag(CLICK_BUTTON_ACTION);
                buttonAction.setOnClickListener(this);
            }

            if (like != null) {
                // Like and share use touch listeners, not clicks. The callback runs on ACTION_UP,
                // which is then consumed; any other action returns false and is left to the view's
                // own handling.
                like.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if(event.getAction() == MotionEvent.ACTION_UP) {
                            if (onClickListener != null)
                                onClickListener.onLikeClick(v, ViewHolder.this, pos);

                            return true;
                        }
                        return false;
                    }
                });
            }


            if (share != null) {
                share.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if(event.getAction() == MotionEvent.ACTION_UP) {
                            if (onClickListener != null)
                                onClickListener.onShareClick(v, ViewHolder.this, pos);

                            return true;
                        }
                        return false;
                    }
                });
            }

            if (layoutViaSocialMedia != null) {
                layoutViaSocialMedia.setTag(CLICK_LAYOUT_VIA_SOCIAL_MEDIA);
                layoutViaSocialMedia.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View view) {
            // Taps on tagged views go to the matching callback, and a tag matching none of the
            // constants does nothing. Untagged views fall to onItemClick, and with no listener
            // nothing happens.
            if (onClickListener != null && view.getTag() != null) {

                if (view.getTag().equals(CLICK_PERSON)) {
                    onClickListener.onPersonClick(view, this, pos);

                } else if (view.getTag().equals(CLICK_PERSON_PICTURE)) {
                    onClickListener.onPersonPictureClick(view, this, pos);

                } else if (view.getTag().equals(CLICK_FEED_OPTIONS)) {
                    onClickListener.onFeedOptionsClick(view, this, pos);

                } else if (view.getTag().equals(CLICK_PICTURE)) {
                    onClickListener.onPictureClick(view, this, pos);

                } else if (view.getTag().equals(CLICK_EXTERNAL_LAYOUT)) {
                    onClickListener.onExternalLayoutClick(view, this, pos);

                } else if (view.getTag().equals(CLICK_BUTTON_ACTION)) {
                    onClickListener.onButtonActionClick(view, this, pos);

                } else if (view.getTag().equals(CLICK_LAYOUT_VIA_SOCIAL_MEDIA)) {
                    onClickListener.onLayoutViaSocialMediaClick(view, this, pos);
                }

            } else if (onClickListener != null) {
                onClickListener.onItemClick(view, this, pos);
            }
        }
    }

    public void remove(Feed feed) {
        // Removes the first element equal to the feed and notifies nothing here, so the caller
        // must tell the RecyclerView about the change.
        dataList.remove(feed);
    }

    /**
     * id is the RecyclerView view type and type matches the feed's type string. The ids are
     * distinct, so parseId and parseType each round-trip; UNDEFINED (-1) is the fallback.
     */
    public enum ViewType {
        UNDEFINED(-1, "undefined"),
        FEED(1, "feed"),
        MATERIAL(2, "material"),
        PHOTO(3, "photo"),
        TWITTER(4, "tw"),
        FACEBOOK(5, "fb");

        public int id;
        public String type;

        ViewType(int id, String type) {
            this.id = id;
            this.type = type;
        }

        public static ViewType parseType(@NonNull String type) {
            for (ViewType viewType : values()) {
                if (viewType.type.equals(type)) {
                    return viewType;
                }
            }
            return UNDEFINED;
        }

        /**
         * An id that matches no entry, including any the adapter never produced, returns
         * UNDEFINED.
         */
        public static ViewType parseId(int id) {
            for (ViewType viewType : values()) {
                if (viewType.id == id) {
                    return viewType;
                }
            }
            return UNDEFINED;
        }
    }

    /**
     * Each callback gets the tapped view, its holder and the position stored at the last bind;
     * like and share come from touch handlers, and the rest come from onClick.
     */
    public interface OnClickListener<T extends RecyclerView.ViewHolder> {
        void onPersonClick(View view, T holder, int position);
        void onPersonPictureClick(View view, T holder, int position);
        void onFeedOptionsClick(View view, T holder, int position);
        void onPictureClick(View view, T holder, int position);
        void onExternalLayoutClick(View view, T holder, int position);
        void onButtonActionClick(View view, T holder, int position);
        void onLikeClick(View view, T holder, int position);
        void onShareClick(View view, T holder, int position);
        void onLayoutViaSocialMediaClick(View view, T holder, int position);
        void onItemClick(View view, T holder, int position);
    }
}
