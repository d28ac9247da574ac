/*
 * Plays a video either in a floating overlay window or, in background mode, with only a foreground
 * notification, as a started service. onStartCommand does one of two things: it handles a
 * media-button code for the running player, or it tears down any previous video and builds a new
 * popup. For the new popup, a VideoInfoLoader reports a stream key, and preparePlayer then reads
 * either a cached mp4 or a loopback HTTP address once a LocalVideoServer signals it is waiting.
 * onPlayerReady is reached from the prepared listener or from the comment panel. It enables the
 * controls and starts a one-second progress timer. Static fields share the player, comment panel,
 * resume position and popup geometry with other classes and across restarts. Touches drag or
 * resize the popup, and playAdjacent steps through a playlist by restarting this same service.
 */
package com.ralnevex.nicoid;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.CookieStore;

import com.ralnevex.nicoid.callback.CacheController;
import com.ralnevex.nicoid.callback.CommentListener;
import com.ralnevex.nicoid.callback.LoaderListener;
import com.ralnevex.nicoid.callback.PopupCallback;
import com.ralnevex.nicoid.callback.BooleanCallback;
import com.ralnevex.nicoid.callback.PlayerEventListener;

/**
 * Implements BooleanCallback through playAdjacent, so holders of that callback can step the
 * playlist, and OnTouchListener so the popup view's touches drive dragging and corner resizing.
 */
