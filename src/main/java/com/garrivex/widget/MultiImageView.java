/*
 * Shows up to four bitmaps as one circular image split into cells, drawing a letter in place of
 * any null bitmap. The view keeps the bitmap and letter lists. On attach, setImages or clearImages
 * it wraps them in a MultiImageDrawable sized to the view's current width and height. Setting the
 * drawable's bounds triggers onBoundsChange, which cuts each bitmap to a thumbnail and records a
 * DrawItem with its target rectangle; draw then paints those items in order. Letters must be set
 * before images, because setFirstLetters alone never rebuilds the drawable.
 */
package com.garrivex.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

import app.core.IMKit;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class MultiImageView extends CircleImageView
{
    /**
     * Holds the caller's own list once setImages runs, since it is assigned rather than copied;
     * the drawable receives the same reference.
     */
    public List<Bitmap> images = new ArrayList<Bitmap>();
    /**
     * Indexed in step with images: entry i is shown when bitmap i is null, and it needs at least
     * as many entries as images or layout stops partway.
     */
    public List<String> firstLetters = new ArrayList<String>();
    /**
     * Pixel size for the drawable's text paint; a change applies only when updateDrawable next
     * runs.
     */
    public int textSize = 50;

    public MultiImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Empties the list in place. If letters remain, the new drawable has no bitmaps and so lays
     * out no items; if both lists are empty, the previous drawable is kept and only redrawn.
     */
    public void clearImages()
    {
        images.clear();
        updateDrawable();
    }

    /**
     * Before layout, getWidth and getHeight return zero, and the drawable then falls back to 180
     * by 180.
     */
    public final void updateDrawable()
    {
        if (images.size() > 0 || firstLetters.size() > 0)
            setImageDrawable(new MultiImageDrawable(images, firstLetters, getWidth(), getHeight(), textSize));

        invalidate();
    }

    /**
     * Rebuilds the drawable on each attach, using whatever size the view has at that moment.
     */
    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        updateDrawable();
    }

    /**
     * Only stores the list, so call it before setImages for the letters to be used.
     */
    public void setFirstLetters(List<String> letters)
    {
        this.firstLetters = letters;
    }

    public void setImages(List<Bitmap> images)
    {
        this.images = images;
        updateDrawable();
    }
    

    public static class DrawItem
    {
        public Bitmap bitmap;
        public String text;
        public Rect bounds;

        public DrawItem(Bitmap bitmap, Rect bounds, String text)
        {
            this.bitmap = bitmap;
            this.bounds = bounds;
            this.text = text;
        }
    }

    /**
     * Item rectangles and thumbnails are computed once per bounds change and reused by every draw.
     */
    public static class MultiImageDrawable extends Drawable
    {
        public Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public List<Bitmap> bitmaps = null;
        public List<String> letters = null;
        public List<DrawItem> items = new ArrayList<DrawItem>();

        /**
         * The two lists are assigned before setBounds because moving off the default empty bounds
         * calls onBoundsChange, which reads both.
         */
        public MultiImageDrawable(List<Bitmap> bitmaps, List<String> letters, int width, int height, int textSize)
        {
            super();
            this.bitmaps = bitmaps;
            this.letters = letters;
            setBounds(0, 0, (width == 0 ? 180 : width), (height == 0 ? 180 : height));

            textPaint.setColor(Color.GRAY);
            textPaint.setTextSize(textSize);
            textPaint.setTextAlign(Align.LEFT);
        }
        
        /**
         * A null source yields null, which makes draw show the item's letter instead.
         */
        public final Bitmap makeThumbnail(Bitmap image, int w, int h)
        {
            if (image == null)
                return null;
            
            // width and height are passed to extractThumbnail swapped
            return ThumbnailUtils.extractThumbnail(image, h , w);
        }

        @Override
        public void draw(Canvas canvas)
        {
            if(canvas == null)
                return;
            
            float centerX = canvas.getWidth()/2.0F;
            float centerY = canvas.getHeight()/2.0F;
            
            for(DrawItem item : items)
            {
                // The whole bitmap is scaled into the item rectangle.
                if ((item.bitmap != null))
                {
                    canvas.drawBitmap(item.bitmap, null, item.bounds, bitmapPaint);
                }
                else if(!TextUtils.isEmpty(item.text))
                {
                    Rect bounds = item.bounds;
                    Rect r = new Rect();
                    textPaint.getTextBounds(item.text, 0, item.text.length(), r);
                    
                    // Centres the measured glyph box in the item rectangle; subtracting r.left and
                    // r.bottom removes the glyph's offset from the origin and baseline.
                    float textX = bounds.exactCenterX() - r.width()/2.0F - r.left;
                    float textY = bounds.exactCenterY() + r.height()/2.0F - r.bottom;
                    
                    // Shifts the text half its width toward the canvas centre. For a 180 view,
                    // left cell (0,0,90,180) and text 30 wide with left 2: textX = 45-15-2 = 28,
                    // below 90, so it becomes 43.
                    if(textX < centerX)
                        textX += r.width()/2.0F;
                    else if(textX > centerX)
                        textX -= r.width()/2.0F;
                    
                    // Same cell, text 36 high with bottom 0: textY = 90+18 = 108, and 108-36 = 72
                    // is not above 90, so it stays unchanged.
                    if(textY < centerY)
                        textY += r.height()/2.0F;
                    else if((textY - r.height()) > centerY)
                        textY -= r.height()/2.0F;
                    
                    canvas.drawText(item.text, textX, textY, textPaint);
                }
            }
        }

        /**
         * Reports the constructor's bounds, so an unsized view gets a 180 by 180 intrinsic size.
         */
        @Override
        public int getIntrinsicHeight()
        {
            return getBounds().height();
        }

        @Override
        public int getIntrinsicWidth()
        {
            return getBounds().width();
        }

        /**
         * Cells with neither bitmap nor letter leave the canvas uncovered.
         */
        @Override
        public int getOpacity()
        {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void onBoundsChange(Rect bounds)
        {
            super.onBoundsChange(bounds);

            int width = getBounds().width(); /* возьмем размеры для рисования */
            int height = getBounds().height();

            // Items are rebuilt from scratch, so each early return leaves the drawable empty, as
            // does a count above four, which matches no branch.
            items.clear();

            IMKit.logDebug("MultiImageView", "init MultiDrawable, bounds = " + width + "x" + height + " bitmaps = " + bitmaps.size());

            if (bitmaps == null || bitmaps.size() == 0)
                return;
            
            if (width <= 0 || height <= 0)
                return;

            try
            {
                if (bitmaps.size() == 1)
                {
                    Bitmap ava1 = makeThumbnail(bitmaps.get(0), width, height);
                    items.add(new DrawItem(ava1, new Rect(0, 0, width, height), letters.get(0)));
                }
                else if (bitmaps.size() == 2)
                {
                    // For a 180 by 180 view the swapped arguments ask for a crop 90 wide and 180
                    // tall, matching the 90 by 180 column it is drawn into.
                    Bitmap ava1 = makeThumbnail(bitmaps.get(0), width , height / 2);
                    Bitmap ava2 = makeThumbnail(bitmaps.get(1), width , height / 2);
                    items.add(new DrawItem(ava1, new Rect(0, 0, width/2, height), letters.get(0)));
                    items.add(new DrawItem(ava2, new Rect(width / 2, 0, width, height), letters.get(1)));
                }
                else if (bitmaps.size() == 3)
                {
                    // The first bitmap fills the left column as in the two-image case; the other
                    // two become squares stacked in the right column.
                    Bitmap ava1 = makeThumbnail(bitmaps.get(0), width, height / 2);
                    Bitmap ava2 = makeThumbnail(bitmaps.get(1), width / 2, height / 2);
                    Bitmap ava3 = makeThumbnail(bitmaps.get(2), width / 2, height / 2);
                    items.add(new DrawItem(ava1, new Rect(0, 0, width / 2, height), letters.get(0)));
                    items.add(new DrawItem(ava2, new Rect(width / 2, 0, width, height / 2), letters.get(1)));
                    items.add(new DrawItem(ava3, new Rect(width / 2, height / 2, width, height), letters.get(2)));
                }

                // Cells are added column by column: top-left, bottom-left, top-right,
                // bottom-right.
                if (bitmaps.size() == 4)
                {
                    Bitmap ava1 = makeThumbnail(bitmaps.get(0), width/2 , height/2);
                    Bitmap ava2 = makeThumbnail(bitmaps.get(1), width/2 , height/2);
                    Bitmap ava3 = makeThumbnail(bitmaps.get(2), width/2 , height/2);
                    Bitmap ava4 = makeThumbnail(bitmaps.get(3), width/2 , height/2);
                    items.add(new DrawItem(ava1, new Rect(0, 0, width / 2, height / 2), letters.get(0)));
                    items.add(new DrawItem(ava2, new Rect(0, height / 2, width / 2, height), letters.get(1)));
                    items.add(new DrawItem(ava3, new Rect(width / 2, 0, width, height / 2), letters.get(2)));
                    items.add(new DrawItem(ava4, new Rect(width / 2, height / 2, width, height), letters.get(3)));
                }
            }
            catch(Exception ex)
            {
                // A letters list shorter than bitmaps throws in the branch above; items added
                // before that point are kept and drawn.
                Log.e("MultiImageView", "init", ex);
            }
        }

        /**
         * Alpha and colour filter reach only the bitmaps; letters keep the text paint's gray.
         */
        @Override
        public void setAlpha(int alpha)
        {
            bitmapPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf)
        {
            bitmapPaint.setColorFilter(cf); 
        }
    }

    
}
