/*
 * Plays an HLS stream in a display zone with ExoPlayer. It plays only when a file with the name
 * File.getName takes from URL exists under the app's files directory in Content; otherwise it
 * shows a progress spinner. onCreateView reads the arguments, can turn the root a quarter turn,
 * registers the player's texture with Snapshot, builds the player and listens for state changes.
 * When the player goes idle while the fragment is resumed, a timer retries every five seconds by
 * detaching and reattaching the fragment. That runs onDestroyView to release the player and
 * onCreateView to build a new one. Reaching the ready state, or onStop, cancels the timer.
 */
package com.melvovan.avsignapp.podium.fragment.content;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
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
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

public class HLSStreamWidget extends Fragment {
    /**
     * The last playback state reported by the listener. The timer task reads it to decide whether
     * to retry.
     */
    private Integer PLAYER_STATE = 0;
    SimpleExoPlayer exoPlayer;
    PlayerView exoPlayerView;
    SavingCaughtException savingCaughtException;
    private Activity mActivity;
    private String URL, DISPLAY;
    private Integer VOLUME, ZONE_ID, HEIGHT, WIDTH;
    /**
     * Only one retry timer exists at a time, because startTimer cancels the previous one before
     * replacing it.
     */
    private Timer mTimer1;
    private boolean isROTATE = false;

    /**
     * Created when the fragment is constructed, so it posts to the looper of the constructing
     * thread. The timer thread posts through it so the fragment transaction runs on that thread.
     */
    private Handler mTimerHandler = new Handler();

    private void setParams() {
        URL = getArguments().getString("url");
        DISPLAY = getArguments().getString("display");
        // The volume arrives as a string. setParams runs before the try in onCreateView, so a
        // missing or non-numeric value throws NumberFormatException out of onCreateView.
        VOLUME = Integer.parseInt(getArguments().getString("volume"));
        // Missing int keys read as 0, and a missing boolean reads as false.
        ZONE_ID = getArguments().getInt("ZONE_ID");
        HEIGHT = getArguments().getInt("zone_height_px");
        WIDTH = getArguments().getInt("zone_width_px");
        isROTATE = getArguments().getBoolean("isRotate");
        // Receives the text of exceptions caught during setup.
        savingCaughtException = new SavingCaughtException(getActivity());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_hlsstream_widget, container, false);
        // Must run before the rotation and player steps below, which read the fields it fills in.
        setParams();

