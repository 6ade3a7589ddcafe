/*
 * Plain holder for a video's name, url, video flag and duration.
 */
package com.ixvenia.rejoapplication.DataModels;

public class VideoInfo {

    public String name;
    public String url;
    public boolean isVideo;
    public int duration;
}
