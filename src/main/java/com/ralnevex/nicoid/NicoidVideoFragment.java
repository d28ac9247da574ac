/*
 * Runs the video player screen. It loads video info, plays the stream through NicoPlayer, overlays
 * comments through CommentPanel, and drives the on-screen controls, the layouts for each
 * orientation, the ads and a remote cast mode. Control starts in onCreateView, which reads the
 * arguments and preferences, builds the views and calls startWithBundle. That leads to bindPlayer,
 * which starts VideoInfoLoader. The loader's onVideoUrl callback then either plays a cached file
 * or starts a LocalVideoServer, and startMediaPlayer, onPrepared and finishPreparation bring the
 * player up and start a once-a-second progress timer. The playState field links these steps, and
 * releasePlayer, pausePlayback and startPlayback tear the player down and rebuild it across
 * lifecycle events, errors and screen-off.
 */
package com.ralnevex.nicoid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.ralnevex.nicoid.callback.CacheController;
import com.ralnevex.nicoid.callback.CastListener;
import com.ralnevex.nicoid.callback.CastMessageListener;
import com.ralnevex.nicoid.callback.CommentListener;
import com.ralnevex.nicoid.callback.CookieListener;
import com.ralnevex.nicoid.callback.LoadStatusListener;
import com.ralnevex.nicoid.callback.LoaderListener;
import com.ralnevex.nicoid.callback.PlayerEventListener2;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.client.CookieStore;

/**
 * The same instance is given as the listener to VideoActions, NgManager, CommentPanel,
 * VideoInfoLoader, VideoPagerAdapter and LocalVideoServer, so their callbacks all arrive in the
 * methods below. The callbacks that touch views do that work through mainHandler posts.
 */
public class NicoidVideoFragment extends Fragment implements CommentListener, CookieListener, PlayerEventListener2, LoaderListener, LoadStatusListener, CacheController {

    /**
     * Static handoff of the live CommentPanel. playPopup and playBackground set it just before
     * they start the popup service and finish the activity, so the comment state outlives this
     * fragment.
     */
    static CommentPanel popupCommentState;

    public NicoPlayer mediaPlayer;
    private int videoWidth;
    int displayHeight;
    /**
     * Playback position in milliseconds. pausePlayback stores it when it releases the player, and
     * a popup takeover copies it in. finishPreparation seeks to it when it is above 0, and
     * setControlsState shows it while no player exists.
     */
    private int savedPosition;
    /**
     * Lifecycle stage: 0 when created, 1 once bindPlayer has started the loader, 2 after
     * finishPreparation, 3 after a player error, and 4 after a repeated IO error or a release
     * during loading. startPlayback acts only at 2 or higher, and at 4 it reopens the activity
     * instead.
     */
    int playState;
    private int screenOrientation;
    private String streamUrl;
    private CookieStore cookieStore;
    /**
     * Last value passed to configureSideLayout. onVideoInfo copies it into the page arguments as
     * "isSide".
     */
    private boolean sideLayoutOn;
    /**
     * Comes from NicoidUtils.isTablet, while isTablet comes from the fragment arguments, so the
     * two can differ. When set, getDisplaySize returns the plain display size without touching the
     * insets, and applySystemUi picks other flag values.
     */
    private boolean useFullDisplaySize;
    private boolean showInfoOnStart;
    private boolean isLoggedIn;
    boolean isOnline;
    boolean isCasting;
    /**
     * True when the cast service's current video id equals videoId. Every cast command except
     * volume is sent only while this holds. It is refreshed in onResume and in the cast listener.
     */
    private boolean isCastingThisVideo;
    private boolean commentOn;
    /**
     * Passed on as "isLandscape" when playAdjacent opens the next video. toggleOrientation sets
     * it.
     */
    boolean landscapeRequested;
    private boolean popupActive;
    boolean repeatEnabled;
    private boolean isPopupVideo;
    /**
     * While set, the progress timer skips its position reads and UI updates, and cast position
     * updates leave the seek bar alone. Drag seeking, seek-bar tracking and the open comment
     * dialog set it.
     */
    boolean isUserSeeking;
    View rootView;
    NicoidVideoActivity activity;
    InterstitialAd interstitialAd;
    /**
     * Package-visible switch consumed once by onPause: playback is paused there only while it is
     * true, and it is then cleared.
     */
    boolean pausedByActivity;
    private SurfaceView videoSurface;
    private SurfaceHolder surfaceHolder;
    SeekBar seekBar;
    /**
     * Read only in releasePlayer, where its WebView is destroyed during a full teardown.
     */
    private CommentWebHolder resourceHolder;
    private String videoId;
    private String videoTitle;
    /**
     * The extra code of the last player error, 0 at creation. Two MEDIA_ERROR_IO values in a row
     * raise playState to 4, and a value of -1 lets surfaceCreated restart playback.
     */
    private int lastErrorCode;
    private int videoHeight;
    int displayWidth;
    private NgManager ngManager;

    Button playPauseButton;
    Button prevButton, nextButton;
    private Button fullscreenButton;
    Button repeatButton;
    Button popupButton;
    private Button commentPostButton;
    private Button infoButton;

    ProgressBar videoProgressBar;
    TextView positionText;
    /**
     * Local server that feeds the player when the video is not cached. While it is non-null,
     * startPlayback does nothing. releasePlayer and startCache stop it and clear it.
     */
    LocalVideoServer cacheTask;
    /**
     * Created in finishPreparation and cancelled and cleared in releasePlayer, so no progress tick
     * outlives the player.
     */
    private Timer progressTimer;
    private Float commentScale;
    private VideoPagerAdapter pagerAdapter;
    /**
     * Playlist entries for continuous play, or null. Next and previous buttons are shown only when
     * it is non-null.
     */
    ArrayList<VideoItem> playlistItems;

    private NicoidViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;

    private SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    private AudioManager audioManager;
    private CastListener castListener;
    private CastMessageListener mediaButtonListener;

    /**
     * hideStatusBar comes from "player_statusbar_hide". pausePlayback sets resumeOnScreenOn when
     * it releases the player. commentPausedOnSleep records comments paused while the screen is
     * off. supportsImmersiveUi is decided from the hardware keys. markUiInteraction sets
     * uiHideLocked.
     */
    private boolean hideStatusBar, resumeOnScreenOn, commentPausedOnSleep, supportsImmersiveUi, uiHideLocked;
    /**
     * skipCacheCheck ("player_stability") turns off the cached-file lookup. playWhileSleeping
     * ("player_sleep_play") keeps playing with the screen off. screenOffPaused marks that case
     * until onResume. adLoadPending defers a banner load until the side layout appears.
     */
    private boolean playInBackground, isCachedLocally, adLoadPending, skipCacheCheck, playWhileSleeping, screenOffPaused;
    /**
     * Set together with a non-null playlistItems. playAdjacent checks this flag, not the list.
     */
    boolean hasPlaylist;
    /**
     * getDisplaySize sets it on API 24 and above when the visible area is under half the real size
     * in either dimension. While set, it blocks interstitials, the automatic hiding of the system
     * bars and the window fullscreen flag.
     */
    boolean hasDisplayCutout;
    private boolean adsDisabled;
    /**
     * Mirrors whether FLAG_KEEP_SCREEN_ON is currently added, so setKeepScreenOn changes the
     * window only when the wanted state differs.
     */
    private boolean keepScreenOnFlag;

    private RelativeLayout videoLayout;
    private RelativeLayout statusLayout;
    private RelativeLayout infoLayout;
    private RelativeLayout tabInfoLayout;

    private LinearLayout controllerLayout;
    private LinearLayout titleBarLayout;
    private LinearLayout videoContainer;
    private LinearLayout topMenuLayout;

    private AdView bannerAd;
    VideoInfoLoader videoInfoLoader;
    /**
     * Created in startWithBundle only when online. Being non-null also stops startWithBundle from
     * running a second time.
     */
    VideoActions nicoApi;

    boolean isTablet;
    boolean isFullscreen;
    boolean startLandscape;
    boolean playbackActive;
    CommentPanel commentPanel;
    Button commentButton;

    /**
     * new Handler() binds to the looper of the thread that constructs the fragment. Timer ticks,
     * loader callbacks and cast updates post their view work through it.
     */
    Handler mainHandler = new Handler();
    /**
     * Length in milliseconds. It is 0 until the player is prepared or the cast service reports a
     * duration, and the cast path uses 0 as the signal to build its controls.
     */
    int videoDuration = 0;
    /**
     * Counts progress ticks since the last show of the controls. Once it is above 2, the timer
     * fades the controls out and may hide the system bars.
     */
    int controlIdleCount = 0;
    /**
     * currentTimeMillis truncated to int. Only the differences are used, and a subtraction of two
     * truncated values stays correct as long as the real gap is under about 24 days.
     */
    int lastInteraction = 0;
    private final int updateInterval;
    private int videoListTapType;
    private boolean autoStartComment;
    /**
     * Index 1 holds the top inset from the visible frame, and indices 2 and 3 hold the width and
     * height differences between the real and the visible display. setControlsState uses them as
     * padding for the status layout.
     */
    int[] systemBarInsets;
    private String logText;
    /**
     * Position of the current video in playlistItems. playAdjacent moves it and playPopup passes
     * it on.
     */
    int playlistIndex;
    /**
     * Last playing state reported by the cast service. The cast play/pause button shows the icon
     * for the state that the toggle it then sends will produce.
     */
    private boolean castPlaying;

    private LinearLayout loadStatusLayout;
    private ProgressBar loadProgressBar;
    private TextView loadStatusText;

    /**
     * Sets defaults. With adChanceThreshold 4 and adChanceRange 6, an ad roll of nextInt(6) passes
     * for 0 to 3, that is 4 chances in 6. customVideoWidth -1 keeps the tablet landscape width at
     * 5/8.
     */
    public NicoidVideoFragment() {
        updateInterval = 1000;
        videoListTapType = 0;
        autoStartComment = true;
        systemBarInsets = new int[]{0, 0, 0, 0};
        logText = "";
        playlistIndex = 0;
        castPlaying = false;
        loadStatusLayout = null;
        loadProgressBar = null;
        loadStatusText = null;
        adTimingType = 0;
        stateShowing = 1;
        stateIdle = 0;
        stateHideAnimating = 2;
        adChanceThreshold = 4;
        adChanceRange = 6;
        adShowing = false;
        adShownCount = 0;
        controlsVisible = true;
        landscapeSidePanel = false;
        customVideoWidth = -1;
    }

