/*
 * Compound menu button: the constructor inflates the button_menu layout into this LinearLayout,
 * then fills its title text and image from XML attributes or fallback defaults, and setEnabled
 * greys out the inner content view. The title and image are fixed at construction, because no
 * method changes them afterwards.
 */
package com.bravotra.iOne.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravotra.iOne.R;

/**
 * Menu button with a title and an image
 */
public class ButtonMenu extends LinearLayout 
{
	private String title;
	private Drawable image;

	public ButtonMenu( Context context, AttributeSet attrs, int defStyle ) 
	{
		super( context, attrs, defStyle );
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		inflater.inflate( R.layout.button_menu, this );

		title = "TODO";
		// This fallback stays in place when attrs is null, because the whole attribute block below
		// is then skipped.
		image = getResources().getDrawable( android.R.drawable.ic_menu_help );
		
		// load attributes
		if( attrs != null )
		{
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ButtonMenu);
			
			// Attribute values replace the defaults set above; a missing one keeps its default.
			if( a.hasValue(R.styleable.ButtonMenu_title) ) title = a.getString(R.styleable.ButtonMenu_title);
			if( a.hasValue(R.styleable.ButtonMenu_image) ) image = a.getDrawable(R.styleable.ButtonMenu_image);
			// The TypedArray must be recycled once both values have been read out of it.
			a.recycle();
		}
		
		// apply attributes
		TextView tvTitle = (TextView)findViewById( R.id.title );
		tvTitle.setText( title );
		
		ImageView ivImage = (ImageView)findViewById( R.id.image );
		ivImage.setImageDrawable(image);
	}
	
	public ButtonMenu( Context context, AttributeSet attrs ) 
	{
		this( context, attrs, 0 );
	}

	@Override
	public void setEnabled( boolean enabled ) 
	{
		super.setEnabled( enabled );
		findViewById( R.id.content ).setEnabled( enabled );
		// A disabled button dims the content view to half opacity instead of hiding it.
		findViewById( R.id.content ).setAlpha( ( enabled ) ? 1.0f : 0.5f );
	}
}
