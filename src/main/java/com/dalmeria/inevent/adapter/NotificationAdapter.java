/*
 * Shows a mixed feed of notifications in a RecyclerView, each row styled by its categoryType:
 * lecture activity, ad, QR code, question, news, feedback, quiz or meeting. onBindViewHolder
 * resets a recycled row, fills it for its category and appends a relative post time. It stores the
 * notification on the ViewHolder, plus a lecture for activity and question rows and a sender ID
 * for news rows. The ViewHolder's onClick reads that stored state to delete news on the server and
 * in the local database, to open another screen, or to ask a question through AskQuestion, which
 * reports the server's answer with a toast. The adapter shares dataList from BaseRecyclerAdapter
 * and uses the DAOs opened in its constructor.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmeria.inevent.ChatActivity;
import com.dalmeria.inevent.DialogFeedbackActivity;
import com.dalmeria.inevent.DialogQuizActivity;
import com.dalmeria.inevent.FullScreenSinglePhotoActivity;
import com.dalmeria.inevent.LectureActivity;
import com.dalmeria.inevent.MeetingSingleActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.News;
import com.dalmeria.inevent.content.Notification;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Question;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.view.NewTextView;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class NotificationAdapter extends BaseRecyclerAdapter<Notification, NotificationAdapter.ViewHolder>
{
    //inner class to hold a reference to each item of RecyclerView
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private BaseRecyclerAdapter.OnClickListener<ViewHolder> onClickListener;

        /**
         * Set by onBindViewHolder each time the row is rebound; onClick always acts on whichever
         * notification is bound at that moment.
         */
        public Notification data;
        public NewTextView flowTitle,
                           flowMessage,
                           flowTime,
                           flowLectureTime,
                           flowType;
        public TextView buttonAction;
        public View layoutActions;
        public ProgressBar progressAction;
        public ImageView imageForAd;
        /**
         * Set by the activity and question cases of onBindViewHolder; the activity button uses it
         * to open the lecture screen.
         */
        public Lecture lecture;
        /**
         * Sender ID of a news row, stored during binding and parsed as the person to chat with
         * when a sender-role "0" row is tapped.
         */
        public String extra;

        public ViewHolder(View rootView, BaseRecyclerAdapter.OnClickListener<ViewHolder> onClickListener)
        {
            super(rootView);

            // The whole row and the action button both route to the same onClick.
            rootView.setOnClickListener(this);
            this.onClickListener = onClickListener;

            flowTitle = (NewTextView) rootView.findViewById(R.id.flowTitle);
            flowMessage = (NewTextView) rootView.findViewById(R.id.flowMessage);
            flowTime = (NewTextView) rootView.findViewById(R.id.flowTime);
            flowLectureTime = (NewTextView) rootView.findViewById(R.id.flowLectureTime);
            imageForAd = (ImageView) rootView.findViewById(R.id.imageForAd);
            flowType = (NewTextView) rootView.findViewById(R.id.flowType);

            layoutActions = rootView.findViewById(R.id.layoutActions);
            buttonAction = (TextView) rootView.findViewById(R.id.buttonAction);
            progressAction = (ProgressBar) rootView.findViewById(R.id.progressAction);

            // onClick checks this tag to tell a button press apart from a tap on the rest of the
            // row.
            buttonAction.setTag("action");
            buttonAction.setOnClickListener(this);
        }

        @Override
        public void onClick(View v)
        {
            // Button press: the branch follows data.categoryType, and a category with no branch
            // here does nothing.
            if(v.getTag() != null && v.getTag().equals("action"))
            {

                // Deleting is offered only to staff and only for notifications tied to a news item
                // (newsID not -1), the same test onBindViewHolder uses to show the delete button.
                if(data.categoryType.equals("news") && user.isStaff(activity) && data.newsID != -1)
                {

                    // Swapping the button for a spinner keeps the delete from being pressed again
                    // while the request is pending.
                    progressAction.setVisibility(View.VISIBLE);
                    buttonAction.setVisibility(View.GONE);

                    // The callback works on this captured notification rather than on data,
                    // because the holder may be rebound to another row before the server answers.
                    final Notification removed = data;

                    News.remove(user.getTokenID(), removed.newsID, activity, new News.OnRemoveListener() {

                        @Override
                        public void onRemove(boolean success) {

                            if(success)
                            {
                                // The notification leaves the shown list first and then the local
                                // table; a database failure is only logged, and the list is
                                // refreshed either way.
                                dataList.remove(removed);
                                try
                                {
                                    notificationDao.delete(removed);
                                }

                                catch(SQLException e)
                                {
                                    e.printStackTrace();
                                }

                                notifyDataSetChanged();
                            }

                            else
                            {
                                // On failure the row stays and the button comes back so the delete
                                // can be tried again.
                                ToastHelper.make(R.string.toastSomethingWentWrong, activity);

                                progressAction.setVisibility(View.GONE);
                                buttonAction.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }

                else if(data.categoryType.equals("activity"))
                {
                    // lecture comes from onBindViewHolder; when that lookup throws, the button is
                    // hidden, so this branch is reached only after a lecture was set.
                    Intent i = new Intent(activity, LectureActivity.class);
                    i.putExtra("lectureID", lecture.getActivityID());
                    activity.startActivity(i);
                    GlobalContents.slideTransitionBegin(activity);
                }

                else if(data.categoryType.equals("qrCode"))
                {
                    // Opens the signed-in user's QR code full screen.
                    Intent i = new Intent(activity, FullScreenSinglePhotoActivity.class);
                    i.putExtra("photoUrl", user.getQRCode());
                    i.putExtra("display", true);
                    activity.startActivity(i);
                }

                else if(data.categoryType.equals("question"))
                {
                    final String activityID = data.activityID;

                    // Nothing happens when the row has no activity to attach the question to.
                    if(activityID != null && !activityID.equals(""))
                    {
                        AlertDialog.Builder alert = new AlertDialog.Builder(activity);

                        alert.setTitle(R.string.askQuestion);

                        LayoutInflater inflater = activity.getLayoutInflater();
                        View askView = inflater.inflate(R.layout.dialog_ask_new, null);

                        final EditText toAsk = (EditText) askView.findViewById(R.id.editQuestion);

                        alert.setView(askView);

                        alert.setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.dismiss();

                                // Creating AskQuestion sends the request at once, with the text
                                // exactly as typed, even when it is empty.
                                new AskQuestion(activityID, toAsk.getText().toString());
                            }
                        });

                        alert.setNegativeButton(R.string.buttonCancel, null);

                        alert.show();
                    }
                }

                else if(data.categoryType.equals("feedback"))
                {
                    // A feedback form opens only once: answered is set before the form is shown,
                    // and onBindViewHolder reads the same flag, so the button keeps its sent label
                    // after rebinding.
                    if(!data.answered)
                    {
                        data.answered = true;

                        buttonAction.setText(R.string.buttonFeedbackSent);
                        buttonAction.setTextColor(activity.getResources().getColor(R.color.textDisabled));

                        Intent i = new Intent(activity, DialogFeedbackActivity.class);
                        // The first non-empty ID among activity, event and feedback decides the
                        // single extra, parsed to int; for example activityID "" and eventID "12"
                        // send eventID 12.
                        if(!data.activityID.equals(""))
                        {
                            i.putExtra("activityID", Integer.parseInt(data.activityID));
                        }

                        else if(!data.eventID.equals(""))
                        {
                            i.putExtra("eventID", Integer.parseInt(data.eventID));
                        }

                        else if(!data.feedbackID.equals(""))
                        {
                            i.putExtra("feedbackID", Integer.parseInt(data.feedbackID));
                        }

                        activity.startActivity(i);
                    }
                }

                else if(data.categoryType.equals("quiz"))
                {
                    if(!data.answered)
                    {
                        data.answered = true;

                        buttonAction.setText(R.string.buttonQuizSent);
                        buttonAction.setTextColor(activity.getResources().getColor(R.color.textDisabled));

                        Intent i = new Intent(activity, DialogQuizActivity.class);
                        // quizID must hold an integer string, since Integer.parseInt throws
                        // otherwise.
                        i.putExtra("quizID", Integer.parseInt(data.quizID));
                        activity.startActivity(i);
                    }
                }

                else if(data.categoryType.equals("meeting"))
                {
                    int meetingID = data.meetingID;
                    Intent i = new Intent(activity, MeetingSingleActivity.class);
                    i.putExtra("meetingID", meetingID);
                    activity.startActivity(i);
                    GlobalContents.slideTransitionBegin(activity);
                }
            }

            else if(data.categoryType.equals("news"))
            {
                // Sender role "0" opens a chat with the sender whose ID binding stored in extra,
                // which must parse as an int; any other role sets the announcement title, as
                // binding already does.
                if(data.senderRole.equals("0"))
                {
                    Intent i = new Intent(activity, ChatActivity.class);
                    i.putExtra("personID", Integer.parseInt(extra));
                    activity.startActivity(i);
                    GlobalContents.slideTransitionBegin(activity);
                }

                else
                {
                    flowTitle.setText(activity.getString(R.string.announcement));
                }
            }
        }
    }

    private Activity activity;
    private Person user;
    private GlobalContents globalContents;
    private DatabaseHelper dh = null;
    private Dao<Lecture, Integer> lectureDao = null;
    private Dao<Notification, Integer> notificationDao = null;

    //constructor
    public NotificationAdapter(Activity activity)
    {
        this.activity = activity;
        // The signed-in user is read once here; the staff checks and the token for deleting news
        // come from this object.
        this.globalContents = GlobalContents.getGlobalContents(activity);
        this.user = globalContents.getAuthenticatedUser();
        this.dh = ContentHelper.getDbHelper(activity);

        // If opening the DAOs throws, the error is only logged and both DAO fields stay null.
        try
        {
            this.lectureDao = dh.getLectureDao();
            this.notificationDao = dh.getNotificationDao();
        }

        catch(SQLException e1)
        {
            e1.printStackTrace();
        }
    }

    //create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView adds the returned view itself.
        View convertView = LayoutInflater
                .from(parent.getContext()).inflate(R.layout.adapter_flow, parent, false);

        return new ViewHolder(convertView, onClickListener);
    }

    //replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        //get element from data set at this position, replace the contents of the view with that element
        Notification flow = dataList.get(position);

        //sets the notification
        holder.data = flow;

        // Holders are recycled, so optional parts are first hidden or reset and each case below
        // turns on what its category uses.
        holder.flowMessage.setVisibility(View.GONE);
        holder.imageForAd.setVisibility(View.GONE);
        holder.flowType.setText(R.string.md_message);

        holder.layoutActions.setVisibility(View.GONE);
        holder.progressAction.setVisibility(View.GONE);

        // Staff get a delete button on any row tied to a news item; a case below that sets its own
        // button text or hides the actions replaces it.
        if(user.isStaff(activity) && flow.newsID != -1)
        {
            holder.layoutActions.setVisibility(View.VISIBLE);
            holder.buttonAction.setText(R.string.buttonDelete);
            holder.buttonAction.setTextColor(activity.getResources().getColor(R.color.infoBoxRed));
        }

        //sets the specific info for each type of item
        switch(flow.categoryType)
        {
            case "activity":
                try
                {
                    //sets the lecture
                    holder.lecture = lectureDao.queryForId(Integer.parseInt(flow.activityID));

                    // A lecture missing from the local table is built from the notification's own
                    // JSON and saved, so later binds find it in the database.
                    if(holder.lecture == null)
                    {
                        holder.lecture = new Lecture(holder.data.getJsonObject());
                        holder.lecture.saveToBD(activity);
                    }
                }

                catch(NumberFormatException | SQLException e)
                {
                    // A non-numeric activityID or a database error falls back to the plain
                    // notification text with no time line and no button.
                    e.printStackTrace();

                    holder.lecture = null;
                    holder.flowTitle.setText(flow.text);
                    holder.flowLectureTime.setVisibility(View.GONE);
                    holder.layoutActions.setVisibility(View.GONE);
                    break;
                }

                // A failed lookup has already left this case above, so lecture here belongs to
                // this row.
                holder.flowTitle.setText(holder.lecture.getName());
                holder.flowType.setText(R.string.md_event_note);

                Calendar dateBegin = new GregorianCalendar();
                Calendar dateEnd = new GregorianCalendar();
                Calendar dateNow = new GregorianCalendar();

                // Lecture dates are strings of seconds; multiplying by 1000 gives the milliseconds
                // Timestamp expects. The time-zone calls do not change the instants compared
                // below.
                dateBegin.setTime(new Timestamp(Long.parseLong(holder.lecture.getDateBegin()) * 1000));
                dateBegin.setTimeZone(TimeZone.getTimeZone("UTC"));
                dateEnd.setTime(new Timestamp(Long.parseLong(holder.lecture.getDateEnd()) * 1000));
                dateEnd.setTimeZone(TimeZone.getTimeZone("UTC"));
                dateNow.setTimeZone(TimeZone.getTimeZone("UTC"));

                // A negative duration means the lecture has not started, which picks the before
                // wording and a bare period as ending; otherwise the after and ago wording is
                // used.
                long duration = dateNow.getTimeInMillis() - dateBegin.getTimeInMillis();

                String disclaimer, afterDisclaimer;

                if(duration < 0)
                {
                    disclaimer = activity.getString(R.string.beforeFlow);
                }

                else
                {
                    disclaimer = activity.getString(R.string.afterFlow);
                }

                if(duration < 0)
                {
                    afterDisclaimer = ".";
                }

                else
                {
                    afterDisclaimer = activity.getString(R.string.agoFlow);
                }

                //the time left until an upcoming lecture is shown as a positive amount
                duration = duration < 0 ? -duration : duration;

                long diffMinutes = duration / (1000 * 60);
                long diffHours = duration / (1000 * 3600);

                // Truncated minutes become minutes past the whole hour plus one; 60 rolls into the
                // next hour, and 31 and 1 are pulled back by one. Example: 1 h 30 min 20 s gives
                // 90 and 1, then 90 - 60 + 1 = 31, reduced to 30, shown as ~ 01:30 hs; 59 min 10 s
                // gives 60, shown as ~ 01 h; 5 min 20 s gives 6, shown as ~ 06 min.
                diffMinutes = (diffMinutes - diffHours*60) + 1;

                if(diffMinutes == 60)
                {
                    diffMinutes = 0;
                    ++diffHours;
                }

                if(diffMinutes == 31 || diffMinutes == 1) diffMinutes -= 1;

                // Whole hours use h for exactly one and hs otherwise; %02d pads, so hours 2 and
                // minutes 5 print 02:05.
                if(diffHours > 0)
                {
                    if(diffMinutes > 0)
                        holder.flowLectureTime.setText(disclaimer +
                                String.format(" ~ %02d:%02d hs ",
                                        diffHours, diffMinutes) + afterDisclaimer);

                    else if(diffHours == 1)
                        holder.flowLectureTime.setText(disclaimer +
                                String.format(" ~ %02d h ", diffHours) + afterDisclaimer);

                    else
                        holder.flowLectureTime.setText(disclaimer +
                                String.format(" ~ %02d hs ", diffHours) + afterDisclaimer);
                }

                else if(diffMinutes > 0)
                    holder.flowLectureTime.setText(disclaimer +
                            String.format(" ~ %02d min ", diffMinutes) + afterDisclaimer);

                // Once the lecture's end has passed, the finished label replaces whatever relative
                // text was set above.
                if(dateNow.getTimeInMillis() > dateEnd.getTimeInMillis())
                    holder.flowLectureTime.setText(activity.getString(R.string.finishedFlow));

                holder.flowLectureTime.setVisibility(View.VISIBLE);

                holder.layoutActions.setVisibility(View.VISIBLE);
                holder.buttonAction.setText(R.string.buttonSeeMore);
                holder.buttonAction.setTextColor(activity.getResources().getColor(R.color.textHeader));

                holder.imageForAd.setVisibility(View.GONE);

                break;

            case "ad":
                Event.Advertisement ad = new Event.Advertisement();
                // adID must be an integer string; this case has no catch, so a parse failure
                // propagates out of onBindViewHolder.
                ad.setAdID(Integer.parseInt(flow.adID));
                ad.setImage(flow.image);

                if(!ad.alreadySeen) ad.alreadySeen = true;

                holder.imageForAd.setVisibility(View.VISIBLE);
                holder.flowLectureTime.setVisibility(View.GONE);
                // The relative-time block after the switch runs for ads too and sets this label
                // again.
                holder.flowTime.setText("");
                holder.flowTitle.setText(activity.getString(R.string.loadingAd));
                holder.flowType.setText(R.string.md_image);
                // Loads the ad image into imageForAd through the shared loader, while the title
                // shows the loading text.
                globalContents.getImageLoader(ad.getImage(), holder.imageForAd);

                break;

            case "qrCode":
                holder.flowTitle.setText(flow.text);

                holder.flowLectureTime.setVisibility(View.GONE);

                holder.layoutActions.setVisibility(View.VISIBLE);
                holder.flowType.setText(R.string.md_aspect_ratio);

                holder.buttonAction.setText(R.string.buttonSeeQRCode);
                holder.buttonAction.setTextColor(activity.getResources().getColor(R.color.textHeader));

                break;

            case "question":
                holder.flowTitle.setText(flow.text);

                holder.flowLectureTime.setVisibility(View.GONE);

                try
                {
                    //sets the lecture
                    holder.lecture = lectureDao.queryForId(Integer.parseInt(flow.activityID));
                }

                catch(NumberFormatException | SQLException e)
                {
                    // A failed lookup is only logged here; the Ask button stays, since its click
                    // uses only data.activityID.
                    e.printStackTrace();
                }

                holder.layoutActions.setVisibility(View.VISIBLE);
                holder.buttonAction.setText(R.string.buttonAsk);
                holder.buttonAction.setTextColor(activity.getResources().getColor(R.color.textHeader));
                break;

            case "news":
                holder.flowMessage.setVisibility(View.VISIBLE);
                holder.flowTitle.setText(flow.senderName);
                holder.flowMessage.setText(flow.message);
                holder.flowLectureTime.setVisibility(View.GONE);
                holder.flowType.setText(R.string.md_message);
                // Kept for the chat opened when the row itself is tapped.
                holder.extra = flow.senderID;

                // Rows whose sender role is not "0" show the announcement title instead of the
                // sender's name.
                if(!flow.senderRole.equals("0"))
                    holder.flowTitle.setText(activity.getString(R.string.announcement));

                break;

            case "feedback":
                holder.flowTitle.setText(flow.text);

                holder.layoutActions.setVisibility(View.VISIBLE);

                holder.flowLectureTime.setVisibility(View.GONE);

                // Label and color follow answered, so a form already sent keeps the disabled sent
                // look after rebinding.
                if(flow.answered) holder.buttonAction.setText(R.string.buttonFeedbackSent);

                else holder.buttonAction.setText(R.string.buttonFeedbackSend);

                holder.buttonAction.setTextColor(activity.getResources().getColor(flow.answered ? R.color.textDisabled : R.color.textHeader));

                holder.flowType.setText(R.string.md_grade);
                break;

            case "quiz":
                holder.flowTitle.setText(flow.text);

                holder.layoutActions.setVisibility(View.VISIBLE);

                holder.flowLectureTime.setVisibility(View.GONE);
                if(flow.answered) holder.buttonAction.setText(R.string.buttonQuizSent);

                else holder.buttonAction.setText(R.string.buttonQuizSend);

                holder.buttonAction.setTextColor(activity.getResources().getColor(flow.answered ? R.color.textDisabled : R.color.textHeader));

                holder.flowType.setText(R.string.md_question_answer);
                break;

            case "meeting":
                holder.flowTitle.setText(activity.getString(R.string.text_meeting_with) + " " + flow.personName);

                // Example: spot "A1", present 3 and absent 2 give A1, a line break, then the
                // check-in label followed by ": 3/5".
                String presenceMessage = flow.spot
                                         + "\n" + activity.getString(R.string.text_check_in)
                                         + ": " + flow.present
                                         + "/" + (flow.absent + flow.present);

                holder.flowMessage.setText(presenceMessage);
                holder.flowMessage.setVisibility(View.VISIBLE);

                holder.flowLectureTime.setVisibility(View.GONE);

                holder.layoutActions.setVisibility(View.VISIBLE);
                holder.buttonAction.setText(R.string.buttonSeeMore);
                holder.buttonAction.setTextColor(activity.getResources().getColor(R.color.textHeader));

                holder.imageForAd.setVisibility(View.GONE);

                break;
        }

        try
        {
            Calendar datePost = new GregorianCalendar();
            // flow.timestamp is in seconds; 1000L makes the multiplication long arithmetic.
            datePost.setTime(new Timestamp(flow.timestamp * 1000L));
            datePost.setTimeZone(TimeZone.getTimeZone("UTC"));

            Calendar dateNow = new GregorianCalendar();
            dateNow.setTimeZone(TimeZone.getTimeZone("UTC"));

            long duration = dateNow.getTimeInMillis() - datePost.getTimeInMillis();

            // Each unit starts as a truncated total, then minutes become minutes past the hour and
            // hours become hours past the day.
            long diffMinutes = duration / (1000 * 60);
            long diffHours = duration / (1000 * 3600);
            long diffDays = duration / (1000 * 86400);

            diffMinutes -= diffHours*60;
            diffHours -= diffDays*24;

            // One minute or one hour short of the next unit rounds up: 2 h 59 min shows as 3
            // hours, and 23 h 10 min (hours 23, plus one is 24) shows as 1 day.
            if(diffMinutes + 1 == 60)
            {
                diffMinutes = 0;
                ++diffHours;
            }

            if(diffHours + 1 == 24)
            {
                diffHours = 0;
                ++diffDays;
            }

            // Only the largest non-zero unit is shown, with singular or plural format strings
            // chosen by whether the count is 1.
            if(diffDays > 0)
                holder.flowTime.setText(String.format(diffDays == 1 ? activity.getString(R.string.formatted_day) : activity.getString(R.string.formatted_days), diffDays));

            else if(diffHours > 0)
                holder.flowTime.setText(String.format(diffHours == 1 ? activity.getString(R.string.formatted_hour) : activity.getString(R.string.formatted_hours), diffHours));

            else if(diffMinutes >= 0)
                holder.flowTime.setText(String.format(diffMinutes == 1 ? activity.getString(R.string.formatted_minute) : activity.getString(R.string.formatted_minutes), diffMinutes));
        }

        catch(Exception e)
        {
            // Any exception while building the time text leaves the label empty.
            holder.flowTime.setText("");
        }
    }

    /**
     * Posts a question as the signed-in user and reports the outcome with a toast; the request
     * starts in the constructor, so creating the object is enough.
     */
    class AskQuestion extends Delegate
    {
        public AskQuestion(String activityID, String message)
        {
            //parameters: token ID, activity ID, question message and callback
            Question.create(globalContents.getAuthenticatedUser().getTokenID(), activityID, message,
                    new DefAPI(this));
        }

        @Override
        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result,
                                   String value) {

            // Only status 200 counts as sent; any other status, or no connection, shows the
            // network error toast.
            if(hasInternet)
            {
                switch(response.getStatusLine().getStatusCode())
                {
                    case 200:
                        ToastHelper.make(R.string.toastYourQuestionWasSent, activity);
                        break;

                    default:
                        ToastHelper.make(R.string.toastNetworkError, activity);
                        break;
                }
            }
            else
            {
                ToastHelper.make(R.string.toastNetworkError, activity);
            }
        }

        @Override
        public Context getContext() {
            return activity;
        }
    }
}
