/*
 * Renders a menu-style icon as one stroked Path. The constructor reads colour, thickness, spin,
 * gap, size and lengths from the theme's DrawerArrowToggle style into the Paint and the float
 * fields. Each draw() call rebuilds the path from those fields and progress. The middle segment is
 * the shaft and the two outer segments tilt into the arrow head. The canvas is then moved to the
 * centre of the bounds and rotated according to layout direction, the spin setting and the flag
 * set by a(boolean).
 */
package android.support.v7.c.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.appcompat.R;

/**
 * Draws three bars that morph into an arrow as progress goes from 0 to 1. progress is a public field, and
 * writing it does not invalidate, so callers must redraw.
 */
public final class b extends Drawable {
    /**
     * 45 degrees in radians, the final head angle at progress 1 and the angle used to derive l.
     */
    private static final float c = ((float) Math.toRadians(45.0d));
    private float d;
    private float f;
    private float e;
    private final int size;
    private int m;
    private boolean k;
    private float g;
    private float l;
    private final Paint b = new Paint();
    private final Path path = new Path();
    public float progress;
    private boolean h;

    public b(Context context) {
        this.b.setStyle(Style.STROKE);
        this.b.setStrokeJoin(Join.MITER);
        this.b.setStrokeCap(Cap.BUTT);
        this.b.setAntiAlias(true);
        this.m = 2;
        this.k = false;
        // Values fall back to the Base_Widget_AppCompat_DrawerArrowToggle style when the theme
        // gives no drawerArrowStyle, and the array is recycled only after every attribute has been
        // read.
        TypedArray obtainStyledAttributes = context.getTheme().obtainStyledAttributes(null, R.styleable.DrawerArrowToggle, R.attr.drawerArrowStyle, R.style.Base_Widget_AppCompat_DrawerArrowToggle);
        int color = obtainStyledAttributes.getColor(R.styleable.DrawerArrowToggle_color, 0);
        if (color != this.b.getColor()) {
            this.b.setColor(color);
            invalidateSelf();
        }
        float dimension = obtainStyledAttributes.getDimension(R.styleable.DrawerArrowToggle_thickness, 0.0f);
        if (this.b.getStrokeWidth() != dimension) {
            this.b.setStrokeWidth(dimension);
            // Half the stroke width times cos 45°; for a thickness of 2 this gives about 0.707.
            // draw() uses it to inset the shaft ends and to pull the head segments past the centre
            // line so their mitred ends meet.
            this.l = (float) ((Math.cos((double) c) * ((double) (dimension / 2.0f))) + 0.0d);
            invalidateSelf();
        }
        boolean spinBars = obtainStyledAttributes.getBoolean(R.styleable.DrawerArrowToggle_spinBars, true);
        if (this.h != spinBars) {
            this.h = spinBars;
            invalidateSelf();
        }
        float round = (float) Math.round(obtainStyledAttributes.getDimension(R.styleable.DrawerArrowToggle_gapBetweenBars, 0.0f));
        if (round != this.g) {
            this.g = round;
            invalidateSelf();
        }
        // One value serves as both intrinsic width and intrinsic height, so the icon is square.
        this.size = obtainStyledAttributes.getDimensionPixelSize(R.styleable.DrawerArrowToggle_drawableSize, 0);
        this.e = (float) Math.round(obtainStyledAttributes.getDimension(R.styleable.DrawerArrowToggle_barLength, 0.0f));
        this.d = (float) Math.round(obtainStyledAttributes.getDimension(R.styleable.DrawerArrowToggle_arrowHeadLength, 0.0f));
        this.f = obtainStyledAttributes.getDimension(R.styleable.DrawerArrowToggle_arrowShaftLength, 0.0f);
        obtainStyledAttributes.recycle();
    }

    /**
     * Reverses the spin direction in draw(), and invalidates only when the value actually changes.
     */
    public final void a(boolean flipped) {
        if (this.k != flipped) {
            this.k = flipped;
            invalidateSelf();
        }
    }

