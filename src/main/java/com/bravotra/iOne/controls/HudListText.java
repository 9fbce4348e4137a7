/*
 * Hud that lists text lines: buildLayout inflates the layout and keeps the context, which
 * setValues later uses to inflate one active_alarm_entry row per string into the value_list
 * container.
 */
package com.bravotra.iOne.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravotra.iOne.R;

import java.util.ArrayList;

/**
 * Hud with several simple text lines
 *
 */
public class HudListText extends Hud {

	private FontFitTextView tvTitle;
	private TextView tvSubtitle;
	private LinearLayout lValueList;

	/**
	 * Stored because setValues needs an inflater long after construction.
	 */
	private Context context;

	private void buildLayout(Context context, int layout) {
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(layout, this);
		this.tvTitle = (FontFitTextView) findViewById(R.id.title);
		this.tvSubtitle = (TextView) findViewById(R.id.subtitle);
		this.lValueList = (LinearLayout) findViewById(R.id.value_list);
	}

	public HudListText(Context context, int layout) {
		super(context);
		buildLayout(context, layout);
	}

	public HudListText(Context context) {
		super(context);
		buildLayout(context, R.layout.hud_list_text);
	}

	public HudListText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		buildLayout(context, R.layout.hud_list_text);
	}

	public HudListText(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public void setTitle(String title) {
		this.tvTitle.setText(title);
	}

	public void setSubtitle(String subtitle) {
		this.tvSubtitle.setText(subtitle);
	}

	public void setValues(ArrayList<String> list) {
		// Rows are added after whatever the container already holds, because nothing is removed
		// first; an empty list adds nothing.
		for (String message : list) {
			LayoutInflater inflater = (LayoutInflater) this.context.
					getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// With a null root, the row is inflated unattached, and addView then gives it the
			// container's default layout parameters.
			FontFitTextView entry = (FontFitTextView) inflater.
					inflate(R.layout.active_alarm_entry, null);
			entry.setText(message);
			this.lValueList.addView(entry);
		}
	}
}
