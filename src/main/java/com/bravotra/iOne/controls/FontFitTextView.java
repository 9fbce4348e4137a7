package com.bravotra.iOne.controls;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Single-line text view that shrinks its text size until the text fits its width. It never grows
 * the text above the size it was created with.
 */
public class FontFitTextView extends TextView {

	private static final float MIN_TEXT_SIZE = 8f;

	private float maxTextSize;

	public FontFitTextView(Context context) {
		this(context, null);
	}

	public FontFitTextView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.textViewStyle);
	}

	public FontFitTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		maxTextSize = getTextSize();
	}

	private void refitText(int width) {
		int availableWidth = width - getPaddingLeft() - getPaddingRight();
		// No width yet (also during the super constructor): nothing to fit.
		if (availableWidth <= 0 || maxTextSize <= 0)
			return;
		String text = getText().toString();
		Paint paint = new Paint(getPaint());
		float size = maxTextSize;
		paint.setTextSize(size);
		while (size > MIN_TEXT_SIZE && paint.measureText(text) > availableWidth) {
			size -= 1;
			paint.setTextSize(size);
		}
		if (size != getTextSize())
			setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw)
			refitText(w);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		refitText(getWidth());
	}
}
