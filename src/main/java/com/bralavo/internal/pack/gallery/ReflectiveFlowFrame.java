/*
 * Measures itself as the child plus gap plus reflection and lays the child at its top. After the
 * children draw, it paints the mirror into a canvas borrowed from the shared CanvasCache, masks it
 * with a gradient and copies it below the child; a dim overlay goes over the child last. Setters
 * that change size request layout, and the others only invalidate. getReflectionTop gives the
 * rotation flow its pivot line.
 */
package com.bralavo.internal.pack.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.view.View;
import android.widget.FrameLayout;

import com.bralavo.pack.gallery.interfaces.GalleryFlowInterfaces;

/**
 * Wraps one gallery item (child 0) and draws, when reflected, its mirror image below it on the
 * floor: floorGap px lower, reflectionHeightFactor of its height, fading from reflectionStrength
 * to nothing. An effect type other than 0 dims the item by its effect strength.
 */
public class ReflectiveFlowFrame extends FrameLayout implements GalleryFlowInterfaces.WrapperViewInterface,
        CanvasCache.CacheKey {

    /**
     * All of these are off or zero until the setters run, so a new frame draws no reflection and
     * no effect.
     */
    private boolean reflected;
    private float reflectionStrength;
    private float reflectionHeightFactor;
    private int floorGap;
    private int effectType;
    private float effectStrength;

    private final Paint reflectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * DST_IN keeps the mirrored pixels only as far as the gradient is opaque: alpha
     * reflectionStrength at the top and 0 at the bottom.
     */
    private final Paint fadePaint = new Paint();
    private final Paint effectPaint = new Paint();
    private final Rect sourceRect = new Rect();
    private final Rect destRect = new Rect();

    public ReflectiveFlowFrame(Context context) {
        super(context);
        // Clears the flag that lets a ViewGroup skip its own drawing.
        setWillNotDraw(false);
        fadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    @Override
    public View getWrappedView() {
        return getChildAt(0);
    }

    public void setReflected(boolean reflected) {
        this.reflected = reflected;
        // Needs layout, not just a redraw, because the measured height includes the reflection.
        requestLayout();
    }

    public void setReflectionStrength(float reflectionStrength) {
        this.reflectionStrength = MathUtils.clampFloat(reflectionStrength, 0f, 1f);
        invalidate();
    }

    public void setReflectionHeightFactor(float reflectionHeightFactor) {
        this.reflectionHeightFactor = MathUtils.clampFloat(reflectionHeightFactor, 0f, 1f);
        requestLayout();
    }

    public void setFloorGap(int floorGap) {
        this.floorGap = floorGap;
        requestLayout();
    }

    public void setEffectType(int effectType) {
        this.effectType = effectType;
        invalidate();
    }

    public void setEffectStrength(float effectStrength) {
        this.effectStrength = MathUtils.clampFloat(effectStrength, 0f, 1f);
        invalidate();
    }

    public float getEffectStrength() {
        return effectStrength;
    }

    private int itemHeight() {
        View child = getChildAt(0);
        // Uses the measured height, so the factor applies to what the child asked for in the last
        // measure.
        return child == null ? 0 : child.getMeasuredHeight();
    }

    private int reflectionHeight() {
        // Example: a 300 px item with factor 0.33 gives 99; an unreflected frame gives 0.
        return reflected ? Math.round(itemHeight() * reflectionHeightFactor) : 0;
    }

    /**
     * The y of the floor line, where the reflection starts: the item's bottom plus the gap.
     */
    public int getReflectionTop() {
        View child = getChildAt(0);
        // The child sits at y 0, so this is its height; without a reflection no gap is added.
        int bottom = child == null ? 0 : child.getTop() + child.getHeight();
        return reflected ? bottom + floorGap : bottom;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View child = getChildAt(0);
        if (child == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // An unspecified height lets the child take its natural height, and the frame takes the
        // child's width whatever the width spec says. Example: 300 tall, gap 4, factor 0.33 gives
        // 300 + 4 + 99 = 403.
        measureChild(child, widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int extra = reflected ? floorGap + reflectionHeight() : 0;
        setMeasuredDimension(child.getMeasuredWidth(), child.getMeasuredHeight() + extra);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        View child = getChildAt(0);
        if (child != null) {
            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children draw first, so the reflection and the dim overlay land on top of them.
        super.dispatchDraw(canvas);
        View child = getChildAt(0);
        // Before layout there is nothing to mirror or dim, and this keeps zero-sized requests away
        // from the cache.
        if (child == null || child.getWidth() <= 0 || child.getHeight() <= 0) {
            return;
        }
        if (reflected && reflectionHeight() > 0 && reflectionStrength > 0f) {
            drawReflection(canvas, child);
        }
        if (effectType != 0 && effectStrength > 0f) {
            // Strength 0.5 gives alpha 128 black over the item's rectangle only, not over the
            // reflection.
            effectPaint.setColor(Color.argb(Math.round(255 * effectStrength), 0, 0, 0));
            canvas.drawRect(0, 0, child.getWidth(), child.getHeight(), effectPaint);
        }
    }

    private void drawReflection(Canvas canvas, View child) {
        int width = child.getWidth();
        int height = reflectionHeight();
        CanvasCache cache = CacheRegistry.getCanvasCache();
        destRect.set(0, 0, width, height);
        // Keyed by this frame; the holder supplies the off-screen canvas and its bitmap until it
        // is released.
        CanvasCache.CanvasHolder holder = cache.acquire(this, destRect);
        try {
            Canvas c = holder.canvas;
            // The lower part of the item, upside down: item row (h - 1 - y) lands on row y.
            c.save();
            c.scale(1f, -1f);
            // Together these map y to h − y, so the item's bottom rows come first; only the top
            // height rows are copied below the item.
            c.translate(0, -child.getHeight());
            child.draw(c);
            c.restore();
            // Rebuilt on each draw because height and strength may have changed since the last
            // one. Example: strength 0.4 starts the fade at alpha 102.
            fadePaint.setShader(new LinearGradient(0, 0, 0, height,
                    Color.argb(Math.round(255 * reflectionStrength), 0, 0, 0), Color.TRANSPARENT, Shader.TileMode.CLAMP));
            c.drawRect(0, 0, width, height, fadePaint);
            Bitmap bitmap = holder.bitmap;
            sourceRect.set(0, 0, width, height);
            int top = child.getHeight() + floorGap;
            destRect.set(0, top, width, top + height);
            canvas.drawBitmap(bitmap, sourceRect, destRect, reflectionPaint);
        } finally {
            // Released on every path, including a draw that throws.
            cache.release(this);
        }
    }
}
