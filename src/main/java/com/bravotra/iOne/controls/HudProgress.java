/*
 * Text hud with a bar: setProgress clamps a fraction to 0..1 and splits the LinearLayout weight
 * between the filled and empty views, and the overload also colours the filled part from a
 * reading's error status.
 */
package com.bravotra.iOne.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.bravotra.iOne.R;
import com.bravotra.iOne.protocol.readings.Reading;

/**
 * Text hud with a progress bar
 */
public class HudProgress extends HudText {
	
	private float progress;
	private View vFilled;
	private View vEmpty;

	public HudProgress(Context context, AttributeSet attrs, int defStyle) {
		super(context, R.layout.hud_progress);
		// Both views must exist in hud_progress, because setProgress uses them without null
		// checks.
		vFilled = findViewById(R.id.hudFilled);
		vEmpty = findViewById(R.id.hudEmpty);
	}

	public HudProgress(Context context) {
		super(context, R.layout.hud_progress);
		vFilled = findViewById(R.id.hudFilled);
		vEmpty = findViewById(R.id.hudEmpty);
	}
	
	public void setProgress( float progress )
	{
		// Example: -0.2 becomes 0, 1.5 becomes 1, and 0.3 gives weights of 0.3 filled and 0.7
		// empty.
		if ( progress < 0 ) 
		{
			this.progress = 0;
		}
		else if ( progress > 1) 
			{
			this.progress = 1;
		} 
		else 
		{
			this.progress = progress;
		}

		// Adjust sizes
		LinearLayout.LayoutParams paramsFilled = 
				(LinearLayout.LayoutParams)vFilled.getLayoutParams();
		paramsFilled.weight = this.progress;
		vFilled.setLayoutParams(paramsFilled);

		LinearLayout.LayoutParams paramsEmpty = 
				(LinearLayout.LayoutParams)vEmpty.getLayoutParams();
		paramsEmpty.weight = 1.0f - this.progress;
		vEmpty.setLayoutParams(paramsEmpty);
	}

	public void setProgress(float progress, Reading reading) {
		this.setProgress( progress );

		// Green remains for any status other than WARNING or ERROR.
		int graphic = R.drawable.bg_progress_green;
		switch(reading.getErrorStatus()) {
			case WARNING:
				graphic = R.drawable.bg_progress_yellow;
				break;
			case ERROR:
				graphic = R.drawable.bg_progress_red;
				break;


		}
		vFilled.setBackgroundResource(graphic);
	}
}
