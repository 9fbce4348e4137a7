/*
 * Holds the app-wide state of an Android app that talks to a sensor accessory over Bluetooth:
 * fonts, an external-storage folder, the selected accessory, the custom action bar status icon and
 * the live connection. connect picks a Bluetooth LE or Classic adapter by device type, and a
 * successful onEndConnect starts the inner Looper thread. That thread takes Commands queued by
 * sendCommand, writes each to the adapter, reads its response and posts it to the one registered
 * Handler as MESSAGE_INBOUND. Connection outcomes, timeouts and errors reach the same Handler as
 * MESSAGE_ codes. disconnect stops the Looper with a sentinel command and then cleans up the
 * adapter, and the handler and connection methods synchronize on this object.
 */
package com.bravotra.iOne;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravotra.iOne.accessories.AbstractAccessory;
import com.bravotra.iOne.activities.ISense;
import com.bravotra.iOne.network.BTClassicNetworkAdapter;
import com.bravotra.iOne.network.BTLENetworkAdapter;
import com.bravotra.iOne.network.BluetoothNetworkAdapter;
import com.bravotra.iOne.protocol.Command;
import com.bravotra.iOne.protocol.M400Command;
import com.bravotra.iOne.protocol.commands.C100;
import com.bravotra.iOne.protocol.commands.C200;
import com.bravotra.iOne.protocol.m400Commands.M026;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Crash reports carry the listed fields, and the user sees the message_crash text as a toast;
 * ACRA.init in onCreate activates this configuration.
 */
@ReportsCrashes(formKey = "", customReportContent = {
		ReportField.APP_VERSION_CODE, ReportField.APP_VERSION_NAME,
		ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL,
		ReportField.CUSTOM_DATA, ReportField.STACK_TRACE,
		ReportField.LOGCAT }, mode = ReportingInteractionMode.TOAST, resToastText = R.string.message_crash, mailTo = "reports@app.example")
public class ISenseApplication extends Application {

	public static final String ISENSE = "com.bravotra.iOne";
	public static final String BLUETOOTH_LE = "LE";
	public static final String BLUETOOTH_CLASSIC = "Classic";
	public static final String PREF_CO2_MEASUREMENT_UNIT = "CO2MeasurementUnit";
	public static final String PREF_ODO_MEASUREMENT_UNIT = "ODOMeasurementUnit";
	public static final String PREF_O2_MEASUREMENT_UNIT = "O2MeasurementUnit";
	// These are the what codes posted to the registered Handler; MESSAGE_LAST_MESSAGE equals the
	// highest code, MESSAGE_NOT_READY.
	public static final int MESSAGE_CONNECTED = 1;
	public static final int MESSAGE_CONNECTION_FAILED = 2;
	public static final int MESSAGE_INBOUND = 3;
	public static final int MESSAGE_TIMEOUT = 4;
	public static final int MESSAGE_ERROR = 5;
	public static final int MESSAGE_DISCONNECTED = 6;
	public static final int MESSAGE_NOT_READY = 7;
	public static final int MESSAGE_LAST_MESSAGE = 7;

	// Records the last status drawn in the action bar; the disconnected, sensor-scanning and
	// writing methods compare against it so repeated calls don't restart their bounce animation.
	private enum ActionBarState {
		NONE, CONNECTED, DISCONNECTED, WRITING, SCANNING, RESOLVING, SENSOR_SCANNING
	}
	
	// Chooses between the one-wire and M400 variants of the sensor icons in the action bar.
	public enum SensorAlertStyle {
		ONE_WIRE,
		M400
	}

	// Fixed at class load to an iSense folder on external storage; getIsenseDirectory hands it out
	// only if storage was mounted when the application was constructed.
	private static final File ISENSE_DIRECTORY = new File(Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ File.separator + "iSense" + File.separator);
	private static final String TAG = "iSense";
	SensorAlertStyle sensorAlertStyle;
	private BluetoothNetworkAdapter btNetworkAdapter;
	// Current command thread, set in onEndConnect and cleared by onEndDisconnect or by
	// disconnect's no-live-thread branch; volatile so isCommandQueueEmpty can read it without the
	// lock.
	private volatile Looper looper;
	// Single listener for the MESSAGE_ codes; every post method drops the event with a log line
	// when it is null.
	private Handler handler;
	private Typeface font;
	private Typeface fontBold;
	private boolean bSdcardWritable;
	private AbstractAccessory selectedAccessory;
	private String selectedAccessoryName;
	private String selectedAccessoryIdentifier;
	private ActionBarState actionBarState;
	// Counts Looper instances so each one logs a distinct number.
	static int looperCount;

