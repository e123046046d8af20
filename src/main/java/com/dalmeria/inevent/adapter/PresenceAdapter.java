/*
 * Lists the people enrolled in the current lecture, each with a toggle that marks them present or
 * absent. Each entry in `data` is a map whose "id" value points to a stored Person. `getView`
 * loads that Person from the local database and finds their enrollment in the lecture that was
 * current when the adapter was built. Flipping a toggle updates the enrollment in memory and sends
 * the change to the server through a SetPresence request. A failed or unreachable request only
 * shows a toast.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.view.NewTextView;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class PresenceAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * Each map must carry an "id" key holding a decimal integer, because `getView` parses it to
     * look up the Person.
     */
    public ArrayList<HashMap<String, String>> data;
    /**
     * Each instance holds the inflater of the activity that built it.
     */
    private LayoutInflater inflater = null;
    private GlobalContents gc;
    private DatabaseHelper dh = null;
    private Lecture lecture;
    private Dao<Person, Integer> personDao = null;

    public static class ViewHolder{
        public NewTextView personName;
        public NewTextView personCode;
        public ToggleButton toggle;
        public Lecture.Enrollment enrollment;
        public Person person;
    }

    public PresenceAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
        activity = a;
        data = d;
        inflater = (LayoutInflater) activity.getSystemService(Context.
                LAYOUT_INFLATER_SERVICE);
        // If the DAO cannot be obtained, the stack trace is printed and `personDao` stays null.
        dh = ContentHelper.getDbHelper(activity);
        try {
            personDao = dh.getPersonDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        gc = GlobalContents.getGlobalContents(activity);
        // The lecture is read once here, so every row and request uses this lecture even if the
        // current lecture changes later.
        lecture = gc.getCurrentLecture();
    }

    @Override
    public int getCount() {
        if (data == null) return 0;

        return data.size();
    }

    @Override
    public View getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View vi; 
        ViewHolder holder;

        // A new row gets its child views looked up once. A recycled row reuses the holder stored
        // in its tag by the `setTag` call at the end of this method.
        if(convertView == null) {
            vi = inflater.inflate(R.layout.adapter_presence, null);
            holder = new ViewHolder();
            holder.personName = (NewTextView) vi.findViewById(R.id.personName);
            holder.personCode = (NewTextView) vi.findViewById(R.id.personCode);
            holder.toggle = (ToggleButton) vi.findViewById(R.id.presenceToggle);
        } else {
            vi = convertView;
            holder = (ViewHolder) vi.getTag();
        }

        HashMap<String, String> people = data.get(position);
        try {
            // The map's "id" string is parsed and used as the primary key. For example, "42" loads
            // Person 42.
            holder.person = personDao.queryForId(Integer.parseInt(people.get("id")));
        } catch (NumberFormatException | SQLException e) {
            e.printStackTrace();
        }

        holder.enrollment = lecture.getEnrollmentForPerson(holder.person.getPersonID());

        holder.personName.setText(holder.person.getName());
        holder.personCode.setText(holder.enrollment.getEnrollmentID());

        // The old listener is removed before `setChecked`. Otherwise, restoring the state of a
        // recycled row would fire the previous listener and send a presence request for the wrong
        // enrollment.
        holder.toggle.setOnCheckedChangeListener(null);

        // Only the string "1" counts as present. Any other value shows the toggle as off.
        if(holder.enrollment.getPresent().equals("1"))
            holder.toggle.setChecked(true);
        else
            holder.toggle.setChecked(false);


        // The listener reads the enrollment from the button's tag rather than from a captured
        // variable, so it always acts on the enrollment last bound to this row.
        holder.toggle.setTag(holder.enrollment);

        holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean value) {
                Lecture.Enrollment b = (Lecture.Enrollment) buttonView.getTag();
                if(value){
                    // The enrollment is changed locally before the request is sent. A failed
                    // response only produces a toast and does not change the value back.
                    b.setPresent("1");
                    new SetPresence(true, b);
                }else{
                    b.setPresent("0");
                    new SetPresence(false, b);
                }
            }
        });

        vi.setTag(holder);

        return vi;
    }

    class SetPresence extends Delegate{
        private String status;

        /**
         * The request is sent from the constructor, so creating the object is what sends it. The
         * status is encoded as "1" or "0", the same strings stored on the enrollment.
         */
        public SetPresence(boolean value, Lecture.Enrollment e){
            this.status = value ? "1" : "0";
            e.presence(gc.getAuthenticatedUser().getTokenID(), this.status, lecture.getActivityID(),
                    new DefAPI(this));
        }
        @Override
        public void requestResults(boolean network, HttpResponse response, JSONObject object, String key){
            // The same toast is shown whether the server answers with any status other than 200 or
            // the request never reached the network.
            if(network){
                if(response.getStatusLine().getStatusCode() != 200)
                    ToastHelper.make(R.string.toastCantSynchronize, activity);
            }else{
                ToastHelper.make(R.string.toastCantSynchronize, activity);
            }
        }

        @Override
        public DefAPI getAPI() {
            return null;
        }

        @Override
        public Context getContext() {
            return activity;
        }

        @Override
        public void bitmapDelegate(Bitmap bm, int position, int id) {}
    }
}
