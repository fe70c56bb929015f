/*
 * Draws a full ring in the unfinished colour, then an arc in the finished colour covering the
 * progress percent, with text in the centre. setProgress also sets the text to the percent and
 * setText replaces it, so the later of the two calls wins. Every setter calls invalidate, so the
 * next onDraw uses the new values.
 */
package com.garrivex.widget.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring filled to the progress percent, with a text in its middle (the upload progress of a
 * message being sent).
 */
public class DonutProgress extends View {
    private final Paint finished = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unfinished = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private int progress;
    private String text;

    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (Paint paint : new Paint[]{finished, unfinished}) {
            paint.setStyle(Paint.Style.STROKE);
            // The stroke is 4dp converted to pixels by screen density; for example, density 2
            // gives an 8px stroke.
            paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        }
        finished.setColor(0xFF2E86DE);
        unfinished.setColor(0xFFDDDDDD);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // 12sp is converted through scaledDensity, so the user's font scale also applies.
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setProgress(int progress) {
        // The value is not clamped; at 100 or above the sweep reaches 360 degrees and covers the
        // whole ring.
        this.progress = progress;
        this.text = progress + "%";
        invalidate();
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public void setFinishedStrokeColor(int color) {
        finished.setColor(color);
        invalidate();
    }

    public void setUnfinishedStrokeColor(int color) {
        unfinished.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insetting by the whole stroke width keeps the stroke, which is centred on the oval's
        // edge, inside the view bounds.
        float inset = finished.getStrokeWidth();
        ring.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(ring, 0, 360, false, unfinished);
        // The arc starts at -90 degrees, the top, and sweeps clockwise. For example, progress 25
        // gives a 90-degree sweep, a quarter ring ending at three o'clock.
        canvas.drawArc(ring, -90, 360f * progress / 100, false, finished);
        if (text != null) {
            // ascent is negative and descent positive, so (height - ascent - descent) / 2 is a
            // baseline that centres the glyphs vertically. For example, height 100, ascent -11 and
            // descent 3 give a baseline of 54.
            canvas.drawText(text, getWidth() / 2f, (getHeight() - textPaint.ascent() - textPaint.descent()) / 2f, textPaint);
        }
    }
}
