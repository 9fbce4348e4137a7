/*
 * Lists the recordings stored as files in the app's data directory and opens the chosen one in
 * HistoryView. On create, the directory is filtered by FILENAME_PATTERN and each match is wrapped
 * in a Recording. Its getters re-run the pattern to pull the sensor name, timestamp and optional
 * extra name for each list row. Tapping a row passes the file name as an extra, and tapping the
 * bottom bar opens About. Like the other screens, it runs an idle command loop only between
 * onResume and onPause.
 */
package com.bravotra.iOne.activities;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bravotra.iOne.ISenseApplication;
import com.bravotra.iOne.R;
import com.bravotra.iOne.protocol.Command;
import com.bravotra.iOne.protocol.commands.C011;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class History extends ListActivity {
	private static String TAG = "History";
	/**
	 * Group 1 is the text before the first underscore, groups 2 to 7 are year, month, day, hour,
	 * minute and second, and optional group 8 is the text after a further underscore, before the
	 * .readings suffix. HistoryView reuses the same groups to rebuild the date.
	 */
	public static final Pattern FILENAME_PATTERN = Pattern.compile("([^\\_]*)\\_(\\d{4})-(\\d{2})-(\\d{2})\\_(\\d{2})-(\\d{2})-(\\d{2})(?:\\_(.+))?\\.readings");
	private static int idleCommandFrequency = 1500;
	private static Command idleCommand = new C011();

	public static final int MESSAGE_PERIODIC_PULSE = 8;
	public static final int MESSAGE_POPUP_INDICATOR_CYCLE = 9;

	private ISenseApplication theApp;
	
	private RecordingListAdapter recordingListAdapter;


	private class Recording {
		private File file;
		
		public Recording(File file) {
			this.file = file;
		}
		
		public String getName() {
			return file.getName();
		}
		
		/**
		 * The find result is not checked: the name is expected to have passed the same pattern in
		 * the directory filter, so the groups are present.
		 */
		public String getSensorName() {
			final Matcher matcher = FILENAME_PATTERN.matcher(getName());
			matcher.find();
			return matcher.group(1);
		}

		/**
		 * Builds year/month/day hour:minute:second from groups 2 to 7 as text, exactly as they
		 * appear in the name, without parsing them.
		 */
		public String getDateString() {
			final Matcher matcher = FILENAME_PATTERN.matcher(getName());
			matcher.find();
			return String.format("%s/%s/%s %s:%s:%s",
					matcher.group(2), matcher.group(3), matcher.group(4),
					matcher.group(5), matcher.group(6), matcher.group(7));
		}	

		/**
		 * Group 8 is optional, so a name without the extra part gives an empty string rather than
		 * null.
		 */
		public String getExtraName() {
			final Matcher matcher = FILENAME_PATTERN.matcher(getName());
			matcher.find();
			final String extraName = matcher.group(8);
			return (extraName == null ? "" : extraName);
		}		
	}
	
	private class RecordingListAdapter extends BaseAdapter { 
	    private ArrayList<Recording> recordings;
	    private Context context;

	    public RecordingListAdapter(Context context) {
	        this.context = context;	        
	        this.recordings = new ArrayList<Recording>();
	    }

	    /**
	     * Inflates a new row for each call and fills it from the recording at position. Fonts are
	     * overridden per row because rows are created after the activity's own override ran.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
	        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        
	        View recordingView = layoutInflater.inflate(R.layout.list_item_recording, parent, false);

	        TextView textViewName = (TextView) recordingView.findViewById(R.id.name);
	        TextView textViewExtraName = (TextView) recordingView.findViewById(R.id.extra_name);
	        TextView textViewDate = (TextView) recordingView.findViewById(R.id.date);
	        
	        textViewName.setText(recordings.get(position).getSensorName());
	        textViewExtraName.setText(recordings.get(position).getExtraName());
	        textViewDate.setText(recordings.get(position).getDateString());
	        
	        theApp.overrideFonts(recordingView);
	        
	        return recordingView;
	    }

	    public void add(Recording recording) {
	        this.recordings.add(recording);
            this.notifyDataSetChanged();
	    }

	    public void clear() {
	        this.recordings.clear();
            this.notifyDataSetChanged();
	    }	    
	 
	    public int getCount() {
	        return this.recordings.size();
	    }
	 
	    public Object getItem(int position) {
	        return this.recordings.get(position);
	    }
	 
	    /**
	     * Ids are just the row positions.
	     */
	    public long getItemId(int position) {
	        return position;
	    }
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history);
		
		theApp = (ISenseApplication)getApplication();
		
		theApp.showCustomActionBar(this);
		
		theApp.overrideFonts(getWindow().getDecorView());

		recordingListAdapter = new RecordingListAdapter(this);
		setListAdapter(recordingListAdapter);
		populateAdapterWithFiles();
	
		findViewById(R.id.bottom_bar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent aboutIntent = new Intent(History.this, About.class);
				History.this.startActivity(aboutIntent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		theApp.setHandler(handler);
		theApp.sendCommand(idleCommand);
	}

	private void populateAdapterWithFiles() {
		// Clearing first keeps repeated calls from duplicating rows.
		recordingListAdapter.clear();

		File[] flist = theApp.getIsenseDirectory().listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File file, String name) {
				final Matcher matcher = FILENAME_PATTERN.matcher(name);
				return matcher.find();
			}
		});

		// Adds the files in the reverse of the order listFiles returned them; each add notifies
		// the list.
		for(int i = flist.length - 1; i >= 0; i--) { recordingListAdapter.add(new Recording(flist[i])); }
	}

    @Override
    public void onListItemClick(ListView l, View view, int position, long id) {
		view.setSelected(true);
		// The position indexes the adapter's list directly, so the tapped row and the Recording
		// match.
		final Recording selectedRecording = (Recording)recordingListAdapter.getItem(position);
		final Intent intent = new Intent(this, HistoryView.class);
		// Only the bare file name is passed; HistoryView resolves it against the same directory.
		intent.putExtra(HistoryView.FILE_NAME, selectedRecording.getName());
		startActivity(intent);			
    }
    
	
	@Override
	protected void onPause() {
		super.onPause();
		overridePendingTransition(0, R.anim.about_slideout);
		// The idle loop stops here and onResume starts it again.
		theApp.removeHandler(handler);
		// Clearing every callback and message drops any pending pulse, so no command is sent after
		// the handler was unregistered.
		handler.removeCallbacksAndMessages(null);
	}

	/* Infrastructure */
	private void onPulse() {
		Log.d(TAG, "ON PULSE");
		theApp.sendCommand(idleCommand);
	}

	private void onTimeout() {
		Log.d(TAG, "ON TIMEOUT");
		Message pulseMessage = handler.obtainMessage(MESSAGE_PERIODIC_PULSE);
		// A timeout or error does not end the loop: it retries after the same delay as a normal
		// reply.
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
				onResponse((Command)msg.obj);
				break;	
			default:
				Log.d(TAG, "Received message " + msg.what + " by handle.");
			}
		}
	};	
}
