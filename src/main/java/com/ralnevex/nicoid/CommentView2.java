/*
 * Draws timed comments over a video player on a TextureView, using a render thread of its own.
 * Once the surface exists, run() loops at the configured frame rate. Each frame it clears the
 * canvas and calls drawFrame. drawFrame syncs its clock to the player through getPosition and
 * applies the script comments in forkComments. It then hands scrollComments and topComments, each
 * with three lane maps, to drawLanes. drawLanes gives each newly visible comment a screen slot,
 * stores it as a LaneEntry keyed by comment number, and reuses that slot until the comment
 * expires. The CommentPlayer methods mostly set fields or flags that the render loop reads on its
 * next frame. Comment times are in 10 ms units.
 */
package com.ralnevex.nicoid;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.preference.PreferenceManager;
import android.view.TextureView;
import android.view.View;

import com.ralnevex.nicoid.callback.CommentListener;
import com.ralnevex.nicoid.callback.CommentPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public final class CommentView2 extends TextureView implements TextureView.SurfaceTextureListener, CommentPlayer, Runnable {
    /**
     * Source of playback position, set by attachPlayer; while it is null drawFrame draws no
     * comments.
     */
    private NicoPlayer player;
    private CommentListener listener;
    /**
     * The three show flags turn true when the matching list arrives through setfork, setcomm,
     * settoucomm or setRyuuyou.
     */
    public boolean showFork = false;
    public boolean showScroll = false;
    public boolean showTop = false;
    /**
     * Script comments, scanned in full every frame by drawFrame: type 1 sets the default color,
     * size and position, type 3 ends the frame early, and type 4 seeks the player.
     */
    public ArrayList<Comment> forkComments = new ArrayList<Comment>();
    /**
     * Queue filled by addComment and merged into scrollComments at the end of a drawLanes pass;
     * the list is also the lock for both steps.
     */
    public ArrayList<Comment> pendingComments = new ArrayList<Comment>();
    /**
     * Main comment list; null until setcomm or setRyuuyou supplies one.
     */
    public ArrayList<Comment> scrollComments;
    public ArrayList<Comment> topComments;
    /**
     * Volatile so the render loop sees the change when the surface callbacks replace or clear it
     * from another thread; the loop runs only while this still holds that loop's thread.
     */
    private volatile Thread renderThread;
    /**
     * Frames per second from the "comment_fps" preference; run divides by it, so it must be
     * positive.
     */
    private int frameRate = 30;

    /**
     * Lane maps keyed by comment number. drawLanes uses the A map for scrolling comments (location
     * 0), B for comments fixed at the top (location 2) and C for comments fixed at the bottom
     * (location 1); the scroll maps serve scrollComments and the top maps serve topComments.
     */
    private HashMap<Float, LaneEntry> scrollLaneA = new HashMap<Float, LaneEntry>();
    private HashMap<Float, LaneEntry> scrollLaneB = new HashMap<Float, LaneEntry>();
    private HashMap<Float, LaneEntry> scrollLaneC = new HashMap<Float, LaneEntry>();
    private HashMap<Float, LaneEntry> topLaneA = new HashMap<Float, LaneEntry>();
    private HashMap<Float, LaneEntry> topLaneB = new HashMap<Float, LaneEntry>();
    private HashMap<Float, LaneEntry> topLaneC = new HashMap<Float, LaneEntry>();

    /**
     * Set together with the queue so drawLanes merges only when something was added.
     */
    private boolean pendingAdd = false;
    public boolean dirtyFlag = false;
    /**
     * drawLanes matches slot 0 against a comment's number, draws a matched comment at slots 1 and
     * 2, and sets slot 3 to 1 when that comment has scrolled off; run reads slot 4 to highlight
     * one corner box, with 2 top-left, 4 top-right, 1 bottom-left and 3 bottom-right.
     */
    private Float[] touchState = new Float[]{-1.0f, -1.0f, -1.0f, -1.0f, -1.0f}; //comment id, touch x, touch y, lock flag, corner mode

    /**
     * When true, run draws the help text box and corner boxes before each frame's comments.
     */
    private boolean showHelp = false;//ドラッグ時にNG登録
    private boolean showExitButtons = false;
    private boolean stopped = false;
    private boolean paused = false;
    private boolean hideComments = false;
    private boolean showDebug = false;
    /**
     * Set by attachPlayer when the player was left waiting for comments; setcomm then starts it.
     */
    private boolean waitingForPlayer = false;
    /**
     * From the "player_no_wait" preference; when true, attachPlayer starts or pauses the player
     * even before comments exist.
     */
    private boolean noWait = false;
    /**
     * seekTimeText is shown as two centered lines while seekTextVisible is true.
     */
    private boolean seekTextVisible = false;
    private boolean seeking = false;
    public boolean redrawRequested = false;
    private String[] seekTimeText = new String[]{"", ""};

    private int zeroCounterA = 0;
    private int zeroCounterB = 0;
    private long lastDrawMillis = 0L;

    /**
     * Derived sizes, all recomputed by setViewSize from the surface size.
     */
    private float viewWidth = 0;
    private float viewHeight = 0;
    private float lineHeight = 0;
    private float smallFontSize = 0;
    private float fontSize = 0;
    private float fpsFrameCount = 0;
    private float density = 0;
    private float lineSpacing = 0;
    private float currentTime = 0;
    private float shadowRadius = 0;

    /**
     * Default display durations in 10 ms units: 400 gives 4 s for scrolling comments and 300 gives
     * 3 s for fixed ones.
     */
    private int scrollDuration = 400;
    private int fixedDuration = 300;
    /**
     * Limits how many entries of one lane map are drawn per pass; see the check in drawLanes.
     */
    private int maxCommentsPerLane = 40;
    /**
     * Latest start time allowed for a comment on the first pass, computed by attachPlayer.
     */
    private int maxTime = 0;
    /**
     * Player position in ms at the wall-clock time lastSyncMillis; getPosition extrapolates from
     * the pair.
     */
    private int baseTime = 0;

    /**
     * Zero means the clock has not been anchored yet; drawFrame anchors it on the first frame.
     */
    private long lastSyncMillis = 0;

    /**
     * When a comment's color equals shadowColor, drawLanes outlines it with textColor instead, so
     * black text still gets a visible edge.
     */
    private int shadowColor = Color.rgb(0, 0, 0);
    private int textColor = Color.rgb(255, 255, 255);
    /**
     * Defaults used by comments with no color, size or location; a type 1 script comment
     * overwrites them and they stay changed.
     */
    private int defaultColor = textColor;
    private int defaultSizeType = 0;
    private int defaultPosType = 0;

    private boolean ready = false;

    /**
     * State for getPositionRes: the last distinct player position, when it was seen, and the gap
     * in ms between the last two changes.
     */
    private long lastResPosMillis = 0;
    private int lastResPos = 0;
    private int resDelta = 0;
    /**
     * State for getPosition: pendingPos is -1 when no correction is pending, and otherwise holds
     * the smoothed position returned while the player catches up.
     */
    private int lastPlayerPos = 0;
    private int pendingPos = -1;
    private int timeError = 0;
    /**
     * Guards a type 4 jump so it seeks only once while active; it is cleared when playback goes
     * back before that comment.
     */
    private boolean seekedOnce = false;
    private long lastSeekMillis = 0L;

    private long minTime = Long.MAX_VALUE;

    /**
     * False until the first lane pass, so only that pass pulls comments later than maxTime back to
     * maxTime.
     */
    private boolean lanesStarted = false;
    /**
     * Index in the list of the last comment given a new slot in a pass.
     */
    private int lastLaneTime = 0;

    /**
     * Shared paint for drawLanes; size, color, style and shadow are set again before each use, so
     * state left by one comment does not leak into the next.
     */
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    private CommentPanel settings;
    private long lastFpsTime;
    private float fps;

    /**
     * Registers no surface listener and reads no preferences, and density stays 0, so text
     * shrinking in drawLanes uses no margin.
     */
    public CommentView2(Context context, CommentPanel settings) {
        super(context);
        this.settings = settings;
    }

    /**
     * Registers itself as the surface listener, so the render thread starts once the surface is
     * ready, and loads the hide, wait and frame-rate preferences.
     */
    public CommentView2(Context context, Float density, CommentPanel settings) {
        super(context);
        this.density = density;
        this.settings = settings;
        this.setSurfaceTextureListener(this);
        SharedPreferences defaultSharedPreferences;
        defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (defaultSharedPreferences.getBoolean("comment_hide", false)) {
            // toggleHidden(true) only reports whether comments are shown. When they are,
            // toggleHidden(false) hides them, so the saved setting starts the view hidden.
            if (this.toggleHidden(true).booleanValue()) {
                this.toggleHidden(false);
            }
        }
        this.noWait = defaultSharedPreferences.getBoolean("player_no_wait", false);
        // parseInt throws NumberFormatException if the stored value is not a whole number.
        this.frameRate = Integer.parseInt(defaultSharedPreferences.getString("comment_fps", "30"));
    }

    /**
     * Everything scales from a 14-row grid: a 700 px high view gives lineHeight 50, lineSpacing
     * about 13.6, smallFontSize 33.5, fontSize 71 and shadowRadius about 5.5.
     */
    private void setViewSize(float measuredWidth, float measuredHeight) {
        this.viewWidth = measuredWidth;
        this.viewHeight = measuredHeight;
        this.lineHeight = this.viewHeight / 14.0f;
        this.lineSpacing = this.lineHeight * 3.0f / 11.0f;
        this.smallFontSize = this.lineHeight * 0.67f;
        this.fontSize = this.lineHeight * 1.42f;
        this.shadowRadius = this.lineSpacing / 2.5f;
    }

    /**
     * Runs once per frame under the view's lock, called only from run. It updates currentTime,
     * applies script comments, draws the debug text and then the comment lanes.
     */
    private synchronized void drawFrame(Canvas canvas) {
        try {
            // On the first frame, getPosition needs a wall-clock anchor and a player position to
            // extrapolate from.
            if (this.lastSyncMillis == 0) {
                this.lastSyncMillis = System.currentTimeMillis();
                if (!this.stopped && this.player != null) {
                    this.baseTime = this.player.getCurrentPosition();
                }
            }
            // currentTime and getPosition use 10 ms units, so a difference above 100 is a jump of
            // more than one second, such as a seek. The lanes are then emptied so visible comments
            // get fresh slots at the new time.
            float getPosNtp = this.getPosition();
            if (Math.abs((this.currentTime) - getPosNtp) > 100) {
                this.clearLanes();
            }
            this.currentTime = getPosNtp;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (this.showFork) {
            try {
                for (final Comment comment : this.forkComments) {
                    // A script comment with zero duration gets 3000 (30 s), except a type 4 jump,
                    // which keeps 0 and so stays active from its time onward.
                    float time = comment.time.intValue();
                    Integer duration = comment.duration;
                    final int commandType = comment.scriptType;
                    if (duration.intValue() == 0 && commandType != 4) {
                        duration = 3000;
                    }
                    float elapsed = this.currentTime - time;
                    // Active while playback lies inside the comment's window; duration 0 can only
                    // remain here for type 4.
                    if (elapsed >= 0.0f && (elapsed <= duration.intValue() || duration.intValue() == 0)) {
                        // Defaults are copied from the comment, with missing values kept, and
                        // persist after the window ends.
                        if (commandType == 1) {
                            Integer color = comment.color;
                            if (color == null) {
                                color = this.defaultColor;
                            }
                            this.defaultColor = color;
                            Integer size = comment.size;
                            if (size == null) {
                                size = this.defaultSizeType;
                            }
                            this.defaultSizeType = size;
                            Integer location = comment.location;
                            if (location == null) {
                                location = this.defaultPosType;
                            }
                            this.defaultPosType = location;
                        } else if (commandType == 3) {
                            // Returning here skips the debug text and all comment drawing for this
                            // frame while the type 3 comment is active.
                            return;
                        } else if (commandType == 4) {
                            if (!this.seekedOnce && !this.seeking) {
                                this.seekedOnce = true;
                                // jumpTo is in 10 ms units and seekTo takes ms, so a jumpTo of
                                // 1500 seeks to 15000 ms.
                                this.player.seekTo(comment.jumpTo.intValue() * 10);
                            }
                        }
                    }
                    // Playing back before the jump comment's time re-arms it, so it fires again
                    // when reached.
                    if (commandType == 4) {
                        if (elapsed < 0.0f && this.seekedOnce) {
                            this.seekedOnce = false;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The rate is measured over at least 500 ms: 16 frames in 520 ms gives about 30.8 fps.
        if (this.showDebug) {
            this.fpsFrameCount += 1.0f;
            long currentTimeMillis = System.currentTimeMillis();
            if (this.lastFpsTime == 0L) {
                this.lastFpsTime = currentTimeMillis;
            }
            if (currentTimeMillis - this.lastFpsTime >= 500L) {
                this.fps = this.fpsFrameCount * 1000.0f / (currentTimeMillis - this.lastFpsTime);
                this.lastFpsTime = currentTimeMillis;
                this.fpsFrameCount = 0.0f;
            }
            String fpsComment = "" + this.fps + "fps\n";
            String debugText = fpsComment + (this.currentTime * 10.0f) + "ms\n";
            debugText += "naka:" + this.scrollLaneA.size() + " tou:" + this.topLaneA.size();
            debugText += "\nue:" + this.scrollLaneB.size() + " tou:" + this.topLaneB.size();
            debugText += "\nshita:" + this.scrollLaneC.size() + " tou:" + this.topLaneC.size();
            debugText += "\ncome:" + this.showScroll + " tou:" + this.showTop + " fork:" + this.showFork + "\n";
            debugText += "timeerror:" + this.timeError;
            // Each debug line gets its own baseline, line n at n times fontSize, so the first line
            // is not cut off at the top edge.
            String[] split = debugText.split("\n");
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            paint.setTextSize(this.fontSize);
            // -65536 is the ARGB value 0xFFFF0000, opaque red.
            paint.setColor(-65536);
            for (int j = 0; j < split.length; j++) {
                int line;
                if (j == 0) {
                    line = 1;
                } else {
                    line = j + 1;
                }
                canvas.drawText(split[j], 0.0f, line * this.fontSize, paint);
            }
        }
        if (this.hideComments) {
            // Hiding empties the lanes but keeps the lists, so comments get new slots when shown
            // again; the top lanes are left alone when topComments is not in use.
            if (this.scrollLaneA.size() > 0 || this.scrollLaneC.size() > 0 || this.scrollLaneB.size() > 0 || this.topLaneA.size() > 0 || this.topLaneC.size() > 0 || this.topLaneB.size() > 0) {
                this.scrollLaneA.clear();
                this.scrollLaneC.clear();
                this.scrollLaneB.clear();
                if (this.showTop) {
                    this.topLaneA.clear();
                    this.topLaneC.clear();
                    this.topLaneB.clear();
                }
            }
        } else if (this.player != null) {
            // Comments are drawn once a player is attached: the first pass pulls late comments
            // back to maxTime, which attachPlayer computes.
            if (this.showScroll) {
                drawLanes(canvas, this.scrollComments, this.scrollLaneA, this.scrollLaneB, this.scrollLaneC);
                // lanesStarted is set after scrollComments has had its first pass, or after
                // topComments has had its pass when that list is in use too, so the maxTime clamp
                // applies to both lists on the first frame.
                if (!this.showTop) {
                    this.lanesStarted = true;
                }
            }
            if (this.showTop) {
                drawLanes(canvas, this.topComments, this.topLaneA, this.topLaneB, this.topLaneC);
                this.lanesStarted = true;
            }
        }
    }

    /**
     * Draws one comment list. handlers holds scrolling slots, handlers2 top-fixed slots and
     * handlers3 bottom-fixed slots. A comment already in its map keeps its position; a new one is
     * placed against the entries already there, and entries are dropped once expired. At the end
     * it may clear everything after finish and merges queued comments.
     */
    private synchronized void drawLanes(Canvas canvas, ArrayList<Comment> comments, HashMap<Float, LaneEntry> handlers, HashMap<Float, LaneEntry> handlers2, HashMap<Float, LaneEntry> handlers3) {
        try {
            int index = 0;
            // size, size2 and size3 track each map's entry count as entries are added or removed
            // during the pass, and the drawn counters count visible comments reached; together
            // they drive the per-lane drawing limit.
            int size = handlers.size();
            int drawnScroll = 0;
            int size2 = handlers3.size();
            int drawnBottom = 0;
            int size3 = handlers2.size();
            int drawnTop = 0;
            int lastLaneIndex = 0;
            for (final Comment commentVar : comments) {
                float time = commentVar.time.intValue();
                // Only on the first pass, a comment starting after maxTime is moved to maxTime and
                // the change is kept on the comment. For a 120000 ms video maxTime is 11700, so a
                // comment at 11900 starts at 11700 and still finishes scrolling before the end.
                if (!this.lanesStarted && this.maxTime < time) {
                    commentVar.time = this.maxTime;
                    time = this.maxTime;
                }
                float elapsed = this.currentTime - time;
                // The comment number is the key in every lane map and is matched against
                // touchState[0] to find a dragged comment.
                final float commentKey = commentVar.commentNo.intValue();
                Integer duration = commentVar.duration;
                Integer location = commentVar.location;
                if (location == null) {
                    location = this.defaultPosType;
                }
                if (duration == null || duration.intValue() == 0) {
                    // Missing or zero durations fall back to 400 for scrolling comments and 300
                    // for fixed ones.
                    duration = (location.intValue() == 0) ? this.scrollDuration : this.fixedDuration;
                }
                final boolean touched = this.touchState[0].floatValue() == commentKey;
                // NG comments are skipped. The lower bound lets comments reach the branches below
                // a little before their time, and those branches decide the real visibility; a
                // dragged comment is always processed.
                if (!commentVar.isNg && ((elapsed < duration.intValue() && elapsed > -this.viewWidth) || touched)) {
                    Integer color = commentVar.color;
                    if (color == null) {
                        color = this.defaultColor;
                    }
                    Integer userSize = commentVar.size;
                    if (userSize == null) {
                        userSize = this.defaultSizeType;
                    }
                    Boolean highlighted = commentVar.isOwnPost;
                    int shadowColor = this.shadowColor;
                    if (color.intValue() == this.shadowColor) {
                        shadowColor = this.textColor;
                    }
                    // Size 0 uses lineHeight, 1 the small size and 2 the large size; other values
                    // fall back to lineHeight.
                    float textSize = this.lineHeight;
                    if (userSize.intValue() == 1) {
                        textSize = this.smallFontSize;
                    } else if (userSize.intValue() == 2) {
                        textSize = this.fontSize;
                    }
                    this.paint.setTextSize(textSize);
                    String text = commentVar.text;
                    float measureText = this.paint.measureText(text);
                    if (location.intValue() == 0) {
                        // scrolling comment
                        final float startTime = time - 100.0f;
                        final float speed = (this.viewWidth + measureText) / duration.intValue();
                        float x = this.viewWidth + (startTime - this.currentTime) * speed;
                        boolean visibleA;
                        if (x > this.viewWidth) {
                            visibleA = false;
                        } else if (x + measureText < 0.0f) {
                            visibleA = false;
                            if (handlers.get(commentKey) != null) {
                                if (touched) {
                                    this.touchState[3] = 1.0f;
                                } else {
                                    handlers.remove(Float.valueOf(commentKey));
                                }
                                size--;
                            }
                        } else {
                            visibleA = true;
                        }
                        if (touched) {
                            visibleA = true;
                        }
                        if (visibleA) {
                            final LaneEntry handler1 = handlers.get(commentKey);
                            float y;
                            if (handler1 != null) {
                                if (touched) {
                                    x = this.touchState[1];
                                    y = this.touchState[2];
                                } else {
                                    // The stored top is the lower edge of the slot plus spacing;
                                    // subtracting spacing gives the text baseline.
                                    y = handler1.top - this.lineSpacing;
                                }
                            } else {
                                // The resolved defaults are written back, so later changes to the
                                // defaults do not change a comment already placed.
                                commentVar.color = color;
                                commentVar.size = userSize;
                                commentVar.location = location;
                                // Existing slots are walked from the top of the screen down.
                                // laneTop is the lower edge of the last slot the new comment must
                                // stay below.
                                final ArrayList<Map.Entry<Float, LaneEntry>> list = new ArrayList<Map.Entry<Float, LaneEntry>>(handlers.entrySet());
                                Collections.sort(list, new Comparator<Map.Entry<Float, LaneEntry>>() {
                                    @Override
                                    public final int compare(final Map.Entry<Float, LaneEntry> entry, final Map.Entry<Float, LaneEntry> entry2) {
                                        return entry.getValue().top.compareTo(entry2.getValue().top);
                                    }
                                });
                                float lastTop = 0.0f;
                                float laneTop = 0.0f;
                                for (final Map.Entry<Float, LaneEntry> entry2 : list) {
                                    final LaneEntry laneHandler1 = entry2.getValue();
                                    // Only slots that overlap the candidate row count; entries
                                    // marked collided are ignored.
                                    if (laneHandler1.collided.floatValue() == 0.0f && laneTop - this.lineSpacing < laneHandler1.top && laneHandler1.bottom < laneTop + textSize + this.lineSpacing) {
                                        final float otherSpeed = (this.viewWidth + laneHandler1.textWidth) / duration.intValue();
                                        // Tail of the existing comment is already left of the new
                                        // comment's head. If it is still left when the existing
                                        // comment expires, the new one never catches it, so the
                                        // row can be shared: the old entry is marked collided and
                                        // laneTop stays at lastTop.
                                        if ((laneHandler1.startTime - this.currentTime) * otherSpeed + laneHandler1.textWidth <= (startTime - this.currentTime) * speed) {
                                            final float remaining = duration.intValue() - (this.currentTime - laneHandler1.startTime);
                                            if (otherSpeed * (laneHandler1.startTime - (this.currentTime + remaining)) + laneHandler1.textWidth <= (startTime - (remaining + this.currentTime)) * speed) {
                                                handlers.get(laneHandler1.key).collided = 1.0f;
                                                laneTop = lastTop;
                                                continue;
                                            }
                                            // The new comment would catch up before the existing
                                            // one leaves, so it moves below that slot.
                                            laneTop = laneHandler1.top;
                                            lastTop = laneHandler1.top;
                                            continue;
                                        }
                                        laneTop = laneHandler1.top;
                                        lastTop = laneHandler1.top;
                                    }
                                }
                                // With laneTop 0, lineSpacing 13.6 and textSize 50, top is 63.6
                                // and the text baseline is 50, the first row.
                                float top = laneTop + (this.lineSpacing + textSize);
                                float collided = 0.0f;
                                // No row fits on screen, so the comment gets a random baseline and
                                // collided 2, which keeps later placements from stacking against
                                // it.
                                if (top - this.lineSpacing > this.viewHeight) {
                                    collided = 2.0f;
                                    // nextInt needs a positive bound, so textSize must stay below
                                    // viewHeight.
                                    top = new Random().nextInt((int) (this.viewHeight - textSize)) + textSize;
                                }
                                final LaneEntry laneClass = new LaneEntry();
                                laneClass.key = commentKey;
                                laneClass.top = top;
                                // For scrolling entries top is the larger y and bottom is top
                                // minus textSize, the band used in the overlap test above.
                                laneClass.bottom = top - textSize;
                                laneClass.startTime = startTime;
                                laneClass.fontSize = textSize;
                                laneClass.textWidth = measureText;
                                laneClass.collided = collided;
                                laneClass.duration = duration;
                                handlers.put(commentKey, laneClass);
                                size++;
                                y = top - this.lineSpacing;
                                lastLaneIndex = index;
                            }
                            drawnScroll++;
                            // Counts entries not yet reached in this pass. With 50 entries, the
                            // first nine visible comments are skipped and the remaining 41 drawn,
                            // so the latest in list order win; a dragged comment is always drawn.
                            if (size - drawnScroll <= this.maxCommentsPerLane || touched) {
                                this.paint.setColor(color.intValue());
                                this.paint.setShadowLayer(this.shadowRadius, 0.0f, 0.0f, shadowColor);
                                this.paint.setStyle(Paint.Style.FILL);
                                canvas.drawText(text, x, y, this.paint);
                                if (highlighted) {
                                    // -256 is the ARGB value 0xFFFFFF00, opaque yellow, used to
                                    // frame the viewer's own posts.
                                    this.paint.setColor(-256);
                                    this.paint.setStyle(Paint.Style.STROKE);
                                    this.paint.setStrokeWidth(2.0f);
                                    // The box spans the text width and one text height, shifted
                                    // down by half the spacing so it encloses the glyphs around
                                    // the baseline.
                                    canvas.drawRect(new Rect((int) x, (int) (this.lineSpacing / 2.0f + y - textSize), (int) (x + measureText), (int) (this.lineSpacing / 2.0f + y)), this.paint);
                                }
                            }
                        }
                    } else if (location.intValue() == 1) {
                        // comment fixed at the bottom
                        boolean visibleC = true;
                        // Fixed comments show from their time until their duration has passed; an
                        // expired one frees its slot.
                        if (elapsed < 0.0f) {
                            visibleC = false;
                        } else if (elapsed > duration.intValue()) {
                            visibleC = false;
                            if (handlers3.get(commentKey) != null) {
                                handlers3.remove(Float.valueOf(commentKey));
                                size2--;
                            }
                        }
                        if (visibleC) {
                            // The first candidate baseline sits just above the bottom edge.
                            float y = this.viewHeight - this.lineSpacing;
                            final LaneEntry handler2 = handlers3.get(commentKey);
                            float x;
                            if (handler2 != null) {
                                // For fixed entries top stores baseline minus spacing, bottom
                                // stores the left x, and the possibly shrunk size and width are
                                // kept, so the comment redraws the same way every frame.
                                y = handler2.top + this.lineSpacing;
                                x = handler2.bottom;
                                textSize = handler2.fontSize;
                                measureText = handler2.textWidth;
                            } else {
                                commentVar.color = color;
                                commentVar.size = userSize;
                                commentVar.location = location;
                                // Text wider than the view is scaled to fit with a
                                // 10-density-pixel margin: a view 1000 wide at density 2 with text
                                // 1200 wide scales the size by 980/1200.
                                if (this.viewWidth < measureText) {
                                    textSize *= (this.viewWidth - 10.0f * this.density) / measureText;
                                    this.paint.setTextSize(textSize);
                                    measureText = this.paint.measureText(text);
                                }
                                // Slots are walked from the bottom up, so each overlapping live
                                // slot pushes the candidate baseline above it.
                                final ArrayList<Map.Entry<Float, LaneEntry>> list = new ArrayList<Map.Entry<Float, LaneEntry>>(handlers3.entrySet());
                                Collections.sort(list, new Comparator<Map.Entry<Float, LaneEntry>>() {
                                    @Override
                                    public final int compare(final Map.Entry<Float, LaneEntry> entry, final Map.Entry<Float, LaneEntry> entry2) {
                                        return entry2.getValue().top.compareTo(entry.getValue().top);
                                    }
                                });
                                for (final Map.Entry<Float, LaneEntry> entry3 : list) {
                                    final LaneEntry laneHandler1 = entry3.getValue();
                                    if (y - textSize - this.lineSpacing < laneHandler1.top && laneHandler1.top - laneHandler1.fontSize < this.lineSpacing + y) {
                                        // Overlapping slots that have outlived their own duration
                                        // are removed instead of pushing the comment up.
                                        if (this.currentTime - laneHandler1.startTime > laneHandler1.duration.intValue()) {
                                            if (handlers3.get(laneHandler1.key) != null) {
                                                handlers3.remove(laneHandler1.key);
                                                size2--;
                                            }
                                        } else {
                                            y = laneHandler1.top - laneHandler1.fontSize;
                                        }
                                    }
                                }
                                // Pushed above the top row, the comment gets a random baseline
                                // instead.
                                if (y < textSize) {
                                    y = new Random().nextInt((int) (this.viewHeight - textSize)) + textSize;
                                }
                                // Fixed comments are centered horizontally.
                                x = this.viewWidth / 2.0f - measureText / 2.0f;
                                final LaneEntry laneClass2 = new LaneEntry();
                                laneClass2.key = commentKey;
                                laneClass2.top = y - this.lineSpacing;
                                laneClass2.bottom = x;
                                laneClass2.startTime = time;
                                laneClass2.fontSize = textSize;
                                laneClass2.textWidth = measureText;
                                laneClass2.duration = duration;
                                handlers3.put(commentKey, laneClass2);
                                size2++;
                                lastLaneIndex = index;
                            }
                            drawnBottom++;
                            if (size2 - drawnBottom <= this.maxCommentsPerLane) {
                                this.paint.setTextSize(textSize);
                                this.paint.setColor(color.intValue());
                                this.paint.setShadowLayer(this.shadowRadius, 0.0f, 0.0f, shadowColor);
                                this.paint.setStyle(Paint.Style.FILL);
                                canvas.drawText(text, x, y, this.paint);
                                if (highlighted) {
                                    this.paint.setColor(-256);
                                    this.paint.setStyle(Paint.Style.STROKE);
                                    this.paint.setStrokeWidth(2.0f);
                                    canvas.drawRect(new Rect((int) x, (int) (this.lineSpacing / 2.0f + y - textSize), (int) (x + measureText), (int) (this.lineSpacing / 2.0f + y)), this.paint);
                                }
                            }
                        }
                    } else if (location.intValue() == 2) {
                        // comment fixed at the top
                        boolean visibleB;
                        if (elapsed < 0.0f) {
                            visibleB = false;
                        } else if (elapsed > duration.intValue()) {
                            visibleB = false;
                            if (handlers2.get(commentKey) != null) {
                                handlers2.remove(Float.valueOf(commentKey));
                                size3--;
                            }
                        } else {
                            visibleB = true;
                        }
                        if (visibleB) {
                            final LaneEntry handler3 = handlers2.get(commentKey);
                            float x;
                            float y;
                            if (handler3 != null) {
                                y = handler3.top - this.lineSpacing;
                                x = handler3.bottom;
                                textSize = handler3.fontSize;
                                measureText = handler3.textWidth;
                            } else {
                                commentVar.color = color;
                                commentVar.size = userSize;
                                commentVar.location = location;
                                if (this.viewWidth < measureText) {
                                    textSize *= (this.viewWidth - 10.0f * this.density) / measureText;
                                    this.paint.setTextSize(textSize);
                                    measureText = this.paint.measureText(text);
                                }
                                final ArrayList<Map.Entry<Float, LaneEntry>> list = new ArrayList<Map.Entry<Float, LaneEntry>>(handlers2.entrySet());
                                Collections.sort(list, new Comparator<Map.Entry<Float, LaneEntry>>() {
                                    @Override
                                    public final int compare(final Map.Entry<Float, LaneEntry> entry, final Map.Entry<Float, LaneEntry> entry2) {
                                        return entry.getValue().top.compareTo(entry2.getValue().top);
                                    }
                                });
                                // Like the bottom lane but walked from the top down: each
                                // overlapping live slot moves the candidate row below it.
                                float laneTop = 0.0f;
                                for (final Map.Entry<Float, LaneEntry> entry4 : list) {
                                    final LaneEntry laneHandler1 = entry4.getValue();
                                    if (laneTop - this.lineSpacing < laneHandler1.top && laneHandler1.top - laneHandler1.fontSize < laneTop + textSize + this.lineSpacing) {
                                        if (this.currentTime - laneHandler1.startTime > laneHandler1.duration.intValue()) {
                                            if (handlers2.get(laneHandler1.key) != null) {
                                                handlers2.remove(laneHandler1.key);
                                                size3--;
                                            }
                                        } else {
                                            laneTop = laneHandler1.top;
                                        }
                                    }
                                }
                                // With no slots the baseline is textSize, the first row from the
                                // top.
                                y = laneTop + textSize;
                                if (y > this.viewHeight) {
                                    y = new Random().nextInt((int) (this.viewHeight - textSize)) + textSize;
                                }
                                x = this.viewWidth / 2.0f - measureText / 2.0f;
                                final LaneEntry laneClass3 = new LaneEntry();
                                laneClass3.key = commentKey;
                                // Stored top is baseline plus spacing, undone by the subtraction
                                // when the entry is reused above.
                                laneClass3.top = this.lineSpacing + y;
                                laneClass3.bottom = x;
                                laneClass3.startTime = time;
                                laneClass3.fontSize = textSize;
                                laneClass3.textWidth = measureText;
                                laneClass3.duration = duration;
                                handlers2.put(commentKey, laneClass3);
                                size3++;
                                lastLaneIndex = index;
                            }
                            drawnTop++;
                            if (size3 - drawnTop <= this.maxCommentsPerLane) {
                                this.paint.setTextSize(textSize);
                                this.paint.setColor(color.intValue());
                                this.paint.setShadowLayer(this.shadowRadius, 0.0f, 0.0f, shadowColor);
                                this.paint.setStyle(Paint.Style.FILL);
                                canvas.drawText(text, x, y, this.paint);
                                if (highlighted) {
                                    this.paint.setColor(-256);
                                    this.paint.setStyle(Paint.Style.STROKE);
                                    this.paint.setStrokeWidth(2.0f);
                                    canvas.drawRect(new Rect((int) x, (int) (this.lineSpacing / 2.0f + y - textSize), (int) (x + measureText), (int) (this.lineSpacing / 2.0f + y)), this.paint);
                                }
                            }
                        }
                    }
                }
                index++;
            }
            if (lastLaneIndex != 0 && this.lastLaneTime != lastLaneIndex) {
                this.lastLaneTime = lastLaneIndex;
            }
            // finish empties all lists and lanes from inside the draw pass, under the same
            // lock.
            if (this.stopped) {
                this.clearAll();
            }
            // Merging after the loop avoids changing scrollComments while it is being iterated.
            // Holding the queue's lock keeps addComment from adding between the copy and the
            // clear.
            synchronized (this.pendingComments) {
                if (this.pendingAdd) {
                    this.scrollComments.addAll(this.pendingComments);
                    this.pendingComments.clear();
                    this.pendingAdd = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets each comment, then empties every list and lane map. Lists taken from another view
     * through setRyuuyou are the same objects, so they are emptied for that view too.
     */
    private void clearAll() {
        if (this.scrollComments != null) {
            for (final Comment commentVar : this.scrollComments) {
                commentVar.reset();
            }
            this.scrollComments.clear();
        }
        if (this.scrollLaneA != null) {
            this.scrollLaneA.clear();
        }
        if (this.scrollLaneB != null) {
            this.scrollLaneB.clear();
        }
        if (this.scrollLaneC != null) {
            this.scrollLaneC.clear();
        }
        if (this.topComments != null) {
            for (final Comment commentVar2 : this.topComments) {
                commentVar2.reset();
            }
            this.topComments.clear();
        }
        if (this.topLaneA != null) {
            this.topLaneA.clear();
        }
        if (this.topLaneB != null) {
            this.topLaneB.clear();
        }
        if (this.topLaneC != null) {
            this.topLaneC.clear();
        }
        if (this.forkComments != null) {
            this.forkComments.clear();
        }
        if (this.pendingComments != null) {
            this.pendingComments.clear();
        }
    }

    /**
     * Keeps the lists but forgets every slot, so each visible comment is placed again on the next
     * frame, for example after a resize or a time jump.
     */
    private void clearLanes() {
        this.scrollLaneA.clear();
        this.scrollLaneC.clear();
        this.scrollLaneB.clear();
        if (this.showTop) {
            this.topLaneA.clear();
            this.topLaneC.clear();
            this.topLaneB.clear();
        }
    }

    @Override
    public final Boolean toggleHidden(boolean b) {
        boolean hideComments = true;
        Boolean retValue;
        if (b) {
            if (this.hideComments) {
                retValue = false;
            } else {
                retValue = hideComments;
            }
        } else if (!this.hideComments) {
            this.hideComments = true;
            retValue = false;
        } else {
            this.hideComments = false;
            retValue = true;
        }
        return retValue;
    }

    @Override
    public final void requestRedraw() {
        // Lets run lock and post a canvas even while paused or while no scroll comments are shown.
        this.redrawRequested = true;
    }

    @Override
    public final void addComment(final String s, final Integer size, final Integer location, final Integer color, int time) {
        // Queued, not appended, because scrollComments may be in the middle of iteration on the
        // render thread, which merges the queue under the same lock.
        synchronized (this.pendingComments) {
            // The array holds time, the size scrollComments had when the comment was queued (0
            // while it is null), color, size and location; comments queued before one merge share
            // that second value.
            this.pendingComments.add(new Comment(s, new Integer[]{time, this.scrollComments == null ? 0 : this.scrollComments.size(), color, size, location}));
            this.pendingAdd = true;
        }
    }

    @Override
    public final boolean attachPlayer(final NicoPlayer player, final boolean b) {
        this.player = player;
        // Player duration in ms divided by 10 gives 10 ms units. Subtracting the scroll duration
        // and adding back the 100-unit lead-in gives the latest start time that still finishes
        // scrolling by the end.
        this.maxTime = player.getDuration() / 10 - this.scrollDuration + 100;
        // Without comments, and unless no-wait is set, the player is left as is and setcomm starts
        // it later; otherwise b chooses start or pause.
        if (!this.showScroll && !this.noWait) {
            this.waitingForPlayer = true;
        } else {
            if (b) {
                player.start();
            } else {
                player.pause();
            }
        }
        this.paused = false;
        return this.waitingForPlayer;
    }

    @Override
    public final boolean hasComments() {
        return this.showScroll;
    }

    @Override
    public final void hideSeekText() {
        this.seekTextVisible = false;
    }

    @Override
    public final void finish() {
        // Read by the render loop condition and at the end of drawLanes.
        this.stopped = true;
    }

    @Override
    public final void pause() {
        // While paused, run locks no canvas unless a redraw was asked, so no new frame is posted.
        this.paused = true;
    }

    @Override
    public final void requestSeek() {
        // While set, drawFrame no longer fires type 4 jumps.
        this.seeking = true;
    }

    @Override
    public final ArrayList<Comment> getCommentList() {
        return this.scrollComments;
    }

    /**
     * Returns the playback time in 10 ms units, smoothed by extrapolating from baseTime with the
     * wall clock. When the estimate drifts more than 50 ms from the player, the base is reset but
     * the old estimate is held in pendingPos and returned until the player reports a new position.
     * Any exception, including one from a missing player, yields 0.
     */
    public final int getPosition() {
        int getCurrentPositionNtp = 0;
        if (!this.stopped || this.player != null) {
            try {
                final int currentPosition = this.player.getCurrentPosition();
                final long now = System.currentTimeMillis();
                int elapsed = (int) (now - this.lastSyncMillis);
                final int estimated = this.baseTime + elapsed;
                if (this.showDebug) {
                    this.timeError = Math.abs(estimated - currentPosition);
                }
                // Example: estimate 10000 ms while the player says 10080. baseTime becomes 10080,
                // pendingPos holds 10000, and 1000 is returned.
                if (Math.abs(estimated - currentPosition) > 50) {
                    this.lastSyncMillis = now;
                    this.baseTime = currentPosition;
                    if (this.pendingPos == -1) {
                        this.pendingPos = estimated;
                        this.lastPlayerPos = currentPosition;
                    }
                    elapsed = 0;
                } else if (this.lastPlayerPos != currentPosition && this.pendingPos != -1) {
                    this.lastSyncMillis = now;
                    if (Math.abs(estimated - this.pendingPos) > 100) {
                        this.baseTime = estimated;
                    } else {
                        this.baseTime = this.pendingPos;
                    }
                    this.pendingPos = -1;
                    this.lastPlayerPos = 0;
                    elapsed = 0;
                }
                final int position = elapsed + this.baseTime;
                getCurrentPositionNtp = (this.pendingPos != -1 ? this.pendingPos : position) / 10;
            } catch (Exception e) {
            }
        }
        return getCurrentPositionNtp;
    }

    /**
     * Returns playback time in ms. It asks the player at most about once per 10 ms and, between
     * changes, adds the last gap between changes. If the position last changed to 5000 after a 40
     * ms gap and has not changed since, 5040 is returned.
     */
    public final int getPositionRes() {
        int position = 0;
        try {
            int delta = (int) (System.currentTimeMillis() - this.lastResPosMillis);
            if (delta > 10) {
                final int currentPosition = this.player.getCurrentPosition();
                if (this.lastResPos != currentPosition) {
                    this.lastResPos = currentPosition;
                    this.lastResPosMillis = System.currentTimeMillis();
                    this.resDelta = delta;
                    delta = 0;
                } else {
                    delta = this.resDelta;
                }
            }
            position = this.lastResPos + delta;
        } catch (Exception ignored) {
        }
        return position;
    }

    @Override
    public final void onSurfaceTextureAvailable(final SurfaceTexture surfaceTexture, final int n, final int n2) {
        // Sizes come from the view rather than the callback arguments. Each call starts a new
        // loop, and any earlier loop ends once renderThread no longer names it.
        setViewSize(this.getWidth(), this.getHeight());
        (this.renderThread = new Thread(this)).start();
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(final SurfaceTexture surfaceTexture) {
        // Clearing the field lets the render loop exit at its next check; it is waited for, so it
        // draws nothing after this.
        final Thread loop = this.renderThread;
        this.renderThread = null;
        if (loop != null) {
            try {
                loop.join();
            } catch (InterruptedException e) {
            }
        }
        // Returning false tells TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public final void onSurfaceTextureSizeChanged(final SurfaceTexture surfaceTexture, final int n, final int n2) {
        // Slots were computed for the old size, so they are dropped before the sizes change.
        this.clearLanes();
        setViewSize(n, n2);
    }

    @Override
    public final void onSurfaceTextureUpdated(final SurfaceTexture surfaceTexture) {
    }

    @Override
    public final void run() {
        // times are kept in 1/65536 ms units
        long lockCanvasTimeMillis = 0L;
        // 65536000 is 1000 ms in 1/65536 ms units, so 30 fps gives 2184533 units, about 33.3 ms
        // per frame.
        long frameInterval = (long) (65536000 / this.frameRate);
        long frameStart = System.currentTimeMillis() << 16;
        // Ends when renderThread no longer holds this thread (the surface was destroyed or made
        // again) or when rendering stops, including after any exception below.
        while (this.renderThread == Thread.currentThread() && !this.stopped) {
            synchronized (this) {
                Canvas canvas = null;
                try {
                    if (!this.paused || this.redrawRequested) {//pauseの描画をなくす（リドローとか）
                        canvas = this.lockCanvas();
                        if (canvas != null) {
                            // Clearing to transparent first means comments from the previous frame
                            // never remain behind.
                            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                            // With playback paused or no scroll comments, only a requested redraw
                            // draws anything, a black fill in SCREEN mode.
                            if (this.paused || !this.showScroll) {
                                if (this.redrawRequested) {
                                    canvas.drawColor(-16777216, PorterDuff.Mode.SCREEN);
                                }
                            } else {
                                if (this.showHelp) {
                                    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
                                    paint.setStyle(Paint.Style.FILL);
                                    paint.setStrokeWidth(shadowRadius);
                                    paint.setTextSize(lineHeight);
                                    float helpTextSize = this.lineHeight;
                                    float cornerTextY = this.viewHeight * 1.0f / 4.0f / 2.0f + helpTextSize / 2.0f;
                                    final float cornerTextX = this.viewWidth * 1.0f / 4.0f / 2.0f;
                                    final float measureText = paint.measureText("コメントをドラッグし角にドロップでNG登録");
                                    // #88000000 is half-transparent black, used behind help text
                                    // and for idle corner boxes; #888888 marks the box under the
                                    // drag.
                                    paint.setColor(Color.parseColor("#88000000"));
                                    canvas.drawRect(new Rect((int) (this.viewWidth / 2.0f - measureText / 2.0f), (int) (this.viewHeight / 2.0f - this.lineHeight / 2.0f), (int) (this.viewWidth / 2.0f - measureText / 2.0f + measureText), (int) (this.viewHeight / 2.0f + this.lineHeight / 2.0f + this.lineSpacing)), paint);
                                    paint.setColor(-1);
                                    canvas.drawText("コメントをドラッグし角にドロップでNG登録", this.viewWidth / 2.0f - measureText / 2.0f, this.viewHeight / 2.0f + this.lineHeight / 2.0f, paint);
                                    if (this.touchState[4] == 2) {
                                        paint.setColor(Color.parseColor("#888888"));
                                    } else {
                                        paint.setColor(Color.parseColor("#88000000"));
                                    }
                                    // Each corner box covers a quarter of the width and height;
                                    // labels are centered in it using cornerTextX and cornerTextY.
                                    canvas.drawRect(new Rect(0, 0, (int) (this.viewWidth * 1.0f / 4.0f), (int) (this.viewHeight * 1.0f / 4.0f)), paint);
                                    paint.setColor(-1);
                                    canvas.drawText("終了", cornerTextX - paint.measureText("終了") / 2.0f, -this.lineSpacing + cornerTextY, paint);
                                    if (this.showExitButtons) {
                                        if (this.touchState[4] == 1) {
                                            paint.setColor(Color.parseColor("#888888"));
                                        } else {
                                            paint.setColor(Color.parseColor("#88000000"));
                                        }
                                        canvas.drawRect(new Rect(0, (int) (this.viewHeight * 3.0f / 4.0f), (int) (this.viewWidth * 1.0f / 4.0f), (int) this.viewHeight), paint);
                                        if (this.touchState[4] == 3) {
                                            paint.setColor(Color.parseColor("#888888"));
                                        } else {
                                            paint.setColor(Color.parseColor("#88000000"));
                                        }
                                        canvas.drawRect(new Rect((int) (this.viewWidth * 3.0f / 4.0f), (int) (this.viewHeight * 3.0f / 4.0f), (int) this.viewWidth, (int) this.viewHeight), paint);
                                        if (this.touchState[4] == 4) {
                                            paint.setColor(Color.parseColor("#888888"));
                                        } else {
                                            paint.setColor(Color.parseColor("#88000000"));
                                        }
                                        canvas.drawRect(new Rect((int) (this.viewWidth * 3.0f / 4.0f), 0, (int) this.viewWidth, (int) (this.viewHeight * 1.0f / 4.0f)), paint);
                                        final Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
                                        paint2.setColor(-1);
                                        paint2.setColor(-1);
                                        paint2.setStyle(Paint.Style.FILL);
                                        paint2.setStrokeWidth(this.shadowRadius);
                                        paint2.setTextSize(helpTextSize);
                                        canvas.drawText("NGID", cornerTextX - paint2.measureText("NGID") / 2.0f + this.viewWidth * 3.0f / 4.0f, this.viewHeight * 3.0f / 4.0f + cornerTextY, paint2);
                                        canvas.drawText("NGｺﾒﾝﾄ", cornerTextX - paint2.measureText("NGｺﾒﾝﾄ") / 2.0f + this.viewWidth * 3.0f / 4.0f, -this.lineSpacing + cornerTextY, paint2);
                                        canvas.drawText("NGｺﾒﾝﾄ(編集)", cornerTextX - paint2.measureText("NGｺﾒﾝﾄ(編集)") / 2.0f + 0.0f, cornerTextY + this.viewHeight * 3.0f / 4.0f, paint2);
                                    }
                                }
                                this.drawFrame(canvas);
                                // Seek text is drawn twice, first as a black stroke and then as
                                // white fill, giving an outline; the first line is 1.42 times
                                // larger than the second.
                                if (this.seekTextVisible) {
                                    final String[] seekTimeText = this.seekTimeText;
                                    final Paint paint3 = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
                                    paint3.setColor(-1);
                                    final float largeSize = this.fontSize * 1.42f;
                                    final float fontSize = this.fontSize;
                                    paint3.setTextSize(largeSize);
                                    final float measureText2 = paint3.measureText(seekTimeText[0]);
                                    paint3.setTextSize(fontSize);
                                    final float measureText3 = paint3.measureText(seekTimeText[1]);
                                    paint3.setColor(-16777216);
                                    paint3.setStyle(Paint.Style.STROKE);
                                    paint3.setStrokeWidth(shadowRadius);
                                    paint3.setTextSize(largeSize);
                                    canvas.drawText(seekTimeText[0], this.viewWidth / 2.0f - measureText2 / 2.0f, this.viewHeight / 2.0f, paint3);
                                    paint3.setTextSize(fontSize);
                                    canvas.drawText(seekTimeText[1], this.viewWidth / 2.0f - measureText3 / 2.0f, this.viewHeight / 2.0f + fontSize, paint3);
                                    paint3.setColor(-1);
                                    paint3.setStyle(Paint.Style.FILL);
                                    paint3.setStrokeWidth(0.0f);
                                    paint3.setTextSize(largeSize);
                                    canvas.drawText(seekTimeText[0], this.viewWidth / 2.0f - measureText2 / 2.0f, this.viewHeight / 2.0f, paint3);
                                    paint3.setTextSize(fontSize);
                                    canvas.drawText(seekTimeText[1], this.viewWidth / 2.0f - measureText3 / 2.0f, fontSize + this.viewHeight / 2.0f, paint3);
                                }
                            }
                        }
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    this.stopped = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    this.stopped = true;
                } finally {
                    if (canvas != null) {
                        this.unlockCanvasAndPost(canvas);
                    }
                }

                //処理速度調整
                long after = System.currentTimeMillis() << 16;
                // Sleep covers what remains of the frame after drawing, minus the previous frame's
                // oversleep. At 30 fps with 10 ms of work, 2184533 minus 655360 leaves 1529173
                // units, which shifts to 23 ms of sleep.
                long sleepVal = frameInterval - (after - frameStart) - lockCanvasTimeMillis;

                // 131072 units is 2 ms, the minimum sleep even when a frame overruns.
                if (sleepVal < 131072L) {
                    sleepVal = 131072L;
                }
                try {
                    Thread.sleep(sleepVal >> 16);
                } catch (InterruptedException e) {
                }

                frameStart = System.currentTimeMillis() << 16;
                // Measures how much longer the sleep took than asked, including the truncation to
                // whole ms, so the next frame sleeps that much less.
                lockCanvasTimeMillis = frameStart - after - sleepVal;
            }
        }
    }

    public final void setCommentView(CommentPanel commentPanel) {
    }

    @Override
    public final void setListener(final CommentListener commentListener) {
        this.listener = commentListener;
    }

    @Override
    public final void setRyuuyou(final View view) {
        // view must be a CommentView2, or the cast throws. Only list references are copied, so
        // both views share the same lists, while lane slots start empty here.
        final CommentView2 commentView = (CommentView2) view;
        if (commentView.showTop) {
            this.topComments = commentView.topComments;
            this.showTop = true;
        }
        if (commentView.showFork) {
            this.forkComments = commentView.forkComments;
            this.showFork = true;
        }
        if (commentView.showScroll) {
            this.scrollComments = commentView.scrollComments;
            this.showScroll = true;
        }
    }

    @Override
    public final void setSeekTimeText(final String[] seekTimeText) {
        // Expects two strings: index 0 is drawn large and index 1 below it; they stay visible
        // until hideSeekText.
        this.seekTimeText = seekTimeText;
        this.seekTextVisible = true;
    }

    @Override
    public final void setcomm(final ArrayList<Comment> scrollComments) {
        // The listener hears of the list first. If attachPlayer had left the player waiting,
        // playback starts now and the listener is told before the player starts.
        this.scrollComments = scrollComments;
        if (this.listener != null) {
            this.listener.onCommentListLoaded(this.scrollComments);
        }
        this.showScroll = true;
        if (this.waitingForPlayer && this.player != null) {
            this.waitingForPlayer = false;
            if (this.listener != null) {
                this.listener.onPlaybackStart();
            }
            this.player.start();
        }
    }

    @Override
    public final void setfork(final ArrayList<Comment> forkComments) {
        this.forkComments = forkComments;
        this.showFork = true;
    }

    public final void setfp(final CommentWebHolder commentWebHolder) {
    }

    @Override
    public final void settoucomm(final ArrayList<Comment> topComments) {
        this.topComments = topComments;
        this.showTop = true;
    }

    /**
     * Placement record for one comment in a lane map. For scrolling comments top is the lower edge
     * plus spacing, bottom is top minus text size, and collided is 0, or 1 once another comment
     * shares its row, or 2 when placed at random. For fixed comments top stores the baseline
     * offset by spacing and bottom stores the left x. startTime is time minus 100 for scrolling
     * comments and the comment time for fixed ones.
     */
    public final class LaneEntry {
        public Integer duration;
        public Float startTime;
        public Float bottom;
        public Float collided;
        public Float fontSize;
        public Float key;
        public Float textWidth;
        public Float top;
    }
}
