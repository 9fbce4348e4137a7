package com.bravotra.iOne.controls;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.bravotra.iOne.R;
import com.bravotra.iOne.dialogs.FormControllerDelegate;

/**
 * Numeric input field with range checking: buildLayout inflates the given layout and attaches an
 * internal TextWatcher, so every text change, including one made through setValue, runs
 * triggerValidation and then notifies the form controller delegate. Validation stores its result
 * in isValid and puts an error on the EditText when the text is not a number inside the inclusive
 * range from setValuesRange. Watchers added through addTextChangedListener run alongside the
 * validator.
 */
public class HudInputNumber extends Hud {

	private TextView tvTitle;
	private TextView tvSubtitle;
	private EditText etValue;

	/**
	 * Set only by addTextChangedListener; the internal validator does not count.
	 */
	private boolean hasListener;

	private FormControllerDelegate formControllerDelegate;
	private static String TAG = "HudInputNumber";

	public HudInputNumber(Context context) {
		super(context);
		buildLayout(context, R.layout.hud_input);
	}

	public HudInputNumber(Context context, int layout) {
		super(context);
		buildLayout(context, layout);
	}

	public HudInputNumber(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		buildLayout(context, R.layout.hud_input);
	}

	public HudInputNumber(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Field initializers run before the constructor body, so the default range of 0 to
	 * Float.MAX_VALUE is already in place when buildLayout wires the validator.
	 */
	private float minValue = 0;
	private float maxValue = Float.MAX_VALUE;

	private TextWatcher validationListener;
	private boolean isValid = true;

	private void buildLayout(Context context, int layout) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(layout, this);

		this.tvTitle = (TextView) findViewById(R.id.title);
		this.tvSubtitle = (TextView) findViewById(R.id.subtitle);

		this.etValue = (EditText) findViewById(R.id.hudInputValue);
		
		validationListener = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				triggerValidation();
				notifyFormControllerDelegate();
			}
		};
		addValidator();
	}

	private void notifyFormControllerDelegate() {
		if (formControllerDelegate != null) {
			formControllerDelegate.inputFieldChanged(HudInputNumber.this);
		} else {
			// A missing delegate is only logged, and validation has already run before this call.
			Log.e(TAG, "Form controller delegate = null");
		}
	}

	public void triggerValidation() {
		Log.d("HudInputNumber", "Input changed");
		// The flag is reset first so that an earlier failure does not stick once the text becomes
		// acceptable.
		isValid = true;
		String value = etValue.getText().toString();
		String errorMsg = null;

		// An upper bound left at Float.MAX_VALUE counts as unbounded, so the message names only
		// the lower bound.
		if (maxValue == Float.MAX_VALUE) {
			errorMsg = "The value must be bigger than " + minValue;
		} else {
			errorMsg = "The value must be between " + minValue + " and " + maxValue;
		}

		SpannableStringBuilder builder = new SpannableStringBuilder(errorMsg);
		ForegroundColorSpan fgcspan = new ForegroundColorSpan(getResources()
				.getColor(R.color.error_message));
		builder.setSpan(fgcspan, 0, errorMsg.length(), 0);
		
		try {
			Float floatValue = Float.valueOf(value);

			// Both bounds are inclusive: with a range of 0 to 100, "100" passes while "150" fails.
			if (floatValue == null || floatValue < minValue || floatValue > maxValue
					) {
				etValue.setError(builder);
				isValid = false;
			}
		} catch (NumberFormatException e) {
			// Text that Float.valueOf cannot parse, such as an empty field or "abc", is marked
			// invalid.
			etValue.setError(builder);
			isValid = false;
		}
	}

	public void addTextChangedListener(TextWatcher listener) {
		hasListener = true;
		etValue.addTextChangedListener(listener);
	}

	private void addValidator() {
		etValue.addTextChangedListener(validationListener);
	}

	@SuppressWarnings("unused")
	private void removeValidator() {
		etValue.removeTextChangedListener(validationListener);
	}

	public boolean hasTextChangedListener() {
		return hasListener;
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
		return this.etValue.getText().toString();
	}

	public void setFormControllerDelegate(FormControllerDelegate formControllerDelegate) {
		this.formControllerDelegate = formControllerDelegate;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// Keeps a scrolling parent from taking over the gesture while the field is pressed,
			// and gives control back on release.
			this.getParent().requestDisallowInterceptTouchEvent(true);
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			this.getParent().requestDisallowInterceptTouchEvent(false);
		}
		return super.dispatchTouchEvent(ev);
	}

	public void setValuesRange(float minValue, float maxValue) {
		// The current text is not checked against the new range until the next change or an
		// explicit triggerValidation call.
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	public boolean isValid() {
		return this.isValid;
	}
}
