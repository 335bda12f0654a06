package com.vellelia.hcamera.utils;

import android.app.Activity;
import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.HashMap;

/**
 * Logging for report using analytics(Google Analytics), Flurry Metrix.
 */
public class Logger {


    /**
     * 
     * Use onStartLog(<activity>) for start log.
     * 
     */
    public static void onStartLog(Activity act) {
        // Each call here must be paired with onStopLog for the same activity. That ends the Flurry
        // session and stops the EasyTracker activity tracking.
        FlurryAgent.onStartSession(act, SharedInfo.FLURRY_API_KEY);
        FlurryAgent.onPageView();
        EasyTracker.getInstance(act).activityStart(act);
    }

    /**
     * 
     * Use onStopLog(<activity>) for stop log.
     * 
     */
    public static void onStopLog(Context context) {
        FlurryAgent.onEndSession(context);
        // The cast requires context to be an Activity. Any other Context throws
        // ClassCastException.
        EasyTracker.getInstance(context).activityStop(((Activity)context));
    }

    /**
     * 
     * @param context
     * @param userId you want to log.
     * Use setUserId(<context>, <userId>) if you want to set user id to view user behavior
     * 
     */
    public static void setUserId ( Context context , String userId ) {
        EasyTracker easyTracker = EasyTracker.getInstance(context);
        FlurryAgent.setUserId(userId);
        // The same id goes to both Flurry and Google Analytics.
        easyTracker.set("userId", userId);
    }
    
    /**
     * 
     * @param act
     * @param event you want to log.
     * 
     * Use logEvent(<activity>, <event>) for get start log.
     * 
    */
    public static void logEvent(final Context act, final String event ) {

        // The Flurry event is sent before the null check on act.
        FlurryAgent.logEvent(event);

        // for google analytic
        EasyTracker easyTracker = EasyTracker.getInstance(act);

        String category;

        if (act != null) {
            // A non-null act must be an Activity, or the cast throws.
            Activity activity = (Activity)act;
            // Every "Activity" in the class name becomes "Page": "CameraActivity" gives
            // "CameraPage".
            category = activity.getClass().getSimpleName().replace("Activity", "Page");
        } else {
            category = "Event";
        }

        easyTracker.send(
                MapBuilder.createEvent(category, event, null, null)
                .build());

    }
    /**
     * 
     * @param act
     * @param eventId you want to log.
     * @param hashmap you want to log.
     * 
     * Use logEvent(<activity>, <eventId>, <hashmap>) for get start log.
     * 
    */
    public static void logEvent(final Context act, final String eventId, HashMap<String, String> hashmap) {
        EasyTracker easyTracker = EasyTracker.getInstance(act);
        FlurryAgent.logEvent(eventId, hashmap);
        // hashmap must not be null, since its toString() becomes the event label, such as
        // "{key=value}". The category is always "Map".
        easyTracker.send(
                MapBuilder.createEvent("Map", eventId, hashmap.toString(), null)
                .build());
    }

}
