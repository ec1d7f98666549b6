/*
 * Holds one post, and its Serializable form lets PostsAdapter pass a whole Post to PostActivity as
 * an intent extra. Fields are filled either through the six-argument constructor or, starting from
 * an empty Post, through setters.
 */
package ug.ac.greenhillacademy.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A notice-board post. Cover path and URL are never null: the columns may be NULL, and callers
 * test their length.
 */
public class Post implements Serializable {
    private int id, cover, backgroundColor, textColor;
    private String title, author, date, details, coverUrl = "", coverPath = "";
    private ArrayList<Upload> uploads;

    /**
     * Leaves title, author, date and details null, the ids and colours 0, and both cover strings
     * empty.
     */
    public Post() {
    }

    /**
     * coverUrl and uploads are not parameters, so set them afterwards when needed.
     */
    public Post(String title, String author, String date, String details, String coverPath, int cover) {
        this.title = title;
        this.author = author;
        this.date = date;
        this.details = details;
        // Goes through the setter so a null path becomes empty, as it does for later calls.
        setCoverPath(coverPath);
        this.cover = cover;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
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
        // For example, setCoverPath(null) stores "", so PostsAdapter's length test falls back to
        // the list drawable.
        this.coverPath = coverPath == null ? "" : coverPath;
    }

    public void setCover(int cover) {
        this.cover = cover;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public ArrayList<Upload> getUploads() {
        return uploads;
    }

    public void setUploads(ArrayList<Upload> uploads) {
        // Stores the caller's list itself, so later changes to it show through getUploads.
        this.uploads = uploads;
    }
}
