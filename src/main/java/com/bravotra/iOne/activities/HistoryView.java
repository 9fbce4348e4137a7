/*
 * Shows one recording file page by page, each page being one frame of readings rendered as HUD
 * rows, and can export the whole set to CSV. onCreate resolves the file named in the intent extra,
 * parses its start time from the name and loads a RecordingsSet. If there is more than one frame,
 * it wires a seek bar, a page-number field, step buttons and a save button that all lead into
 * displayPage. displayPage rebuilds the page views and shows a timestamp offset from the start
 * time. Between onResume and onPause it runs the same idle command loop as the other screens.
 */
package com.bravotra.iOne.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bravotra.iOne.ISenseApplication;
import com.bravotra.iOne.R;
import com.bravotra.iOne.controls.HudProgress;
import com.bravotra.iOne.controls.HudText;
import com.bravotra.iOne.protocol.Command;
import com.bravotra.iOne.protocol.RecordingsSet;
import com.bravotra.iOne.protocol.commands.C011;
import com.bravotra.iOne.protocol.readings.NumericalProgressReading;
import com.bravotra.iOne.protocol.readings.NumericalReading;
import com.bravotra.iOne.protocol.readings.Reading;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;

public class HistoryView extends Activity {
	private static final String TAG = "HistoryView";
	public static final String FILE_NAME = "FILE_NAME";
	public static final String EXPORT_DIRECTORY = "export";

	private static int idleCommandFrequency = 1500;
	private static Command idleCommand = new C011();

	public static final int MESSAGE_PERIODIC_PULSE = 8;
	public static final int MESSAGE_POPUP_INDICATOR_CYCLE = 9;

	private ISenseApplication theApp;
	
	private File fileHistory;
	private File exportDirectory;
	
	private LinearLayout layoutPages;
	private RecordingsSet recordingsSet;

