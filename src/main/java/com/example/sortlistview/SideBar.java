/*
 * A vertical letter index that draws 27 labels (A to Z, then "#") in equal slots and turns the
 * touch position into a letter. Each touch event maps its y to a slot. While the finger is down,
 * entering a new slot notifies the listener, updates an optional overlay TextView and redraws with
 * that letter highlighted. Lifting the finger clears the highlight and hides the overlay.
 */
package com.example.sortlistview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.belvivo.dataschool.utils.ImageHelper;

public class SideBar extends View {
	// 触摸事件
	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
	// 26个字母
	public static String[] letters = { "A", "B", "C", "D", "E", "F", "G", "H",
			"I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U",
			"V", "W", "X", "Y", "Z", "#" };
	/**
	 * -1 means no letter is highlighted.
	 */
	private int selectedIndex = -1;
	private Paint paint = new Paint();

	private TextView overlay;

	public SideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SideBar(Context context) {
		super(context);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		final float y = event.getY(); // 点击y坐标
		final int oldSelectedIndex = selectedIndex;
		final OnTouchingLetterChangedListener letterChangedListener = onTouchingLetterChangedListener;
		// Example: with height 540 and y 100, 100 / 540 × 27 = 5.0, giving index 5, "F". The cast
		// truncates toward zero, so y just above the top still yields 0. A y at the bottom edge
		// yields 27, which the range check below rejects.
		final int index = (int) (y / getHeight() * letters.length); // 点击y坐标占总高度的比例乘以字母数，即点击的字母下标

		switch (action) {
		case MotionEvent.ACTION_UP:
			selectedIndex = -1;
			invalidate();
			if (overlay != null) {
				overlay.setVisibility(View.INVISIBLE);
			}
			break;
		default:
			// Staying within the same slot is ignored, so the listener fires once per letter
			// change.
			if (oldSelectedIndex != index) {
				if (index >= 0 && index < letters.length) {
					if (letterChangedListener != null) {
						letterChangedListener
								.onTouchingLetterChanged(letters[index]);
					}
					if (overlay != null) {
						overlay.setText(letters[index]);
						overlay.setVisibility(View.VISIBLE);
					}
					selectedIndex = index;
					invalidate();
				}
			}
			break;
		}
		// Consuming every event keeps the move and up events of the gesture coming to this view.
		return true;
	}

	// 绘制字母，选中的字母高亮
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		final int height = getHeight();
		final int width = getWidth();
		final int singleHeight = height / letters.length;

		for (int i = 0; i < letters.length; i++) {
			paint.setColor(Color.parseColor("#168afc"));
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setAntiAlias(true);
			paint.setTextSize(ImageHelper.scaleToWidth(getResources(), 30, 720));
			if (i == selectedIndex) {
				paint.setColor(Color.parseColor("#3399ff"));
				paint.setFakeBoldText(true);
			}

			float x = width / 2 - paint.measureText(letters[i]) / 2; // x坐标是（控件半宽度-字宽一半）
			// The baseline sits at the bottom of each slot: with height 540, singleHeight is 20
			// and "A" is drawn at y 20.
			float y = singleHeight * i + singleHeight;

			canvas.drawText(letters[i], x, y, paint);
			// Resetting clears the highlight color and fake bold so they do not carry over to the
			// next letter.
			paint.reset();
		}

	}

	// 字母变化监听接口
	public interface OnTouchingLetterChangedListener {
		public void onTouchingLetterChanged(String s);
	}

	public void setOnTouchingLetterChangedListener(
			OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
		this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
	}

	public void setTextView(TextView textView) {
		this.overlay = textView;
	}

}