        exoPlayerView = mView.findViewById(R.id.video_view_epv);
        if (isROTATE) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(HEIGHT, WIDTH);
            params.gravity = Gravity.CENTER;
            RelativeLayout rl = mView.findViewById(R.id.HLS_view_root_content_rl);
            rl.setRotation(270);
            rl.setLayoutParams(params);
        }

        // The cast throws ClassCastException unless the player view renders into a TextureView.
        // The texture is registered with Snapshot under ZONE_ID.
        TextureView textureView = (TextureView) exoPlayerView.getVideoSurfaceView();
        new Snapshot().addTexture(ZONE_ID, textureView);
        try {
            // Created before the file check, so a player exists even when the spinner branch is
            // taken. onDestroyView releases it in either case.
            exoPlayer = ExoPlayerFactory.newSimpleInstance(mActivity, new DefaultTrackSelector());
            File url_file = new File(URL);
            File file =
                    new File(getActivity().getFilesDir().getAbsolutePath() + "/Content/", url_file.getName());
            if (file.exists()) {
                Uri videoUri = Uri.fromFile(file);
                DataSpec dataSpec = new DataSpec(videoUri);
                final FileDataSource fileDataSource = new FileDataSource();
                try {
                    // Opening and closing the local file only probes whether it can be read. A
                    // failure is logged and saved, but setup continues.
                    fileDataSource.open(dataSpec);
                    fileDataSource.close();
                } catch (FileDataSource.FileDataSourceException e) {
                    e.printStackTrace();
                    savingCaughtException.saveErrorMessage(e.toString());
                }
                DataSource.Factory factory1 = new DefaultDataSourceFactory(
                        getActivity(),
                        Util.getUserAgent(getActivity(), "Exo2"),
                        new DefaultBandwidthMeter()
                );
                // The media source loads from URL itself through the data source factory, not from
                // the local file.
                MediaSource videoSource = new HlsMediaSource(Uri.parse(URL), factory1, null, null);
                exoPlayerView.setPlayer(exoPlayer);
                if (DISPLAY != null) {
                    // These cases match the capitalised "Crop" and "Stretch"; other values keep
                    // the view's default resize mode. The ready branch below matches only the
                    // lower-case forms, because a switch on strings is case-sensitive.
                    switch (DISPLAY) {
                        case "Crop":
                            exoPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT);
                            break;
                        case "Stretch":
                            exoPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                            break;
                    }
                }
                exoPlayer.prepare(videoSource);
                exoPlayer.setPlayWhenReady(true);
                // The volume argument is a percentage: "75" gives 0.75.
                exoPlayer.setVolume(VOLUME / 100f);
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
                        // Stored before the switch, so the timer task always sees the newest
                        // state.
                        PLAYER_STATE = playbackState;
                        switch (playbackState) {
                            // Idle while shown (not the stop in onDestroyView) starts the
                            // periodic reattach retry, and ready cancels it.
                            case ExoPlayer.STATE_IDLE:
                                if (isResumed()) startTimer();
                                break;
                            case ExoPlayer.STATE_READY:
                                // Reaching ready cancels any pending retry, then applies the
                                // lower-case DISPLAY values.
                                stopTimer();
                                if (DISPLAY != null) {
                                    switch (DISPLAY) {
                                        case "crop":
                                            exoPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT);
                                            break;
                                        case "stretch":
                                            exoPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                                            break;
                                    }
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
                    public void onPlayerError(ExoPlaybackException e) {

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
            } else {
                // With no local file, the spinner is shown and no listener is added, so no retry
                // timer starts from this view.
                mView.<ProgressBar>findViewById(R.id.progress_loader).setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // Any other setup failure is logged and saved, and the view is still returned so the
            // zone shows its layout.
            e.printStackTrace();
            savingCaughtException.saveErrorMessage(e.toString());
        }

        return mView;

    }


    /**
     * cancel stops future runs, and purge drops the cancelled task from the queue. A cancelled
     * Timer cannot schedule again, so startTimer always creates a new one.
     */
    private void stopTimer() {
        if (mTimer1 != null) {
            mTimer1.cancel();
            mTimer1.purge();
        }
    }

    private void startTimer() {
        //set a new Timer, in place of any earlier one
        stopTimer();
        mTimer1 = new Timer();

        //schedule the timer, after the first 1ms the TimerTask will run every 5000ms
        TimerTask mTt1 = new TimerTask() {
            public void run() {
                // TimerTask runs on the timer's own thread. Posting moves the idle check and the
                // fragment transaction onto the handler's thread.
                mTimerHandler.post(new Runnable() {
                    public void run() {
                        // reattach the fragment while the player is still idle
                        if (PLAYER_STATE == ExoPlayer.STATE_IDLE) {
                            FragmentTransaction trans = getFragmentManager().beginTransaction();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                trans.setReorderingAllowed(false);
                            }
                            // Detaching and then attaching destroys and rebuilds the view. This
                            // releases the player in onDestroyView and builds a new one in
                            // onCreateView. If the new player also goes idle while resumed, the
                            // cycle starts again.
                            trans.detach(HLSStreamWidget.this).attach(HLSStreamWidget.this).commit();
                        }
                    }
                });
            }
        };
        // The first run comes after 1 ms, so a reattach can happen almost as soon as the player
        // goes idle.
        mTimer1.schedule(mTt1, 1, 5000);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;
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
    public void onStop() {
        // Cancels the retry before the fragment stops, so no reattach is posted while it is not
        // shown.
        stopTimer();
        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Clears Fragment's private mChildFragmentManager field by reflection. A missing or
            // inaccessible field makes detaching throw a RuntimeException that wraps the cause.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (exoPlayer != null) {
            // The fragment is no longer resumed here, so the idle state this stop causes starts no
            // timer. release frees the player. The view drops its reference and the field is
            // cleared, so the next onCreateView builds a fresh player.
            exoPlayer.stop();
            exoPlayer.release();
            exoPlayer.setVideoSurfaceHolder(null);
            exoPlayerView.setPlayer(null);
            exoPlayer = null;
        }
    }
}
