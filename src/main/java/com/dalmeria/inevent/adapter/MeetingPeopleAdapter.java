/*
 * Lists the people of a meeting with their check-in status and lets a person check in, either
 * themselves or, for staff, anyone. Each row shows a green check or a red cross and, when allowed
 * and not yet checked in, a check-in control. Tapping it opens a confirmation dialog, and
 * confirming sends the check-in request. On success the response callback updates the row's Data,
 * marks the matching guest in the meeting's guest JSON, stores the meeting and shows a snackbar.
 * The list is refreshed after every response.
 */
package com.dalmeria.inevent.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.InitialsDrawer;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetingPeopleAdapter extends BaseAdapter {
    private ToolbarActivity activity;
    private GlobalContents globalContents;
    private List<Data> dataList;
    private Meeting meeting;
    /**
     * Read once at construction; decides who may check in and supplies the token for requests.
     */
    private Person user;

    public MeetingPeopleAdapter (ToolbarActivity a, Meeting meeting) {
        activity = a;
        this.meeting = meeting;
        dataList = new ArrayList<>();
        globalContents = GlobalContents.getGlobalContents(a);
        user = globalContents.getAuthenticatedUser();
    }

    public void setDataList(List<Data> dataL) {
        dataList = dataL;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        // Reuses the recycled row view, but its widgets are looked up again on every bind.
        if(view == null) view = activity.getLayoutInflater().inflate(R.layout.adapter_meeting_people, viewGroup, false);
        TextView sourcePerson = (TextView) view.findViewById(R.id.personName);
        TextView iconStatus = (TextView) view.findViewById(R.id.iconStatus);
        ImageView personPicture = (ImageView) view.findViewById(R.id.personPicture);
        TextView personCheckIn = (TextView) view.findViewById(R.id.personCheckIn);

        final Data data = dataList.get(i);
        sourcePerson.setText(data.personName);

        // The control appears on the user's own row, or on every row when the user is staff, and
        // only while that person is not checked in.
        if(data.personID == user.getPersonID() || user.isStaff(activity)){
            if(!data.checkIn){
                personCheckIn.setVisibility(View.VISIBLE);
                // Triggers on finger release; returning false leaves the touch event to the view's
                // normal handling.
                personCheckIn.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if(event.getAction() == MotionEvent.ACTION_UP)
                            checkIn(i);
                        return false;
                    }
                });
            }else
                personCheckIn.setVisibility(View.GONE);
        }else
            personCheckIn.setVisibility(View.GONE);

        if(data.checkIn) {
            iconStatus.setText(R.string.md_check);
            iconStatus.setBackgroundResource(R.drawable.label_rounded_green);
        } else {
            iconStatus.setText(R.string.md_close);
            iconStatus.setBackgroundResource(R.drawable.label_rounded_red);
        }

        // Initials are drawn first as a placeholder; the photo loader is called only when an image
        // URL is set.
        personPicture.setImageBitmap(InitialsDrawer.draw(activity, data.personName));
        if (data.personImage != null && !data.personImage.equals(""))
            globalContents.getImageLoader(data.personImage, personPicture);

        return view;
    }

    private void checkIn(int pos){
        // The person is fetched when the dialog opens, using the position captured when the row
        // was bound.
        final Data data = dataList.get(pos);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.text_check_in)
                .setMessage(String.format(activity.getString(R.string.text_check_in_confirm), data.personName))
                .setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Delegate d = new Delegate() {
                            @Override
                            public Context getContext() {
                                return null;
                            }

                            @Override
                            public void requestResults(boolean internet, HttpResponse response, JSONObject json, String requestType) {
                                if(internet){
                                    // Only status 200 counts as success; 403 shows its own
                                    // message, and any other status, like a missing connection,
                                    // shows a network error.
                                    if(response.getStatusLine().getStatusCode() == 200){
                                        data.checkIn = true;
                                        JSONArray guests = meeting.getGuests();
                                        // Finds the first guest with the same personID and sets
                                        // its checkIn to "1"; a guest entry that fails to parse is
                                        // skipped and the search continues.
                                        for(int i = 0; i < guests.length(); i++){
                                            try {
                                                if(guests.getJSONObject(i).getInt("personID") == data.personID){
                                                    guests.getJSONObject(i).put("checkIn", "1");
                                                    break;
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        // The updated guest array is written back and the meeting
                                        // is saved, so the status persists beyond this list.
                                        meeting.setGuests(guests);
                                        meeting.saveToBD(activity);
                                        SnackbarHelper.success(activity.coordinatorLayout, R.string.snackbar_text_youve_just_checked_in);
                                    }else if(response.getStatusLine().getStatusCode() == 403)
                                        SnackbarHelper.error(activity.coordinatorLayout, R.string.snackbar_text_you_cant_checkin_now);
                                    else
                                        SnackbarHelper.make(activity.coordinatorLayout, R.string.snackbar_text_network_error);
                                }else{
                                    SnackbarHelper.make(activity.coordinatorLayout, R.string.snackbar_text_network_error);
                                }
                                // Runs for every outcome so the row redraws; after a success the
                                // check-in control is hidden and the icon turns green.
                                notifyDataSetChanged();
                            }
                        };

                        // Staff pass the target person's ID; other users take the call without it,
                        // which is only offered on their own row.
                        if(user.isStaff(activity))
                            meeting.checkIn(user.getTokenID(), data.personID, new DefAPI(d));
                        else
                            meeting.checkIn(user.getTokenID(), new DefAPI(d));
                    }
                })
                .setNegativeButton(R.string.buttonNo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                })
                .create();
        dialog.show();
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int i) {
        return dataList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Row IDs are person IDs.
        return dataList.get(i).personID;
    }

    public static class Data {
        public int personID;
        public String personImage;
        public String personName;
        public boolean checkIn;
    }
}
