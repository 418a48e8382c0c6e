/*
 * Holds one item read from the site. The five-argument constructor builds a subject row for the
 * lists, and the eight-argument one builds a single entry with its id, author, favourite data,
 * date and the cookies of the page it came from.
 */
package com.ellatra.eksilite;

import java.util.Map;

public class Entry {
    Map<String,String> pageCookies;
    /**
     * Fields that the chosen constructor does not set stay null.
     */
    String text,subject,author,entryCount,link,entryId,authorId,isFavorited,favoriteCount,date;

    public Entry(String text, String subject, String author, String entryCount, String link) {
        this.text = text;
        this.subject = subject;
        this.author = author;
        this.entryCount = entryCount;
        this.link = link;
    }

    public Entry(String entryId, String author, String authorId, String isFavorited, String favoriteCount, String text, String date, Map<String,String> pageCookies) {
        this.entryId = entryId;
        this.author = author;
        this.authorId = authorId;
        this.isFavorited = isFavorited;
        this.favoriteCount = favoriteCount;
        this.text = text;
        this.date = date;
        this.pageCookies = pageCookies;
    }
}
