/*
 * Registers itself with the default event bus at construction and turns each loaded people,
 * speaker or lecture list into the matching save event, adding the application context that the
 * save needs. Its handlers run on the main thread and do nothing while no context is held.
 */
package com.dalmeria.inevent.service;

import android.app.Application;
import android.content.Context;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ApplicationSubscribers {
    private Context context;

    public ApplicationSubscribers(Application application) {
        // The application context lives as long as the process, so holding it does not keep any
        // activity alive.
        this.context = application.getApplicationContext();
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetworkingPreload(PersonService.PeopleListEvent ev) {
        // People lists pass only the response body, while speakers and lectures below pass the
        // whole response.
        if(context != null)
            EventBus.getDefault().post(new PersonService.PeopleListSaveEvent(ev.response.body(), ev.user, ev.event, context));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSpeakersPreload(SpeakerService.SpeakerListEvent ev) {
        if(context != null)
            EventBus.getDefault().post(new SpeakerService.SaveSpeakerListEvent(ev.response, ev.event, context));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSchedulePreload(LectureService.LectureMeetingListEvent ev) {
        if(context != null)
            EventBus.getDefault().post(new LectureService.LectureMeetingListSaveEvent(ev.response, true, ev.user, ev.event, context));
    }
}
