package com.draderen.nickyjamdailyoffical;

/**
 * One track of a playlist. The path is the track's entry in the playlist's files array.
 */
public class AudioItem {
    public String title;
    public String path;
    public String description;
    public String type;
    public String artist;

    public AudioItem(String title, String path, String description, String type, String artist) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.type = type;
        this.artist = artist;
    }
}
