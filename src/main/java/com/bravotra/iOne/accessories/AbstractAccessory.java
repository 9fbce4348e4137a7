package com.bravotra.iOne.accessories;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.bravotra.iOne.protocol.Command;
import com.bravotra.iOne.protocol.commands.C011;
import com.bravotra.iOne.sensors.SensorSpecification;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is an abstract representation of an accessory object.
 * An accessory is a smart peripheral in charge of provide physical inputs and output ports for the sensors
 * which should be connected to it.
 * An accessory is identified by his accessory type name and his name.
 * It is important to note that this abstract class is not designed to describe any kind of accessory which is independent
 * from the platform: this is why all provided functionalities in this class refer to the specific
 * communication protocol.
 */
public abstract class AbstractAccessory implements Serializable {
    /**
     * Name-change flow: startNameRequest sets GET_INFORMATION, a subclass moves to GOT_INFORMATION
     * on the get reply, startNameChange sets SET_INFORMATION, and a set reply returns to NONE.
     */
    public enum StateNameChange {NONE, GET_INFORMATION, GOT_INFORMATION, SET_INFORMATION};

    private String TAG = "AbstractAccessory";
    /**
     * deviceTag keeps the full scanned text, while name has any " [serial:...]" suffix stripped.
     */
    protected String deviceTag;                        // Important identifier! set at the creation time of the object
    private String name;                        //Name assigned to the accessory device
    protected String address;                   //Device address of the device
    private String serialNumber;                //Device serial number, manually inserted/obtained
    private boolean connectable;                //Defines if the accessory device is connectable
    private SensorSpecification sensorSpecification;    //Embedded specification relative to the platform runtime environment
    private String btType = null;               //Bluetooth type (classic, smart...)

    //Device specific protocol fields
    protected String deviceDescription = null;
    protected String manufacturer = null;
    protected String deviceSerial = null;
    protected String firmwareVersion = null;
    protected String hardwareVersion = null;

    //Managements fields
    protected String newName = "";
    protected StateNameChange nameChangeState = StateNameChange.NONE;

    //changing state management
    public interface ChangeListener
    {
        // Used to notify the user that state has changed
        public void onStatusChanged();
    }

    /**
     * Plain list, so registering a listener twice delivers every notification twice. Listeners are
     * screens of this process: the list is not serialized, and a deserialized copy starts empty.
     */
    transient ArrayList<ChangeListener> changeListeners = new ArrayList<AbstractAccessory.ChangeListener>();    // managed by the registering or unregistering methods

    protected AbstractAccessory(String devName, int type, String address, String serialNumber, boolean connectable) {
        //Initialize the accessory object with the fields read during the scanning procedure
        this.deviceTag = devName;

        this.name = deviceTag;

        Log.d("SENSOR", "device tag is: " + this.deviceTag);

        this.serialNumber = serialNumber;

        // A tag of the form "name [serial:...]" carries the serial number
        Pattern pattern = Pattern.compile("(.*)(?:\\s\\[(.*):.*])");
        // Example: "iLink [A12:B]" gives name "iLink" and serial "A12". A serial found in the tag
        // overrides the serialNumber argument.
        Matcher matcher = pattern.matcher(name);
        if (matcher.find()) {
            name = matcher.group(1);
            this.serialNumber = matcher.group(2);
        }
        this.address = address;
        this.sensorSpecification = null;
        this.connectable = connectable;
        // Dual-mode devices count as LE; any other type leaves btType null.
        switch (type) {
            case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                this.btType = "Classic";
                break;
            case BluetoothDevice.DEVICE_TYPE_DUAL:
                this.btType = "LE";
                break;
            case BluetoothDevice.DEVICE_TYPE_LE:
                this.btType = "LE";
                break;
        }
    }

