/*
 * Fluent builder for LogEntry. Static factories fix the class name, action name and times for each
 * kind of record. Setters add optional fields and return the builder for chaining, and build hands
 * everything to LogEntry's full constructor. Optional fields left unset stay null and are omitted
 * from the JSON.
 */
package com.lab.collection;

public class LogEntryBuilder {
    private long starttime;
    private long endtime;
    private String class_name;
    private String action_name;
    private String mediaId;
    private String mediaName;
    private String category;
    private String description;

    public LogEntryBuilder(String class_name, String action_name, long starttime, long endtime) {
        this.starttime = starttime;
        this.endtime = endtime;
        this.class_name = class_name;
        this.action_name = action_name;
    }

    public static LogEntryBuilder createEvent(String action_name) {
        long starttime = System.currentTimeMillis();
        // Empty class name, with start and end both set to now, so the record has zero duration.
        return new LogEntryBuilder("", action_name, starttime, starttime);
    }

    public static LogEntryBuilder createDuringEvent(String class_name, String action_name, long starttime, long endtime) {
        return new LogEntryBuilder(class_name, action_name, starttime, endtime);
    }

    public static LogEntryBuilder createSession(String class_name, long starttime, long endtime) {
        // The action name "Session" is what makes DataAgent flush its cache under the CACHE
        // policy.
        return new LogEntryBuilder(class_name, LogEntry.Type.SESSION.toString(), starttime, endtime);
    }

    public static LogEntryBuilder createActivity(String activityName, Long starttime, long endtime) {
        return new LogEntryBuilder(activityName, LogEntry.Type.ACTIVITY.toString(), starttime, endtime);
    }

    public static LogEntryBuilder createError(String class_name, String action_name) {
        long starttime = System.currentTimeMillis();
        // Error records are marked by category "error" and get a zero duration.
        return new LogEntryBuilder(class_name, action_name, starttime, starttime).setCategory("error");
    }

    public LogEntryBuilder setMediaId(String mediaId) {
        this.mediaId = mediaId;
        return this;
    }

    public LogEntryBuilder setMediaName(String mediaName) {
        this.mediaName = mediaName;
        return this;
    }

    public LogEntryBuilder setCategory(String category) {
        this.category = category;
        return this;
    }

    public LogEntryBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    public LogEntry build() {
        return new LogEntry(starttime, endtime, class_name, action_name, mediaId, mediaName, category, description);
    }
}
