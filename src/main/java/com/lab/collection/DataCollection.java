/*
 * Public contract of the collector: it sets the country filter and upload policy, takes activity
 * lifecycle hooks and one-off events, and records timed events that beginEvent opens and endEvent
 * closes by the returned id.
 */
package com.lab.collection;

import android.app.Activity;

public interface DataCollection {
    
    public void addLogLocal(String locale);//can add many locale
    
    public void setPolicy(DataAgent.Policy policy);
    
    public void setSendActivityLog(Boolean send);
    
    public void onStart(Activity activity);
    
    public void onStop(Activity activity);

    public void onEvent(LogEntry event);

    public int beginEvent(String actionName, Activity activity, String mediaId, String mediaName, String category, String description);
    public int beginEvent(String actionName, Activity activity, String mediaId, String mediaName);
    public int beginEvent(String actionName, Activity activity, String mediaId);

    public void endEvent(int actionId);

}