    /**
     * Never returns null: a null tag becomes "(noname)" and any unmatched tag gets an
     * ILinkAccessory. Checks are substring tests and the first match wins, so a tag containing
     * "27E" is an ILinkAccessory whatever else it contains.
     */
    public static AbstractAccessory instantiateAccessory(String deviceTag, int type, String address, String serialNumber, boolean connectable){
        AbstractAccessory accessory = null;
        if(deviceTag == null){
            deviceTag = "(noname)";
        }
        if(deviceTag.contains("27E")){ //This is iLink
            accessory = new ILinkAccessory(deviceTag, type, address, serialNumber, connectable);
        } else if(deviceTag.contains("0000067E")){    //This is J-Box
            accessory = new JBoxAccessory(deviceTag, type, address, serialNumber, connectable);
        } else if(deviceTag.contains("0000077E")){ //This is M100 BT, 1 wire
            accessory = new M100_1WireAccessory(deviceTag, type, address, serialNumber, connectable);
        } else if(deviceTag.contains("0100077E")){ //This is M100 BT, RS400
            accessory = new M100_RS400Accessory(deviceTag, type, address, serialNumber, connectable);
        } else { //Accessory not recognized
            Log.d("Abstract Accessory", "Error in identifying the accessory");
            accessory = new ILinkAccessory(deviceTag, type, address, serialNumber, connectable);
        }

        return accessory;
    }

    //change management methods

    protected void notifyStatusChanged()
    {
        // Iterates over a copy: the wizards unregister from inside onStatusChanged on their last step.
        for(ChangeListener listener : new ArrayList<ChangeListener>(changeListeners))
            listener.onStatusChanged();
    }


    //Getter methods

    public String getName() {
        return name;
    }

    public String getDeviceTag() {
        return deviceTag;
    }

    //Returns accessory accessory properly formatted
    public String getType() {
        // Classic maps to "BT2", LE and dual to "BT4"; an unknown type (btType null) gives "".
        String type = "";
        if ("Classic".equals(btType)) {
            type = "BT2";
        } else if ("LE".equals(btType)) {
            type = "BT4";
        }
        return type;
    }

    //Returns address of accessory
    public String getAddress() {
        return address;
    }

