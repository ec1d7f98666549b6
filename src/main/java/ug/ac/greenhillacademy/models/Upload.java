package ug.ac.greenhillacademy.models;

import java.io.Serializable;

/**
 * A file attached to a post, event or message: its web URL and, once downloaded, its location on
 * the device (null until then).
 */
public class Upload implements Serializable {
    private int id, entityId;
    private String title, webUrl, location, entityType;
    private Post post;
    private Event event;

    public Upload(String title, String webUrl, String location) {
        this.title = title;
        this.webUrl = webUrl;
        this.location = location;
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

    public String getWebUrl() {
        return webUrl;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    /**
     * The URL's file extension without any query, e.g. "pdf" for ".../a.pdf?v=2".
     */
    public String getExtension() {
        String[] parts = webUrl.split("\\?")[0].split("\\.");
        return parts[parts.length - 1];
    }

    public Post getPost() {
        return post;
    }

    public void setPost(Post post) {
        this.post = post;
    }

    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    @Override
    public String toString() {
        return title + " " + webUrl + " " + location;
    }
}
