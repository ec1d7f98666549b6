/*
 * Holds one school event with its date as a Calendar. Because it is Serializable, it can travel in
 * intents and bundles together with any attached uploads.
 */
package ug.ac.greenhillacademy.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * A school event. Cover path and URL are never null: the columns may be NULL, and callers test
 * their length.
 */
public class Event implements Serializable {
    private String title, location, details, coverUrl = "", coverPath = "";
    private Calendar date;
    private int id;
    private ArrayList<Upload> uploads;

    /**
     * Cover and uploads are not set here: the covers stay empty and uploads stays null until their
     * setters run.
     */
    public Event(String title, String location, Calendar date, String details, int id) {
        this.title = title;
        this.location = location;
        this.date = date;
        this.details = details;
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getLocation() {
        return location;
    }

    /**
     * Returns the stored Calendar itself, so a caller that changes it changes this event's date.
     */
    public Calendar getDate() {
        return date;
    }

    public String getDetails() {
        return details;
    }

    public int getId() {
        return id;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl == null ? "" : coverUrl;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath == null ? "" : coverPath;
    }

    public void setUploads(ArrayList<Upload> uploads) {
        // Keeps the caller's list as it is, without copying.
        this.uploads = uploads;
    }
}
