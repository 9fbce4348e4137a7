/*
 * Shows the accessory chosen earlier in the app and up to two sensors detected on it, and lets the
 * user pick one, returning its list index to the caller. While the activity is open it runs a
 * polling loop. A delayed MESSAGE_PERIODIC_PULSE makes onPulse send one command through the
 * application. The reply comes back to the handler as MESSAGE_INBOUND, and onResponse feeds it to
 * the accessory or to the sensor detection singleton, redraws the views and schedules the next
 * pulse. The handler is registered with the application in onResume, and the accessory field must
 * be set before updateInterface runs. Disconnects, timeouts and the home button end the activity,
 * with distinct result codes for the home button and a timeout.
 */
package com.bravotra.iOne.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravotra.iOne.ISenseApplication;
import com.bravotra.iOne.R;
import com.bravotra.iOne.accessories.AbstractAccessory;
import com.bravotra.iOne.accessories.M100Abstract;
import com.bravotra.iOne.accessories.M100_1WireAccessory;
import com.bravotra.iOne.accessories.M100_RS400Accessory;
import com.bravotra.iOne.accessories.sensorDetection.SensorDetectionHandler;
import com.bravotra.iOne.accessories.sensorDetection.SensorDetectionHandlerSingleton;
import com.bravotra.iOne.activities.utils.SensorData;
import com.bravotra.iOne.controls.FontFitTextView;
import com.bravotra.iOne.dialogs.analogConfiguration.AnalogConfigurationDialogFragment;
import com.bravotra.iOne.dialogs.m100ChangeBlinking.M100ChangeBlinkingDialogFragment;
import com.bravotra.iOne.dialogs.m100ModbusConfig.M100ModbusConfigDialogFragment;
import com.bravotra.iOne.dialogs.processPressureConfiguration.ProcessPressureConfigurationDialogFragment;
import com.bravotra.iOne.dialogs.sensorName.SensorNameDialogFragment;
import com.bravotra.iOne.dialogs.sensorTypeConfiguration.SensorTypeConfigurationDialogFragment;
import com.bravotra.iOne.protocol.Command;
import com.bravotra.iOne.protocol.Page;
import com.bravotra.iOne.protocol.commands.C100FailComstat;
import com.bravotra.iOne.protocol.commands.C101FailComstat;
import com.bravotra.iOne.protocol.commands.C200FailComstat;

import java.io.IOException;
import java.util.List;

public class SensorSelection extends FragmentActivity implements PopupMenu.OnMenuItemClickListener {

    /**
     * Delay between the start of the activity or a reply and the next pulse command, so one
     * polling cycle lasts 1500 ms plus the time the command takes to be answered.
     */
    private static final int DELAY_PERIODIC_PULSE_MS = 1500;

    private String TAG = "SensorSelection";

    /**
     * Message code for the polling timer, handled by the same switch as the application's codes;
     * that switch compiles only while this value differs from every ISenseApplication constant
     * listed in it.
     */
    public static final int MESSAGE_PERIODIC_PULSE = 8;

    private ImageView accessoryImageView;
    private FontFitTextView accessoryTypeView;
    private FontFitTextView accessoryNameView;
    private FontFitTextView accessoryPNView;
    private FontFitTextView accessorySNView;
    /**
     * Container for the first sensor's name, serial, part number and image; updateSensorsViews
     * hides it when the detection list is empty.
     */
    private RelativeLayout firstSensorLayout;
    private TextView firstSensorNameView;
    private TextView firstSensorSNView;
    private TextView firstSensorPNView;
    private ImageView firstSensorImageView;

    /**
     * Container for the second sensor's views, shown only when exactly two sensors are detected.
     */
    private RelativeLayout secondSensorLayout;
    private TextView secondSensorNameView;
    private TextView secondSensorSNView;
    private TextView secondSensorPNView;
    private ImageView secondSensorImageView;

    /**
     * Status text whose layout is visible only when no sensor is detected; with one or two sensors
     * the text is still set but its layout is hidden.
     */
    private TextView sensorSelectionStatusMessage;
    private LinearLayout sensorSelectionStatusMessageLayout;


