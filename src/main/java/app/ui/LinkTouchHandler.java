/*
 * A movement method for TextViews that finds the ClickableSpan under each touch, highlights it
 * while pressed, and clicks it when the finger lifts on the same span. onTouchEvent drives
 * everything else. findClickableSpanAt maps the touch to a text offset. highlight and
 * removeHighlight add and remove a background span that is kept in the view's tag. dispatchClick
 * offers the link text to an optional listener before falling back to the span's own onClick.
 * Gesture state lives in instance fields, so one handler tracks one gesture at a time across every
 * view it is installed on.
 */
package app.ui;

import android.graphics.RectF;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Handles clicks on the links inside a TextView. The touch is reported as
 * handled for as long as the gesture started on a link.
 *
 * <strong> It does not support multiple touches. </strong>
 */
public class LinkTouchHandler extends LinkMovementMethod {
    /**
     * Shared instance that setLinkClickListener refuses to configure.
     */
    public static LinkTouchHandler instance;

    public boolean moved;
    public boolean highlighted;
    public ClickableSpan pressedSpan;
    /**
     * Hash of the last view touched; autoLink is cleared each time it changes.
     */
    public int lastViewHash;
    public HighlightRunnable pendingHighlightTask;
    /**
     * Reused for each hit test so that no rectangle is allocated per touch event.
     */
    public final RectF lineBounds = new RectF();
    public LinkClickListener linkClickListener;

    /**
     * Convenience method to set the textView touch handler properly with both link masking and handler
     * @param mask Link mask same as for {@link Linkify#addLinks(TextView, int)}, or -2 to leave the links as they are
     */
    public static LinkTouchHandler install(int mask, TextView... views) {
        // All views share this one handler and its gesture state. Linkify runs after
        // setMovementMethod, and a mask of -2 leaves existing spans untouched.
        LinkTouchHandler handler = create();
        for (TextView each : views) {
            each.setMovementMethod(handler);
            if (mask != -2) Linkify.addLinks(each, mask);
        }

        return handler;
    }

    public static LinkTouchHandler create() {
        return new LinkTouchHandler();
    }

    public void dispatchClick(TextView widget, ClickableSpan clickableSpan) {
        LinkClickInfo linkClickInfo = LinkClickInfo.of(widget, clickableSpan);
        // The listener gets the span's URL, or the text it covers for non-URL spans. A true return
        // consumes the click; otherwise the span's onClick runs.
        boolean clicked = linkClickListener != null && linkClickListener.onLinkClick(widget, linkClickInfo.getUrl());
        if (!clicked) {
            linkClickInfo.getSpan().onClick(widget);
        }
    }

    public ClickableSpan findClickableSpanAt(TextView widget, Spannable buffer, MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        // Converts view coordinates to layout coordinates: subtract the padding, then add the
        // scroll.
        x -= widget.getTotalPaddingLeft();
        y -= widget.getTotalPaddingTop();

        x += widget.getScrollX();
        y += widget.getScrollY();

        Layout layout = widget.getLayout();
        int line = layout.getLineForVertical(y);
        // getLineForVertical clamps to the nearest line, so a touch below the text still maps to
        // the last line; the line-rectangle check below rejects such touches.
        int off = layout.getOffsetForHorizontal(line, x);

        lineBounds.left = layout.getLineLeft(line);
        lineBounds.top = layout.getLineTop(line);
        lineBounds.right = lineBounds.left + layout.getLineWidth(line);
        lineBounds.bottom = layout.getLineBottom(line);

        if (lineBounds.contains(x, y)) {
            // A zero-length range returns the spans covering that offset; the first one found is
            // used.
            ClickableSpan[] spans = buffer.getSpans(off, off, ClickableSpan.class);

            for (Object span : spans) {
                if (span instanceof ClickableSpan) {
                    return (ClickableSpan) span;
                }
            }
        }

        return null;
    }

    public void highlight(TextView widget, ClickableSpan span, Spannable buffer) {
        // While the flag is set, later calls do nothing, so sliding onto another span keeps the
        // first highlight until removeHighlight runs.
        if (highlighted) return; // Prevent call spammings intentionally

        highlighted = true;
        int start = buffer.getSpanStart(span);
        int end = buffer.getSpanEnd(span);

        BackgroundColorSpan spanBgColor = new BackgroundColorSpan(widget.getHighlightColor());
        buffer.setSpan(spanBgColor, start, end, Spanned.SPAN_POINT_POINT);
        // The span is stored in the view's tag so that removeHighlight can remove this exact
        // object later.
        widget.setTag(R.id.tvLinkHighlighter, spanBgColor);
        Selection.setSelection(buffer, start, end);
    }

