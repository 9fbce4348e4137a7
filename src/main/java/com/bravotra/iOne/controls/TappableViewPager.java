/*
 * ViewPager that reports short taps to a listener and otherwise pages as usual. A down records the
 * position, an up within SCROLL_THRESHOLD on both axes counts as a tap, and the enabled flag gates
 * the pager's own interception.
 */
package com.bravotra.iOne.controls;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class TappableViewPager extends ViewPager {

	private TapListener tapListener;
	private float SCROLL_THRESHOLD = 10;
	private float mDownX;
	private float mDownY;
	private boolean enabled = true;

	public TappableViewPager(Context context) {
		super(context);
	}

	public TappableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public void setTapListener(TapListener tapListener) {
		this.tapListener = tapListener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (tapListener != null) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				mDownX = event.getX();
				mDownY = event.getY();
				break;
			case MotionEvent.ACTION_UP:
				// Down at (100,50) and up at (106,58) moves 6 and 8, so onTap's result is
				// returned; up at (115,50) moves 15 and falls through.
				if (Math.abs(mDownX - event.getX()) > SCROLL_THRESHOLD || Math.abs(mDownY - event.getY()) > SCROLL_THRESHOLD) {
					break;
				}
				return tapListener.onTap(event);
			}
		}
		// While disabled the pager never intercepts, leaving events to its children.
		return enabled && super.onInterceptTouchEvent(event);
	}


	public static interface TapListener {
		public boolean onTap(MotionEvent event);
	}
}