    /**
     * Wires the surface, buttons, touch seeking and media-button handling, and starts the info
     * loader. startWithBundle calls it for local playback and for online, non-cast playback.
     */
    private void bindPlayer() {
        this.applyConfiguration(null);

        // Starts the loader only once: in state 0, when it is not cancelled and not already
        // running. Moving to state 1 blocks a second start, and a loader that releasePlayer
        // cancelled is never restarted here.
        if (playState == 0 && videoInfoLoader != null && !videoInfoLoader.cancelled && !videoInfoLoader.isAlive()) {
            playState = 1;
            videoInfoLoader.start();
        }

        // Keeps the player's display in step with the surface: it is attached again on every
        // change and detached when the surface goes away, so the player never keeps a destroyed
        // surface.
        this.surfaceHolder.addCallback(new SurfaceHolder.Callback2() {
            @Override
            public void surfaceRedrawNeeded(SurfaceHolder surfaceHolder) {
            }

            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                // A recreated surface restarts playback after a release or an error; a player
                // that still exists keeps playing. In state 0 nothing is started here.
                if (mediaPlayer == null && (lastErrorCode == -1 || playState != 0))
                    startPlayback();
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder,
                                       int format, int width, int height) {
                if (mediaPlayer != null) {
                    mediaPlayer.setDisplay(surfaceHolder);
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                if (mediaPlayer != null) {
                    mediaPlayer.setDisplay(null);
                }
            }
        });

        // Exceptions from the player during the toggle are printed and ignored, so a tap in a bad
        // player state does not crash the screen.
        this.playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    togglePlayPause();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Opens the previous playlist item. With no playlist, or when every entry is an ad, it
        // rewinds the current video to 0.
        this.prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!playAdjacent(false)) {
                    if (mediaPlayer != null)
                        mediaPlayer.seekTo(0);
                }
            }
        });
        // Opens the next playlist item. Without one, the press is handled like the end of the
        // video, which pauses or, with repeat on, starts over.
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!playAdjacent(true)) {
                    handlePlaybackEnd();
                }
            }
        });

        // A tap toggles the controls; a horizontal drag on the video seeks.
        this.videoLayout.setOnTouchListener(new View.OnTouchListener() {
            // Per-gesture state kept across touch events. maxDragRange and pixelsPerCm use 1.0 as
            // a "not computed yet" mark and are filled on the first ACTION_DOWN, then kept for
            // later gestures.
            private float downX = 0.0f;
            private float seekTarget = 0.0f;
            private float seekStartPosition = 0.0f;
            private float maxDragRange = 1.0f;
            private float pixelsPerCm = 1.0f;
            private boolean wasPlaying = false;
            private boolean isSeeking = false;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // When commentPanel.hasVideo is set, the touch is passed on; every other touch is
                // consumed.
                if (commentPanel.hasVideo) return false;
                try {
                    // Every press first records an interaction and toggles the controls, or starts
                    // playback when no player exists, before any seeking logic runs.
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        markUiInteraction(false);
                        onVideoTapped();
                    }
                    // Drag seeking works only after preparation (state 2) while a player and a
                    // comment panel exist. In other states the press is still consumed.
                    if (playState == 2 && mediaPlayer != null && commentPanel != null) {
                        switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            downX = motionEvent.getX();
                            if (mediaPlayer != null) {
                                wasPlaying = mediaPlayer.isPlaying();
                            }
                            // Longer side of the display in pixels, computed once. A display of
                            // 1080 by 1920 gives 1920.
                            if (maxDragRange == 1.0f) maxDragRange = displayHeight > displayWidth ? displayHeight : displayWidth;
                            // Pixels per centimetre from densityDpi divided by 2.54. For example,
                            // 254 dpi gives 100.
                            if (pixelsPerCm == 1.0f) pixelsPerCm = (float) (activity.getResources().getDisplayMetrics().densityDpi / 2.54);
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            // Horizontal drag converted to milliseconds: 10000 ms per centimetre,
                            // scaled by the longer side divided by the current width. At 100 px
                            // per cm, 60 px in a 1920-wide landscape view gives 6000 ms. In a
                            // 1080-wide portrait view, the factor of about 1.78 turns the same
                            // drag into about 10667 ms.
                            float dX = (motionEvent.getX() - downX) / pixelsPerCm * 10000 * (maxDragRange / displayWidth);
                            // Seeking starts only after more than 5000 ms of drag in either
                            // direction. downX is reset so that the offset counts from that point,
                            // the start position is stored, the controls are shown, the buttons
                            // are hidden and the player is paused.
                            if (!isSeeking && (dX > 5000 || dX < -5000)) {
                                downX = motionEvent.getX();
                                isSeeking = true;
                                isUserSeeking = true;
                                if (mediaPlayer != null) {
                                    seekStartPosition = mediaPlayer.getCurrentPosition();
                                }
                                if (!controlsVisible) setControlsState(5);
                                playPauseButton.setVisibility(View.INVISIBLE);
                                nextButton.setVisibility(View.INVISIBLE);
                                prevButton.setVisibility(View.INVISIBLE);
                                if (mediaPlayer != null) mediaPlayer.pause();
                            } else if (isSeeking) {
                                // The target is clamped to 0 through videoDuration. For example, a
                                // start at 10000 ms and a drag of -15000 ms gives 0.
                                seekTarget = dX + seekStartPosition;
                                if (seekTarget < 0) {
                                    seekTarget = 0;
                                } else if (videoDuration < seekTarget) {
                                    seekTarget = videoDuration;
                                }
                                // Builds the absolute time and the signed offset in brackets, for
                                // example "00:35" and "[+00:25]", for the panel's seek text.
                                StringBuilder sb = new StringBuilder();
                                sb.append(NicoidVideoFragment.formatTime((int) (seekTarget / 1000), false));
                                final String[] timeString = new String[2];
                                timeString[0] = sb.toString();
                                sb = new StringBuilder();
                                sb.append("[").append(NicoidVideoFragment.formatTime((int) (seekTarget / 1000) - (int) (seekStartPosition / 1000), true)).append("]");
                                timeString[1] = sb.toString();
                                commentPanel.player.setSeekTimeText(timeString);
                                // The bar follows the target only while the target is below the
                                // duration.
                                if (seekBar != null && videoDuration > seekTarget)
                                    seekBar.setProgress((int) seekTarget);
                            }
                            return true;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            // On release, playback resumes if it was playing, and a seek is made
                            // only when the whole-second values differ. A start at 10400 ms and a
                            // target of 10900 ms both fall in second 10, so no seek happens.
                            if (isSeeking && mediaPlayer != null) {
                                if (wasPlaying && mediaPlayer != null) mediaPlayer.start();
                                int target = (int) seekTarget;
                                if (((int) (seekTarget / 1000.0f)) - ((int) (seekStartPosition / 1000.0f)) != 0) {
                                    // A target of 0 or less seeks to the start of the video.
                                    if (target > 0) {
                                        if (mediaPlayer != null) mediaPlayer.seekTo(target);
                                    } else {
                                        if (videoDuration < target) {
                                            if (mediaPlayer != null) mediaPlayer.seekTo(videoDuration);
                                        } else {
                                            if (mediaPlayer != null) mediaPlayer.seekTo(0);
                                        }
                                    }
                                }
                                // Removes the seek text, brings the buttons back and, if the
                                // controls are visible, hides them at once with the idle count at
                                // 1.
                                commentPanel.player.hideSeekText();
                                playPauseButton.setVisibility(View.VISIBLE);
                                if (playlistItems != null) {
                                    nextButton.setVisibility(View.VISIBLE);
                                    prevButton.setVisibility(View.VISIBLE);
                                }
                                if (controlsVisible) {
                                    setControlsState(4);
                                    controlIdleCount = 1;
                                }
                                // Resets the gesture. seekStartPosition is overwritten when the
                                // next seek starts.
                                isSeeking = false;
                                isUserSeeking = false;
                                downX = 0.0f;
                                seekTarget = 0.0f;
                            }
                            break;
                        }
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        // On a phone this asks for the other orientation; on a tablet it switches the fullscreen
        // layout.
        this.fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleOrientation();
            }
        });

        // The icon follows the boolean that setPlaying returns: true shows commenton and false
        // shows commentoff.
        this.commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (commentPanel.setPlaying(false)) {
                    commentButton.setBackgroundResource(R.drawable.commenton);
                } else
                    commentButton.setBackgroundResource(R.drawable.commentoff);
            }
        });

        this.popupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playPopup();
            }
        });

        this.commentPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCommentPostDialog();
            }
        });

        this.infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFullscreen();
            }
        });

        // The repeat state is saved as "player_isloop", which onCreateView reads back. It is
        // applied to a live player at once, and onPrepared applies it to later players.
        this.repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                repeatEnabled = !repeatEnabled;
                prefsEditor.putBoolean("player_isloop", repeatEnabled);
                prefsEditor.commit();
                repeatButton.setBackgroundResource(repeatEnabled ? R.drawable.repeaton : R.drawable.repeatoff);
                if (mediaPlayer != null) {
                    mediaPlayer.setLooping(repeatEnabled);
                }
            }
        });

        // Registers the media-button receiver and sets its static controller, which acts on the
        // receiver's codes. pausePlayback clears both.
        this.audioManager.registerMediaButtonEventReceiver(new ComponentName(this.activity, NicoidMediaButtonReceiver.class));
        // Media-button codes: 2 starts, 3 pauses, 4 plays the next item, 5 goes back or restarts,
        // and 6 toggles. Each code is ignored when no player exists. Codes 2 and 6, when 6 finds
        // the player stopped, reach the shared start after the switch.
        this.mediaButtonListener = new CastMessageListener() {
            @Override
            public final void onMediaButton(final int state) {
                switch (state) {
                case 2:
                    if (mediaPlayer != null) {
                        break;
                    }
                    return;
                case 3:
                    if (mediaPlayer == null) {
                        return;
                    }
                    mediaPlayer.pause();
                    playPauseButton.setBackgroundResource(R.drawable.play);
                    return;
                case 4:
                    if (mediaPlayer == null) {
                        return;
                    }
                    playAdjacent(true);
                    return;
                case 5:
                    if (mediaPlayer == null) {
                        return;
                    }
                    // For example, at 3001 ms the video restarts at 0, while at 3000 ms or less playAdjacent is
                    // used.
                    if (mediaPlayer.getCurrentPosition() > 3000) {
                        mediaPlayer.seekTo(0);
                        return;
                    }
                    playAdjacent(false);
                    return;
                case 6:
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                            playPauseButton.setBackgroundResource(R.drawable.play);
                            return;
                        }
                        break;
                    }
                    return;
                default:
                    return;
                }
                mediaPlayer.start();
                playPauseButton.setBackgroundResource(R.drawable.pause);
                return;
            }
        };
        NicoidMediaButtonReceiver.controller = mediaButtonListener;
    }

    /**
     * Cast mode: starts the loader for the video info, lays out the screen, blacks out the video
     * area and points the controls at the cast service. No local player is created. The service
     * duration may still be 0, and later cast updates rebuild the controls.
     */
    private void startCastPlayback() {
        this.videoInfoLoader.start();
        this.applyConfiguration(null);
        this.videoContainer.setBackgroundColor(Color.BLACK);
        this.fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleOrientation();
            }
        });
        this.initCastControls(NicoidChormecastSenderService.mpDuration);
    }

    /**
     * Returns the cached mp4 path for videoId or null, and updates isCachedLocally as a side
     * effect. With skipCacheCheck it returns null and leaves the flag unchanged. While casting it
     * returns null even when the file exists.
     */
    private String getCachedFilePath() {
        String str = null;
        if (!this.skipCacheCheck) {
            File file = new File(VideoCache.getCacheDir(activity) + "/nicoid/" + "nicoid_cache/", videoId + ".mp4");
            if (file.exists() && !this.isCasting) {
                isCachedLocally = true;
                str = file.getPath();
            } else {
                isCachedLocally = false;
            }
        }
        return str;
    }

    /**
     * Acts only after a first preparation or an error (playState 2 or more) and while no local
     * server is running; the first start goes through onCookieReady instead. The first
     * getCachedFilePath call only refreshes isCachedLocally.
     */
    final void startPlayback() {
        if (this.playState >= 2 && this.cacheTask == null) {
            getCachedFilePath();
            this.playbackActive = true;
            // In state 4, the screen restarts from scratch: the activity finishes and reopens the
            // same video through its watch URL.
            if (this.playState == 4) {
                this.activity.finish();
                Uri intentUri = Uri.parse("http://www.nicovideo.jp/watch/" + this.videoId);
                Intent nicoidActivityIntent = new Intent(Intent.ACTION_VIEW, intentUri);
                nicoidActivityIntent.setClassName("com.ralnevex.nicoid", "com.ralnevex.nicoid.NicoidVideoActivity");
                this.activity.startActivity(nicoidActivityIntent);
            } else {
                // Hides the buttons and shows the spinner until finishPreparation or releasePlayer
                // restores them.
                this.playPauseButton.setVisibility(View.GONE);
                this.nextButton.setVisibility(View.GONE);
                this.prevButton.setVisibility(View.GONE);
                this.playPauseButton.setBackgroundResource(R.drawable.pause);
                this.videoProgressBar.setVisibility(View.VISIBLE);
                // This lookup picks the source. A cached file goes straight to startMediaPlayer;
                // otherwise a LocalVideoServer is started with this fragment as its
                // cacheController.
                if (this.getCachedFilePath() == null) {
                    this.cacheTask = new LocalVideoServer(this.activity, this.cookieStore, this.playInBackground);
                    this.cacheTask.cacheKey = this.videoId;
                    this.cacheTask.cacheArgs = this.videoInfoLoader.videoInfoStrings;
                    this.cacheTask.cacheController = this;
                    this.cacheTask.start();
                } else {
                    startMediaPlayer("");
                }
            }
        }
    }

    /**
     * Returns the size the layout is based on and fills systemBarInsets. The method used to
     * measure depends on useFullDisplaySize and the API level.
     */
    private Point getDisplaySize() {
        if (!useFullDisplaySize) {
            Rect rect = new Rect();
            this.rootView.getWindowVisibleDisplayFrame(rect);
            // The top inset is overwritten only when the visible frame reports a nonzero top.
            if (rect.top != 0) {
                systemBarInsets[1] = rect.top;
            }
        }
        Display defaultDisplay = this.activity.getWindowManager().getDefaultDisplay();
        Point realSize = new Point(0, 0);
        Point point;
        // With full display size, the older getWidth and getHeight values are returned and the
        // side and bottom insets are left as they were.
        if (useFullDisplaySize) {
            realSize.set(defaultDisplay.getWidth(), defaultDisplay.getHeight());
            point = realSize;
        } else {
            if (Build.VERSION.SDK_INT >= 24) {
                defaultDisplay.getRealSize(realSize);
                point = new Point();
                defaultDisplay.getSize(point);
                // For example, real 1080x2160 and visible 1080x2016 give insets of 0 and 144, and
                // the real size is returned. A visible 1080x1000 is under half of 2160, so the
                // insets are cleared, hasDisplayCutout is set and the visible size is returned.
                if (point.y >= realSize.y / 2 && point.x >= realSize.x / 2) {
                    hasDisplayCutout = false;
                    if (!useFullDisplaySize) {
                        systemBarInsets[2] = realSize.x - point.x;
                        systemBarInsets[3] = realSize.y - point.y;
                    }
                    point = realSize;
                } else {
                    systemBarInsets[1] = 0;
                    systemBarInsets[2] = 0;
                    systemBarInsets[3] = 0;
                    hasDisplayCutout = true;
                }
            } else if (Build.VERSION.SDK_INT >= 17) {
                // On API 17 to 23 the real size is always returned, with the differences from the
                // visible size stored as insets.
                defaultDisplay.getRealSize(realSize);
                Point visibleSize = new Point();
                defaultDisplay.getSize(visibleSize);
                if (!useFullDisplaySize) {
                    systemBarInsets[2] = realSize.x - visibleSize.x;
                    systemBarInsets[3] = realSize.y - visibleSize.y;
                }
                point = realSize;
            } else {
                if (Build.VERSION.SDK_INT >= 13) {
                    try {
                        // API 13 to 16 read the raw size through reflection. If that fails, realSize
                        // is still (0, 0), and that is returned as the display size.
                        Method rawWidthMethod = Display.class.getMethod("getRawWidth", new Class[0]);
                        Method rawHeightMethod = Display.class.getMethod("getRawHeight", new Class[0]);
                        int rawWidth = ((Integer) rawWidthMethod.invoke(defaultDisplay, new Object[0])).intValue();
                        int rawHeight = ((Integer) rawHeightMethod.invoke(defaultDisplay, new Object[0])).intValue();
                        Point visibleSize = new Point();
                        defaultDisplay.getSize(visibleSize);
                        if (!useFullDisplaySize) {
                            systemBarInsets[2] = rawWidth - visibleSize.x;
                            systemBarInsets[3] = rawHeight - visibleSize.y;
                        }
                        realSize.set(rawWidth, rawHeight);
                        return realSize;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Below API 13 the plain display size is used and the insets are not touched.
                    realSize.set(defaultDisplay.getWidth(), defaultDisplay.getHeight());
                }
                point = realSize;
            }
        }
        return point;
    }

    /**
     * Called from onStop and, when pausedByActivity is set, from onPause. Media buttons are
     * unregistered first, so they stop acting on this fragment even while playback continues with
     * the screen off.
     */
    private void pausePlayback() {
        this.audioManager.unregisterMediaButtonEventReceiver(new ComponentName(this.activity, NicoidMediaButtonReceiver.class));
        NicoidMediaButtonReceiver.controller = null;

        PowerManager powerManager = (PowerManager) this.activity.getSystemService(Context.POWER_SERVICE);
        boolean stopWhileSleeping = !this.playWhileSleeping;
        // Playback is released unless the screen is off and playing while asleep is enabled. In
        // that case only the comments pause, and onResume() undoes that.
        if (powerManager.isScreenOn() | stopWhileSleeping) {
            if (this.mediaPlayer != null) {
                // The position is kept so that finishPreparation can seek back to it after the
                // player is rebuilt.
                this.savedPosition = this.mediaPlayer.getCurrentPosition();
            }
            releasePlayer(true);
            // Makes onResume refresh the cast state the next time it runs.
            this.resumeOnScreenOn = true;
        } else {
            this.screenOffPaused = true;
            if (this.commentPanel != null && this.commentPanel.setPlaying(true)) {
                this.commentPanel.setPlaying(false);
                this.commentPausedOnSleep = true;
            }
        }
    }

    // Tap on the video: toggles the controls, or starts playback when no player exists yet
    private void onVideoTapped() {
        if (!this.isCasting) {
            if (this.mediaPlayer != null) {
                if (this.controlsVisible) {
                    setControlsState(4);
                } else {
                    setControlsState(2);
                }
            } else {
                setKeepScreenOn(true);
                startPlayback();
            }
        }
    }

    /**
     * Checks that the app is online, that the player, loader, panel and API exist, and that no
     * post is in progress. It then pauses playback, shows the comment and command form, and
     * resumes on dismiss only if it paused.
     */
    private void showCommentPostDialog() {
        if (!this.isOnline) {
            NicoidUtils.showErrorToast(this.activity.getString(R.string.playerOffline), this.activity);
        } else if (this.mediaPlayer != null && this.videoInfoLoader != null && this.commentPanel != null && this.nicoApi != null) {
            if (this.nicoApi.commentBusy) {
                NicoidUtils.showErrorToast(this.activity.getString(R.string.playerCommentPosting), this.activity);
            } else {
                this.isUserSeeking = true;
                // A one-element array so that the dismiss listener can read a value this method
                // set.
                final boolean[] resumeAfterDialog = {false};
                if (this.mediaPlayer.isPlaying()) {
                    this.mediaPlayer.pause();
                    this.playPauseButton.setBackgroundResource(R.drawable.play);
                    resumeAfterDialog[0] = true;
                }
                LinearLayout layout = new LinearLayout(this.activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                final EditText commentText = new EditText(this.activity);
                commentText.setHint(this.activity.getString(R.string.comment));
                commentText.setInputType(InputType.TYPE_CLASS_TEXT);
                commentText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                commentText.requestFocus();
                // The command field takes no keyboard focus; a touch opens the picker that
                // NicoidUtils supplies.
                final EditText commandText = new EditText(this.activity);
                commandText.setHint(this.activity.getString(R.string.command));
                commandText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                commandText.setText("");
                commandText.setFocusable(false);
                commandText.setOnTouchListener(NicoidUtils.createCommentPickerListener(this.activity));
                layout.addView(commentText);
                layout.addView(commandText);
                AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                builder.setPositiveButton(this.activity.getString(R.string.playremenuCommentPost),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String some = commentText.getText().toString();
                        final String mail = commandText.getText().toString();
                        // An empty comment shows a toast, and the dialog still closes because its
                        // positive button dismisses it.
                        if (some.length() == 0) {
                            NicoidUtils.showErrorToast(activity.getString(R.string.playremenuCommentPostNoInput), activity);
                        } else {
                            commentText.setText("");
                            NicoidVideoFragment.this.postComment(some, mail);
                        }
                    }
                });
                builder.setNegativeButton(this.activity.getString(R.string.close),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                layout.setBackgroundResource(R.color.theme_dialog_background);
                builder.setView(layout);
                AlertDialog dialog = builder.create();
                // Tapping outside does not close this dialog.
                dialog.setCanceledOnTouchOutside(false);
                // Clears the dim-behind flag so the video stays undimmed behind the dialog.
                dialog.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Ends the freeze on progress updates that this method set before opening
                        // the dialog.
                        NicoidVideoFragment.this.isUserSeeking = false;
                        if (resumeAfterDialog[0] && NicoidVideoFragment.this.mediaPlayer != null) {
                            NicoidVideoFragment.this.mediaPlayer.start();
                            NicoidVideoFragment.this.playPauseButton.setBackgroundResource(R.drawable.pause);
                        }
                    }
                });
                dialog.show();
            }
        } else {
            NicoidUtils.showErrorToast(this.activity.getString(R.string.playerVideoNotReady), this.activity);
        }
    }

    /**
     * Turns seconds into "mm:ss". Minutes are not wrapped into hours, so 3725 gives "62:05". With
     * showSign, -75 gives "-01:15" and 0 gives "+00:00".
     */
    static CharSequence formatTime(int i, boolean showSign) {
        String signChar = "";
        if (showSign) {
            if (i < 0) {
                signChar = "-";
                i = Math.abs(i);
            } else {
                signChar = "+";
            }
        }
        return String.format("%s%2$02d:%3$02d", signChar, Integer.valueOf(i / 60), Integer.valueOf(i % 60));
    }

    /**
     * Cast commands differ by the "type" extra: 0 start, 1 play/pause, 3 seek with "posi", 4
     * comment toggle, 5 next, 6 previous, 7 volume up and 8 volume down. All of them except
     * sendCastVolume require isCastingThisVideo.
     */
    private void sendCastPlayPause() {
        if (this.isCastingThisVideo) {
            Intent intent = new Intent(this.activity, NicoidChormecastSenderService.class);
            intent.putExtra("url", this.videoId);
            intent.putExtra("type", 1);
            this.activity.startService(intent);
        }
    }

    /**
     * Sends the type 4 comment toggle, only while this video is the one being cast.
     */
    private void sendCastCommentToggle() {
        if (this.isCastingThisVideo) {
            Intent intent = new Intent(this.activity, NicoidChormecastSenderService.class);
            intent.putExtra("url", this.videoId);
            intent.putExtra("type", 4);
            this.activity.startService(intent);
        }
    }

    /**
     * Finishes bringing up a prepared player. It may show the start ad, sets up the seek bar,
     * starts the progress timer, restores the buttons, seeks to the saved position and enters
     * state 2. It runs directly from onPrepared or later from onPlaybackStart.
     */
    private void finishPreparation() {
        // The start ad needs ads enabled, timing type 1, no cutout, no screen-off pause, a loaded
        // interstitial and a roll of 0 to 3 out of 6. togglePlayPause pauses playback under the
        // ad, and onAdClosed toggles it back.
        if (!this.adsDisabled && this.adTimingType == 1 && !this.hasDisplayCutout && !this.screenOffPaused && this.interstitialAd.isLoaded()
                && new Random().nextInt(this.adChanceRange) <= this.adChanceThreshold - 1) {
            this.adShowing = true;
            this.interstitialAd.show();
            this.togglePlayPause();
        }
        // An idle count of 2 and an interaction dated one second back let the first tick hide the
        // controls and the bars right after start, if playback is running.
        this.controlIdleCount = 2;
        this.lastInteraction = (int) System.currentTimeMillis() - 1000;
        try {
            this.videoDuration = this.mediaPlayer.getDuration();
            this.seekBar.setMax(this.videoDuration);
            ((TextView) this.rootView.findViewById(R.id.duration)).setText(formatTime(this.videoDuration / 1000, false));
            // A cached file shows the whole bar as buffered. Otherwise the timer fills the
            // secondary progress from the local server.
            if (this.isCachedLocally) {
                this.seekBar.setSecondaryProgress(this.videoDuration);
            } else {
                this.seekBar.setSecondaryProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Only user moves update the text; the actual seek waits until the finger is
                    // lifted.
                    if (fromUser) {
                        NicoidVideoFragment.this.controlIdleCount = 0;
                        NicoidVideoFragment.this.positionText.setText(formatTime(progress / 1000, false));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                    NicoidVideoFragment.this.isUserSeeking = true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                    NicoidVideoFragment.this.isUserSeeking = false;
                    if (NicoidVideoFragment.this.mediaPlayer != null) {
                        // The spinner stays until onSeekComplete hides it.
                        NicoidVideoFragment.this.videoProgressBar.setVisibility(View.VISIBLE);
                        NicoidVideoFragment.this.mediaPlayer.seekTo(bar.getProgress());
                    }
                }
            });
            this.popupButton.setVisibility(View.VISIBLE);
            this.repeatButton.setVisibility(View.VISIBLE);
            // A daemon timer ticks every 1000 ms. It reads the position on the timer thread and
            // posts the UI updates to the main handler, skipping both while isUserSeeking is set,
            // which happens during a drag or while the comment dialog is open.
            this.progressTimer = new Timer(true);
            this.progressTimer.schedule(new TimerTask() {
                // Position read on the timer thread; -1 tells the posted update to leave the
                // position display alone.
                int currentPosition = -1;

                @Override
                public void run() {
                    final NicoPlayer player = NicoidVideoFragment.this.mediaPlayer;
                    if (player != null && !NicoidVideoFragment.this.isUserSeeking) {
                        if (NicoidVideoFragment.this.controlsVisible) {
                            // The position is read only while the controls are visible, so hidden
                            // controls cost no player calls.
                            this.currentPosition = player.getCurrentPosition();
                        } else {
                            this.currentPosition = -1;
                        }
                        NicoidVideoFragment.this.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    int nowTimer = (int) System.currentTimeMillis();
                                    final int idleTiming = nowTimer - NicoidVideoFragment.this.lastInteraction;
                                    NicoidVideoFragment.this.controlIdleCount++;
                                    if (NicoidVideoFragment.this.cacheTask != null) {
                                        // Maps the share of bytes written to milliseconds. A
                                        // 300000 ms video with a quarter of its bytes written
                                        // shows 75000 ms buffered.
                                        int cachemsec = (int) (NicoidVideoFragment.this.videoDuration * NicoidVideoFragment.this.cacheTask.getWrittenBytes() / NicoidVideoFragment.this.cacheTask.getTotalBytes());
                                        NicoidVideoFragment.this.seekBar.setSecondaryProgress(cachemsec);
                                    }
                                    if (currentPosition != -1) {
                                        NicoidVideoFragment.this.positionText.setText(formatTime(currentPosition / 1000, false));
                                        NicoidVideoFragment.this.seekBar.setProgress(currentPosition);
                                        // Fades the controls out once the count passes 2. After
                                        // setControlsState(2) resets it to 0, ticks raise it to 1,
                                        // 2 and 3, so they hide on the third tick, about three
                                        // seconds later.
                                        if (NicoidVideoFragment.this.controlIdleCount > 2 && player.isPlaying())
                                            NicoidVideoFragment.this.setControlsState(1);
                                    }
                                    // Hiding the system bars requires more than 2 idle ticks, over 1000 ms
                                    // since the last interaction, and no display cutout.
                                    if (NicoidVideoFragment.this.controlIdleCount > 2 && (player.isPlaying() || !NicoidVideoFragment.this.controlsVisible)
                                            && idleTiming > 1000 && !NicoidVideoFragment.this.hasDisplayCutout) {
                                        NicoidVideoFragment.this.applySystemUi(false);
                                    }
                                } catch (Exception e) {
                                }
                            }
                        });
                    }
                }
            }, 0L, 1000L);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.videoProgressBar.setVisibility(View.GONE);
        this.playPauseButton.setVisibility(View.VISIBLE);
        // Next and previous buttons appear only with a playlist.
        if (this.playlistItems != null) {
            this.nextButton.setVisibility(View.VISIBLE);
            this.prevButton.setVisibility(View.VISIBLE);
        }
        ((TextView) this.rootView.findViewById(R.id.logtext)).setVisibility(View.GONE);
        // Resumes at the position kept across a release or taken over from the popup.
        if (this.mediaPlayer != null && this.savedPosition > 0) {
            this.mediaPlayer.seekTo(this.savedPosition);
        }
        this.playState = 2;
    }

    /**
     * Called at the end of the video, on next without a playlist, when the ad notice is dismissed
     * early and when an end ad closes. Without repeat it pauses, shows the controls and lets the
     * screen turn off; with repeat it restarts from 0.
     */
    private void handlePlaybackEnd() {
        if (!this.repeatEnabled) {
            this.playPauseButton.setBackgroundResource(R.drawable.play);
            setKeepScreenOn(false);
            setControlsState(2);
            if (this.mediaPlayer != null) {
                this.mediaPlayer.pause();
            }
        } else if (this.mediaPlayer != null) {
            this.mediaPlayer.seekTo(0);
            this.mediaPlayer.start();
        }
    }

    /**
     * Creates a new NicoPlayer on a cached file or a loopback URL, starts async preparation and
     * attaches listeners for size, completion, seeks, info, errors and preparation. Failures while
     * setting up are printed and leave mediaPlayer as it is.
     */
    private void startMediaPlayer(String url) {
        try {
            this.mediaPlayer = new NicoPlayer();
            String cachedPath = getCachedFilePath();
            if (cachedPath == null) {
                String path = url == null || url.length() <= 4 ? "http://a" : url;
                this.mediaPlayer.setDataSource("http://127.0.0.1:52862/" + path);
            } else {
                this.mediaPlayer.setDataSource(cachedPath);
            }
            this.mediaPlayer.setDisplay(this.surfaceHolder);
            this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            this.mediaPlayer.prepareAsync();
            // Re-lays out only when the reported size differs from the stored one.
            this.mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public final void onVideoSizeChanged(MediaPlayer player, int width, int height) {
                    if (NicoidVideoFragment.this.videoHeight != height || NicoidVideoFragment.this.videoWidth != width) {
                        NicoidVideoFragment.this.videoHeight = height;
                        NicoidVideoFragment.this.videoWidth = width;
                        NicoidVideoFragment.this.applyConfiguration(null);
                    }
                }
            });
            this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                // The roll is drawn once when the listener is created, so every completion of this
                // player uses the same result.
                Random random = new Random();
                int adRoll = random.nextInt(NicoidVideoFragment.this.adChanceRange);

                @Override
                public final void onCompletion(MediaPlayer player) {
                    try {
                        // The next playlist item comes first. If one was opened, this activity is
                        // finishing and nothing else runs.
                        if (!NicoidVideoFragment.this.playAdjacent(true)) {
                            // The end ad needs ads enabled, timing type 0, a passing roll and a
                            // video longer than 60000 ms. With repeat on, only while fewer than 3
                            // ads have been shown; without repeat there is no count limit.
                            if (!NicoidVideoFragment.this.adsDisabled && NicoidVideoFragment.this.adTimingType == 0
                                    && adRoll <= NicoidVideoFragment.this.adChanceThreshold - 1
                                    && NicoidVideoFragment.this.videoDuration > 60000) {
                                boolean repeatAdAllowed = NicoidVideoFragment.this.repeatEnabled
                                        && NicoidVideoFragment.this.adShownCount < 3;
                                if ((!NicoidVideoFragment.this.repeatEnabled | repeatAdAllowed)
                                        && NicoidVideoFragment.this.interstitialAd.isLoaded()
                                        && !NicoidVideoFragment.this.hasDisplayCutout
                                        && !NicoidVideoFragment.this.screenOffPaused) {
                                    // Shows a notice and opens the ad after 500 ms. If the notice
                                    // is dismissed before the ad starts, the pending ad is dropped
                                    // and the end of playback is handled at once. If the ad
                                    // started, onAdClosed handles the end instead.
                                    final Handler adHandler = new Handler();
                                    NicoidVideoFragment.this.adShownCount++;
                                    AlertDialog.Builder builder = new AlertDialog.Builder(NicoidVideoFragment.this.activity);
                                    builder.setMessage("\u5e83\u544a\u3092\u8aad\u307f\u8fbc\u3093\u3067\u3044\u307e\u3059\u2026");
                                    final AlertDialog dialog = builder.create();
                                    dialog.setCanceledOnTouchOutside(true);
                                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public final void onDismiss(DialogInterface dialogInterface) {
                                            if (!NicoidVideoFragment.this.adShowing) {
                                                adHandler.removeCallbacksAndMessages(null);
                                                NicoidVideoFragment.this.handlePlaybackEnd();
                                            }
                                        }
                                    });
                                    dialog.show();
                                    adHandler.postDelayed(new Runnable() {
                                        @Override
                                        public final void run() {
                                            NicoidVideoFragment.this.adShowing = true;
                                            NicoidVideoFragment.this.interstitialAd.show();
                                            if (dialog.isShowing()) {
                                                dialog.dismiss();
                                            }
                                        }
                                    }, 500L);
                                    // Returns so that the end of playback waits for the ad path.
                                    return;
                                }
                            }
                            NicoidVideoFragment.this.handlePlaybackEnd();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            this.mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public final void onSeekComplete(MediaPlayer player) {
                    try {
                        // Lifts the seek lock set during buffering and hides the spinner once a
                        // seek lands.
                        if (NicoidVideoFragment.this.mediaPlayer != null) {
                            NicoidVideoFragment.this.mediaPlayer.setSeekLocked(false);
                        }
                        NicoidVideoFragment.this.videoProgressBar.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            this.mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public final boolean onInfo(MediaPlayer player, int what, int extra) {
                    try {
                        NicoidLogger.append("\u30e1\u30c7\u30a3\u30a2\u30d7\u30ec\u30a4\u30e4\u30fcINFO:" + what + " / " + extra);
                        // Every info code other than buffering start, including buffering end,
                        // clears the buffering state and hides the spinner.
                        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                            // Locks seeking on the player while it buffers.
                            if (NicoidVideoFragment.this.mediaPlayer != null) {
                                NicoidVideoFragment.this.mediaPlayer.setSeekLocked(true);
                            }
                            NicoidVideoFragment.this.videoProgressBar.setVisibility(View.VISIBLE);
                        } else {
                            if (NicoidVideoFragment.this.mediaPlayer != null) {
                                NicoidVideoFragment.this.mediaPlayer.setSeekLocked(false);
                            }
                            NicoidVideoFragment.this.videoProgressBar.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            });
            this.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public final boolean onError(MediaPlayer player, int what, int extra) {
                    try {
                        NicoidLogger.append("\u30e1\u30c7\u30a3\u30a2\u30d7\u30ec\u30a4\u30e4\u30fcERROR:" + what + " / " + extra);
                        ((TextView) NicoidVideoFragment.this.rootView.findViewById(R.id.logtext)).setVisibility(View.VISIBLE);
                        ((TextView) NicoidVideoFragment.this.rootView.findViewById(R.id.logtext)).setTextColor(Color.RED);
                        // Every error moves to state 3, shows a red message, releases the player
                        // while keeping the comments and records the extra code.
                        NicoidVideoFragment.this.playState = 3;
                        String message;
                        // A second MEDIA_ERROR_IO in a row adds the lost-cookie hint and sets
                        // playState 4. The next startPlayback then restarts the whole activity
                        // instead of retrying.
                        if (extra == MediaPlayer.MEDIA_ERROR_IO) {
                            message = NicoidVideoFragment.this.activity.getString(R.string.playerNotGetVideo);
                            if (NicoidVideoFragment.this.lastErrorCode == MediaPlayer.MEDIA_ERROR_IO) {
                                message = message
                                        + NicoidVideoFragment.this.activity.getString(R.string.playerNotGetVideoLostCookie);
                                NicoidVideoFragment.this.playState = 4;
                            }
                        } else {
                            // For errors other than an IO extra, a what value of -38 picks the
                            // retry message and every other value picks the general one.
                            message = what == -38
                                    ? NicoidVideoFragment.this.activity.getString(R.string.playerErrorRetry)
                                    : NicoidVideoFragment.this.activity.getString(R.string.playerError);
                        }
                        ((TextView) NicoidVideoFragment.this.rootView.findViewById(R.id.logtext)).setText(message);
                        // Because the state is now 3 or 4, the next tap or new surface passes
                        // startPlayback's state check and retries or restarts.
                        NicoidVideoFragment.this.releasePlayer(true);
                        NicoidVideoFragment.this.lastErrorCode = extra;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            });
            this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public final void onPrepared(MediaPlayer player) {
                    ((NicoPlayer) player).prepared = true;
                    NicoidVideoFragment.this.videoHeight = ((NicoPlayer) player).getVideoHeight();
                    NicoidVideoFragment.this.videoWidth = ((NicoPlayer) player).getVideoWidth();
                    if (NicoidVideoFragment.this.repeatEnabled) {
                        NicoidVideoFragment.this.repeatButton.setBackgroundResource(R.drawable.repeaton);
                        ((NicoPlayer) player).setLooping(true);
                    } else {
                        NicoidVideoFragment.this.repeatButton.setBackgroundResource(R.drawable.repeatoff);
                        ((NicoPlayer) player).setLooping(false);
                    }
                    // When load returns false, preparation finishes at once. Otherwise
                    // finishPreparation runs only if onPlaybackStart is called.
                    if (!NicoidVideoFragment.this.commentPanel.load((NicoPlayer) player, NicoidVideoFragment.this.autoStartComment)) {
                        NicoidVideoFragment.this.finishPreparation();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendCastSeek(int position) {
        if (this.isCastingThisVideo) {
            Intent intent = new Intent(this.activity, NicoidChormecastSenderService.class);
            intent.putExtra("url", this.videoId);
            intent.putExtra("posi", position);
            intent.putExtra("type", 3);
            this.activity.startService(intent);
        }
    }

    /**
     * Tablet layout: shows the info area beside the video in landscape or below it in portrait,
     * and updates the info page so its own title row hides when it sits beside the video.
     */
    private void configureSideLayout(boolean showLandscapeLayout) {
        sideLayoutOn = showLandscapeLayout;
        RelativeLayout.LayoutParams infoLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (this.pagerAdapter != null && this.pagerAdapter.videoInfoFragment != null) {
            (this.pagerAdapter.pages.get(this.pagerAdapter.infoPageIndex)).args.putBoolean("isSide", showLandscapeLayout);
            NicoidVideoInfoFragment videoInfoFragment = this.pagerAdapter.videoInfoFragment;
            videoInfoFragment.isSide = showLandscapeLayout;
            videoInfoFragment.infoView = this.rootView;
            if (videoInfoFragment.titleLayout != null) {
                if (videoInfoFragment.isSide) {
                    videoInfoFragment.titleLayout.setVisibility(View.GONE);
                    videoInfoFragment.fillInfoView(videoInfoFragment.infoView);
                } else {
                    videoInfoFragment.titleLayout.setVisibility(View.VISIBLE);
                }
            }
        }
        if (showLandscapeLayout) {
            infoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            infoLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.videoLayout);
            this.tabInfoLayout.setVisibility(View.VISIBLE);
            // A banner load deferred by onConfigurationChanged is made once the side layout
            // appears.
            if (this.adLoadPending && this.bannerAd != null) {
                this.adLoadPending = false;
                this.bannerAd.loadAd(new AdRequest.Builder().build());
            }
        } else {
            infoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            infoLayoutParams.addRule(RelativeLayout.BELOW, R.id.videoLayout);
            this.tabInfoLayout.setVisibility(View.GONE);
        }
        this.infoLayout.setLayoutParams(infoLayoutParams);
    }

    boolean playAdjacent(boolean nextItem) {
        // Steps past ad entries and wraps at both ends. With five items, next from index 4 goes to
        // 0 and previous from 0 goes to 4. Returns false at once when there is no playlist, and
        // after one round when every entry is an ad.
        int tries = 0;
        // The try count stops the loop after one pass over the list even when every entry is an
        // ad.
        while (this.hasPlaylist && tries++ < this.playlistItems.size()) {
            ArrayList<VideoItem> arrayList = this.playlistItems;
            int adjacentIndex = nextItem ? this.playlistIndex + 1 : this.playlistIndex - 1;
            if (nextItem) {
                if (adjacentIndex >= arrayList.size()) {
                    adjacentIndex = 0;
                }
            } else if (adjacentIndex < 0) {
                adjacentIndex = arrayList.size() - 1;
            }

            VideoItem videoItem = arrayList.get(adjacentIndex);
            // On an ad entry, the index moves onto it so that the next pass steps beyond it.
            if (videoItem.isAd) {
                this.playlistIndex = adjacentIndex;
            } else {
                // Opens the item in a new activity that carries the orientation, fullscreen and
                // playlist extras, then finishes this one with no transition animation.
                Uri adjacentUri = Uri.parse(videoItem.getValue("videourl").toString());
                Intent adjacentIntent = new Intent(Intent.ACTION_VIEW, adjacentUri);
                adjacentIntent.setClassName("com.ralnevex.nicoid", "com.ralnevex.nicoid.NicoidVideoActivity");
                adjacentIntent.putExtra("intentselect", true);
                adjacentIntent.putExtra("isLandscape", this.landscapeRequested);
                adjacentIntent.putExtra("isFullScreen", this.isFullscreen);

                NicoidUtils.putPlaylistExtras(adjacentIntent, arrayList, adjacentIndex, false);

                this.activity.startActivity(adjacentIntent);
                this.activity.overridePendingTransition(0, 0);

                this.activity.finish();
                boolean success = true;
                return success;
            }
        }
        boolean success = false;
        return success;
    }

    /**
     * Switches the controls to remote commands for the cast service. It can run several times, on
     * duration and position updates, and each run replaces the listeners and resets the bar's
     * maximum.
     */
    private void initCastControls(int duration) {
        this.videoProgressBar.setVisibility(View.GONE);
        this.playPauseButton.setVisibility(View.VISIBLE);
        if (this.playlistItems != null) {
            this.nextButton.setVisibility(View.VISIBLE);
            this.prevButton.setVisibility(View.VISIBLE);
        }
        this.playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The icon shows the state after the toggle, judged from the last reported
                // castPlaying.
                if (NicoidVideoFragment.this.castPlaying) {
                    NicoidVideoFragment.this.playPauseButton.setBackgroundResource(R.drawable.play);
                } else {
                    NicoidVideoFragment.this.playPauseButton.setBackgroundResource(R.drawable.pause);
                }
                NicoidVideoFragment.this.sendCastPlayPause();
            }
        });
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                NicoidVideoFragment.this.sendCastSkip(true);
            }
        });
        this.prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                NicoidVideoFragment.this.sendCastSkip(false);
            }
        });
        this.commentButton.setOnClickListener(new View.OnClickListener() {
            // Local toggle state that starts at shown. It is kept apart from the service's
            // commentEnabled, which onPositionUpdated shows.
            boolean commentShown = true;

            @Override
            public final void onClick(View view) {
                if (NicoidVideoFragment.this.isCastingThisVideo) {
                    if (commentShown) {
                        NicoidVideoFragment.this.commentButton.setBackgroundResource(R.drawable.commentoff);
                        commentShown = false;
                    } else {
                        NicoidVideoFragment.this.commentButton.setBackgroundResource(R.drawable.commenton);
                        commentShown = true;
                    }
                    NicoidVideoFragment.this.sendCastCommentToggle();
                }
            }
        });
        this.videoDuration = duration;
        this.seekBar.setMax(this.videoDuration);
        ((TextView) this.rootView.findViewById(R.id.duration)).setText(formatTime(this.videoDuration / 1000, false));
        this.infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                NicoidVideoFragment.this.toggleFullscreen();
            }
        });
        // The whole bar is marked buffered because the cast device does the streaming.
        this.seekBar.setSecondaryProgress(this.videoDuration);
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Last progress chosen by the user, which is sent on release. A release with no change
            // sends the value kept from before, 0 at first.
            int seekPosition = 0;

            @Override
            public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser) {
                    seekPosition = progress;
                    NicoidVideoFragment.this.isUserSeeking = true;
                }
                // Updated for every change, including the setProgress calls that come from cast
                // position updates.
                NicoidVideoFragment.this.positionText.setText(formatTime(progress / 1000, false));
            }

            @Override
            public final void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar bar) {
                NicoidVideoFragment.this.sendCastSeek(seekPosition);
                NicoidVideoFragment.this.isUserSeeking = false;
            }
        });
    }

    /**
     * Stamps the interaction time. persistent=true sets uiHideLocked, which stops showing the
     * controls from bringing the system bars back and switches the status layout to inset padding.
     */
    void markUiInteraction(boolean persistent) {
        this.uiHideLocked = persistent;
        this.lastInteraction = (int) System.currentTimeMillis();
    }

    /**
     * Control states: 1 fades out over 300 ms, 2 fades in and refreshes the position, 4 hides at
     * once, 5 shows at once without a fade, and 3 only clears the running animation.
     */
    void setControlsState(int state) {
        // Clears any running fade first so that an older animation cannot undo the new state.
        this.statusLayout.clearAnimation();
        if (state == 1) {
            this.controlsVisible = false;
            this.playPauseButton.setVisibility(View.VISIBLE);
            if (this.playlistItems != null) {
                this.nextButton.setVisibility(View.VISIBLE);
                this.prevButton.setVisibility(View.VISIBLE);
            }
            AlphaAnimation animation = new AlphaAnimation(1.0F, 0.0F);
            animation.setDuration(300L);
            animation.setInterpolator(new AccelerateInterpolator());
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public final void onAnimationEnd(Animation animation) {
                    // In the error states (3 or higher), the layout stays visible after the fade.
                    if (NicoidVideoFragment.this.playState < 3) {
                        NicoidVideoFragment.this.statusLayout.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public final void onAnimationRepeat(Animation animation) {
                }

                @Override
                public final void onAnimationStart(Animation animation) {
                }
            });
            // The layout is made visible before the fade so the animation has something to fade
            // from.
            this.statusLayout.setVisibility(View.VISIBLE);
            this.statusLayout.setAnimation(animation);
            // Raises the count to at least 2 so that the next tick can hide the system bars.
            if (this.controlIdleCount < 2) {
                this.controlIdleCount = 2;
            }
        } else if (state == 2) {
            this.controlsVisible = true;
            // Brings the system bars back in fullscreen unless they are locked.
            if (this.supportsImmersiveUi && this.isFullscreen && !this.uiHideLocked) {
                applySystemUi(true);
            }
            // When locked in fullscreen with a side or bottom inset, the controls are padded clear
            // of the bars, with no top padding if the status bar is set to hide.
            if (this.supportsImmersiveUi && this.isFullscreen && this.uiHideLocked
                    && (this.systemBarInsets[2] != 0 || this.systemBarInsets[3] != 0)) {
                this.statusLayout.setPadding(0, this.hideStatusBar ? 0 : this.systemBarInsets[1],
                        this.systemBarInsets[2], this.systemBarInsets[3]);
            } else {
                this.statusLayout.setPadding(0, 0, 0, 0);
            }
            this.playPauseButton.setVisibility(View.VISIBLE);
            this.statusLayout.setVisibility(View.VISIBLE);
            // Uses the player's position, or the saved one when there is no player.
            int currentPosition;
            if (this.mediaPlayer != null) {
                currentPosition = this.mediaPlayer.getCurrentPosition();
            } else {
                currentPosition = this.savedPosition;
            }
            this.positionText.setText(formatTime(currentPosition / 1000, false));
            this.seekBar.setProgress(currentPosition);
            AlphaAnimation animation = new AlphaAnimation(0.0F, 1.0F);
            animation.setDuration(300L);
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            this.statusLayout.setAnimation(animation);
            // A count of 0 restarts the three-tick countdown to hiding.
            this.controlIdleCount = 0;
        } else if (state != 3) {
            if (state == 4) {
                this.controlsVisible = false;
                this.playPauseButton.setVisibility(View.VISIBLE);
                if (this.playlistItems != null) {
                    this.nextButton.setVisibility(View.VISIBLE);
                    this.prevButton.setVisibility(View.VISIBLE);
                }
                // Hides without animation, but keeps the play button and, with a playlist, the
                // skip buttons.
                this.statusLayout.setVisibility(View.INVISIBLE);
                if (this.controlIdleCount < 2) {
                    this.controlIdleCount = 2;
                }
            } else if (state == 5) {
                // Same as state 2 without the fade and without changing the play button.
                this.controlsVisible = true;
                if (this.supportsImmersiveUi && this.isFullscreen && !this.uiHideLocked) {
                    applySystemUi(true);
                }
                if (this.supportsImmersiveUi && this.isFullscreen && this.uiHideLocked
                        && (this.systemBarInsets[2] != 0 || this.systemBarInsets[3] != 0)) {
                    this.statusLayout.setPadding(0, this.hideStatusBar ? 0 : this.systemBarInsets[1],
                            this.systemBarInsets[2], this.systemBarInsets[3]);
                } else {
                    this.statusLayout.setPadding(0, 0, 0, 0);
                }
                int currentPosition;
                if (this.mediaPlayer != null) {
                    currentPosition = this.mediaPlayer.getCurrentPosition();
                } else {
                    currentPosition = this.savedPosition;
                }
                this.positionText.setText(formatTime(currentPosition / 1000, false));
                this.seekBar.setProgress(currentPosition);
                this.statusLayout.setVisibility(View.VISIBLE);
                this.controlIdleCount = 0;
            }
        }
    }

    /**
     * Shows or hides the system bars through the video layout's visibility flags. It does nothing
     * without immersive support.
     */
    private void applySystemUi(boolean visible) {
        int immersiveFlags = 1798;
        if (this.supportsImmersiveUi) {
            if (visible) {
                // Showing also locks the UI, so the timer's idle logic treats the bars as shown on
                // purpose.
                markUiInteraction(true);
                if (!this.useFullDisplaySize && this.isFullscreen) {
                    this.videoLayout.setSystemUiVisibility(768);
                } else {
                    this.videoLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                }
            } else {
                int systemUiVisibility = this.rootView.getSystemUiVisibility();
                // Hiding works only in fullscreen and only when the current flags differ from the
                // target: 1798 on phones, and on tablets 1285 with full display size or 1798
                // otherwise.
                if (!this.isTablet && this.isFullscreen && systemUiVisibility != 1798) {
                    markUiInteraction(false);
                    this.videoLayout.setSystemUiVisibility(1798);
                } else if (this.isTablet && this.isFullscreen && systemUiVisibility != 1285) {
                    int flags = this.useFullDisplaySize ? 1285 : immersiveFlags;
                    markUiInteraction(false);
                    this.videoLayout.setSystemUiVisibility(flags);
                }
            }
        }
    }

    /**
     * Runs once, while nicoApi is null, on the main thread. It picks offline cached playback, an
     * offline error message, or online setup followed by cast or local playback.
     */
    private void startWithBundle(final Bundle bundle) {
        if (this.nicoApi == null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Offline with a cached file: playback binds with streamUrl set to a fixed
                    // local value.
                    if (!NicoidVideoFragment.this.isOnline && NicoidVideoFragment.this.isCachedLocally) {
                        NicoidVideoFragment.this.streamUrl = "http://local";
                        NicoidVideoFragment.this.bindPlayer();
                    } else if (!NicoidVideoFragment.this.isOnline) {
                        // Offline without a cache: only the layout and an error text are shown,
                        // and no player is bound.
                        NicoidVideoFragment.this.applyConfiguration(null);
                        NicoidVideoFragment.this.hideProgress();
                        ((TextView) NicoidVideoFragment.this.rootView.findViewById(R.id.titlebartext)).setVisibility(View.GONE);
                        ((TextView) NicoidVideoFragment.this.rootView.findViewById(R.id.logtext)).setText(NicoidVideoFragment.this.activity.getString(R.string.playerNotConnected));
                    } else {
                        NicoidVideoFragment.this.nicoApi = new VideoActions(NicoidVideoFragment.this.activity);
                        NicoidVideoFragment.this.nicoApi.listener = NicoidVideoFragment.this;
                        // Preloads the info from the bundle only when info-on-start is set and a
                        // cookie string is present.
                        if (NicoidVideoFragment.this.showInfoOnStart) {
                            String string = bundle.getString("cookie");
                            if (string != null)
                                NicoidVideoFragment.this.videoInfoLoader.preload(bundle, string);
                        }
                        if (NicoidVideoFragment.this.isCasting) {
                            NicoidVideoFragment.this.startCastPlayback();
                        } else {
                            NicoidVideoFragment.this.bindPlayer();
                        }
                    }
                }
            });
        }
    }

    /**
     * Sends type 5 for next or 6 for previous to the cast service, only while this video is cast.
     */
    private void sendCastSkip(boolean next) {
        if (this.isCastingThisVideo) {
            Intent intent = new Intent(this.activity, NicoidChormecastSenderService.class);
            intent.putExtra("url", this.videoId);
            intent.putExtra("type", next ? 5 : 6);
            this.activity.startService(intent);
        }
    }

    /**
     * Tears down playback. skipCommentStop=true is a pause that keeps the comment panel and the
     * loader object; false is a full teardown. Both cancel the timer, stop the local server,
     * release the player and reset the controls on the main thread.
     */
    private void releasePlayer(boolean skipCommentStop) {
        try {
            // Runs only while playbackActive is set, so a repeated call does nothing until
            // startPlayback sets it again.
            if (this.playbackActive) {
                this.playbackActive = false;
                if (this.progressTimer != null) {
                    this.progressTimer.cancel();
                    this.progressTimer = null;
                }
                if (this.cacheTask != null) {
                    this.cacheTask.stopServer();
                    this.cacheTask = null;
                }
                // A full teardown destroys the comment WebView and clears the panel; a pause only
                // stops the panel.
                if (!skipCommentStop) {
                    if (this.resourceHolder != null) {
                        this.resourceHolder.webView.destroy();
                    }
                    if (this.commentPanel != null) {
                        this.commentPanel.clear();
                        this.commentPanel = null;
                    }
                } else if (this.commentPanel != null) {
                    this.commentPanel.stop();
                }
                // The loader is always marked cancelled so that bindPlayer never starts it again.
                // Only a full teardown drops the reference.
                if (this.videoInfoLoader != null) {
                    this.videoInfoLoader.cancelled = true;
                    if (!skipCommentStop) {
                        this.videoInfoLoader = null;
                    }
                }
                // Stops only a playing player, then resets and releases it in that order before
                // dropping it.
                if (this.mediaPlayer != null) {
                    if (this.mediaPlayer.isPlaying()) {
                        this.mediaPlayer.stop();
                    }
                    this.mediaPlayer.reset();
                    this.mediaPlayer.release();
                    this.mediaPlayer = null;
                }
                // A release while the loader was running leaves state 4, so the next startPlayback
                // reopens the activity.
                if (this.playState == 1) {
                    this.playState = 4;
                }
                // Pausing detaches the cast callback. onResume() attaches it again when this video is
                // still the one casting.
                if (skipCommentStop) {
                    NicoidChormecastSenderService.callback = null;
                }
                // The view reset is posted and skipped once the fragment is detached or has no
                // activity. Popup and repeat buttons hide until the next preparation.
                this.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!NicoidVideoFragment.this.isDetached() && NicoidVideoFragment.this.activity != null) {
                            if (!NicoidVideoFragment.this.isCasting) {
                                NicoidVideoFragment.this.playPauseButton.setBackgroundResource(R.drawable.play);
                            }
                            NicoidVideoFragment.this.videoProgressBar.setVisibility(View.GONE);
                            NicoidVideoFragment.this.playPauseButton.setVisibility(View.VISIBLE);
                            if (NicoidVideoFragment.this.playlistItems != null) {
                                NicoidVideoFragment.this.nextButton.setVisibility(View.VISIBLE);
                                NicoidVideoFragment.this.prevButton.setVisibility(View.VISIBLE);
                            }
                            NicoidVideoFragment.this.popupButton.setVisibility(View.GONE);
                            NicoidVideoFragment.this.repeatButton.setVisibility(View.GONE);
                            NicoidVideoFragment.this.setControlsState(5);
                        }
                    }
                });
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Adds or clears FLAG_KEEP_SCREEN_ON only when the state changes.
     */
    final void setKeepScreenOn(boolean flag) {
        if (flag) {
            if (!this.keepScreenOnFlag) {
                this.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                this.keepScreenOnFlag = true;
            }
        } else if (this.keepScreenOnFlag) {
            this.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            this.keepScreenOnFlag = false;
        }
    }

    /**
     * Detaches any fragment from the cast service callback; the cast listener calls it before
     * switching videos.
     */
    public static void clearCastListener() {
        NicoidChormecastSenderService.callback = null;
    }

    /**
     * Returns two values in a fixed order: background-play mode first, then whether the video is
     * cached.
     */
    @Override
    public final Boolean[] getCacheState() {
        return new Boolean[]{this.playInBackground, this.isCachedLocally};
    }

    /**
     * Needs the app online, a player and loaded comment XML. If the cached mp4 already exists, it
     * only shows a toast; otherwise it asks and then starts the download service with the video
     * info, comments and cookies.
     */
    @Override
    public final void startCache() {
        if (!this.isOnline) {
            NicoidUtils.showErrorToast(this.activity.getString(R.string.playerOffline), this.activity);
        } else if (this.mediaPlayer == null || this.commentPanel.commentXml == null) {
            NicoidUtils.showErrorToast(this.activity.getString(R.string.playerVideoNotReady), this.activity);
        } else {
            if (new File(VideoCache.getCacheDir(activity) + "/nicoid/nicoid_cache/", this.videoId + ".mp4").exists()) {
                NicoidUtils.showErrorToast(getString(R.string.cacheCompleted), this.activity);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                builder.setMessage(this.playInBackground ? this.activity.getString(R.string.cacheBackgroundAddMessage) : this.activity.getString(R.string.cacheAddMessage));
                builder.setPositiveButton(this.activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // In background mode, the local server is stopped and the activity
                        // finished before the download service is started.
                        if (NicoidVideoFragment.this.playInBackground) {
                            if (NicoidVideoFragment.this.cacheTask != null) {
                                NicoidVideoFragment.this.cacheTask.stopServer();
                                NicoidVideoFragment.this.cacheTask = null;
                            }
                            NicoidVideoFragment.this.activity.finish();
                        }
                        String[] videoInfoS = NicoidVideoFragment.this.videoInfoLoader.videoInfoStrings;
                        Intent downloadCacheIntent = new Intent(NicoidVideoFragment.this.activity, NicoidDownloadCache.class);
                        downloadCacheIntent.putExtra("id", NicoidVideoFragment.this.videoId);
                        downloadCacheIntent.putExtra("url", NicoidVideoFragment.this.streamUrl);
                        downloadCacheIntent.putExtra("infodata", NicoidVideoFragment.this.videoInfoLoader.videoInfo);
                        downloadCacheIntent.putExtra("commentdata", NicoidVideoFragment.this.commentPanel.commentXml.getBytes());
                        // Index 2 of the info strings is sent as the thumbnail and index 1 as the
                        // title.
                        downloadCacheIntent.putExtra("thumbnail", videoInfoS[2]);
                        downloadCacheIntent.putExtra("title", videoInfoS[1]);
                        downloadCacheIntent.putExtra("cookie", NicoidUtils.cookiesToString(NicoidVideoFragment.this.cookieStore));
                        NicoidVideoFragment.this.activity.startService(downloadCacheIntent);
                    }
                });
                builder.setNegativeButton(this.activity.getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                dialog.show();
            }
        }
    }

    /**
     * Hands playback to the popup service with the info, current position and comment XML, stores
     * the comment panel in popupCommentState, then finishes the activity.
     */
    @Override
    public final void playPopup() {
        if (this.mediaPlayer == null || this.commentPanel.commentXml == null) {
            NicoidUtils.showErrorToast(this.activity.getString(R.string.playerVideoNotReady), this.activity);
        } else {
            Intent intent = new Intent(this.activity, NicoidPopupViewService.class);
            intent.putExtra("url", this.videoId);
            intent.putExtra("infodata", this.videoInfoLoader.videoInfo);
            // The current position is sent as "nowpoti" so the popup continues from there.
            intent.putExtra("nowpoti", this.mediaPlayer.getCurrentPosition());
            intent.putExtra("commentstring", this.commentPanel.commentXml.getBytes());
            if (this.playlistItems != null) {
                intent.putExtra("playlistposition", this.playlistIndex);
                intent.putExtra("isContinuousPlay", true);
            }
            popupCommentState = this.commentPanel;
            this.activity.startService(intent);
            this.activity.finish();
        }
    }

    /**
     * Same handoff as playPopup, with "isBackgroundPlay" set.
     */
    @Override
    public final void playBackground() {
        if (this.mediaPlayer == null || this.commentPanel.commentXml == null) {
            NicoidUtils.showErrorToast(this.activity.getString(R.string.playerVideoNotReady), this.activity);
        } else {
            Intent intent = new Intent(this.activity, NicoidPopupViewService.class);
            intent.putExtra("url", this.videoId);
            intent.putExtra("infodata", this.videoInfoLoader.videoInfo);
            intent.putExtra("nowpoti", this.mediaPlayer.getCurrentPosition());
            intent.putExtra("commentstring", this.commentPanel.commentXml.getBytes());
            intent.putExtra("isBackgroundPlay", true);
            if (this.playlistItems != null) {
                intent.putExtra("playlistposition", this.playlistIndex);
                intent.putExtra("isContinuousPlay", true);
            }
            popupCommentState = this.commentPanel;
            this.activity.startService(intent);
            this.activity.finish();
        }
    }

    /**
     * Shares the title, short URL and two hashtags as plain text. If no app handles the send, the
     * exception is dropped.
     */
    @Override
    public final void share() {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // A null title becomes an empty string so the shared text does not contain "null".
            if (this.videoTitle == null) {
                this.videoTitle = "";
            }
            intent.putExtra(Intent.EXTRA_TEXT, this.videoTitle + " " + "http://nico.ms/" + this.videoId + " #nicoid #" + this.videoId);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Offers the title, the short URL, or both, and copies the chosen text to the clipboard.
     */
    @Override
    public final void copyInfo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setItems(new String[]{getString(R.string.title), "URL", getString(R.string.title) + " + " + "URL"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String textToCoppy = null;
                switch (i) {
                    case 0:
                        textToCoppy = NicoidVideoFragment.this.videoTitle;
                        break;
                    case 1:
                        textToCoppy = "http://nico.ms/" + NicoidVideoFragment.this.videoId;
                        break;
                    case 2:
                        textToCoppy = NicoidVideoFragment.this.videoTitle + " " + "http://nico.ms/" + NicoidVideoFragment.this.videoId;
                        break;
                    default:
                        return;
                }
                NicoidUtils.copyToClipboard(textToCoppy, NicoidVideoFragment.this.activity);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.show();
    }

    /**
     * Opens the watch URL through a chooser with no title. Exceptions are dropped.
     */
    @Override
    public final void openInOtherApp() {
        try {
            Uri uri = Uri.parse("http://www.nicovideo.jp/watch/" + this.videoId);
            startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, uri), null));
        } catch (Exception e) {
        }
    }

    /**
     * Builds the whole screen. It reads the arguments and preferences, sets up ads, takes a
     * snapshot of the cast and popup state, creates the views, comment panel, pager and loader,
     * takes over popup or cast state, then calls startWithBundle. In cast mode for another video
     * it returns early.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Bundle bun = getArguments();

        Bundle infoStrings = bun.getBundle("infodata");
        this.videoId = bun.getString("url");

        // A missing "url" argument falls back to a fixed video id.
        if (this.videoId == null) {
            this.videoId = "sm20139875";
        }
        this.audioManager = (AudioManager) this.activity.getSystemService(Context.AUDIO_SERVICE);
        prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);
        prefsEditor = prefs.edit();

        adTimingType = 0;
        String adTiming = prefs.getString("player_ad_timing", "0");
        adTimingType = Integer.parseInt(adTiming);
        // Timing 2 is resolved here by a random draw: nextInt(3) gives 0 or 1 for an end ad (type
        // 0) and 2 for a start ad (type 1), so two times in three the ad comes at the end.
        if (adTimingType == 2) {
            Random r = new Random();
            int i = r.nextInt(3);
            if (i <= 1) {
                adTimingType = 0;
            } else {
                adTimingType = 1;
            }
        }

        // One interstitial is created and loaded per view creation. Both the start ad and the end
        // ad use it.
        interstitialAd = new InterstitialAd(this.activity);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public final void onAdClosed() {
                // adShowing is cleared before the toggle or end handling. onPause() then pauses normally
                // again, and the notice-dialog logic sees no ad in progress.
                adShowing = false;

                if (adTimingType == 1) {
                    togglePlayPause();
                } else {
                    handlePlaybackEnd();
                }
            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();

        interstitialAd.loadAd(adRequest);

        this.isLoggedIn = NicoidUtils.isLoggedIn(this.activity);

        this.isOnline = NicoidUtils.isNetworkAvailable(this.activity);

        // State snapshot: login, network, full display size and the static cast and popup service
        // fields. The cast and popup fields are re-read later only where noted.
        this.useFullDisplaySize = NicoidUtils.isTablet(this.activity);
        this.isCasting = NicoidChormecastSenderService.connected;
        this.isCastingThisVideo = NicoidChormecastSenderService.videoId.equals(this.videoId);

        this.popupActive = NicoidPopupViewService.running;
        this.isPopupVideo = NicoidPopupViewService.currentVideoId.equals(this.videoId);
        this.playInBackground = NicoidUtils.isPlayModeEnabled(this.activity, this.prefs);

        this.isTablet = bun.getBoolean("istablet");
        this.showInfoOnStart = bun.getBoolean("isinfo");
        this.startLandscape = bun.getBoolean("isLandscape");
        // Starts as active so that releasePlayer tears down even when startPlayback never ran.
        this.playbackActive = true;
        this.adsDisabled = NicoidUtils.isAdRemoved();
        this.lastErrorCode = 0;
        this.videoHeight = 0;
        this.videoWidth = 0;
        this.videoDuration = 0;
        this.savedPosition = 0;
        this.playState = 0;
        this.lastInteraction = (int) System.currentTimeMillis();

        // Continuous play needs both the global flag and the "isContinuousPlay" argument.
        if (NicoidVideoListActivity.continuousPlay && bun.getBoolean("isContinuousPlay", false)) {
            this.playlistItems = NicoidUtils.getPlaylist();
        }
        if (this.playlistItems != null) {
            this.playlistIndex = bun.getInt("playlistposition");
            this.hasPlaylist = true;
        }
        // Casting always turns background play off.
        if (this.isCasting) {
            this.playInBackground = false;
        }

        this.hideStatusBar = this.prefs.getBoolean("player_statusbar_hide", false);
        this.skipCacheCheck = this.prefs.getBoolean("player_stability", false);
        this.playWhileSleeping = this.prefs.getBoolean("player_sleep_play", false);

        videoListTapType = Integer.parseInt(prefs.getString("videolist_tap", "0"));

        this.screenOrientation = getResources().getConfiguration().orientation;
        if (NicoidUtils.lastStatus < 0) {
            NicoidUtils.lastStatus = 0;
        }
        this.rootView = inflater.inflate(R.layout.player, null);
        this.rootView.setBackgroundColor(Color.WHITE);
        // Keeps the screen on from the start; handlePlaybackEnd turns that off when playback ends.
        setKeepScreenOn(true);

        // The banner may be null, and every later banner call checks for that.
        AdView adView = NicoidUtils.loadBannerAd(this.activity, (LinearLayout) this.rootView.findViewById(R.id.adLayout), this.prefs);
        if (adView == null) {
            this.bannerAd = null;
        } else {
            this.bannerAd = (AdView) adView;
        }

        this.loadStatusLayout = (LinearLayout) this.rootView.findViewById(R.id.loadstatuslay);
        this.loadProgressBar = (ProgressBar) this.rootView.findViewById(R.id.infopro);
        this.loadStatusText = (TextView) this.rootView.findViewById(R.id.loadstatus);
        this.seekBar = (SeekBar) this.rootView.findViewById(R.id.seekBar);
        this.positionText = (TextView) this.rootView.findViewById(R.id.position);
        this.videoProgressBar = (ProgressBar) this.rootView.findViewById(R.id.videopro);
        this.controllerLayout = (LinearLayout) this.rootView.findViewById(R.id.controller);
        this.titleBarLayout = (LinearLayout) this.rootView.findViewById(R.id.titlebar);
        this.videoContainer = (LinearLayout) this.rootView.findViewById(R.id.video);
        this.topMenuLayout = (LinearLayout) this.rootView.findViewById(R.id.topmenulay);
        this.videoLayout = (RelativeLayout) this.rootView.findViewById(R.id.videoLayout);
        this.statusLayout = (RelativeLayout) this.rootView.findViewById(R.id.statuslay);
        this.infoLayout = (RelativeLayout) this.rootView.findViewById(R.id.info);
        this.tabInfoLayout = (RelativeLayout) this.rootView.findViewById(R.id.tabinfo);
        // The playback buttons stay hidden until preparation finishes or the player is released.
        this.playPauseButton = (Button) this.rootView.findViewById(R.id.viewbutton);
        this.playPauseButton.setVisibility(View.GONE);
        this.playPauseButton.setBackgroundResource(R.drawable.pause);
        this.prevButton = (Button) this.rootView.findViewById(R.id.prevbutton);
        this.prevButton.setVisibility(View.GONE);
        this.nextButton = (Button) this.rootView.findViewById(R.id.nextbutton);
        this.nextButton.setVisibility(View.GONE);
        this.fullscreenButton = (Button) this.rootView.findViewById(R.id.fullscbutton);
        this.fullscreenButton.setVisibility(View.VISIBLE);
        this.fullscreenButton.setBackgroundResource(R.drawable.fullscreen);
        this.popupButton = (Button) this.rootView.findViewById(R.id.popupbutton);
        this.popupButton.setVisibility(View.GONE);
        this.popupButton.setBackgroundResource(R.drawable.popup);
        this.commentPostButton = (Button) this.rootView.findViewById(R.id.commentpostbutton);
        this.commentPostButton.setVisibility(View.GONE);
        this.infoButton = (Button) this.rootView.findViewById(R.id.infobutton);
        this.infoButton.setVisibility(View.GONE);
        this.repeatButton = (Button) this.rootView.findViewById(R.id.repeatbutton);
        this.repeatButton.setVisibility(View.GONE);
        // Repeat defaults to on when the preference was never saved.
        this.repeatEnabled = this.prefs.getBoolean("player_isloop", true);

        ((TextView) this.rootView.findViewById(R.id.titlebartext)).setTextColor(Color.WHITE);
        ((TextView) this.rootView.findViewById(R.id.logtext)).setTextColor(Color.WHITE);
        ((TextView) this.rootView.findViewById(R.id.duration)).setTextColor(Color.WHITE);
        ((TextView) this.rootView.findViewById(R.id.position)).setTextColor(Color.WHITE);
        // The video surface is created in code and added to the video container; bindPlayer
        // attaches its callbacks.
        this.videoSurface = new SurfaceView(this.activity);
        this.videoSurface.setZOrderOnTop(false);
        this.surfaceHolder = this.videoSurface.getHolder();
        this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        this.videoContainer.addView(this.videoSurface);

        if (NicoidUtils.getSdkVersion() < 14) {
            this.supportsImmersiveUi = false;
        } else {
            // Immersive handling is used when any of the menu key, back key (code 4) or home key
            // (code 3) is missing.
            boolean hasMenuKey = ViewConfiguration.get(this.activity).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(4);
            boolean hasHomeKey = KeyCharacterMap.deviceHasKey(3);
            this.supportsImmersiveUi = !hasMenuKey || !hasBackKey || !hasHomeKey;

            if (this.supportsImmersiveUi) {
                markUiInteraction(true);
                // Posted so the top inset is read after the view is laid out and has a visible
                // frame.
                this.rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!NicoidVideoFragment.this.useFullDisplaySize) {
                            Rect rect = new Rect();
                            NicoidVideoFragment.this.rootView.getWindowVisibleDisplayFrame(rect);
                            NicoidVideoFragment.this.systemBarInsets[1] = rect.top;
                        }
                    }
                });
                this.videoLayout.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int i) {
                        // In fullscreen, when none of bits 4, 0x100, 0x200 or 2 is set and the UI
                        // is not locked, it locks, restores flags 768 unless using full display
                        // size, and shows the controls.
                        if (NicoidVideoFragment.this.isFullscreen && (i & 4) == 0 && (i & 0x100) == 0 && (i & 0x200) == 0
                                && (i & 2) == 0 && (i & 0) == 0 && !NicoidVideoFragment.this.uiHideLocked) {
                            NicoidVideoFragment.this.markUiInteraction(true);
                            if (!NicoidVideoFragment.this.useFullDisplaySize && i != 768) {
                                NicoidVideoFragment.this.videoLayout.setSystemUiVisibility(768);
                            }
                            if (!NicoidVideoFragment.this.controlsVisible) {
                                NicoidVideoFragment.this.setControlsState(2);
                            }
                        }
                    }
                });
            }
        }
        this.commentButton = (Button) this.rootView.findViewById(R.id.commentbutton);
        this.commentButton.setVisibility(View.VISIBLE);
        this.commentButton.setBackgroundResource(R.drawable.commenton);
        ((TextView) this.rootView.findViewById(R.id.duration)).setText("00:00");
        ((TextView) this.rootView.findViewById(R.id.position)).setText("00:00");

        logText = "";

        this.commentScale = NicoidUtils.getDensity(activity);

        if (new File(VideoCache.getCacheDir(activity) + "/nicoid/nicoid_cache/", this.videoId + ".mp4").exists()) {
            this.isCachedLocally = true;
        } else {
            this.isCachedLocally = false;
        }
        // The NG manager reports progress to this fragment and later feeds the comment panel.
        this.ngManager = new NgManager(activity.getSupportActionBar().getThemedContext(), isOnline);
        this.ngManager.progressListener = this;
        this.commentPanel =
                new CommentPanel(this.activity
                        , ngManager
                        , this.commentScale
                        , (LinearLayout)
                                this.rootView.findViewById(R.id.commentlay));

        this.commentPanel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The panel starts stopped. Outside cast mode the comment icon then follows the result of
        // setPlaying(true).
        this.commentPanel.stop();
        this.commentPanel.setListener(this);
        if (!this.isCasting) {
            if (this.commentPanel.setPlaying(true)) {
                this.commentButton.setBackgroundResource(R.drawable.commenton);
            } else {
                this.commentButton.setBackgroundResource(R.drawable.commentoff);
            }
        }
        // With a playlist, the panel is reset before the new video loads.
        if (this.hasPlaylist) {
            this.commentPanel.reset();
        }

        ngManager.feed = commentPanel;

        DisplayMetrics displayMetrics = this.activity.getResources().getDisplayMetrics();
        this.viewPager = (NicoidViewPager) this.rootView.findViewById(R.id.pager);
        this.tabStrip = (PagerSlidingTabStrip) this.rootView.findViewById(R.id.pager_title_strip);
        // The pager shows the info, menu, list and comment tabs; this fragment receives its player
        // actions.
        this.pagerAdapter = new VideoPagerAdapter(this.activity, this.viewPager, this.tabStrip, this.commentPanel, this.rootView);
        this.pagerAdapter.playerListener = this;
        this.tabStrip.setUnderlineColorResource(R.color.theme_color);
        this.tabStrip.setIndicatorColorResource(R.color.theme_color);
        this.tabStrip.setTabBackground(R.drawable.background_tab);
        this.tabStrip.setIndicatorHeight(NicoidUtils.dipToPx(4, displayMetrics));
        this.tabStrip.setTabPaddingLeftRight(NicoidUtils.dipToPx(15, displayMetrics));
        this.tabStrip.setTextSize(NicoidUtils.defaultTextSizePx(displayMetrics));
        this.tabStrip.setTextColor(Color.BLACK);
        this.tabStrip.setAllCaps(false);
        // The loader gets the id, panel and login, network and cache flags, and reports back
        // through callback.
        this.videoInfoLoader = new VideoInfoLoader(this.activity);
        this.videoInfoLoader.setup(this.videoId
                , this.commentPanel
                , Boolean.valueOf(this.isLoggedIn)
                , Boolean.valueOf(this.isOnline)
                , Boolean.valueOf(this.isCachedLocally)
                , this.playInBackground);
        this.videoInfoLoader.callback = this;
        // Takes over a popup that is playing this same video: its comments, its comment manager
        // (the static reference is cleared) and its position. The popup service is then stopped.
        if (this.isPopupVideo) {
            this.showInfoOnStart = true;
            this.commentPanel.commentXml = NicoidPopupViewService.commentString;
            if (NicoidPopupViewService.commentManager != null) {
                this.commentPanel.copyFrom(NicoidPopupViewService.commentManager);
                NicoidPopupViewService.commentManager = null;
            }
            this.activity.stopService(new Intent(this.activity, NicoidPopupViewService.class));
            this.savedPosition = NicoidPopupViewService.resumePosition;
        } else if (this.popupActive) {
            this.activity.stopService(new Intent(this.activity, NicoidPopupViewService.class));
        }

        // Chromecast playback
        if (this.isCasting) {
            // Cast callbacks. Each one acts only while this video is the cast one, except the
            // state refresh in onPlaybackStarted and onOtherDevicePlaying and the message display.
            this.castListener = new CastListener() {
                @Override
                public final void onPlaybackStarted() {
                    // Once the cast starts, this video's info and comments are taken from the
                    // service and startWithBundle runs. startWithBundle does nothing if it has
                    // already set up nicoApi.
                    isCasting = NicoidChormecastSenderService.connected;
                    isCastingThisVideo = NicoidChormecastSenderService.videoId.equals(videoId);
                    if (isCastingThisVideo) {
                        showInfoOnStart = true;
                        Bundle castVideoInfo = NicoidChormecastSenderService.videoInfo;
                        commentPanel.commentXml = NicoidChormecastSenderService.commentString;
                        if (NicoidChormecastSenderService.commentPanel != null) {
                            commentPanel.copyFrom(NicoidChormecastSenderService.commentPanel);
                        }
                        startWithBundle(castVideoInfo);
                    }
                }

                @Override
                public final void onVideoChanged(Intent intent) {
                    // The service switched videos: the callback is detached and a new activity
                    // opened without animation, and this one finishes.
                    if (isCastingThisVideo) {
                        NicoidVideoFragment.clearCastListener();
                        activity.startActivity(intent);
                        activity.overridePendingTransition(0, 0);
                        activity.finish();
                    }
                }

                @Override
                public final void onMessage(String string) {
                    showMessage(string);
                }

                @Override
                public final void onDurationUpdated() {
                    if (isCastingThisVideo) {
                        initCastControls(NicoidChormecastSenderService.mpDuration);
                    }
                }

                @Override
                public final void onPositionUpdated() {
                    // Hides the log text and refreshes the play and comment icons. The position is
                    // applied only when a duration is known, the user is not seeking, the cast is
                    // playing and the position is below the duration.
                    if (isCastingThisVideo) {
                        ((TextView) NicoidVideoFragment.this.rootView.findViewById(R.id.logtext)).setVisibility(View.GONE);
                        try {
                            int duration = NicoidChormecastSenderService.mpDuration;
                            if (duration != 0) {
                                // The first nonzero duration builds the cast controls. onResume
                                // sets videoDuration back to 0 to force a rebuild.
                                if (videoDuration == 0) {
                                    initCastControls(duration);
                                }
                                castPlaying = NicoidChormecastSenderService.playing;
                                if (castPlaying) {
                                    playPauseButton.setBackgroundResource(R.drawable.pause);
                                } else {
                                    playPauseButton.setBackgroundResource(R.drawable.play);
                                }
                                commentOn = NicoidChormecastSenderService.commentEnabled;
                                if (commentOn) {
                                    commentButton.setBackgroundResource(R.drawable.commenton);
                                } else {
                                    commentButton.setBackgroundResource(R.drawable.commentoff);
                                }
                                if (!isUserSeeking) {
                                    int position = NicoidChormecastSenderService.mpPosition;
                                    if (NicoidChormecastSenderService.playing && videoDuration > position) {
                                        positionText.setText(NicoidVideoFragment.formatTime(position / 1000, false));
                                        seekBar.setProgress(position);
                                    }
                                }
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                }

                @Override
                public final void onOtherDevicePlaying() {
                    isCasting = NicoidChormecastSenderService.connected;
                    isCastingThisVideo = NicoidChormecastSenderService.videoId.equals(videoId);
                }
            };
            // Registered as the single static callback, replacing any earlier one.
            NicoidChormecastSenderService.callback = this.castListener;
            // When another video is being cast, this one is sent to the service with type 0 and
            // the method returns at once. The rest of setup waits for onPlaybackStarted.
            if (!this.isCastingThisVideo) {
                showMessage("\u30ad\u30e3\u30b9\u30c8\u518d\u751f\u30e2\u30fc\u30c9");
                Intent intent = new Intent(this.activity, NicoidChormecastSenderService.class);
                intent.putExtra("title", bun.getString("title"));
                intent.putExtra("url", this.videoId);
                intent.putExtra("type", 0);
                if (this.playlistItems != null) {
                    NicoidUtils.putPlaylistExtras(intent, null, this.playlistIndex);
                }
                this.activity.startService(intent);
                return this.rootView;
            }
            // Already casting this video: the info, comments and playlist come from the service
            // instead of the arguments.
            infoStrings = NicoidChormecastSenderService.videoInfo;
            this.commentPanel.commentXml = NicoidChormecastSenderService.commentString;
            this.showInfoOnStart = infoStrings != null;
            if (NicoidChormecastSenderService.commentPanel != null) {
                this.commentPanel.copyFrom(NicoidChormecastSenderService.commentPanel);
            }
            this.playlistItems = NicoidChormecastSenderService.playlist;
            if (this.playlistItems != null) {
                this.playlistIndex = NicoidChormecastSenderService.playlistPosition;
                this.hasPlaylist = true;
            }
        }

        // Runs in every path that reaches here, with the info from the arguments or from the cast
        // service.
        startWithBundle(infoStrings);

        // On phones, a request to start in landscape is applied through the same toggle as the
        // fullscreen button.
        if (!isTablet && startLandscape) {
            toggleOrientation();
        }

        return this.rootView;
    }

    /**
     * Creates the player on the main thread with the stored streamUrl as the URL to append.
     */
    @Override
    public final void startWaiting() {
        this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                NicoidVideoFragment.this.startMediaPlayer(NicoidVideoFragment.this.streamUrl);
            }
        });
    }

    /**
     * The activity is kept as a NicoidVideoActivity; attaching to any other activity type fails on
     * the cast.
     */
    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (NicoidVideoActivity) activity;
    }

    /**
     * Chooses layout modes from the orientation. Portrait tablets use mode 2, or 4 in fullscreen,
     * with the side panel off; portrait phones use mode 2. Landscape tablets use mode 3 with the
     * side panel, or 4 in fullscreen; landscape phones use 4, or 5 with the comment panel beside
     * the video.
     */
    final void applyConfiguration(Configuration configuration) {
        if (configuration == null) {
            configuration = getResources().getConfiguration();
        }
        this.screenOrientation = configuration.orientation;
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (this.isTablet) {
                this.configureSideLayout(false);
                if (this.isFullscreen) {
                    this.applyVideoLayout(4);
                    return;
                } else {
                    this.applyVideoLayout(2);
                    return;
                }
            }
            this.applyLandscapeLayout(false);
            this.applyVideoLayout(2);
        } else if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (this.isTablet && !this.isFullscreen) {
                this.configureSideLayout(true);
                this.applyVideoLayout(3);
            } else if (this.isTablet || !this.landscapeSidePanel) {
                this.applyVideoLayout(4);
            } else {
                this.applyVideoLayout(5); //横モード時にコメントを横並びにする
                this.applyLandscapeLayout(true);
            }
        }
    }

    /**
     * New messages go on top of the accumulated log. The text view is updated on the main thread
     * once the root view exists.
     */
    @Override
    public final void showMessage(final String message) {
        logText = message + "\n" + logText;
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (NicoidVideoFragment.this.rootView != null) {
                    ((TextView) NicoidVideoFragment.this.rootView.findViewById(R.id.logtext)).setText(logText);
                }
            }
        });
    }

    @Override
    public final void onDirectPlay(String videoUrl, Bundle videoInfo, String commentXml, String cookie) {
    }

    /**
     * Shows the status row with the message. The spinner is hidden when isLoading is true and
     * shown when it is false, as in postComment's call.
     */
    @Override
    public final void showProgress(String message, Boolean isLoading) {
        this.loadStatusLayout.setVisibility(View.VISIBLE);
        this.loadProgressBar.setVisibility(isLoading.booleanValue() ? View.GONE : View.VISIBLE);
        this.loadStatusText.setVisibility(View.VISIBLE);
        this.loadStatusText.setText(message);
    }

    /**
     * Posts a comment when online, ready, idle and logged in. It parses the command into size,
     * location and color, draws the comment locally at once, then sends it on a new thread.
     */
    @Override
    public final void postComment(String comment, String command) {
        if (!this.isOnline) {
            NicoidUtils.showErrorToast(this.activity.getString(R.string.playerOffline), this.activity);
        } else if (this.mediaPlayer == null || this.videoInfoLoader == null || this.commentPanel == null || this.nicoApi == null) {
            NicoidUtils.showErrorToast(this.activity.getString(R.string.playerVideoNotReady), this.activity);
        } else if (this.nicoApi.commentBusy) {
            NicoidUtils.showErrorToast(this.activity.getString(R.string.playerCommentPosting), this.activity);
        } else if (!this.isLoggedIn) {
            NicoidUtils.showErrorToast(this.activity.getString(R.string.playerNotLogin), this.activity);
        } else {
            // The position in units of 10 ms; 83450 ms gives 8345.
            int commentTime = this.mediaPlayer.getCurrentPosition() / 10;
            Integer[] commentStyle = new Integer[]{0, 0, 0};
            VideoInfoLoader.parseCommandStyle(command, commentStyle, new String[]{"", "", ""});

            Integer size = commentStyle[0];
            Integer location = commentStyle[1];
            Integer color = commentStyle[2];

            this.commentPanel.player.addComment(comment, size, location, color, commentTime);
            VideoActions videoActions = this.nicoApi;
            boolean official = this.commentPanel.official;
            String messageServer = this.commentPanel.messageServer;
            String threadId = this.commentPanel.threadId;
            String lastRes = this.commentPanel.lastRes;
            String chatAttributes = this.commentPanel.chatAttributes;
            String acceptLanguage = this.commentPanel.acceptLanguage;

            // commentBusy is set before the thread starts, so every later post attempt is refused
            // with a toast until it is cleared.
            videoActions.commentBusy = true;
            videoActions.listener.showProgress(videoActions.activity.getString(R.string.videoapiCommentPosting), Boolean.valueOf(false));
            new Thread(new CommentPostTask(videoActions, official, commentTime, command, comment,
                    chatAttributes, threadId, lastRes, acceptLanguage, messageServer)).start();
        }
    }

    /**
     * Opens or focuses a tab. A tab with the same title is selected instead of added twice. kind 1
     * opens a browser, 2 a user list, 3 the NG list (login needed), 4 a search and any other value
     * a video list.
     */
    @Override
    public final void openTab(String url, String title, int kind) {
        if (title == null) {
            // A missing title is the URL without its site prefix: ".../tag/foo" becomes "tag/foo".
            title = url.replaceAll("^http://(www|sp).nicovideo.jp/", "");
        }
        VideoPagerAdapter videoPagerAdapter = this.pagerAdapter;
        Integer foundIndex = null;
        int index = 0;
        while (index < videoPagerAdapter.pages.size()) {
            if (title.equals(videoPagerAdapter.pages.get(index).title)) {
                foundIndex = Integer.valueOf(index);
                break;
            }
            index++;
        }
        if (foundIndex != null) {
            this.pagerAdapter.selectPage(foundIndex.intValue(), true);
        } else if (kind == 3 && !this.isLoggedIn) {
            NicoidUtils.showErrorToast(this.activity.getString(R.string.playerNotLogin), this.activity);
        } else if (this.isOnline) {
            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            Class cls = NicoidVideoListFragment.class;
            if (kind == 1) {
                cls = BrowserFragment.class;
            }
            if (kind == 2) {
                cls = NicoidUserVideoListFragment.class;
            }
            if (kind == 3) {
                cls = NicoidNGListFragment.class;
            }
            if (kind == 4) {
                cls = NicoidVideoListFragment.class;
                // For a search, the url text becomes the query, with the saved sort, date and time
                // preferences.
                bundle.putString("url", NicoidUtils.buildSearchQuery(new int[]{1, this.prefs.getInt("search_Sort", 0), this.prefs.getInt("search_Date", 0), this.prefs.getInt("search_Time", 0)}, url));
            }
            this.pagerAdapter.addPage(cls, bundle, title);
            this.pagerAdapter.selectPage(this.pagerAdapter.pages.size() - 1, true);
        } else {
            NicoidUtils.showErrorToast(this.activity.getString(R.string.playerOffline), this.activity);
        }
    }

    /**
     * Stores the cookies and stream URL. Outside cast mode it starts a local server with the
     * loader's cookie header and user agent, or plays the cached file directly.
     */
    @Override
    public final void onVideoUrl(String videoServer_url, CookieStore cookieStore) {
        this.cookieStore = cookieStore;
        this.streamUrl = videoServer_url;
        if (this.isOnline) {
            // nicoApi exists only when online, so the cookies reach it only then.
            this.nicoApi.cookieStore = this.cookieStore;
        }
        if (!this.isCasting) {
            if (getCachedFilePath() == null) {
                this.cacheTask = new LocalVideoServer(this.activity, this.cookieStore, this.playInBackground);
                this.cacheTask.cacheKey = this.videoId;
                this.cacheTask.cookieHeader = this.videoInfoLoader.cookieHeader;
                this.cacheTask.userAgent = this.videoInfoLoader.userAgent;
                this.cacheTask.cacheArgs = this.videoInfoLoader.videoInfoStrings;
                this.cacheTask.cacheController = this;
                this.cacheTask.start();
                return;
            }
            startMediaPlayer("");
        }
    }

    @Override
    public final void onVideoUrlWithComments(String key, CookieStore cookieStore, String commentJson) {
    }

    /**
     * Passes the list to the comment tab on the main thread, if that tab exists.
     */
    @Override
    public final void onCommentListLoaded(final ArrayList<Comment> arrayList) {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (NicoidVideoFragment.this.pagerAdapter != null && NicoidVideoFragment.this.pagerAdapter.commentListFragment != null) {
                    NicoidVideoFragment.this.pagerAdapter.commentListFragment.setComments(arrayList);
                }
            }
        });
    }

    /**
     * Builds the tabs once the info arrives: menu, info, optional playlist, related videos when
     * online, and comments, in that order.
     */
    @Override
    public final void onVideoInfo(final Bundle infoBundle) {
        // The title is HTML-unescaped; a missing key gives an empty title.
        final String title = this.videoTitle = StringEscapeUtils.unescapeHtml(infoBundle.containsKey("videoTitle") ? infoBundle.getString("videoTitle") : "");

        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Skipped once the fragment is detached or has no activity.
                if (!isDetached() && activity != null) {
                    ((TextView) NicoidVideoFragment.this.rootView.findViewById(R.id.titlebartext)).setText(title);
                    infoBundle.putBoolean("isSide", NicoidVideoFragment.this.sideLayoutOn);
                    infoBundle.putBoolean("isInfoOnly", false);
                    infoBundle.putInt("taptype", videoListTapType);
                    pagerAdapter.addPage(NicoidVideoPlayerMenuFragment.class, infoBundle, NicoidVideoFragment.this.activity.getString(R.string.playerMenu));
                    NicoidVideoFragment.this.pagerAdapter.addPage(NicoidVideoInfoFragment.class, infoBundle, NicoidVideoFragment.this.activity.getString(R.string.playerVideoInfo));
                    if (NicoidVideoFragment.this.hasPlaylist) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("type", 12);
                        bundle.putInt("playlistposition", NicoidVideoFragment.this.playlistIndex);
                        NicoidVideoFragment.this.pagerAdapter.addPage(NicoidVideoListFragment.class, bundle, NicoidVideoFragment.this.activity.getString(R.string.playerPlaylist));
                    }
                    if (NicoidVideoFragment.this.isOnline) {
                        Bundle bundle = new Bundle();
                        bundle.putString("url", "http://flapi.nicovideo.jp/api/getrelation?video=" + NicoidVideoFragment.this.videoId);
                        NicoidVideoFragment.this.pagerAdapter.addPage(NicoidVideoListFragment.class, bundle, NicoidVideoFragment.this.activity.getString(R.string.playerRelatedVideos));
                    }
                    NicoidVideoFragment.this.pagerAdapter.addPage(NicoidCommentListFragment.class, null, NicoidVideoFragment.this.activity.getString(R.string.comment));
                    NicoidVideoFragment.this.hideProgress();
                    NicoidVideoFragment.this.tabStrip.setViewPager(NicoidVideoFragment.this.viewPager);
                    // Selects index 1, which is the info page when the adapter held no pages
                    // before.
                    NicoidVideoFragment.this.pagerAdapter.selectPage(1, false);
                }
            }
        });
    }

    /**
     * finishPreparation reads this flag when it decides how much of the seek bar to mark as
     * buffered.
     */
    @Override
    public final void onCacheReady() {
        this.isCachedLocally = true;
    }

    /**
     * Sizes the video, surface and comment panel from the display and the video's aspect. Mode 4,
     * mode 5, and landscape phones use the fullscreen branch; everything else is inline with the
     * info area below or beside.
     */
    final void applyVideoLayout(int mode) {
        try {
            Point point = getDisplaySize();
            int width = point.x;
            int height = point.y;

            displayWidth = width;
            displayHeight = height;
            // Tablets outside mode 4, and mode 5, narrow the width in landscape.
            if (mode == 5 || (this.isTablet && mode != 4)) {
                switch (this.screenOrientation) {
                    case Configuration.ORIENTATION_LANDSCAPE:
                        //コメントビュー横表示時のビデオ横幅調整
                        if (mode == 5) {
                            // Mode 5 keeps 7/17 of the width for the video, so 1920 becomes 790,
                            // and leaves the height at the display height.
                            width = width * 7 / 17;
                            break;
                        }
                        if (customVideoWidth > 0) {
                            width = customVideoWidth;
                        } else {
                            // Tablets use customVideoWidth when it is positive, otherwise 5/8:
                            // 1920 becomes 1200, with a height of 675.
                            width = width * 5 / 8;
                        }
                        height = width * 9 / 16;
                        break;
                    default:
                        break;
                }
            }
            // A 16:9 area at the given width: 1080 wide gives 607.
            int areaHeight = width * 9 / 16;
            if (mode == 0) {
                this.videoLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, areaHeight));
                this.titleBarLayout.setVisibility(View.GONE);
                this.playPauseButton.setBackgroundResource(R.drawable.pause);
            }
            if (width > height && !this.isTablet || mode == 4 || mode == 5) {
                // Fits the video's aspect inside width by height. On 1920x1080, a 640x480 video
                // gives a height of 1440, clamped to 1080, and a width of 1440. A 640x360 video
                // fills 1920x1080.
                if (this.videoHeight != 0) {
                    areaHeight = this.videoHeight * width / this.videoWidth;
                    if (areaHeight > height) {
                        areaHeight = height;
                    }
                    int fittedWidth = this.videoWidth * areaHeight / this.videoHeight;
                    if (fittedWidth <= width) {
                        width = fittedWidth;
                    }
                }
                this.isFullscreen = true;
                // The window fullscreen flag is used only without a cutout, and only when the
                // status bar should hide, immersive mode is off, there are no side or bottom
                // insets, or the API is 16 or lower.
                if (!this.hasDisplayCutout && (this.hideStatusBar || !this.supportsImmersiveUi
                        || this.systemBarInsets[2] == 0 && this.systemBarInsets[3] == 0
                        || NicoidUtils.getSdkVersion() <= 16 && this.supportsImmersiveUi)) {
                    this.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                if (this.supportsImmersiveUi && !this.hasDisplayCutout) {
                    applySystemUi(false);
                }
                // Visible controls are shown again so their padding matches the new layout.
                if (this.controlsVisible) {
                    setControlsState(5);
                }
                if (!this.isTablet) {
                    this.infoButton.setVisibility(View.VISIBLE);
                }
                this.commentPostButton.setVisibility(View.VISIBLE);
                this.fullscreenButton.setBackgroundResource(R.drawable.normalscreen);
                if (this.videoSurface != null) {
                    this.videoSurface.setLayoutParams(new LinearLayout.LayoutParams(width, areaHeight));
                }
                this.commentPanel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, areaHeight));
                if (mode == 5) {
                    // In mode 5 the video layout is only as wide as the video, leaving the rest
                    // for the comments.
                    this.videoLayout.setLayoutParams(new RelativeLayout.LayoutParams(width, -1));
                } else {
                    this.videoLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
                this.infoLayout.setVisibility(View.GONE);
                this.titleBarLayout.setVisibility(View.VISIBLE);
            } else {
                int surfaceWidth;
                int surfaceHeight;
                // Inline: a 640x480 video in a 1080x607 area gets a width of 809 and a height of
                // 607. A 480x640 video gets a width of 455. With an unknown size the full area is
                // used.
                if (this.videoHeight != 0) {
                    surfaceWidth = this.videoWidth * areaHeight / this.videoHeight;
                    if (surfaceWidth > width) {
                        surfaceHeight = this.videoHeight * width / this.videoWidth;
                        surfaceWidth = width;
                    } else {
                        surfaceHeight = areaHeight;
                    }
                } else {
                    surfaceWidth = width;
                    surfaceHeight = areaHeight;
                }
                this.isFullscreen = false;
                if (!this.hasDisplayCutout && (this.hideStatusBar || !this.supportsImmersiveUi
                        || this.systemBarInsets[2] == 0 && this.systemBarInsets[3] == 0
                        || NicoidUtils.getSdkVersion() <= 16 && this.supportsImmersiveUi)) {
                    this.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                if (this.supportsImmersiveUi) {
                    applySystemUi(true);
                }
                if (!this.isTablet) {
                    this.infoButton.setVisibility(View.GONE);
                }
                this.commentPostButton.setVisibility(View.GONE);
                this.fullscreenButton.setBackgroundResource(R.drawable.fullscreen);
                if (this.videoSurface != null) {
                    this.videoSurface.setLayoutParams(new LinearLayout.LayoutParams(surfaceWidth, surfaceHeight));
                }
                this.commentPanel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, surfaceHeight));
                // Tablets size the video layout to the narrowed width; phones fill the width.
                if (this.isTablet) {
                    this.videoLayout.setLayoutParams(new RelativeLayout.LayoutParams(width, areaHeight));
                } else {
                    this.videoLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, areaHeight));
                }
                this.statusLayout.setPadding(0, 0, 0, 0);
                this.infoLayout.setVisibility(View.VISIBLE);
                this.titleBarLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void addFavoriteUser(String userId) {
        if (!this.isOnline) {
            NicoidUtils.showErrorToast(this.activity.getString(R.string.playerOffline), this.activity);
        } else if (this.isLoggedIn) {
            this.nicoApi.setFavorite(userId, false, 0);
        } else {
            NicoidUtils.showErrorToast(this.activity.getString(R.string.playerNotLogin), this.activity);
        }
    }

    /**
     * Pauses or resumes the player. With no player it starts playback the same way a tap does.
     */
    final void togglePlayPause() {
        if (this.mediaPlayer != null) {
            if (this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.pause();
                this.playPauseButton.setBackgroundResource(R.drawable.play);
            } else {
                this.mediaPlayer.start();
                setKeepScreenOn(true);
                this.playPauseButton.setBackgroundResource(R.drawable.pause);
            }
        } else {
            setKeepScreenOn(true);
            startPlayback();
        }
    }

    @Override
    public final void removeItem(int nicovideoTime) {
    }

    @Override
    public final void onCommentPosted() {
    }

    /**
     * Returns false without sending anything when not casting. Sends type 7 for volume up and 8
     * for volume down.
     */
    public final boolean sendCastVolume(boolean up) {
        if (!this.isCasting) {
            return false;
        }
        Intent intent = new Intent(this.activity, NicoidChormecastSenderService.class);
        intent.putExtra("url", this.videoId);
        intent.putExtra("type", up ? 7 : 8);
        this.activity.startService(intent);
        return true;
    }

    /**
     * Phone layout in landscape: puts the info area beside the video (enable) or below it. Either
     * way fullscreen is cleared and the system bars are shown, and a deferred banner loads on
     * enable.
     */
    final void applyLandscapeLayout(boolean enable) {
        this.landscapeSidePanel = enable;
        this.isFullscreen = false;
        if (this.supportsImmersiveUi) {
            applySystemUi(true);
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (enable) {
            if (this.controlsVisible) {
                setControlsState(5);
            }
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.RIGHT_OF, R.id.videoLayout);
            this.tabInfoLayout.setVisibility(View.GONE);
            if (this.adLoadPending && this.bannerAd != null) {
                this.adLoadPending = false;
                this.bannerAd.loadAd(new AdRequest.Builder().build());
            }
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.BELOW, R.id.videoLayout);
            this.tabInfoLayout.setVisibility(View.GONE);
        }
        this.infoLayout.setLayoutParams(params);
        this.infoLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the status row that showProgress opened.
     */
    @Override
    public final void hideProgress() {
        this.loadStatusLayout.setVisibility(View.GONE);
    }

    /**
     * Only reveals the log text; the messages themselves arrive through showMessage.
     */
    @Override
    public final void onLoadFailed() {
        ((TextView) this.rootView.findViewById(R.id.logtext)).setVisibility(View.VISIBLE);
    }

    /**
     * Runs finishPreparation on the main thread, for the case where the comment panel's load
     * deferred it.
     */
    @Override
    public final void onPlaybackStart() {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                NicoidVideoFragment.this.finishPreparation();
            }
        });
    }

    /**
     * Every stop goes through pausePlayback, which releases the player unless it is playing with
     * the screen off.
     */
    @Override
    public final void onStop() {
        super.onStop();
        this.pausePlayback();
    }

    /**
     * Only shows a toast when the player, loader or panel is missing; it returns nothing.
     */
    public final void checkReady() {
        if (this.mediaPlayer == null || this.videoInfoLoader == null || this.commentPanel == null) {
            NicoidUtils.showErrorToast(this.activity.getString(R.string.playerVideoNotReady), this.activity);
        }
    }

    /**
     * Relayouts for the new configuration, then defers a banner load when the result is
     * fullscreen.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        this.applyConfiguration(configuration);
        this.adLoadPending = this.isFullscreen;
    }

    /**
     * Clears the screen-off pause, resumes the banner and undoes the comment pause done while
     * asleep. After a release it reattaches the cast callback, or resets the duration when another
     * video is casting.
     */
    @Override
    public final void onResume() {
        super.onResume();
        this.screenOffPaused = false;

        if (this.bannerAd != null) {
            this.bannerAd.resume();
        }

        // Calls setPlaying(false), as pausePlayback did after setPlaying(true) returned true.
        if (this.commentPausedOnSleep) {
            this.commentPanel.setPlaying(false);
            this.commentPausedOnSleep = false;
        }
        if (this.resumeOnScreenOn) {
            this.isCasting = NicoidChormecastSenderService.connected;
            this.isCastingThisVideo = NicoidChormecastSenderService.videoId.equals(this.videoId);
            if (this.isCastingThisVideo) {
                NicoidChormecastSenderService.callback = this.castListener;
            } else if (this.isCasting) {
                // A duration of 0 makes the next cast position update rebuild the controls.
                this.videoDuration = 0;
            }
        }
    }

    /**
     * While an interstitial shows, neither the banner nor playback is paused, so covering the
     * screen with the ad leaves the player untouched.
     */
    @Override
    public final void onPause() {
        super.onPause();

        if (!adShowing) {
            if (this.bannerAd != null) {
                this.bannerAd.pause();
            }
            if (this.pausedByActivity) {
                this.pausedByActivity = false;
                this.pausePlayback();
            }
        }
    }

    /**
     * Full teardown: the comment panel, WebView and loader are dropped and the banner is destroyed
     * before destroyed is set.
     */
    @Override
    public final void onDestroy() {
        releasePlayer(false);
        if (this.bannerAd != null) {
            this.bannerAd.destroy();
        }
        this.destroyed = true;
        super.onDestroy();
    }

    /**
     * 0 shows an ad at the end of the video and 1 after preparation. A preference value of 2 is
     * turned into 0 or 1 in onCreateView.
     */
    private int adTimingType;
    private final int stateHideAnimating;
    private final int stateIdle;
    private final int stateShowing;
    /**
     * An ad roll of nextInt(adChanceRange) passes when it is at most adChanceThreshold - 1.
     */
    private int adChanceThreshold;
    private int adChanceRange;
    /**
     * True from the moment an interstitial is shown until onAdClosed. While it is set, onPause
     * skips pausing and the ad-notice dismiss does not end playback.
     */
    boolean adShowing;
    /**
     * Counts end ads. With repeat on, an ad is shown only while this is below 3.
     */
    private int adShownCount;
    /**
     * Tracks whether the controls are shown; the timer, touch and layout code read it to pick show
     * or hide.
     */
    boolean controlsVisible;
    /**
     * Set in onDestroy; the activity stops passing keys and focus to this fragment then.
     */
    boolean destroyed;

    /**
     * Switches between fullscreen and the phone side-panel layout: fullscreen goes to mode 5 with
     * the panel beside, and otherwise the panel goes below with mode 3.
     */
    final void toggleFullscreen() {
        if (isFullscreen) {
            applyVideoLayout(5);
            applyLandscapeLayout(true);
        } else {
            applyLandscapeLayout(false);
            applyVideoLayout(3);
        }
    }

    /**
     * When set, applyConfiguration uses mode 5 with the side panel on phones in landscape.
     */
    boolean landscapeSidePanel;

    /**
     * Tablet landscape video width; -1 or any value of 0 or less falls back to 5/8 of the display
     * width.
     */
    int customVideoWidth;

    /**
     * Tablets switch the fullscreen layout without rotating; phones only request the opposite
     * orientation and set the flags. Below API 9 the orientations 0 and 1 are requested, otherwise
     * 6 and 7.
     */
    final void toggleOrientation() {
        int sdk_version = NicoidUtils.getSdkVersion();
        int landscapeOrientation = sdk_version < 9 ? 0 : 6;
        int portraitOrientation = sdk_version < 9 ? 1 : 7;

        int oType;
        switch (getResources().getConfiguration().orientation) {
            case 1:
                oType = 0;
                break;
            case 2:
                oType = 1;
                break;
            default:
                oType = 0;
                break;
        }
        // On a tablet, leaving fullscreen in landscape brings back the side panel with mode 3.
        // Entering fullscreen turns the panel off and uses mode 4.
        if (isTablet) {
            if (isFullscreen) {
                isFullscreen = false;
                if (oType != 0) {
                    configureSideLayout(true);
                    applyVideoLayout(3);
                } else {
                    applyVideoLayout(2);
                }
            } else {
                isFullscreen = true;
                if (oType != 0) {
                    configureSideLayout(false);
                }
                applyVideoLayout(4);
            }
            landscapeRequested = isFullscreen;
        } else {
            // Phones in portrait ask for landscape and mark fullscreen; in landscape they ask for
            // portrait.
            if (oType == 0) {
                landscapeRequested = true;
            } else {
                landscapeRequested = false;
            }
            if (oType != 0) {
                isFullscreen = false;
                this.activity.setRequestedOrientation(portraitOrientation);
            } else {
                isFullscreen = true;
                this.activity.setRequestedOrientation(landscapeOrientation);
            }
        }
    }

    /**
     * Asks for confirmation, then adds the video through nicoApi. It needs to be online and logged
     * in.
     */
    @Override
    public final void addToToriMylist() {
        if (!this.isOnline) {
            NicoidUtils.showErrorToast(this.activity.getString(R.string.playerOffline), this.activity);
        } else if (this.isLoggedIn) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            builder.setMessage(this.activity.getString(R.string.playerToriMyList));
            builder.setPositiveButton(this.activity.getString(R.string.playerToriMyListAdd), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    NicoidVideoFragment.this.nicoApi.addToMyList(NicoidVideoFragment.this.videoId);
                }
            });
            builder.setNegativeButton(this.activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.show();
        } else {
            NicoidUtils.showErrorToast(this.activity.getString(R.string.playerNotLogin), this.activity);
        }
    }

    /**
     * Opens the list dialog through nicoApi when online and logged in; otherwise it shows the
     * matching toast.
     */
    @Override
    public final void addToMyList() {
        if (!this.isOnline) {
            NicoidUtils.showErrorToast(this.activity.getString(R.string.playerOffline), this.activity);
        } else if (this.isLoggedIn) {
            this.nicoApi.showMyListDialog(this.videoId);
        } else {
            NicoidUtils.showErrorToast(this.activity.getString(R.string.playerNotLogin), this.activity);
        }
    }
}
