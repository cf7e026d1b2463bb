/*
 * Implements ILBPlayer on a VideoView found as R.id.videoView inside the given root. Playback,
 * seeking and position calls go straight to the VideoView. The quality, ratio and background-audio
 * methods return fixed values or do nothing. Once the video is prepared, a runnable polls every
 * 200 ms and calls stateChanged.onStart when playback moves or stops running. onStart is the only
 * callback invoked.
 */
package ru.selrevio;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.VideoView;

import com.torrovia.russiatv.R;

import java.util.List;

import trikita.log.Log;

public class LBDefaultPlayer implements ILBPlayer {
    private String urlVideo;
    private MediaPlayer mMediaPlayer;
    private VideoView videoView;
    private boolean isRatio = false;
    private View root;
    private Runnable videoSize;
    private StateChanged stateChanged;

    public LBDefaultPlayer(final View root) {
        this.root = root;
        // The root must contain a VideoView under this id, or the cast or the listener setup below
        // fails.
        videoView = (VideoView) root.findViewById(R.id.videoView);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            private Runnable videoPositionThread;

            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.d("onPrepared");
                mMediaPlayer = mp;
                changeSize();
                // The Handler binds to the thread that runs onPrepared, so the polling runs there
                // too.
                final Handler handler = new Handler();

                // Polls while playing with an unchanged position; otherwise reports the start
                videoPositionThread = new Runnable() {
                    private long videoPosition;

                    @Override
                    public void run() {

                        try {
                            long lastPosition = videoView.getCurrentPosition();

                            // videoPosition starts at 0, so polling continues while playing at
                            // position 0. Once the position moves, say to 230, onStart fires once
                            // and the loop ends. If the video is not playing, onStart fires at the
                            // first check.
                            if (videoPosition == lastPosition && videoView.isPlaying())
                            {
                                videoPosition = lastPosition;
                                handler.postDelayed(videoPositionThread, 200);
                            }
                            else
                            {
                                // With no listener set, the loop stops without reporting.
                                if(stateChanged == null)
                                    return;
                                stateChanged.onStart();
                            }


                        } catch (IllegalArgumentException e) {

                        }
                    }
                };
                // A delay of 0 runs the first check on the handler's next pass instead of inside
                // onPrepared.
                handler.postDelayed(videoPositionThread, 0);

            }
        });
    }
    @Override
    public List<QualityModel> getQualityVideo() {
        // There are no quality variants, and this returns null, not an empty list.
        return null;
    }

    @Override
    public boolean haveQualityVideo() {
        return false;
    }

    @Override
    public void setQualityVideo(int id) {

    }

    @Override
    public void enableBackgroundAudio(boolean enable) {

    }
    @Override
    public boolean isNeedShowRatio() {
        return false;
    }

    @Override
    public boolean isRatio() {
        return false;
    }

    @Override
    public void toogleScaleRatio() {

    }

    @Override
    public void setVideoURL(String urlVideo) {
        this.urlVideo = urlVideo;
        if (this.urlVideo == null) {
            new NullPointerException();
        }
        videoView.setVideoURI(Uri.parse(this.urlVideo));
    }

    @Override
    public void play() {
        // With no URL set, play returns without starting the VideoView.
        if (urlVideo == null) {
            new NullPointerException();
            return;
        }
        videoView.start();
    }

    @Override
    public void pause() {
        videoView.pause();
    }

    @Override
    public void stop() {
        videoView.stopPlayback();
    }

    @Override
    public void destroy() {
        // Destroy does the same as stop; the listener and the VideoView stay referenced.
        videoView.stopPlayback();
    }

    @Override
    public int getCurrentPosition() {
        return videoView.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        // A zero duration is reported as -1; any other value passes through unchanged.
        if(videoView.getDuration() == 0)
            return -1;
        return videoView.getDuration();
    }

    @Override
    public void seekTo(int msec) {
        videoView.seekTo(msec);
    }

    @Override
    public void onStateChanged(StateChanged stateChanged) {
        // This replaces any earlier listener. The poll reads the field when it fires, so a
        // listener set after preparing, but before playback moves, still gets onStart.
        this.stateChanged  = stateChanged;
    }

    private void changeSize() {

    }
}
