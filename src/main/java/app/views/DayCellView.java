package app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * A day drawn as a bar over the hours scaleStartHour to scaleEndHour, with the open period from
 * fromHour:fromMinute to toHour:toMinute filled in, and a tick at each full hour.
 */
public class DayCellView extends View {
    private final int cellWidth;
    private final int cellHeight;
    private final int frameColor;
    private final int backgroundColor;
    private final int openColor;
    private final int closedColor;
    private final int fromMinutes;
    private final int toMinutes;
    private final int scaleStartHour;
    private final int scaleEndHour;
    private final boolean active;
    private final Paint paint = new Paint();

    /**
     * frameColor draws the outline and ticks, backgroundColor the scale, openColor the period of
     * an active day and closedColor the period of an inactive one.
     */
    public DayCellView(Context context, int width, int height, int frameColor, int backgroundColor, int openColor, int closedColor,
                       int fromHour, int fromMinute, int toHour, int toMinute, int scaleStartHour, int scaleEndHour, boolean active) {
        super(context);
        this.cellWidth = width;
        this.cellHeight = height;
        this.frameColor = frameColor;
        this.backgroundColor = backgroundColor;
        this.openColor = openColor;
        this.closedColor = closedColor;
        this.fromMinutes = fromHour * 60 + fromMinute;
        this.toMinutes = toHour * 60 + toMinute;
        this.scaleStartHour = scaleStartHour;
        this.scaleEndHour = scaleEndHour;
        this.active = active;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(cellWidth, cellHeight);
    }

    /**
     * The x position of a time of day; times outside the scale sit at its ends.
     */
    private float xOf(int minutes, int width) {
        int span = Math.max(1, (scaleEndHour - scaleStartHour) * 60);
        float x = (minutes - scaleStartHour * 60) * (float) width / span;
        return Math.max(0, Math.min(width, x));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(backgroundColor);
        canvas.drawRect(0, 0, width, height, paint);

        if (toMinutes > fromMinutes) {
            paint.setColor(active ? openColor : closedColor);
            canvas.drawRect(xOf(fromMinutes, width), 0, xOf(toMinutes, width), height, paint);
        }

        paint.setColor(frameColor);
        for (int hour = scaleStartHour + 1; hour < scaleEndHour; hour++) {
            float x = xOf(hour * 60, width);
            canvas.drawLine(x, height * 0.75f, x, height, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(0, 0, width - 1, height - 1, paint);
    }
}