    //Returns the serial number of the accessory
    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber){ this.serialNumber = serialNumber; }

    //This method defines the accessory sensor specification based on the runtime environment,
    // meaning that this device accessory is able to understand the different input and output configurations
    // which it can have on the different ports
    public void setSensorSpecification(SensorSpecification sensorSpecification) {
        this.sensorSpecification = sensorSpecification;
    }

    public SensorSpecification getSensorSpecification() {
        return sensorSpecification;
    }

    //This method defines if the accessory is currently in a connectable state
    public void setConnectable(boolean connectable){ this.connectable = connectable; }
    public boolean isConnectable(){ return this.connectable; }

    //update information command
    public Command getUpdateDataCommand() {
        //base class always uses device identity
        return new C011();
    }

    //common functionality for name change with virtual methods

    //notify result (base class only handles devices responding with C011 responses)
    public void onResponse(Command command, Context context) {
        Log.d(TAG, "onResponse");
        Log.d(TAG, "onResponse command type: " + command.getType());

        // A GET reply only fills the identity fields; moving the name-change state on is left to
        // subclasses.
        if(command instanceof C011 && command.getType() == Command.Type.GET) {
            Log.d(TAG, "Received C011 Command");

            C011 cmd = (C011) command;

            deviceDescription = cmd.getDeviceDescription();
            manufacturer = cmd.getManufacturer();
            deviceSerial = cmd.getSerialNumber();
            firmwareVersion = cmd.getFirmwareVersion();
            hardwareVersion = cmd.getHardwareVersion();

            Log.d(TAG, "AbstractAccessory address: " + address);
            Log.d(TAG, "AbstractAccessory description: " + deviceDescription);
            Log.d(TAG, "AbstractAccessory Manufacturer: " + manufacturer);
            Log.d(TAG, "AbstractAccessory Serial: " + deviceSerial);
            Log.d(TAG, "AbstractAccessory Firmware: " + firmwareVersion);
            Log.d(TAG, "AbstractAccessory Hardware: " + hardwareVersion);

        } else if(command instanceof C011 && command.getType() == Command.Type.SET) {
            // A SET reply carries no name back, so the requested newName becomes the description,
            // is stored under "abstractAccessory" + address, and the flow ends at NONE.
            deviceDescription = newName;
            Log.e(TAG, "Name is now: " + deviceDescription);
            saveToPreferences("abstractAccessory" + address, deviceDescription, context);
            nameChangeState = StateNameChange.NONE;
            notifyStatusChanged();
        } else {
            Log.d(TAG, "Command not recognized by abstract sensor default class");
        }
    }

    //note: pulse command is always handled first so we can overload base functionality to send that data once finished
    //overloader should still call base method, but only use return value if that returns null
    public Command getPulseCommand() {

        // Null in NONE lets overriding classes see that no name work is pending and fall back to
        // their own commands.
        Command pulsecmd = null;

        Log.d(TAG, "get pulse command");
        switch(nameChangeState) {
            case GET_INFORMATION:
            // GOT_INFORMATION keeps sending the get command, so the name is re-read on every pulse
            // until a change is started or the state is reset.
            case GOT_INFORMATION:
                Log.d(TAG, "pulse command: getGetNameCommand");
                pulsecmd = getGetNameCommand();
                break;
            case SET_INFORMATION:
                Log.d(TAG, "pulse command: getSetNameCommand");
                pulsecmd = getSetNameCommand();
                break;
            default:
                break;
        }
        return pulsecmd;
    }

    //abstract name change methods which virtually get or set information depending on the type of accessory
    public abstract Command getGetNameCommand();
    public abstract Command getSetNameCommand();

    public void registerToChangeEvent(ChangeListener listener) {
        changeListeners.add(listener);
    }

    public void unregisterToChangeEvent(ChangeListener listener)
    {
        changeListeners.remove(listener);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        changeListeners = new ArrayList<AbstractAccessory.ChangeListener>();
    }

    public void startNameChange(String newName) {

        // Null or empty names are ignored and the state is left as it was.
        if(newName == null || newName.isEmpty()){
            Log.e(TAG, "NO NEW NAME INSERTED");
            return;
        }

        this.newName = newName;
        // No listener is notified here; the set command goes out on the next getPulseCommand call.
        nameChangeState = StateNameChange.SET_INFORMATION;
    }

    protected void setNameChangeState(StateNameChange newState) {
        this.nameChangeState = newState;

        //no matter why state changes we notify the handlers
        notifyStatusChanged();
    }

    public StateNameChange getStateNameChange()
    {
        return this.nameChangeState;
    }

    /**
     * Every accessory stores its displayed name under "abstractAccessory" + address in this
     * private preferences file.
     */
    protected void saveToPreferences(String key, String value, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("com.bravotra.iOne", Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        // commit() writes synchronously on the calling thread; its boolean result is ignored.
        editor.commit();
    }


    public void startNameRequest() {
        // Unlike setNameChangeState, this does not notify listeners.
        nameChangeState = StateNameChange.GET_INFORMATION;
    }

    public abstract boolean endPointDataAcquired();
    public boolean isEndPointLocked(int index){return false;}

    //EndPoint virtuals
    public abstract Command getEndPointDataCommand();
    public abstract short[] getEndPointsData();

    public String getDeviceDescription()
    {
        return deviceDescription;
    }

    public String getDeviceSerial()
    {
        return deviceSerial;
    }

    public void resetToDefaultStates()
    {
        // Clears only the name-change state; newName and the identity fields already read are
        // kept.
        nameChangeState = StateNameChange.NONE;
    }

    public abstract String getProductNumber();

    //menu ID type

    public abstract int getAccessoryMenuId();

    //Accessory type name: this is the longer name to use when presenting the accessory to the final user
    public abstract String getAccessoryTypeName();

    //Drawable sensor image
    public abstract String getSensorImage();

    //Drawable accessory image: this is a more detailed description of the accessory type,
    //including information relative to the number of usable IO ports
    public abstract String getAccessoryResourceImage();
}
