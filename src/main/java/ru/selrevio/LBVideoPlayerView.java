package ru.selrevio;

import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torrovia.russiatv.R;
import com.torrovia.russiatv.utils.Utils;

import trikita.log.Log;

/**
 * The player screen's view: the video through an ILBPlayer, a controller (title, back, settings,
 * ratio) that a tap fades in and a delay fades out, vertical drags for the volume (right half) and
 * the brightness (left half), a settings sheet with the qualities and the radio, and a pause on an
 * incoming call or a lost internet connection.
 */
public class LBVideoPlayerView extends FrameLayout {
    private final ILBPlayer player;
    private final View controller;
    private final TextView titleView;
    private final View backButton;
    private final View ratioButton;
    private final View progress;
    private final AudioManager audioManager;
    private final CheckerInternet checkerInternet;
    private final PhoneListener phoneListener;
    private final TelephonyManager telephonyManager;

    private FragmentActivity activity;
    private String title = "";

    // play() was called and no pause() since.
    private boolean playing;
    // A pause() stopped playback, which onResume starts again.
    private boolean resumePlay;
    // The radio: audio in the background with an ongoing notification.
    private boolean radio;
    private boolean online = true;
    // Losing the internet paused playback, which its return starts again.
    private boolean pausedOffline;

    // Volume and brightness when the drag started.
    private int startVolume;
    private float startBrightness;