    /**
     * Application object that owns the connection: commands go out through sendCommand, and
     * messages come back to whichever handler it was last given through setHandler.
     */
    private ISenseApplication theApp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView has to come first, because every findViewById below returns null until
        // the layout is inflated.
        setContentView(R.layout.sensor_selection);

        accessoryImageView = (ImageView) findViewById(R.id.accessory_image);
        accessoryTypeView = (FontFitTextView) findViewById(R.id.accessory_type);
        accessoryNameView = (FontFitTextView) findViewById(R.id.accessory_name);
        accessoryPNView = (FontFitTextView) findViewById(R.id.accessory_pn);
        accessorySNView = (FontFitTextView) findViewById(R.id.accessory_sn);
        firstSensorLayout = (RelativeLayout) findViewById(R.id.images_left);
        firstSensorNameView = (TextView) findViewById(R.id.firstSensorName);
        firstSensorSNView = (TextView) findViewById(R.id.firstSensorSN);
        firstSensorPNView = (TextView) findViewById(R.id.firstSensorPN);
        firstSensorImageView = (ImageView) findViewById(R.id.firstImageView);

        secondSensorLayout = (RelativeLayout) findViewById(R.id.images_right);
        secondSensorNameView = (TextView) findViewById(R.id.secondSensorName);
        secondSensorSNView = (TextView) findViewById(R.id.secondSensorSN);
        secondSensorPNView = (TextView) findViewById(R.id.secondSensorPN);
        secondSensorImageView = (ImageView) findViewById(R.id.secondImageView);


        sensorSelectionStatusMessageLayout = (LinearLayout) findViewById(R.id.sensor_selection_status_message_layout);
        sensorSelectionStatusMessage = (TextView) findViewById(R.id.sensor_selection_status_message);

        theApp = (ISenseApplication) getApplication();

