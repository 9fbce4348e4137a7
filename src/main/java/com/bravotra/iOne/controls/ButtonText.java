/*
 * Text button built from the button_text layout: the title comes from the title XML attribute or
 * from setText, and click handling and enablement both go to the inner view with id main instead
 * of this container.
 */
package com.bravotra.iOne.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravotra.iOne.R;

/**
 * Button with a title
 */
public class ButtonText extends RelativeLayout {
	private TextView tvTitle;
	private View vBody;

	public ButtonText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// With a non-null root, inflate attaches the layout to this and returns this, so vBody is
		// the whole control and dimming it fades everything.
		vBody = inflater.inflate(R.layout.button_text, this);

		String title = "";
		
		// load attributes
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ButtonText);
			title = a.getString(R.styleable.ButtonText_title);
			a.recycle();
		}

		// apply attributes
		this.tvTitle = (TextView) findViewById(R.id.title);
		this.tvTitle.setText(title);
	}
	

	public ButtonText(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		findViewById(R.id.main).setClickable(enabled);
		vBody.setAlpha((enabled) ? 1.0f : 0.5f);
	}
	
	@Override
	public void setOnClickListener( OnClickListener listener )
	{
		// Listeners go to the main child, which setEnabled also makes unclickable, so a disabled
		// button stops delivering clicks.
		findViewById( R.id.main ).setOnClickListener( listener );
	}
	
	public void setText( String text )
	{
		this.tvTitle.setText( text );
	}
}
