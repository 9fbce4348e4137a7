package com.bravotra.iOne.activities;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravotra.iOne.ISenseApplication;
import com.bravotra.iOne.R;
import com.bravotra.iOne.accessories.AbstractAccessory;
import com.bravotra.iOne.accessories.M100_RS400Accessory;
import com.bravotra.iOne.controls.RecStopButton;
import com.bravotra.iOne.controls.TappableViewPager;
import com.bravotra.iOne.dialogs.FileNameDialogFragment;
import com.bravotra.iOne.dialogs.SensorMeasurementUnitDialogFragment;
import com.bravotra.iOne.dialogs.oDOChangeBlinking.ODOChangeBlinkingDialogFragment;
import com.bravotra.iOne.dialogs.resetDLI.ResetDLIDialogFragment;
import com.bravotra.iOne.protocol.Command;
import com.bravotra.iOne.protocol.M400Command;
import com.bravotra.iOne.protocol.RecordingsSet;
import com.bravotra.iOne.protocol.commands.C200;
import com.bravotra.iOne.protocol.m400Commands.M127;
import com.bravotra.iOne.protocol.m400Commands.M133;
import com.bravotra.iOne.protocol.readings.Reading;
import com.bravotra.iOne.sensors.CO2;
import com.bravotra.iOne.sensors.O2;
import com.bravotra.iOne.sensors.ODO;
import com.bravotra.iOne.sensors.SensorSpecification;
import com.bravotra.iOne.tabs.Calibration;
import com.bravotra.iOne.tabs.Ism;
import com.bravotra.iOne.tabs.Measurement;
import com.bravotra.iOne.tabs.PositionTab;
import com.bravotra.iOne.tabs.TabWithSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimerTask;