	/**
	 * Start time parsed from the file name; displayPage shifts it temporarily for each page and
	 * then restores it.
	 */
	private Calendar fileDate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_view);

		theApp = (ISenseApplication)getApplication();
		
		theApp.showCustomActionBar(this);

		theApp.overrideFonts(getWindow().getDecorView());

		// Open the readings file
		fileHistory = new File(theApp.getIsenseDirectory(), getIntent().getStringExtra(FILE_NAME));
		
		// Parse date
		{
			// Uses the listing's pattern, so groups 2 to 7 hold year, month, day, hour, minute and
			// second.
			final Matcher matcher = History.FILENAME_PATTERN.matcher(getIntent().getStringExtra(FILE_NAME));
			if (matcher.find()) {
				int year = 0, month = 0, day = 0, hour = 0, minute = 0, second = 0;
				try {
					year = Integer.parseInt(matcher.group(2));
					month = Integer.parseInt(matcher.group(3));
					day = Integer.parseInt(matcher.group(4));
					hour = Integer.parseInt(matcher.group(5));
					minute = Integer.parseInt(matcher.group(6));
					second = Integer.parseInt(matcher.group(7));					
				} catch (NumberFormatException e) {
					Log.e(TAG, "Error parsing date.", e);
				}

				// Calendar months are zero-based, so a month of 05 in the name becomes 4.
				fileDate = new GregorianCalendar(year, month - 1, day, hour, minute, second);
			}
		}
		
		// The directory where we export the data (if needed)
		exportDirectory = new File(theApp.getIsenseDirectory(), EXPORT_DIRECTORY);
		// The return value is ignored, so an already existing directory is accepted.
		exportDirectory.mkdir();
		
		// Open the readings set
		try {
			recordingsSet = new RecordingsSet(fileHistory);
		} catch (IOException e) {
			Toast.makeText(getApplicationContext(), 
					"Cannot open " + fileHistory.getName() + ".",
					Toast.LENGTH_SHORT).show();
			// Returning right after finish keeps the rest of the setup from running without a
			// readings set.
			finish();
			return;
		}
		
		LinearLayout layout = (LinearLayout)findViewById(R.id.controls);
		layoutPages = (LinearLayout)findViewById(R.id.pages);

		// Browsing controls if we have more than one frame
		if (recordingsSet.size() > 1) {			
			layout.setVisibility(View.VISIBLE);
			
			final SeekBar seekBar = (SeekBar)layout.findViewById(R.id.seek);
			final EditText seekText = (EditText)layout.findViewById(R.id.seek_text);

			// Progress runs from 0 to size-1 while the text field shows 1 to size; with 5 frames,
			// progress 4 shows "5".
			seekBar.setMax(recordingsSet.size() - 1);
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) { }
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) { }
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Setting the text fires afterTextChanged, which sets the same progress back.
					// The bar does not report an unchanged value, so the two listeners do not
					// loop.
					seekText.setText("" + (progress + 1));
					displayPage(progress);
				}
			});
			
			seekText.addTextChangedListener(new TextWatcher() {			
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) { }
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
				
				@Override
				public void afterTextChanged(Editable s) { // Triggers on each text change: jump to the typed page
					int pageNumber = 0;

					boolean errorParsing = false;
					try {
						pageNumber = Integer.parseInt(seekText.getText().toString());
					} catch (NumberFormatException e) {
						errorParsing = true;
					}
					// Out-of-range or unparsable input is clamped: with 5 frames, "9" becomes 5,
					// and "0" or an empty field becomes 1.
					if (errorParsing || pageNumber < 1 || pageNumber > recordingsSet.size()) {
						if (pageNumber > recordingsSet.size()) {
							pageNumber = recordingsSet.size();
						} else {
							pageNumber = 1;
						}
					}

					seekBar.setProgress(pageNumber - 1); // Will trigger onProgressChanged
				}
			});
			
			((ImageButton)layout.findViewById(R.id.step_backward)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = seekBar.getProgress();
					if (position > 0) {
						seekBar.setProgress(position - 1);
					}					
				}
			});			
			((ImageButton)layout.findViewById(R.id.step_forward)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = seekBar.getProgress();
					// Progress can reach size here, but setProgress limits it to the bar's maximum
					// of size-1.
					if (position < recordingsSet.size()) {
						seekBar.setProgress(position + 1);
					}					
				}
			});
			
			// If the bar is already at 0, this reports no change, so the text and the
			// displayPage(0) call below set up the first page explicitly.
			seekBar.setProgress(0);
			seekText.setText("1");
			
			((ImageButton)layout.findViewById(R.id.save)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The export name is the file name up to its last dot plus .csv, written into
					// the export directory; x.readings exports as x.csv.
					final int pointPosition = fileHistory.getName().lastIndexOf('.');
					String exportCsvFilename = fileHistory.getName().substring(0, pointPosition) + ".csv";
					File exportCsv = new File(exportDirectory, exportCsvFilename);
					try {						
						// A failure only shows a toast; the screen stays open.
						recordingsSet.dumpToCsv(exportCsv);
						Toast.makeText(getApplicationContext(), 
								"CSV exported to " + exportCsv.getAbsolutePath() + ".",
								Toast.LENGTH_SHORT).show();
					} catch (IOException e) {
						Log.e(TAG, "Couldn't open " + exportCsv.getAbsolutePath(), e);
						Toast.makeText(getApplicationContext(), 
								"Cannot write " + exportCsv.getName() + ".",
								Toast.LENGTH_SHORT).show();	
					}
				}
			});
		} else {
			// Hide the controls, only one frame
			layout.setVisibility(View.GONE);
		}
		
		((TextView)findViewById(R.id.file_name)).setText("" + fileHistory.getName());
		
		// Display first page
		displayPage(0);

		findViewById(R.id.bottom_bar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent aboutIntent = new Intent(HistoryView.this, About.class);
				HistoryView.this.startActivity(aboutIntent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		theApp.setHandler(handler);
		theApp.sendCommand(idleCommand);
	}

	/**
	 * Out-of-range page numbers are only logged, leaving the current views in place.
	 */
	private void displayPage(int pageNumber) {		
		if (pageNumber >= 0 && pageNumber < recordingsSet.size()) {
			layoutPages.removeAllViews();
			
			// Each row fills the width and gets the button margin on the left, top and right, but
			// none below.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			int margin = (int)getResources().getDimension(R.dimen.button_margin);
			params.setMargins(margin, margin, margin, 0);
			
			for (Reading reading : recordingsSet.get(pageNumber).getReadings()) {
				HudText view = null;
				
				// NumericalProgressReading is checked first, so a reading matching both types gets
				// the progress view; readings of neither type get no view.
				if (reading instanceof NumericalProgressReading) {
					view = new HudProgress(layoutPages.getContext());
					((HudProgress)view).setTitle(reading.getTitle());
					((HudProgress)view).setSubtitle(reading.getSubtitle());
					// The value is cast to int, so 23.7 shows as 23 followed by the unit, while a
					// plain numerical reading below shows 23.70.
					NumericalProgressReading numericalProgressReading = (NumericalProgressReading)reading;
					((HudProgress)view).setValue("" + (int)numericalProgressReading.getValue() + " " + numericalProgressReading
							.getUnit());
					((HudProgress)view).setProgress(numericalProgressReading.getProgress());
					
				} else if (reading instanceof NumericalReading) {
					view = new HudText(layoutPages.getContext());
					view.setTitle(reading.getTitle());
					view.setSubtitle(reading.getSubtitle());
					NumericalReading numericalReading = (NumericalReading)reading;
					view.setValue(String.format("%.2f %s",
							numericalReading.getValue(), numericalReading.getUnit()));
					Log.i("TEMP",""+numericalReading.getValue());
				}
	
				// Actually add the view
				if (view != null) {
					layoutPages.addView(view, params);
				}
				
			}
			
			// Fonts are applied after the rows are added, so the new views get them too.
			theApp.overrideFonts(layoutPages);
			
			// Display date: each page is 1500 ms after the previous one
			TextView viewDate = (TextView)findViewById(R.id.date);
			// Page n is shown at the start time plus n times 1500 ms, so page 2 is 3 s later. The
			// offset is undone after formatting, so fileDate stays at the start time for the next
			// call.
			fileDate.add(Calendar.MILLISECOND, pageNumber * 1500);
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			String dateString = dateFormat.format(fileDate.getTime());
			fileDate.add(Calendar.MILLISECOND, - pageNumber * 1500);

			viewDate.setText(dateString);			
		} else {
			Log.e(TAG, "Asked to display page " + pageNumber + " while only " + recordingsSet.size() + " pages are available");
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		overridePendingTransition(0, R.anim.about_slideout);
		// The idle loop stops here and onResume starts it again.
		theApp.removeHandler(handler);
		// Removing the handler first stops new replies from arriving, then any queued pulse is
		// dropped.
		handler.removeCallbacksAndMessages(null);
	}	
	    
	private void onPulse() {
		Log.d(TAG, "ON PULSE");
		theApp.sendCommand(idleCommand);
	}

	private void onTimeout() {
		Log.d(TAG, "ON TIMEOUT");
		Message pulseMessage = handler.obtainMessage(MESSAGE_PERIODIC_PULSE);
		// Timeouts and errors reschedule the pulse just like replies, so the loop keeps retrying
		// every 1500 ms.
		handler.sendMessageDelayed(pulseMessage, idleCommandFrequency);
	}

	private void onResponse(Command command) {
		Log.d(TAG, "ON RESPONSE");
		Message pulseMessage = handler.obtainMessage(MESSAGE_PERIODIC_PULSE);
		handler.sendMessageDelayed(pulseMessage, idleCommandFrequency);
	}	
	
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {	
			case MESSAGE_PERIODIC_PULSE:
				onPulse();
				break;
			case ISenseApplication.MESSAGE_TIMEOUT:
			case ISenseApplication.MESSAGE_ERROR:
				onTimeout();
				break;	
			case ISenseApplication.MESSAGE_INBOUND:
				// The reply's content is not used; only its arrival schedules the next pulse.
				onResponse((Command)msg.obj);
				break;	
			default:
				Log.d(TAG, "Received message " + msg.what + " by handle.");
			}
		}
	};	
}
