/*
 * Shows the full-screen about screen, slid in on open and out on pause, with its link text made
 * clickable and the app fonts applied. While the screen is visible it keeps an idle loop with the
 * device. onResume registers the handler and sends the idle command. Each response, timeout or
 * error schedules a pulse message 1500 ms later, and each pulse sends the command again. onPause
 * unregisters the handler and drops its queued pulses, so the loop runs only between onResume and
 * onPause.
 */
package com.bravotra.iOne.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.bravotra.iOne.ISenseApplication;
import com.bravotra.iOne.R;
import com.bravotra.iOne.protocol.Command;
import com.bravotra.iOne.protocol.commands.C011;

import java.util.regex.Pattern;

public class About extends Activity {
	/**
	 * Delay in milliseconds between a reply (or failure) and the next idle command.
	 */
	private static int idleCommandFrequency = 1500;
	private static Command idleCommand = new C011();

	public static final int MESSAGE_PERIODIC_PULSE = 8;
	public static final int MESSAGE_POPUP_INDICATOR_CYCLE = 9;
	
	private ISenseApplication theApp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.about);
		
		theApp = (ISenseApplication)getApplication();

		overridePendingTransition(R.anim.about_slidein, 0);

		Linkify.addLinks((TextView)findViewById(R.id.link_mt), Pattern.compile("^.*$"), "http://");

		theApp.overrideFonts(getWindow().getDecorView());
	}

	@Override
	protected void onResume() {
		super.onResume();
		theApp.setHandler(handler);
		theApp.sendCommand(idleCommand);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		overridePendingTransition(0, R.anim.about_slideout);
		// The idle loop stops here and onResume starts it again.
		theApp.removeHandler(handler);
		handler.removeCallbacksAndMessages(null);
	}	
	    
	private void onPulse() {
		Log.d("ABOUT", "ON PULSE");
		theApp.sendCommand(idleCommand);
	}

	private void onTimeout() {
		Log.d("ABOUT", "ON TIMEOUT");
		Message pulseMessage = handler.obtainMessage(MESSAGE_PERIODIC_PULSE);
		handler.sendMessageDelayed(pulseMessage, idleCommandFrequency);
	}

	private void onResponse(Command command) {
		Log.d("ABOUT", "ON RESPONSE");
		Message pulseMessage = handler.obtainMessage(MESSAGE_PERIODIC_PULSE);
		handler.sendMessageDelayed(pulseMessage, idleCommandFrequency);
	}	
	
	/**
	 * Receives both the app's protocol messages and this screen's own pulse messages on the main
	 * thread.
	 */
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
				Log.d("ABOUT", "Received message " + msg.what + " by handle.");
			}
		}
	};
}
