/*
 * Holds app-wide session state in static fields: the signed-in person, the selected event,
 * lecture, quiz and person, the schedule day, whether the main activity is alive, and the chat
 * listener. Instance accessors read and write that state, and load the signed-in user and current
 * event lazily from ContentHelper storage while the static copy is null. Each instance comes from
 * getGlobalContents, whose constructor configures the shared Universal Image Loader only when it
 * is not yet initialized. Sign-out asks the server to dismiss the device, then wipes the database,
 * stored session rows and shared preferences. Splash ads for the current event are fetched, cached
 * per instance and shown one view at a time through AdActivity.
 */
package com.dalmeria.inevent.content;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ListView;

import com.dalmeria.inevent.AdActivity;
import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields are static, so every instance returned by getGlobalContents sees the same session;
 * context, fromLogin, eventAds and randomGenerator belong to one instance only.
 */
public class GlobalContents {
    /*	Demarcação dos usuarios	*/

    protected static Person authenticatedUser = null;
    /**
     * Never loaded from storage, unlike authenticatedUser, so it stays null until setCurrentPerson
     * is called.
     */
    protected static Person currentUser = null;

    /**
     * Null means not loaded yet; getCurrentEvent fills it from storage on first read.
     */
    protected static Event currentEvent = null;
    protected static Lecture currentLecture = null;
    protected static Quiz currentQuiz = null;
    /**
     * Static, so setEAActivity called on any instance changes the value seen by all of them.
     */
    protected static EventActivity eaActivity;

    public void setEAActivity(EventActivity eaActivity) {
        this.eaActivity = eaActivity;
    }

    public EventActivity getEaActivity() {
        return eaActivity;
    }


    /*	Demarcação dos estados do sistema	*/
    protected static boolean isMainActivityAlive = false;
    /**
     * Starts at 0; hasSetCurrentScheduleDay tells a chosen day 0 apart from this default.
     */
    protected static int currentScheduleDay = 0;
    protected static boolean hasSetCurrentScheduleDay = false;
    /**
     * Assigned by the first constructor run; the display helpers dereference it, so a
     * GlobalContents must have been built before they are used.
     */
    private static ImageLoader imgLoader;
    /**
     * Null until getCompanyTool or setCompanyTool assigns it; after that it is reused without
     * touching the database.
     */
    protected static CompanyTool companyTool = null;

    /*	Referencias a objetos	*/
    public static int chatWithPersonID = -1;
    public static OnChatReceived onChatReceivedListener = null;

    /**
     * Holds a single static listener, so assigning a new one replaces the previous one.
     */
    public static interface OnChatReceived {
        public void onReceive();
    }

    /*	Demarcação do contexto	*/
    protected Context context;
    /**
     * Per instance, and getGlobalContents returns a new instance each call, so a value set here is
     * not seen through later calls.
     */
    public boolean fromLogin = false;

    /*	Demarcação do objeto do pool de publicidade */
    public static DisplayImageOptions defaultOptions;
    /**
     * Bitmap handed to AdActivity through this static; it is written in the load-complete callback
     * just before that activity starts.
     */
    public static Bitmap adToShow = null;
    /**
     * Written before the image download begins, so while a load is pending it can point to a newer
     * ad than adToShow.
     */
    public static Ad adToShowModel = null;
    /**
     * Null means not fetched, or used up; loadAdvertisement fetches when null and otherwise shows
     * from the cache. Holds splash ads only, sorted by Ad's natural order, and
     * displayAdvertisement takes them from the end.
     */
    protected List<Ad> eventAds = null;

    public static void setCompanyTool(CompanyTool companyTool) {
        GlobalContents.companyTool = companyTool;
    }

