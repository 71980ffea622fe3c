/*
 * Collects app usage records (sessions, time spent in each activity, one-off and timed events,
 * crashes) and ships them as a JSON array over HTTP POST. Activity onStart/onStop calls keep a
 * count of visible activities and a foreground flag. A 5-second timer after the last stop clears
 * that flag, and a later start that checkForNewSession accepts sends a session record for the
 * previous session. Every record goes through send, which drops it unless the device country
 * passes isInLocal; otherwise a single-thread executor appends it to a SharedPreferences log
 * cache. The cache is uploaded and cleared when the policy is NO_CACHE or a session record
 * arrives, and only while a network is connected.
 */
package com.lab.collection;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built only through getInstance. init runs once, for the Context passed on the first call.
 */
public class DataAgent implements DataCollection {
    private final static String TAG = "DataAgent";
    /**
     * Default endpoint. getServerAddress picks it for the simplified-Chinese country and for any
     * country other than the traditional-Chinese one.
     */
    private final static String SERVER_ADDRESS = "http://logs-cn.example/log/write";
    private final static String SERVER_ADDRESS_TW = "http://logs-tw.example/log/write"; 
    
    private static DataAgent agent;
    private Context context;
    /**
     * Static counter, so ids are unique across the process; incrementAndGet makes the first id 1.
     */
    private static AtomicInteger duringActionId = new AtomicInteger(0);
    /**
     * Keyed by canonical class name, so two live instances of the same Activity class share one
     * entry and the later onStart overwrites the earlier start time.
     */
    private Map<String, Long> activityMap = new HashMap<String, Long>();
    /**
     * Open timed events, keyed by the id beginEvent returns; endEvent removes each entry once.
     */
    private Map<Integer, LogEntry> duringActionMap = new HashMap<Integer, LogEntry>();
    /**
     * Zero until the first onStart measures the display; appendAgentParam skips the metrics field
     * while either dimension is zero.
     */
    private int widthPixels;
    private int heightPixels;

    /**
     * Session timestamps live in their own preferences file, so removeAllLogCache clearing
     * LOG_CACHE never wipes them.
     */
    private static final String SESSION_CACHE = "session_cache";
    private static final String FIRSTSESSIONSTARTTIME = "firstsessionstarttime";
    private static final String LASTONSTOPTIME = "lastonstoptime";
    private static final String LOG_CACHE = "log_cache";
    /**
     * Allowed country codes, seeded with two in init. An empty list lets every record through (see
     * isInLocal).
     */
    private List<String> locale_list = new ArrayList<String>();
    /**
     * Read lazily on the dispatch thread the first time a record is enriched.
     */
    private String macAddress;
    /**
     * Device country captured once in init; later configuration changes are not picked up.
     */
    private String locale;

    /**
     * CACHE holds records until a session record arrives; NO_CACHE tries an upload after every
     * record.
     */
    public static enum Policy {
        CACHE, NO_CACHE
    }
    /**
     * One worker thread, so cache writes and uploads run in submission order and off the caller's
     * thread.
     */
    ExecutorService exec = Executors.newSingleThreadExecutor();
    /**
     * Separate single thread for committing session timestamps, so lifecycle callbacks don't wait
     * on disk and commits land in call order.
     */
    ExecutorService sessionCacheExec = Executors.newSingleThreadExecutor();

    /**
     * Zero means "not loaded yet": the getters then read the stored value from preferences.
     */
    private long mFirstSessionStartTime;
    private long mLastOnStopTime;
    /**
     * Zero opens a new session on every return to the foreground, a positive value requires that
     * many milliseconds since the last stop, and a negative value never opens one.
     */
    private long mSessionTimeout;

    /**
     * Read only in init, so it decides once whether the crash handler is installed.
     */
    private boolean autoLogError = true;
    private Policy policy = Policy.CACHE;

    /**
     * Off by default, in which case onStop discards the per-activity timing instead of sending it.
     */
    private boolean sendActivityLog = false;

    @Override
    public void addLogLocal(String locale) {
        // Duplicates are allowed. Each added code is matched against the country captured in init.
        locale_list.add(locale);
    }

    @Override
    public void setPolicy(Policy policy) {
        // Read by DispatchLogTask on the executor thread, so it applies to records dispatched
        // after the change.
        this.policy = policy;
    }

    @Override
    public void setSendActivityLog(Boolean send) {
        this.sendActivityLog = send;
    }

