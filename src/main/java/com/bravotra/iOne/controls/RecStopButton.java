/*
 * Compound button that inflates button_rec_stop into itself and swaps its label and icon according
 * to one recording flag. Construction finds the title and icon children, then calls
 * setRecording(true), so a new button shows the do_measurement text with the rec icon.
 */
package com.bravotra.iOne.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravotra.iOne.R;

public class RecStopButton extends RelativeLayout {

	boolean recording;
	TextView titleView;
	ImageView iconView;

	public RecStopButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.button_rec_stop, this);

		titleView = (TextView) findViewById(R.id.title);
		iconView = (ImageView) findViewById(R.id.icon);
		setRecording(true);
	}

	public RecStopButton(Context context, AttributeSet attrs) {
	    this(context,attrs,0);
	}

	/**
	 * The flag only picks resources: true gives do_measurement with icon_rec, false gives
	 * stop_recording with icon_stop.
	 */
	public void setRecording(boolean recording) {
		this.recording = recording;

		if (this.recording) {
			titleView.setText(getResources().getString(R.string.do_measurement));
			iconView.setImageResource(R.drawable.icon_rec);
		}
		else {
			titleView.setText(getResources().getString(R.string.stop_recording));
			iconView.setImageResource(R.drawable.icon_stop);
		}
	}
}
