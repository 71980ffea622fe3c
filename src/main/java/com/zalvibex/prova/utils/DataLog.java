/*
 * Static wrappers that look up the DataAgent instance for the given activity on every call and
 * forward to it. Init sets the no-cache policy, OnStart and OnStop forward the activity lifecycle,
 * and the id returned by BeginEvent is later passed to EndEvent.
 */
package com.zalvibex.prova.utils;

import android.app.Activity;

import com.lab.collection.DataAgent;

public class DataLog {

    public static void Init(Activity activity) {
        DataAgent agent = DataAgent.getInstance(activity);
        agent.setPolicy(DataAgent.Policy.NO_CACHE);
    }

    public static void OnStart(Activity activity) {
        DataAgent agent = DataAgent.getInstance(activity);
        agent.onStart(activity);
    }

    public static void OnStop(Activity activity) {
        DataAgent agent = DataAgent.getInstance(activity);
        agent.onStop(activity);
    }

    public static int BeginEvent(String actionName, Activity activity, String mediaId, String mediaName) {
        DataAgent agent = DataAgent.getInstance(activity);
        return agent.beginEvent(actionName, activity, mediaId, mediaName);
    }

    public static void EndEvent(Activity activity,int eventId) {
    	// An id of -1 returns at once without touching the agent.
    	if( eventId == -1 ) {
    		return;
    	}
        DataAgent agent = DataAgent.getInstance(activity);
        agent.endEvent(eventId);
    }
}
