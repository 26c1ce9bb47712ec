// Stand-in for the RangeBar fork com.edmodo.rangebar.RangeBar (the served edmodo 1.0.0 lacks the fork's
// offset/value methods): a bar of tickCount ticks (layout attribute app:tickCount, default 3) with two
// thumbs that snap to ticks; values are indices plus the offset.
package com.edmodo.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeBar extends View {
	public interface OnRangeBarChangeListener {
		void onIndexChangeListener(RangeBar rangeBar, int leftThumbIndex, int rightThumbIndex);
	}

	private int tickCount = 3;
	private int leftIndex;
	private int rightIndex;
	private int offset;
	private OnRangeBarChangeListener listener;
	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius;
	private boolean draggingLeft;

	public RangeBar(Context context) {
		this(context, null);
	}

	public RangeBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only a literal tickCount is read, by bare attribute name from the raw set; edmodo reads
		// its attributes, colours and thumb images included, through obtainStyledAttributes.
		for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
			if ("tickCount".equals(attrs.getAttributeName(i)))
				tickCount = attrs.getAttributeIntValue(i, 3);
		}
		rightIndex = tickCount - 1;
		float density = getResources().getDisplayMetrics().density;
		radius = 12 * density;
		barPaint.setColor(0xffcccccc);
		barPaint.setStrokeWidth(2 * density);
		thumbPaint.setColor(0xff33b5e5);
		thumbPaint.setStrokeWidth(4 * density);
	}

	public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
		this.listener = listener;
	}

	public void setTickCount(int tickCount) {
		if (tickCount < 2)
			throw new IllegalArgumentException("tickCount less than 2; invalid tickCount.");
		this.tickCount = tickCount;
		if (leftIndex < 0 || rightIndex >= tickCount || leftIndex > rightIndex) {
			leftIndex = 0;
			rightIndex = tickCount - 1;
			notifyListener();
		}
		invalidate();
	}

	public void setThumbIndices(int leftThumbIndex, int rightThumbIndex) {
		if (leftThumbIndex < 0 || rightThumbIndex >= tickCount || leftThumbIndex > rightThumbIndex)
			throw new IllegalArgumentException("A thumb index is out of bounds. Check that it is between 0 and tickCount - 1");
		leftIndex = leftThumbIndex;
		rightIndex = rightThumbIndex;
		notifyListener();
		invalidate();
	}

	/** Sets the thumbs by value, i.e. index plus offset. */
	public void setThumbValues(int leftValue, int rightValue) {
		setThumbIndices(leftValue - offset, rightValue - offset);
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getLeftIndex() {
		return leftIndex;
	}

	public int getRightIndex() {
		return rightIndex;
	}

	public int getLeftValue() {
		return leftIndex + offset;
	}

	public int getRightValue() {
		return rightIndex + offset;
	}

	private void notifyListener() {
		if (listener != null)
			listener.onIndexChangeListener(this, leftIndex, rightIndex);
	}

	private float left() {
		return getPaddingLeft() + radius;
	}

	private float tickX(int index) {
		return left() + index * (getWidth() - getPaddingRight() - radius - left()) / (tickCount - 1);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize((int) (4 * radius) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		canvas.drawLine(tickX(0), y, tickX(tickCount - 1), y, barPaint);
		for (int i = 0; i < tickCount; i++)
			canvas.drawLine(tickX(i), y - radius / 2, tickX(i), y + radius / 2, barPaint);
		thumbPaint.setAlpha(isEnabled() ? 255 : 96);
		canvas.drawLine(tickX(leftIndex), y, tickX(rightIndex), y, thumbPaint);
		canvas.drawCircle(tickX(leftIndex), y, radius, thumbPaint);
		canvas.drawCircle(tickX(rightIndex), y, radius, thumbPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;
		float step = (tickX(tickCount - 1) - left()) / (tickCount - 1);
		int index = Math.max(0, Math.min(tickCount - 1, Math.round((event.getX() - left()) / step)));
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A press anywhere on the bar takes the nearer thumb and, by falling through, snaps it
			// to the pressed tick at once; edmodo only grabs a thumb pressed within its touch
			// zone.
			draggingLeft = Math.abs(event.getX() - tickX(leftIndex)) < Math.abs(event.getX() - tickX(rightIndex))
					|| (leftIndex == rightIndex && index < leftIndex);
			getParent().requestDisallowInterceptTouchEvent(true);
			// fall through
		case MotionEvent.ACTION_MOVE:
			// The thumb jumps tick by tick while dragging and cannot pass the other one; edmodo
			// moves the thumb with the finger and snaps it to a tick on release.
			if (draggingLeft && index != leftIndex && index <= rightIndex) {
				leftIndex = index;
			} else if (!draggingLeft && index != rightIndex && index >= leftIndex) {
				rightIndex = index;
			} else
				return true;
			notifyListener();
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			getParent().requestDisallowInterceptTouchEvent(false);
			return true;
		}
		return false;
	}
}