	public ISenseApplication() {
		Log.d(TAG, "IsenseApp start, btNetworkAdapter = null");
		handler = null;
		btNetworkAdapter = null;
		looper = null;
		font = null;
		fontBold = null;

		// Storage is checked only once, here, so later mounts or unmounts don't change
		// bSdcardWritable; mkdir creates only the last path element.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			bSdcardWritable = true;
		} else {
			bSdcardWritable = false;
		}

		if (bSdcardWritable) {
			ISENSE_DIRECTORY.mkdir();
		}

	}

	@Override
	public void onCreate() {
		super.onCreate();
		ACRA.init(this);
	}

	public boolean isSdcardWritable() {
		return bSdcardWritable;
	}

	public File getIsenseDirectory() {
		// Returns null when storage was not mounted, so callers must check before building paths
		// on it.
		return (bSdcardWritable) ? ISENSE_DIRECTORY : null;
	}

	// Loads the Arial asset on the first call and reuses that Typeface afterwards; getFontBold
	// does the same with the bold file.
	public Typeface getFont() {
		if (font == null) {
			font = Typeface.createFromAsset(getAssets(), "fonts/Arial.ttf");
			return font;
		}
		return font;
	}

	public Typeface getFontBold() {
		if (fontBold == null) {
			fontBold = Typeface.createFromAsset(getAssets(),
					"fonts/Arial-Bold.ttf");
			return fontBold;
		}
		return fontBold;
	}

	// Installs the custom_title_bar layout after hiding the home icon and its parent; must run
	// before any showActionBar or clearActionBar call, since those look up R.id.status inside this
	// custom view. The accessory_selection icon is made visible on every activity except ISense.
	public void showCustomActionBar(final Activity activity) {
		ActionBar actionBar = activity.getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(true);
		View view = activity.getWindow().findViewById(android.R.id.home);
		
		View parent = (View) view.getParent();
		parent.setVisibility(View.GONE);
		view.setVisibility(View.GONE);
		actionBar.setCustomView(R.layout.custom_title_bar);
		ImageView accessorySelection = (ImageView) activity.findViewById(R.id.accessory_selection);
		if (!(activity instanceof ISense)) {
			accessorySelection.setVisibility(View.VISIBLE);
		}
		
		accessorySelection.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				returnToAccessorySelection(activity);
			}
		});
	}
	
	public void returnToAccessorySelection(Activity activity) {
		// CLEAR_TOP with SINGLE_TOP brings the existing ISense activity forward and finishes the
		// activities above it, instead of stacking a new instance.
		Intent intent = new Intent(activity, ISense.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		activity.startActivity(intent);
		
		
	}
	/**
	 * sets the endpoints for iSense network adapters that can update them
	 */
	public void updateEndPointsData(short[] data) {
		// Requires connect to have created an adapter; before that btNetworkAdapter is null.
		btNetworkAdapter.updateEndPointsData(data);
	}

	// Do-nothing listener put on an animation before it is cancelled, so the end callback fired by
	// cancel can't reach a listener such as the restart loop in showActionBarWriting.
	private final Animation.AnimationListener emptyAnimationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

	};

	private void clearAnimationListener(Animation a) {
		if (a == null) {
			return;
		}

		// The listener is replaced first because cancel reports the end to whatever listener is
		// attached.
		a.setAnimationListener(emptyAnimationListener);
		a.cancel();
	}
	public void setSensorAlertStyle(SensorAlertStyle style) {
		sensorAlertStyle = style;
	}
	
	// Redraws even when already connected and stops any running bounce; any sensorAlertStyle other
	// than ONE_WIRE, including null, gives the M400 icon.
	public void showActionBarConnected(Activity activity) {
		actionBarState = ActionBarState.CONNECTED;

		View customView = activity.getActionBar().getCustomView();
		ImageView status = (ImageView) customView.findViewById(R.id.status);

		clearAnimationListener(status.getAnimation());
		if (sensorAlertStyle == SensorAlertStyle.ONE_WIRE) {
			status.setImageResource(R.drawable.icon_sensor);
		} else {
			status.setImageResource(R.drawable.icon_sensor_m400);
		}
	}

	public void showActionBarDisconnected(Activity activity) {
		// Returning early keeps a bounce that is already running from restarting on repeated
		// disconnect notices.
		if (actionBarState == ActionBarState.DISCONNECTED) {
			return;
		}

		View customView = activity.getActionBar().getCustomView();
		ImageView status = (ImageView) customView.findViewById(R.id.status);

		actionBarState = ActionBarState.DISCONNECTED;
		if (sensorAlertStyle == SensorAlertStyle.ONE_WIRE) {
			status.setImageResource(R.drawable.icon_nosensor);
		} else {
			status.setImageResource(R.drawable.icon_nosensor_m400);
		}
		// A fresh bounce is loaded each time; the old animation's listener is neutralised and the
		// view cleared before the new one starts.
		Animation bounce = AnimationUtils.loadAnimation(
				activity.getBaseContext(), R.anim.bounce);
		
		bounce.reset();
		clearAnimationListener(status.getAnimation());
		status.clearAnimation();
		status.startAnimation(bounce);
	}

	// Same steps as showActionBarDisconnected, but with the detect icon, which does not depend on
	// sensorAlertStyle.
	public void showActionBarSensorScanning(Activity activity) {
		if (actionBarState == ActionBarState.SENSOR_SCANNING) {
			return;
		}

		View customView = activity.getActionBar().getCustomView();
		ImageView status = (ImageView) customView.findViewById(R.id.status);

		actionBarState = ActionBarState.SENSOR_SCANNING;
		status.setImageResource(R.drawable.icon_detect);
		Animation bounce = AnimationUtils.loadAnimation(
				activity.getBaseContext(), R.anim.bounce);
		
		bounce.reset();
		clearAnimationListener(status.getAnimation());
		status.clearAnimation();
		status.startAnimation(bounce);
	}

	// Keeps the writing icon bouncing with no end: each time the bounce finishes, its listener
	// starts it again. The loop runs until another show or clear method swaps that listener for
	// the empty one and cancels the animation.
	public void showActionBarWriting(final Activity activity) {
		if (actionBarState == ActionBarState.WRITING) {
			return;
		}

		Log.i("tehanimation", "prepping it");
		actionBarState = ActionBarState.WRITING;
		View customView = activity.getActionBar().getCustomView();
		final ImageView statusView = (ImageView) customView.findViewById(R.id.status);
		if (sensorAlertStyle == SensorAlertStyle.ONE_WIRE) {
			statusView.setImageResource(R.drawable.icon_sensor_w);
		} else {
			statusView.setImageResource(R.drawable.icon_sensor_w_m400);
		}
		final Animation bounceAnimation = AnimationUtils.loadAnimation(
				activity.getBaseContext(), R.anim.bounce);
		Animation.AnimationListener lis = new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				Log.i("tehanimation", "it ended");
				// new Handler() binds to the calling thread's message loop, and posting defers the
				// restart until this end callback has returned.
				Handler handler = new Handler();
				handler.post(new Runnable() {

					@Override
					public void run() {
						bounceAnimation.reset();
						statusView.clearAnimation();
						statusView.startAnimation(bounceAnimation);
					}
				});
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}

		};

		bounceAnimation.reset();
		bounceAnimation.setAnimationListener(lis);
		
		statusView.clearAnimation();
		statusView.startAnimation(bounceAnimation);
	}

	// Always resets the state and stops any bounce, leaving a static scan icon;
	// showActionBarResolving does the same with the resolving icon.
	public void showActionBarScanning(Activity activity) {
		actionBarState = ActionBarState.SCANNING;

		View customView = activity.getActionBar().getCustomView();
		ImageView status = (ImageView) customView.findViewById(R.id.status);

		clearAnimationListener(status.getAnimation());
		status.setImageResource(R.drawable.icon_scan);
	}

	public void showActionBarResolving(Activity activity) {
		actionBarState = ActionBarState.RESOLVING;

		View customView = activity.getActionBar().getCustomView();
		ImageView status = (ImageView) customView.findViewById(R.id.status);

		clearAnimationListener(status.getAnimation());
		status.setImageResource(R.drawable.icon_resolving);
	}

	// Setting NONE means the next guarded show call always redraws; the transparent resource
	// empties the icon.
	public void clearActionBar(Activity activity) {
		actionBarState = ActionBarState.NONE;

		View customView = activity.getActionBar().getCustomView();
		ImageView status = (ImageView) customView.findViewById(R.id.status);

		clearAnimationListener(status.getAnimation());
		status.setImageResource(android.R.color.transparent);
	}

	// Walks the view tree depth first: normal-style text gets the regular Arial asset and bold
	// gets Arial bold, while other styles, such as italic, keep their typeface and are logged.
	public void overrideFonts(View v) {
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				overrideFonts(g.getChildAt(i));
			}
		} else if (v instanceof TextView) {
			TextView tv = (TextView) v;
			// A TextView with no typeface gets the regular font.
			if (tv.getTypeface() != null) {
				switch (tv.getTypeface().getStyle()) {
				case Typeface.NORMAL:
					tv.setTypeface(getFont());
					break;
				case Typeface.BOLD:
					tv.setTypeface(getFontBold());
					break;
				default:
					Log.i("app", "not overriding "
							+ tv.getTypeface().getStyle() + " on TextView");
				}
			} else {
				tv.setTypeface(getFont());
			}
		} else if (v instanceof Button) {
			Button btn = (Button) v;
			switch (btn.getTypeface().getStyle()) {
			case Typeface.NORMAL:
				btn.setTypeface(getFont());
				break;
			case Typeface.BOLD:
				btn.setTypeface(getFontBold());
				break;
			default:
				Log.i("app", "not overriding " + btn.getTypeface().getStyle() + " on Button");
			}
		} else if (v instanceof EditText) {
			EditText t = (EditText) v;
			switch (t.getTypeface().getStyle()) {
			case Typeface.NORMAL:
				t.setTypeface(getFont());
				break;
			case Typeface.BOLD:
				t.setTypeface(getFontBold());
				break;
			default:
				Log.i("app", "not overriding " + t.getTypeface().getStyle() + " on EditText");
			}
		}
	}

	// Only one handler is kept, so a later setHandler replaces the earlier one.
	public synchronized void setHandler(Handler h) {
		Log.d(TAG, "Set Handler");
		handler = h;
	}

	public synchronized void removeHandler(Handler h) {
		Log.d(TAG, "Remove Handler");
		// Clears only when h is still the registered handler, so an activity leaving after another
		// one has registered doesn't drop the newer handler.
		if (handler == h) {
			handler = null;
		}
	}

	public BluetoothAdapter getBtAdapter() {
		return BluetoothAdapter.getDefaultAdapter();
	}

	public void setSelectedAccessory(AbstractAccessory selectedAccessory) {
		this.selectedAccessory = selectedAccessory;
	}

	public AbstractAccessory getSelectedAccessory() {
		return selectedAccessory;
	}

	public void setSelectedAccessoryName(String name) {
		this.selectedAccessoryName = name;
	}

	public void setSelectedAccessoryIdentifier(String identifier) {
		this.selectedAccessoryIdentifier = identifier;
	}

	public String getSelectedAccessoryName() {
		return selectedAccessoryName;
	}

	public String getSelectedAccessoryIdentifier() {
		return selectedAccessoryIdentifier;
	}

	// Device type LE selects BTLENetworkAdapter, and any other type selects the Classic adapter;
	// both receive this object, and the new adapter replaces the field before connect is called on
	// it.
	public synchronized void connect(String address) throws IOException {
		Log.d(TAG, "Connect");
		if (getBtAdapter().getRemoteDevice(address).getType() == BluetoothDevice.DEVICE_TYPE_LE) {
			Log.d(TAG, "btNetworkAdapter == BTLE");
			btNetworkAdapter = null;
			btNetworkAdapter = new BTLENetworkAdapter(address, getBtAdapter(),
					this);
		} else {
			Log.d(TAG, "btNetworkAdapter == Classic");
			btNetworkAdapter = null;
			btNetworkAdapter = new BTClassicNetworkAdapter(address,
					getBtAdapter(), this);
		}

		btNetworkAdapter.connect();
	}
	// Like updateEndPointsData, this needs connect to have run first.
	public boolean requiresEndPoints() {
		return btNetworkAdapter.requiresEndPoints();
	}
	// Receives the result of a connection attempt. On success it waits in 50 ms steps until any
	// earlier Looper has been cleared, then starts a new one and posts MESSAGE_CONNECTED. On
	// failure, or with no adapter, it posts MESSAGE_CONNECTION_FAILED.
	public synchronized void onEndConnect(boolean success) {
		Log.i(TAG, "onEndConnect(" + success + "), btNetworkAdapter == "
				+ btNetworkAdapter);
		if (success && btNetworkAdapter != null) {
			try {
				while (looper != null) {
					Log.d(TAG, "Looping on the looper");
					// wait, unlike sleep, releases this object's lock, so onEndDisconnect or
					// disconnect can clear the field meanwhile.
					wait(50); // Make sure no looper exists
				}
				Log.d(TAG, "Creation of looper");
				looper = new Looper();
				looper.start();
				if (handler != null) {
					handler.obtainMessage(MESSAGE_CONNECTED).sendToTarget();
				}
			} catch (InterruptedException e) {
				// When interrupted here, no Looper is started and no message is posted.
				e.printStackTrace();
			}
		} else {
			if (handler != null) {
				handler.obtainMessage(MESSAGE_CONNECTION_FAILED).sendToTarget();
			}
		}
	}

	// Posts MESSAGE_DISCONNECTED and then clears the looper field, which lets a waiting
	// onEndConnect start a fresh thread.
	public synchronized void onEndDisconnect() {
		Log.d(TAG, "onEndDisconnect");
		onDisconnected(true);
		looper = null;
	}

	// With a live Looper, it queues the finish sentinel behind any pending commands, waits in 50
	// ms steps until the thread ends, then cleans up the adapter; this branch leaves the looper
	// field set. Without a live Looper, it clears the field and cleans up the adapter, or posts
	// MESSAGE_DISCONNECTED directly when no adapter exists.
	public synchronized void disconnect() {
		if (looper != null && looper.isAlive()) {
			Log.d(TAG, "disconnect, looper not null");
			looper.cancel();

			while (looper != null && looper.isAlive()) {
				Log.d(TAG, "waiting for looper to die");
				try {
					this.wait(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			Log.d(TAG, "start the cleanup");
			btNetworkAdapter.cleanup();

		} else {
			Log.d(TAG, "disconnect, looper is null");
			looper = null;
			if (btNetworkAdapter != null) {
				btNetworkAdapter.cleanup();
			} else {
				onDisconnected(true);
			}
		}
	}

	// When success is true, it posts MESSAGE_DISCONNECTED after a 100 ms sleep taken while holding
	// this object's lock; when false, it posts MESSAGE_NOT_READY.
	private synchronized void onDisconnected(boolean success) {
		if (handler != null) {
			Log.d(TAG, "onDisconnected, Handler != null");
			if (success) {
				Log.e(TAG, "Should send message disconnected");
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				handler.obtainMessage(MESSAGE_DISCONNECTED).sendToTarget();
			} else {
				handler.obtainMessage(MESSAGE_NOT_READY).sendToTarget();
			}
		} else {
			Log.d(TAG, "onDisconnected, Handler == null");
			Log.w(TAG, "disconnect(" + success
					+ ") finished but no iSense activity is listening.");
		}
	}

	// Queues cmd for the Looper; commands sent while no Looper exists are dropped and only logged.
	public synchronized void sendCommand(Command cmd) {
		if (looper != null) {
			Log.e(TAG, "ADDED A COMMAND OF TYPE: "
					+ cmd.getClass().getName().toString() + " TO THE QUEUE");

			looper.send(cmd);
		} else {
			Log.d(TAG, "Command not sent since looper is null");
		}
	}

	public boolean isCommandQueueEmpty() {
		// Read once: a disconnect on another thread may clear the field meanwhile.
		Looper looper = this.looper;
		// Reports false, not true, when there is no Looper.
		if (looper != null) {
			return looper.isCommandQueueEmpty();
		} else {
			return false;
		}
	}

	// Hands a response to the handler as MESSAGE_INBOUND, with the Command in msg.obj.
	private synchronized void postResponse(Command cmd) {
		if (handler != null) {
			Message msg = handler.obtainMessage(MESSAGE_INBOUND);
			msg.obj = cmd;
			msg.sendToTarget();
		} else {
			Log.w(TAG,
					"Received bluetooth message and no iSense Activity is listening.");
		}
	}

	public synchronized void postTimeout() {
		Log.d(TAG, "Post timeout");
		if (handler != null) {
			Log.d(TAG, "Post Timeout to Handler");
			handler.obtainMessage(MESSAGE_TIMEOUT).sendToTarget();
		} else {
			Log.w(TAG,
					"Got a timeout situation while waiting for a command response and no iSense Activity is listening.");
		}
	}

	public synchronized void postError() {
		if (handler != null) {
			handler.obtainMessage(MESSAGE_ERROR).sendToTarget();
		} else {
			Log.w(TAG,
					"Got an error situation while sending a command or waiting for a response and no iSense Activity is listening.");
		}
	}

	// Same as postError(), but it stores the failing command's type in the message data under the
	// key commandType.
	public synchronized void postError(String commandType) {
		if (handler != null) {
			Message msg = handler.obtainMessage(MESSAGE_ERROR);
			Bundle b = new Bundle();
			b.putString("commandType", commandType);
			msg.setData(b);
			msg.sendToTarget();
		} else {
			Log.w(TAG,
					"Got an error situation while sending a command or waiting for a response and no iSense Activity is listening.");
		}
	}

	// Command thread that takes queued commands in FIFO order and runs each as one write followed
	// by one response read, so only one command is in flight at a time.
	public class Looper extends Thread {

		/**
		 * TIMEOUT is the limit passed to readCmd; MINIMUM_DELAY is the gap in milliseconds kept
		 * between successfully written commands.
		 */
		private static final int TIMEOUT = 4000;
		private static final int MINIMUM_DELAY = 800;
		/**
		 * Sentinel compared by identity in run; cancel queues it so the loop ends after the
		 * commands ahead of it.
		 */
		private final Command commandFinish = Command.createDummyCommand();
		private LinkedBlockingQueue<Command> commands;
		private long lastCommandSentTime = 0;
		private static final String sensorToBackup = "";
		private int looperNumber;

		public Looper() {
			commands = new LinkedBlockingQueue<Command>();

			// When sensorToBackup is set, the queue is preloaded before any caller command: "oDO"
			// queues one C200-wrapped M026 GET, and any other value queues GETs for pages 0 to 15.
			if (!sensorToBackup.equals("")) {
				if (sensorToBackup.equals("oDO")) {
					addGetODOCommands();
				} else {
					addGetPagesCommands();
				}
			}

			looperNumber = looperCount++;
			Log.d("Looper Constructor", String.valueOf(looperNumber));
		}

		/**
		 * Retries put until it succeeds, so an interrupt never loses the command; the queue has no
		 * capacity bound, so put never waits for space.
		 */
		public void send(Command cmd) {
			boolean done = false;
			while (!done) {
				try {
					commands.put(cmd); // Put in the FIFO queue for writing.
					Log.d(TAG, "COMMAND PUT");
					done = true;
				} catch (InterruptedException e) {
					Log.e(TAG,
							"Interrupted while uninterruptibly sending a Command. Retrying.",
							e);
					done = false;
				}
			}
		}

		public void cancel() {
			Log.d(TAG, "Looper cancel()");
			send(commandFinish);
		}

		public boolean isCommandQueueEmpty() {
			return commands.isEmpty();
		}

		@Override
		public void run() {
			Log.d(TAG, "Looper Started");

			while (true) {

				// Spins without sleeping until more than MINIMUM_DELAY has passed since the last
				// written command finished its read. For example, a read returning at 10,000 ms
				// lets the next take happen only after 10,800 ms; the initial 0 lets the first
				// command go at once.
				if (System.currentTimeMillis() - lastCommandSentTime > MINIMUM_DELAY) {
					try {

						Command cmd = commands.take(); // Wait until a command
														// put in the queue
						if (cmd == commandFinish) {
							Log.d("Looper", "Command finish");
							break;
						}

						// send the command and wait for its response
						boolean isTransmitted = btNetworkAdapter
								.writeCmd(cmd);
						// A failed write is logged and the command dropped; lastCommandSentTime is
						// not updated, so the next command isn't held back by the delay.
						if (isTransmitted) {
							Log.d("Looper",
									"Wrote Command on the adapter, now reading the response");

							Command response = btNetworkAdapter
									.readCmd(TIMEOUT);
							Log.d("Looper", "After response read");


							// A null response posts nothing, and responses go to the handler only
							// while no backup sensor is set.
							if (response != null && sensorToBackup.equals("")) {
								postResponse(response);
							}

							lastCommandSentTime = System.currentTimeMillis();
						} else {
							Log.e("Looper",
									"The Write Command operation didn't work");
						}
					} catch (InterruptedException ie) {
						Log.e(TAG, "Interrupted in the bluetooth main loop.",
								ie);

						// An interrupt drops every pending command, cleans up the adapter and ends
						// the thread.
						commands.clear();
						btNetworkAdapter.cleanup();
						break;
					} catch (BluetoothNetworkAdapter.CommandWriteTimeoutException e) {
						 // Only the BLE write timeout ends the loop; other write timeouts leave
						 // the queue intact, and the loop moves on to the next command.
						 if(e instanceof BTLENetworkAdapter.CommandWriteBLETimeoutException) {
							Log.e("Looper","CommandWriteBLETimeoutException, wasn't able to finish the writing of a command, disconnecting from device");
							commands.clear();
							btNetworkAdapter.cleanup();
							break;
						}
					}
				}
			}
		}

		// Writes the raw data of a C100 page or an M026 response to the backup directory
		private void dumpCmdToFile(Command cmd, String sensor) {
			// Each file is named from the current time, the sensor label and the payload kind,
			// inside a backup folder under getIsenseDirectory. For example, page 3 of sensor oDO
			// gives yyyy-MM-dd_HH-mm-ss_oDO_Page3.dat, and other command types write nothing.
			String filename = null;

			if (cmd instanceof C100) {
				// dump a C100
				C100 resp = (C100) cmd;
				int page = resp.getPage();
				byte[] pdata = cmd.getBuffer();

				ByteBuffer buf = ByteBuffer.allocate(pdata.length);
				buf.order(ByteOrder.BIG_ENDIAN);
				buf.put(pdata);

				File dirPath = new File(getIsenseDirectory(), "backup");
				dirPath.mkdir();

				String formatStr = "yyyy-MM-dd_HH-mm-ss";
				SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
				String timeStamp = sdf.format(new Date());

				WritableByteChannel out = null;

				try {
					filename = timeStamp + "_" + sensor + "_Page" + page
							+ ".dat";
					File dataFile = new File(dirPath, filename);
					out = Channels.newChannel(new FileOutputStream(dataFile));

					// put leaves the position at the end, so it is rewound first; otherwise write
					// would emit nothing.
					buf.position(0);
					out.write(buf);

					out.close();

				} catch (IOException e) {
					Log.e("iSense", "Error writing " + filename);
				}

			} else if (cmd instanceof C200) {
				C200 resp = (C200) cmd;
				// Only a C200 whose wrapped M400 command is an M026 is written, to a file ending
				// in _M032.dat.
				M400Command r = resp.returnM400();

				if (r instanceof M026) {
					M026 m026 = (M026) r;
					byte[] pdata = m026.getBuffer();

					ByteBuffer buf = ByteBuffer.allocate(pdata.length);
					buf.order(ByteOrder.BIG_ENDIAN);
					buf.put(pdata);

					File dirPath = new File(getIsenseDirectory(), "backup");
					dirPath.mkdir();

					String formatStr = "yyyy-MM-dd_HH-mm-ss";
					SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
					String timeStamp = sdf.format(new Date());

					WritableByteChannel out = null;

					try {
						filename = timeStamp + "_" + sensor + "_M032" + ".dat";
						File dataFile = new File(dirPath, filename);
						out = Channels.newChannel(new FileOutputStream(dataFile));

						buf.position(0);
						out.write(buf);

						out.close();

					} catch (IOException e) {
						Log.e("iSense", "Error writing " + filename);
					}
				}
			}
		}

		/**
		 * Queues GETs for pages 0 through 15 in page order, one C100 each.
		 */
		private void addGetPagesCommands() {
			for (int i = 0; i < 16; i++) {
				C100 command = new C100(Command.Type.GET);
				command.setPage(i);
				send(command);
			}
		}

		/**
		 * The M026 request is sent wrapped in a C200.
		 */
		private void addGetODOCommands() {
			M026 command = new M026(M400Command.Type.GET);
			C200 toSend = new C200(command);
			send(toSend);
		}
	}

}
