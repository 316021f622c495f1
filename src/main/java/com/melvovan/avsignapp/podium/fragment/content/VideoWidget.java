/*
 * Plays local video files inside one sized zone of the screen, optionally rotated and cropped, by
 * handing a chain of file-backed media sources to an ExoPlayer. onCreateView reads the fragment
 * arguments through setParams, finds the views and calls StartVideo, which sizes the container,
 * builds sources through getMediaSources and creates the player. onStop releases the player and
 * nulls exoPlayer, and onStart rebuilds it whenever exoPlayer is null. The end of non-looping
 * playback is reported with the zone id through a static listener that every instance shares.
 */
package com.melvovan.avsignapp.podium.fragment.content;

import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.melvovan.avsignapp.R;
import com.melvovan.avsignapp.utilities.ExceptionHandling.SavingCaughtException;
import com.melvovan.avsignapp.utilities.ScreenPreview.Snapshot;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ClippingMediaSource;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class VideoWidget extends Fragment {
    View mView;
    /**
     * URLArrayList and DurationArrayList run in parallel: entry i of each describes the same file,
     * a duration in seconds or -1 for the whole file. getMediaSources reads
     * DurationArrayList.get(i) for every URL index, so it must be at least as long.
     */
    private ArrayList<String> URLArrayList = new ArrayList<>();
    private ArrayList<Integer> DurationArrayList = new ArrayList<>();
    private Activity mActivity;
    SimpleExoPlayer exoPlayer;
    PlayerView exoPlayerView;
    private String DISPLAY;
    /**
     * Zone size from the arguments, replaced by the enlarged crop size when DISPLAY is "Crop".
     */
    private Integer HEIGHT;
    private Integer WIDTH;
    private Integer VOLUME;
    private Integer ZONE_ID;
    LinearLayout linearLayout;
    RelativeLayout root_Video;
    private Boolean isROTATE = false;
    private Boolean allVideos = false;
    private Boolean PLAY_UNTIL_VIDEO_ENDS = false;
    /**
     * One listener is shared by every instance. setListener must be called before any playback
     * ends, since STATE_ENDED calls it directly.
     */
    private static videoListener mVideoListener;
    /**
     * The video's own frame size, used only as an aspect ratio in the crop calculations.
     */
    private Integer VIDEO_HEIGHT;
    private Integer VIDEO_WIDTH;
    SavingCaughtException savingCaughtException;

    public interface videoListener {
        void videoEndedListener(int ZONE_ID, boolean hasEnded);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(
                R.layout.fragment_video_content, container, false);
        // setParams must run first: StartVideo reads DISPLAY, VOLUME and ZONE_ID, and
        // getMediaSources reads the lists and savingCaughtException that it fills.
        setParams();
        exoPlayerView = mView.findViewById(R.id.video_view_epv);
        root_Video = mView.findViewById(R.id.video_view_root_content_rl);
        linearLayout = mView.findViewById(R.id.loading_video_ll);
        StartVideo();
        return mView;
    }

    /**
     * Called from onCreateView, from onStart when no player exists, and from the idle handler, so
     * each call builds a fresh player.
     */
    private void StartVideo() {
        FrameLayout.LayoutParams params;
        // Each start works from the zone size, as Crop overwrites WIDTH and HEIGHT below.
        HEIGHT = getArguments().getInt("HEIGHT");
        WIDTH = getArguments().getInt("WIDTH");
        if (isROTATE) {
            if (DISPLAY.equals("Crop")) {
                Integer[] layoutDimensions = getLayoutDimensions_Portrait();
                WIDTH = layoutDimensions[0];
                HEIGHT = layoutDimensions[1];
            }
            // The container is turned 270 degrees, so its width is given the zone height and its
            // height the zone width so that it fills the zone after rotation.
            params = new FrameLayout.LayoutParams(
                    HEIGHT + 1, WIDTH + 1);
            root_Video.setRotation(270.0f);
        } else {
            if (DISPLAY.equals("Crop")) {
                Integer[] layoutDimensions = getLayoutDimensions_Landscape();
                WIDTH = layoutDimensions[0];
                HEIGHT = layoutDimensions[1];
            }
            params = new FrameLayout.LayoutParams(
                    WIDTH + 1, HEIGHT + 1);
        }
        // This runs in both orientations, so after StartVideo returns, WIDTH and HEIGHT hold the
        // landscape crop size rather than the zone size.
        if (DISPLAY.equals("Crop")) {
            Integer[] layoutDimensions = getLayoutDimensions_Landscape();
            WIDTH = layoutDimensions[0];
            HEIGHT = layoutDimensions[1];
        }
        params.gravity = Gravity.CENTER;
        root_Video.setLayoutParams(params);

        // The cast holds only if the player view renders through a TextureView; otherwise it
        // throws ClassCastException.
        TextureView videoSurfaceView = (TextureView) exoPlayerView.getVideoSurfaceView();

        final Snapshot preview = new Snapshot();
        preview.addTexture(ZONE_ID, videoSurfaceView);

        ArrayList<MediaSource> mediaSources = getMediaSources();
        // With no existing files, no player is created and exoPlayer stays null, so onStop skips
        // the release and onStart tries again.
        if (mediaSources.size() > 0) {
            try {
                exoPlayer = ExoPlayerFactory.newSimpleInstance(mActivity, new DefaultTrackSelector());
                ConcatenatingMediaSource concatenatedSource =
                        new ConcatenatingMediaSource();
                concatenatedSource.addMediaSources(mediaSources);
                exoPlayerView.setPlayer(exoPlayer);
                MediaSource source;
                // Plays the list once only when a single video is set to play until it ends;
                // STATE_ENDED is then reached and reported. In every other case (allVideos true,
                // or PLAY_UNTIL_VIDEO_ENDS false) the source is wrapped in a LoopingMediaSource,
                // which repeats with no end.
                if (!allVideos && PLAY_UNTIL_VIDEO_ENDS) {
                    exoPlayer.prepare(concatenatedSource);
                } else {
                    // A single source is looped directly rather than through the one-item
                    // concatenation.
                    source = mediaSources.size() == 1 ? new LoopingMediaSource(mediaSources.get(0)) : new LoopingMediaSource(concatenatedSource);
                    exoPlayer.prepare(source);
                }
                exoPlayer.setPlayWhenReady(true);
                // Maps a 0–100 volume to ExoPlayer's 0.0–1.0 gain, e.g. 75 gives 0.75. Casting
                // before the division keeps it from being integer division, which would give 0.
                exoPlayer.setVolume((float) VOLUME / 100);

                exoPlayer.addListener(new ExoPlayer.EventListener() {
                    @Override
                    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

                    }

                    @Override
                    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                    }

                    @Override
                    public void onLoadingChanged(boolean isLoading) {

                    }

                    @Override
                    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                        switch (playbackState) {
                            case Player.STATE_IDLE:
                                // Looping playback dropped to idle while shown (not the stop in
                                // onStop): release that player and build a new one
                                if ((allVideos || !PLAY_UNTIL_VIDEO_ENDS) && isResumed()) {
                                    Log.e(mActivity.getPackageName(), "Video Started because IDLE");
                                    exoPlayer.release();
                                    StartVideo();
                                }
                                break;
                            case Player.STATE_BUFFERING:
                                break;
                            case Player.STATE_ENDED:
                                // Only reached when the plain concatenation was prepared, since
                                // looping sources do not end.
                                mVideoListener.videoEndedListener(ZONE_ID, true);
                                break;
                            case Player.STATE_READY:
                                String layout = DISPLAY;
                                // Hides the loading layout that getMediaSources shows when a file
                                // is missing.
                                linearLayout.setVisibility(View.INVISIBLE);
                                // "Stretch" fills the view and ignores the aspect ratio; "Crop"
                                // instead relies on the container being enlarged past the zone,
                                // and other modes keep the view's own resize mode.
                                if ("Stretch".equals(layout)) {
                                    exoPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                                }
                                break;
                        }
                    }

                    @Override
                    public void onRepeatModeChanged(int repeatMode) {

                    }

                    @Override
                    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

                    }

                    @Override
                    public void onPlayerError(ExoPlaybackException error) {

                    }

                    @Override
                    public void onPositionDiscontinuity(int reason) {

                    }

                    @Override
                    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                    }

                    @Override
                    public void onSeekProcessed() {

                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                savingCaughtException.saveErrorMessage(e.toString());
            }
        }
    }

    private void setParams() {
        DISPLAY = getArguments().getString("DISPLAY");
        HEIGHT = getArguments().getInt("HEIGHT");
        WIDTH = getArguments().getInt("WIDTH");
        VOLUME = getArguments().getInt("VOLUME");
        ZONE_ID = getArguments().getInt("ZONE_ID");
        // Missing keys read as 0 for getInt and false for getBoolean, so absent flags select
        // single, looping playback.
        isROTATE = getArguments().getBoolean("isRotate");
        allVideos = getArguments().getBoolean("ALL_VIDEOS");
        PLAY_UNTIL_VIDEO_ENDS = getArguments().getBoolean("PLAY_UNTIL_VIDEO_ENDS");
        VIDEO_HEIGHT = getArguments().getInt("VIDEO_HEIGHT");
        VIDEO_WIDTH = getArguments().getInt("VIDEO_WIDTH");

        if (allVideos) {
            Type itemsListType = new TypeToken<List<String>>() {
            }.getType();
            // In this mode both JSON arrays must be present and of equal length, one duration per
            // URL.
            URLArrayList = new Gson().fromJson(
                    getArguments().getString("URLJson"), itemsListType);

            Type DurationArrayListType = new TypeToken<List<Integer>>() {
            }.getType();
            DurationArrayList = new Gson().fromJson(
                    getArguments().getString("DURATIONJson"), DurationArrayListType);
        } else {
            // Only the file name is kept, and the path is rebuilt under the app's files directory,
            // e.g. "some/dir/clip.mp4" becomes "<filesDir>/Content/clip.mp4". A null URL leaves
            // both lists empty, so no player is created.
            String path = getArguments().getString("URL");
            if (path != null) {
                File file = new File(path);
                String fileName = file.getName();
                URLArrayList.add(getActivity().getFilesDir().getAbsolutePath() + "/Content/" + fileName);
                // -1 tells getMediaSources to play the file in full without clipping.
                DurationArrayList.add(-1);
            }
        }
        // Created last, but still before StartVideo or getMediaSources can report errors through
        // it.
        savingCaughtException = new SavingCaughtException(getActivity());
    }

    public static void setListener(videoListener listener) {
        mVideoListener = listener;
    }

    /**
     * Scales the video to cover the whole zone, keeping its aspect ratio and matching the zone on
     * its tighter side. Example: zone 1920x1080 (1.78) and video 1280x960 (1.33). The zone is
     * wider, so the width stays 1920 and the height becomes 1920/1.333 = 1440. The centred
     * container then overflows the zone vertically, and int casts truncate fractions.
     */
    public Integer[] getLayoutDimensions_Landscape() {
        int layoutHeight;
        int layoutWidth;
        Integer[] toReturn = new Integer[2];

        double WidthAspectRatio = WIDTH * 1.0 / HEIGHT;
        double VideoAspectRatio = VIDEO_WIDTH * 1.0 / VIDEO_HEIGHT;

        if (WidthAspectRatio > VideoAspectRatio) {
            layoutWidth = WIDTH;
            layoutHeight = (int) (WIDTH / VideoAspectRatio);
        } else {
            layoutHeight = HEIGHT;
            layoutWidth = (int) (HEIGHT * VideoAspectRatio);
        }
        toReturn[0] = layoutWidth;
        toReturn[1] = layoutHeight;
        return toReturn;
    }

    /**
     * Same cover calculation for the rotated case, but the video ratio is inverted to height over
     * width. Example: zone 1080x1920 (0.5625) and video 1440x1080, giving a ratio of 0.75. The
     * zone ratio is smaller, so the height stays 1920 and the width becomes 1920*0.75 = 1440.
     */
    public Integer[] getLayoutDimensions_Portrait() {
        int layoutHeight;
        int layoutWidth;
        Integer[] toReturn = new Integer[2];

        double WidthAspectRatio = WIDTH * 1.0 / HEIGHT;
        double VideoAspectRatio = VIDEO_HEIGHT * 1.0 / VIDEO_WIDTH;

        if (WidthAspectRatio > VideoAspectRatio) {
            layoutWidth = WIDTH;
            layoutHeight = (int) (WIDTH / VideoAspectRatio);
        } else {
            layoutHeight = HEIGHT;
            layoutWidth = (int) (HEIGHT * VideoAspectRatio);
        }

        toReturn[0] = layoutWidth;
        toReturn[1] = layoutHeight;
        return toReturn;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for creating the player and for log tags; onAttach runs before onCreateView, so it
        // is set by the time StartVideo needs it.
        mActivity = activity;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Coming back after onStop released the player, the video starts again.
        if (exoPlayer == null) {
            StartVideo();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The player is stopped and released, then unhooked from the view. exoPlayer is nulled so
        // that onStart knows to rebuild it and the idle handler's guard does not restart it.
        if (exoPlayer != null) {
            Log.e(mActivity.getPackageName(), "Video STOPPED");
            exoPlayer.stop();
            exoPlayer.release();
            exoPlayer.setVideoSurfaceHolder(null);
            exoPlayerView.setPlayer(null);
            exoPlayer = null;
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clear the child fragment manager so a detached fragment does not reuse it
        try {
            // Reaches into a private field of the framework Fragment by reflection; if the field
            // is absent or inaccessible, detaching throws a RuntimeException.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Missing files are skipped, so the returned list can be shorter than URLArrayList and is
     * empty when no file exists.
     */
    public ArrayList<MediaSource> getMediaSources() {
        ArrayList<MediaSource> list = new ArrayList<>();
        for (int i = 0; i < URLArrayList.size(); i++) {
            File file = new File(URLArrayList.get(i));
            if (file.exists()) {
                Uri uri = Uri.fromFile(file);
                final FileDataSource fileDataSource;
                DataSpec dataSpec = new DataSpec(uri);
                fileDataSource = new FileDataSource();
                try {
                    // Opening up front surfaces an unreadable file as a logged and saved error,
                    // but a source is still built for it.
                    fileDataSource.open(dataSpec);
                } catch (FileDataSource.FileDataSourceException e) {
                    e.printStackTrace();
                    savingCaughtException.saveErrorMessage(e.toString());
                }

                // The factory returns the same FileDataSource instance every time, so each load
                // the player makes opens and closes that one object.
                DataSource.Factory factory = new DataSource.Factory() {
                    @Override
                    public DataSource createDataSource() {
                        return fileDataSource;
                    }
                };

                ExtractorMediaSource mediaSource = new ExtractorMediaSource(fileDataSource.getUri(),
                        factory, new DefaultExtractorsFactory(), null, null);
                // The player opens the source again itself.
                try {
                    fileDataSource.close();
                } catch (FileDataSource.FileDataSourceException e) {
                    e.printStackTrace();
                }
                if (DurationArrayList.get(i) != -1) {
                    // Duration is in seconds; ClippingMediaSource expects microseconds
                    ClippingMediaSource clippingMediaSource = new ClippingMediaSource(mediaSource, 0, DurationArrayList.get(i) * 1000000L);
                    list.add(clippingMediaSource);
                } else {
                    list.add(mediaSource);
                }
            } else {
                // The loading layout stays visible until the player reaches STATE_READY.
                linearLayout.setVisibility(View.VISIBLE);
            }
        }
        return list;
    }
}
