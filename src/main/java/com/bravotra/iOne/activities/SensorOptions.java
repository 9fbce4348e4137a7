package com.bravotra.iOne.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravotra.iOne.ISenseApplication;
import com.bravotra.iOne.R;
import com.bravotra.iOne.accessories.AbstractAccessory;
import com.bravotra.iOne.accessories.ILinkAccessory;
import com.bravotra.iOne.accessories.M100Abstract;
import com.bravotra.iOne.accessories.sensorDetection.SensorDetectionHandler;
import com.bravotra.iOne.accessories.sensorDetection.SensorDetectionHandlerSingleton;
import com.bravotra.iOne.activities.utils.SensorData;
import com.bravotra.iOne.controls.ButtonMenu;
import com.bravotra.iOne.protocol.Command;
import com.bravotra.iOne.protocol.Page;
import com.bravotra.iOne.protocol.commands.C100;
import com.bravotra.iOne.protocol.commands.C100FailComstat;
import com.bravotra.iOne.protocol.commands.C101;
import com.bravotra.iOne.protocol.commands.C101FailComstat;
import com.bravotra.iOne.protocol.commands.C200;
import com.bravotra.iOne.protocol.commands.C200FailComstat;
import com.bravotra.iOne.sensors.ODO;
import com.bravotra.iOne.sensors.SensorSpecification;

import java.io.IOException;
import java.util.List;

public class SensorOptions extends FragmentActivity {

	/**
	 * Debug
	 */
	private static final String TAG = "SensorOptions";
	/**
	 * extras from previous activity
	 */
	public static final String EXTRA_ACCESSORY = "abstractAccessory";

	/**
	 * Read once in assignSensorData and then removed from the intent, so the jump to the ISM tab
	 * happens only for the first sensor assigned.
	 */
	public static final String EXTRA_JUMP_TO_ISM = "jump2ism";

	/**
	 * Message to pulse
	 */
	public static final int MESSAGE_PERIODIC_PULSE = 8;

	/**
	 * Actual delay between pulses, specified in MS
	 */
	private static final int DELAY_PERIODIC_PULSE_MS = 1500;

	/**
	 * Delay between pulses for faster retry, specified in MS
	 */
	private static final int DELAY_PERIODIC_PULSE_MS_QUICK = 200;

	Menu optionsMenu;
	/**
	 * True if a connection should be opened again after the disconnect
	 */
	Boolean reconnectFlag = false;

	private ISenseApplication theApp;

	private Intent intentSensor;

	private ButtonMenu btnIsm;

	private ButtonMenu btnCalibrate;

	private ButtonMenu btnMeasure;

	/**
	 * Selected accessory information
	 */
	private AbstractAccessory accessory;

	/**
	 * True if the accessory is connected
	 */
	private boolean connected;

	/**
	 * Sensor name defined by selection
	 */
	private String selectedSensorName;

	/**
	 * Current assigned serial number
	 */
	private int sensorSerialNumber;

	/**
	 * Current assigned article number
	 */
	private long articleNumber;

	/**
	 * textview which will store sensor name
	 */
	private TextView sensorNameView;

	private TextView productNumberView;

	private TextView serialNumberView;

	/**
	 * This is the ImageView which we should set up
	 */
	private ImageView imgSensor;

	/**
	 * True if the accessory still needs information about the device
	 */
	boolean needsDeviceData = false;

	/**
	 * True if the accessory still needs its name.
	 */
	boolean needsAdapterName = false;

	boolean isM100Accessory = false;

	/**
	 * Holds information about the the currently selected sensor.
	 */
	private SensorData sensorData;

	/**
	 * Boolean for timeout messages to avoid multiple
	 */
	private boolean alreadyOnTimeout = false;

