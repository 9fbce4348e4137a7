/*
 * Lists nearby Bluetooth accessories and, on request, checks each one in turn to show a health
 * icon on its row. After a chain of logo animations reveals the list, each scan clears the list
 * and runs classic discovery together with a timed LE scan. Each found device is added once per
 * address, and only if its device tag is eligible. In the CHECKING state, the end of discovery
 * starts a loop driven by handler messages from the application object: connect to the current
 * row, request a fixed set of pages, turn the reply into an icon, disconnect and advance
 * iCurrentAccessory. Tapping a row while no check runs stores its name and identifier in the
 * application and opens SensorOptions.
 */
package com.bravotra.iOne.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravotra.iOne.ISenseApplication;
import com.bravotra.iOne.R;
import com.bravotra.iOne.accessories.AbstractAccessory;
import com.bravotra.iOne.accessories.AccessorySpecification;
import com.bravotra.iOne.protocol.Command;
import com.bravotra.iOne.protocol.Page;
import com.bravotra.iOne.protocol.Page0;
import com.bravotra.iOne.protocol.PhPage16;
import com.bravotra.iOne.protocol.commands.C101;
import com.bravotra.iOne.protocol.readings.Reading;
import com.bravotra.iOne.sensors.O2;
import com.bravotra.iOne.sensors.Ph;
import com.bravotra.iOne.sensors.SensorSpecification;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.util.ArrayList;

public class ISense extends ListActivity implements Animation.AnimationListener {
	private static final String TAG = "ISense";
	private static final int REQUEST_ENABLE_BLUETOOTH = 1;
	private static final int MESSAGE_POPUP_INDICATOR_CYCLE = 8;
	/**
	 * Delay between blink toggles, so the popup text spends one second visible and one second
	 * hidden.
	 */
	private static final int DELAY_POPUP_CYCLE_MS = 1000;

	private volatile boolean leaving = false;
	/**
	 * True unless a classic discovery has reported started and not yet finished, so only a
	 * finished broadcast that follows a start is acted on.
	 */
	private boolean discoveryFinished = true;

	private Animation animationScaleIn, animationScaleOut, animationFadeOut;
	/**
	 * Whether an LE scan is running; cleared by the timed stop, by scanLeDevice(false) and by the
	 * check menu item.
	 */
	private boolean mScanning;
	/**
	 * LE scan length in milliseconds before the posted runnable stops it.
	 */
	private static final long SCAN_PERIOD = 3000;

	/**
	 * Index of the accessory being checked; subtracting the first visible position turns it into a
	 * child index of the list view.
	 */
	private int iCurrentAccessory;
	private AccessoryListAdapter accessoriesListAdapter;
	private TextView tvPopupMessage;
	/**
	 * True while the blink cycle runs; clearing it makes the next queued cycle message hide the
	 * popup and stop rescheduling.
	 */
	private boolean cyclingPopup;

	private ISenseApplication theApp;

	/**
	 * Set by onStart and the menu; decides whether the end of discovery starts a check and whether
	 * replies are processed.
	 */
	private volatile State state;

	/**
	 * True from the start of a check until every accessory has been visited; row taps are refused
	 * meanwhile.
	 */
	private boolean busy;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		android.util.Log.d("iSENSE", "ONCREATE");
		setContentView(R.layout.isense);
		theApp = (ISenseApplication) getApplication();
		theApp.showCustomActionBar(this);
		theApp.overrideFonts(getWindow().getDecorView());
		getActionBar().getCustomView().setVisibility(View.GONE);

		// Without an adapter the activity quits before the list and animations are set up.
		if (theApp.getBtAdapter() == null) {
			notifyNoBluetoothAndQuit();
			return;
		}

		accessoriesListAdapter = new AccessoryListAdapter(this);
		setListAdapter(accessoriesListAdapter);

		animationScaleIn = AnimationUtils.loadAnimation(this, R.anim.scalein);
		animationScaleIn.setAnimationListener(this);
		animationScaleOut = AnimationUtils
				.loadAnimation(this, R.anim.scaleout);
		animationScaleOut.setAnimationListener(this);
		animationFadeOut = AnimationUtils.loadAnimation(this, R.anim.fadeout);
		animationFadeOut.setAnimationListener(this);