    private DataAgent(Context context) {
        this.context = context;
    }

    /**
     * The first call creates and initialises the agent; later calls return it and ignore their
     * context.
     */
    public static DataAgent getInstance(Context context) {
        if (agent == null) {
            agent = new DataAgent(context);
            agent.init();
        }
        return agent;
    }

    /**
     * Loads package info (left null on failure, so appendAgentParam omits vc and app), chains the
     * crash reporter, seeds the allowed countries and records the device country.
     */
    private void init() {
        try {
            packageInfo = this.context.getPackageManager().getPackageInfo(
                    this.context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "NameNotFoundException");
        }
        if (autoLogError) {
            // The reporter keeps the previous default handler and calls it after logging, so the
            // app's existing crash handling still runs.
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionReporter(this,
                Thread.getDefaultUncaughtExceptionHandler()));
        }

        //default local
        locale_list.add(Locale.SIMPLIFIED_CHINESE.getCountry());
        locale_list.add(Locale.TRADITIONAL_CHINESE.getCountry());
        locale = this.context.getResources().getConfiguration().locale.getCountry();
    }
    
    @Override
    public void onEvent(LogEntry event) {
        // Sent as given; no timing or activity data is added.
        send(event);
    }

    @Override
    public void onStart(Activity activity) {
        // Measures the display only when no activity is counted as visible, which is the first
        // start after the app was fully stopped.
        if (mActivitiesActive == 0) {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            widthPixels = dm.widthPixels;
            heightPixels = dm.heightPixels;
        }
        String activityName = getActivityName(activity);
        Long startTime = System.currentTimeMillis();
        activityMap.put(activityName, startTime);
        // Cancels a pending background timer, so moving between activities (stop then start within
        // 5 seconds) keeps mIsInForeground true.
        clearExistingTimer();
        // Example: first session started at 1000, last stop at 61000, app returns at 70000 after
        // the timer fired. A session record with starttime 1000 and duration 60000 is sent, then
        // 70000 becomes the new first start. On the very first launch the stored start is 0, so no
        // record is sent.
        if (!mIsInForeground && mActivitiesActive == 0 && checkForNewSession()) {
            if (getFirstSessionStartTime() != 0) {
                send(LogEntryBuilder.createSession(activity.getPackageName(), getFirstSessionStartTime(), getLastOnStopTime()).build());
            }
            setFirstSessionStartTime(startTime);
        }
        mIsInForeground = true;
        // Incremented after the session check so that check sees the count from before this
        // activity.
        ++mActivitiesActive;
    }

    @Override
    public void onStop(Activity activity) {
        String activityName = getActivityName(activity);
        long endtime = System.currentTimeMillis();
        // Removing the entry means a repeated onStop for the same class sends nothing the second
        // time.
        Long starttime = activityMap.remove(activityName);
        if (starttime != null && sendActivityLog) {
            send(LogEntryBuilder.createActivity(getActivityName(activity), starttime, endtime).build());
        }
        --mActivitiesActive;
        // Clamped so an onStop without a matching onStart cannot drive the count negative.
        mActivitiesActive = Math.max(0, mActivitiesActive);
        // Persisted on every stop; the final stop before leaving becomes the end time of the next
        // session record.
        setLastOnStopTime(endtime);
        if (mActivitiesActive == 0) {
            clearExistingTimer();
            mTimerTask = new NotInForegroundTimerTask();
            mTimer = new Timer("waitForActivityStart");
            // Five-second grace period before the app counts as being in the background.
            mTimer.schedule(mTimerTask, 5000);
        }
    }
    
    private static int getNextActionID() {
        return duringActionId.incrementAndGet();
    }

    @Override
    public int beginEvent(String actionName, Activity activity, String mediaId,
            String mediaName, String category, String description) {
        long starttime = System.currentTimeMillis();
        // End equals start here, so duration is 0 until endEvent sets the real end time.
        LogEntry logentry = LogEntryBuilder.createDuringEvent(getActivityName(activity), actionName, starttime, starttime)
                .setMediaId(mediaId)
                .setMediaName(mediaName)
                .setCategory(category)
                .setDescription(description)
                .build();
        int eventId = getNextActionID();
        duringActionMap.put(eventId, logentry);
        return eventId;
    }

    @Override
    public int beginEvent(String actionName, Activity activity, String mediaId, String mediaName) {
        // Empty strings are left out by LogEntry.getJSONData, the same as never setting the field.
        return beginEvent(actionName, activity, mediaId, mediaName, "", "");
    }

    @Override
    public int beginEvent(String actionName, Activity activity, String mediaId) {
        return beginEvent(actionName, activity, mediaId, "", "", "");
    }

    @Override
    public void endEvent(int eventId) {
        // Removal makes each id end once; an unknown or already ended id does nothing.
        LogEntry beginLog = duringActionMap.remove(eventId);
        if (beginLog != null) {
            // Recomputes duration: begun at 2000 and ended at 5500 gives a duration of 3500.
            beginLog.setEndtime(System.currentTimeMillis());
            send(beginLog);
        }
    }

    /**
     * Package-private so ExceptionReporter can call it. Records from a country that isInLocal
     * rejects are dropped without any log.
     */
    void send(LogEntry logEntry) {
        if(isInLocal()) {
            exec.execute(new DispatchLogTask(logEntry));
        }
    }

    private boolean isInLocal() {
        // Example: list {CN, TW} with device country US gives false, and nothing is queued.
        return locale_list.size() == 0 || locale_list.contains(locale);
    }

    private String getActivityName(Activity activity) {
        // getCanonicalName returns null for anonymous and local classes; such activities all share
        // the null key in activityMap.
        return activity.getClass().getCanonicalName();
    }

    private class DispatchLogTask implements Runnable {
        private LogEntry log;
        public DispatchLogTask(LogEntry log) {
            this.log = log;
        }

        @Override
        public void run() {
            // The enriched JSON is stored under the entry's hash code before any upload, so a
            // record kept while offline or after a failed upload goes out with a later one.
            addToLogCache("" + log.hashCode(), appendAgentParam(log.getJSONData()).toString());
            if (policy == Policy.NO_CACHE) {
                uploadCache();
            } else if (log.getAction_name().equalsIgnoreCase(LogEntry.Type.SESSION.toString())) {
                uploadCache();
            }
        }

        private void uploadCache() {
            // While offline the cache is left untouched for a later flush.
            if (isOnline()) {
                try {
                    upload(readAllLogCache());
                    // Runs only after upload returns normally; on DispatchException the cache is
                    // kept and resent next time.
                    removeAllLogCache();
                } catch (DispatchException e) {
                    Log.e(TAG, "DispatchException" + e);
                }
            }
        }
    }

    private boolean checkForNewSession() {
        return mSessionTimeout == 0 // immediately make a new session
            || mSessionTimeout > 0 && System.currentTimeMillis() > getLastOnStopTime() + mSessionTimeout;
    }
    
    private long getFirstSessionStartTime() {
        // Lazy load from preferences. A stored value of 0 is re-read on every call.
        if (mFirstSessionStartTime == 0) {
            mFirstSessionStartTime = context.getSharedPreferences(SESSION_CACHE, Context.MODE_PRIVATE)
                    .getLong(FIRSTSESSIONSTARTTIME, 0);
        }
        return mFirstSessionStartTime;
    }
    
    /**
     * Updates the in-memory value at once; the disk commit happens later on sessionCacheExec.
     */
    private void setFirstSessionStartTime(Long startTime) {
        mFirstSessionStartTime = startTime;
        SharedPreferences sessionCache = context.getSharedPreferences(SESSION_CACHE, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sessionCache.edit();
        editor.putLong(FIRSTSESSIONSTARTTIME, mFirstSessionStartTime);
        sessionCacheExec.execute(new Runnable() {
            public void run() {
                if (!editor.commit()) {
                    Log.e(TAG, "setFirstSessionStartTime editor commit failure");
                }
            }
        });
    }
    
    private long getLastOnStopTime() {
        if (mLastOnStopTime == 0) {
            mLastOnStopTime = context.getSharedPreferences(SESSION_CACHE, Context.MODE_PRIVATE)
                    .getLong(LASTONSTOPTIME, 0);
        }
        return mLastOnStopTime;
    }

    private void setLastOnStopTime(long endtime) {
        mLastOnStopTime = endtime;
        SharedPreferences sessionCache = context.getSharedPreferences(SESSION_CACHE, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sessionCache.edit();
        editor.putLong(LASTONSTOPTIME, mLastOnStopTime);
        sessionCacheExec.execute(new Runnable() {
            public void run() {
                if (!editor.commit()) {
                    Log.e(TAG, "setLastOnStopTime editor commit failure");
                }
            }
        });
    }

    private class NotInForegroundTimerTask extends TimerTask {
        @Override
        public void run() {
            // Under the agent's lock, and only while still the pending task: an onStart that
            // cleared the timer first keeps the app in the foreground.
            synchronized (DataAgent.this) {
                if (mTimerTask == this) {
                    mIsInForeground = false;
                }
            }
        }
    }

    /**
     * Synchronized on the agent, the same lock the timer task takes, so once this returns a task
     * that already fired sees mTimerTask changed and leaves the foreground flag alone.
     */
    private synchronized void clearExistingTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mTimerTask = null;
    }

    private Timer mTimer;
    private TimerTask mTimerTask;
    private int mActivitiesActive;
    private boolean mIsInForeground;
    private PackageInfo packageInfo;

    /**
     * Adds version code and package name, screen size as "width*height" (e.g. 1080*1920), and the
     * Wi-Fi MAC address to the record's JSON.
     */
    private JSONObject appendAgentParam(JSONObject logJson) {
        try {
            if (packageInfo != null) {
                logJson.put("vc", packageInfo.versionCode);
                logJson.put("app", packageInfo.packageName);
            }

            if (widthPixels != 0 && heightPixels != 0) {
                logJson.put("metrics", widthPixels + "*" + heightPixels);
            }

            // Cached after the first lookup; if the lookup returns null it is tried again for the
            // next record.
            if (macAddress == null) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wInfo = wifiManager.getConnectionInfo();
                macAddress = wInfo.getMacAddress();
            }
            logJson.put("macAddress", macAddress);
        } catch (JSONException e) {
            Log.e(TAG, "DataAgent appendAgentParam error" + e);
        }
        return logJson;
    }

    /**
     * Posts the batch as UTF-8 JSON. BasicResponseHandler throws for any status of 300 or above,
     * so a non-success response also becomes a DispatchException and the cache is kept.
     */
    private void upload(String stringentity) throws DispatchException {
        Log.d(TAG, getServerAddress() + " data:" + stringentity);
        
        HttpClient httpClient = CustomHttpClient.getHttpClient();
        HttpPost httppost = new HttpPost(getServerAddress());
        try {
            StringEntity se = new StringEntity(stringentity, "UTF-8");
            se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
            httppost.setEntity(se);

            String result = httpClient.execute(httppost, new BasicResponseHandler());
            Log.d(TAG, "upload result" + result);
        } catch (UnsupportedEncodingException e) {
            throw new DispatchException(e);
        } catch (ClientProtocolException e) {
            throw new DispatchException(e);
        } catch (IOException e) {
            throw new DispatchException(e);
        }
    }

    private String getServerAddress() {
        // Simplified-Chinese country maps to the default endpoint, traditional-Chinese country to
        // the TW endpoint, and every other country to the default.
        return locale.equalsIgnoreCase(Locale.SIMPLIFIED_CHINESE.getCountry()) ? SERVER_ADDRESS
                : locale.equalsIgnoreCase(Locale.TRADITIONAL_CHINESE.getCountry()) ? SERVER_ADDRESS_TW : SERVER_ADDRESS;
    }

    /**
     * Runs on the same executor as addToLogCache, so no record can be added between the read and
     * this clear.
     */
    private void removeAllLogCache() {
        SharedPreferences cache = context.getSharedPreferences(LOG_CACHE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = cache.edit();
        editor.clear();
        editor.commit();
    }

    private String readAllLogCache() {
        SharedPreferences cache = context.getSharedPreferences(LOG_CACHE, Context.MODE_PRIVATE);
        // Every value is a String, because this file is only written by addToLogCache.
        Map<String, String> logList = (Map<String, String>) cache.getAll();
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        // Joins values with commas and no trailing comma: three records give "[a,b,c]"; an empty
        // cache gives "[]".
        int maxLength = logList.size();
        int count = 1;
        for (String log : logList.values()) {
            sb.append(log);
            if(count == maxLength) {
                break;
            }
            sb.append(",");
            ++count;
        }
        sb.append("]");
        return sb.toString();
    }

    private void addToLogCache(String key, String value) {
        SharedPreferences cache = context.getSharedPreferences(LOG_CACHE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = cache.edit();
        editor.putString(key, value);
        // commit is synchronous, which is acceptable here because this runs on the executor
        // thread.
        editor.commit();
    }

    private boolean isOnline() {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // offline.
        return networkInfo != null && networkInfo.isConnected();
    }
}