	/**
	 * The handle the which processes and routes data.
	 */
	private final Handler handler = new Handler() {
		// Routes connection events from the application. Codes 1 to 7 come from the application,
		// and MESSAGE_PERIODIC_PULSE (8) is this activity's own timer, so the two ranges must not
		// overlap.
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(final Message message) {
			switch (message.what) {
			// If the sensor is connected set up the sensor
			case ISenseApplication.MESSAGE_CONNECTED:
				Log.i(TAG, "MESSAGE_CONNECTED");
				onConnected();
				break;

			// A failed connection is handled like a disconnect
			case ISenseApplication.MESSAGE_CONNECTION_FAILED:
				Log.e(TAG, "MESSAGE_CONNECTION_FAILED");
			// Cases 2 and 6 share this path: the connection is marked lost and the screen falls
			// back to the accessory image before deciding whether to reconnect.
			case ISenseApplication.MESSAGE_DISCONNECTED:
				Log.e(TAG, "MESSAGE_DISCONNECTED");
				connected = false;
				setDefaultSensorImage();
				// This check will see if its a reconnect or not
				if (reconnectFlag) {
					Log.i(TAG, "Reconnect flag == true");
					// reconnectFlag is only set by startConnecting(true). reconnect() first
					// disconnects and then waits for this disconnect message to open the new
					// connection.
					String address = accessory.getAddress();
					try {
						Log.d("SensorOptions", "The app connect");
						theApp.connect(address);
					} catch (final IOException e) {
						Log.e(TAG, "Couldn't connect");
						// If the connection fails when trying to reconnect
						Toast.makeText(
								SensorOptions.this.getApplicationContext(),
								R.string.error_cant_connect, Toast.LENGTH_SHORT)
								.show();

						SensorOptions.this.finish();
					}
					// Cleared after one attempt, so a later disconnect goes back to accessory
					// selection instead of looping.
					reconnectFlag = false;
				} else {
					theApp.returnToAccessorySelection(SensorOptions.this);
				}
				break;
			/* OnResponse */
			case ISenseApplication.MESSAGE_INBOUND:
				Log.i(TAG, "MESSAGE_INBOUND");
				final Command response = (Command) message.obj;
				onResponse(response);

				break;
			/* Communication error; unknown command types are handled like a timeout */
			case ISenseApplication.MESSAGE_ERROR:
				Log.i(TAG, "MESSAGE_ERROR");

				Bundle data = message.getData();
				String commandType = data.getString("commandType");

				Log.i(TAG, "Command type: " + commandType);

				// A null or unrecognised type skips the breaks below and falls through into the
				// timeout case.
				if (commandType != null)
				{
					// The type "Command" is answered with C200FailComstat, not a generic failure.
					if (commandType.equals("Command")) {
						onResponse(new C200FailComstat());
						Log.d("SensorOptions", "C200 fail comstat");
						break;
					} else if (commandType
							.equals("C100")) {
						onResponse(new C100FailComstat());
						Log.d("SensorOptions", "C100 fail comstat");
						break;
					} else if (commandType
							.equals("C101")) {
						onResponse(new C101FailComstat());
						Log.d("SensorOptions", "C101 fail comstat");
						break;
					}
				}
			case ISenseApplication.MESSAGE_TIMEOUT:
				Log.i(TAG, "MESSAGE_TIMEOUT RECEIVED");

				onTimeout();

				break;
			case ISenseApplication.MESSAGE_NOT_READY:
				Log.i(TAG, "MESSAGE_NOT_READY");
				break;
			case MESSAGE_PERIODIC_PULSE:
				Log.d("HANDLER", "PULSING");
				onPulse();
				break;
			// Any other message code restarts the slow pulse.
			default:
				Log.i(TAG, "Received message " + message.what + " by handle.");
				// If the handle does pick up a message then pulse the
				// accessory.
				sendMessageDelayed(obtainMessage(MESSAGE_PERIODIC_PULSE),
						DELAY_PERIODIC_PULSE_MS);
			}
		}
	};

	/**
	 * Return code from SensorOptions that triggers a redetect of all sensors
	 */
	public static final int RETURN_ACTIVITY_REDETECT_CODE = 100;
	/**
	 * Return code indicating that the sensor was disconnected
	 */
	public static final int RETURN_ACTIVITY_SENSOR_DISCONNECTED_CODE = 101;

	/**
	 * Return code indicating that the sensor failed to respond
	 */
	public static final int RETURN_ACTIVITY_TIMEOUT_CODE = 102;

