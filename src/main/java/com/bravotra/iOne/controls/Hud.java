/*
 * Abstract RelativeLayout base for the Hud widgets that adds no behaviour; its two-argument
 * constructor delegates with defStyle 0.
 */
package com.bravotra.iOne.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Abstract Hud class.
 */
public abstract class Hud extends RelativeLayout {
	
	public Hud(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public Hud(Context context) {
		super(context);
	}

	public Hud(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
