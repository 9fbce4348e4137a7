/*
 * Measurement field: buildLayout inflates hud_text or a subclass layout, binds the title,
 * subtitle, value, stability and capture-notice views, and sets the green background. The value's
 * text colour follows a reading's error status, the background follows setStatus, and the capture
 * notice blinks while it is shown. Layouts without a captured_notify view are allowed, and the
 * notice methods then do nothing.
 */
package com.bravotra.iOne.controls;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.bravotra.iOne.R;
import com.bravotra.iOne.protocol.readings.Reading;

/**
 * Field with title, subtitle, value and stability status
 */
public class HudText extends Hud {
	private TextView tvTitle;
	private TextView tvSubtitle;
	private FontFitTextView tvValue;
	private TextView tvStatus;
	private TextView tvCapturedNotify;

	public HudText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		buildLayout(context, R.layout.hud_text);
	}

	public HudText(Context context) {
		super(context);
		buildLayout(context, R.layout.hud_text);
	}
	
	public HudText(Context context, int layout) {
		super(context);
		buildLayout(context, layout);
	}

	/**
	 * Constructor for layouts based on HudText
	 */
	protected HudText(Context context, AttributeSet attrs, int defStyle,
			int layout) {
		super(context, attrs, defStyle);
		buildLayout(context, layout);
	}

	public HudText(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void buildLayout(Context context, int layout) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(layout, this);

		// This only sets this view's background, so it can run before the child views are looked
		// up.
		setStatus(0);// default status
		this.tvTitle = (TextView) findViewById(R.id.title);
		this.tvSubtitle = (TextView) findViewById(R.id.subtitle);
		this.tvValue = (FontFitTextView) findViewById(R.id.value);
		this.tvStatus = (TextView) findViewById(R.id.status);
		this.tvCapturedNotify = (TextView) findViewById(R.id.captured_notify);
		// captured_notify is optional and starts hidden until setCapturedReadingNotification(true)
		// is called.
		if (tvCapturedNotify != null)
			tvCapturedNotify.setVisibility(View.INVISIBLE);
	}

	public void setTitle(String title) {
		this.tvTitle.setText(title);
	}

	public void setSubtitle(String subtitle) {
		this.tvSubtitle.setText(subtitle);
	}

	public void setValue(String value) {
		this.tvValue.setText(value);
	}

	public void setValue(String value, Reading reading) {
		this.setValue(value);

		// Starting from the title's colour means a NORMAL reading without the alternate flag
		// matches the title.
		int color = this.tvTitle.getCurrentTextColor();

		switch(reading.getErrorStatus()) {
			case NORMAL:
				if(reading.getAltDefaultTextColor()) {
					color = Color.parseColor("#ff58a747");
				}
				break;

			case WARNING:
				color = Color.parseColor("#ffe08606");
				break;
			case ERROR:
				color = Color.RED;
				break;
		}

		this.tvValue.setTextColor(color);


	}

	/**
	 * Shows the blinking captured reading notification or hides it
	 * 
	 * @param visible true to show the notification
	 */
	public void setCapturedReadingNotification(boolean visible) {
		if (tvCapturedNotify != null) {
			if (visible == true) {
				if (tvCapturedNotify.getVisibility() == View.INVISIBLE)
					tvCapturedNotify.setVisibility(View.VISIBLE);
				// These checks avoid restarting the blink: a repeated show call leaves a running
				// animation alone.
				if (tvCapturedNotify.getAnimation() == null)
					blink(tvCapturedNotify);
			} else {
				// The animation is cleared before hiding, so the next show call finds no animation
				// and starts a fresh blink.
				tvCapturedNotify.clearAnimation();
				tvCapturedNotify.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void blink(View view) {
		// The blink animation resource is loaded again on each call.
		Animation anim = AnimationUtils.loadAnimation(getContext(),
				R.anim.blink);
		view.startAnimation(anim);
	}

	public void setStatus(int status) {
		switch (status) {
		case 0:// green
			this.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.bg_meter_green));
			break;
		case 1:// yellow
			this.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.bg_meter_yellow));
			break;
		// Any status other than 0 or 1, including negative ones, falls back to red.
		default:// red
			this.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.bg_meter_red));
			break;
		}
	}

	public void setStableStatus(boolean bIsStable) {
		if (!bIsStable) {
			this.tvStatus.setTextColor(getResources().getColor(
					android.R.color.holo_red_dark));
			this.tvStatus.setText("unstable");
		} else {
			this.tvStatus.setTextColor(getResources().getColor(
					android.R.color.holo_green_dark));
			this.tvStatus.setText("stable");
		}
	}

	/**
	 * Empties the text but keeps the colour from the last setStableStatus call.
	 */
	public void clearStableStatus() {
		this.tvStatus.setText("");
	}
}
