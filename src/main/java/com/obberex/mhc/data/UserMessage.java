package com.obberex.mhc.data;

/**
 * A message of the message center. The lists use a message with id "0" as the placeholder row
 * whose excerpt is the "no messages" text. Messages are looked up by their "id" property.
 */
public class UserMessage {
    String id;
    String subject;
    String body;
    String excerpt;
    String dateSent;
    boolean opened = false;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getExcerpt() {
        return excerpt;
    }

    public void setExcerpt(String excerpt) {
        this.excerpt = excerpt;
    }

    public String getDateSent() {
        return dateSent;
    }

    public void setDateSent(String dateSent) {
        this.dateSent = dateSent;
    }

    public boolean isOpened() {
        return opened;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
    }
}
