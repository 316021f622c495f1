/*
 * Plays a list of local video files for one display zone inside a fragment, using ExoPlayer.
 * onCreateView reads the arguments into video entries and zone settings through setParams.
 * StartVideo then sizes the container and may rotate it, registers the texture with Snapshot, and
 * builds one clipped source per existing file through getMediaSources. It concatenates those
 * sources, loops them when asked, and starts playback. A player listener reports the playlist's
 * end to the static listener and hides the loading view once ready. onStop releases the player and
 * nulls the field, and onStart calls StartVideo again whenever that field is null.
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

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Fragment for one zone; it needs arguments and an attached Activity before onCreateView, because
 * setParams and the video entries both read them.
 */
public class VideoPlaylistWidget extends Fragment {

    private View mView;
    private Activity mActivity;

    private SavingCaughtException savingCaughtException;
    /**
     * WIDTH and HEIGHT hold the zone size in pixels until Crop replaces them with the scaled video
     * size. VOLUME is a percent, so 100 becomes volume 1.0.
     */
    private Integer VOLUME, ZONE_ID, WIDTH, HEIGHT;
    /**
     * Static, so one listener serves every instance. It must be set before any playlist ends,
     * because STATE_ENDED calls it without a null check.
     */
    private static videoPlaylistListener mVideoListener;
    LinearLayout linearLayout;
    private String DISPLAY;
    /**
     * One entry per comma-separated item from the arguments, kept in argument order.
     */
    private ArrayList<video> videoArrayList = new ArrayList<>();
    private Boolean isROTATE =false;
    private RelativeLayout root_Video;
    private Boolean loop=false;
    /**
     * Null before the first start, after onStop, and whenever no video file exists. onStart uses
     * this as its signal to rebuild.
     */
    private SimpleExoPlayer exoPlayer;
    private PlayerView exoPlayerView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_video_playlist_widget, container, false);
        // Must run before StartVideo, which reads DISPLAY, the sizes and the video list. The views
        // must also be looked up first, because getMediaSources changes linearLayout.
        setParams();
        exoPlayerView=mView.findViewById(R.id.video_playlist_epv);
        root_Video=mView.findViewById(R.id.video_playlist_root_content_rl);
        linearLayout=mView.findViewById(R.id.loading_video_playlist_ll);
        StartVideo();
        return mView;
    }

    /**
     * Builds the layout and the player from the current fields. It is called again on an IDLE
     * rebuild and from onStart, and each call registers the texture with Snapshot again.
     */
    private void StartVideo() {
        FrameLayout.LayoutParams rootParams;
        if (isROTATE){
            // Crop overwrites WIDTH and HEIGHT with the scaled video size, so later calls scale
            // from these values. Their ratio already matches the video's, so the size stays about
            // the same.
            if (DISPLAY.equals("Crop")) {
                Integer dimensions2[] = getLayoutDimensions_Portrait();
                WIDTH = dimensions2[0];
                HEIGHT = dimensions2[1];
            }
            // Width and height are swapped, then the view is rotated 270 degrees so it fills the
            // zone on screen. For example, a 1080x1920 zone gets 1921x1081 params and appears 1081
            // wide and 1921 tall.
            rootParams = new FrameLayout.LayoutParams(HEIGHT + 1, WIDTH + 1);
            root_Video.setRotation(270);
        } else {
            if (DISPLAY.equals("Crop")) {
                Integer dimensions2[] = getLayoutDimensions_Landscape();
                WIDTH = dimensions2[0];
                HEIGHT = dimensions2[1];
            }
            rootParams = new FrameLayout.LayoutParams(WIDTH + 1, HEIGHT + 1);
        }
        rootParams.gravity = Gravity.CENTER;
        root_Video.setLayoutParams(rootParams);
        // The cast needs the player view's surface to be a TextureView; any other surface type
        // throws here.
        TextureView textureView= (TextureView) exoPlayerView.getVideoSurfaceView();
        new Snapshot().addTexture(ZONE_ID,textureView);
        ArrayList<MediaSource> videos = getMediaSources();
        // When no file exists, no player is created and exoPlayer stays null.
        if (videos.size() > 0) {
            try {
                exoPlayer = ExoPlayerFactory.newSimpleInstance(mActivity, new DefaultTrackSelector());
                ConcatenatingMediaSource concatenatingMediaSource = new ConcatenatingMediaSource();
                concatenatingMediaSource.addMediaSources(videos);
                exoPlayerView.setPlayer(exoPlayer);
                if (loop){
                    LoopingMediaSource loopingMediaSource;
                    // A single source loops directly instead of through the one-item
                    // concatenation.
                    if (videos.size()==1){
                        loopingMediaSource = new LoopingMediaSource(videos.get(0));
                    }else {
                        loopingMediaSource = new LoopingMediaSource(concatenatingMediaSource);
                    }
                    exoPlayer.prepare(loopingMediaSource);
                }else {
                    exoPlayer.prepare(concatenatingMediaSource);
                }
                exoPlayer.setPlayWhenReady(true);
                // The cast comes before the division, so this is float division: 75 becomes 0.75.
                exoPlayer.setVolume((float) VOLUME/100);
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
                            case ExoPlayer.STATE_BUFFERING:

                                break;
                            case ExoPlayer.STATE_ENDED:
                                // Activate the force enable
                                mVideoListener.videoPlaylistEndedListener( ZONE_ID, true);
                                break;
                            case ExoPlayer.STATE_IDLE:
                                // With looping on, a player that goes idle while shown (not the
                                // stop in onStop) is released and rebuilt from scratch through
                                // StartVideo. This recomputes the layout and re-registers the
                                // texture.
                                if (loop && isResumed()) {
                                    Log.e(mActivity.getPackageName(), "Video Started because IDLE");
                                    exoPlayer.release();
                                    StartVideo();
                                }
                                break;
                            case ExoPlayer.STATE_READY:
                                // Stretch switches to fill mode, which ignores the aspect ratio.
                                // Crop and any other value keep the view's default resize mode.
                                linearLayout.setVisibility(View.INVISIBLE);
                                if ("Stretch".equals(DISPLAY)) {
                                    exoPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                                }
                                break;
                            default:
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

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    public static void setListener(videoPlaylistListener listener) {
        mVideoListener = listener;
    }

    /**
     * Computes a size that covers the zone at the first video's aspect ratio, so one side matches
     * and the other overflows. Example: a 1920x1080 zone (1.78) and a 1440x1080 video (1.33) give
     * 1.78 > 1.33, so the result is 1920x1440. The list must be non-empty.
     */
    public Integer[] getLayoutDimensions_Landscape() {
        Integer dimensions[] = new Integer[2];
        int layoutWidth, layoutHeight;

        if ((double) WIDTH / HEIGHT > (double) videoArrayList.get(0).getWIDTH() / videoArrayList.get(0).getHEIGHT()) {
            layoutWidth = WIDTH;
            layoutHeight = (int) (WIDTH / ((double) videoArrayList.get(0).getWIDTH() / videoArrayList.get(0).getHEIGHT()));
        } else {
            layoutHeight = HEIGHT;
            layoutWidth = (int) ((double) videoArrayList.get(0).getWIDTH() / videoArrayList.get(0).getHEIGHT() * HEIGHT);
        }
        dimensions[0] = layoutWidth;
        dimensions[1] = layoutHeight;
        return dimensions;
    }

    /**
     * Same cover scaling, but with the video's height/width ratio, because the container is shown
     * rotated. Example: a 1080x1920 zone and a 1920x1080 video both give 0.5625, so the else
     * branch yields 1080x1920.
     */
    public Integer[] getLayoutDimensions_Portrait() {
        Integer dimensions[] = new Integer[2];
        int layoutWidth, layoutHeight;
        if ((double) WIDTH / HEIGHT > (double) videoArrayList.get(0).getHEIGHT() / videoArrayList.get(0).getWIDTH()) {
            layoutWidth = WIDTH;
            layoutHeight = (int) (WIDTH / ((double) videoArrayList.get(0).getHEIGHT() / videoArrayList.get(0).getWIDTH()));
        } else {
            layoutHeight = HEIGHT;
            layoutWidth = (int) ((double) videoArrayList.get(0).getHEIGHT() / videoArrayList.get(0).getWIDTH() * HEIGHT);
        }
        dimensions[0] = layoutWidth;
        dimensions[1] = layoutHeight;
        return dimensions;
    }

    private void setParams() {
        // A missing string argument gives null, and the split in string_to_list then throws. A
        // missing int argument reads as 0.
        DISPLAY = getArguments().getString("DISPLAY");
        ArrayList<String> Resolution = string_to_list(getArguments().getString("Resolution"));
        ArrayList<String> url = string_to_list(getArguments().getString("url"));
        ArrayList<String> duration = string_to_list(getArguments().getString("duration"));
        // Resolution, url and duration are parallel lists read by index. The loop runs over
        // Resolution's size, so the other two lists need at least as many items.
        for (int i=0;i<Resolution.size();i++){
            videoArrayList.add(new video(Resolution.get(i),url.get(i),duration.get(i)));
        }
        HEIGHT = getArguments().getInt("zone_height_px");
        WIDTH = getArguments().getInt("zone_width_px");
        VOLUME = getArguments().getInt("VOLUME");
        ZONE_ID = getArguments().getInt("ZONE_ID");
        isROTATE = getArguments().getBoolean("isRotate");
        loop=getArguments().getBoolean("loop");
        savingCaughtException = new SavingCaughtException(getActivity());
    }

    /**
     * Splits on commas. An empty string gives one empty item, which later fails in
     * Integer.parseInt in the video constructor.
     */
    private ArrayList<String> string_to_list(String commaSeparated) {
        return new ArrayList<>(Arrays.asList(commaSeparated.split(",")));
    }

    /**
     * Builds one source per video whose file exists and skips missing files. Each check sets the
     * loading view, so its final state follows the last entry: [present, missing] leaves it
     * visible, and [missing, present] hides it.
     */
    public ArrayList<MediaSource> getMediaSources() {
        ArrayList<MediaSource> videoSources = new ArrayList<MediaSource>();
        for (int i=0;i<videoArrayList.size();i++){
            File file = new File(videoArrayList.get(i).getVIDEO_PATH());
            if (file.exists()) {
                linearLayout.setVisibility(View.INVISIBLE);
                Uri videoPath = Uri.fromFile(file);
                DataSpec videoDataSpec = new DataSpec(videoPath);
                // The source is opened only so that getUri returns the file's URI for the
                // ExtractorMediaSource below.
                final FileDataSource fileDataSource = new FileDataSource();
                try {
                    fileDataSource.open(videoDataSpec);
                } catch (FileDataSource.FileDataSourceException e) {
                    e.printStackTrace();
                    savingCaughtException.saveErrorMessage(e.toString());
                }
                // The factory hands out this same FileDataSource instance on every call.
                DataSource.Factory factory = new DataSource.Factory() {
                    @Override
                    public DataSource createDataSource() {
                        return fileDataSource;
                    }
                };
                final MediaSource videoSource = new ExtractorMediaSource(fileDataSource.getUri(),
                        factory,
                        new DefaultExtractorsFactory(),
                        null,
                        null);
                // The player opens the source again itself.
                try {
                    fileDataSource.close();
                } catch (FileDataSource.FileDataSourceException e) {
                    e.printStackTrace();
                }
                // A duration of -1 plays the whole file. Any other value cuts the clip from its
                // start, so 15 gives an end of 15,000,000 µs.
                if (videoArrayList.get(i).getDURATION()!=-1){
                    // duration is in seconds, clipping end is in microseconds
                    ClippingMediaSource clippingMediaSource=new ClippingMediaSource(videoSource,0,videoArrayList.get(i).getDURATION()*1000L*1000L);
                    videoSources.add(clippingMediaSource);
                }else {
                    videoSources.add(videoSource);
                }

            } else {
                linearLayout.setVisibility(View.VISIBLE);
            }
        }
        return videoSources;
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
        // Coming back after onStop released the player, the playlist starts again.
        if (exoPlayer == null) {
            // This also runs right after the first onCreateView when no file existed, because no
            // player was created then.
            StartVideo();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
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
        // After detaching, the platform Fragment's private mChildFragmentManager field is set to
        // null by reflection. If that field is absent on the running platform, a RuntimeException
        // is thrown.
        super.onDetach();
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Called with the zone id and true when playback reaches STATE_ENDED.
     */
    public interface videoPlaylistListener  {
        void videoPlaylistEndedListener(int id,boolean isForceStart);
    }
    /**
     * Inner class, so it uses the fragment's getActivity; entries can only be built while the
     * fragment is attached.
     */
    class video {
        private String VIDEO_PATH;
        private int DURATION;
        private int WIDTH,HEIGHT;
        video(String resolution ,String path,String duration){
            // The resolution has the form "W*H" and is split on a literal asterisk, so "1920*1080"
            // gives 1920 and 1080.
            WIDTH=Integer.parseInt(resolution.split("\\*")[0]);
            HEIGHT=Integer.parseInt(resolution.split("\\*")[1]);
            File file=new File(path);
            // Only the file name is kept and moved under the app's files directory, so
            // "/x/y/clip.mp4" becomes filesDir + "/Content/clip.mp4".
            this.VIDEO_PATH =getActivity().getFilesDir().getAbsolutePath() + "/Content/"+file.getName();
            this.DURATION =Integer.parseInt(duration);
        }

        String getVIDEO_PATH() {
            return VIDEO_PATH;
        }

        int getDURATION() {
            return DURATION;
        }

        public int getHEIGHT() {
            return HEIGHT;
        }

        public int getWIDTH() {
            return WIDTH;
        }
    }
}