	/**
	 * request code to trigger SensorSelection screen
	 */
	private static final int requestCode = 0;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "SENSOR OPTIONS CREATE");

		setContentView(R.layout.sensor_options);

		theApp = (ISenseApplication) getApplication();

		theApp.showCustomActionBar(this);

		theApp.overrideFonts(this.getWindow().getDecorView());

		final RelativeLayout homeBtn = (RelativeLayout) findViewById(R.id.home_btn);
		homeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				redetectSensors();
			}
		});

		btnIsm = (ButtonMenu) findViewById(R.id.button_ism);
		btnIsm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG, "clicked on ISM");
				// The click only prepares the intent. The Sensor activity starts on the next
				// response in onResponse, once sensorData is known. Until then the tap has no
				// visible effect.
				intentSensor = new Intent(SensorOptions.this, Sensor.class);
				intentSensor.putExtra("tab", 0);
			}
		});

		btnCalibrate = (ButtonMenu) findViewById(R.id.button_calibrate);
		btnCalibrate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG, "clicked on calibrate");
				intentSensor = new Intent(SensorOptions.this, Sensor.class);
				intentSensor.putExtra("tab", 1);
			};
		});

		btnMeasure = (ButtonMenu) findViewById(R.id.button_measure);
		btnMeasure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG, "clicked on measure");
				intentSensor = new Intent(SensorOptions.this, Sensor.class);
				intentSensor.putExtra("tab", 2);
			};
		});

		// instantiates textview
		sensorNameView = (TextView) findViewById(R.id.sensor_name);
		productNumberView = (TextView) findViewById(R.id.product_number);
		serialNumberView = (TextView) findViewById(R.id.serial_number);

		View view = findViewById(R.id.bottom_bar);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SensorOptions.this, About.class);
				SensorOptions.this.startActivity(intent);
			}
		});

		// false opens the connection right away. Reconnects instead defer it to the disconnect
		// message.
		startConnecting(false);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		this.getMenuInflater().inflate(R.menu.sensor_options, menu);
		optionsMenu = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Menu items are not handled here.
		item.getItemId();

		Log.e(TAG, "NOT STARTING DETECTION");

		// Returning false leaves every menu item to the default handling.
		return false;
	}

	private void redetectSensors() {		
		// With sensorData null, every later pulse runs detection again until a sensor is assigned.
		sensorData = null;
		this.setDefaultSensorImage();

		btnIsm.setVisibility(View.GONE);
		btnCalibrate.setVisibility(View.GONE);
		btnMeasure.setVisibility(View.GONE);

		startSensorDetection();
	}
	
	private void startSensorDetection() {
		Log.d("SensorOptions", "Start sensor detection");
		setDefaultSensorImage();
		theApp.showActionBarSensorScanning(this);

		// While endpoints are required, the accessory's endpoint command replaces sensor
		// detection.
		if (!theApp.requiresEndPoints()) {

			Command command = null;
			try {
				command = SensorDetectionHandlerSingleton.getInstance()
						.getDetectionCMD();
			} catch (IOException e) {
				e.printStackTrace();
			}
			theApp.sendCommand(command);
		} else {
			Log.d("SensorOptions", "The app requires endpoints");
			theApp.sendCommand(accessory.getEndPointDataCommand());
		}
	}

	/**
	 * Start connecting to the sensor.
	 */
	private synchronized void startConnecting(Boolean reconnecting) {

		sensorData = null;

		btnIsm.setVisibility(View.GONE);
		btnCalibrate.setVisibility(View.GONE);
		btnMeasure.setVisibility(View.GONE);

		Log.d("SensorOptions", "startConnecting() disconnect");
		// Any previous connection is closed before the accessory is re-read from the launching
		// intent. Every reconnect therefore targets the same accessory address.
		theApp.disconnect();
		accessory = (AbstractAccessory) this.getIntent().getSerializableExtra(
				EXTRA_ACCESSORY);
		theApp.setSelectedAccessory(accessory);
		this.setDefaultSensorImage();

		Log.i(TAG, "asked me to connect to sensor at " + accessory.getAddress());

		if (!reconnecting) {
			Log.d(TAG, "Reconnect flag == true");
			try {
				Log.d("SensorOptions", "The app connect");
				theApp.connect(accessory.getAddress());
			} catch (final IOException e) {
				Log.e(TAG, "Can't connect. Device out of range?");
				// If the connection fails
				Toast.makeText(this.getApplicationContext(),
						R.string.error_cant_connect, Toast.LENGTH_SHORT).show();

				this.finish();
			}
		} else {
			Log.d(TAG, "Reconnect flag == false");
			// No connect call here. The disconnect message sent after theApp.disconnect() triggers
			// it because of this flag.
			reconnectFlag = true;
		}
	}

	private synchronized void reconnect() {
		Log.e(TAG, "Reconnect launched");
		final String connectionLostMessage = getString(R.string.closed_connection);
		Toast.makeText(this.getApplicationContext(), connectionLostMessage,
				Toast.LENGTH_SHORT).show();
		theApp.showActionBarDisconnected(this);
		startConnecting(true);
	}

	/**
	 * Sets the sensor image to the default image, based upon which accessory
	 * was last connected.
	 */
	private void setDefaultSensorImage() {
		if (accessory != null) {
			setSensorImage(accessory.getSensorImage());
		}

		sensorNameView.setVisibility(View.INVISIBLE);

		serialNumberView.setVisibility(View.INVISIBLE);

		productNumberView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Sets up the image of the currently connected sensor.
	 * 
	 * @param imageFileName
	 *            the filename of the image.
	 */
	private void setSensorImage(final String imageFileName) {
		// The image name is looked up as a drawable in this package at runtime, so it must match a
		// drawable file name.
		final int id = theApp.getResources().getIdentifier(imageFileName,
				"drawable", theApp.getPackageName());

		// Gets Sensor Image
		imgSensor = (ImageView) findViewById(R.id.imageView);
		imgSensor.setImageResource(id);

		// These two images stand for "no sensor yet", so the not-selected layout is shown instead
		// of the sensor details.
		if (imageFileName.equals("ilink")
				|| imageFileName.equals("bluetooth_default")) {
			findViewById(R.id.sensor_selected_layout).setVisibility(View.GONE);
			findViewById(R.id.sensor_not_selected_layout).setVisibility(
					View.VISIBLE);
		} else {
			findViewById(R.id.sensor_selected_layout).setVisibility(
					View.VISIBLE);
			findViewById(R.id.sensor_not_selected_layout).setVisibility(
					View.GONE);
		}
	}

	@Override
	public void onResume() {
		Log.d(TAG, "On Resume");
		intentSensor = null; // clears intentSensor to avoid displaying older
								// info after coupling a new sensor
		super.onResume();

		// Messages reach this activity only while it is resumed. onPause unregisters the same
		// handler.
		theApp.setHandler(handler);

		theApp.clearActionBar(this);

		if (sensorData != null)
			theApp.showActionBarConnected(this);
		// A fresh detection handler per resume, so results from an earlier detection are not
		// reused.
		SensorDetectionHandlerSingleton.createNew(accessory);

		// Pulses only on an empty queue, so a resume does not stack a second command on one still
		// in flight.
		if (theApp.isCommandQueueEmpty()) {
			this.onPulse();
		}

	}

	/**
	 * Removes the handler from the application.
	 */
	@Override
	public void onPause() {
		super.onPause();

		/* Remove the handle */
		theApp.removeHandler(handler);
		// Drops pending pulses so no command is sent while a child activity is in front.
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Disconnects from the accessory.
	 */
	@Override
	public void onDestroy() {

		Log.d("SensorOptions", "onDestroy() disconnect");
		theApp.disconnect();
		super.onDestroy();

	}

	@SuppressWarnings("deprecation")
	private void onConnected() {

		Log.i(TAG, "Connected to sensor.");

		connected = true;
		alreadyOnTimeout = false;

		// Detection state and the accessory flags below are reset on every connect, including
		// reconnects.
		SensorDetectionHandlerSingleton.createNew(accessory);

		// Setup our flags so we know whats needed.
		needsDeviceData = true;
		needsAdapterName = true;

		if (accessory instanceof ILinkAccessory) {
			needsAdapterName = false;
		}

		if (accessory instanceof M100Abstract) {
			isM100Accessory = true;
		}

		onPulse();
	}

	/**
	 * Sends at most one command per pulse, in priority order: endpoints, accessory pulse, device
	 * data, adapter name, then sensor detection or the sensor's own pulse. If the accessory has a
	 * pulse command, the branches after it are never reached.
	 */
	private void onPulse() {
		if (theApp.requiresEndPoints()) {
			Log.i(TAG, "Queueing get endpoint command");
			theApp.sendCommand(accessory.getEndPointDataCommand());
			return;
		} else if (accessory.getPulseCommand() != null) {
			Log.i(TAG, "Queueing accessory pulse command");
			theApp.sendCommand(accessory.getPulseCommand());
		} else if (needsDeviceData) {
			Log.i(TAG, "Queueing adapter get device data command");
			// Each flag is cleared before sending, so device data and name are asked for only once
			// per connection, even if the reply is lost.
			needsDeviceData = false;
			theApp.sendCommand(accessory.getUpdateDataCommand());
		} else if (needsAdapterName) {
			Log.i(TAG, "Queueing adapter get name command");
			needsAdapterName = false;
			theApp.sendCommand(accessory.getGetNameCommand());
		} else {
			if (sensorData == null) {
				Log.i(TAG, "Queueing sensor detection commands");
				startSensorDetection();
			} else {
				Log.i(TAG, "Queueing sensor pulse command");
				theApp.sendCommand(sensorData.getPulseCommand());
			}
		}
	}

	private void enableControls() {
		btnIsm.setVisibility(View.VISIBLE);
		btnCalibrate.setVisibility(View.VISIBLE);
		btnMeasure.setVisibility(View.VISIBLE);
	}

	/**
	 * Called when we receive any response back from the iSENSE adapter.
	 * 
	 * @param response
	 *            The response from the adapter to the request.
	 */
	private void onResponse(Command response) {
		if (response.isAccessoryCommand()) {
			accessory.onResponse(response, this.theApp
					.getApplicationContext());
		}

		if (accessory.endPointDataAcquired() && theApp.requiresEndPoints()) {
			Log.d("SensorOptions", "Update EndPoints Data");
			theApp.updateEndPointsData(accessory.getEndPointsData());

			if (this.accessory instanceof M100Abstract) {
				((M100Abstract) accessory).startLockRetrieval();
			}

		}

		// The whole sensor block is skipped while endpoints are required. Only the pulse
		// rescheduling below still runs.
		if (!theApp.requiresEndPoints()) {
			try {

				if (sensorData != null) {
					Log.d("SENSOR OPTIONS", "SENSOR DATA NOT NULL");

					if (response instanceof C100) {
						Log.d("SensorOptions",
								"Page: " + ((C100) response).getPage());

					}

					// C100 page response
					if (response instanceof C100
							&& sensorData.getPulseCommand() instanceof C100
							&& ((C100) response).getPage() == 0) {

						// Only page 0 of a C100 reply, paired with a C100 pulse, identifies the
						// sensor. Other pages fall through without effect.
						final SensorData sd;

						sd = SensorData.sensorDataFromC100((C100) response);
						if (sd != null) {

							assignSensorData(sd);
						} else {
							Log.e(TAG,
									"Communication error when detecting sensor 1.");
							reconnect();
						}
					}

					// C101 page list response
					else if (response instanceof C101
							&& sensorData.getPulseCommand() instanceof C101
							&& ((C101) response).getPageData(0) != null
							&& ((C101) response).getPageData(2) != null) {
						// Page data 0 and 2 must both be present before a C101 reply is parsed.
						final SensorData sd;

						sd = SensorData
								.sensorDataFromC101((C101) response);

						if (sd != null) {
							assignSensorData(sd);
						} else {
							Log.e(TAG,
									"Communication error when detecting sensor 1.");
							reconnect();
						}

					}

					// C200 response
					else if (response instanceof C200
							&& sensorData.getPulseCommand() instanceof C200) {
						final SensorData sd;

						sd = SensorData
								.sensorDataFromC200((C200) response);

						// Unlike C100 and C101, an unparsable C200 reply does not reconnect. The
						// next pulse simply tries again.
						if (sd != null) {
							assignSensorData(sd);
						}

					} else if (
							(response instanceof C200FailComstat && sensorData
									.getPulseCommand() instanceof C200)
							||
							(response instanceof C100FailComstat && sensorData
									.getPulseCommand() instanceof C100)
							||
							(response instanceof C101FailComstat && sensorData
									.getPulseCommand() instanceof C101))
					{
						// A failure reply counts only if it matches the kind of pulse the current
						// sensor uses.
						Log.e(TAG,
								"Communication error when detecting sensor 3.");
						reconnect();
					}

				} else {

					Log.d("SENSOR OPTIONS", "SENSOR DATA NULL");

					SensorDetectionHandler detectionHandler;
					try {
						detectionHandler = SensorDetectionHandlerSingleton
								.getInstance();
					} catch (IOException e) {
						e.printStackTrace();
						return;
					}

					if (detectionHandler.onCMDResponse(response)) {
						Intent i = new Intent(SensorOptions.this,
								SensorSelection.class);
						// The early return skips the pulse rescheduling below. Pulsing resumes in
						// onResume after the selection screen closes.
						this.startActivityForResult(i, requestCode);
						// Since the sensor must be selected we skip the periodic
						// pulse until we get a message back telling us the
						// selection
						// from the sensor selection menu.
						return;
					} else {
						Log.d("SensorOptions", "onCMDResponse == false");
					}

				}

			} catch (final ClassCastException ex) {
				// Either error drops the connection and starts over.
				Log.e(TAG, "Received a lost response from a child activity.", ex);
				reconnect();

			} catch (final Page.PageException ex) {
				Log.e(TAG, "Communication error when detecting sensor.", ex);
				reconnect();
			}
		}

		// intentSensor is null unless a menu button was tapped. Without it the pulse keeps
		// running, with a wait of 1500 ms once a sensor is known and 200 ms while still detecting.
		if (intentSensor == null) {
			final Message msg = handler.obtainMessage(MESSAGE_PERIODIC_PULSE);
			// Clears every pending message first, so only one pulse is ever scheduled.
			handler.removeCallbacksAndMessages(null);

			if (sensorData != null) {
				handler.sendMessageDelayed(msg, DELAY_PERIODIC_PULSE_MS);
			} else {
				Log.d("SensorOptions", "Using quick periodic pulse");
				handler.sendMessageDelayed(msg,
						DELAY_PERIODIC_PULSE_MS_QUICK);
			}
		} else if (sensorData != null) {
			// The Sensor activity takes the spec, serial and article number of the sensor
			// currently assigned.
			intentSensor.putExtra("sensorSpec",
					sensorData.getSensorSpecification());
			intentSensor.putExtra("serialNumber", sensorSerialNumber);
			intentSensor.putExtra("articleNumber", articleNumber);
			intentSensor.putExtra("abstractAccessory", accessory);

			// Advance to the sensor activity
			startActivityForResult(intentSensor, requestCode);
		}

	}

	/**
	 * Call back received from SensorSelection, Requires result code. The
	 * "result" extra of the Intent gives the index of the selected sensor.
	 * 
	 * @param reqCode
	 *            requestCode from intent
	 * @param resultCode
	 *            resultCode set in SensorSelection
	 * @param data
	 *            Intent data
	 */
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {

		Log.d(TAG, "ACTIVITY RESULT");
		
		if (data != null) {
			// The index defaults to 0 if the "result" extra is missing.
			int item = data.getIntExtra("result", 0);

			List<SensorData> detectedSensors;
	
			try {
				detectedSensors = SensorDetectionHandlerSingleton.getInstance().getSensorsInformation();
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			
			// An index past the detected list starts detection over instead of throwing.
			if ( detectedSensors.size() > item)
			{
				assignSensorData(detectedSensors.get(item));
			}
			else
			{
				redetectSensors();
			}
		}
		
		// These checks run even after the data branch above, so one result can both assign a
		// sensor and trigger redetection.
		if (reqCode == requestCode && resultCode == RETURN_ACTIVITY_REDETECT_CODE)
		{
			redetectSensors();
		}

		if (reqCode == requestCode && resultCode == RETURN_ACTIVITY_SENSOR_DISCONNECTED_CODE)
		{

			sensorData = null;
			setDefaultSensorImage();
		}
		
		if (reqCode == requestCode && resultCode == RETURN_ACTIVITY_TIMEOUT_CODE)
		{
			//Some sensor issue here.. Redo the default pulsing.
			onTimeout();
		}
	}

	/**
	 * A null sensor is ignored and leaves the current state unchanged.
	 */
	private synchronized void assignSensorData(final SensorData sd) {
		if (sd != null) {
			// check, if sensor is M400
			if (sd.getSensorSpecification().getSensorClass() == ODO.class)
				theApp.setSensorAlertStyle(ISenseApplication.SensorAlertStyle.M400);
			else
				theApp.setSensorAlertStyle(ISenseApplication.SensorAlertStyle.ONE_WIRE);

			theApp.showActionBarConnected(this);
			selectedSensorName = sd.getSensorDescription();
			sensorSerialNumber = sd.getSerialNumber();
			articleNumber = sd.getArticleNumber();
			sensorNameView.setText(selectedSensorName);
			// For example, serial 1234 shows as "S/N: 1234".
			serialNumberView.setText("S/N: "
					+ String.valueOf(sensorSerialNumber));
			productNumberView.setText("P/N: " + String.valueOf(articleNumber));

			sensorNameView.setVisibility(View.VISIBLE);
			serialNumberView.setVisibility(View.VISIBLE);
			productNumberView.setVisibility(View.VISIBLE);

			// Keep the data of the selected sensor
			sensorData = sd;

			// The ilink specification marks a sensor with an unknown template. It is shown with
			// its template id, but the control buttons stay hidden.
			if (sd.getSensorSpecification() == SensorSpecification.ilink) {
				final String unknownSensorMessage = getString(R.string.message_unknown_sensor)
						+ sd.getTemplateId()
						+ ".";
				final String toastMessage = unknownSensorMessage
						+ " "
						+ getString(R.string.message_back);
				// tell the user that the sensor is unknown
				Toast.makeText(this.getApplicationContext(), toastMessage,
						Toast.LENGTH_SHORT).show();
			} else {
				// Allow for use of sensor
				enableControls();
			}

			Log.i(TAG, "Setting sensor image "
					+ sd.getSensorSpecification().getSensorImage());
			this.setSensorImage(sd.getSensorSpecification()
					.getSensorImage());

			Intent intent = this.getIntent();
			if (intent.getBooleanExtra(EXTRA_JUMP_TO_ISM, false)) {
				intent = this.getIntent();
				intent.removeExtra(EXTRA_JUMP_TO_ISM);

				intentSensor = new Intent(this, Sensor.class);

				intentSensor.putExtra("tab", 0);
				intentSensor.putExtra("abstractAccessory", accessory);
				// The spec comes from the launching intent, not from sd.
				intentSensor.putExtra("sensorSpec", intent.getSerializableExtra("sensorSpec"));
				intentSensor.putExtra("serialNumber", sensorSerialNumber);
				intentSensor.putExtra("articleNumber", articleNumber);

				startActivityForResult(intentSensor, requestCode);
			}


		}
	}

	/**
	 * Retries once with a quick pulse; reconnects on a repeated timeout.
	 */
	public void onTimeout() {

		//This is to try once again before aborting connection.
		if (alreadyOnTimeout)
		{
			Log.d("SensorOptions", "onTimeout");
			reconnect();
		}

		// Checked again after the reconnect branch. Since the flag is still true, the first
		// timeout only arms it and retries quickly, while a second one before onConnected
		// reconnects.
		if (!alreadyOnTimeout)
		{
			alreadyOnTimeout = true;
			final Message msg = handler.obtainMessage(MESSAGE_PERIODIC_PULSE);
			handler.removeCallbacksAndMessages(null);

			Log.d("SensorOptions", "Using quick periodic pulse");
			handler.sendMessageDelayed(msg,
					DELAY_PERIODIC_PULSE_MS_QUICK);
		}
	}
}
