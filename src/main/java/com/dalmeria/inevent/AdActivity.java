/*
 * Shows a full-screen ad whose bitmap and model were placed in GlobalContents statics before this
 * activity started. The activity closes itself after seven seconds or when the close button is
 * tapped, and both exits clear GlobalContents.adToShow before finishing. Tapping the see-more
 * button records an ad click through Tracking when a current event exists, then opens the ad's
 * link in a browser. Queued tracking data is dispatched in onDestroy.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.Tracking;

import java.util.Date;

public class AdActivity extends Activity {

    /**
     * Tracking singleton. Records are queued by track here and sent by dispatch in onDestroy.
     */
    public Tracking tracking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad);

        tracking = Tracking.getInstance(this);

        final GlobalContents gc = GlobalContents.getGlobalContents(this);

        final Event event = gc.getCurrentEvent();

        ImageView iv_ad = (ImageView)findViewById(R.id.iv_ad);
        TextView buttonSeeMore = (TextView)findViewById(R.id.buttonSeeMore);

        // Expects adToShow to be set before launch. The link and ID come separately from
        // adToShowModel, read at tap time.
        iv_ad.setImageBitmap(GlobalContents.adToShow);

        buttonSeeMore.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // A tracking record needs an event ID, so without a current event the click is
                    // not recorded, but the link still opens.
                    if (event != null){
                        // The record holds the event ID, the action path, the ad's ID and the
                        // current time in epoch milliseconds.
                        tracking.track(new Tracking.Data(event.getEventID(), "action/ad/href", GlobalContents.adToShowModel.getId(), new Date().getTime()));
                    }
                    Uri website = Uri.parse(GlobalContents.adToShowModel.getLink());
                    Intent intent = new Intent(Intent.ACTION_VIEW, website);
                    startActivity(intent);
                } else {
                    return false;
                }
                return true;
            }
        });

        findViewById(R.id.buttonClose).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Clears the static bitmap before finishing, the same as the timer below does.
                    GlobalContents.adToShow = null;
                    finish();
                }else{
                    return false;
                }
                return true;
            }
        });

        // Closes the ad after 7000 ms. The Handler is created on the main thread in onCreate, so
        // run executes on the UI thread; any exception thrown when the timer fires late is
        // swallowed.
        new Handler().postDelayed(new Runnable(){
            public void run() {
                try{
                    GlobalContents.adToShow = null;
                    finish();
                }catch (Exception e){}
            }
        }, 7000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Checked for null before dispatching queued tracking records.
        if (tracking != null){
            tracking.dispatch();
        }
    }

}