    /**
     * Returns the cached tool, otherwise reads the row with a fixed id through the DAO. When that
     * row is missing or the query throws, it falls back to new CompanyTool(true). Whichever result
     * is used is cached, so the database is read at most once while the cache holds it.
     */
    public static CompanyTool getCompanyTool(Context context) {
        if (companyTool == null) {
            DatabaseHelper dh = ContentHelper.getDbHelper(context);
            CompanyTool companyToolNew = null;
            try {
                Dao<CompanyTool, Integer> companyToolDao = dh.getCompanyToolDao();

                companyToolNew = companyToolDao.queryForId(536);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            if (companyToolNew == null) companyTool = new CompanyTool(true);
            else companyTool = companyToolNew;
        }
        return companyTool;
    }

    /**
     * True below API level 14; the constructor uses it to give the image loader a single download
     * thread.
     */
    public static boolean oldAsShit() {
        return Build.VERSION.SDK_INT < 14;
    }

    /**
     * True below API level 11.
     */
    public static boolean oldAsFuckingShit() {
        return Build.VERSION.SDK_INT < 11;
    }

	/*	Demarcação das instancias e construtores	*/
    private GlobalContents(Context currentContext) {
        //new reference to the context
        this.context = currentContext;
        // The loader is a process-wide singleton, so building many instances costs only this check
        // once it is initialized.
        if (imgLoader == null || !imgLoader.isInited()) {
            ImageLoaderConfiguration config = null;
            // UNIVERSAL IMAGE LOADER SETUP
            if (oldAsShit()) {
                // Memory and disk caching, a 400 ms fade-in, power-of-two subsampling and RGB_565
                // (2 bytes per pixel instead of 4) keep bitmap memory low.
                defaultOptions = new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .cacheOnDisc(true)
                        .displayer(new FadeInBitmapDisplayer(400))
                        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build();

                // Decoded images for the memory cache are capped at 480x800, and weak references
                // let the garbage collector reclaim cached bitmaps; only one download thread runs.
                config = new ImageLoaderConfiguration.Builder(currentContext)
                        .memoryCacheExtraOptions(480, 800)
                        .memoryCache(new WeakMemoryCache())
                        .defaultDisplayImageOptions(defaultOptions)
                        .writeDebugLogs()
                        .threadPoolSize(1)
                        .build();
            } else {
                defaultOptions = new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .cacheOnDisc(true)
                        .displayer(new FadeInBitmapDisplayer(400))
                        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build();

                // Same setup as the older-device branch, but it keeps the library's default thread
                // pool size.
                config = new ImageLoaderConfiguration.Builder(currentContext)
                        .memoryCacheExtraOptions(480, 800)
                        .memoryCache(new WeakMemoryCache())
                        .defaultDisplayImageOptions(defaultOptions)
                        .writeDebugLogs()
                        .build();
            }

            // Both branches set defaultOptions before this, so it is non-null whenever the loader
            // has been initialized.
            ImageLoader.getInstance().init(config);
            imgLoader = ImageLoader.getInstance();
        }


        //new reference to the random generator
        randomGenerator = new Random();
    }

    /**
     * Each call builds a fresh object; only the static fields carry state across calls.
     */
    public static GlobalContents getGlobalContents(Context currentContext) {
        return new GlobalContents(currentContext);
    }

    //get the image loader
    public ImageLoader getImageLoader() {
        return imgLoader;
    }

    /**
     * Despite the name, this starts an asynchronous load of url into target using the shared
     * default options.
     */
    public void getImageLoader(String url, ImageView target) {
        imgLoader.displayImage(url, target, defaultOptions);
    }

    public void getImageLoader(String url, ImageView target, ImageLoadingListener listener) {
        imgLoader.displayImage(url, target, defaultOptions, listener);
    }

    /**
     * With pauseOnScroll false and pauseOnFling true, loads keep running during a slow drag and
     * pause only during a fling; this replaces any scroll listener the list already had.
     */
    public void avoidImageLoaderLag(ListView view) {
        PauseOnScrollListener pauseListener = new PauseOnScrollListener(imgLoader, false, true);
        view.setOnScrollListener(pauseListener);
    }

    /**
     * Hides the keyboard only when the input method is accepting text. Any exception, such as
     * having no focused view, is swallowed, so the call then does nothing.
     */
    public static void dismissKeyboard(Activity currentActivity) {
        try {
            android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) currentActivity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            if (imm.isAcceptingText())
                imm.hideSoftInputFromWindow(currentActivity.getCurrentFocus().getWindowToken(), 0);

        } catch (Exception e) {
        }

    }

	/*	Demarcação do random generator	*/
    private Random randomGenerator;

	/*	Demarcação do currentScheduleDay	*/

    public static boolean hasSetCurrentScheduleDay() {
        return hasSetCurrentScheduleDay;
    }

    public static int getCurrentScheduleDay() {
        return currentScheduleDay;
    }

    /**
     * Sets the flag as well, so hasSetCurrentScheduleDay() turns true even when day 0 is chosen.
     */
    public static void setCurrentScheduleDay(int day) {
        hasSetCurrentScheduleDay = true;
        currentScheduleDay = day;
    }

