/*
 * Draws time-synchronized comments over a video on a transparent surface, using a render thread
 * that surfaceCreated starts and surfaceDestroyed joins. Each frame, run clears the canvas, may
 * draw a corner menu, then calls drawFrame. drawFrame reads the smoothed playback position from
 * getPosition, applies fork command comments, and passes the main and fixed comment lists to
 * drawCommentLanes, each with its own three lane maps. Lists arrive through setcomm, settoucomm,
 * setfork or setRyuuyou, and addComment queues single comments that a later drawing pass merges.
 * Nothing is drawn until attachPlayer supplies a player, and setcomm starts playback that
 * attachPlayer held back.
 */
package com.ralnevex.nicoid;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff.Mode;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.ralnevex.nicoid.callback.CommentListener;
import com.ralnevex.nicoid.callback.CommentPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Random;

/**
 * Times throughout are in units of 10 ms: getPosition divides milliseconds by 10. So a comment
 * duration of 400 lasts four seconds, and seekTo receives jumpTo times 10.
 */
public final class CommentView extends SurfaceView
    implements SurfaceHolder.Callback, CommentPlayer, Runnable {

    /**
     * Main comment list, drawn with scrollLanes, topLanes and bottomLanes. drawCommentLanes
     * appends queued comments to it and writes each comment's resolved color, size and location
     * back into it when the comment is first placed.
     */
    public ArrayList<Comment> scrollComments;
    /**
     * Second comment list, drawn after the main one with the tou-prefixed lane maps, so its rows
     * are never checked against rows of the main list.
     */
    public ArrayList<Comment> fixedComments;
    
    private NicoPlayer player;
    private CommentPanel host;
    
    private CommentListener listener;
    /**
     * Volatile so the render thread sees the reference that surfaceCreated or surfaceDestroyed
     * writes from another thread without taking a lock.
     */
    private volatile Thread thread;
    /**
     * Frames per second for run, read once when the loop starts; it must be positive because run
     * divides by it.
     */
    private int fpsLimit = 30;
    
    public boolean hasComments = false;
    /**
     * Lane maps key each placed comment by its comment number, so a comment keeps one row across
     * frames until it expires or the map is cleared. These three hold the main list's rows for
     * location 0 (scrolling), 2 (top) and 1 (bottom).
     */
    private HashMap<Float, PlacedComment> scrollLanes = new HashMap();
    private HashMap<Float, PlacedComment> topLanes = new HashMap();
    private HashMap<Float, PlacedComment> bottomLanes = new HashMap();
    public boolean hasFixedComments = false;
    /**
     * Same roles as the three maps above, for fixedComments. clearLanes and hidden mode clear
     * these only when hasFixedComments is set.
     */
    private HashMap<Float, PlacedComment> touScrollLanes = new HashMap();
    private HashMap<Float, PlacedComment> touTopLanes = new HashMap();
    private HashMap<Float, PlacedComment> touBottomLanes = new HashMap();
    public ArrayList<PlacedComment> placedComments = new ArrayList();
    public boolean hasForkComments = false;
    public ArrayList<Comment> forkComments = new ArrayList();
    
    /**
     * Set under the pendingComments lock by addComment, and cleared by the drawing pass that
     * merges the queue.
     */
    private boolean hasPendingComments = false;
    public ArrayList<Comment> pendingComments = new ArrayList();
    public boolean loaded = false;
    
    
    private float fontSize = 0;
    private float largeFontSize = 0;
    private float smallFontSize = 0;
    
    /**
     * Index 0 holds a comment number that is drawn whatever its time, at the x and baseline in
     * indexes 1 and 2. Index 3 becomes 1 when that comment scrolls off. Index 4 picks which menu
     * corner is highlighted, from 1 to 4, so the initial -1 highlights none.
     */
    private Float[] buttonStates = {-1f,-1f,-1f,-1f,-1f};
    private boolean showHelp = false;
    private boolean showMenu = false;
    private boolean finished = false;
    private boolean paused = false;
    private boolean hidden = false;
    
    
    private boolean showDebug = false;
    /**
     * Set by attachPlayer when no main list has arrived yet and player_no_wait is off; setcomm
     * then clears it and starts playback.
     */
    private boolean waitingStart = false;
    private boolean noWait = false;
    
    
    private boolean showSeekText = false;
    private boolean seekRequested = false;
    public boolean forceRedraw = false;
    
    /**
     * scale comes from the constructor and only widens the margin when an over-wide fixed comment
     * is shrunk; the view sizes come from updateLayout.
     */
    private float scale, viewWidth, viewHeight;

    private SurfaceHolder holder;
    
    
    /**
     * Two lines shown while showSeekText is set: index 0 large, index 1 smaller beneath it.
     */
    private String[] seekTimeText = {"", ""};
    
    
    private int unusedIndexJ = 0;
    private int unusedIndexK = 0;
    private long lastTick = 0;
    

    private float lineSpacing = 0;
    /**
     * Position used by the last frame, in 10 ms units. A jump of more than 100 units (one second)
     * between frames clears every lane.
     */
    private float currentPosition = 0;
    
    
    private float shadowRadius = 0;
    
    /**
     * Duration given to location 0 comments that have none, and the scroll time subtracted in
     * attachPlayer's maxTime. narrowWidth is the default duration for locations 1 and 2.
     */
    private int defaultWidth = 400;
    private int narrowWidth = 300;
    /**
     * Cap on drawn comments per lane group; see the count check in drawCommentLanes.
     */
    private int maxVisible = 40;
    /**
     * Latest start time a comment may keep; the first drawing pass moves later comments back to
     * it.
     */
    private int maxTime = 0;
    private int basePosition = 0;
    /**
     * Wall-clock anchor for getPosition's interpolation. Zero means no frame has run yet;
     * drawFrame then records the current time here and the player's position in basePosition.
     */
    private long baseTime = 0;
    private int blackColor = Color.rgb(0, 0, 0);
    private int whiteColor = Color.rgb(255, 255, 255);
    /**
     * Defaults for comments without their own color, size or location; fork command type 1 changes
     * them.
     */
    private int currentColor = whiteColor;
    
    private int currentSize = 0;
    private int currentLocation = 0;
    private boolean unusedFlag = false;
    
    private long lastPositionTime = 0;
    private int lastPosition = 0;
    private int lastPositionDelta = 0;
    private int lastStablePosition = 0;
    /**
     * -1 means no held position. Otherwise getPosition returns this value until the player's
     * reported position moves.
     */
    private int pendingPosition = -1;
    /**
     * Difference between the interpolated and reported positions, refreshed only while showDebug
     * is set.
     */
    private int timeError = 0;
    
    /**
     * True from a fork seek until a frame finds a type 4 command ahead of the position again; this
     * keeps one command from seeking on every frame.
     */
    private boolean seeking = false;
    private long unusedTime = 0;
    private long maxTimeValue = Long.MAX_VALUE;
    /**
     * False until the first drawing pass ends. While it is false, drawCommentLanes moves start
     * times beyond maxTime back to maxTime.
     */
    private boolean needsRedraw = false;
    private int lastCommentIndex = 0;

    /**
     * Shared paint for comment text. Each draw sets size, color, shadow and style again, because
     * every comment may differ.
     */
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

/**
 * Sets only the host. No surface callback is registered, so surfaceCreated never starts a render
 * loop for a view built this way.
 */
public CommentView(Context ctx, CommentPanel listener) {
    super(ctx);
    this.host = listener;
}
    
/**
 * Makes the surface transparent and marks it as a media overlay, which places it above an ordinary
 * video surface in the same window. It then registers this view for the surface callbacks that
 * start and stop the render loop. The comment_fps preference is parsed as an integer, so a
 * non-numeric value throws here.
 */
public CommentView(Context ctx, Float scale, CommentPanel listener) {
        super(ctx);
        this.host = listener;
        holder = getHolder();
        holder.setFormat(PixelFormat.TRANSPARENT);
        holder.addCallback(this);
        setZOrderMediaOverlay(true);
        this.scale = scale;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // toggleHidden(true) only reports whether comments are shown, and the second call flips
        // hidden. So a stored comment_hide starts the view hidden.
        if (prefs.getBoolean("comment_hide", false)) {
            if (((Boolean)toggleHidden(true)).booleanValue()) {
                toggleHidden(false);
            }
        }
        noWait = prefs.getBoolean("player_no_wait", false);
        fpsLimit = Integer.parseInt(prefs.getString("comment_fps", "30"));
    }
    
    /**
     * Scales text to the view height. For a height of 700 this gives fontSize 50, lineSpacing
     * about 13.6, small about 33.5, large 71 and shadowRadius about 5.5.
     */
    private void updateLayout(float width, float height) {
        viewWidth = width;
        viewHeight = height;
        fontSize = viewHeight / 14;
        lineSpacing = fontSize * 3 / 11;
        smallFontSize = fontSize * 0.67f;
        largeFontSize = fontSize * 1.42f;
        shadowRadius = lineSpacing / 2.5f;
    }

    /**
     * Runs on the render thread once per frame, synchronized with drawCommentLanes. It advances
     * currentPosition and runs the fork commands that are in their time window. It may then draw a
     * debug readout, and finally either empties the lane maps while hidden or draws both comment
     * lists. A type 3 command returns before any comment is drawn.
     */
    private synchronized void drawFrame(Canvas canvas) {
        try {
            // On the first frame, anchor the interpolation clock to now and to the player's
            // current position.
            if (baseTime == 0) {
                baseTime = System.currentTimeMillis();
                if (!finished && player != null) {
                    basePosition = player.getCurrentPosition();
                }
            }
            float position = getPosition();
            // A jump of more than one second, such as after a seek, clears the lanes. Every
            // visible comment is then placed again from its time instead of keeping its old row.
            if (Math.abs(currentPosition - position) > 100.0f) {
                clearLanes();
            }
            currentPosition = position;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Fork comments act as commands, with scriptType as the type. Type 1 sets default color,
        // size and location. Type 3 stops the frame. Type 4 seeks.
        if (hasForkComments) {
            try {
                Iterator iterator = forkComments.iterator();
                while (iterator.hasNext()) {
                    Comment comment = (Comment)iterator.next();
                    // Commands use the same 10 ms units as currentPosition.
                    float time = comment.time.intValue();
                    Integer duration = comment.duration;
                    int scriptType = comment.scriptType;
                    // A zero duration means 3000 units (30 seconds) for every type except 4. A
                    // type 4 command with zero duration stays active at any later position.
                    if (duration.intValue() == 0 && scriptType != 4) {
                        duration = Integer.valueOf(3000);
                    }
                    float delta = currentPosition - time;
                    // Active from the command's time up to its time plus duration; for example,
                    // time 500 with duration 3000 is active from 500 to 3500.
                    if (delta >= 0.0f && (delta <= duration.intValue() || duration.intValue() == 0)) {
                        // Comments copy the defaults into themselves when first placed, so a
                        // change here affects only comments placed afterward.
                        if (scriptType == 1) {
                            Integer color = comment.color;
                            if (color == null) {
                                color = Integer.valueOf(currentColor);
                            }
                            currentColor = color.intValue();
                            Integer size = comment.size;
                            if (size == null) {
                                size = Integer.valueOf(currentSize);
                            }
                            currentSize = size.intValue();
                            Integer location = comment.location;
                            if (location == null) {
                                location = Integer.valueOf(currentLocation);
                            }
                            currentLocation = location.intValue();
                        } else if (scriptType == 2) {
                            // 空の処理
                        } else if (scriptType == 3) {
                            return;
                        } else if (scriptType == 4 && !seeking && !seekRequested) {
                            seeking = true;
                            player.seekTo(comment.jumpTo.intValue() * 10);
                        }
                    }
                    // A frame that finds a type 4 command still ahead of the position, as after
                    // the jump such a command causes, clears seeking so a command can seek again.
                    if (scriptType == 4 && delta < 0.0f && seeking) {
                        seeking = false;
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Red debug readout, one line per row, each row one large font size below the previous.
        if (showDebug) {
            String text = "";
            //// fps ////
            fpsFrameCount++;
            long now = System.currentTimeMillis();
            if (lastFpsTime == 0) {
                lastFpsTime = now;
            }
            // The rate is refreshed every half second; for example, 15 frames in 500 ms gives 15 *
            // 1000 / 500 = 30.
            if (now - lastFpsTime >= 500) {
                fps = fpsFrameCount * 1000 / (now - lastFpsTime);
                lastFpsTime = now;
                fpsFrameCount = 0;
            }
            text += fps + "fps\n";
            text += currentPosition * 10 + "ms\n";
            text += "naka:" + scrollLanes.size() + " tou:" + touScrollLanes.size();
            text += "\nue:" + topLanes.size() + " tou:" + touTopLanes.size();
            text += "\nshita:" + bottomLanes.size() + " tou:" + touBottomLanes.size();
            text += "\ncome:" + hasComments + " tou:" + hasFixedComments + " fork:" + hasForkComments + "\n";
            text += "timeerror:" + timeError;
            String[] lines = text.split("\n");
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            p.setTextSize(largeFontSize);
            p.setColor(Color.RED);
            for (int j = 0; j < lines.length; j++) {
                canvas.drawText(lines[j], 0, largeFontSize * (j == 0 ? 1 : (j + 1)), p);
            }
            
        }
        // While hidden, drop every row so comments are placed afresh when shown again; nothing is
        // drawn.
        if (hidden){
            if (scrollLanes.size() > 0 || bottomLanes.size() > 0 || topLanes.size() > 0 
                || touScrollLanes.size() > 0 || touBottomLanes.size() > 0 || touTopLanes.size() > 0) {
                scrollLanes.clear();
                bottomLanes.clear();
                topLanes.clear();
                if (hasFixedComments) {
                    touScrollLanes.clear();
                    touBottomLanes.clear();
                    touTopLanes.clear();
                }
            }
        } else if (player != null) {
            // Comments are drawn once a player is attached: the first pass moves late comments
            // back to maxTime, which attachPlayer computes.
            if (hasComments) {
                drawCommentLanes(canvas, scrollComments, scrollLanes, topLanes, bottomLanes);
                // needsRedraw stays false here when a fixed list exists, so both lists get their
                // start times clamped to maxTime in the same first frame.
                if (!hasFixedComments) {
                    needsRedraw = true;
                }
            }
            if (hasFixedComments) {
                drawCommentLanes(canvas, fixedComments, touScrollLanes, touTopLanes, touBottomLanes);
                needsRedraw = true;
            }
        }
    }
    
    /**
     * Draws one comment list against its three lane maps, by location: 0 scrolls right to left, 1
     * is centered at the bottom and 2 is centered at the top. A comment gets a row when it is
     * first seen inside its time window. The row is stored under its comment number and reused
     * each frame until the comment's time runs out. New rows avoid rows already taken and fall
     * back to a random height when the screen is full. Any exception prints and ends the pass
     * early, and queued comments then wait for a later pass.
     */
    private synchronized void drawCommentLanes(Canvas canvas, ArrayList<Comment> comments, 
            HashMap<Float, PlacedComment> scrollLanes, HashMap<Float, PlacedComment> topLanes, 
            HashMap<Float, PlacedComment> bottomLanes) {
        try {
            int index = 0;
            // Counts of placed rows, adjusted as rows are added or freed during the pass. Together
            // with cnt2, cnt3 and cnt4, the counts of comments met so far, they enforce
            // maxVisible.
            int currentVisibleCount = scrollLanes.size();
            int bottomVisibleCount = bottomLanes.size();
            int topVisibleCount = topLanes.size();
            int cnt2 = 0;
            int cnt3 = 0;
            int cnt4 = 0;
            int lastPlacedIndex = 0;
            
            for (Comment comment : comments) {
                float drawX;
                
                float startTime = comment.time.intValue();
                // The clamp writes into the comment itself, so it holds for every later frame.
                if (!needsRedraw && maxTime < startTime) {
                    comment.time = maxTime;
                    startTime = maxTime;
                }
                
                // Despite its name, textWidth is the time elapsed since the comment's start, in 10
                // ms units; it is negative before the start.
                float textWidth = currentPosition - startTime;
                // The comment number is the key in every lane map.
                float lane = comment.commentNo.intValue();
                Integer duration = comment.duration;
                Integer location = comment.location;
                if (location == null) {
                    location = currentLocation;
                }
                
                // Without a duration, scrolling comments last defaultWidth (400 units, four
                // seconds) and fixed ones last narrowWidth (300 units).
                if (duration == null || duration.intValue() == 0) {
                    duration = Integer.valueOf(location.intValue() == 0 ? defaultWidth : narrowWidth);
                }
                
                // The comment whose number is in buttonStates[0] is drawn whatever its time, skips
                // the maxVisible cap and keeps its row.
                boolean isDebugComment = buttonStates[0].floatValue() == lane;
                // Outer filter: NG comments are never drawn. Others need an elapsed time below
                // their duration and above minus the view width.
                if (!comment.isNg && (textWidth < duration.intValue() && textWidth > -viewWidth || isDebugComment)) {
                    Integer color = comment.color;
                    if (color == null) {
                        color = Integer.valueOf(currentColor);
                    }
                    Integer size = comment.size;
                    if (size == null) {
                        size = Integer.valueOf(currentSize);
                    }
                    Boolean unused = Boolean.valueOf(false);
                    Boolean isOwnPost = comment.isOwnPost;
                    // mailFlags supplies the outline (shadow) color, black by default. Black text
                    // gets a white outline instead, so it does not vanish into a black one.
                    Integer edgeColor = comment.mailFlags;
                    if (edgeColor == null) {
                        edgeColor = Integer.valueOf(blackColor);
                    }
                    
                    if (color.intValue() == blackColor) {
                        edgeColor = Integer.valueOf(whiteColor);
                    }
                    
                    // Local font size for this comment; sizes other than 1 and 2 use the normal
                    // size.
                    float fontSize = this.fontSize;
                    if (size.intValue() == 1) {
                        fontSize = smallFontSize;
                    } else if (size.intValue() == 2) {
                        fontSize = largeFontSize;
                    }
                    paint.setTextSize(fontSize);
                    String text = comment.text;
                    // The measured width sets the scroll speed and is used to fit rows.
                    float textWidth2 = paint.measureText(text);
                    
                    // Size 1 is small and 2 large; mailFlags holds the edge color.
                    if (location.intValue() == 0) {
                        boolean isVisible = true;
                        // Scrolling starts 100 units (one second) before the comment's time. The
                        // text enters at the right edge at time - 100, and its right end leaves
                        // the left edge at time - 100 + duration. The speed covers the view width
                        // plus the text width over the duration; for example, a 1000 px view, a
                        // 200 px text and duration 400 give 3 px per unit.
                        startTime -= 100.0f;
                        float pixelsPerMs = (viewWidth + textWidth2) / duration.intValue();
                        float xPos = viewWidth + (startTime - currentPosition) * pixelsPerMs;
                        
                        // Not yet in view: skip drawing but keep any row. Fully past the left
                        // edge: free the row, except for the buttonStates[0] comment, which
                        // instead signals through buttonStates[3].
                        if (xPos > viewWidth) {
                            isVisible = false;
                        } else if (xPos + textWidth2 < 0.0f) {
                            isVisible = false;
                            if (scrollLanes.get(lane) != null) {
                                if (isDebugComment) {
                                    buttonStates[3] = 1.0f;
                                } else {
                                    scrollLanes.remove(Float.valueOf(lane));
                                }
                                currentVisibleCount--;
                            }
                        }
                        if (isDebugComment) {
                            isVisible = true;
                        }
                        
                        if (isVisible) {
                            // overlapped records how the row was chosen: 0 for a free row, 2 when
                            // the screen was full and a random height was used.
                            float overlapped = 0.0f;
                            float drawPos = 0.0f;
                            PlacedComment existing = scrollLanes.get(lane);
                            // Already placed: draw on the stored row, whose baseline is y minus
                            // lineSpacing, while x is still recomputed from time each frame. The
                            // buttonStates[0] comment instead uses the x and baseline held in
                            // buttonStates[1] and [2].
                            if (existing != null) {
                                if (isDebugComment) {
                                    xPos = buttonStates[1].floatValue();
                                    drawPos = buttonStates[2].floatValue();
                                } else {
                                    drawPos = existing.y - lineSpacing;
                                }
                            } else {
                                // Freeze the defaults in force now into the comment, so later fork
                                // type 1 commands do not restyle it; index equals the loop
                                // position, so this is the current comment.
                                comments.get(index).color = color;
                                comments.get(index).size = size;
                                comments.get(index).location = location;
                                
                                // Scan the placed rows from top to bottom. maxOverlapY is the row
                                // the new comment would sit under; it starts at 0, the top of the
                                // screen.
                                ArrayList<Entry> sortedLanes = new ArrayList(scrollLanes.entrySet());
                                Collections.sort(sortedLanes, new Comparator<Object>() {
                                    public final int compare(Object obj1, Object obj2) {
                                        return ((PlacedComment)((Entry)obj1).getValue()).y
                                            .compareTo(Float.valueOf(((PlacedComment)((Entry)obj2).getValue()).y));
                                    }
                                });
                                
                                float maxOverlapY = 0.0f;
                                float minY = 0.0f;
                                Iterator iterator = sortedLanes.iterator();
                                while (iterator.hasNext()) {
                                    PlacedComment comm = (PlacedComment)((Entry)iterator.next()).getValue();
                                    // Rows marked nonzero are ignored from then on. That covers
                                    // random rows (2) and rows that a later comment on the same
                                    // line was found unable to catch (1).
                                    if (comm.overlapped.floatValue() != 0.0f) {
                                        continue;
                                    }
                                    // Only rows whose band meets the candidate band, one font size
                                    // plus spacing tall, matter.
                                    if ((maxOverlapY - lineSpacing < comm.y && comm.top < maxOverlapY + fontSize + lineSpacing)) {
                                        // These are the other comment's right edge and the new
                                        // comment's left edge, both measured from the right side
                                        // of the view. If the new left edge is behind the other's
                                        // right edge now, the test repeats at the moment the other
                                        // finishes; thisLaneY holds that time, not a height. If
                                        // the edge is still behind then, the new comment never
                                        // catches up, so the other row is marked 1 and the
                                        // candidate stays. Otherwise the new comment goes below
                                        // that row.
                                        float otherPixelsPerMs = (viewWidth + comm.width) / duration.intValue();
                                        float otherXPos = comm.width + (comm.startTime - currentPosition) * otherPixelsPerMs;
                                        float thisXPos = (startTime - currentPosition) * pixelsPerMs;
                                        if (otherXPos <= thisXPos) {
                                            float otherElapsed = currentPosition - comm.startTime;
                                            float thisLaneY = duration.intValue() - otherElapsed + currentPosition;
                                            float otherFutureX = comm.width + (comm.startTime - thisLaneY) * otherPixelsPerMs;
                                            float thisFutureX = (startTime - thisLaneY) * pixelsPerMs;
                                            if (otherFutureX <= thisFutureX) {
                                                scrollLanes.get(comm.id).overlapped = 1.0f;
                                                maxOverlapY = minY;
                                                continue;
                                            }
                                            minY = comm.y;
                                            maxOverlapY = comm.y;
                                            continue;
                                        }
                                        
                                        // The two rows overlap on screen right now, so the
                                        // candidate moves below.
                                        minY = comm.y;
                                        maxOverlapY = comm.y;
                                    }
                                }
                                
                                sortedLanes.clear();
                                // The new row's stored y is one spacing plus one font size below
                                // the candidate, and its baseline is one spacing above that y.
                                // With fontSize 50 and spacing 13.6, the first row on an empty
                                // screen gets y 63.6 and baseline 50, and the next gets y 127.3
                                // and baseline 113.6.
                                float laneY = maxOverlapY + (lineSpacing + fontSize);
                                // Past the bottom: pick a random y from fontSize up to just below
                                // the view height, and mark the row 2 so later rows ignore it.
                                if (laneY - lineSpacing > viewHeight) {
                                    overlapped = 2.0f;
                                    laneY = new Random().nextInt((int)(viewHeight - fontSize)) + fontSize;
                                }
                                
                                // top is the row's upper edge (y minus the font size), which later
                                // overlap tests use.
                                PlacedComment placed = new PlacedComment();
                                placed.id = lane;
                                placed.y = laneY;
                                placed.top = laneY - fontSize;
                                placed.startTime = startTime;
                                placed.size = fontSize;
                                placed.width = textWidth2;
                                placed.overlapped = overlapped;
                                placed.duration = duration;
                                scrollLanes.put(lane, placed);
                                currentVisibleCount++;
                                drawPos = laneY - lineSpacing;
                                lastPlacedIndex = index;
                            }
                            
                            // Counts the visible scroll comments met so far. A comment is drawn
                            // only once the placed count minus this count is at most maxVisible;
                            // with 50 placed and a cap of 40, the first nine met in list order are
                            // skipped.
                            cnt2++;
                            if (currentVisibleCount - cnt2 <= maxVisible || isDebugComment) {
                                paint.setColor(color.intValue());
                                paint.setShadowLayer(shadowRadius, 0.0f, 0.0f, edgeColor.intValue());
                                paint.setStyle(Style.FILL);
                                canvas.drawText(text, xPos, drawPos, paint);
                                // Comments with isOwnPost set get a yellow frame around their
                                // text box.
                                if (isOwnPost.booleanValue()) {
                                    paint.setColor(Color.YELLOW);
                                    paint.setStyle(Style.STROKE);
                                    paint.setStrokeWidth(2.0f);
                                    canvas.drawRect(new Rect((int)xPos, 
                                        (int)(lineSpacing / 2.0f + drawPos - fontSize), 
                                        (int)(xPos + textWidth2), 
                                        (int)(lineSpacing / 2.0f + drawPos)), paint);
                                }
                            }
                        }
                    } else if (location.intValue() == 1) {
                        // Fixed at the bottom: visible while the elapsed time is between 0 and the
                        // duration, after which the row is freed.
                        if (textWidth < 0.0f || textWidth > duration.intValue()) {
                            if (textWidth >= 0.0f && textWidth > duration.intValue() && bottomLanes.get(lane) != null) {
                                bottomLanes.remove(Float.valueOf(lane));
                                bottomVisibleCount--;
                            }
                        } else {
                            // Baselines stack upward from one spacing above the bottom edge.
                            // Stored y is the baseline minus lineSpacing, and top holds the
                            // centered x. Redraws reuse both, along with the stored size and
                            // width, which may have been shrunk.
                            float drawY = viewHeight - lineSpacing;
                            PlacedComment placed = bottomLanes.get(lane);
                            if (placed != null) {
                                drawY = placed.y + lineSpacing;
                                drawX = placed.top;
                                fontSize = placed.size;
                                textWidth2 = placed.width;
                            } else {
                                comments.get(index).color = color;
                                comments.get(index).size = size;
                                comments.get(index).location = location;
                                
                                // Text wider than the view is scaled to fit with a margin of 10 *
                                // scale; a 1000 px view, scale 2 and a 1250 px text give a factor
                                // of 980 / 1250 = 0.784.
                                if (viewWidth < textWidth2) {
                                    fontSize *= (viewWidth - 10.0f * scale) / textWidth2;
                                    paint.setTextSize(fontSize);
                                    textWidth2 = paint.measureText(text);
                                }
                                
                                // Walk the rows from the bottom up. A row whose band meets the
                                // candidate is freed if its time is over. Otherwise the candidate
                                // baseline moves up to that row's y minus its font size.
                                ArrayList<Entry> sortedLanes = new ArrayList(bottomLanes.entrySet());
                                Collections.sort(sortedLanes, new Comparator<Object>() {
                                    public final int compare(Object obj1, Object obj2) {
                                        Entry entry1 = (Entry) obj1;
                                        Entry entry2 = (Entry) obj2;
                                        return ((PlacedComment)entry2.getValue()).y
                                            .compareTo(Float.valueOf(((PlacedComment)entry1.getValue()).y));
                                    }
                                });
                                
                                for (Entry entry : sortedLanes) {
                                    PlacedComment comm = (PlacedComment)entry.getValue();
                                    if (drawY - fontSize - lineSpacing < comm.y && comm.y - comm.size < drawY + lineSpacing) {
                                        if (currentPosition - comm.startTime > comm.duration.intValue()) {
                                            if (bottomLanes.get(comm.id) != null) {
                                                bottomLanes.remove(comm.id);
                                                bottomVisibleCount--;
                                            }
                                        } else {
                                            drawY = comm.y - comm.size;
                                        }
                                    }
                                }
                                
                                sortedLanes.clear();
                                // No room left above the top: pick a random baseline from fontSize
                                // up to just below the view height.
                                if (drawY < fontSize) {
                                    drawY = new Random().nextInt((int)(viewHeight - fontSize)) + fontSize;
                                }
                                
                                drawX = viewWidth / 2.0f - textWidth2 / 2.0f;
                                PlacedComment newPlaced = new PlacedComment();
                                newPlaced.id = lane;
                                newPlaced.y = drawY - lineSpacing;
                                newPlaced.top = drawX;
                                newPlaced.startTime = startTime;
                                newPlaced.size = fontSize;
                                newPlaced.width = textWidth2;
                                newPlaced.duration = duration;
                                bottomLanes.put(lane, newPlaced);
                                bottomVisibleCount++;
                                lastPlacedIndex = index;
                            }
                            
                            cnt3++;
                            // Same maxVisible rule as for scrolling comments, counted over bottom
                            // rows.
                            if (bottomVisibleCount - cnt3 <= maxVisible) {
                                paint.setTextSize(fontSize);
                                paint.setColor(color.intValue());
                                paint.setShadowLayer(shadowRadius, 0.0f, 0.0f, edgeColor.intValue());
                                paint.setStyle(Style.FILL);
                                canvas.drawText(text, drawX, drawY, paint);
                                
                                if (isOwnPost.booleanValue()) {
                                    paint.setColor(Color.YELLOW);
                                    paint.setStyle(Style.STROKE);
                                    paint.setStrokeWidth(2.0f);
                                    canvas.drawRect(new Rect((int)drawX, 
                                        (int)(lineSpacing / 2.0f + drawY - fontSize), 
                                        (int)(drawX + textWidth2), 
                                        (int)(lineSpacing / 2.0f + drawY)), paint);
                                }
                            }
                        }
                    } else if (location.intValue() == 2) {
                        // Fixed at the top: same time window and freeing as bottom comments, with
                        // rows stacking downward.
                        if (textWidth < 0.0f || textWidth > duration.intValue()) {
                            if (textWidth >= 0.0f && textWidth > duration.intValue() && topLanes.get(lane) != null) {
                                topLanes.remove(Float.valueOf(lane));
                                topVisibleCount--;
                            }
                        } else {
                            // Stored y is the baseline plus lineSpacing, and redraws subtract it
                            // again. The scan leaves laneY at the y of the lowest live row that
                            // overlaps, and one font size further down is the baseline. With
                            // fontSize 50 the first baseline is 50 and the second is 63.6 + 50 =
                            // 113.6.
                            float laneY = 0.0f;
                            PlacedComment placed = topLanes.get(lane);
                            if (placed != null) {
                                laneY = placed.y - lineSpacing;
                                drawX = placed.top;
                                fontSize = placed.size;
                                textWidth2 = placed.width;
                            } else {
                                comments.get(index).color = color;
                                comments.get(index).size = size;
                                comments.get(index).location = location;
                                
                                if (viewWidth < textWidth2) {
                                    fontSize *= (viewWidth - 10.0f * scale) / textWidth2;
                                    paint.setTextSize(fontSize);
                                    textWidth2 = paint.measureText(text);
                                }
                                
                                ArrayList<Entry> sortedLanes = new ArrayList(topLanes.entrySet());
                                Collections.sort(sortedLanes, new Comparator<Object>() {
                                    public final int compare(Object obj1, Object obj2) {
                                        Entry entry1 = (Entry) obj1;
                                        Entry entry2 = (Entry) obj2;
                                        return ((PlacedComment)entry1.getValue()).y
                                            .compareTo(Float.valueOf(((PlacedComment)entry2.getValue()).y));
                                    }
                                });
                                
                                Iterator iterator = sortedLanes.iterator();
                                while (iterator.hasNext()) {
                                    PlacedComment comm = (PlacedComment)((Entry)iterator.next()).getValue();
                                    if (laneY - lineSpacing < comm.y && comm.y - comm.size < laneY + fontSize + lineSpacing) {
                                        if (currentPosition - comm.startTime > comm.duration.intValue()) {
                                            if (topLanes.get(comm.id) != null) {
                                                topLanes.remove(comm.id);
                                                topVisibleCount--;
                                            }
                                        } else {
                                            laneY = comm.y;
                                        }
                                    }
                                }
                                
                                sortedLanes.clear();
                                laneY += fontSize;
                                // Below the bottom edge: pick a random baseline, as for the other
                                // locations.
                                if (laneY > viewHeight) {
                                    laneY = new Random().nextInt((int)(viewHeight - fontSize)) + fontSize;
                                }
                                
                                drawX = viewWidth / 2.0f - textWidth2 / 2.0f;
                                PlacedComment newPlaced = new PlacedComment();
                                newPlaced.id = lane;
                                newPlaced.y = laneY + lineSpacing;
                                newPlaced.top = drawX;
                                newPlaced.startTime = startTime;
                                newPlaced.size = fontSize;
                                newPlaced.width = textWidth2;
                                newPlaced.duration = duration;
                                topLanes.put(lane, newPlaced);
                                topVisibleCount++;
                                lastPlacedIndex = index;
                            }
                            
                            cnt4++;
                            if (topVisibleCount - cnt4 <= maxVisible) {
                                paint.setTextSize(fontSize);
                                paint.setColor(color.intValue());
                                paint.setShadowLayer(shadowRadius, 0.0f, 0.0f, edgeColor.intValue());
                                paint.setStyle(Style.FILL);
                                canvas.drawText(text, drawX, laneY, paint);
                                
                                if (isOwnPost.booleanValue()) {
                                    paint.setColor(Color.YELLOW);
                                    paint.setStyle(Style.STROKE);
                                    paint.setStrokeWidth(2.0f);
                                    canvas.drawRect(new Rect((int)drawX, 
                                        (int)(lineSpacing / 2.0f + laneY - fontSize), 
                                        (int)(drawX + textWidth2), 
                                        (int)(lineSpacing / 2.0f + laneY)), paint);
                                }
                            }
                        }
                    }
                }
                index++;
            }
            
            // Remember the index of the last newly placed comment; a placement at index 0 leaves
            // the value unchanged.
            if (lastPlacedIndex != 0 && lastCommentIndex != lastPlacedIndex) {
                lastCommentIndex = lastPlacedIndex;
            }
            
            // After finish, empty every list so any later pass has nothing to draw.
            if (finished) {
                clearCommentLists();
            }
            
            // Queued comments are merged only after the for-each ends, because adding to an
            // ArrayList during its iteration throws ConcurrentModificationException. The merge
            // runs in either call, including the one for the fixed list.
            synchronized (pendingComments) {
                if (hasPendingComments) {
                    scrollComments.addAll(pendingComments);
                    pendingComments.clear();
                    hasPendingComments = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Empties every comment list and lane map, checking each for null.
     */
    private void clearCommentLists() {
        if (scrollComments != null) {
            scrollComments.clear();
            Iterator iterator = scrollComments.iterator();
            while (iterator.hasNext()) {
                Comment comment = (Comment)iterator.next();
                comment.reset();
            }
        }
        
        if (scrollLanes != null) {
            scrollLanes.clear();
        }
        if (topLanes != null) {
            topLanes.clear();
        }
        if (bottomLanes != null) {
            bottomLanes.clear();
        }
        if (fixedComments != null) {
            fixedComments.clear();
            Iterator iterator = fixedComments.iterator();
            while (iterator.hasNext()) {
                Comment comment = (Comment)iterator.next();
                comment.reset();
            }
        }
        
        if (touScrollLanes != null) {
            touScrollLanes.clear();
        }
        if (touTopLanes != null) {
            touTopLanes.clear();
        }
        if (touBottomLanes != null) {
            touBottomLanes.clear();
        }
        if (forkComments != null) {
            forkComments.clear();
        }
        if (pendingComments != null) {
            pendingComments.clear();
        }
    }
    
    /**
     * Frees all rows so visible comments are placed again on the next pass. The fixed list's maps
     * are cleared only when that list exists.
     */
    private void clearLanes() {
        scrollLanes.clear();
        bottomLanes.clear();
        topLanes.clear();
        if (hasFixedComments) {
            touScrollLanes.clear();
            touBottomLanes.clear();
            touTopLanes.clear();
        }
    }
    
    /**
     * Returns whether comments are shown. With check true it only reads; with false it flips
     * hidden first, so called while shown it hides and returns false.
     */
    @Override
    public final Boolean toggleHidden(boolean check) {
        return check ? Boolean.valueOf(!this.hidden) : !this.hidden ? Boolean.valueOf(!(this.hidden = true)) : Boolean.valueOf(!(this.hidden = false));
    }
    
    /**
     * Makes run lock and clear the canvas even while paused.
     */
    @Override
    public final void requestRedraw() {
        forceRedraw = true;
    }
    
    /**
     * Queues a comment from any thread. details reaches the Comment constructor in the order time,
     * list size, color, size, location.
     */
    @Override
    public final void addComment(String content, Integer size, Integer location, Integer color, int time) {
        // Records the list size at the time of the call. The comment joins scrollComments only
        // after the next drawing pass, which merges under the same lock.
        Integer[] details = new Integer[] {Integer.valueOf(time), Integer.valueOf(scrollComments == null ? 0 : scrollComments.size()), color, size, location};
        synchronized (pendingComments) {
            pendingComments.add(new Comment(content, details));
            hasPendingComments = true;
        }
    }
    
    /**
     * Keeps the player and computes maxTime from its duration: a duration of 120000 gives 12000 -
     * 400 + 100 = 11700. If no main list has arrived and player_no_wait is off, playback is held
     * until setcomm. Otherwise playback starts here when shouldStart is set. Returns whether
     * playback is being held.
     */
    @Override
    public final boolean attachPlayer(NicoPlayer playerInstance, boolean shouldStart) {
        player = playerInstance;
        maxTime = playerInstance.getDuration() / 10 - defaultWidth + 100;
        if (!hasComments && !noWait) {
            waitingStart = true;
        } else if (shouldStart) {
            playerInstance.start();
        }
        paused = false;
        return waitingStart;
    }

    @Override
    public final boolean hasComments() { return hasComments; }
    @Override
    public final void hideSeekText() { showSeekText = false; }
    /**
     * Stops the render loop at its next check, and a drawing pass that sees the flag empties every
     * list.
     */
    @Override
    public final void finish() { finished = true; }
    @Override
    public final void pause() { paused = true; }
    @Override
    public final void requestSeek() { seekRequested = true; }
    @Override
    public final ArrayList<Comment> getCommentList() { return scrollComments; }

    /**
     * Returns the playback position in 10 ms units, smoothing the player's coarse reports with the
     * wall clock: basePosition (the field) plus the time since baseTime. A miss of more than 50 ms
     * resyncs to the player but holds the last shown value in pendingPosition. Once the player's
     * report moves, the clock resumes from the held value, or from the interpolation if that is
     * more than 100 ms away. Returns 0 on any exception and when finished with no player.
     */
    public final int getPosition() {
        int totalPosition;
        try {
            if (finished && player == null) {
                return 0;
            }
            // The local basePosition is the player's report, while this.basePosition is the
            // interpolation anchor.
            int basePosition = player.getCurrentPosition();
            long now = System.currentTimeMillis();
            int elapsed = (int)(now - baseTime);
            int interpolated = elapsed + this.basePosition;
            if (showDebug) {
                timeError = Math.abs(interpolated - basePosition);
            }
            // Example: interpolated 5080 against a report of 5000 resyncs to 5000, holds 5080 and
            // returns 508. 33 ms later the report is unchanged and 508 is returned again. When the
            // report moves to 5100 with interpolated 5070, the clock restarts from 5080, so the
            // shown time never steps back.
            if (Math.abs(interpolated - basePosition) > 50) {
                baseTime = now;
                this.basePosition = basePosition;
                elapsed = 0;
                if (pendingPosition == -1) {
                    pendingPosition = interpolated;
                    lastStablePosition = basePosition;
                }
            } else if (lastStablePosition != basePosition && pendingPosition != -1) {
                baseTime = now;
                if (Math.abs(interpolated - pendingPosition) > 100) {
                    this.basePosition = interpolated;
                } else {
                    this.basePosition = pendingPosition;
                }
                pendingPosition = -1;
                lastStablePosition = 0;
                elapsed = 0;
            }
            totalPosition = elapsed + this.basePosition;
            return (pendingPosition != -1 ? pendingPosition : totalPosition) / 10;
        } catch (Exception e) {
            return 0;
        }
    }
    
    /**
     * Player position in milliseconds, with the player polled at most every 10 ms. Within 10 ms of
     * a change, the time since the change is added. When a poll finds a new report, it is returned
     * as is and the gap since the last change is kept; while the report is unchanged, that gap is
     * added instead. Returns 0 on any exception.
     */
    public final int getPositionRes() {
        try {
            int elapsed = (int)(System.currentTimeMillis() - lastPositionTime);
            int delta = elapsed;
            if (elapsed > 10) {
                int currentPosition = player.getCurrentPosition();
                if (lastPosition != currentPosition) {
                    lastPosition = currentPosition;
                    lastPositionTime = System.currentTimeMillis();
                    lastPositionDelta = elapsed;
                    delta = 0;
                } else {
                    delta = lastPositionDelta;
                }
            }
            return lastPosition + delta;
        } catch (Exception e) {
            return 0;
        }
    }
    
    /**
     * Render loop. Timing uses fixed point with 16 fractional bits (values times 65536), so a
     * frame interval such as 1000/30 ms keeps its fraction. The loop ends when the thread field no
     * longer holds its own thread (surfaceDestroyed nulls it, surfaceCreated replaces it) or when
     * finished is set.
     */
    @Override
    public final void run() {
        // accumulatedError carries the last sleep's overshoot into the next sleep.
        long accumulatedError = 0;
        // At 30 fps the interval is 65536000 / 30 = 2184533, which is 33.33 ms.
        long interval = 65536000 / this.fpsLimit;
        long startTime = System.currentTimeMillis() * 65536;
        while (this.thread == Thread.currentThread() && !finished) {
            // The holder's lock is held for the whole frame, including the sleep.
            synchronized (holder) {
                Canvas canvas = null;
                try {
                    // Paused without a forced redraw: no canvas is locked, so the last posted
                    // frame stays on screen.
                    if (!paused || forceRedraw) {
                        canvas = holder.lockCanvas();
                        if (canvas != null) {
                            // Each frame starts fully transparent so the video shows through.
                            canvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
                            Paint rectPaint;
                            float yPos;
                            // Paused or without a main list, only the cleared canvas is posted and
                            // drawFrame is not called.
                            if (paused || !hasComments) {
                                if (forceRedraw) {
                                    canvas.drawColor(Color.BLACK, Mode.SCREEN);
                                }
                            } else {
                                // Help overlay: a centered band with the help text, plus corner
                                // boxes a quarter of the width and height each. The box whose
                                // number matches buttonStates[4] is grey: top-left is 2, and with
                                // showMenu bottom-left is 1, bottom-right 3 and top-right 4.
                                if (showHelp) {
                                    rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
                                    rectPaint.setStyle(Style.FILL);
                                    rectPaint.setStrokeWidth(shadowRadius);
                                    rectPaint.setTextSize(fontSize);
                                    String text = "コメントをドラッグし角にドロップでNG登録";
                                    // xPos is the horizontal center of a corner box. yPos is the
                                    // middle of a top box shifted down half a font size and is
                                    // used as a baseline; labels in bottom boxes add three
                                    // quarters of the height.
                                    yPos = fontSize / 2.0f + viewHeight * 1.0f / 4.0f / 2.0f;
                                    float xPos = viewWidth * 1.0f / 4.0f / 2.0f;
                                    float textWidth = rectPaint.measureText(text);
                                    
                                    rectPaint.setColor(Color.parseColor("#88000000"));
                                    canvas.drawRect(new Rect((int)(viewWidth / 2.0f - textWidth / 2.0f), 
                                        (int)(viewHeight / 2.0f - fontSize / 2.0f), 
                                        (int)(viewWidth / 2.0f - textWidth / 2.0f + textWidth), 
                                        (int)(viewHeight / 2.0f + fontSize / 2.0f + lineSpacing)), rectPaint);
                                    
                                    rectPaint.setColor(Color.WHITE);
                                    canvas.drawText(text, viewWidth / 2.0f - textWidth / 2.0f, 
                                        viewHeight / 2.0f + fontSize / 2.0f, rectPaint);
                                    
                                    if (buttonStates[4].floatValue() == 2.0f) {
                                        rectPaint.setColor(Color.parseColor("#888888"));
                                    } else {
                                        rectPaint.setColor(Color.parseColor("#88000000"));
                                    }
                                    
                                    canvas.drawRect(new Rect(0, 0, 
                                        (int)(viewWidth * 1.0f / 4.0f), 
                                        (int)(viewHeight * 1.0f / 4.0f)), rectPaint);
                                    
                                    rectPaint.setColor(Color.WHITE);
                                    text = "終了";
                                    textWidth = rectPaint.measureText(text);
                                    canvas.drawText(text, xPos - textWidth / 2.0f, 
                                        -lineSpacing + yPos, rectPaint);
                                    
                                    if (showMenu) {
                                        if (buttonStates[4].floatValue() == 1.0f) {
                                            rectPaint.setColor(Color.parseColor("#888888"));
                                        } else {
                                            rectPaint.setColor(Color.parseColor("#88000000"));
                                        }
                                        canvas.drawRect(new Rect(0, (int)(viewHeight * 3.0f / 4.0f), 
                                            (int)(viewWidth * 1.0f / 4.0f), (int)viewHeight), rectPaint);
                                        
                                        if (buttonStates[4].floatValue() == 3.0f) {
                                            rectPaint.setColor(Color.parseColor("#888888"));
                                        } else {
                                            rectPaint.setColor(Color.parseColor("#88000000"));
                                        }
                                        canvas.drawRect(new Rect((int)(viewWidth * 3.0f / 4.0f), 
                                            (int)(viewHeight * 3.0f / 4.0f), 
                                            (int)viewWidth, (int)viewHeight), rectPaint);
                                        
                                        if (buttonStates[4].floatValue() == 4.0f) {
                                            rectPaint.setColor(Color.parseColor("#888888"));
                                        } else {
                                            rectPaint.setColor(Color.parseColor("#88000000"));
                                        }
                                        canvas.drawRect(new Rect((int)(viewWidth * 3.0f / 4.0f), 
                                            0, (int)viewWidth, 
                                            (int)(viewHeight * 1.0f / 4.0f)), rectPaint);
                                        
                                        rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
                                        rectPaint.setColor(Color.WHITE);
                                        rectPaint.setColor(Color.WHITE);
                                        rectPaint.setStyle(Style.FILL);
                                        rectPaint.setStrokeWidth(shadowRadius);
                                        rectPaint.setTextSize(fontSize);
                                        
                                        text = "NGID";
                                        textWidth = rectPaint.measureText(text);
                                        canvas.drawText(text, xPos - textWidth / 2.0f + viewWidth * 3.0f / 4.0f, 
                                            viewHeight * 3.0f / 4.0f + yPos, rectPaint);
                                        
                                        text = "NGｺﾒﾝﾄ";
                                        textWidth = rectPaint.measureText(text);
                                        canvas.drawText(text, xPos - textWidth / 2.0f + viewWidth * 3.0f / 4.0f, 
                                            -lineSpacing + yPos, rectPaint);
                                        
                                        text = "NGｺﾒﾝﾄ(編集)";
                                        textWidth = rectPaint.measureText(text);
                                        canvas.drawText(text, xPos - textWidth / 2.0f + 0.0f, 
                                            yPos + viewHeight * 3.0f / 4.0f, rectPaint);
                                    }
                                }
                                // Comments are drawn after the menu, so they appear over it, and
                                // the seek text follows the comments.
                                drawFrame(canvas);
                                // Seek text: an outline pass with a black stroke, then a white
                                // fill on top. The first line is 1.42 times the large size at the
                                // center, and the second is the large size, one line lower; with
                                // fontSize 50 these are about 100.8 and 71.
                                if (showSeekText) {
                                    String[] timeText = seekTimeText;
                                    rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
                                    rectPaint.setColor(Color.WHITE);
                                    float mainSize = largeFontSize * 1.42f;
                                    float subSize = largeFontSize;
                                    
                                    rectPaint.setTextSize(mainSize);
                                    float mainWidth = rectPaint.measureText(timeText[0]);
                                    rectPaint.setTextSize(subSize);
                                    float subWidth = rectPaint.measureText(timeText[1]);
                                    
                                    rectPaint.setColor(Color.BLACK);
                                    rectPaint.setStyle(Style.STROKE);
                                    rectPaint.setStrokeWidth(shadowRadius);
                                    rectPaint.setTextSize(mainSize);
                                    canvas.drawText(timeText[0], viewWidth / 2.0f - mainWidth / 2.0f, viewHeight / 2.0f, rectPaint);
                                    rectPaint.setTextSize(subSize);
                                    canvas.drawText(timeText[1], viewWidth / 2.0f - subWidth / 2.0f, viewHeight / 2.0f + subSize, rectPaint);
                                    
                                    rectPaint.setColor(Color.WHITE);
                                    rectPaint.setStyle(Style.FILL);
                                    rectPaint.setStrokeWidth(0.0f);
                                    rectPaint.setTextSize(mainSize);
                                    canvas.drawText(timeText[0], viewWidth / 2.0f - mainWidth / 2.0f, viewHeight / 2.0f, rectPaint);
                                    rectPaint.setTextSize(subSize);
                                    canvas.drawText(timeText[1], viewWidth / 2.0f - subWidth / 2.0f, subSize + viewHeight / 2.0f, rectPaint);
                                }
                            }
                        }
                    }
                } catch (IllegalArgumentException e) {
                    // Any error ends the loop by setting finished, and the finally block still
                    // posts a locked canvas.
                    e.printStackTrace();
                    finished = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    finished = true;
                } finally {
                    if (canvas != null) {
                        holder.unlockCanvasAndPost(canvas);
                    }
                }
            
                // Sleep for what remains of the interval after this frame's work and the last
                // overshoot, but at least 2 ms (131072 / 65536). Example at 30 fps: a 10 ms frame
                // leaves 2184533 - 655360 = 1529173, about 23.33 ms, and the shift sleeps 23 ms.
                long endTime = System.currentTimeMillis() * 65536;
                long frameTime = endTime - startTime;
                long sleepTime = interval - frameTime - accumulatedError;
                if (sleepTime < 131072) {
                    sleepTime = 131072;
                }
                
                try {
                    Thread.sleep(sleepTime >> 16);
                } catch (InterruptedException er) {
                    // 無視
                }
                
                startTime = System.currentTimeMillis() * 65536;
                // Overshoot of the actual sleep over the requested one, including the fraction
                // dropped by the shift. Waking after 24 ms against 1529173 gives 1572864 - 1529173
                // = 43691, which takes about 0.67 ms off the next sleep.
                accumulatedError = startTime - endTime - sleepTime;
            }
        }
    }

    public final void setCommentView(CommentPanel panel) {
        // 空の実装
    }

    @Override
    public final void setListener(CommentListener commentListener) {
        this.listener = commentListener;
    }

    /**
     * For each kind of list the other CommentView has, shares the same list object rather than a
     * copy, so both views draw and modify the same Comment objects. Lists this view already holds
     * stay when the other view lacks that kind. The view must be a CommentView, or the cast
     * throws.
     */
    @Override
    public final void setRyuuyou(View view) {
        CommentView otherView = (CommentView) view;
        if (otherView.hasFixedComments) {
            fixedComments = otherView.fixedComments;
            hasFixedComments = true;
        }
        if (otherView.hasForkComments) {
            forkComments = otherView.forkComments;
            hasForkComments = true;
        }
        if (otherView.hasComments) {
            scrollComments = otherView.scrollComments;
            hasComments = true;
        }
    }

    /**
     * Shows the two lines until hideSeekText is called; run reads the array on every frame.
     */
    @Override
    public final void setSeekTimeText(String[] timeText) {
        seekTimeText = timeText;
        showSeekText = true;
    }

    /**
     * Installs the main list, tells the listener, and starts playback if attachPlayer was holding
     * it back.
     */
    @Override
    public final void setcomm(ArrayList<Comment> comments) {
        scrollComments = comments;
        if (listener != null) {
            listener.onCommentListLoaded(scrollComments);
        }
        hasComments = true;
        if (waitingStart && player != null) {
            waitingStart = false;
            if (listener != null) {
                listener.onPlaybackStart();
            }
            player.start();
        }
    }

    /**
     * Installs the fork command list that drawFrame scans on every frame.
     */
    @Override
    public final void setfork(ArrayList<Comment> comments) {
        this.forkComments = comments;
        hasForkComments = true;
    }

    public final void setfp(CommentWebHolder holder) {
        // 空の実装
    }

    /**
     * Installs the second list, which is drawn with the tou-prefixed maps.
     */
    @Override
    public final void settoucomm(ArrayList<Comment> comments) {
        fixedComments = comments;
        hasFixedComments = true;
    }

    /**
     * A size change drops all rows, because row heights and scroll speeds depend on the view size,
     * then refreshes the font metrics.
     */
    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        clearLanes();
        updateLayout(width, height);
    }

    /**
     * Starts a fresh render thread; its loop ends once this field no longer holds it.
     */
    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        updateLayout((float)getWidth(), (float)getHeight());
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Signals the render loop to stop and waits for it to end, so it draws nothing after this.
     */
    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        Thread loop = thread;
        thread = null;
        if (loop != null) {
            try {
                loop.join();
            } catch (InterruptedException e) {
                // 無視
            }
        }
    }
    

    // 以下はフィールド宣言
    private float fps;
    /**
     * Frame-rate state for the debug readout: the start of the current half-second window and the
     * frames counted in it.
     */
    private long lastFpsTime;
    private float fpsFrameCount;
    

    /**
     * Row record for a placed comment, keyed by comment number in a lane map. For scrolling rows,
     * y is the baseline plus lineSpacing, top is y minus the font size, startTime is already one
     * second early, and overlapped is 0, 1 or 2. For bottom rows y is the baseline minus
     * lineSpacing, and for top rows it is the baseline plus lineSpacing. In both of these, top
     * holds the centered x and overlapped stays unset. size and width are the font size and text
     * width used at placement.
     */
    public final class PlacedComment {
        public Integer duration;
        public Float id;
        public Float overlapped;
        public Float size;
        public Float startTime;
        public Float top;
        public Float width;
        public Float y;
    }
}
