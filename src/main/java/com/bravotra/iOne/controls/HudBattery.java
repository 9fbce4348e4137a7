/*
 * Battery indicator: the constructors inflate hud_battery, and setValue maps the top two bits of a
 * status byte onto one of four charge ranges, colouring only the lowest range red.
 */
package com.bravotra.iOne.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.bravotra.iOne.R;

/**
 * Hud which shows the battery state
 */
public class HudBattery extends Hud {
	private TextView tvValue;

	private void buildLayout(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.hud_battery, this);

		tvValue = (TextView) findViewById(R.id.value);
	}
	
	public HudBattery(Context context) {
		super(context);
		buildLayout(context);
	}

	public HudBattery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		buildLayout(context);
	}

	public HudBattery(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public void setValue(int byte6) {
		// the battery state is held in the two upper bits
		int state = (byte6 & 0xC0)>> 6;
		
		String text = "";
		// Resource id of the default text colour, kept for states 1 to 3.
		int	   rgb  = R.color.text;
		switch(state)
		{
		case 0: 
			text = "< 10%";
			rgb =  android.R.color.holo_red_light;
		break;
		
		case 1:
			text = "10% - 50%";
		break;
		
		case 2:
			text = "50% - 90%";
		break;
		
		case 3:
			text = "> 90%";
		break;
		}
		this.tvValue.setText( text );
		this.tvValue.setTextColor( getResources().getColor(rgb) );
	}
}
