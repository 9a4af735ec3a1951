package com.evtavio.androidaudiomobplugin;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * The countdown ring: a white arc from 12 o'clock clockwise over the fraction of time remaining.
 */
public class CircularProgressBarDrawable extends Drawable {
    // The stroke's width as a share of the bounds' width.
    private static final float STROKE_WIDTH_SHARE = 0.1f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    // Full ring until the first countdown update.
    private float progress = 1f;

    public CircularProgressBarDrawable() {
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float strokeWidth = bounds.width() * STROKE_WIDTH_SHARE;
        paint.setStrokeWidth(strokeWidth);
        arcBounds.set(bounds);
        // Inset by half the stroke, since a stroke is centred on the oval's edge. For bounds 100
        // wide, the stroke is 10 and the oval is inset 5 on each side, so the ring stays inside
        // the bounds.
        arcBounds.inset(strokeWidth / 2, strokeWidth / 2);
        // An angle of -90 is 12 o'clock. A progress of 0.5 sweeps 180 degrees clockwise, ending at
        // 6 o'clock.
        canvas.drawArc(arcBounds, -90, 360 * progress, false, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Anti-aliased edges and the empty middle need blending.
        return PixelFormat.TRANSLUCENT;
    }
}