    public LBVideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.lb_video_player, this);
        View root = findViewById(R.id.lb_player_root);
        controller = findViewById(R.id.controller);
        titleView = (TextView) findViewById(R.id.lb_title);
        backButton = findViewById(R.id.lb_back);
        ratioButton = findViewById(R.id.toogle_video_ratio);
        progress = findViewById(R.id.lb_progress);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // root is attached to this view, where LBExoPlayer finds the controller.
            player = new LBExoPlayer(context, root);
            // Added after LBExoPlayer's callback, so it sees the ratio need measured for the new
            // surface size.
            ((SurfaceView) root.findViewById(R.id.surface_view)).getHolder().addCallback(
                    new SurfaceHolder.Callback() {
                        @Override
                        public void surfaceCreated(SurfaceHolder holder) {
                        }

                        @Override
                        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                                   int height) {
                            updateRatioButton();
                        }

                        @Override
                        public void surfaceDestroyed(SurfaceHolder holder) {
                        }
                    });
        } else {
            // ExoPlayer v1 needs API 16; below, the platform's VideoView plays.
            root.findViewById(R.id.video_frame).setVisibility(GONE);
            root.findViewById(R.id.videoView).setVisibility(VISIBLE);
            player = new LBDefaultPlayer(root);
        }
        // The spinner shows while loading and hides once playback starts or ends.
        player.onStateChanged(new ILBPlayer.StateChanged() {
            @Override
            public void onLoad() {
                progress.setVisibility(VISIBLE);
            }

            @Override
            public void onStart() {
                progress.setVisibility(GONE);
            }

            @Override
            public void onEnd() {
                progress.setVisibility(GONE);
            }
        });

        findViewById(R.id.lb_settings).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showSettings();
            }
        });
        ratioButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                toogleRatio();
            }
        });

        // Clickable, so that this view receives the whole gesture after its down event.
        setClickable(true);
        setOnTouchListener(new MainTouchListener() {
            @Override
            void onStartMove(int type) {
                // The starting values are taken once per drag; moves are offsets from them, so
                // they do not add up.
                startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                startBrightness = getBrightness();
            }

            @Override
            void onEndMove(int type) {
            }

            @Override
            void onMoveRightVertical(int y) {
                changeVolume(y);
            }

            @Override
            void onMoveLeftVertical(int y) {
                changeBrightness(y);
            }

            @Override
            void onMoveHorizonal(int x) {
                // A live stream has nothing to seek.
            }

            @Override
            void onClick() {
                // A tap hides a visible controller, or shows it for a while.
                if (LBAnimation.checkVisibleView(controller)) {
                    LBAnimation.animFadeOut(controller);
                } else {
                    showControls();
                }
            }

            @Override
            void onDoubleClick() {
                toogleRatio();
            }
        });

        checkerInternet = new CheckerInternet(context);
        checkerInternet.setInternetListener(new CheckerInternet.InternetListener() {
            @Override
            public void internetListener(boolean isOnline) {
                // Only a change of state acts, so repeated reports do nothing. Because online
                // starts true, a first offline report counts as a loss.
                if (online && !isOnline) {
                    onInternetLost();
                } else if (!online && isOnline) {
                    onInternetBack();
                }
                online = isOnline;
            }
        });
        checkerInternet.startListener();

        phoneListener = new PhoneListener(context, new PhoneListener.OnCallState() {
            @Override
            public void onCall() {
                interrupt();
            }
        });
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without telephony this service can be null; destroy checks the same.
        if (telephonyManager != null) {
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    /**
     * The activity that shows the settings sheet, holds the window's brightness and goes to the
     * back for the radio.
     */
    public void setActivity(FragmentActivity activity) {
        this.activity = activity;
    }

    public void setVideoURL(String url) {
        player.setVideoURL(url);
        // The quality stored by the settings sheet, for the player that play() builds.
        player.setQualityVideo(Utils.getSharedPreferences(getContext()).getInt("qualityVideo", 0));
    }

    public void setTitle(String title) {
        // Null becomes "", so the notification and the stored title always get a string.
        this.title = title == null ? "" : title;
        titleView.setText(this.title);
    }

    public void onClickBackListener(OnClickListener listener) {
        backButton.setOnClickListener(listener);
    }

    public void play() {
        playing = true;
        // Cleared, so a later onResume does not play a second time.
        resumePlay = false;
        player.play();
    }

    /**
     * In the radio the player keeps the audio going.
     */
    public void pause() {
        // Only a pause during play sets the flag; a second pause leaves it as it was.
        if (playing) {
            resumePlay = true;
        }
        playing = false;
        player.pause();
    }

    public int getDuration() {
        return player.getDuration();
    }

    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    /**
     * Back in front: the radio ends, and playback that a pause stopped goes on.
     */
    public void onResume() {
        // The radio ends before playback resumes in front.
        if (radio) {
            endRadio();
        }
        if (resumePlay) {
            play();
        }
    }

    public void showControls() {
        updateRatioButton();
        LBAnimation.animFadeInAndOutWithDelay(controller);
    }

    public void destroy() {
        // The internet checker and the call listener are stopped here, or they would keep calling
        // this view.
        player.destroy();
        checkerInternet.stopListener();
        if (telephonyManager != null) {
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * The zoom is sized by the screen's longer side, which turning can change (the navigation
     * bar moves), so a zoom in force is applied again.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        // Two toggles leave the mode as it was but size the zoom again for the new screen.
        if (!player.isRatio()) {
            player.toogleScaleRatio();
            player.toogleScaleRatio();
        }
    }

    private void updateRatioButton() {
        ratioButton.setVisibility(player.isNeedShowRatio() ? VISIBLE : GONE);
    }

    private void toogleRatio() {
        // Only while the ratio button is shown, so a double tap does nothing otherwise.
        if (player.isNeedShowRatio()) {
            player.toogleScaleRatio();
        }
    }

    private void showSettings() {
        // Without an activity there is no fragment manager for the sheet.
        if (activity == null) {
            return;
        }
        final SettingsBottomSheetDialogFragment sheet = new SettingsBottomSheetDialogFragment();
        sheet.setQuality(player.getQualityVideo());
        sheet.setSelectQualityListener(new SettingsBottomSheetDialogFragment.ClickQualityListener() {
            @Override
            public void onClick(int id) {
                player.setQualityVideo(id);
            }
        });
        sheet.setClickRadioListener(new SettingsBottomSheetDialogFragment.ClickRadioListener() {
            @Override
            public void onClick() {
                // Dismissed before the task goes to the back.
                sheet.dismiss();
                startRadio();
            }
        });
        sheet.show(activity.getSupportFragmentManager(), "settings");
    }

    /**
     * Goes on with the audio only, in the background, under a notification that reopens the
     * player; the stored flag lets the app reopen it after a restart.
     */
    private void startRadio() {
        Log.d("radio", title);
        radio = true;
        player.enableBackgroundAudio(true);
        LBUtils.sendNotification(getContext(), title);
        // commit writes before returning, so the flag is stored before the task leaves the front.
        Utils.getSharedPreferencesEditor(getContext())
                .putBoolean("playerOpen", true)
                .putString("title", title)
                .commit();
        if (activity != null) {
            activity.moveTaskToBack(true);
        }
    }

    private void endRadio() {
        radio = false;
        LBUtils.cancelNotification(getContext());
        Utils.getSharedPreferencesEditor(getContext()).putBoolean("playerOpen", false).commit();
    }

    /**
     * A call or a lost connection pauses; in the radio, the player is released, as pausing alone
     * would keep the background audio going.
     */
    private void interrupt() {
        if (radio) {
            // Background audio is turned off first, so the pause below stops sound in the radio
            // too.
            player.enableBackgroundAudio(false);
            endRadio();
        }
        pause();
    }

    private void onInternetLost() {
        Log.d("internet lost");
        // Taken before interrupt, whose pause clears playing.
        pausedOffline = playing;
        interrupt();
        // A finishing activity gets no alert.
        if (activity == null || !activity.isFinishing()) {
            new AlertMessage(getContext(), R.string.message_error_need_internet);
        }
    }

    /**
     * Plays again only while the activity is in front; otherwise its onResume does.
     */
    private void onInternetBack() {
        Log.d("internet back");
        // When not in front, the pause inside interrupt has set resumePlay, so onResume plays
        // instead.
        if (pausedOffline && (activity == null
                || activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))) {
            play();
        }
        pausedOffline = false;
    }

    // A drag over the whole height of the view spans the whole range.
    private float getDragRange() {
        // Before layout the height is 0, so the screen height is used.
        return getHeight() > 0 ? getHeight() : LBUtils.getHeightScreen(getContext());
    }

    private void changeVolume(int y) {
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // y = 200 px on a 1000 px view with max 15 gives a step of 3. y * max stays an int before
        // the float division.
        int volume = startVolume + Math.round(y * max / getDragRange());
        // The result is clamped to 0..max.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.max(0, Math.min(max, volume)),
                AudioManager.FLAG_SHOW_UI);
    }

    private float getBrightness() {
        if (activity == null) {
            // Without an activity, 0.5 is the starting point.
            return 0.5f;
        }
        float brightness = activity.getWindow().getAttributes().screenBrightness;
        // A negative value means the window follows the system brightness.
        if (brightness >= 0) {
            return brightness;
        }
        // The window follows the system's brightness, 0..255.
        try {
            return Settings.System.getInt(getContext().getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS) / 255f;
        } catch (Settings.SettingNotFoundException e) {
            return 0.5f;
        }
    }

    private void changeBrightness(int y) {
        if (activity == null) {
            return;
        }
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // Not quite 0, which some devices take as the screen off.
        lp.screenBrightness = Math.max(0.01f, Math.min(1f, startBrightness + y / getDragRange()));
        // The change takes effect only once the attributes are set back on the window.
        activity.getWindow().setAttributes(lp);
    }
}