		// The bottom bar and list stay hidden until the animation chain reveals them in
		// animateScaleOut and finishView.
		findViewById(R.id.bottom_bar).setVisibility(View.GONE);
		findViewById(android.R.id.list).setVisibility(View.INVISIBLE);

		tvPopupMessage = (TextView) findViewById(R.id.popup_message);

		// Starts the chain continued in onAnimationEnd: scale in, scale out, fade out, then
		// finishView.
		animateScaleIn();
	}

	private void animateScaleIn() {
		// Reset and clearAnimation let the same loaded animation run again from its beginning.
		animationScaleIn.reset();
		RelativeLayout logo = (RelativeLayout) findViewById(R.id.logo);
		logo.clearAnimation();
		logo.startAnimation(animationScaleIn);
	}

	@SuppressWarnings("deprecation")
	private void animateScaleOut() {
		View bottomBar = findViewById(R.id.bottom_bar);
		bottomBar.setVisibility(View.VISIBLE);
		Rect logoFrame = new Rect();
		findViewById(R.id.logo).getGlobalVisibleRect(logoFrame);
		int location[] = new int[2];
		findViewById(R.id.logo).getLocationOnScreen(location);
		// The bar starts at the logo's screen top minus its visible height and slides to its
		// laid-out place over one second; with the logo top at 400 px and 300 px visible, it
		// starts 100 px higher.
		TranslateAnimation translateAnim = new TranslateAnimation(0, 0,
				-location[1] + logoFrame.height(), 0);

		translateAnim.setDuration(1000);
		translateAnim.reset();
		bottomBar.clearAnimation();
		bottomBar.startAnimation(translateAnim);

		animationScaleOut.reset();
		RelativeLayout logo = (RelativeLayout) findViewById(R.id.logo);
		logo.clearAnimation();
		logo.startAnimation(animationScaleOut);
	}

	private void animateFadeOut() {
		// Hides the logo itself and fades its background; the end of this fade calls finishView.
		findViewById(R.id.logo).setVisibility(View.GONE);
		animationFadeOut.reset();
		RelativeLayout logoBackground = (RelativeLayout) findViewById(R.id.logo_background);
		logoBackground.clearAnimation();
		logoBackground.startAnimation(animationFadeOut);
	}

	private void finishView() {
		// Last step of the intro: shows the action bar view and the list, removes the logo
		// background and makes the bottom bar open About.
		getActionBar().getCustomView().setVisibility(View.VISIBLE);
		findViewById(R.id.logo_background).setVisibility(View.GONE);
		findViewById(android.R.id.list).setVisibility(View.VISIBLE);
		findViewById(R.id.bottom_bar).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intentAbout = new Intent(ISense.this, About.class);
    			startActivity(intentAbout);				
			}
		});

	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// All three animations share this listener, so identity comparison picks the next step.
		if (animation == animationScaleIn) {
			animateScaleOut();
		} else if (animation == animationScaleOut) {
			animateFadeOut();
		} else if (animation == animationFadeOut) {
			finishView();
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	public void setPopupText(String message) {
		tvPopupMessage.setText(message);

		// The text changes on every call, but only the first call of a cycle shows the popup and
		// queues the first blink message; later calls reuse the running cycle.
		if (!cyclingPopup) {
			cyclingPopup = true;

			tvPopupMessage.setVisibility(View.VISIBLE);
			Message msg = handler.obtainMessage(MESSAGE_POPUP_INDICATOR_CYCLE);
			handler.sendMessageDelayed(msg, DELAY_POPUP_CYCLE_MS);
		}
	}

	public void disablePopupText() {
		// Stops the cycle by flag only; a message already queued finds the flag cleared and hides
		// the popup again.
		cyclingPopup = false;
		tvPopupMessage.setVisibility(View.INVISIBLE);
	}

	public void onPopupCycle() {
		// While the flag is set, this reschedules itself each second and toggles visibility, so
		// the text blinks; otherwise the chain ends here.
		if (cyclingPopup) {
			Message msg = handler.obtainMessage(MESSAGE_POPUP_INDICATOR_CYCLE);
			handler.sendMessageDelayed(msg, DELAY_POPUP_CYCLE_MS);

			int newVis = (tvPopupMessage.getVisibility() == View.VISIBLE ? View.INVISIBLE
					: View.VISIBLE);
			tvPopupMessage.setVisibility(newVis);
		} else {
			disablePopupText();
		}
	}
	
	// Need Bluetooth Permissions for devices (6.0) and beyond
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onStart() {
		Log.i(TAG, "onStart()");

		int REQUEST_PERMISSIONS = 2;
		
		// On Android 6.0 and later, the three permissions are requested together when any one is
		// missing; the request is asynchronous, and scanning below starts regardless of the
		// answer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			if (this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
					this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				System.out.println("Permission Granted");
			} else {
				System.out.println("Permission Not Granted. Requesting.");
				String[] permissionsRequested = new String[3];
				permissionsRequested[0] = Manifest.permission.ACCESS_COARSE_LOCATION;
				permissionsRequested[1] = Manifest.permission.READ_EXTERNAL_STORAGE;
				permissionsRequested[2] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
				this.requestPermissions(permissionsRequested, REQUEST_PERMISSIONS);
			}

		}


		super.onStart();

		// Each start returns to SCANNING, so a check never resumes when the activity comes back to
		// the foreground.
		state = State.SCANNING;
		ensureBluetoothIsOnAndScan();
	}

	@Override
	public void onResume() {
		super.onResume();
		leaving = false;
		busy = false;
		// Registers the handler with the application so its messages reach this activity; onPause
		// removes it again.
		theApp.setHandler(handler);
		// Reset because onPause dropped any queued blink message, which lets the next setPopupText
		// restart the cycle.
		cyclingPopup = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		theApp.removeHandler(handler);
		// Removes every pending message and runnable, including blink messages and the posted LE
		// scan stop.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onStop() {
		super.onStop();
		// onPause dropped the pending scan stop; onStart scans again.
		if (mScanning)
			scanLeDevice(false);
	}

	private void enableBluetooth() {
		Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		// The user's answer comes back through onActivityResult with REQUEST_ENABLE_BLUETOOTH.
		startActivityForResult(enableBtIntent, REQUEST_ENABLE_BLUETOOTH);
	}

	private void ensureBluetoothIsOnAndScan() {
		// Either scans at once, or asks the user to turn Bluetooth on and scans from
		// onActivityResult.
		if (!theApp.getBtAdapter().isEnabled()) {
			enableBluetooth();
		} else {
			onBluetoothEnabled();
		}
	}

	private void onBluetoothEnabled() {
		// Listen to discovery message intents, dropping the registration of an earlier scan first
		try {
			unregisterReceiver(broadcastReceiver);
		} catch (IllegalArgumentException e) {
			// Not registered yet
		}
		// One receiver is registered under three filters; a single unregisterReceiver call removes
		// all of them.
		registerReceiver(broadcastReceiver, new IntentFilter(
				BluetoothDevice.ACTION_FOUND));
		registerReceiver(broadcastReceiver, new IntentFilter(
				BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		registerReceiver(broadcastReceiver, new IntentFilter(
				BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

		// Each scan starts from an empty list, which classic discovery and the LE scan then
		// refill.
		accessoriesListAdapter.clear();
		// Start Bluetooth discovery

		theApp.getBtAdapter().cancelDiscovery();
		theApp.getBtAdapter().stopLeScan(mLeScanCallback);
		
		android.util.Log.d(TAG, "onBluetoothEnabled disconnect");
		
		// Any connection left from a check or a row tap is dropped before scanning.
		theApp.disconnect();
		Log.i("iOne", "Starting bluetooth discovery");
		// Classic discovery and a timed LE scan run together and feed the same adapter.
		theApp.getBtAdapter().startDiscovery();
		scanLeDevice(true);

	}

	@Override
	public void onDestroy() {
		try {
			unregisterReceiver(broadcastReceiver);
		} catch (IllegalArgumentException e) {
			// The receiver was never registered (Bluetooth missing or not enabled)
		}
		super.onDestroy();
	}

	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(BluetoothDevice.ACTION_FOUND)) {
				BluetoothDevice btDevice = (BluetoothDevice) intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				Log.i("iSense Default Receiver", "Seen " + btDevice.getName()
						+ "@" + btDevice.getAddress());

				String address = btDevice.getAddress();
				String name = btDevice.getName();

				accessoriesListAdapter.add(AbstractAccessory
						.instantiateAccessory(name, btDevice.getType(),
								address, "", (state == State.SCANNING)));

			} else if (intent.getAction().equals(
					BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
				// Arms the finished branch below for this discovery run.
				discoveryFinished = false;

				theApp.showActionBarScanning(ISense.this);
			} else if (intent.getAction().equals(
					BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
				// Acting once per start also ignores a finished broadcast caused by
				// cancelDiscovery in onBluetoothEnabled, because the check menu item sets the flag
				// to true beforehand.
				if (!discoveryFinished) {
					discoveryFinished = true;
					// In CHECKING, the listed accessories are now checked one by one; in SCANNING,
					// only the scanning indicator is cleared.
					switch (state) {
					case CHECKING:
						theApp.showActionBarResolving(ISense.this);
						startResolvingAccessories();
						break;

					case SCANNING:
						theApp.clearActionBar(ISense.this);
						break;
					}
				}

			}
		}
	};

	private void notifyNoBluetoothAndQuit() {
		Toast.makeText(this, R.string.error_no_bluetooth, Toast.LENGTH_LONG)
				.show();
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_ENABLE_BLUETOOTH) {
			// Refusing to enable Bluetooth closes the activity.
			if (resultCode == Activity.RESULT_OK) {
				onBluetoothEnabled();
			} else {
				notifyNoBluetoothAndQuit();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.scan, menu);
		// This also runs after each invalidateOptionsMenu call from scanLeDevice, and the check
		// item is hidden every time.
		menu.findItem(R.id.menu_check).setVisible(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_search:
			// Restarts a plain scan and stops any blinking popup.
			state = State.SCANNING;
			disablePopupText();
			ensureBluetoothIsOnAndScan();
			return true;

		case R.id.menu_check:
			// Starts a fresh scan in CHECKING state; the discovery flag and LE scan are reset
			// first, so only the new discovery's finished broadcast starts the check.
			state = State.CHECKING;
			setPopupText(getResources().getString(R.string.discovery_message));
			discoveryFinished = true;
			if (mScanning)
			  theApp.getBtAdapter().stopLeScan( mLeScanCallback );
			mScanning = false;
			ensureBluetoothIsOnAndScan();
			return true;

		case R.id.menu_readings:
			Intent intentReadings = new Intent(this, History.class);
			startActivity(intentReadings);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onListItemClick(ListView list, View view, int position, long id) {
		// Taps are refused while a check is connecting to accessories one by one.
		if (busy) {
			Toast.makeText(this, R.string.wait_check, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		leaving = true;
		android.util.Log.d(TAG, "onListItemClick() disconnect");
		// Any open connection is dropped even when the tapped row turns out not to be connectable.
		theApp.disconnect();

		view.setSelected(true);

		AbstractAccessory accessory = (AbstractAccessory) accessoriesListAdapter
				.getItem(position);

		if (!accessory.isConnectable()) {
			Toast.makeText(this, R.string.not_connectable, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		theApp.setSelectedAccessoryName(accessory.getName());

		// The identifier prefers a non-empty serial number, as in "SN 1234", and otherwise uses
		// the address with a "MAC " prefix.
		if (accessory.getSerialNumber() != null
				&& accessory.getSerialNumber().length() > 0) {
			theApp.setSelectedAccessoryIdentifier("SN "
					+ accessory.getSerialNumber());
		} else {
			theApp.setSelectedAccessoryIdentifier("MAC "
					+ accessory.getAddress());
		}
		Intent intentConnect = new Intent(this, SensorOptions.class);
		intentConnect.putExtra("abstractAccessory", accessory);
		// A sensor specification stored by a completed check is passed on together with jump2ism
		// and tab 0.
		if (accessory.getSensorSpecification() != null) {
			intentConnect.putExtra("sensorSpec",
					accessory.getSensorSpecification());
			intentConnect.putExtra("jump2ism", true);
			intentConnect.putExtra("tab", 0);
		}
		startActivity(intentConnect);

	}

	/**
	 * Holds found accessories in the order they were added; each getView call inflates a fresh
	 * row.
	 */
	private class AccessoryListAdapter extends BaseAdapter {
		private ArrayList<AbstractAccessory> accessories;
		private Context context;

		public AccessoryListAdapter(Context context) {
			super();
			this.context = context;
			accessories = new ArrayList<AbstractAccessory>();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater layoutInflator = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = layoutInflator.inflate(R.layout.list_item_sensor,
					parent, false);
			TextView textType = (TextView) view.findViewById(R.id.type);
			TextView textName = (TextView) view.findViewById(R.id.name);
			TextView textExtra = (TextView) view
					.findViewById(R.id.extra);
			String desc = accessories.get(position).getType();
			// Show the serial number if known, otherwise the MAC address
			if (accessories.get(position).getSerialNumber() != null
					&& accessories.get(position).getSerialNumber().length() > 0) {
				textExtra
						.setText("SN: " + accessories.get(position).getSerialNumber());
			} else {
				textExtra
						.setText("MAC: " + accessories.get(position).getAddress());

			}
			// A name saved in private preferences under "abstractAccessory" plus the address
			// replaces the device name.
			String savedName = getSharedPreferences("com.bravotra.iOne", MODE_PRIVATE)
				.getString("abstractAccessory" + accessories.get(position).getAddress(), null);
			if (savedName != null) {
				textName.setText(savedName);
			} else {
				textName.setText(accessories.get(position).getName());
			}
			android.util.Log.d(TAG, "View name for the adapter has been set to: "+ textName.getText());
			android.util.Log.d(TAG, "Shared accessory name: "+ savedName);
			textType.setText(desc);
			theApp.overrideFonts(view);
			return view;
		}

		/**
		 * Both the classic receiver and the LE callback add here; ineligible device tags are
		 * dropped, and an address already listed keeps its first entry, so a device seen by both
		 * scans appears once.
		 */
		public synchronized void add(AbstractAccessory accessory) {
			if (!AccessorySpecification
					.accessoryIsEligibleByDeviceTag(accessory.getDeviceTag())) {
				android.util.Log.d(TAG, "Device not eligible by device tag: " + accessory.getDeviceTag());
				return;
			}
			for (AbstractAccessory existing : accessories) {
				if (existing.getAddress().equals(accessory.getAddress())) {
					return;
				}
			}
			accessories.add(accessory);
			notifyDataSetChanged();
		}

		public synchronized void clear() {
			accessories.clear();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return accessories.size();
		}

		@Override
		public Object getItem(int position) {
			return accessories.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they do not survive clear.
			return position;
		}
	}

	/**
	 * Maps each check outcome to the drawable shown in the row's icon view.
	 */
	private enum AccessoryHealth {
		GOOD(R.drawable.icon_good), WARN(R.drawable.icon_medium), BAD(
				R.drawable.icon_bad), UNKNOWN(R.drawable.icon_unknown);
		private int icon;

		private AccessoryHealth(int icon) {
			this.icon = icon;
		}

		public int getIcon() {
			return this.icon;
		}
	}

	/**
	 * Dims every row to 0.4 alpha, then visits accessories from index 0; busy stays set until
	 * resolveCurrentAccessory runs past the end.
	 */
	private void startResolvingAccessories() {
		iCurrentAccessory = 0;
		while (iCurrentAccessory < accessoriesListAdapter.getCount()) {
			setAccessoryElementAlpha(0.4f);
			iCurrentAccessory++;
		}
		iCurrentAccessory = 0;
		busy = true;
		resolveCurrentAccessory();

		return;
	}

	private void resolveNextAccessory() {
		// Restores the finished row's alpha before moving on.
		setAccessoryElementAlpha(1f);
		iCurrentAccessory++;

		resolveCurrentAccessory();
		return;
	}

	/**
	 * Skips rows with ineligible device tags, restoring their alpha, and connects to the first
	 * eligible one; past the end it hides the popup, clears the action bar and clears busy.
	 */
	private void resolveCurrentAccessory() {
		AbstractAccessory accessory = null;
		while (iCurrentAccessory < accessoriesListAdapter.getCount()) {
			accessory = (AbstractAccessory) accessoriesListAdapter.getItem(iCurrentAccessory);
			if (AccessorySpecification.accessoryIsEligibleByDeviceTag(accessory.getDeviceTag())) {
				break;
			} else {
				setAccessoryElementAlpha(1f);
				iCurrentAccessory++;
			}
		}
		if (iCurrentAccessory < accessoriesListAdapter.getCount()) {
			// Shows a one-based count; index 0 of 3 rows reads as the check message followed by
			// 1/3.
			setPopupText(getResources().getString(R.string.check_message) + " " 
					+ (iCurrentAccessory + 1) + "/" + accessoriesListAdapter.getCount());
			connect(accessory);
		} else {
			disablePopupText();
			theApp.clearActionBar(ISense.this);
			busy = false;
		}
	}

	private void connect(AbstractAccessory accessory) {
		// An IOException is logged and not rethrown, so the loop does not advance from here.
		try {
			Log.i(TAG, "Connecting to " + accessoriesListAdapter.getItem(iCurrentAccessory));
	        theApp.connect(accessory.getAddress());
	        Log.i(TAG, "Connected to " + accessoriesListAdapter.getItem(iCurrentAccessory));
		} catch (IOException e) {
			Log.e(TAG, "Can't connect to " + accessory.getAddress());
		}
	}

	/**
	 * Child views exist only for the visible rows, counted from the first visible one. getChildAt
	 * returns null for a row scrolled out of view; the resulting exception is ignored so a missing
	 * row only skips the alpha change.
	 */
	private void setAccessoryElementAlpha(float alpha) {
		try {
			getListView().getChildAt(iCurrentAccessory - getListView().getFirstVisiblePosition()).findViewById(R.id.name)
					.setAlpha(alpha);
			getListView().getChildAt(iCurrentAccessory - getListView().getFirstVisiblePosition()).findViewById(R.id.type)
					.setAlpha(alpha);
			getListView().getChildAt(iCurrentAccessory - getListView().getFirstVisiblePosition()).findViewById(R.id.extra)
					.setAlpha(alpha);
		} catch (NullPointerException npe) {

		}
	}


	/**
	 * Also called again on the first timeout or error, which resends the same page request.
	 */
	private void onConnected() {
		Log.i(TAG, "Connected");

		if (accessoriesListAdapter.getCount() == 0) {
			Log.e(TAG, "onConnected() but the list is empty!");
			return;
		}
		// A row scrolled out of view has no child view and gets no icon.
		View row = getListView().getChildAt(iCurrentAccessory - getListView().getFirstVisiblePosition());
		if (row != null)
			((ImageView) row.findViewById(R.id.icon)).setImageResource(R.drawable.icon_unknown);

		// Requests page indices 0, 1, 3, 4, 13 and 16, the same indices onResponse reads back.
		C101 plc = new C101(new int[] { 0, 1, 3, 4, 13, 16 });
		theApp.sendCommand(plc);
	}

	private void moveOntoNextSensor() {
		Log.d(TAG, "MOVE ONTO NEXT SENSOR");
		// Closing the current connection before advancing means only one accessory is connected at
		// a time.
		theApp.disconnect();
		resolveNextAccessory();
	}


	private void onResponse(Command command) {
		// Replies that arrive outside a check are ignored.
		if (state != State.CHECKING) {
			return;
		}

		// The row may be scrolled out of view, so the icon view may be missing while the accessory
		// is still read from the adapter.
		View row = getListView().getChildAt(iCurrentAccessory - getListView().getFirstVisiblePosition());
		ImageView imageIcon = row == null ? null : (ImageView) row.findViewById(R.id.icon);

		AbstractAccessory accessory = (AbstractAccessory) accessoriesListAdapter.getItem(iCurrentAccessory);

		AccessoryHealth health = AccessoryHealth.GOOD;
		try {
			// Page 0 selects the sensor specification from its template id and article number; the
			// specification's sensor class picks the branch below.
			Page0 page0 = new Page0(((C101) command).getPageData(0));
			SensorSpecification ss = SensorSpecification.byTemplateAndArticle(
					page0.getTemplateId(), page0.getArticleNumber());

			if  (ss.getSensorClass() == Ph.class) {
				Log.i(TAG, "Sensor at position " + iCurrentAccessory + " checks pH.");
				accessory.setSensorSpecification(ss);

				Ph.Page1 page1 = new Ph.Page1(((C101) command).getPageData(1));
				Ph.Page3 page3 = new Ph.Page3(((C101) command).getPageData(3));
				Ph.Page4 page4 = new Ph.Page4(((C101) command).getPageData(4));
				Ph.Page13 page13 = new Ph.Page13(((C101) command).getPageData(13));
				PhPage16 page16 = new Ph.Page16(((C101) command).getPageData(16));

				float temperature = page16.getTemperature();
				float rGlass = page16.getRGlass();
				float rRef = page16.getRRef();

				float temperatureDependendOne = (float) Math.pow(10f, (temperature - 25f) / 35f);

				rGlass *= temperatureDependendOne;
				rRef *= temperatureDependendOne;

				float factoryRGlass = page4.getGlassR();
				float factoryRRef = page4.getRefR();

				int dliMax = page1.getDliMax();
				int ttmMax = page1.getTtmMax();
				int actMax = page1.getActMax();

				int dliLifetime = page13.getDliLifetime();
				int ttm = page13.getTtm();
				int act = page13.getAct();

				float slope = Ph.calculateSlope(page3, page4);
				float pH = Ph.calculatepH(page3, page4);
				float pHIso = page4.getpHIso();

				Reading.ErrorStatus status = Reading.ErrorStatus.NORMAL;

				switch (status) {
				case NORMAL:
					health = AccessoryHealth.GOOD;
					break;
				case WARNING:
					health = AccessoryHealth.WARN;
					break;
				case ERROR:
					health = AccessoryHealth.BAD;
					break;
				}
				// Only a recognised sensor class marks the accessory connectable; other classes
				// and parse errors leave that flag unchanged.
				accessory.setConnectable(true);
			} else if (ss.getSensorClass() == O2.class) {
				Log.i(TAG, "Sensor at position " + iCurrentAccessory + " checks O2.");
				accessory.setSensorSpecification(ss);

				O2.Page1 page1 = new O2.Page1(((C101) command).getPageData(1));
				O2.Page3 page3 = new O2.Page3(((C101) command).getPageData(3));
				O2.Page4 page4 = new O2.Page4(((C101) command).getPageData(4));
				O2.Page13 page13 = new O2.Page13(((C101) command).getPageData(13));
				O2.Page16 page16 = new O2.Page16(((C101) command).getPageData(16));

				int dliMax = page1.getDliMax();
				int ttmMax = page1.getTtmMax();
				int actMax = page1.getActMax();

				int dliLifetime = page13.getDliLifetime();
				int ttm = page13.getTtm();
				int act = page13.getAct();

				float slope = page3.getSlope();
				// The page value is divided by 1000, so 2500 becomes 2.5.
				float zeroCurrent = page3.getI0() / 1000f;

				// Status starts from the negated slope and the zero current, both checked against
				// the model number; each compose merges in the next result, and the three counters
				// are added only when hasIsm is true.
				Reading.ErrorStatus status = O2.getAirCurrentStatus(-slope, page0.getModelNumber());
				status = status.compose(O2.getZeroCurrentStatus(zeroCurrent, page0.getModelNumber()));
				if (ss.hasIsm()) {
					status = status.compose(O2.getIsmStatus(dliLifetime,dliMax));
					status = status.compose(O2.getIsmStatus(ttm,ttmMax));
					status = status.compose(O2.getIsmStatus(act,actMax));
				}
				switch (status) {
				case NORMAL:
					health = AccessoryHealth.GOOD;
					break;
				case WARNING:
					health = AccessoryHealth.WARN;
					break;
				case ERROR:
					health = AccessoryHealth.BAD;
					break;
				}
				accessory.setConnectable(true);
			} else {
				Log.e(TAG, "Sensor at position " + iCurrentAccessory + " (" + ((AbstractAccessory)accessoriesListAdapter.getItem(iCurrentAccessory)).getName() + ") is neither pH nor O2.");

				health = AccessoryHealth.UNKNOWN;
			}
		} catch (Page.PageException pe) {
			Log.e(TAG, "Error while processing page data for sensor element " + iCurrentAccessory + ".", pe);
			health = AccessoryHealth.UNKNOWN;
		} catch (BufferUnderflowException e) {
			Log.e(TAG, "Error while processing page data for sensor element " + iCurrentAccessory + ".", e);
			health = AccessoryHealth.UNKNOWN;
		}

		if (imageIcon != null)
			imageIcon.setImageResource(health.getIcon());
		
		// Every processed reply, whatever its outcome, advances the loop.
		moveOntoNextSensor();
		return;
	}
	
	private void scanLeDevice(final boolean enable) {
		// Enabling posts a stop after SCAN_PERIOD on the handler that onPause clears; both paths
		// refresh the options menu.
		if (enable) {
			// Stops scanning after a pre-defined scan period.
			handler.postDelayed( new Runnable() {
				@Override
				public void run() {
					mScanning = false;
					theApp.getBtAdapter().stopLeScan( mLeScanCallback );
					invalidateOptionsMenu();
				}
			}, SCAN_PERIOD );

			mScanning = true;
			theApp.getBtAdapter().startLeScan( mLeScanCallback );
		} else {
			mScanning = false;
			theApp.getBtAdapter().stopLeScan( mLeScanCallback );
		}
		invalidateOptionsMenu();
	}

	public BluetoothAdapter.LeScanCallback mLeScanCallback =
			new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
							 byte[] scanRecord) {
			// runOnUiThread moves the add to the main thread, where the classic receiver also
			// adds.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String name = device.getName();
					String address = device.getAddress ( );
					Log.i ( "iSense BTLE Receiver", "Name of device: " + device.getName ( ) );
					Log.d ( TAG, "Adding name: " + name );
					accessoriesListAdapter.add ( AbstractAccessory
							.instantiateAccessory ( name, device.getType ( ),
									address, "", (state == State.SCANNING) ) );
				}
			});

		}
	};

	private final Handler handler = new Handler() {
		// Counts page-request retries for the current accessory; reset only by a connected
		// message.
		private int attempts;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_POPUP_INDICATOR_CYCLE:
				onPopupCycle();
				break;

			// Connected to the current accessory
			case ISenseApplication.MESSAGE_CONNECTED:
				attempts = 0;
				onConnected();
				break;

			// Timeouts: retry once, then give up on this accessory
			case ISenseApplication.MESSAGE_TIMEOUT:
			case ISenseApplication.MESSAGE_ERROR:
				attempts++;
				android.util.Log.d("ISense", "MESSAGE_TIMEOUT_RECEIVED");
				// The first timeout or error resends the page request; the second falls through to
				// the failure case and skips the accessory, so attempts goes 1 (retry) and then 2
				// (move on).
				if (attempts < 2) {
					onConnected();
					return;
				}

			// Give up on the current accessory
			case ISenseApplication.MESSAGE_CONNECTION_FAILED:
				moveOntoNextSensor();
				break;

			// Response to the page request
			case ISenseApplication.MESSAGE_INBOUND:
				onResponse((Command) msg.obj);
				break;

			default:
				Log.i("ISense", "Received message " + msg.what + " by handle.");
			}
		}
	};

	/**
	 * SCANNING only lists devices; CHECKING also checks each listed accessory once discovery
	 * finishes.
	 */
	private enum State {
		SCANNING, CHECKING
	}
}
