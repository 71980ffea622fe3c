/*
 * Holds one log record and turns it into JSON. Duration is kept as end minus start and is
 * recomputed whenever the end time changes. getJSONData puts class_name, action_name and starttime
 * unconditionally, but leaves out null or empty strings and a zero duration. Type supplies the
 * action names used for built-in records; DataAgent matches the session name to decide when to
 * upload.
 */
package com.lab.collection;

import android.util.Log;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LogEntry {
    private static final String TAG = "LogEntry";
    private String class_name;
    private String action_name;
    private String media_id;
    private String media_name;
    private String category;
    private String description;
    private long starttime;
    private long endtime;
    private long duration;

    public LogEntry(String class_name, String action_name, long starttime, long endtime) {
        this.starttime = starttime;
        this.endtime = endtime;
        // Example: start 1000 and end 1000 give duration 0, which getJSONData omits.
        this.duration = this.endtime - this.starttime;
        this.class_name = class_name;
        this.action_name = action_name;
    }

    public LogEntry(long starttime, long endtime, String class_name, String action_name, String media_id, String media_name, String category, String description) {
        this.starttime = starttime;
        this.endtime = endtime;
        this.duration = this.endtime - this.starttime;
        this.class_name = class_name;
        this.action_name = action_name;
        this.media_id = media_id;
        this.media_name = media_name;
        this.category = category;
        this.description = description;
    }
    
    public void setEndtime(long endtime) {
        this.endtime = endtime;
        this.duration = this.endtime - this.starttime;
    }

    public long getStarttime() {
        return starttime;
    }
    
    public String getClass_name() {
        return class_name;
    }
    
    public String getAction_name(){
        return action_name;
    }

    public JSONObject getJSONData() {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("class_name", class_name);
            jsonData.put("action_name", action_name);
            // equalsIgnoreCase("") is simply an emptiness check; null and empty are treated alike.
            if (media_id != null && !media_id.equalsIgnoreCase("")) {
                jsonData.put("media_id", media_id);
            }
            jsonData.put("starttime", starttime);
            // Point events (start equals end) carry no duration field at all.
            if (duration != 0) {
                jsonData.put("duration", duration);
            }
            if (media_name != null && !media_name.equalsIgnoreCase("")) {
                jsonData.put("media_name", media_name);
            }
            if (category != null && !category.equalsIgnoreCase("")) {
                jsonData.put("category", category);
            }
            if (description != null && !description.equalsIgnoreCase("")) {
                jsonData.put("description", description);
            }
        } catch (JSONException e) {
            Log.e(TAG, "LogEntry getJSONData error");
        }
        return jsonData;
    }
    
    public static enum Type {
        SESSION, ACTIVITY, EVENT, READ_BOOK, WATCH_VIDEO, APP_START;
        
        @Override
        public String toString() {
            String id = this.name();
            String lower = id.substring(1).toLowerCase(Locale.ENGLISH);
            return id.charAt(0) + lower;
        }
    }
}
