package com.fenmebex.kalash;

/**
 * One video of a variety: the iframe HTML that CropDetails builds from its link.
 */
public class YoutubeVideo {
    /**
     * Despite its name, this holds the iframe HTML that is passed to WebView.loadData.
     */
    String videoUrl;

    public YoutubeVideo(String videoUrl) {
        this.videoUrl = videoUrl;
    }
}
