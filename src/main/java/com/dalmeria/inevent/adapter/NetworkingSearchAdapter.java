/*
 * Shows a two-section list for a networking search: recent chats first, then people, both sourced
 * from unfiltered "full" lists. Callers load data with setChatList, setPeopleList and
 * addPeopleList, then narrow it with setSearchFilter, whose ItemFilter rebuilds the visible
 * chatList and peopleList from the full lists and swaps them in. Row rendering and clicks read
 * only the visible lists, so a row index always refers to the current filter result. The
 * authenticated user and current event are read once at construction and used to mark sent
 * messages, detect the user's own row and tag tracking data.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.ChatActivity;
import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.PersonActivity;
import com.dalmeria.inevent.ProfileActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Chat;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.PersonChat;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.InitialsDrawer;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.view.SectionAdapter;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class NetworkingSearchAdapter extends SectionAdapter implements Filterable {

    private GlobalContents globalContents;
    private Activity activity;

    /**
     * Unfiltered sources that every filter pass reads from; the visible lists below are what rows
     * and clicks index into.
     */
    protected List<PersonChat> chatListFull = new ArrayList<PersonChat>();
    protected List<Person> peopleListFull = new ArrayList<Person>();

    protected List<PersonChat> chatList = new ArrayList<PersonChat>();
    protected List<Person> peopleList = new ArrayList<Person>();

    private Person user;
    private Event event;
    private final int SECTION_CHAT = 0;
    private final int SECTION_PEOPLE = 1;
    /**
     * Shared filter instance whose fromCache flag persists between searches until setSearchFilter
     * changes it.
     */
    private ItemFilter mFilter = new ItemFilter();

    public NetworkingSearchAdapter(Activity activity) {
        this.activity = activity;
        this.globalContents = GlobalContents.getGlobalContents(activity);
        // User and event are snapshotted here, so a later login or event switch is not seen by
        // this adapter instance.
        user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();
    }

    public void setChatList(List<PersonChat> newChatList) {
        if( newChatList != null ) {
            // Full and visible fields share one list object until a filter result replaces the
            // visible one; a null argument keeps the old lists but still refreshes.
            this.chatListFull = newChatList;
            this.chatList = newChatList;
        }

        notifyDataSetChanged();
    }

    public void setPeopleList(List<Person> newPeopleList) {
        if( newPeopleList != null ) {
            this.peopleListFull = newPeopleList;
            this.peopleList = newPeopleList;
        }

        notifyDataSetChanged();
    }

    public void addPeopleList(List<Person> newPeopleList) {


        if( newPeopleList != null ) {
            // Locks the full list because performFiltering iterates it under the same lock on the
            // filter's worker thread.
            synchronized( this.peopleListFull ) {
                this.peopleListFull.addAll(newPeopleList);
            }
            // both fields may point to the same list after setPeopleList
            if( this.peopleList != this.peopleListFull )
                this.peopleList.addAll(newPeopleList);
        }

        notifyDataSetChanged();
    }

    /**
     * Counts the visible, possibly filtered, people rather than the full list.
     */
    public int countPeopleList() {
        return peopleList.size();
    }

    /**
     * Filter.filter runs performFiltering off the UI thread and publishResults on it, so the
     * visible lists change asynchronously after this returns.
     */
    public void setSearchFilter(String search, boolean hasCache) {
        mFilter.fromCache = hasCache;
        mFilter.filter(search);
    }

    @Override
    public View getSectionHeaderView(int section, View view, ViewGroup parent) {
        // Inflates a fresh header on every call and ignores the recycled view passed in.
        view = activity.getLayoutInflater().inflate(R.layout.section_networking_search, null);
        TextView tvSection = (TextView) view.findViewById(R.id.sectionTitle);

        if( section == SECTION_CHAT )
            tvSection.setText(R.string.section_networking_search_chat);
        else
            tvSection.setText(R.string.section_networking_search_people);

        return view;
    }

    @Override
    public int numberOfSections() {
        return 2;
    }

    @Override
    public boolean hasSectionHeaderView(int section) {
        return true;
    }

    @Override
    public int numberOfRows(int section) {
        // Any section other than SECTION_CHAT is treated as the people section.
        return ( section == SECTION_CHAT ) ? chatList.size() : peopleList.size();
    }

    @Override
    public View getRowView(int section, int row, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // One layout serves both sections; the ViewHolder caches its child views so recycled rows
        // skip the lookups.
        if (convertView == null) {
            convertView = this.activity.getLayoutInflater().inflate(R.layout.adapter_networking_search, null);

            holder = new ViewHolder();

            holder.personPicture = (ImageView) convertView.findViewById(R.id.personPicture);
            holder.personName = (TextView) convertView.findViewById(R.id.personName);
            holder.personHeadline = (TextView) convertView.findViewById(R.id.personHeadline);
            holder.personTag1 = (TextView) convertView.findViewById(R.id.personTag1);
            holder.personTag2 = (TextView) convertView.findViewById(R.id.personTag2);
            holder.iconFavorite = (ImageView) convertView.findViewById(R.id.iconFavorite);

            holder.chatTime = (TextView) convertView.findViewById(R.id.chatTime);
            holder.chatMessage = (TextView) convertView.findViewById(R.id.chatMessage);
            holder.chatSent = (TextView) convertView.findViewById(R.id.chatSent);
            holder.newMessage = convertView.findViewById(R.id.newMessage);

            holder.layoutChat = convertView.findViewById(R.id.layoutChat);
            holder.layoutPeople = convertView.findViewById(R.id.layoutPeople);

            convertView.setTag(holder);
        }
        else
            holder = (ViewHolder)convertView.getTag();

        Person person;
        Chat chat = null;

        if( section == SECTION_CHAT ) {
            person = chatList.get(row).getPerson();
            chat = chatList.get(row).getLastChat();
        }
        else {
            person = peopleList.get(row);
        }

        // The initials bitmap is set first as a placeholder, and the image loader only replaces it
        // when the person has an image path.
        holder.personPicture.setImageBitmap( InitialsDrawer.draw(activity, person.getName()) );
        if( !person.getImage().equals("") ) {
            globalContents.getImageLoader(person.getImage(), holder.personPicture);
        }
        holder.personName.setText( person.getName() );

        if( section == SECTION_CHAT ) {
            // Both branches set every toggled view's visibility, because a recycled view may last
            // have shown the other section.
            holder.layoutPeople.setVisibility(View.GONE);
            holder.layoutChat.setVisibility(View.VISIBLE);
            holder.chatTime.setVisibility(View.VISIBLE);

            holder.chatMessage.setText( chat.getMessage() );

            Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            // The date is in seconds and is scaled to milliseconds; e.g. 90000 becomes 90,000,000
            // ms, 01:00 on the second day in UTC. The UTC calendar only carries the instant, and
            // the formatter below renders it in the default time zone.
            calendar.setTime(new Timestamp(chat.getDate() * 1000L));

            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
            holder.chatTime.setText(dateFormat.format(calendar.getTime()));


            boolean sent;

            // A chat counts as sent when its sender is the logged-in user.
            if( user.getPersonID() == chat.getSenderID() )
                sent = true;
            else
                sent = false;

            if (sent == true) {
                holder.chatSent.setVisibility(View.VISIBLE);
            }
            else {
                holder.chatSent.setVisibility(View.GONE);
            }

            // The new-message marker appears only for received messages not yet viewed; the user's
            // own messages never show it.
            if( !chat.isViewed() && !sent )
                holder.newMessage.setVisibility(View.VISIBLE);
            else
                holder.newMessage.setVisibility(View.GONE);
        }
        else {
            holder.layoutPeople.setVisibility(View.VISIBLE);
            holder.layoutChat.setVisibility(View.GONE);
            holder.chatTime.setVisibility(View.GONE);

            holder.personHeadline.setText( person.getHeadline() );
            if( person.getHeadline().equals("") )
                holder.personHeadline.setVisibility(View.GONE);
            else
                holder.personHeadline.setVisibility(View.VISIBLE);

            List<Tag> tags = person.getTags();
            GradientDrawable gDrawable;

            // At most the first two tags are shown; fewer tags hide the unused badges.
            if( tags.size() > 0 ) {
                holder.personTag1.setText(tags.get(0).getName());
                holder.personTag1.setVisibility(View.VISIBLE);
                // mutate() gives this badge its own background state, so recoloring it does not
                // change other views sharing the same drawable.
                gDrawable = (GradientDrawable) holder.personTag1.getBackground().mutate();
                gDrawable.setColor(Color.parseColor(tags.get(0).getColor()));
            }
            else {
                holder.personTag1.setVisibility(View.GONE);
            }

            if( tags.size() > 1 ) {
                holder.personTag2.setText(tags.get(1).getName());
                holder.personTag2.setVisibility(View.VISIBLE);
                gDrawable = (GradientDrawable) holder.personTag2.getBackground().mutate();
                gDrawable.setColor(Color.parseColor(tags.get(1).getColor()));
            }
            else {
                holder.personTag2.setVisibility(View.GONE);
            }
        }

        if( person.isFavorite() )
            holder.iconFavorite.setVisibility(View.VISIBLE);
        else
            holder.iconFavorite.setVisibility(View.GONE);

        return convertView;
    }

    @Override
    public Object getRowItem(int section, int row) {
        return null;
    }

    @Override
    public void onRowItemClick(AdapterView<?> parent, View view, int section, int row, long id) {
        Intent intent;

        // Opening a chat also marks its last message viewed and saves it, so the new-message
        // marker clears the next time the list is redrawn.
        if( section == SECTION_CHAT ) {
            Person person = chatList.get(row).getPerson();
            Chat chat = chatList.get(row).getLastChat();

            intent = new Intent(activity, ChatActivity.class);
            intent.putExtra("personID", person.getPersonID());
            activity.startActivity(intent);
            GlobalContents.slideTransitionBegin(activity);

            chat.setViewed(true, user.getTokenID(), event, activity);
            chat.saveToBD(activity);

            // Tracking happens only when the host is an EventActivity, since the tracker is read
            // from that type.
            if( activity instanceof EventActivity )
                ((EventActivity)activity).tracking.track(new Tracking.Data(event.getEventID(), "action/person/message", user.getPersonID(), new Date().getTime()));
        }
        else {
            int personID = user.getPersonID();
            Person person = peopleList.get(row);

            // Tapping someone else opens their page; tapping one's own row opens the profile only
            // from an EventActivity, and otherwise does nothing.
            if( person.getPersonID() != personID ) {
                globalContents.setCurrentPerson( person );
                intent = new Intent(activity, PersonActivity.class);
                intent.putExtra("personID", person.getPersonID());
                activity.startActivity(intent);
                GlobalContents.slideTransitionBegin(activity);
            }
            else if( activity instanceof EventActivity ) {
                intent = new Intent(activity, ProfileActivity.class);
                activity.startActivity(intent);
                GlobalContents.slideTransitionBegin(activity);
            }
        }
    }

    @Override
    public Filter getFilter() {
        // Filtering is reached only through setSearchFilter, since this method hands out no
        // filter.
        return null;
    }

    private class ItemFilter extends Filter {

        public boolean fromCache = true;

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Matching uses the lower-cased, trimmed query; a search like "  Ana " becomes "ana".
            String filterString = constraint.toString().toLowerCase().trim();

            FilterResults results = new FilterResults();

            List<Person> peopleList = new ArrayList<Person>();
            List<PersonChat> chatList = new ArrayList<PersonChat>();

            // people are only filtered locally when searching the cache
            List<Person> source = peopleListFull;
            synchronized( source ) {
                for( Person p: source ) {
                    // When fromCache is false every person passes untested, while chats below are
                    // always matched against the person or the last message.
                    if( !fromCache || p.isSimilar(filterString) )
                        peopleList.add(p);
                }
            }

            for( PersonChat pc: chatListFull ) {
                if( pc.getPerson().isSimilar(filterString) || pc.getLastChat().isSimilar(filterString) )
                    chatList.add(pc);
            }

            // Results carry new lists, so the full lists are never changed by filtering; count is
            // the people plus chat matches.
            results.values = new Holder(peopleList, chatList);
            results.count = peopleList.size() + chatList.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            Holder holder = ( Holder ) results.values;

            try {
                // Replaces the visible lists on the UI thread; any exception from the swap or the
                // refresh is dropped, leaving whichever lists were assigned.
                peopleList = holder.peopleList;
                chatList = holder.chatList;

                notifyDataSetChanged();
            } catch( Exception e ) { }

        }

        private class Holder {
            public List<PersonChat> chatList;
            public List<Person> peopleList;

            public Holder(List<Person> peopleList, List<PersonChat> chatList) {
                // Null inputs become empty lists so publishResults never installs a null visible
                // list.
                this.peopleList = ( peopleList == null ) ? new ArrayList<Person>() : peopleList;
                this.chatList = ( chatList == null ) ? new ArrayList<PersonChat>() : chatList;
            }
        }
    }

    /**
     * Cached child views of one row layout; layoutChat and layoutPeople are the section-specific
     * groups toggled per row.
     */
    class ViewHolder {
        public ImageView personPicture;
        public TextView personName;
        public TextView personHeadline;
        public TextView personTag1;
        public TextView personTag2;
        public ImageView iconFavorite;
        public TextView chatTime;
        public TextView chatMessage;
        public TextView chatSent;
        public View newMessage;
        public View layoutChat;
        public View layoutPeople;
    }
}