    /**
     * Looks up the framework's action bar container id by name at runtime; getIdentifier yields 0
     * when that name does not exist.
     */
    public static View getActionBarView(Activity currentActivity) {
        Window window = currentActivity.getWindow();
        View v = window.getDecorView();
        int resId = currentActivity.getResources().getIdentifier("action_bar_container", "id", "android");
        return v.findViewById(resId);
    }


    /**
     * The ad image callback in displayAdvertisement starts AdActivity only while this flag is
     * true.
     */
    public static void setMainActivityAlive() {
        isMainActivityAlive = true;
    }

    public static void setMainActivityDead() {
        isMainActivityAlive = false;
    }

    public static boolean isMainActivityAlive() {
        return isMainActivityAlive;
    }

	/*	Demarcação do autenticated user	*/

    private void loadAuthenticatedUser() {
        ContentHelper ch = ContentHelper.getContentHelper(context);
        authenticatedUser = ch.getAuthenticatedUser(context);
    }

    //retrieve the authenticated user
    public Person getAuthenticatedUser() {
        // When storage holds no user the field stays null, so every call retries the load.
        if (authenticatedUser == null) {
            loadAuthenticatedUser();
        }
        return authenticatedUser;
    }

    //inject authenticated user into the global content
    public void setAuthenticatedUser(Person user) {
        // Updates the static cache first, then persists; a null user skips the log line but is
        // still passed to storage.
        ContentHelper ch = ContentHelper.getContentHelper(context);
        authenticatedUser = user;
        if (authenticatedUser != null)
            Log.d("AUTH USER SET", authenticatedUser.toString());
        ch.insertAuthenticatedUser(user, context);
    }

    //destroy the authenticated user
    public GlobalContents destroyAuthenticatedUser() {
        // Removes only the stored record; the static authenticatedUser is left as is, which is why
        // signOut nulls it separately. Returns this for chaining.
        ContentHelper ch = ContentHelper.getContentHelper(context);
        ch.destroyAuthenticatedUser(context);
        return this;
    }

	/*	Demarcação do current Event	*/

    public Event getCurrentEvent() {
        // Same lazy load as the authenticated user; null persists if storage has no event.
        if (currentEvent == null) {
            loadCurrentEventForSession();
        }
        return currentEvent;
    }

    //inject the current event for the session
    public void setCurrentEvent(Event ce) {
        // Dropping the ad cache makes the next loadAdvertisement on this instance fetch ads for
        // the new event. Nothing is persisted here; storeCurrentEventForSession does that.
        currentEvent = ce;
        eventAds = null;
    }

    //get the current user
    public Person getCurrentPerson() {
        return currentUser;
    }

    //inject current user
    public void setCurrentPerson(Person cp) {
        currentUser = cp;
    }

    //get the current lecture
    public Lecture getCurrentLecture() {
        return currentLecture;
    }

    //inject current lecture
    public void setCurrentLecture(Lecture cl) {
        currentLecture = cl;
    }


    public Quiz getCurrentQuiz() {
        return currentQuiz;
    }

    public void setCurrentQuiz(Quiz currentQuiz) {
        this.currentQuiz = currentQuiz;
    }

    //store the current event for the session
    public void storeCurrentEventForSession() {
        // Writes the static currentEvent, which is the copy getCurrentEvent reads back when the
        // static field is null.
        ContentHelper ch = ContentHelper.getContentHelper(context);
        ch.insertCurrentEvent(currentEvent, context);
    }

    //load the current event for the session
    private void loadCurrentEventForSession() {
        ContentHelper ch = ContentHelper.getContentHelper(context);
        currentEvent = ch.getCurrentEvent(context);
    }

    //destroy the the current event for the session
    public GlobalContents destroyCurrentEventForSession() {
        ContentHelper ch = ContentHelper.getContentHelper(context);
        // Deletes the stored event only; the static currentEvent keeps its value.
        ch.destroyCurrentEvent(context);
        return this;
    }

    //destroy the pending synchronization data
    public GlobalContents destroySynchronizerData() {
        ContentHelper ch = ContentHelper.getContentHelper(context);
        ch.destroyAllObjectToSynchronize(context);
        return this;
    }

    //create a fresh instance for the given context
    public GlobalContents resetGlobalContents(Context context) {
        // Builds a new instance for the given context; the receiver and the static state stay as
        // they were.
        return new GlobalContents(context);
    }

    public void setHasGivenCorrectPassword(Event event) {
        ContentHelper ch = ContentHelper.getContentHelper(context);
        ch.setHasGivenCorrectPassword(context, event);
    }