    public void cancelPendingHighlight(TextView widget) {
        if (pendingHighlightTask != null) {
            widget.removeCallbacks(pendingHighlightTask);
            pendingHighlightTask = null;
        }
    }

    public void removeHighlight(TextView widget) {
        if (!highlighted) return;
        highlighted = false;

        // The cast relies on the view holding Spannable text.
        Spannable buffer = (Spannable) widget.getText();
        BackgroundColorSpan bgSpan = (BackgroundColorSpan) widget.getTag(R.id.tvLinkHighlighter);
        buffer.removeSpan(bgSpan);
        Selection.removeSelection(buffer);
    }

    /**
     * Sets a custom link click handler. When it returns false, the span handles the click itself.
     * @throws UnsupportedOperationException when called on the shared static instance
     */
    public LinkTouchHandler setLinkClickListener(LinkClickListener linkClickListener) {
        if (this == instance)
            throw new UnsupportedOperationException(
                    "Setting a click listener on the instance returned by getInstance() is not supported " +
                            "to avoid memory leaks. Please use newInstance() or any of the linkify() methods instead."
            );

        this.linkClickListener = linkClickListener;
        return this;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        // Runs on the first event from a different view. Clearing the autoLink mask stops the
        // TextView from relinking text on later setText calls.
        if (lastViewHash != widget.hashCode()) {
            lastViewHash = widget.hashCode();

            // Disable autoLink on the current TextView.
            widget.setAutoLinkMask(0);
        }

        ClickableSpan foundSpan = findClickableSpanAt(widget, buffer, event);

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The span under the down event is kept for the whole gesture, so handled stays true
            // even after the finger slides off the link.
            pressedSpan = foundSpan;
        }

        boolean handled = pressedSpan != null;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (foundSpan != null) {
                    highlight(widget, foundSpan, buffer);
                }
                break;
            case MotionEvent.ACTION_UP:
                // A click needs the up event to land on the same span the down started on; sliding
                // from one link to another clicks nothing.
                if (!moved && handled && foundSpan == pressedSpan) {
                    dispatchClick(widget, foundSpan);
                }

                moved = false;
                pressedSpan = null;
                removeHighlight(widget);
                cancelPendingHighlight(widget);
                break;
            case MotionEvent.ACTION_MOVE:
                // Cancel pending highlight task on finger slide to other span
                if (foundSpan != pressedSpan) {
                    cancelPendingHighlight(widget);
                }

                // While not moved, sliding onto a link adds a highlight if none exists, and
                // sliding off text removes it.
                if (!moved) {
                    if (foundSpan != null) {
                        highlight(widget, foundSpan, buffer);
                    } else {
                        removeHighlight(widget);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                moved = false;
                pressedSpan = null;
                removeHighlight(widget);
                cancelPendingHighlight(widget);
                // Cancel resets all gesture state and reports the event as not handled.
                return false;
            default:
                return false;
        }
        return handled;
    }

    /**
     * Task type held in pendingHighlightTask; it is removed from the view's callbacks on up, on
     * cancel, or when the finger slides to another span.
     */
    public static final class HighlightRunnable implements Runnable {
        @Override
        public void run() {
        }
    }

    public interface LinkClickListener {
        /**
         * Return true to consume the click; false lets the span's onClick run.
         */
        boolean onLinkClick(TextView view, String url);
    }

    public static class LinkClickInfo {
        public ClickableSpan span;
        public String url;

        public LinkClickInfo(ClickableSpan span, String url) {
            this.span = span;
            this.url = url;
        }

        /**
         * Example: a URLSpan whose href differs from its text yields the href; any other
         * ClickableSpan yields the exact characters it covers.
         */
        public static LinkClickInfo of(TextView view, ClickableSpan span) {
            Spanned s = (Spanned) view.getText();
            String url;

            if (span instanceof URLSpan) {
                // Has href
                url = ((URLSpan) span).getURL();
            } else {
                // Only shown as plain text link
                int spanStart = s.getSpanStart(span);
                int spanEnd = s.getSpanEnd(span);
                url = s.subSequence(spanStart, spanEnd).toString();
            }

            return new LinkClickInfo(span, url);
        }

        public ClickableSpan getSpan() {
            return span;
        }

        public String getUrl() {
            return url;
        }
    }
}
