/*
 * Draws a full-size animated backdrop: a diagonal three-colour linear gradient, two soft white
 * circles that drift on small elliptical paths, and a fixed "Welcome" caption. A Runnable on the
 * view's Handler advances a shared offset and invalidates every 16 ms, and onDraw rebuilds every
 * shader from that offset, so all motion comes from this loop. The loop starts as soon as either
 * constructor runs init and is cancelled when the view is detached from its window.
 */
package com.miroza.iptv.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

public class AnimatedWelcomeView extends View {
    private Paint bgPaint;
    private Paint shapePaint;
    /**
     * Serves as degrees for the circle paths and as a pixel shift for the gradient. It grows 0.5
     * per tick and resets once it passes 360, which takes 721 ticks, roughly 11.5 seconds at 16 ms
     * each.
     */
    private float offset = 0f;
    private Handler handler = new Handler();
    private Runnable animator = new Runnable() {
        @Override
        public void run() {
            offset += 0.5f;
            if (offset > 360)
                offset = 0;
            invalidate();
            handler.postDelayed(this, 16);
        }
    };

    public AnimatedWelcomeView(Context context) {
        super(context);
        init();
    }

    public AnimatedWelcomeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        bgPaint = new Paint();
        bgPaint.setAntiAlias(true);

        shapePaint = new Paint();
        shapePaint.setAntiAlias(true);
        shapePaint.setColor(0xffffffff);
        // Alpha 40 of 255 keeps the circles faint, and each radial shader fades from white at the
        // centre to fully transparent at the radius, so the edges blur into the background.
        shapePaint.setAlpha(40);

        handler.post(animator);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks(animator);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();

        // Animated gradient background
        LinearGradient lg = new LinearGradient(
                0 + offset, 0,
                w + offset, h,
                new int[]{Color.parseColor("#0f1722"), Color.parseColor("#0b6bff"), Color.parseColor("#00e6a7")},
                new float[]{0f, 0.6f, 1f},
                Shader.TileMode.CLAMP
        );
        bgPaint.setShader(lg);
        canvas.drawRect(0, 0, w, h, bgPaint);

        // Floating circles
        float cx = (float) (w * 0.3 + Math.sin(Math.toRadians(offset)) * 40);
        float cy = h * 0.3f + (float) (Math.cos(Math.toRadians(offset)) * 20);
        RadialGradient rg = new RadialGradient(
                cx, cy,
                Math.max(w, h) * 0.25f,
                Color.parseColor("#ffffff"), 0,
                Shader.TileMode.CLAMP
        );
        shapePaint.setShader(rg);
        canvas.drawCircle(cx, cy, Math.max(w, h) * 0.25f, shapePaint);

        // The 0.7 factor makes the second circle move more slowly than the first, so the two drift
        // out of step.
        float cx2 = (float) (w * 0.75 + Math.cos(Math.toRadians(offset * 0.7)) * 60);
        float cy2 = h * 0.6f + (float) (Math.sin(Math.toRadians(offset * 0.7)) * 30);
        RadialGradient rg2 = new RadialGradient(
                cx2, cy2,
                Math.max(w, h) * 0.15f,
                Color.parseColor("#ffffff"), 0,
                Shader.TileMode.CLAMP
        );
        shapePaint.setShader(rg2);
        canvas.drawCircle(cx2, cy2, Math.max(w, h) * 0.15f, shapePaint);

        // Title
        Paint text = new Paint();
        text.setColor(0xffffffff);
        text.setTextSize(64);
        text.setAntiAlias(true);
        canvas.drawText("Welcome", w * 0.1f, h * 0.85f, text);
    }
}
