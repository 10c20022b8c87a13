/*
 * Holds one lazily created Google Analytics tracker and sends screen views and events through it.
 * init must run before any tracking call, since tracker stays null until then.
 */
package tv.evtario.movieridefx.setup;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

/**
 * Analytics - A class that handles the connection to analytics services like Google Analytics
 * This allows us to plug into the activities/fragments and collect data about how users navigate
 * through the system and what actions they undertake.
 */
public class Analytics {
    private static final String logTag = Analytics.class.getName();
    private static Analytics instance;
    private Tracker tracker;

    /**
     * Private so the single instance comes only from getInstance.
     */
    private Analytics() {
    }

    /**
     * Each call replaces the tracker and switches on advertising ID collection for the new one.
     */
    public void init(Context context){
        // Get the tracker with the configured tracking ID.
        tracker = GoogleAnalytics.getInstance(context).newTracker("UA-XXXXXXXX-X");
        //Automatically track and report demographic and interests data into Google Analytics.
        tracker.enableAdvertisingIdCollection(true);
    }

    public static Analytics getInstance(){
        // Created on first call; later calls return the same object, whose tracker only init sets.
        if(instance == null){
            instance = new Analytics();
        }
        return instance;
    }

    /**
     * Track a View visit as a screen in the app
     * @param screenName
     */
    public void trackScreen( String screenName ){
        tracker.setScreenName( screenName );
        tracker.send(new HitBuilders.AppViewBuilder().build());
        Log.d(logTag, "ScreenVisit: "+screenName);
    }

    public void sendEvent( String label ){
        // Category, action and label are all null; the label argument is instead put into the hit
        // map under the same string used as the tracking ID.
        Map<String, String> event = new HitBuilders.EventBuilder().
                setCategory(null).
                setAction(null).
                setLabel(null).
                build();
        event.put("UA-XXXXXXXX-X", label);
        tracker.send(event);
        Log.d(logTag, "ScreenEvent: " + label);
    }

    /**
     * Sends a track event in analytics.
     * @param category
     * @param action
     * @param label
     * @param value
     */
    public void trackEvent(String category, String action, String label, String value){
        Map<String, String> event = new HitBuilders.EventBuilder().
                setCategory(category).
                setAction(action).
                setLabel(label).
                build();
        // value goes under the tracking-ID string rather than into the event's value field, and it
        // is also what gets logged.
        event.put("UA-XXXXXXXX-X", value);
        tracker.send(event);
        Log.d(logTag, "ScreenEvent: "+value);
    }
}