public class NicoidPopupViewService extends Service implements View.OnTouchListener, BooleanCallback {
    /**
     * Static, so activities, the comment panel and the anonymous callbacks all reach the same
     * player. preparePlayer creates it and releaseResources nulls it, which is why nearly every
     * use checks for null first.
     */
    static NicoPlayer player;
    /**
     * True from the full-start branch of onStartCommand until releaseResources. It gates
     * media-button handling, supplies the default background flag for the overlay check, and tells
     * a new start that the old popup must be released first.
     */
    static boolean running = false;
    static PopupCallback listener;
    static CommentPanel commentManager;
    static String currentVideoId = "";
    /**
     * Position in milliseconds to resume from. It is reset to 0 on each start, taken from the
     * nowpoti extra, refreshed every second in background mode and before opening fullscreen, and
     * sought to by onPlayerReady when positive.
     */
    static int resumePosition = 0;
    /**
     * Last window offsets of the popup, kept static so the next start places the new window where
     * the previous one was left.
     */
    static int popupX = 0;
    static int popupY = 0;
    /**
     * Popup height in pixels, shared across starts. updateLayoutSize and the resize drag clamp it
     * between minHeight and maxHeight, and the width is always derived from it through the video
     * aspect ratio or 16:9.
     */
    static float popupHeight = 288.0f;
    /**
     * Latest info bundle from the loader. It is passed as the infodata extra to the fullscreen and
     * background-notification activities, and cleared on release.
     */
    static Bundle infoData;
    /**
     * When true, no window is added and no display surface is set. Progress then goes to the
     * notification and to listener instead of the popup's views.
     */
    static boolean isBackgroundPlay;
    static boolean hasPlaylist;
    static String commentString;
    /**
     * Screen scaled density, boxed because onStartCommand stores a Float. It sizes minHeight and
     * the corner hot zones in onTouch.
     */
    private static Float density;
    /**
     * True while the user is dragging the seek bar. The progress timer then skips its whole update
     * so it does not pull the thumb back to the playing position.
     */
    boolean seeking;
    /**
     * True when an mp4 for videoId exists in the cache directory. It makes the seek bar's
     * secondary progress cover the whole duration and is passed to the info loader.
     */
    boolean isCached;
    private RelativeLayout topMenuLayout;
    Timer progressTimer;
    ArrayList<VideoItem> playlist;
    boolean loopPlayback;
    Button nextButton;
    Button prevButton;
    boolean remoteControlSupported = false;
    Button playButton;
    int notificationId = 25251;
    NotificationManager notificationManager;
    android.support.v4.app.NotificationCompat.Builder notificationBuilder;
    PendingIntent contentIntent;
    ProgressBar loadingBar;
    private LinearLayout controllerLayout;
    View popupView;
    String videoId;
    Handler handler = new Handler();
    RemoteControlClient remoteClient;
    /**
     * Count of progress-timer ticks since the controls were last shown or the user last moved the
     * seek bar. Once it exceeds three, the visible controls hide again.
     */
    int tickCount = 0;
    Button fullscreenButton;
    Button infoButton;
    Button commentButton;
    TextView positionText;
    LocalVideoServer videoServer;
    private String logText = "";
    String videoTitle = "";
    private String tickerText = null;
    /**
     * Height when a corner drag began. A nonzero value also acts as the resize-mode flag for
     * ACTION_MOVE until ACTION_UP sets it back to 0.
     */
    private float dragStartHeight;
    private WindowManager windowManager;
    private int startId;
    /**
     * Position of the current video in playlist. playAdjacent advances it past entries marked
     * isAd, and a new start reads it from the playlistposition extra.
     */
    private int playlistIndex = 0;
    /**
     * Largest allowed popup height. It is recomputed in updateLayoutSize as the height of a popup
     * spanning the screen width.
     */
    private float maxHeight = 0;
    /**
     * Smallest popup height. onStartCommand replaces this initial 60 with 60 scaled by density.
     */
    private float minHeight = 60;
    Context context;
    private WindowManager.LayoutParams layoutParams;
    private SurfaceHolder surfaceHolder;
    /**
     * Resize state. Index 0 and 1 hold the window x and y of the corner that stays fixed; index 2
     * holds the grabbed corner code; index 3 holds the touch's raw Y minus statusBarTop when the
     * drag began.
     */
    private int[] dragState = new int[]{0, 0, 0, 0};
    /**
     * Top of the visible display frame. It is subtracted from raw touch Y so touch positions line
     * up with layoutParams.y.
     */
    private int statusBarTop = 0;
    private AudioManager audioManager;
    private GestureDetector gestureDetector;
    SeekBar seekBar;
    private VideoInfoLoader infoLoader;
    private NgManager ngManager;
    /**
     * Distance from the window's top-left to the finger at ACTION_DOWN. Moves subtract it so the
     * popup follows the finger without jumping.
     */
    private float touchOffsetY = 0, touchOffsetX = 0;
    private RelativeLayout videoLayout;
    private SurfaceView surfaceView;
    private boolean isOnline;
    private boolean isLoggedIn;
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * From the player_stability preference. When true, findCachedFile ignores the cache, so
     * playback always uses the loopback stream.
     */
    private boolean stabilityMode;
    /**
     * Video size in pixels, 0 until the player reports it and again after releaseResources. A zero
     * width selects the 16:9 fallback in every size calculation.
     */
    int videoHeight = 0;
    int videoWidth = 0;
    /**
     * Video length in milliseconds from the prepared player; the seek bar max, labels and buffer
     * calculation all use it.
     */
    int duration = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Screen width and height change with rotation, so maxHeight and the popup size are
        // recomputed from the new metrics.
        updateLayoutSize();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Sets an AppCompat theme on the application context during creation; onStartCommand later
        // applies the app's chosen theme to the service itself.
        getApplicationContext().setTheme(R.style.Theme_AppCompat_Light);
    }

    /**
     * Returns the path of videoId's mp4 in the cache directory and sets isCached from whether it
     * exists; a missing file gives null. In stability mode it returns null without looking and
     * leaves isCached as it was, so callers then take the streaming path.
     */
    private String findCachedFile() {
        String str = null;
        if (!this.stabilityMode) {
            File cacheFile = new File(VideoCache.getCacheDir(this.context) + "/nicoid/nicoid_cache/", this.videoId + ".mp4");
            if (cacheFile.exists()) {
                str = cacheFile.getPath();
                this.isCached = true;
            } else {
                this.isCached = false;
            }
        }
        return str;
    }

    /**
     * Builds a new NicoPlayer for the current video and installs all of its callbacks. The player
     * reads the cached file when findCachedFile finds one; otherwise it reads the loopback address
     * with url appended. Preparation is asynchronous, and readiness continues in the prepared
     * listener. Any exception is printed and not rethrown.
     */
    private void preparePlayer(String url) {
        try {
            player = new NicoPlayer();
            String cachePath = findCachedFile();
            if (cachePath == null) {
                NicoidLogger.append("メディアプaaaa:" + url);
                // A null url, or one of four characters or fewer, is replaced by a fixed short
                // address, so setDataSource still gets an http path.
                String source = url == null || url.length() <= 4 ? "http://a" : url;
                // The player reads from a local HTTP address with the stream key appended, never
                // directly from the remote host; videoServer is started before this path is taken.
                player.setDataSource("http://127.0.0.1:52862/" + source);
            } else {
                player.setDataSource(cachePath);
            }
            // Background play attaches no display, so only audio is rendered.
            if (!isBackgroundPlay) {
                player.setDisplay(this.surfaceHolder);
            }
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.prepareAsync();
            // The switch treats state 0 as playing and state 1 as paused. The button shows the
            // icon of the action a tap would take, and the remote-control client mirrors the same
            // state.
            player.listener = new PlayerEventListener() {
                @Override
                public final void onPlayStateChanged(int state) {
                    switch (state) {
                        case 0:
                            if (!NicoidPopupViewService.isBackgroundPlay) {
                                NicoidPopupViewService.this.playButton.setBackgroundResource(R.drawable.pause);
                            }
                            if (NicoidPopupViewService.this.remoteControlSupported && NicoidUtils.getSdkVersion() >= 14 && NicoidPopupViewService.this.remoteClient != null) {
                                NicoidPopupViewService.this.remoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                            }
                            break;
                        case 1:
                            if (!NicoidPopupViewService.isBackgroundPlay) {
                                NicoidPopupViewService.this.playButton.setBackgroundResource(R.drawable.play);
                            }
                            if (NicoidPopupViewService.this.remoteControlSupported && NicoidUtils.getSdkVersion() >= 14 && NicoidPopupViewService.this.remoteClient != null) {
                                NicoidPopupViewService.this.remoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
            // Only stores the new dimensions; the popup is resized with them on the next
            // updateLayoutSize call or resize drag.
            player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public final void onVideoSizeChanged(MediaPlayer mp, int arg1, int arg2) {
                    NicoidPopupViewService.this.videoHeight = mp.getVideoHeight();
                    NicoidPopupViewService.this.videoWidth = mp.getVideoWidth();
                }
            });
            // At the end of a video, the playlist is tried first. Only when playAdjacent returns
            // false does the loop preference decide between restarting from 0 and pausing with the
            // controls shown.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public final void onCompletion(MediaPlayer arg0) {
                    if (!NicoidPopupViewService.this.playAdjacent(true)) {
                        if (!NicoidPopupViewService.this.loopPlayback) {
                            NicoidPopupViewService.this.setControlsState(2);
                            if (NicoidPopupViewService.player != null) {
                                NicoidPopupViewService.player.pause();
                                // The playing flag is cleared alongside pause so the NicoPlayer's
                                // own state agrees with the stopped playback.
                                NicoidPopupViewService.player.playing = false;
                            }
                        } else if (NicoidPopupViewService.player != null) {
                            NicoidPopupViewService.player.seekTo(0);
                            NicoidPopupViewService.player.start();
                        }
                    }
                }
            });
            // Undoes what onStopTrackingTouch and buffering set up: seeking is unlocked and the
            // spinner is hidden once the seek lands.
            player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public final void onSeekComplete(MediaPlayer mp) {
                    try {
                        if (NicoidPopupViewService.player != null) {
                            NicoidPopupViewService.player.setSeekLocked(false);
                        }
                        NicoidPopupViewService.this.loadingBar.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                /**
                 * Buffering start locks seeking and shows the spinner. Every other code unlocks seeking and
                 * hides it. Returning true marks the info as handled.
                 */
                @Override
                public final boolean onInfo(MediaPlayer mp, int what, int extra) {
                    try {
                        // Every info event is logged with its what and extra codes before the
                        // spinner decision below.
                        NicoidLogger.append("メディアプレイヤーINFO:" + what + " / " + extra);
                        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                            if (NicoidPopupViewService.player != null) {
                                NicoidPopupViewService.player.setSeekLocked(true);
                            }
                            NicoidPopupViewService.this.loadingBar.setVisibility(View.VISIBLE);
                        } else {
                            if (NicoidPopupViewService.player != null) {
                                NicoidPopupViewService.player.setSeekLocked(false);
                            }
                            NicoidPopupViewService.this.loadingBar.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                // Shows the failure in red on the log text. An IO extra selects the
                // could-not-get-video message; otherwise a what of -38 selects the retry message;
                // anything else gets the generic one. Returning true marks the error handled, so
                // MediaPlayer does not go on to call the completion listener.
                @Override
                public final boolean onError(MediaPlayer arg0, int what, int extra) {
                    ((TextView) NicoidPopupViewService.this.popupView.findViewById(R.id.logtext)).setVisibility(View.VISIBLE);
                    ((TextView) NicoidPopupViewService.this.popupView.findViewById(R.id.logtext)).setTextColor(Color.RED);
                    ((TextView) NicoidPopupViewService.this.popupView.findViewById(R.id.logtext)).setText(extra == MediaPlayer.MEDIA_ERROR_IO ? NicoidPopupViewService.this.getString(R.string.playerNotGetVideo) : what == -38 ? NicoidPopupViewService.this.getString(R.string.playerErrorRetry) : NicoidPopupViewService.this.getString(R.string.playerError));
                    // Comment scrolling is stopped so comments do not keep moving over a failed
                    // video.
                    if (NicoidPopupViewService.commentManager != null) {
                        NicoidPopupViewService.commentManager.stop();
                    }
                    return true;
                }
            });
            // No buffering listener: the timer derives buffer progress from the local server's byte counts.
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                // Marks the player prepared and takes the video size from it. onPlayerReady runs
                // at once only in background mode or when the comment panel's load returns false.
                // When load returns true in foreground mode, the panel's onPlaybackStart leads
                // there instead. With no comment panel, nothing follows from this callback.
                @Override
                public final void onPrepared(MediaPlayer arg0) {
                    NicoidPopupViewService.player.prepared = true;
                    NicoidPopupViewService.this.videoHeight = NicoidPopupViewService.player.getVideoHeight();
                    NicoidPopupViewService.this.videoWidth = NicoidPopupViewService.player.getVideoWidth();
                    if (NicoidPopupViewService.commentManager != null && (!NicoidPopupViewService.commentManager.load(NicoidPopupViewService.player, true) || NicoidPopupViewService.isBackgroundPlay)) {
                        NicoidPopupViewService.this.onPlayerReady();
                    }
                }
            });
            // The comment panel's ready callback also leads to onPlayerReady;
            // the prepared listener above decides when the prepared callback does.
            commentManager.setListener(new CommentListener() {
                @Override
                public final void onCommentListLoaded(ArrayList<Comment> arrayList) {
                }

                @Override
                public final void onPlaybackStart() {
                    // Posted to the handler created with the service, so onPlayerReady, which
                    // touches views, runs on that thread whichever thread raised the callback.
                    NicoidPopupViewService.this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            NicoidPopupViewService.this.onPlayerReady();
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recomputes the screen metrics and maxHeight, clamps popupHeight, and sizes the comment
     * layer, surface and video container to identical dimensions. It is called on start, on
     * configuration change and when the player is ready. Exceptions, such as views not yet
     * created, are printed and the sizes left alone.
     */
    final void updateLayoutSize() {
        try {
            float height = popupHeight;
            Display display = this.windowManager.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            density = metrics.scaledDensity;
            this.screenWidth = metrics.widthPixels;
            this.screenHeight = metrics.heightPixels;
            // maxHeight is the height of a popup as wide as the screen. A 1080 px wide screen and
            // a 640x360 video give 1080*360/640 = 607.5; with no video size yet, the 16:9 fallback
            // gives 1080*9/16, also 607.5.
            this.maxHeight = this.videoWidth != 0 ? (float) this.screenWidth * this.videoHeight / this.videoWidth : this.screenWidth * 9.0f / 16.0f;
            if (height > this.maxHeight) {
                height = this.maxHeight;
            }
            // The minimum is checked last, so if maxHeight were smaller than minHeight, the
            // minimum would win.
            if (height < this.minHeight) {
                height = this.minHeight;
            }
            // The clamped value is written back so later starts and resize drags begin from a
            // valid height.
            popupHeight = height;
            float width;
            if (this.videoWidth != 0) {
                // Width follows the video aspect ratio. At height 288 with a 640x360 video,
                // 640*288/360 = 512; with no video size, 288*16/9 is also 512.
                width = this.videoWidth * height / this.videoHeight;
            } else {
                width = height * 16.0f / 9.0f;
            }
            commentManager.setLayoutParams(new LinearLayout.LayoutParams((int) width, (int) height));
            this.surfaceView.setLayoutParams(new LinearLayout.LayoutParams((int) width, (int) height));
            this.videoLayout.setLayoutParams(new LinearLayout.LayoutParams((int) width, (int) height));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on a worker thread started by onVideoInfo. It tries the shared ImageLoader2 bitmap
     * cache first. An http address is downloaded with at most three attempts; any other value is
     * treated as a cache name, and its .thm file is decoded. A found bitmap becomes the
     * remote-control artwork on the handler's thread.
     */
    private void loadThumbnail(String thumbUrl) {
        int errorCount = 0;
        Bitmap thumb = (Bitmap) ImageLoader2.bitmapCache.get(thumbUrl);
        if (thumbUrl.startsWith("http")) {
            // Repeats while there is no usable bitmap (null or recycled), up to three tries. Every
            // failure path sets thumb to null so the next try runs.
            for (; (thumb == null || thumb.isRecycled()) && errorCount < 3; errorCount++) {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(thumbUrl).openConnection();
                    conn.setRequestMethod("GET");
                    conn.setInstanceFollowRedirects(true);
                    // Each try waits at most five seconds to connect; no read timeout is set here.
                    conn.setRequestProperty("Accept-Language", "jp");
                    conn.setConnectTimeout(5000);
                    conn.connect();
                    BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    try {
                        if (conn.getResponseCode() == 200) {
                            byte[] bytes = new byte[4096];
                            while (true) {
                                int r = bis.read(bytes);
                                if (r == -1) {
                                    break;
                                }
                                try {
                                    baos.write(bytes, 0, r);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    break;
                                }
                            }
                            byte[] thumbData = baos.toByteArray();
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // RGB_565 stores two bytes per pixel instead of four, halving the
                            // memory of an artwork that needs no transparency.
                            options.inPreferredConfig = Bitmap.Config.RGB_565;
                            thumb = BitmapFactory.decodeByteArray(thumbData, 0, thumbData.length, options);
                            // continue jumps to the loop update, and the now non-null thumb ends
                            // the loop. The finally block still closes both streams first.
                            continue;
                        }
                        // A non-200 response yields no bitmap, so the loop requests again until
                        // the tries run out.
                        thumb = null;
                    } finally {
                        baos.close();
                        bis.close();
                    }
                } catch (SocketTimeoutException e2) {
                    e2.printStackTrace();
                    thumb = null;
                } catch (Exception e3) {
                    e3.printStackTrace();
                    thumb = null;
                }
            }
        } else if (thumb == null || thumb.isRecycled()) {
            try {
                File thumbFile = new File(VideoCache.getCacheDir(this.context) + "/nicoid/nicoid_cache/" + thumbUrl + ".thm");
                if (!thumbFile.exists()) {
                    // Without a cached thumbnail file, the artwork is simply left unset.
                    return;
                }
                thumb = BitmapFactory.decodeStream(new FileInputStream(thumbFile));
            } catch (Exception e4) {
            }
        }
        if (thumb != null) {
            // A mutable copy is posted rather than the cached instance, which the checks above
            // treat as possibly recycled.
            final Bitmap bitmap = thumb.copy(thumb.getConfig(), true);
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // editMetadata(false) keeps the title and artist applied in onVideoInfo and
                    // only adds the artwork.
                    RemoteControlClient.MetadataEditor metadataEditor = NicoidPopupViewService.this.remoteClient.editMetadata(false);
                    metadataEditor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, bitmap);
                    metadataEditor.apply();
                }
            });
        }
    }

    /**
     * Switches the popup from loading to playing. It needs both the player and the comment panel,
     * and does nothing otherwise. It sets up the notification for background play, the buttons and
     * seek bar, the progress timer and the resume seek. Each call replaces the seek bar listener,
     * button listeners and progressTimer reference.
     */
    final void onPlayerReady() {
        if (player != null && commentManager != null) {
            // For background play, the notification now opens the video info activity with
            // infoData, listener learns the intent, and playback is started here. The foreground
            // path in this method never calls start.
            if (isBackgroundPlay) {
                Intent videoInfoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.nicovideo.jp/watch/" + this.videoId));
                videoInfoIntent.setClassName("com.ralnevex.nicoid", "com.ralnevex.nicoid.NicoidVideoInfoActivity");
                videoInfoIntent.putExtra("infodata", infoData);
                videoInfoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.contentIntent = PendingIntent.getActivity(this.context, 0, videoInfoIntent, 0);
                this.notificationBuilder.setContentIntent(this.contentIntent);
                this.notificationBuilder.setSmallIcon(R.drawable.notify_bgplay);
                this.notificationBuilder.setContentTitle(this.videoTitle);
                this.notificationBuilder.setContentText(this.context.getString(R.string.backgroundplayNotifyText));
                this.notificationManager.notify(this.notificationId, this.notificationBuilder.build());
                if (listener != null) {
                    listener.onBackgroundStart(videoInfoIntent);
                }
                player.start();
            }
            // Reveals the play button and, when a playlist exists, next and previous.
            // setControlsState(1) then keeps the controller bar hidden until a tap shows it.
            this.loadingBar.setVisibility(View.GONE);
            this.playButton.setVisibility(View.VISIBLE);
            if (hasPlaylist && this.playlist != null) {
                this.nextButton.setVisibility(View.VISIBLE);
                this.prevButton.setVisibility(View.VISIBLE);
            }
            ((TextView) this.popupView.findViewById(R.id.logtext)).setVisibility(View.GONE);
            setControlsState(1);
            // The video size is known by now, so the popup takes the real aspect ratio instead of
            // 16:9.
            updateLayoutSize();
            commentManager.load(player, true);
            if (listener != null) {
                listener.onPlaybackReady();
            }
            // Seek bar values are milliseconds, while the labels show whole seconds via
            // formatTime.
            this.duration = player.getDuration();
            this.seekBar.setMax(this.duration);
            ((TextView) this.popupView.findViewById(R.id.duration)).setText(formatTime(this.duration / 1000));
            // A cached file is fully available, so its buffer bar is full at once; streamed video
            // starts at zero and is filled in by the timer.
            if (this.isCached) {
                this.seekBar.setSecondaryProgress(this.duration);
            } else {
                this.seekBar.setSecondaryProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                int seekTarget = 0;

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user moves record a target, reset the auto-hide count and set seeking.
                    // Programmatic setProgress from the timer only refreshes the position label.
                    if (fromUser) {
                        this.seekTarget = progress;
                        NicoidPopupViewService.this.tickCount = 0;
                        NicoidPopupViewService.this.seeking = true;
                    }
                    NicoidPopupViewService.this.positionText.setText(NicoidPopupViewService.formatTime(progress / 1000));
                }

                @Override
                public final void onStartTrackingTouch(SeekBar arg0) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar arg0) {
                    try {
                        // The seek is issued once, on release, rather than on every move. The
                        // spinner shown here is hidden by onSeekComplete or by an info event.
                        NicoidPopupViewService.player.seekTo(this.seekTarget);
                        NicoidPopupViewService.this.loadingBar.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                    }
                    // Clearing seeking lets the timer resume updating the thumb from the player.
                    NicoidPopupViewService.this.seeking = false;
                }
            });
            // Daemon timer that fires every second from time 0 on its own thread. Work is skipped
            // entirely while the user drags the seek bar, and view updates are posted to the
            // handler.
            this.progressTimer = new Timer(true);
            this.progressTimer.schedule(new TimerTask() {
                int lastPosition = -1;

                @Override
                public final void run() {
                    try {
                        if (!NicoidPopupViewService.this.seeking) {
                            long bufferProgressL = 0;
                            // The position is captured only while the controls are visible; -1
                            // tells the posted runnable to leave the label and thumb alone.
                            if (NicoidPopupViewService.this.setControlsState(3)) {
                                this.lastPosition = NicoidPopupViewService.player.getCurrentPosition();
                            } else {
                                this.lastPosition = -1;
                            }
                            if (NicoidPopupViewService.this.isCached) {
                                bufferProgressL = (long) NicoidPopupViewService.this.duration;
                            } else if (NicoidPopupViewService.this.videoServer != null) {
                                long writtenBytes = NicoidPopupViewService.this.videoServer.getWrittenBytes();
                                long totalBytes = NicoidPopupViewService.this.videoServer.getTotalBytes();
                                if (!(writtenBytes == 0 || totalBytes == 0)) {
                                    // Buffer position is the duration scaled by the bytes the
                                    // local server has written. A 120000 ms video with 5,000,000
                                    // of 20,000,000 bytes written gives 120000*5000000/20000000 =
                                    // 30000, so the bar is buffered to 30 s. The product is taken
                                    // in long to avoid int overflow.
                                    bufferProgressL = (long) ((int) ((((long) NicoidPopupViewService.this.duration) * NicoidPopupViewService.this.videoServer.getWrittenBytes()) / NicoidPopupViewService.this.videoServer.getTotalBytes()));
                                }
                            }
                            // In background mode each tick saves the position as resumePosition,
                            // rewrites the notification as "mm:ss / mm:ss", and forwards progress
                            // and buffer values to listener on the handler's thread.
                            if (NicoidPopupViewService.isBackgroundPlay) {
                                NicoidPopupViewService.resumePosition = NicoidPopupViewService.player.getCurrentPosition();
                                final CharSequence now = NicoidPopupViewService.formatTime(NicoidPopupViewService.resumePosition == 0 ? 0 : NicoidPopupViewService.resumePosition / 1000);
                                final CharSequence total = NicoidPopupViewService.formatTime(NicoidPopupViewService.this.duration == 0 ? 0 : NicoidPopupViewService.this.duration / 1000);
                                if (NicoidPopupViewService.this.notificationBuilder != null) {
                                    NicoidPopupViewService.this.notificationBuilder.setContentTitle(NicoidPopupViewService.this.videoTitle);
                                    NicoidPopupViewService.this.notificationBuilder.setContentText(now + " / " + total);
                                    NicoidPopupViewService.this.notificationManager.notify(NicoidPopupViewService.this.notificationId, NicoidPopupViewService.this.notificationBuilder.build());
                                }
                                final int bufferProgress = (int) bufferProgressL;
                                NicoidPopupViewService.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        if (NicoidPopupViewService.listener != null) {
                                            NicoidPopupViewService.listener.onProgress(NicoidPopupViewService.this, (String) now, (String) total, NicoidPopupViewService.resumePosition, NicoidPopupViewService.this.duration);
                                            NicoidPopupViewService.listener.onBufferProgress(bufferProgress);
                                        }
                                    }
                                });
                            }
                            if (NicoidPopupViewService.this.handler != null) {
                                final int finalBufferProgressL = (int) bufferProgressL;
                                NicoidPopupViewService.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        try {
                                            NicoidPopupViewService.this.tickCount = NicoidPopupViewService.this.tickCount + 1;
                                            if (NicoidPopupViewService.this.videoServer != null) {
                                                // Secondary progress is only updated while a video
                                                // server exists; for a cached file it keeps the full
                                                // duration set when playback became ready.
                                                NicoidPopupViewService.this.seekBar.setSecondaryProgress(finalBufferProgressL);
                                            }
                                            if (lastPosition != -1) {
                                                NicoidPopupViewService.this.positionText.setText(NicoidPopupViewService.formatTime(lastPosition == 0 ? 0 : lastPosition / 1000));
                                                NicoidPopupViewService.this.seekBar.setProgress(lastPosition);
                                                // At one tick per second, visible controls hide
                                                // about four seconds after they were shown or after
                                                // the user last moved the seek bar, since both reset
                                                // tickCount to 0.
                                                if (NicoidPopupViewService.this.tickCount > 3) {
                                                    NicoidPopupViewService.this.setControlsState(1);
                                                }
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                });
                            }
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }, 0L, 1000L);
            this.fullscreenButton.setVisibility(View.VISIBLE);
            // Stores the current position in the static resumePosition, then opens the fullscreen
            // activity for this video with infoData as a new task, since a service has no task of
            // its own.
            this.fullscreenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View arg0) {
                    if (NicoidPopupViewService.player != null) {
                        NicoidPopupViewService.resumePosition = NicoidPopupViewService.player.getCurrentPosition();
                    }
                    Intent videoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.nicovideo.jp/watch/" + NicoidPopupViewService.this.videoId));
                    videoIntent.setClassName("com.ralnevex.nicoid", "com.ralnevex.nicoid.NicoidVideoActivity");
                    videoIntent.putExtra("infodata", NicoidPopupViewService.infoData);
                    videoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    NicoidPopupViewService.this.startActivity(videoIntent);
                }
            });
            this.infoButton.setVisibility(View.VISIBLE);
            // Opens the info activity for this video as a new task; unlike the background
            // notification intent, no infodata extra is attached.
            this.infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View arg0) {
                    Intent videoInfoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.nicovideo.jp/watch/" + NicoidPopupViewService.this.videoId));
                    videoInfoIntent.setClassName("com.ralnevex.nicoid", "com.ralnevex.nicoid.NicoidVideoInfoActivity");
                    videoInfoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    NicoidPopupViewService.this.startActivity(videoInfoIntent);
                }
            });
            this.commentButton.setVisibility(View.VISIBLE);
            this.commentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View arg0) {
                    // The button icon follows what setPlaying(false) returns: true shows
                    // commenton, false shows commentoff.
                    if (NicoidPopupViewService.commentManager.setPlaying(false)) {
                        NicoidPopupViewService.this.commentButton.setBackgroundResource(R.drawable.commenton);
                    } else {
                        NicoidPopupViewService.this.commentButton.setBackgroundResource(R.drawable.commentoff);
                    }
                }
            });
            // The resume seek is issued last, after the seek bar listener and timer exist, and
            // only for a positive saved position.
            if (resumePosition > 0) {
                player.seekTo(resumePosition);
            }
        }
    }

    /**
     * Unregisters media-button and remote-control handling, releases playback resources, notifies
     * listener, and removes the foreground notification.
     */
    @Override
    public void onDestroy() {
        if (this.audioManager != null) {
            // A new ComponentName equals the registered one because ComponentName compares by
            // package and class name.
            this.audioManager.unregisterMediaButtonEventReceiver(new ComponentName(this, NicoidMediaButtonReceiver.class));
        }
        if (this.remoteControlSupported && NicoidUtils.getSdkVersion() >= 14) {
            if (this.audioManager != null) {
                this.audioManager.unregisterRemoteControlClient(this.remoteClient);
            }
            this.remoteClient = null;
        }
        // Resources are released before listener hears onServiceStopped, so the static player and
        // comment panel are already null when it reacts.
        releaseResources();
        if (listener != null) {
            listener.onServiceStopped();
        }
        stopForeground(true);
        if (this.notificationManager != null) {
            this.notificationManager.cancel(this.notificationId);
        }
        super.onDestroy();
    }

    /**
     * Takes one of four branches in order: refuse while the sender service is connected; request
     * overlay permission; apply a media-button code to a running player; or perform a full start
     * of a new video. A null intent does nothing. START_NOT_STICKY is returned in every case.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle streamData;
        String cookie;
        super.onStartCommand(intent, flags, startId);
        this.startId = startId;
        setTheme(NicoidUtils.getTheme());
        // Cleared on every start; only a nowpoti extra in the full-start branch gives it a new
        // value.
        resumePosition = 0;
        if (intent != null) {
            if (NicoidChormecastSenderService.connected) {
                stopSelf();
                NicoidUtils.showErrorToast(getString(R.string.castNow), getApplicationContext());
            } else if (!intent.getBooleanExtra("isBackgroundPlay", running && isBackgroundPlay) && NicoidUtils.getSdkVersion() >= 23 && !Settings.canDrawOverlays(this)) {
                Intent overlayIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                overlayIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(overlayIntent);
                stopSelf();
                NicoidUtils.showToast(getString(R.string.getOverlayPermission), 1, getApplicationContext());
            } else if (running && intent.hasExtra("MediaButtonCode")) {
                switch (intent.getIntExtra("MediaButtonCode", 0)) {
                    case 1:
                        stopSelf(this.startId);
                        break;
                    case 2:
                        if (player != null) {
                            player.start();
                        }
                        break;
                    case 3:
                        if (player != null) {
                            player.pause();
                        }
                        break;
                    case 4:
                        if (player != null) {
                            playAdjacent(true);
                        }
                        break;
                    case 5:
                        if (player != null) {
                            // Past the first three seconds "previous" restarts the current video
                            if (player.getCurrentPosition() > 3000) {
                                player.seekTo(0);
                                break;
                            }
                            // Within the first three seconds, previous moves to the preceding
                            // playlist entry instead.
                            playAdjacent(false);
                        }
                        break;
                    case 6:
                        if (player != null) {
                            if (player.isPlaying()) {
                                player.pause();
                                break;
                            }
                            player.start();
                        }
                        break;
                    default:
                        break;
                }
            } else {
                // Full start of a new video. It registers media-button handling, releases any
                // earlier video, creates the foreground notification, inflates and wires the
                // popup, creates the comment panel and info loader, and adds the window unless
                // playing in the background.
                ComponentName mbrName = new ComponentName(this, NicoidMediaButtonReceiver.class);
                this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                this.audioManager.registerMediaButtonEventReceiver(mbrName);
                if (this.remoteControlSupported && NicoidUtils.getSdkVersion() >= 14) {
                    if (this.remoteClient == null) {
                        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                        mediaButtonIntent.setComponent(mbrName);
                        this.remoteClient = new RemoteControlClient(PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0));
                        this.audioManager.registerRemoteControlClient(this.remoteClient);
                        this.remoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                        this.remoteClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS | RemoteControlClient.FLAG_KEY_MEDIA_PLAY | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_STOP | RemoteControlClient.FLAG_KEY_MEDIA_NEXT);
                        // Any audio focus change, gain or loss, pauses the player and drops the
                        // remote-control client. The request asks for lasting focus on the music
                        // stream.
                        this.audioManager.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {
                            @Override
                            public final void onAudioFocusChange(int focusChange) {
                                if (NicoidPopupViewService.player != null) {
                                    NicoidPopupViewService.player.pause();
                                }
                                NicoidPopupViewService.this.audioManager.unregisterRemoteControlClient(NicoidPopupViewService.this.remoteClient);
                                NicoidPopupViewService.this.remoteClient = null;
                            }
                        }, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                    }
                }
                // A start while running, as playAdjacent causes through startService on this same
                // service, tears down the old window, timer, server, comments, loader and player
                // before the new popup is built.
                if (running) {
                    releaseResources();
                }
                // Read only after releaseResources, which resets the flag to false, so the new
                // start's extra is what counts.
                isBackgroundPlay = intent.getBooleanExtra("isBackgroundPlay", false);
                this.tickerText = intent.getStringExtra("tickerText");
                this.videoTitle = this.tickerText;
                this.context = this;
                this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                this.notificationBuilder = new android.support.v4.app.NotificationCompat.Builder(this.context);
                // An empty Intent is the initial content intent; for background play,
                // onPlayerReady later swaps in the video info activity.
                this.contentIntent = PendingIntent.getActivity(this.context, 0, new Intent(), 0);
                this.notificationBuilder.setContentIntent(this.contentIntent);
                this.notificationBuilder.setAutoCancel(false);
                if (isBackgroundPlay) {
                    this.notificationBuilder.setSmallIcon(R.drawable.notify_bgplay);
                    if (this.tickerText == null) {
                        this.tickerText = this.context.getString(R.string.backgroundplayNotifyTitle);
                    }
                    this.notificationBuilder.setContentTitle(this.tickerText);
                    this.notificationBuilder.setContentText(this.context.getString(R.string.backgroundplayNotifyText));
                    this.notificationBuilder.setContentIntent(this.contentIntent);
                } else {
                    this.notificationBuilder.setSmallIcon(R.drawable.notify_bgplay);
                    this.notificationBuilder.setContentTitle(this.context.getString(R.string.popupplayNotifyTitle));
                    this.notificationBuilder.setContentText(this.context.getString(R.string.popupplayNotifyText));
                    this.notificationBuilder.setContentIntent(this.contentIntent);
                }
                this.notificationManager.notify(this.notificationId, this.notificationBuilder.build());
                // startForeground uses the same id as notify, so every later notify with
                // notificationId updates this foreground notification in place.
                startForeground(this.notificationId, this.notificationBuilder.build());
                Bundle extras = intent.getExtras();
                // A playlist is loaded only when continuous play is on globally and this start's
                // extras ask for it.
                if (NicoidVideoListActivity.continuousPlay && extras.getBoolean("isContinuousPlay", false)) {
                    this.playlist = NicoidUtils.getPlaylist();
                }
                if (this.playlist != null) {
                    // Index of the starting entry, put in the extras by playAdjacent or the
                    // caller, so playAdjacent steps from the right place.
                    this.playlistIndex = extras.getInt("playlistposition");
                    hasPlaylist = true;
                } else {
                    hasPlaylist = false;
                }
                running = true;
                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                // A system-alert window sized to its content. NOT_FOCUSABLE and NOT_TOUCH_MODAL
                // let key events and touches outside the popup reach the apps behind it.
                this.layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT);
                this.windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                // Top-left gravity makes x and y plain offsets from the screen's top-left corner,
                // which the drag arithmetic in onTouch assumes.
                this.layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                this.layoutParams.x = popupX;
                this.layoutParams.y = popupY;
                this.isLoggedIn = NicoidUtils.isLoggedIn(this);
                this.isOnline = NicoidUtils.isNetworkAvailable(this);
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.context);
                this.stabilityMode = settings.getBoolean("player_stability", false);
                this.loopPlayback = settings.getBoolean("player_isloop", true);
                this.popupView = layoutInflater.inflate(R.layout.popup, null);
                this.surfaceView = (SurfaceView) this.popupView.findViewById(R.id.surfaceView1);
                this.surfaceHolder = this.surfaceView.getHolder();
                this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                this.seekBar = (SeekBar) this.popupView.findViewById(R.id.seekBar);
                this.positionText = (TextView) this.popupView.findViewById(R.id.position);
                this.loadingBar = (ProgressBar) this.popupView.findViewById(R.id.videopro);
                this.controllerLayout = (LinearLayout) this.popupView.findViewById(R.id.controller);
                this.videoLayout = (RelativeLayout) this.popupView.findViewById(R.id.videoLayout);
                this.topMenuLayout = (RelativeLayout) this.popupView.findViewById(R.id.topmenulay);
                this.playButton = (Button) this.popupView.findViewById(R.id.viewbutton);
                // Play, navigation and action buttons stay hidden until onPlayerReady shows the
                // ones that apply.
                this.playButton.setVisibility(View.GONE);
                this.playButton.setBackgroundResource(R.drawable.pause);
                this.nextButton = (Button) this.popupView.findViewById(R.id.nextbutton);
                this.nextButton.setVisibility(View.GONE);
                this.prevButton = (Button) this.popupView.findViewById(R.id.prevbutton);
                this.prevButton.setVisibility(View.GONE);
                this.fullscreenButton = (Button) this.popupView.findViewById(R.id.fullscbutton);
                this.fullscreenButton.setVisibility(View.GONE);
                this.fullscreenButton.setBackgroundResource(R.drawable.fullscreen);
                this.infoButton = (Button) this.popupView.findViewById(R.id.infobutton);
                this.infoButton.setVisibility(View.GONE);
                this.infoButton.setBackgroundResource(R.drawable.info);
                this.commentButton = (Button) this.popupView.findViewById(R.id.commentbutton);
                this.commentButton.setVisibility(View.GONE);
                this.commentButton.setBackgroundResource(R.drawable.commenton);
                ((TextView) this.popupView.findViewById(R.id.duration)).setText("00:00");
                ((TextView) this.popupView.findViewById(R.id.position)).setText("00:00");
                this.logText = "";
                // All touches on the popup go to onTouch, which feeds the gesture detector and
                // then handles drag and resize.
                this.popupView.setOnTouchListener(this);
                Display display = this.windowManager.getDefaultDisplay();
                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);
                density = Float.valueOf(metrics.scaledDensity);
                this.screenWidth = metrics.widthPixels;
                this.screenHeight = metrics.heightPixels;
                this.ngManager = new NgManager(this.context, this.isOnline);
                // A new comment panel is created on every full start and stored statically; the NG
                // manager feeds into it through its feed field.
                commentManager = new CommentPanel(this, this.ngManager, density, (LinearLayout) this.popupView.findViewById(R.id.commentlay));
                commentManager.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                commentManager.stop();
                this.ngManager.feed = commentManager;
                // With a playlist, the panel is reset so comments from a previous entry are not
                // carried into the next one.
                if (hasPlaylist) {
                    commentManager.reset();
                }
                if (commentManager.setPlaying(true)) {
                    this.commentButton.setBackgroundResource(R.drawable.commenton);
                } else {
                    this.commentButton.setBackgroundResource(R.drawable.commentoff);
                }
                // Comment state left by the video fragment is taken over once and then cleared, so
                // a later start does not apply it again.
                if (NicoidVideoFragment.popupCommentState != null) {
                    commentManager.copyFrom(NicoidVideoFragment.popupCommentState);
                    NicoidVideoFragment.popupCommentState = null;
                }
                // 60 density-scaled pixels: at density 2 the popup can shrink to 120 px tall.
                this.minHeight = 60.0f * density.floatValue();
                this.videoId = intent.getStringExtra("url");
                if (this.videoId == null) {
                    this.videoId = "sm9";
                } else {
                    // Keeps only the optional nm, sm or so prefix and the digits after /watch/. A
                    // path such as /watch/sm123?ref=x becomes sm123; a string without /watch/ does
                    // not match and is kept unchanged.
                    this.videoId = this.videoId.replaceAll("^.*?/watch/(nm|sm|so|)([0-9]+).*?$", "$1$2");
                }
                currentVideoId = this.videoId;
                if (intent.hasExtra("infodata")) {
                    streamData = intent.getBundleExtra("infodata");
                } else {
                    streamData = null;
                }
                if (intent.hasExtra("nowpoti")) {
                    resumePosition = intent.getIntExtra("nowpoti", 0);
                }
                // Checked directly here, so isCached reflects the file even in stability mode,
                // where findCachedFile would skip it.
                if (new File(VideoCache.getCacheDir(this.context) + "/nicoid/nicoid_cache/", this.videoId + ".mp4").exists()) {
                    this.isCached = true;
                } else {
                    this.isCached = false;
                }
                // With neither a cached file nor a network, the next playlist entry is tried;
                // without one, the service stops. The rest of the setup below still runs.
                if (!this.isCached && !this.isOnline) {
                    NicoidUtils.showErrorToast(this.context.getString(R.string.playerOffline), this.context);
                    if (!playAdjacent(true)) {
                        stopSelf(this.startId);
                    }
                }
                this.infoLoader = new VideoInfoLoader(this);
                // A headless loader is used exactly when no popup will be shown.
                this.infoLoader.headless = isBackgroundPlay;
                this.infoLoader.setup(this.videoId, commentManager, this.isLoggedIn, this.isOnline, this.isCached, false);
                if (intent.hasExtra("commentstring")) {
                    try {
                        // Comment XML passed as bytes is decoded as UTF-8 and also kept in the
                        // static commentString.
                        commentManager.commentXml = new String(intent.getByteArrayExtra("commentstring"), "UTF-8");
                        commentString = commentManager.commentXml;
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                // When the info bundle carries a cookie, the loader is preloaded with it.
                if (streamData != null && (cookie = streamData.getString("cookie")) != null) {
                    this.infoLoader.preload(streamData, cookie);
                }
                this.infoLoader.callback = new LoaderListener() {
                    @Override
                    public final void onDirectPlay(String videoUrl, Bundle videoInfo, String commentXml, String cookie) {
                    }

                    @Override
                    public final void onVideoUrlWithComments(String streamKey, CookieStore cookies, String commentJson) {
                    }

                    // Messages are applied on the handler's thread. In background mode the newest
                    // message replaces logText and the notification text. In the popup, messages
                    // stack newest first: "a" then "b" gives "b\na\n".
                    @Override
                    public final void showMessage(final String log) {
                        NicoidPopupViewService.this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                if (NicoidPopupViewService.isBackgroundPlay) {
                                    NicoidPopupViewService.this.logText = log;
                                    if (NicoidPopupViewService.this.notificationBuilder != null) {
                                        NicoidPopupViewService.this.notificationBuilder.setContentTitle(NicoidPopupViewService.this.videoTitle);
                                        NicoidPopupViewService.this.notificationBuilder.setContentText(log);
                                        NicoidPopupViewService.this.notificationManager.notify(NicoidPopupViewService.this.notificationId, NicoidPopupViewService.this.notificationBuilder.build());
                                    }
                                } else {
                                    NicoidPopupViewService.this.logText = log + "\n" + NicoidPopupViewService.this.logText;
                                    ((TextView) NicoidPopupViewService.this.popupView.findViewById(R.id.logtext)).setText(NicoidPopupViewService.this.logText);
                                }
                            }
                        });
                    }

                    @Override
                    public final void onLoadFailed() {
                    }

                    // Chooses the data source once the loader has a stream key. Without a cached
                    // file, a LocalVideoServer is started with the loader's cookies; otherwise the
                    // player is prepared straight from the cache.
                    @Override
                    public final void onVideoUrl(final String streamKey, final CookieStore cookies) {
                        if (NicoidPopupViewService.this.findCachedFile() == null) {
                            // In background mode, a missing stream key leaves nothing to play. The
                            // latest log message is shown as an error, and the next entry is
                            // played or the service stops.
                            if (NicoidPopupViewService.isBackgroundPlay && streamKey == null) {
                                NicoidUtils.showErrorToast(NicoidPopupViewService.this.logText, NicoidPopupViewService.this.context);
                                if (!NicoidPopupViewService.this.playAdjacent(true)) {
                                    NicoidPopupViewService.this.stopSelf(NicoidPopupViewService.this.startId);
                                }
                                return;
                            }
                            NicoidPopupViewService.this.videoServer = new LocalVideoServer(NicoidPopupViewService.this.context, cookies);
                            NicoidPopupViewService.this.videoServer.cacheKey = NicoidPopupViewService.this.videoId;
                            // preparePlayer runs only when the server calls startWaiting, and is
                            // posted so it runs on the handler's thread with the stream key from
                            // this callback.
                            NicoidPopupViewService.this.videoServer.cacheController = new CacheController() {
                                @Override
                                public final void startWaiting() {
                                    NicoidPopupViewService.this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            NicoidPopupViewService.this.preparePlayer(streamKey);
                                        }
                                    });
                                }

                                @Override
                                public final void onCacheReady() {
                                }
                            };
                            NicoidPopupViewService.this.videoServer.start();
                        } else {
                            // The empty url is never used, because preparePlayer finds the same
                            // cached file and reads it directly.
                            NicoidPopupViewService.this.preparePlayer("");
                        }
                    }

                    @Override
                    public final void onVideoInfo(final Bundle data) {
                        // Stored statically before anything else, so the fullscreen and
                        // notification intents carry the newest info.
                        NicoidPopupViewService.infoData = data;
                        String vTitle = data.containsKey("videoTitle") ? data.getString("videoTitle") : "";
                        // HTML entities in the title are unescaped, for example "&amp;" becomes
                        // "&".
                        vTitle = org.apache.commons.lang.StringEscapeUtils.unescapeHtml(vTitle);
                        NicoidPopupViewService.this.videoTitle = vTitle;
                        if (NicoidPopupViewService.this.remoteControlSupported && NicoidUtils.getSdkVersion() >= 14) {
                            // editMetadata(true) starts from empty metadata, so only this title
                            // and artist remain; the thumbnail thread adds artwork afterwards
                            // without clearing them.
                            RemoteControlClient.MetadataEditor metadataEditor = NicoidPopupViewService.this.remoteClient.editMetadata(true);
                            metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, vTitle);
                            // The thumbnail may need a download, so it is fetched off the
                            // handler's thread.
                            new Thread(new Runnable() {
                                @Override
                                public final void run() {
                                    NicoidPopupViewService.this.loadThumbnail(data.getString("thumbImage"));
                                }
                            }).start();
                            // The artist is the nickname, else the name, else an empty string.
                            String nickname = data.getString("nickname");
                            if (nickname == null) {
                                nickname = data.getString("name");
                            }
                            if (nickname == null) {
                                nickname = "";
                            }
                            metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, nickname);
                            metadataEditor.apply();
                        }
                    }
                };
                // In background mode the loader starts at once. In the popup it waits until the
                // surface exists, so the player can be given a display.
                if (isBackgroundPlay) {
                    if (!(this.infoLoader == null || this.infoLoader.isFinished())) {
                        if (!this.infoLoader.isAlive()) {
                            this.infoLoader.start();
                        }
                    }
                } else {
                    this.surfaceHolder.addCallback(new SurfaceHolder.Callback() {
                        @Override
                        public final void surfaceCreated(SurfaceHolder holder) {
                            // Started at most once: a finished or already running loader is left
                            // alone, so recreating the surface does not start it again.
                            if (NicoidPopupViewService.this.infoLoader != null && !NicoidPopupViewService.this.infoLoader.isFinished() && !NicoidPopupViewService.this.infoLoader.isAlive()) {
                                NicoidPopupViewService.this.infoLoader.start();
                            }
                        }

                        @Override
                        public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                        }

                        @Override
                        public final void surfaceDestroyed(SurfaceHolder holder) {
                        }
                    });
                }
                // Toggles the player between playing and paused; state changes reach the icon
                // through the player's listener.
                this.playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View arg0) {
                        if (NicoidPopupViewService.player != null) {
                            if (NicoidPopupViewService.player.isPlaying()) {
                                NicoidPopupViewService.player.pause();
                            } else {
                                NicoidPopupViewService.player.start();
                            }
                        }
                    }
                });
                this.nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View arg0) {
                        if (NicoidPopupViewService.player != null) {
                            NicoidPopupViewService.this.playAdjacent(true);
                        }
                    }
                });
                this.prevButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View arg0) {
                        if (NicoidPopupViewService.player != null) {
                            NicoidPopupViewService.this.playAdjacent(false);
                        }
                    }
                });
                this.gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public final boolean onSingleTapConfirmed(MotionEvent e) {
                        if (NicoidPopupViewService.player != null) {
                            // A confirmed single tap, one not part of a double tap, hides visible
                            // controls and otherwise shows them with a fresh position.
                            if (NicoidPopupViewService.this.setControlsState(3)) {
                                NicoidPopupViewService.this.setControlsState(1);
                            } else {
                                NicoidPopupViewService.this.setControlsState(2);
                            }
                        }
                        return super.onSingleTapConfirmed(e);
                    }

                    @Override
                    public final boolean onDoubleTap(MotionEvent e) {
                        // A double tap closes the popup by stopping the service.
                        NicoidPopupViewService.this.stopSelf(NicoidPopupViewService.this.startId);
                        return super.onDoubleTap(e);
                    }
                });
                // Sizes the popup before the window is added; with no video size yet, the 16:9
                // fallback is used.
                updateLayoutSize();
                if (!isBackgroundPlay) {
                    this.windowManager.addView(this.popupView, this.layoutParams);
                }
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Gestures come first: when the detector consumes the event, true is returned and nothing else
     * happens. Otherwise, ACTION_DOWN chooses between moving and resizing, ACTION_MOVE applies it,
     * ACTION_UP ends a resize, and false is returned.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean result = true;
        if (!this.gestureDetector.onTouchEvent(event)) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    Rect rect = new Rect();
                    this.popupView.getWindowVisibleDisplayFrame(rect);
                    this.statusBarTop = rect.top;
                    int intViewX = this.layoutParams.x;
                    int intViewY = this.layoutParams.y;
                    // Touch position relative to the window's top-left, with raw Y first shifted
                    // by the status-bar offset to match layoutParams.y.
                    this.touchOffsetY = (int) event.getRawY() - this.statusBarTop - intViewY;
                    this.touchOffsetX = (int) event.getRawX() - intViewX;
                    // Hot zone for corner resizing: 30 scaled pixels, or 60 px at density 2,
                    // measured from each edge of the view.
                    float sizeChangeRange = density * 30.0f;
                    int wBackHeight = view.getHeight();
                    int wBackWidth = view.getWidth();
                    // Grabbed corner: 1 top-left, 2 top-right, 3 bottom-left, 0 bottom-right; -1 moves the popup
                    int corner;
                    if (this.touchOffsetY <= sizeChangeRange) {
                        if (this.touchOffsetX <= sizeChangeRange) {
                            corner = 1;
                            // Grabbing the top-left corner keeps the bottom-right fixed. A 512x288
                            // popup at (100,200) anchors at (612,488).
                            this.dragState[0] = intViewX + wBackWidth;
                            this.dragState[1] = intViewY + wBackHeight;
                        } else if (wBackWidth - this.touchOffsetX <= sizeChangeRange) {
                            corner = 2;
                            this.dragState[0] = intViewX;
                            this.dragState[1] = intViewY + wBackHeight;
                        } else {
                            corner = -1;
                        }
                    } else if (wBackHeight - this.touchOffsetY <= sizeChangeRange) {
                        if (this.touchOffsetX <= sizeChangeRange) {
                            corner = 3;
                            this.dragState[0] = intViewX + wBackWidth;
                            this.dragState[1] = intViewY;
                        } else if (wBackWidth - this.touchOffsetX <= sizeChangeRange) {
                            corner = 0;
                            this.dragState[0] = intViewX;
                            this.dragState[1] = intViewY;
                        } else {
                            corner = -1;
                        }
                    } else {
                        corner = -1;
                    }
                    // Only a corner grab records the start height and Y; a plain move leaves
                    // dragStartHeight at 0, so ACTION_MOVE takes the drag branch.
                    if (corner != -1) {
                        this.dragState[3] = ((int) event.getRawY()) - this.statusBarTop;
                        this.dragStartHeight = popupHeight;
                        this.dragState[2] = corner;
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE:
                    try {
                        int rawY = ((int) event.getRawY()) - this.statusBarTop;
                        int rawX = (int) event.getRawX();
                        int diffY = rawY - this.layoutParams.y;
                        int diffX = rawX - this.layoutParams.x;
                        int viewWidth = view.getWidth();
                        int viewHeight = view.getHeight();
                        int newX = (int) (rawX - this.touchOffsetX);
                        int newY = (int) (rawY - this.touchOffsetY);
                        // Resize mode: the new height follows the vertical finger movement, and
                        // the corner opposite the grabbed one stays fixed.
                        if (this.dragStartHeight != 0.0f) {
                            boolean adjustX;
                            boolean adjustY;
                            int newHeight;
                            switch (this.dragState[2]) {
                                case 0:
                                    // Bottom corners grow as the finger moves down: from 288,
                                    // moving down 40 px gives 328.
                                    newHeight = (int) (this.dragStartHeight + (rawY - this.dragState[3]));
                                    adjustY = false;
                                    adjustX = false;
                                    break;
                                case 1:
                                    // Top corners grow as the finger moves up: rawY 40 below the
                                    // start means -40, so 288 becomes 328.
                                    newHeight = (int) (this.dragStartHeight - (rawY - this.dragState[3]));
                                    adjustX = true;
                                    adjustY = true;
                                    break;
                                case 2:
                                    newHeight = (int) (this.dragStartHeight - (rawY - this.dragState[3]));
                                    adjustX = false;
                                    adjustY = true;
                                    break;
                                case 3:
                                    newHeight = (int) (rawY - this.dragState[3] + this.dragStartHeight);
                                    adjustX = true;
                                    adjustY = false;
                                    break;
                                default:
                                    adjustY = false;
                                    adjustX = false;
                                    newHeight = 0;
                                    break;
                            }
                            // Clamped first to the min and max from updateLayoutSize, then to the
                            // screen height below the status bar.
                            if (newHeight > this.maxHeight) {
                                popupHeight = this.maxHeight;
                            } else if (newHeight < this.minHeight) {
                                popupHeight = this.minHeight;
                            } else {
                                popupHeight = newHeight;
                            }
                            int availableHeight = this.screenHeight - this.statusBarTop;
                            if (popupHeight > availableHeight) {
                                popupHeight = availableHeight;
                            }
                            float newWidth;
                            if (this.videoWidth != 0) {
                                // Width follows the video aspect ratio, or 16:9 when no video size
                                // is known, exactly as in updateLayoutSize.
                                newWidth = popupHeight * this.videoWidth / this.videoHeight;
                            } else {
                                newWidth = popupHeight * 16.0f / 9.0f;
                            }
                            if (adjustX) {
                                // Left-side corners keep the right edge fixed: the anchor x minus
                                // the new width is the new left edge.
                                this.layoutParams.x = (int) (this.dragState[0] - newWidth);
                            } else {
                                this.layoutParams.x = this.dragState[0];
                            }
                            if (adjustY) {
                                // Top corners keep the bottom edge fixed: the anchor y minus the
                                // new height is the new top.
                                this.layoutParams.y = (int) (this.dragState[1] - popupHeight);
                            } else {
                                this.layoutParams.y = this.dragState[1];
                            }
                            commentManager.setLayoutParams(new LinearLayout.LayoutParams((int) newWidth, (int) popupHeight));
                            this.surfaceView.setLayoutParams(new LinearLayout.LayoutParams((int) newWidth, (int) popupHeight));
                            this.videoLayout.setLayoutParams(new LinearLayout.LayoutParams((int) newWidth, (int) popupHeight));
                            popupX = this.layoutParams.x;
                            popupY = this.layoutParams.y;
                            this.windowManager.updateViewLayout(this.popupView, this.layoutParams);
                            // A resize step ends here; the move clamping below applies only to
                            // plain drags.
                            break;
                        }
                        // Keeps the window inside the screen horizontally. At an edge, x is pinned
                        // and the offset is reset to the finger's current distance from the
                        // window, so moving back does not make the popup jump.
                        if (newX >= 0 && this.layoutParams.width + newX <= this.screenWidth - viewWidth) {
                            this.layoutParams.x = newX;
                        } else if (newX < 0) {
                            this.layoutParams.x = 0;
                            this.touchOffsetX = diffX;
                        } else if (this.layoutParams.width + newX > this.screenWidth - viewWidth) {
                            this.layoutParams.x = this.screenWidth - viewWidth;
                            this.touchOffsetX = diffX;
                        }
                        // Same clamping vertically: the top is pinned at 0, the bottom at the
                        // screen height minus the view height.
                        if (newY >= 0 && this.layoutParams.height + newY <= this.screenHeight - viewHeight) {
                            this.layoutParams.y = newY;
                        } else if (newY < 0) {
                            this.layoutParams.y = 0;
                            this.touchOffsetY = diffY;
                        } else if (this.layoutParams.height + newY > this.screenHeight - viewHeight) {
                            this.layoutParams.y = this.screenHeight - viewHeight;
                            this.touchOffsetY = diffY;
                        }
                        popupX = this.layoutParams.x;
                        popupY = this.layoutParams.y;
                        // The layout is pushed only while running, since the window may already
                        // have been removed.
                        if (running) {
                            this.windowManager.updateViewLayout(this.popupView, this.layoutParams);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Ends resize mode, so the next gesture starts as a move unless it grabs a
                    // corner.
                    if (this.dragStartHeight != 0.0f) {
                        this.dragStartHeight = 0.0f;
                    }
                    break;
                default:
                    break;
            }
            result = false;
        }
        return result;
    }

    /**
     * Plays the previous or next playlist entry by restarting this service with its url, which
     * releases the current popup. Wraps around at both ends and skips entries marked isAd. Returns
     * false when there is no playlist or every entry is marked isAd.
     */
    @Override
    public final boolean playAdjacent(boolean increment) {
        // The number of tries is bounded by the playlist size, so a list of ads only ends after
        // one full pass. Stepping forward from the last index wraps to 0: size 3, index 2 gives
        // pos 0.
        int tries = 0;
        while (hasPlaylist && this.playlist != null && tries++ < this.playlist.size()) {
            int pos;
            if (increment) {
                pos = this.playlistIndex + 1;
            } else {
                pos = this.playlistIndex - 1;
            }
            if (increment) {
                if (pos >= this.playlist.size()) {
                    pos = 0;
                }
            } else if (pos < 0) {
                pos = this.playlist.size() - 1;
            }
            if (!this.playlist.get(pos).isAd) {
                // Reduces the entry's videourl to its id with the same pattern onStartCommand uses
                // on the url extra.
                String nextId = this.playlist.get(pos).getValue("videourl").toString().replaceAll("^.*?/watch/(nm|sm|so|)([0-9]+).*?$", "$1$2");
                Intent subService = new Intent(this.context, NicoidPopupViewService.class);
                subService.putExtra("url", nextId);
                subService.putExtra("isBackgroundPlay", isBackgroundPlay);
                // The extras carry the playlist and the new position, so the restarted popup reads
                // playlistposition as its index.
                NicoidUtils.putPlaylistExtras(subService, this.playlist, pos, false);
                // Starting the already running service delivers a new onStartCommand to this
                // instance, which releases the current video and builds the next one.
                this.context.startService(subService);
                if (listener != null) {
                    listener.onVideoChanged(nextId);
                }
                return true;
            }
            // A skipped ad still advances the index, so the next try looks one entry further in
            // the same direction.
            this.playlistIndex = pos;
        }
        return false;
    }

    /**
     * Action 1 hides the controller and top menu; 2 shows them with a refreshed position and
     * resets the auto-hide count; 3 only reports whether the controller is visible. Actions 1 and
     * 2 return true, and any other value returns false.
     */
    final boolean setControlsState(int action) {
        boolean returnValue = false;
        if (action == 1) {
            this.controllerLayout.setVisibility(View.GONE);
            this.topMenuLayout.setVisibility(View.GONE);
            returnValue = true;
        } else if (action == 2) {
            int pos;
            if (player != null) {
                pos = player.getCurrentPosition();
            } else {
                pos = resumePosition;
            }
            // Without a player, the saved resumePosition fills the label and seek bar instead.
            this.positionText.setText(formatTime(pos / 1000));
            this.seekBar.setProgress(pos);
            this.controllerLayout.setVisibility(View.VISIBLE);
            this.topMenuLayout.setVisibility(View.VISIBLE);
            this.tickCount = 0;
            returnValue = true;
        } else if (action == 3) {
            returnValue = this.controllerLayout.getVisibility() != View.GONE;
        }
        return returnValue;
    }

    /**
     * Tears down the current video so a new one can start or the service can end. It removes the
     * window if one was added, stops the timer, server, comment panel and loader, releases the
     * player, and resets the shared state. The background flag is read before it is reset, because
     * removeView applies only to an added window.
     */
    private void releaseResources() {
        try {
            if (!isBackgroundPlay) {
                if (this.windowManager != null) {
                    this.windowManager.removeView(this.popupView);
                }
            }
            if (this.progressTimer != null) {
                this.progressTimer.cancel();
            }
            if (this.videoServer != null) {
                this.videoServer.stopServer();
                this.videoServer = null;
            }
            if (commentManager != null) {
                commentManager.clear();
                commentManager = null;
            }
            if (this.infoLoader != null) {
                // The loader is marked cancelled rather than stopped, and the reference is dropped
                // so a new start creates a fresh one.
                this.infoLoader.cancelled = true;
                this.infoLoader = null;
            }
            if (player != null) {
                // stop, reset, release is the full MediaPlayer teardown; nulling the static field
                // makes every callback's null check skip the released player.
                player.stop();
                player.reset();
                player.release();
                player = null;
            }
            this.videoHeight = 0;
            this.videoWidth = 0;
            this.duration = 0;
            this.surfaceView = null;
            this.surfaceHolder = null;
            this.videoId = null;
            running = false;
            // Shared flags are reset so the next start, or another class reading them, sees no
            // active video.
            isBackgroundPlay = false;
            currentVideoId = "";
            infoData = null;
            this.windowManager = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats whole seconds as zero-padded minutes and seconds: 125 gives "02:05". Minutes are not
     * folded into hours, so 3725 gives "62:05".
     */
    static CharSequence formatTime(int secs) {
        return String.format("%1$02d:%2$02d", Integer.valueOf(secs / 60), Integer.valueOf(secs % 60));
    }
}
