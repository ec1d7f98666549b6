/*
 * Plain holder for one message's id, text, sender, date and student id, filled through setters.
 */
package ug.ac.greenhillacademy.models;

import java.util.ArrayList;

/**
 * A chat message between the school and a student's parents.
 */
public class Message {
    /**
     * Every field starts empty: id is 0, and the strings and uploads are null until set. Unlike
     * Post and Event it is not Serializable, so it cannot go into an intent extra as it is.
     */
    private int id;
    private String message, sender, date, studentid;
    private ArrayList<Upload> uploads;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setStudentid(String studentid) {
        this.studentid = studentid;
    }

    public void setUploads(ArrayList<Upload> uploads) {
        this.uploads = uploads;
    }
}
