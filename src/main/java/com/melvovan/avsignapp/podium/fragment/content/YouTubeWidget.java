/*
 * Plays a list of YouTube links from the "url" argument one after another, starting over after the
 * last. setParams drops the argument's last character and the rest is split on commas into urls.
 * When the player is ready, the volume is set and the video id of the link at VideoIndex is
 * loaded. Each ENDED state moves VideoIndex on and loads the next id. The player is released in
 * onDestroyView, and onDetach clears the child fragment manager field through reflection.
 */
package com.melvovan.avsignapp.podium.fragment.content;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.melvovan.avsignapp.R;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayerView;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerInitListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YouTubeWidget extends Fragment {

    /**
     * Comma-joined links, and the volume string that is parsed as an int once the player is ready.
     */
    private String URLS, VOLUME;
    private Integer HEIGHT, WIDTH;
    private YouTubePlayerView youTubePlayerView;
    ArrayList<String> urls = new ArrayList<String>();
    /**
     * Index in urls of the video now playing, shared by onReady and the ENDED handler.
     */
    int VideoIndex = 0;
    private boolean isROTATE = false;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_youtube_widget, container, false);
        setParams();
        // Each comma-separated piece is one link: "a,b" gives two entries, and an empty string
        // gives a single empty entry.
        urls = new ArrayList<String>(Arrays.asList(URLS.split(",")));
        youTubePlayerView = view.findViewById(R.id.youtube_player_view);

        if (isROTATE) {
            RelativeLayout rl = view.findViewById(R.id.root_youtube);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(HEIGHT, WIDTH);
            params.gravity = Gravity.CENTER;
            rl.setRotation(270);
            rl.setLayoutParams(params);
        }
        youTubePlayerView.initialize(new YouTubePlayerInitListener() {
            @Override
            public void onInitSuccess(@NonNull final YouTubePlayer initializedYouTubePlayer) {
                initializedYouTubePlayer.addListener(new AbstractYouTubePlayerListener() {

                    String youTubeUrlRegEx = "^(https?)?(://)?(www.)?(m.)?((youtube.com)|(youtu.be))/";
                    // Tried in order, and group 1 of the first match is the id; the last pattern
                    // takes a leading run of id characters, as in a bare "youtu.be/ID" link.
                    String[] videoIdRegex = {"\\?vi?=([^&]*)", "watch\\?.*v=([^&]*)", "(?:embed|vi?)/([^/?]*)", "^([A-Za-z0-9_\\-]*)"};

                    @Override
                    public void onReady() {
                        // A volume that is not a number throws NumberFormatException here.
                        initializedYouTubePlayer.setVolume(Integer.parseInt(VOLUME));
                        // requireNonNull throws if no id was found, so a null id is never loaded.
                        initializedYouTubePlayer.loadVideo(Objects.requireNonNull(extractVideoIdFromUrl(urls.get(VideoIndex))), 0);
                    }

                    @Override
                    public void onStateChange(@NonNull PlayerConstants.PlayerState state) {
                        super.onStateChange(state);
                        // ENDED moves to the next link and wraps from last to first: with 3
                        // links the index runs 0, 1, 2, 0.
                        if (state == PlayerConstants.PlayerState.ENDED) {
                            if (VideoIndex == urls.size() - 1)
                                VideoIndex = 0;
                            else
                                VideoIndex++;
                            initializedYouTubePlayer.loadVideo(Objects.requireNonNull(extractVideoIdFromUrl(urls.get(VideoIndex))), 0f);
                            initializedYouTubePlayer.play();
                        }
                    }

                    String extractVideoIdFromUrl(String url) {
                        String processedUrl = youTubeLinkWithoutProtocolAndDomain(url);

                        for (String regex : videoIdRegex) {
                            Pattern compiledPattern = Pattern.compile(regex);
                            Matcher matcher = compiledPattern.matcher(processedUrl);

                            if (matcher.find()) {
                                return matcher.group(1);
                            }
                        }

                        return null;
                    }

                    private String youTubeLinkWithoutProtocolAndDomain(String url) {
                        Pattern compiledPattern = Pattern.compile(youTubeUrlRegEx);
                        Matcher matcher = compiledPattern.matcher(url);

                        if (matcher.find()) {
                            // replace removes every occurrence of the matched prefix, not just the
                            // first.
                            return url.replace(matcher.group(), "");
                        }
                        return url;
                    }
                });
            }
        }, true);
        return view;
    }


    private void setParams() {
        // The last character is dropped, so "a,b," becomes "a,b"; an empty argument makes
        // substring throw, and a missing one fails requireNonNull.
        URLS = Objects.requireNonNull(getArguments().getString("url")).substring(0, Objects.requireNonNull(getArguments().getString("url")).length() - 1);
        VOLUME = getArguments().getString("volume");
        HEIGHT = getArguments().getInt("zone_height_px");
        WIDTH = getArguments().getInt("zone_width_px");
        isROTATE = getArguments().getBoolean("isRotate");

    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        youTubePlayerView.release();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Sets Fragment's private mChildFragmentManager field to null; if the field is missing
            // or cannot be accessed, the error is rethrown as a RuntimeException.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
