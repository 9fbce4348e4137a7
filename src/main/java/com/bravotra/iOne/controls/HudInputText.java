package com.bravotra.iOne.controls;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.bravotra.iOne.R;

/**
 * Plain text input field: buildLayout inflates hud_input_text or a layout passed by the caller and
 * binds the title, subtitle and EditText, which the setters and getters then read and write
 * directly. Unlike the numeric field it has no validation, and hasTextChangedListener only reports
 * whether a caller has added a watcher.
 */
public class HudInputText extends Hud {
	private TextView tvTitle;
	private TextView tvSubtitle;
	private EditText etValue;

	private boolean hasListener;

	private void buildLayout(Context context, int layout) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(layout, this);
		this.tvTitle = (TextView) findViewById(R.id.title);
		this.tvSubtitle = (TextView) findViewById(R.id.subtitle);
		this.etValue = (EditText) findViewById(R.id.hudInputValue);
	}

	public HudInputText(Context context) {
		super(context);
		buildLayout(context, R.layout.hud_input_text);
	}

	public HudInputText(Context context, int layout) {
		super(context);
		buildLayout(context, layout);
	}

	public HudInputText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		buildLayout(context, R.layout.hud_input_text);
	}

	public HudInputText(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public void addTextChangedListener(TextWatcher listener) {
		// The flag never returns to false, since no method here removes a listener.
		hasListener = true;
		this.etValue.addTextChangedListener(listener);
	}

	public boolean hasTextChangedListener() {
		return this.hasListener;
	}

	public void setTitle(String title) {
		this.tvTitle.setText(title);
	}

	public String getTitle() {
		return (String) this.tvTitle.getText();
	}

	public void setSubtitle(String subtitle) {
		this.tvSubtitle.setText(subtitle);
	}

	public void setValue(String value) {
		this.etValue.setText(value);
	}

	public String getValue() {
		// Converts the editable text to a String snapshot that later edits do not change.
		return this.etValue.getText().toString();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// Asks the parent not to intercept touches from press until release, so a scrolling
			// container does not take gestures meant for the field.
			this.getParent().requestDisallowInterceptTouchEvent(true);
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			this.getParent().requestDisallowInterceptTouchEvent(false);
		}
		return super.dispatchTouchEvent(ev);
	}
}
