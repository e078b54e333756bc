/*
 * Binds a list of YoutubeVideo items to a RecyclerView with one WebView per row, loading each
 * item's videoUrl text as an HTML page of its own rather than fetching it as an address.
 */
package com.fenmebex.kalash;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.List;

/**
 * Shows each YoutubeVideo's iframe in a WebView of its own.
 */
public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoViewHolder> {

    List<YoutubeVideo> youtubeVideoList;

    public VideoAdapter(List<YoutubeVideo> youtubeVideoList) {
        this.youtubeVideoList = youtubeVideoList;
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        WebView videoWeb = (WebView) LayoutInflater.from(parent.getContext()).inflate(R.layout.video_layout, parent, false);
        // The embedded player needs scripts and a WebChromeClient in each WebView; both are set
        // once when a holder is created, not on every bind.
        videoWeb.getSettings().setJavaScriptEnabled(true);
        videoWeb.setWebChromeClient(new WebChromeClient());
        return new VideoViewHolder(videoWeb);
    }

    @Override
    public void onBindViewHolder(VideoViewHolder holder, int position) {
        // The stored text becomes the page itself through loadData; a recycled holder's WebView is
        // simply reloaded with the new position's markup.
        holder.videoWeb.loadData(youtubeVideoList.get(position).videoUrl, "text/html", "utf-8");
    }

    @Override
    public int getItemCount() {
        return youtubeVideoList.size();
    }

    public class VideoViewHolder extends RecyclerView.ViewHolder {
        WebView videoWeb;

        public VideoViewHolder(WebView videoWeb) {
            super(videoWeb);
            this.videoWeb = videoWeb;
        }
    }
}
