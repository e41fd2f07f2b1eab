package app.cylazo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.view.Gravity;
import android.widget.EditText;

/** An EditText whose caret is a fixed bar (at least 2px wide) drawn in the text colour instead of the system cursor. */
public class FixedCursorEditText extends EditText {
    private final Paint bar = new Paint();
    public FixedCursorEditText(Context c) {
        super(c);
        // The system cursor is hidden so that only the bar drawn in onDraw shows as the caret.
        setCursorVisible(false);
        bar.setColor(getCurrentTextColor());
    }
    @Override public void setTextColor(int color) { super.setTextColor(color); bar.setColor(color); }
    /**
     * Redraw whenever the caret moves, or the bar would stay at its old offset.
     */
    @Override protected void onSelectionChanged(int selStart, int selEnd) { super.onSelectionChanged(selStart, selEnd); invalidate(); }
    @Override protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        invalidate();
    }
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Layout l = getLayout();
        int s = getSelectionStart();
        // Draw the bar only for a focused, collapsed selection. A range shows just its highlight,
        // and there is no layout before the first measure.
        if (l == null || !isFocused() || s < 0 || s != getSelectionEnd()) return;
        int line = l.getLineForOffset(s);
        // Layout coordinates are relative to the text area, so padding and, in a box taller than
        // the text, the vertical gravity's offset shift them into view coordinates.
        float x = l.getPrimaryHorizontal(s) + getCompoundPaddingLeft();
        int box = getMeasuredHeight() - getExtendedPaddingTop() - getExtendedPaddingBottom();
        int g = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
        int v = (g == Gravity.TOP || l.getHeight() >= box) ? 0
                : g == Gravity.BOTTOM ? box - l.getHeight() : (box - l.getHeight()) >> 1;
        float top = l.getLineTop(line) + getExtendedPaddingTop() + v;
        float bottom = l.getLineBottom(line) + getExtendedPaddingTop() + v;
        // The width is 2dp but never under 2px: density 3 gives 6px, and density 0.75 gives 2px.
        float w = Math.max(2f, 2f * getResources().getDisplayMetrics().density);
        bar.setColor(getCurrentTextColor()); // follows a colour state list or a text appearance
        canvas.drawRect(x, top, x + w, bottom, bar);
    }
}