public class Sensor extends FragmentActivity
        implements ActionBar.TabListener, TappableViewPager.TapListener, FileNameDialogFragment.NoticeDialogListener,
        SensorMeasurementUnitDialogFragment.SensorMeasurementUnitDialogListener,
        ODOChangeBlinkingDialogFragment.ChangeBlinkingDialogListener,
        ResetDLIDialogFragment.ResetDLIDialogListener, PositionTab.ActivityWithPositionTab {
    public static final String PREF_PREFIX_ACCESSORY_LABEL = "abstractAccessory";
    public static final String PREF_USE_TABS = "useTabs", PREF_MEASURE_ON_TAP = "measureOnClick",
            PREF_CONFIRM_SAVE = "saveConfirm",
            PREF_CAL_ALTERNATIVE_VAL = "processCalAlternative";
    public static final String TAG_SENSOR_SPECIFICATION = "sensorSpec", TAG_SERIAL_NUMBER = "serialNumber",
            TAG_ARTICLE_NUMBER = "articleNumber", TAG_ACCESSORY = "abstractAccessory",
            TAG_TAB_TO_SHOW = "tab", TAG_STATE_WAITING_REPLY = "waitingForReply";

    /**
     * Periodic pull parameters
     */
    public static final int MESSAGE_PERIODIC_PULSE = 8, DELAY_PERIODIC_PULSE_MS = 1500, MESSAGE_POPUP_INDICATOR_CYCLE = 9;
    public static final int DELAY_PERIODIC_PULSE_MS_MINI = 1000; //used when the last response was consumed by the current tab
    public static final int DELAY_POPUP_CYCLE_MS = 1000;
	
	private static final String TAG = "Sensor";
	
	private enum StateRecording {
		CANT_RECORD, CAN_RECORD, RECORDING
	}
	
	private StateRecording stateRecording;
	private TextView tvPopupMessage;
	private boolean processCalAlternativeValidation;
	private boolean confirmSave, cyclingPopup;
	private ObjectOutputStream out;
	
 	private String nameOut;


	private boolean measureOnTap;

	private boolean useNavigationTabs;
	private int positionIndex;
	private ActionBar.Tab lastTab;

	/**
	 * Navigation between activities and peer data transfer via this class
	 */
	private ISenseApplication theApp;
	
	/**
	 * Data taken from the starting activity, detailing the sensor involved in this
	 * Measurement session. 
	 */
    private SensorSpecification sensorSpecification;
    
    /**
     * Pager adapter holding the tabs, and the pager showing them.
     */
    TabsPageAdapter tabsPageAdapter;
    TappableViewPager viewPager;
	
	
	/**
	 * Fields that are passed to Sensor.onCreate(), which should not
	 * change throughout Sensor's lifecycle. They are taken from
	 * the extra fields of the starting intent.
	 */
	private int serialNumber;
	private long articleNumber;
	private AbstractAccessory abstractAccessory;

    private com.bravotra.iOne.sensors.Sensor sensor;
	
	/**
	 * Thread local containing a reference to the currently
	 * inflated content layout. If the content layout is never 
	 * inflated, its value will be null.
	 */
	private final ThreadLocal<TappableViewPager> content = new ThreadLocal<TappableViewPager>();

	private Menu menu;

    private PositionTab positionNow;
    private Command lastCommand;
    private PositionTab positionLastCommand;
    /**
     * Also read and set by TaskExampleOnce through sendCommand; the handler runs it on the main thread.
     */
    private volatile boolean waitingForReply, pulseArmed;

    private static class TabsPageAdapter extends FragmentPagerAdapter {

        private TabWithSensor[] tabs;

        TabsPageAdapter(FragmentManager fm) {
            super(fm);
            Log.d("Sensor", "creating all the tabs");
            // The three tabs are created once per adapter, in this order: ISM, Calibration,
            // Measurement. getItem always returns these same instances.
            tabs = new TabWithSensor[]{new Ism(), new Calibration(), new Measurement()};
        }

        @Override
        public Fragment getItem(int i) {
            Fragment fragment = null;
            Log.i("adapter", "called getItem(" + i + ")");
            // Positions other than 0 to 2 return null, which instantiateTab dereferences.
            switch (i) {
                case 0:
                case 1:
                case 2:
                    fragment = tabs[i];
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return tabs.length;
        }

    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sensor);
        theApp = (ISenseApplication)getApplication();
		theApp.showCustomActionBar(this);
		theApp.overrideFonts(getWindow().getDecorView());
		
        RelativeLayout btnHome = (RelativeLayout) findViewById(R.id.home_btn);
        btnHome.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent();
				// Finishes with result code 100 when the home button is pressed.
				Sensor.this.setResult(SensorOptions.RETURN_ACTIVITY_REDETECT_CODE, myIntent);
			    finish();
				
			}
		});
		
		tvPopupMessage = (TextView) findViewById(R.id.popup_message);
		
		//Keep a reference to the content view and listen for taps on it
		content.set((TappableViewPager)findViewById(R.id.content));
		content.get().setTapListener(this);
		
		//Extract the extra fields from the intent, and determine what tab we should display
        Intent intent = getIntent();
        sensorSpecification = (SensorSpecification) intent.getSerializableExtra(TAG_SENSOR_SPECIFICATION);
        // Missing number extras default to 0. sensorSpecification and abstractAccessory have no
        // default and are dereferenced in onResume and sendCommand.
        serialNumber = intent.getIntExtra(TAG_SERIAL_NUMBER, 0);
        articleNumber = intent.getLongExtra(TAG_ARTICLE_NUMBER, 0);
        abstractAccessory = (AbstractAccessory) intent.getSerializableExtra(TAG_ACCESSORY);
        
        //Default to the first tab if the "tab" extra is missing
        int tabToShow = intent.getIntExtra(TAG_TAB_TO_SHOW, 0);

        // A pulse message never survives recreation, so pulseArmed always starts false.
        // waitingForReply comes from the saved state when present.
        waitingForReply = pulseArmed = false;
        if(savedInstanceState != null) {
        	if(savedInstanceState.containsKey(TAG_TAB_TO_SHOW))
        		tabToShow = savedInstanceState.getInt(TAG_TAB_TO_SHOW, tabToShow);
        	if(savedInstanceState.containsKey(TAG_STATE_WAITING_REPLY))
        		waitingForReply = savedInstanceState.getBoolean(TAG_STATE_WAITING_REPLY);
            Log.i(TAG, "restored waitingForReply = "+waitingForReply);
        }
        Log.i(TAG, "restored waitingForReply = "+waitingForReply+", pulseArmed = "+pulseArmed);

        //Create tabs and page adapter
        tabsPageAdapter = new TabsPageAdapter(getSupportFragmentManager());

        //Assign the pager adapter to the viewpager
        viewPager = (TappableViewPager)findViewById(R.id.content);
        viewPager.setAdapter(tabsPageAdapter);

        //Add the tabs to the action bar while in tab navigation mode,
        //then switch back to standard navigation
        final ActionBar actionBar = getActionBar();
        assert(actionBar != null);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        //Create the tabs by adding them to the action bar
        actionBar.addTab(actionBar.newTab().setIcon(R.drawable.icon_ism_menu).setTabListener(this));
        actionBar.addTab(actionBar.newTab().setIcon(R.drawable.icon_calibration_menu).setTabListener(this));
        actionBar.addTab(actionBar.newTab().setIcon(R.drawable.icon_measurement_menu).setTabListener(this));
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        //Define fields default value and restore the corresponding preferences
        restorePreferences();

        //Since onTabSelected() won't get called (until a call to setShowNavigationTabs() on the next steps),
        //we need to instantiate the first tab here, or take the tab to show from the extra passed to Sensor
        instantiateTab(tabToShow);

        //Make sure the correct item in the tabs is selected when changing the ViewPager;
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
                /*NOOP*/
            }

            @Override
            public void onPageSelected(int i) {
                // Page changes are ignored while the current tab forces itself topmost.
                if(positionNow != null && positionNow.isForcingTopmost())
                    return;
                // With tabs shown, selecting the navigation item fires onTabSelected, which calls
                // instantiateTab. Without tabs it is called directly.
                if(useNavigationTabs)
                    actionBar.setSelectedNavigationItem(i);
                else
                    instantiateTab(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                /*NOOP*/
            }
        });

        //Enable the navigation tabs after understanding the user's preferences
        if(useNavigationTabs)
            setShowNavigationTabs(true);
	}

	private void restorePreferences() {
		// Same preferences file as the savePreference overloads; the names must match for settings
		// to persist. Defaults are tabs off, measure on tap off, confirm save on.
		SharedPreferences prefs = getSharedPreferences("com.bravotra.iOne", MODE_PRIVATE);
		//Retrieve the value
		useNavigationTabs = prefs.getBoolean(PREF_USE_TABS, false);
		measureOnTap = prefs.getBoolean(PREF_MEASURE_ON_TAP, false);
		confirmSave = prefs.getBoolean(PREF_CONFIRM_SAVE, true);
		processCalAlternativeValidation = prefs.getBoolean(PREF_CAL_ALTERNATIVE_VAL, false);
	}
	
	
	/**
	 * Saves a preferred value to the shared preferences.
	 * @param tag identifies the preference being saved.
	 * @param value new preference value to be saved.
	 */
	private void savePreference(String tag, boolean value) {
		SharedPreferences.Editor prefEdit = getSharedPreferences("com.bravotra.iOne", MODE_PRIVATE).edit();
		prefEdit.putBoolean(tag, value);
		prefEdit.apply();
	}

	private void savePreference(String tag, String value) {
		SharedPreferences.Editor prefEdit = getSharedPreferences("com.bravotra.iOne", MODE_PRIVATE).edit();
		prefEdit.putString(tag, value);
		prefEdit.apply();
	}

    private void savePreference(String tag, int value) {
        SharedPreferences.Editor prefEdit = getSharedPreferences("com.bravotra.iOne", MODE_PRIVATE).edit();
        prefEdit.putInt(tag, value);
        prefEdit.apply();
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets a recreated activity reopen the same tab.
		outState.putInt(TAG_TAB_TO_SHOW, positionIndex);
		outState.putBoolean(TAG_STATE_WAITING_REPLY, waitingForReply);
        Log.i(TAG, "saved waitingForReply = "+waitingForReply);
	}
	
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		/*do nothing*/
	}


	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        Log.i(TAG, "tab "+tab.getPosition()+" was selected");

        // While the current tab forces itself topmost, selecting a different tab is undone. The
        // posted runnable reselects lastTab after this callback returns, ahead of other queued
        // work.
        if(positionNow != null && positionNow.isForcingTopmost()) {
			if(tab != lastTab)
				handler.postAtFrontOfQueue(new Runnable() {
					
					@Override
					public void run() {
						getActionBar().setSelectedNavigationItem(lastTab.getPosition());
					}
				});
		} else {
			lastTab = tab;
			instantiateTab(lastTab.getPosition());
		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		/*do nothing*/
	}

	
	/**
	 * position must be 0 to 2. Only tab 2 allows recording, so switching to tab 0 or 1 stops any
	 * recording in progress.
	 */
	private void instantiateTab(int position) {
		positionIndex = position;
        positionNow = (PositionTab) tabsPageAdapter.getItem(positionIndex);
        positionNow.setParent(this);
        viewPager.setCurrentItem(positionIndex);

        //[Tab-specific]
        //Define what each tab does in order to prepare the Sensor activity:
        //whether it is possible to record and what to do when we switch to it
		switch (positionIndex) {
			case 0: //ISM
				gracefullyAssureNotRecording();
				stateRecording = StateRecording.CANT_RECORD;
				break;
			case 1: //Calibration
				gracefullyAssureNotRecording();
				stateRecording = StateRecording.CANT_RECORD;
				break;
			case 2: //Measurement
                stateRecording = StateRecording.CAN_RECORD;
                if(measureOnTap)
                    Toast.makeText(getApplicationContext(), R.string.message_save, Toast.LENGTH_SHORT).show();
                break;
		}
	}
	
	@Override
	public void onTabResumed(PositionTab tab) {
		Log.i(TAG, "tab "+tab+" resumed");
        Log.i(TAG, "while waitingForReply = "+waitingForReply+" and pulseArmed = "+pulseArmed);
		//Send a Command if neither waiting for reply nor having a pulse armed
		if(!waitingForReply && !pulseArmed) {
            Log.i(TAG, "sending command from onTabResumed()");
			sendCommand(false);
		}
		else if (waitingForReply && !pulseArmed) {
            // onResponse clears this flag. If it is still set when the timer fires about 6 seconds
            // later, the handler sends the command again. onPause removes the task with the other
            // pending messages, and the next resume schedules it again.
            resumeAndWaitingForReply = true;
            Log.i(TAG, "Resumed and waiting for reply");
            System.out.println("Time now is -> " + new Date());
            handler.postDelayed(new TaskExampleOnce(), 6000);
        }
	}

    boolean resumeAndWaitingForReply = false;

    class TaskExampleOnce extends TimerTask {
        @Override
        public void run() {
            if (resumeAndWaitingForReply) {
                Log.e(TAG, "resumeAndWaitingForReply still true after 5 seconds");
                sendCommand(false);
            } else
                Log.e(TAG, "resumeAndWaitingForReply is false");
        }
    }
	
	@Override
	public void disableNavigation() {
		viewPager.setEnabled(false);
	}

	@Override
	public void enableNavigation() {
		viewPager.setEnabled(true);
	}

	@Override
	public void setPopupText(String text) {
		tvPopupMessage.setText(text);
		// Only the first call starts the 1000 ms cycle; later calls just replace the text.
		if(!cyclingPopup) {
			cyclingPopup = true;
			tvPopupMessage.setVisibility(View.VISIBLE);
			Message msg = handler.obtainMessage(MESSAGE_POPUP_INDICATOR_CYCLE);
			handler.sendMessageDelayed(msg, DELAY_POPUP_CYCLE_MS);
		}
	}
	
	@Override
	public void disablePopupText() {
		cyclingPopup = false;
		tvPopupMessage.setVisibility(View.INVISIBLE);
	}

    @Override
    public void onResume() {
        super.onResume();
        Log.d("Sensor", "onResume");
        // onPause removed any pending popup cycle message. Resetting the flag lets the next
        // setPopupText schedule a new cycle instead of assuming one is running.
        cyclingPopup = false;
        Log.d("Sensor", "sensor = sensorSpecification");
        // A new sensor object is built from the intent extras on every resume.
        sensor = sensorSpecification.createSensor(theApp.getIsenseDirectory(), abstractAccessory.getName(),
                serialNumber, abstractAccessory.getType(), articleNumber, theApp);
        theApp.setHandler(handler);
    }

	@Override
	public void onPause() {
		super.onPause();
        gracefullyAssureNotRecording();
        theApp.removeHandler(handler);

        //Remove all pending message and times from the handler, avoiding useless data transfer via Bluetooth
        handler.removeCallbacksAndMessages(null);

        pulseArmed = false;
	}

    /**
     * Sends the current tab's command, or the accessory's pulse command if it has one.
     * @param hasTimeout true when resending after a timeout; the last command is then
     * reused if the tab has not changed.
     */
    private void sendCommand(boolean hasTimeout) {
        // Set before sending and cleared only by onResponse or a null command. onTabResumed will
        // not send while it is true, so at most one request is outstanding.
        waitingForReply = true;
        if(abstractAccessory.getPulseCommand() != null) {
            Log.i(TAG, "Queueing abstractAccessory pulse command");
            theApp.sendCommand(abstractAccessory.getPulseCommand());
        } else {
            // After a timeout on the same tab, the previous command is resent as is. Otherwise the
            // current tab is asked for a fresh command and becomes its owner.
            if(hasTimeout && positionLastCommand == positionNow)
                ;
            else {
                positionLastCommand = positionNow;
                lastCommand = positionNow.getCommand();
            }

            // A tab with no command ends the activity. waitingForReply is cleared first so nothing
            // keeps waiting for a reply that will never come.
            if(lastCommand == null) {
                waitingForReply = false;
                Log.e(TAG, "Remember, this is a null command, so implement it!");
                finish();
                Toast.makeText(getApplicationContext(), R.string.message_sensor_changed, Toast.LENGTH_SHORT).show();
            } else {
                Log.i(TAG, "sending command");
                theApp.sendCommand(lastCommand);
            }
        }
    }

    private void onResponse(Command command) {
        Log.i(TAG, "Received response via bluetooth. Arming pulse.");
        waitingForReply = false;
        pulseArmed = true;
        resumeAndWaitingForReply = false;
        boolean responseSuccessfullyConsumed = false;
        // Accessory responses go to the accessory and never to a tab.
        if(command.isAccessoryCommand())
            abstractAccessory.onResponse(command, theApp.getApplicationContext());

        // A response reaches the tab only if the tab that sent the command is still showing.
        // Responses for another tab are dropped, yet the pulse below is still armed, so polling
        // never stops.
        if(positionLastCommand == positionNow && !command.isAccessoryCommand()) {
            Log.i(TAG, "OnResponse: got a command sent from "+positionLastCommand);
            responseSuccessfullyConsumed = positionNow.setResponse(command);
            if(stateRecording == StateRecording.RECORDING)
            {
                writeSensorMeasurementReadings();
            }
        } else {
            Log.i(TAG, "got a mismatch response from "+positionLastCommand+" while we're in "+positionNow);
            //Don't let the transfer stop or slow down
        }
        Message msg = handler.obtainMessage(MESSAGE_PERIODIC_PULSE);
        // Polling interval is 1000 ms after the tab consumed the response, 1500 ms otherwise. It
        // is counted from the response, not from the request.
        handler.sendMessageDelayed(msg, responseSuccessfullyConsumed ? DELAY_PERIODIC_PULSE_MS_MINI : DELAY_PERIODIC_PULSE_MS);

        //Handle special M400 Commands, such as Reset DLI or the sample rate
        if(command instanceof C200) {
            M400Command referencedM400Command = ((C200) command).returnM400();

            if(referencedM400Command instanceof M127) {
                Log.e(TAG, "Reset DLI Finished");
                //tell the dialog that the DLI reset has finished
                resetDliDialog.resetDLIFinished();
            } else if(referencedM400Command instanceof M133) {
                //got the sample rate
                changeBlinkingDialog.receivedM133Response((M133) referencedM400Command);
            }
        }
    }

    private void onTimeout() {
    	Log.w(TAG, "Timeout while sending command from tab "+positionLastCommand);
        Log.w(TAG, "Position now = "+ positionNow);
    	//Tell the current tab that no response arrived
    	positionNow.setResponse(null);
        // The tab has already been told of the missing response. hasTimeout lets sendCommand
        // repeat the same command if the tab has not changed.
        sendCommand(true);
    }

    /**
     * Indicate that now the pulseArmed flag can be discarded and a pull command can be sent.
     */
    private void onPulse() {Log.d("Sensor", "onPulse");
        // Cleared before sending; from here on waitingForReply marks the request in flight.
        pulseArmed = false;
        sendCommand(false);
    }

    @Override
    public com.bravotra.iOne.sensors.Sensor getSensor() {
        return sensor;
    }

    @Override
    public AbstractAccessory getAccessory() {
        return abstractAccessory;
    }

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_MENU){
			// The menu key opens the settings item. It is consumed even when the menu is not yet
			// created or lacks that item.
			if ((menu == null)|| (menu.findItem(R.id.menu_settings) == null))
			{
				return true;
			}
			menu.performIdentifierAction(R.id.menu_settings, 0);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Shows or hides the tab titles. Must be called whenever
	 * the useNavigationTabs field changes.
	 * @param animate flag indicates that the tabs
	 * should be animated as they appear
	 */
	private void setShowNavigationTabs(
			boolean animate) {
		// Captured before the mode change, which can select a tab through onTabSelected and alter
		// positionIndex. The delayed post then restores the intended tab after 50 ms.
		final int selectedIndex = positionIndex;
		final ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(
				useNavigationTabs ?
						ActionBar.NAVIGATION_MODE_TABS : ActionBar.NAVIGATION_MODE_STANDARD
		);
		// From onCreate this is always true. From the menu it equals the new setting, so turning
		// tabs off reselects nothing.
		if(animate)
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					actionBar.selectTab(actionBar.getTabAt(selectedIndex));
				}
			}, 50L);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.sensor, menu);
        
        this.menu = menu;
        
        menu.findItem(R.id.menu_live).setChecked(measureOnTap);
        menu.findItem(R.id.menu_tabs).setChecked(useNavigationTabs);
		menu.findItem(R.id.menu_confirm_save).setChecked(confirmSave);
        menu.findItem(R.id.process_cal_alternative_validation).setChecked(processCalAlternativeValidation);

        String prefMeasUnit = "";
        boolean showMeasUnit = false, hasODO = false;
        // The first matching type decides the unit title and whether the ODO-only items show.
        if(sensor instanceof ODO) {
            hasODO = true;
            showMeasUnit = true;
            prefMeasUnit = getString(R.string.o2_measurement_unit);
        } else if(sensor instanceof CO2) {
            showMeasUnit = true;
            prefMeasUnit = getString(R.string.co2_measurement_unit);
        } else if(sensor instanceof O2) {
            showMeasUnit = true;
            prefMeasUnit = getString(R.string.o2_measurement_unit);
        }
        menu.findItem(R.id.measurement_unit).setVisible(showMeasUnit);
        menu.findItem(R.id.measurement_unit).setTitle(prefMeasUnit);

        //Make alternative processing invisible
        menu.findItem(R.id.process_cal_alternative_validation).setVisible(false);

        //Show the ODO-only items only for ODO sensors
        menu.findItem(R.id.reset_dli).setVisible(hasODO);
        // Blinking frequency stays hidden for an M100_RS400Accessory, even with an ODO sensor.
        menu.findItem(R.id.change_blinking_frequency).setVisible(hasODO && !(abstractAccessory instanceof M100_RS400Accessory));

	    return true;
	}

    private ResetDLIDialogFragment resetDliDialog;
    private ODOChangeBlinkingDialogFragment changeBlinkingDialog;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// While a tab forces itself topmost, no menu action of this activity runs.
    	if(positionNow != null && positionNow.isForcingTopmost()) {
    		return super.onOptionsItemSelected(item);
    	}
        switch (item.getItemId()) {
            case R.id.menu_confirm_save:
                confirmSave = !item.isChecked();
                savePreference(PREF_CONFIRM_SAVE, confirmSave);
                item.setChecked(confirmSave);
                break;
            case R.id.reset_dli:
                resetDliDialog = new ResetDLIDialogFragment();
                resetDliDialog.show(getSupportFragmentManager(), "resetDLIDialog");
                break;
            case R.id.change_blinking_frequency:
                changeBlinkingDialog = new ODOChangeBlinkingDialogFragment();
                changeBlinkingDialog.show(getSupportFragmentManager(), "changeBlinkingDialog");
                break;
            case R.id.menu_live:
                measureOnTap = !item.isChecked();
                savePreference(PREF_MEASURE_ON_TAP, measureOnTap);
                item.setChecked(measureOnTap);
                if(measureOnTap)
                    Toast.makeText(getApplicationContext(), R.string.message_save, Toast.LENGTH_SHORT).show();
                break;
            case R.id.measurement_unit:
                SensorMeasurementUnitDialogFragment sensorMeasurementUnitDialogFragment = new SensorMeasurementUnitDialogFragment();
                if(sensor instanceof ODO)
                    sensorMeasurementUnitDialogFragment.setMeasurementName(ODOMeasurementUnit);
                else if(sensor instanceof CO2)
                    sensorMeasurementUnitDialogFragment.setMeasurementName(CO2MeasurementUnit);
                else if(sensor instanceof O2)
                    sensorMeasurementUnitDialogFragment.setMeasurementName(O2MeasurementUnit);
                sensorMeasurementUnitDialogFragment.show(getFragmentManager(), "o2MUDialog");
                break;
            case R.id.menu_readings:
                // Cleared before leaving so that, on return, onTabResumed sends a fresh command
                // instead of waiting on a request made before pausing.
                waitingForReply = false;
                startActivity(new Intent(this, History.class));
                break;
            case R.id.menu_about:
                waitingForReply = false;
                startActivity(new Intent(this, About.class));
                break;
            case R.id.menu_tabs:
                useNavigationTabs = !item.isChecked();
                savePreference(PREF_USE_TABS, useNavigationTabs);
                item.setChecked(useNavigationTabs);
                setShowNavigationTabs(useNavigationTabs);
                break;
            case R.id.process_cal_alternative_validation:
                processCalAlternativeValidation = !item.isChecked();
                savePreference(PREF_CAL_ALTERNATIVE_VAL, processCalAlternativeValidation);
                item.setChecked(processCalAlternativeValidation);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
	
	private void tryTransformRecordingButton(boolean checked) {
		RecStopButton measure = (RecStopButton) findViewById(R.id.measure);
		if(measure != null) {
			measure.setRecording(!checked);
		}
	}
	
	@Override
	public boolean onTap(MotionEvent e) {
		// A tap records a one-entry file: open, write the current readings, close. Returning false
		// leaves the tap unconsumed.
		if(measureOnTap && stateRecording == StateRecording.CAN_RECORD) {
			startRecording();
			writeSensorMeasurementReadings();
			stopRecording();
		}
		return false;
	}
	
	/**
	 * Does nothing in CANT_RECORD. Starting writes the current readings at once, and onResponse
	 * appends later entries while RECORDING.
	 */
	public void recordButtonPressed() {
		switch(stateRecording) {
		case CAN_RECORD: 
			stateRecording = StateRecording.RECORDING;
			startRecording();
			if(stateRecording != StateRecording.RECORDING)
				break;
			Toast.makeText(getApplicationContext(), R.string.message_stop, Toast.LENGTH_SHORT).show();
            writeSensorMeasurementReadings();
			tryTransformRecordingButton(true);
			break;
		case RECORDING:
			stateRecording = StateRecording.CAN_RECORD;
			stopRecording();
			tryTransformRecordingButton(false);
			break;
		}
	}

	/**
	 * Called when the user presses the Record button.
	 * Find the file to save and also create it.
	 */
	private void startRecording() {
		// Without writable storage, no file is opened and no popup is shown.
		if(!theApp.isSdcardWritable())
			return;
        //Useful for getting the current date and time in a standard format.
		SimpleDateFormat dateAndTime = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        String timePretty = dateAndTime.format(new Date());

        //Create the file and set out to an OutputStream attached to it
    	nameOut = sensor.getRecordingPrefix()+timePretty+".readings";
		File saveFile = new File(theApp.getIsenseDirectory(), nameOut);
        try {
            out = new ObjectOutputStream(new FileOutputStream(saveFile));
            //Get the message string from strings.xml as a resource
            setPopupText(getResources().getString(R.string.popup_message_recording));
        } catch (IOException e) {
            out = null;
            stateRecording = StateRecording.CAN_RECORD;
            Toast.makeText(getApplicationContext(), "Error trying to initialize recording "+nameOut+".", Toast.LENGTH_SHORT).show();
        }
	}

	/**
     * Convenience method for stopping the recording only if a recording is in progress.
     */
    private void gracefullyAssureNotRecording() {
    	if(stateRecording == StateRecording.RECORDING)
			recordButtonPressed();
    }

    @Override
    public void onDialogOkClick(String fileName, boolean toCsv) {
        Log.i("dialog", "wants me to save it as "+fileName+" and to"+(toCsv?" ":" not ")+"export it as CSV.");
        // The file was saved as nameOut and is renamed only if the user chose another name.
        if(!fileName.equals(nameOut)) {
            new File(theApp.getIsenseDirectory(), nameOut).renameTo(
                    new File(theApp.getIsenseDirectory(), fileName));
        }
        if(toCsv) {
            //Import the binary file that was just saved
            File newFile = null;
            try {
                RecordingsSet recs = new RecordingsSet(new File(theApp.getIsenseDirectory(), fileName));
                // Replaces the last extension, e.g. "run.readings" becomes "run.csv". fileName
                // needs a '.' for this.
                String csvFileName = fileName.substring(0, fileName.lastIndexOf('.')) + ".csv";
                File csvDirectory = new File(theApp.getIsenseDirectory(), "export");
                csvDirectory.mkdirs(); //does nothing if the directory already exists
                newFile = new File(csvDirectory, csvFileName);
                recs.dumpToCsv(newFile);
                Toast.makeText(getApplicationContext(),
                        "CSV exported to "+newFile.getAbsolutePath()+".",
                        Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                Toast.makeText(getApplicationContext(),
                        "Cannot write "+(newFile != null ? newFile.getName() : fileName)+".",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

	/**
	 * Stop the recording and close {@link Sensor#out}.
	 */
	private void stopRecording() {
        // Nothing to close if recording never opened a file.
        if(out == null)
            return;
		try {
			out.close();
			out = null;
			//Prompt the user with a dialog giving the option to choose the name of the file
			if(confirmSave) {
                FileNameDialogFragment fileNameDialogFragment = new FileNameDialogFragment();
                Bundle args = new Bundle();
                args.putString("fileName", nameOut);
				fileNameDialogFragment.setArguments(args);
				fileNameDialogFragment.show(getSupportFragmentManager(), "fndf");
			}
			Toast.makeText(getApplicationContext(), R.string.message_saved, Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
            out = null;
			Toast.makeText(getApplicationContext(), "Error trying to stop recording "+nameOut+", possible data loss.", Toast.LENGTH_SHORT).show();
		}
		disablePopupText();
	}

	/*** HANDLER ***/
	
	private void onPopupCycle() {
		// Reschedules itself every DELAY_POPUP_CYCLE_MS while cyclingPopup stays true. Once it is
		// cleared, the next tick hides the popup.
		if(cyclingPopup) {
			Message msg = handler.obtainMessage(MESSAGE_POPUP_INDICATOR_CYCLE);
			handler.sendMessageDelayed(msg, DELAY_POPUP_CYCLE_MS);
		} else {
			disablePopupText();
		}
	}


	/**
	 * Writes a list of Readings, followed by the current date, to the file which is opened
     * by {@link Sensor#startRecording()} and closed by {@link Sensor#stopRecording()}.
     * If no file is open, nothing is written.
	 * @param readings readings to be written to file
	 */
	private void writeReadings(ArrayList<Reading> readings) {
		if(out == null)
			return;
		try {
			// ObjectOutputStream remembers every object it has written. Without reset(), writing
			// the same ArrayList again would store only a back-reference, and a reader would see
			// the first readings repeated.
			out.reset();
			out.writeObject(readings);
			// Each record is a readings list followed by its Date, so a reader must consume the
			// file in such pairs until end of stream.
			out.writeObject(new Date());
            out.flush();
		} catch (IOException e) {
			Log.e(TAG, "Error writing to the save file.", e);
			Toast.makeText(getApplicationContext(), "Error trying to write reading to "+nameOut+".", Toast.LENGTH_SHORT).show();
		}
	}

    private void writeSensorMeasurementReadings() {
        ArrayList<Reading> readings = sensor.getMeasurementReadings();
        writeReadings(readings);
    }
	
	/**
	 * onUnitChanged stores the chosen int unit under the key the dialog was given.
	 */
	private static final String ODOMeasurementUnit      = "ODOMeasurementUnit";
	private static final String CO2MeasurementUnit      = "CO2MeasurementUnit";
	private static final String O2MeasurementUnit       = "O2MeasurementUnit";

    public static final String[] ODO_MEASUREMENT_UNITS = {"%AIR", "%O2", "mg/l", "ug/l", "ppm", "ppb", "mbar", "ppm Gas", "%O2 Gas"};
    public static final String[] CO2_MEASUREMENT_UNITS = {"mbar", "mmHg", "hPa", "%CO2", "mg/l"};
    public static final String[] O2_MEASUREMENT_UNITS = {"mbar", "%AIR", "%O2", "ppm", "ppb"};

	@Override
	public void onUnitChanged(String measName, int unit) {
		savePreference(measName, unit);
        Log.d("ON UNIT CHANGED", "SAVED PREFERENCE");
	}

    @Override
    public void onResetDLIConfirmed() {
        //Send command to reset the DLI counter
        M127 originalM127Command = new M127(M400Command.Type.SET);
        originalM127Command.setCounterCode((byte) 6);
        theApp.sendCommand(new C200(originalM127Command));
    }

    @Override
    public void requestBlinkFrequency() {
        M133 originalGetCommand = new M133(M400Command.Type.GET);
        theApp.sendCommand(new C200(originalGetCommand));
    }

    @Override
    public void setBlinkFrequency(float f) {
        M133 originalSetCommand = new M133(M400Command.Type.SET);
        originalSetCommand.setSampleTimeMs(f);
        theApp.sendCommand(new C200(originalSetCommand));
    }
	
	/*** MESSAGE HANDLER ***/
	
	private final Handler handler = new Handler() {

	    @Override
	    public void handleMessage(Message msg) {

	    	switch(msg.what) {
	    	    // Codes 3 to 6 come from theApp. 8 and 9 are this activity's own pulse and popup
	    	    // messages and must not collide with them.
	    	    case ISenseApplication.MESSAGE_INBOUND: //response received
	    	    	onResponse((Command) msg.obj);
	    	    	break;
	    	    case ISenseApplication.MESSAGE_TIMEOUT: //timeouts
	    	    case ISenseApplication.MESSAGE_ERROR:
	    	    	onTimeout();
	    	    	break;
                case ISenseApplication.MESSAGE_DISCONNECTED: //accessory disconnected
                    theApp.returnToAccessorySelection(Sensor.this);
                    break;
	    	    case MESSAGE_PERIODIC_PULSE:
                    Log.d("HANDLER","PULSING");
	    	    	onPulse();
	    	    	break;
	    	    case MESSAGE_POPUP_INDICATOR_CYCLE:
	    	    	onPopupCycle();
	    	    	break;
	    	    default:
	    	    	Log.w("Sensor", "Received message "+msg.what+" by handle.");
	    	    	break;
	    	}
	    }

	};

}