        // Accepts the first sensor only if the detection list holds at least one entry; the caller
        // reads the chosen index from the "result" extra.
        View.OnClickListener firstSensorListener = new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                List<SensorData> sensorsInformation = null;
                SensorDetectionHandler sensorDetectionHandler = null;
                try{
                    // The list is fetched again at click time rather than taken from the last
                    // redraw, so the size check sees the current detection state.
                    sensorDetectionHandler = SensorDetectionHandlerSingleton.getInstance();
                    sensorsInformation = sensorDetectionHandler.getSensorsInformation();
                }catch(IOException e){
                    e.printStackTrace();
                    // If the singleton cannot be obtained, the click is ignored and the activity
                    // stays open.
                    return;
                }
                if(sensorsInformation.size()>0){
                    // The launching intent is reused as the result, so the caller gets its own
                    // extras back with "result" added.
                    Intent returnIntent = SensorSelection.this.getIntent();
                    returnIntent.putExtra("result", 0);
                    SensorSelection.this.setResult(Activity.RESULT_OK, returnIntent);
                    SensorSelection.this.finish();
                }  else{
                    Log.e(TAG, "ERROR IN SELECTING SENSOR");
                }
            }
        };

        firstSensorImageView.setOnClickListener(firstSensorListener);

        // Same as the first listener, but it needs at least two entries and returns index 1, the
        // second item of the detection list.
        View.OnClickListener secondSensorListener = new View.OnClickListener() {



            @Override
            public void onClick(View v) {
                List<SensorData> sensorsInformation = null;
                SensorDetectionHandler sensorDetectionHandler = null;
                try{
                    sensorDetectionHandler = SensorDetectionHandlerSingleton.getInstance();
                    sensorsInformation = sensorDetectionHandler.getSensorsInformation();
                }catch(IOException e){
                    e.printStackTrace();
                    return;
                }
                if(sensorsInformation.size()>1){
                    Intent returnIntent = SensorSelection.this.getIntent();
                    returnIntent.putExtra("result",1);
                    SensorSelection.this.setResult(Activity.RESULT_OK,returnIntent);
                    SensorSelection.this.finish();
                }  else{
                    Log.e(TAG, "ERROR IN SELECTING SENSOR");
                }
            }

        };

        secondSensorImageView.setOnClickListener(secondSensorListener);


        theApp.showCustomActionBar(this);
        theApp.overrideFonts(this.getWindow().getDecorView());

        RelativeLayout homeBtn = (RelativeLayout)findViewById(R.id.home_btn);
        // The home button asks the caller to run detection again; the result intent it sends
        // carries no extras.
        homeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                setResult(SensorOptions.RETURN_ACTIVITY_REDETECT_CODE,returnIntent);
                finish();
            }
        });
        // Must be assigned before updateInterface and before the first pulse, since both
        // dereference accessory without a null check.
        accessory = theApp.getSelectedAccessory();
        Message statusUpdateMessage = handler.obtainMessage(MESSAGE_PERIODIC_PULSE);
        // Clearing every pending message first leaves this pulse as the only one queued on the
        // handler.
        handler.removeCallbacksAndMessages(null);
        handler.sendMessageDelayed(statusUpdateMessage, DELAY_PERIODIC_PULSE_MS);
        // The views are filled once now from the current detection list; later redraws follow each
        // reply in onResponse.
        updateInterface();
    }

    /**
     * Redraws the accessory header and then the sensor panels; it is called from onCreate and
     * after every processed reply.
     */
    private void updateInterface(){
        updateAccessoryViews();
        updateSensorsViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sensor_selection, menu);
        return true;
    }

    /**
     * Reads only from the accessory object, so the header changes only when a reply has updated
     * that object.
     */
    private void updateAccessoryViews(){
        accessoryTypeView.setText(accessory.getAccessoryTypeName());
        accessoryNameView.setText(accessory.getDeviceDescription());
        accessoryPNView.setText("P/N: " + accessory.getProductNumber());
        accessorySNView.setText("S/N: " + accessory.getDeviceSerial());
        String imageName = accessory.getAccessoryResourceImage();

        // The drawable is looked up by name at run time through getIdentifier, so the name from
        // the accessory must match a drawable in this package; Android returns 0 when none
        // matches.
        int imageResouce = theApp.getResources().getIdentifier(imageName,"drawable",theApp.getPackageName() );

        accessoryImageView.setImageResource(imageResouce);
    }


    /**
     * Chooses the layout by list size: 0 hides both panels and shows the no-sensor message, 1
     * shows only the first panel, and 2 shows both. Any other size leaves the views as the
     * previous call set them.
     */
    private void updateSensorsViews(){
        List<SensorData> sensorsInformation = null;
        try{
            sensorsInformation = SensorDetectionHandlerSingleton.getInstance().getSensorsInformation();
        }catch (IOException e){
            e.printStackTrace();
            // When the singleton cannot be obtained, the sensor panels keep their previous state.
            return;
        }
        if(sensorsInformation.size()==0){
            firstSensorLayout.setVisibility(View.GONE);
            secondSensorLayout.setVisibility(View.GONE);
            sensorSelectionStatusMessageLayout.setVisibility(View.VISIBLE);
            sensorSelectionStatusMessage.setText(R.string.no_sensor_detected_message);

        }else if(sensorsInformation.size()==1){
            firstSensorLayout.setVisibility(View.VISIBLE);
            secondSensorLayout.setVisibility(View.GONE);
            sensorSelectionStatusMessageLayout.setVisibility(View.GONE);
            sensorSelectionStatusMessage.setText(R.string.sensor_select_message);
            SensorData firstSensor = sensorsInformation.get(0);
            setInformationsForFirstSensor(firstSensor);
        }else if(sensorsInformation.size()==2){
            firstSensorLayout.setVisibility(View.VISIBLE);
            secondSensorLayout.setVisibility(View.VISIBLE);
            sensorSelectionStatusMessageLayout.setVisibility(View.GONE);
            sensorSelectionStatusMessage.setText(R.string.sensor_select_message);
            SensorData firstSensor = sensorsInformation.get(0);
            SensorData secondSensor = sensorsInformation.get(1);
            setInformationsForFirstSensor(firstSensor);
            setInformationsForSecondSensor(secondSensor);
        }

    }

    /**
     * Fills the left panel from one detection entry; the image name comes from the sensor
     * specification and is resolved to a drawable the same way as the accessory image.
     */
    public void setInformationsForFirstSensor(SensorData sensorData){
        firstSensorNameView.setText(sensorData.getSensorDescription());
        firstSensorSNView.setText("S/N: " + sensorData.getSerialNumber());
        firstSensorPNView.setText("P/N: " + sensorData.getArticleNumber());
        String imageName = sensorData.getSensorSpecification().getSensorImage();
        int imageResouce = theApp.getResources().getIdentifier(imageName,"drawable",theApp.getPackageName() );
        firstSensorImageView.setImageResource(imageResouce);
    }

    /**
     * Counterpart of setInformationsForFirstSensor for the right panel, called only when exactly
     * two sensors are detected.
     */
    public void setInformationsForSecondSensor(SensorData sensorData){
        secondSensorNameView.setText(sensorData.getSensorDescription());
        secondSensorSNView.setText("S/N: " + sensorData.getSerialNumber());
        secondSensorPNView.setText("P/N: " + sensorData.getArticleNumber());
        String imageName = sensorData.getSensorSpecification().getSensorImage();
        int imageResouce = theApp.getResources().getIdentifier(imageName,"drawable",theApp.getPackageName() );
        secondSensorImageView.setImageResource(imageResouce);
    }

    /**
     * Accessory read from ISenseApplication in onCreate; it supplies the pulse and endpoint
     * commands, parses accessory replies and provides the popup menu resource.
     */
    private AbstractAccessory accessory;

    @Override
    public void onResume() {
        // Registration runs on every resume, so coming back from another screen points the
        // application's messages at this handler again.
        super.onResume();
        // connect the activity to the application's message handler
        theApp.setHandler(handler);
        theApp.clearActionBar(this);
    }

    /**
     * The menu resource id comes from the accessory, so the items offered depend on the accessory
     * type; item clicks go to onMenuItemClick on this activity.
     */
    public void showPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        MenuInflater inflater = popup.getMenuInflater();

        inflater.inflate(accessory.getAccessoryMenuId(), popup.getMenu());
        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Most items open a configuration dialog behind an instanceof check on the accessory
        // subtype that dialog works with; when the check fails, the item is still reported as
        // handled by returning true.
        switch (item.getItemId()) {
            case R.id.menu_name:
                // The name dialog is offered for every accessory type, with no subtype check.
                SensorNameDialogFragment snd = new SensorNameDialogFragment();
                snd.setAccessory(accessory);
                snd.show(getSupportFragmentManager(), "sensorNameDialog");

                return true;
            case R.id.process_pressure_configuration:
                Log.d(TAG, "process pressure configuration pressed");
                if (accessory instanceof M100Abstract) {
                    Log.d(TAG, "going to show process pressure configuration dialog");
                    ProcessPressureConfigurationDialogFragment ppcd = new ProcessPressureConfigurationDialogFragment();
                    ppcd.show(getSupportFragmentManager(), "processPressureConfiguration");
                    ppcd.setAccessory(accessory);
                }
                return true;
            case R.id.analog_configuration:
                Log.d(TAG, "analog configuration pressed");
                if (accessory instanceof M100Abstract) {
                    Log.d(TAG, "going to show analog configuration dialog");
                    AnalogConfigurationDialogFragment acd = new AnalogConfigurationDialogFragment();
                    acd.show(getSupportFragmentManager(), "analogConfigurationDialog");
                    acd.setAccessory(accessory);
                } else {
                    Log.e(TAG, "This menu should not be visible");
                }
                return true;
            case R.id.modbus_configuration:
                Log.d(TAG, "modbus configuration pressed");
                if (accessory instanceof M100Abstract) {
                    Log.d(TAG, "going to show process pressure configuration dialog");
                    M100ModbusConfigDialogFragment mcd = new M100ModbusConfigDialogFragment();
                    mcd.show(getSupportFragmentManager(), "modbusConfiguration");
                    mcd.setAccessory(accessory);
                }
                return true;
            case R.id.sensor_type_configuration:
                Log.d(TAG, "sensor type configuration pressed");
                // Sensor type configuration opens only for M100_1WireAccessory instances.
                if (accessory instanceof M100_1WireAccessory) {
                    Log.d(TAG, "going to show sensor type configuration dialog");
                    SensorTypeConfigurationDialogFragment stcd = new SensorTypeConfigurationDialogFragment();
                    stcd.setAccessory(accessory);
                    stcd.show(getSupportFragmentManager(), "sensorTypeConfigurationDialog");
                } else {
                    Log.e(TAG, "This menu should not be visible");
                }
                return true;
            case R.id.change_blinking_frequency:
                Log.d(TAG, "change blinking frequency pressed");
                // Blinking frequency configuration opens only for M100_RS400Accessory instances.
                if (accessory instanceof M100_RS400Accessory) {
                    Log.d(TAG, "going to show process pressure configuration dialog");
                    M100ChangeBlinkingDialogFragment mcbd = new M100ChangeBlinkingDialogFragment();
                    mcbd.show(getSupportFragmentManager(), "changeBlinkingFrequency");
                    mcbd.setAccessory(accessory);
                }
                return true;
        }

        // Reached only for item ids not listed above; returning false marks the click as
        // unhandled.
        Log.e(TAG, "NOT STARTING DETECTION");
        return false;
    }

    /**
     * Processes one reply and then keeps the loop going. Accessory commands go to the accessory,
     * and endpoint data is forwarded when the application wants it. Otherwise the command goes to
     * the sensor detection handler. Each path that gets past the singleton lookup redraws the
     * views and queues the next pulse.
     */
    private void onResponse(Command command) {
        if (command.isAccessoryCommand()) {
            accessory.onResponse(command, theApp.getApplicationContext());
        }

        // Endpoint data is forwarded only when the accessory reports it as acquired and the
        // application still asks for endpoints.
        if (accessory.endPointDataAcquired() && theApp.requiresEndPoints()) {
            Log.d(TAG, "Update EndPoints Data");
            theApp.updateEndPointsData(accessory.getEndPointsData());
        }
        // In sensor mode every reply, including the fail comstat commands built for errors, goes
        // to the detection handler, which updates the list that updateSensorsViews reads.
        if(!theApp.requiresEndPoints()){
            Log.d(TAG, "SENSOR DATA NULL" );
            SensorDetectionHandler sensorDetectionHandler = null;
            try{
                sensorDetectionHandler = SensorDetectionHandlerSingleton.getInstance();
            }catch (IOException e){
                e.printStackTrace();
                // Returning here skips both the redraw and the rescheduling below, so this reply
                // queues no further pulse.
                return;
            }
            try{
                sensorDetectionHandler.onCMDResponse(command);

            }catch (Page.IncompletePageException e){
                e.printStackTrace();
            }catch (Page.WrongChecksumException e){
                e.printStackTrace();
            }
        }
        updateInterface();

        Message statusUpdateMessage = handler.obtainMessage(MESSAGE_PERIODIC_PULSE);
        // Clearing before posting keeps a single pending pulse even when several replies arrive
        // within one delay period.
        handler.removeCallbacksAndMessages(null);
        handler.sendMessageDelayed(statusUpdateMessage, DELAY_PERIODIC_PULSE_MS);

    }


    /**
     * Queues the next pulse command: the endpoint data command, the
     * accessory pulse command or the sensor detection command.
     */
    private void onPulse() {
        // Priority order: endpoint data when the application wants it, otherwise the accessory's
        // own pulse command when it has one, otherwise the detection command. Each pulse sends one
        // command, and the next pulse is scheduled by onResponse when the reply arrives.
        if (theApp.requiresEndPoints()) {
            Log.i(TAG, "Queueing get endpoint command");
            theApp.sendCommand(accessory.getEndPointDataCommand());
        } else {
            if (accessory.getPulseCommand() != null) {
                Log.i(TAG, "Queueing accessory pulse command");
                theApp.sendCommand(accessory.getPulseCommand());
            } else {
                Log.i(TAG, "Queueing sensor pulse command");
                Command pulseCommand = null;
                try{
                    // The detection command comes from the shared singleton, the same object that
                    // later parses its reply in onResponse.
                    pulseCommand = SensorDetectionHandlerSingleton.getInstance().getDetectionCMD();
                }catch(IOException e){
                    e.printStackTrace();
                    return;
                }
                theApp.sendCommand(pulseCommand);
            }
        }
    }

    /**
     * Handler for the messages sent to this activity.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // These are the messages that can be sent to us.
            switch (msg.what) {
                // This case has no break, so a connection failure also runs the disconnect branch
                // and returns to accessory selection.
                case ISenseApplication.MESSAGE_CONNECTION_FAILED:
                    Log.e(TAG, "MESSAGE_CONNECTION_FAILED");
                case ISenseApplication.MESSAGE_DISCONNECTED:
                    Log.i(TAG, "MESSAGE_DISCONNECTED");
                    theApp.returnToAccessorySelection(SensorSelection.this);
                    break;
                case ISenseApplication.MESSAGE_ERROR:
                    Log.i(TAG, "MESSAGE_ERROR");
                    // The command type string picks which fail comstat command is passed to
                    // onResponse, so an error goes through the same path as a real reply and
                    // polling continues; for example "C100" yields C100FailComstat.
                    String commandType = msg.getData().getString(
                            "commandType");
                    Log.i(TAG, "Command type: " + commandType);
                    // A null type skips every branch here and also falls through to the timeout
                    // case below.
                    if (commandType != null) {
                        if (commandType.equals("Command")) {
                            SensorSelection.this.onResponse(new C200FailComstat());
                            Log.d(TAG, "C200 fail comstat");
                            break;
                        } else if (commandType.equals("C100")) {
                            SensorSelection.this.onResponse(new C100FailComstat());
                            Log.d(TAG, "C100 fail comstat");
                            break;
                        } else if (commandType.equals("C101")) {
                            SensorSelection.this.onResponse(new C101FailComstat());
                            Log.d(TAG, "C101 fail comstat");
                            break;
                        }
                    }
                    // an error of unknown command type is handled as a timeout
                case ISenseApplication.MESSAGE_TIMEOUT:
                    Log.i(TAG, "MESSAGE_TIMEOUT RECEIVED");
                    // onTimeout finishes the activity, so this branch queues no further pulse.
                    SensorSelection.this.onTimeout();
                    break;
                // Not-ready is only logged; it changes no state and queues nothing.
                case ISenseApplication.MESSAGE_NOT_READY:
                    Log.i(TAG, "MESSAGE_NOT_READY");
                    break;
                case ISenseApplication.MESSAGE_INBOUND:
                    Log.i(TAG, "MESSAGE_INBOUND");
                    // msg.obj is cast to Command without a check, so the application must post
                    // MESSAGE_INBOUND with a Command object.
                    SensorSelection.this.onResponse((Command) msg.obj);
                    break;
                case MESSAGE_PERIODIC_PULSE:
                    Log.d("HANDLER", "PULSING");
                    SensorSelection.this.onPulse();
                    break;
                default:
                    Log.i(TAG, "Received message " + msg.what + " by handle.");
                    // Unknown codes queue an extra pulse without first clearing any pulse already
                    // pending.
                    Message statusUpdateMessage = obtainMessage(MESSAGE_PERIODIC_PULSE);
                    sendMessageDelayed(statusUpdateMessage, DELAY_PERIODIC_PULSE_MS);
                    break;
            }
        }
    };
    /**
     * Ends the activity with the timeout code and the launching intent as its data; it is reached
     * from MESSAGE_TIMEOUT and from errors whose command type is null or not recognised.
     */
    public void onTimeout() {
        Log.d(TAG, "onTimeout");
        setResult(SensorOptions.RETURN_ACTIVITY_TIMEOUT_CODE, this.getIntent());
        finish();

    }

}
