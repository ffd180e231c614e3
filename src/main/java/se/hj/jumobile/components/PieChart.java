/*
 * Draws weighted slices and one legend row per item from a single list that addItem appends to and
 * that both onMeasure and onDraw read. onMeasure asks for room for a pie of at most mMaxDiameter
 * and an equally wide legend column, and for the height of whichever is taller. onDraw works out
 * the pie size again from the real bounds, centres pie and legend together, then draws the slices
 * clockwise from twelve o'clock and the legend rows beside them. The paints and rectangles are
 * reused on every draw, so colour and text alignment are set again for each item.
 */
package se.hj.jumobile.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;

/**
 * A pie chart with a legend beside it. Each item is one slice, sized by its number, and one
 * legend row with a colour square, the label and the percent text.
 */
public class PieChart extends View {

    private static class Item {
        String label;
        String percentText;
        int number;
        int color;
    }

    private final ArrayList<Item> mItems = new ArrayList<Item>();
    private final Paint mSlicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private final RectF mSquare = new RectF();

    /** Largest pie diameter, in pixels. */
    private final float mMaxDiameter;
    /** Space between the pie and the legend and inside a legend row, in pixels. */
    private final float mGap;
    /** Height of one legend row, in pixels. */
    private final float mRowHeight;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);

        mSlicePaint.setStyle(Paint.Style.FILL);
        mTextPaint.setColor(Color.DKGRAY);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                getResources().getDisplayMetrics()));

        // Converted once in the constructor, so these sizes follow the display density but not
        // later changes to it.
        mMaxDiameter = dp(180);
        mGap = dp(8);
        // The row is the text's line spacing plus a fixed margin, so a 14sp label never touches
        // the next row.
        mRowHeight = mTextPaint.getFontSpacing() + dp(6);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    /**
     * Adds a slice. Call invalidate() after the last one to draw them.
     *
     * @param label the legend text, e.g. the grade
     * @param percentText the percent shown in the legend, without the percent sign
     * @param number the slice weight
     * @param color the slice and legend square colour
     */
    public void addItem(String label, String percentText, int number, int color) {
        Item item = new Item();
        item.label = label;
        item.percentText = percentText;
        item.number = number;
        item.color = color;
        mItems.add(item);
        // The legend may need more height than the view was measured with.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Preferred width is two maximum diameters plus the gap, one for the pie and one for the
        // legend; resolveSize then keeps it within what the parent allows.
        int width = resolveSize((int) (2 * mMaxDiameter + mGap) + getPaddingLeft() + getPaddingRight(),
                widthMeasureSpec);
        float diameter = getDiameter(width - getPaddingLeft() - getPaddingRight());
        // With many items the legend can be taller than the pie, and the view grows to fit every
        // row.
        float content = Math.max(diameter, mItems.size() * mRowHeight);
        int height = resolveSize((int) Math.ceil(content) + getPaddingTop() + getPaddingBottom(),
                heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    /**
     * The pie takes at most half the width, leaving the other half for the legend.
     */
    private float getDiameter(int contentWidth) {
        // Example: 400 px of content width and a 16 px gap give (400 - 16) / 2 = 192, below a 360
        // px maximum, so the pie is 192 px wide. Widths smaller than the gap come out negative and
        // are clamped to 0.
        return Math.max(0, Math.min(mMaxDiameter, (contentWidth - mGap) / 2));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float right = getWidth() - getPaddingRight();
        float top = getPaddingTop();
        float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // The parent may lay the view out shorter than it asked for, so the diameter is also
        // capped by the real content height.
        float diameter = Math.min(getDiameter((int) (right - getPaddingLeft())), contentHeight);

        // The legend is as wide as its longest label and percent, and the pie and legend together
        // are centred horizontally.
        float square = mTextPaint.getTextSize();
        float labelWidth = 0;
        float percentWidth = 0;
        for (Item item : mItems) {
            // String.valueOf draws a null label as "null" instead of throwing.
            labelWidth = Math.max(labelWidth, mTextPaint.measureText(String.valueOf(item.label)));
            percentWidth = Math.max(percentWidth, mTextPaint.measureText(item.percentText + "%"));
        }
        float legendWidth = square + mGap + labelWidth + 2 * mGap + percentWidth;
        // Half of the leftover width goes to the left; when pie and legend together are wider than
        // the content, the max pins them to the left padding and the legend runs past the right
        // edge.
        float left = getPaddingLeft() + Math.max(0, (right - getPaddingLeft() - diameter - mGap - legendWidth) / 2);

        // Slices, clockwise from the top.
        int total = 0;
        for (Item item : mItems) {
            total += item.number;
        }
        // Without this check, no items or all-zero weights would divide by zero below; the legend
        // is still drawn in that case.
        if (total > 0) {
            mOval.set(left, top, left + diameter, top + diameter);
            float startAngle = -90;
            for (Item item : mItems) {
                // Example: weights 1 and 3 give a total of 4, so the sweeps are 90 and 270
                // degrees; the first starts at -90, the top, and ends at 0, three o'clock.
                float sweep = 360f * item.number / total;
                mSlicePaint.setColor(item.color);
                canvas.drawArc(mOval, startAngle, sweep, true, mSlicePaint);
                startAngle += sweep;
            }
        }

        // Legend beside the pie: colour square, label, and the percent right-aligned.
        float legendLeft = left + diameter + mGap;
        float legendRight = legendLeft + legendWidth;
        Paint.FontMetrics metrics = mTextPaint.getFontMetrics();
        // A legend shorter than the pie is centred beside it.
        float rowTop = top + Math.max(0, (diameter - mItems.size() * mRowHeight) / 2);
        for (Item item : mItems) {
            float centerY = rowTop + mRowHeight / 2;
            // Ascent is negative, so with an ascent of -30 and a descent of 8 the baseline is
            // centerY + 11, which centres the glyphs' height on the row's middle.
            float baseline = centerY - (metrics.ascent + metrics.descent) / 2;

            mSquare.set(legendLeft, centerY - square / 2, legendLeft + square, centerY + square / 2);
            mSlicePaint.setColor(item.color);
            canvas.drawRect(mSquare, mSlicePaint);

            // The alignment is set again for each row because the previous row left it at RIGHT.
            mTextPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(String.valueOf(item.label), legendLeft + square + mGap, baseline, mTextPaint);
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(item.percentText + "%", legendRight, baseline, mTextPaint);

            // Rows are stacked one row height apart from the centred start, in list order.
            rowTop += mRowHeight;
        }
    }
}