    public final void draw(Canvas canvas) {
        boolean mirrored;
        Rect bounds = getBounds();
        // m is always 2 here, so the default branch mirrors in a right-to-left layout.
        switch (this.m) {
            case 0:
                mirrored = false;
                break;
            case 1:
                mirrored = true;
                break;
            case 3:
                mirrored = DrawableCompat.getLayoutDirection(this) == ViewCompat.LAYOUT_DIRECTION_LTR;
                break;
            default:
                mirrored = DrawableCompat.getLayoutDirection(this) == ViewCompat.LAYOUT_DIRECTION_RTL;
                break;
        }
        // Interpolates between the bars and the arrow shape by progress.
        float headDiagonal = (float) Math.sqrt((double) ((this.d * this.d) * 2.0f));
        float headLength = this.e + ((headDiagonal - this.e) * this.progress);
        float shaftLength = this.e + ((this.f - this.e) * this.progress);
        float shaftInset = (float) Math.round(0.0f + ((this.l - 0.0f) * this.progress));
        float headAngle = 0.0f + ((c - 0.0f) * this.progress);
        float startRotation = mirrored ? 0.0f : -180.0f;
        // Unmirrored, the rotation runs from -180 at progress 0 to 0 at progress 1, so progress
        // 0.5 gives -90; mirrored, it runs from 0 to 180.
        float rotation = (((mirrored ? 180.0f : 0.0f) - startRotation) * this.progress) + startRotation;
        // At progress 0 the angle is 0, so the outer segments are flat bars (width equal to the
        // length, height 0); both values are rounded to whole pixels.
        float headWidth = (float) Math.round(((double) headLength) * Math.cos((double) headAngle));
        float headHeight = (float) Math.round(((double) headLength) * Math.sin((double) headAngle));
        this.path.rewind();
        float barSpacing = this.g + this.b.getStrokeWidth();
        // The outer segments start one gap plus one stroke above and below the shaft and end at
        // -l; with gap 3 and stroke 2 that is 5 at progress 0 and about -0.707 at progress 1.
        float barOffset = barSpacing + (((-this.l) - barSpacing) * this.progress);
        // The path is centred on x = 0 so that the later rotation turns it about its own middle.
        float left = -shaftLength / 2.0f;
        this.path.moveTo(left + shaftInset, 0.0f);
        this.path.rLineTo(shaftLength - (shaftInset * 2.0f), 0.0f);
        this.path.moveTo(left, barOffset);
        this.path.rLineTo(headWidth, headHeight);
        this.path.moveTo(left, -barOffset);
        this.path.rLineTo(headWidth, -headHeight);
        this.path.close();
        canvas.save();
        float strokeWidth = this.b.getStrokeWidth();
        // The spare height is halved and rounded down to an even pixel count before the
        // half-height of the bars is added back; with height 24, stroke 2 and gap 3: (24-6-6)/4*2
        // = 6, plus 3+3, gives 12.
        float centerY = (float) ((float) ((int) (bounds.height() - 3.0f * strokeWidth - this.g * 2.0f) / 4 * 2)
                + (strokeWidth * 1.5d + this.g));
        canvas.translate((float) bounds.centerX(), centerY);
        // When spinning, being mirrored or being flipped (but not both) negates the rotation;
        // without spinning, only a fixed half turn is applied, and only when mirrored.
        if (this.h) {
            canvas.rotate((mirrored ^ this.k ? -1 : 1) * rotation);
        } else if (mirrored) {
            canvas.rotate(180.0f);
        }
        canvas.drawPath(this.path, this.b);
        canvas.restore();
    }

    /**
     * Anti-aliased strokes leave part of the bounds uncovered, so the drawable reports itself as
     * translucent.
     */
    public final int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public final int getIntrinsicHeight() {
        return this.size;
    }

    public final int getIntrinsicWidth() {
        return this.size;
    }

    public final void setAlpha(int alpha) {
        if (alpha != this.b.getAlpha()) {
            this.b.setAlpha(alpha);
            invalidateSelf();
        }
    }

    public final void setColorFilter(ColorFilter colorFilter) {
        this.b.setColorFilter(colorFilter);
        invalidateSelf();
    }
}
