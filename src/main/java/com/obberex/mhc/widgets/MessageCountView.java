package com.obberex.mhc.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Badge with the number of unread messages: the count in a filled circle, or a rounded pill for
 * longer counts. An empty count means no unread messages and hides the badge. The colours, text
 * size and typeface are set by ThemeManager.styleMessageCount before init.
 */
public class MessageCountView extends View {

    private static final String TAG = "MessageCountView";

    String count = "";

    int badgeColor = Color.parseColor("#D32F2F");
    int textColor = Color.WHITE;

    private Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF badgeRect = new RectF();

    public MessageCountView(Context context) {
        super(context);
        setup();
    }

    public MessageCountView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public MessageCountView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    private void setup() {
        setWillNotDraw(false);
        badgePaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        setTextSize(12);
    }

    /**
     * Shows unreadCount in the badge; "" (no unread messages) hides it.
     */
    public void init(String unreadCount) {
        this.count = (unreadCount == null) ? "" : unreadCount;
        setVisibility(this.count.isEmpty() ? GONE : VISIBLE);
        setContentDescription(this.count);
        requestLayout();
        invalidate();
    }

    public String getCount() {
        return count;
    }

    public void setBadgeColor(int badgeColor) {
        this.badgeColor = badgeColor;
        invalidate();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        invalidate();
    }

    /**
     * In sp.
     */
    public void setTextSize(float textSize) {
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize,
                getResources().getDisplayMetrics()));
        requestLayout();
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        textPaint.setTypeface(typeface);
        requestLayout();
        invalidate();
    }

    /**
     * With wrap_content the badge is as high as the text plus padding, and at least as wide as it
     * is high.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float textHeight = fm.descent - fm.ascent;
        int padding = (int) (textHeight / 3);
        int height = (int) textHeight + 2 * padding;
        int width = Math.max(height, (int) textPaint.measureText(count) + 2 * padding);
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (count.isEmpty()) return;

        badgeRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        float radius = Math.min(badgeRect.width(), badgeRect.height()) / 2;
        badgePaint.setColor(badgeColor);
        canvas.drawRoundRect(badgeRect, radius, radius, badgePaint);

        textPaint.setColor(textColor);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float baseline = badgeRect.centerY() - (fm.ascent + fm.descent) / 2;
        canvas.drawText(count, badgeRect.centerX(), baseline, textPaint);
    }
}