    public boolean hasGivenCorrectPassword(Event event) {
        ContentHelper ch = ContentHelper.getContentHelper(context);
        return ch.hasGivenCorrectPassword(context, event);
    }

    /**
     * The user is read first, possibly loading from storage, because the device dismissal needs it
     * before anything is wiped. The delegate ignores the reply, so sign-out goes on at once
     * whatever the network result. Then the database, the stored session rows and the preferences
     * file named after ContentHelper's package are cleared, and the cached user is nulled.
     */
    public static void signOut(Context context) {
        // dismiss this device on the server.
        Person person = getGlobalContents(context).getAuthenticatedUser();
        if (person != null) {
            // Every callback of this delegate is empty or returns null; only the request itself
            // matters.
            person.dismissThisDevice(context, new DefAPI(new Delegate() {

                @Override
                public void requestResults(boolean hasInternet, HttpResponse response,
                                           JSONObject result, String valueObtained) {
                }

                @Override
                public DefAPI getAPI() {
                    return null;
                }

                @Override
                public Context getContext() {
                    return null;
                }

                @Override
                public void bitmapDelegate(Bitmap bm, int position, int id) {
                }

            }));
        }

        ContentHelper.getDbHelper(context).clearDatabase();
        getGlobalContents(context).destroyAuthenticatedUser().destroyCurrentEventForSession().destroySynchronizerData().resetGlobalContents(context);
        context.getSharedPreferences(ContentHelper.class.getPackage().getName(), 0).edit().clear().commit();
        authenticatedUser = null;
    }

    /**
     * Follows the same steps as signOut(Context), and also clears the preferences file named after
     * Ally's package.
     */
    public static void signOut(Activity currentActivity, boolean single) {
        // dismiss this device on the server.
        Person person = getGlobalContents(currentActivity).getAuthenticatedUser();
        if (person != null) {
            person.dismissThisDevice(currentActivity, new DefAPI(new Delegate() {

                @Override
                public void requestResults(boolean hasInternet, HttpResponse response,
                                           JSONObject result, String valueObtained) {
                }

                @Override
                public DefAPI getAPI() {
                    return null;
                }

                @Override
                public Context getContext() {
                    return null;
                }

                @Override
                public void bitmapDelegate(Bitmap bm, int position, int id) {
                }

            }));
        }

        ContentHelper.getDbHelper(currentActivity).clearDatabase();
        getGlobalContents(currentActivity).destroyAuthenticatedUser().destroyCurrentEventForSession().destroySynchronizerData().resetGlobalContents(currentActivity);
        currentActivity.getSharedPreferences(ContentHelper.class.getPackage().getName(), 0).edit().clear().commit();
        currentActivity.getSharedPreferences(Ally.class.getPackage().getName(), 0).edit().clear().commit();
        authenticatedUser = null;
    }

    /**
     * The local LoadAd does its work in its constructor. With no cached list it requests the
     * current event's ads, passing itself as the delegate, which needs a non-null current event.
     * Otherwise it shows the next cached ad straight away.
     */
    public void loadAdvertisement(final Context context) {
        class LoadAd extends Delegate {
            public LoadAd() {
                if (eventAds == null) {
                    DefAPI api = new DefAPI(this);
                    getCurrentEvent().getAds(api);
                } else displayAdvertisement(context);
            }

            @Override
            public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String valueObtained) {
                // With no network or a null result, eventAds stays null, so the next call fetches
                // again.
                if (hasInternet && result != null) {
                    try {
                        JSONArray data = result.getJSONArray("data");

                        // The list is rebuilt keeping splash ads only. If none qualify it stays
                        // empty but non-null, so later calls skip the fetch and
                        // displayAdvertisement shows nothing until setCurrentEvent clears it.
                        GlobalContents.this.eventAds = new ArrayList<Ad>();
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject ad = data.getJSONObject(i);
                            Ad adm = new Ad(ad);
                            if (adm.isSplash()) eventAds.add(adm);
                        }

                        if (eventAds.size() > 0) {
                            // After sorting, the last element is shown first.
                            Collections.sort(eventAds);
                            displayAdvertisement(context);
                        }
                    } catch (JSONException e) {
                        // Any parse error throws the partial list away so the next call retries.
                        e.printStackTrace();
                        eventAds = null;
                    }
                }
            }

            @Override
            public DefAPI getAPI() {
                return null;
            }

            @Override
            public Context getContext() {
                return context;
            }

            @Override
            public void bitmapDelegate(Bitmap bm, int position, int id) {

            }
        }
        new LoadAd();
    }

    /**
     * Runs only when UpdateManager allows an "ad/view". The last ad's weight counts its remaining
     * views. For example, with [A weight 1, B weight 2], the first call shows B and sets its
     * weight to 1, the second shows B and removes it, and the third shows A and removes it. The
     * list then becomes null, so loadAdvertisement fetches again.
     */
    private void displayAdvertisement(final Context context) {
        boolean shouldUpdate = UpdateManager.shouldUpdate("ad/view", context);

        if (shouldUpdate && eventAds.size() != 0) {
            final Ad ad = eventAds.get(eventAds.size() - 1);
            if (ad.getWeight() > 1) ad.setWeight(ad.getWeight() - 1);
            else {
                eventAds.remove(eventAds.size() - 1);
                if (eventAds.size() == 0) eventAds = null;
            }

            Tracking tracking = Tracking.getInstance(context);
            // Records a passive splash view with the ad id and the current time in milliseconds,
            // dispatched at once; skipped when there is no current event.
            if (getCurrentEvent() != null) {
                tracking.track(new Tracking.Data(
                        getCurrentEvent().getEventID(),
                        "passive/ad/splash",
                        ad.getId(), ((new Date()).getTime())));
                tracking.dispatch();
            }
            GlobalContents.adToShowModel = ad;
            // The image loads asynchronously with no target view; only the completion callback
            // acts.
            imgLoader.loadImage(ad.getImage(), new ImageLoadingListener() {


                @Override
                public void onLoadingStarted(String arg0, View arg1) {
                    Log.e("A", "STARTED");
                }

                @Override
                public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
                    Log.e("A", "FAIL");
                }

                @Override
                public void onLoadingComplete(String arg0, View arg1, Bitmap image) {
                    Log.e("A", "COMPLETE");
                    // If the main activity is gone, the view has already been counted against the
                    // ad's weight but nothing is shown.
                    if (isMainActivityAlive()) {
                        adToShow = image;
                        Intent intent = new Intent(context, AdActivity.class);
                        context.startActivity(intent);
                        Log.e("A", "SHOULD H STARTED");
                    }
                }

                @Override
                public void onLoadingCancelled(String arg0, View arg1) {
                    Log.e("A", "CANCELED");
                }
            });
        }
    }

    /**
     * Animates alpha from 1 to 0 over time milliseconds, speeding up; fillAfter keeps the view
     * transparent afterward, but its visibility and touch handling stay unchanged.
     */
    public static void fadeOut(View view, int time) {
        AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setDuration(time);
        fadeOut.setFillAfter(true);
        view.startAnimation(fadeOut);
    }

    /**
     * Reverse of fadeOut, easing from alpha 0 to 1 with deceleration.
     */
    public static void fadeIn(View view, int time) {
        AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(time);
        fadeIn.setFillAfter(true);
        view.startAnimation(fadeIn);
    }

    /**
     * overridePendingTransition applies only when called right after startActivity or finish; the
     * Begin methods go with opening a screen, the Finish methods with closing one.
     */
    public static void slideTransitionBegin(Activity activity) {
        activity.overridePendingTransition(R.anim.intent_target, R.anim.intent_agent);
    }

    /**
     * Uses the same two animator resources as slideTransitionFinish2, in the opposite order.
     */
    public static void slideTransitionBegin2(Activity activity) {
        activity.overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
    }

    public static void slideTransitionFinish(Activity activity) {
        activity.overridePendingTransition(R.anim.finish_target, R.anim.finish_agent);
    }

    public static void slideTransitionFinish2(Activity activity) {
        activity.overridePendingTransition(R.animator.schedule_selector_transition_back, R.animator.schedule_selector_transition);
    }

    /**
     * The refresh spinner cycles through these three colors in order.
     */
    public static void setSwipeRefreshColors(SwipeRefreshLayout swipeRefreshLayout) {
        swipeRefreshLayout.setSoundEffectsEnabled(true);
        swipeRefreshLayout.setColorSchemeResources(
                R.color.swipeRefreshColor1, R.color.swipeRefreshColor2,
                R.color.swipeRefreshColor3);
    }

    public static void setStatusBarColor(Activity activity) {
        // setStatusBarColor exists only from API 21, and the system-bar flag is needed for the
        // color to show; older devices are left unchanged.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.statusBarColor));
        }
    }

    /**
     * Installed means package info can be looked up; NameNotFoundException means it cannot. The
     * GET_ACTIVITIES flag only adds detail and does not affect the result.
     */
    public static boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

}
