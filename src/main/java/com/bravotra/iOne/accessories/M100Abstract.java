/*
 * Builds the command traffic for a family of Bluetooth accessories that work by polling, and keeps
 * the results. getPulseCommand picks the next command to send by checking a chain of per-feature
 * state machines in a fixed order. onResponse routes each reply by command class, GET or SET type
 * and CE600 value identifier to a handler, which stores the data and moves that feature's state
 * on. Multi-step reads and writes keep lists of pending commands whose head is sent again on every
 * pulse until a matching reply removes it. Most features first need the endpoint type table filled
 * from a C020 reply. Writes first request an EEPROM-open command, which the pulse sends ahead of
 * everything else.
 */
package com.bravotra.iOne.accessories;

import android.content.Context;
import android.util.Log;

import com.bravotra.iOne.accessories.analogConfiguration.AnalogConfigurationData;
import com.bravotra.iOne.protocol.Command;
import com.bravotra.iOne.protocol.CommandForEndpoint;
import com.bravotra.iOne.protocol.commands.C020;
import com.bravotra.iOne.protocol.commands.C090;
import com.bravotra.iOne.protocol.commands.CE000;
import com.bravotra.iOne.protocol.commands.CE010;
import com.bravotra.iOne.protocol.commands.CE100;
import com.bravotra.iOne.protocol.commands.CE101;
import com.bravotra.iOne.protocol.commands.CE102;
import com.bravotra.iOne.protocol.commands.CE103;
import com.bravotra.iOne.protocol.commands.CE200;
import com.bravotra.iOne.protocol.commands.CE201;
import com.bravotra.iOne.protocol.commands.CE600;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps every piece of configuration state for the accessory in instance fields. Subclasses add
 * only the list of analog sensor selections and the identity used by the salinity checks at the
 * end of getPulseCommand.
 */
public abstract class M100Abstract extends AbstractAccessory {
    // ivars
    private static int modbusAddressVID = 0x02;
    private static int baudrateVID;
    /**
     * These value identifiers go into CE600 GET and SET commands. onResponse tells CE600 replies
     * apart by comparing a reply's value identifier with them, so each identifier selects exactly
     * one handler.
     */
    private static int serialModeVID = 0x01;
    private static int processPressureVID = 0x20013;
    private static int eepromVID = 0xFFFF0000;
    private static int aDOSalinityVID = 0x20016;
    private static int oDOSalinityVID = 0x40014;

    /**
     * Holds one AnalogConfigurationData per endpoint. An entry is created when the first reply for
     * an endpoint arrives, and getAnalogDataForEndpoint finds it by a linear search on the
     * endpoint number.
     */
    private ArrayList<AnalogConfigurationData> analogEndpointsData;
    /**
     * generateSetAnalogDataCommandQueue reads this without a null check, so startAnalogSetData
     * must store it before the analog state reaches SET_DATA.
     */
    private AnalogConfigurationData newDataToSet; // when creating new analog data, keep it stored here

    private String TAG = "M100 Abstract";

    protected M100Abstract(String devName, int type, String address, String serialNumber, boolean connectable) {
        super(devName, type, address, serialNumber, connectable);
        this.analogEndpointsData = new ArrayList<>();
    }

    @Override
    public String getSensorImage() {
        return "bluetooth_default";
    }

    public abstract String[] getPossibleSensorSelectionsForAnalogSettings();

    /**
     * Returns the single next command to send, or null when nothing is pending. Priority runs from
     * an EEPROM open to the superclass's tasks, sensor type, analog configuration, lock retrieval,
     * process pressure, Modbus, forced hold mode and finally the lazy reads of pressure and
     * salinity. Calling it does not change any queue, so an unanswered command is returned again
     * on the next pulse.
     */
    @Override
    public Command getPulseCommand() {
        Command command;

        // handle EEPROM open/close
        switch (stateEEPROM) {
            // This check comes before the superclass so that the unlock command reaches the device
            // before any write that the caller queued right after openEEPROM. The state stays
            // TO_OPEN, and the command is re-sent, until onResponse sees the matching CE600 reply.
            case TO_OPEN: {
                Log.d(TAG, "pulse command: open eeprom");
                return getOpenEEPROMCommand();
            }
            default:
            {
                break;
            }
        }

        // first pass pulse on generic accessory tasks
        command = super.getPulseCommand();
        // Generic accessory work such as the name change takes precedence over every feature
        // below.
        if (command != null) {
            return command;
        }

        // handle specific tasks
        switch (stateSensorTypeConfiguration) {
            // The sensor type is read in both GET_DATA and GOT_DATA, so it keeps being polled
            // after the first answer until another call changes this state.
            case GET_DATA:
            case GOT_DATA: {
                Log.d(TAG, "check sensor type config");
                Log.d(TAG, "pulse command: getGetSensorTypeCommand");
                return getGetSensorTypeCommand();
            }
            // The set command targets the head of endpointsToSet, and the head moves on only when
            // onSetSensorTypeResponse confirms that endpoint.
            case SET_DATA: {
                Log.d(TAG, "check sensor type config");
                Log.d(TAG, "pulse command: getSetSensorTypeCommand");
                return getSetSensorTypeCommand();
            }
            default: {
                break;
            }
        }

        // handle specific tasks
        switch (stateAnalogConfiguration) {
            // The per-endpoint queue depends on the endpoint types and on the sensor type.
            // Whichever is missing is requested first, with endpoint data before sensor type, and
            // the queue is built only once both are known.
            case GET_DATA: {
                Log.d(TAG, "stateAnalogConfiguration: GET DATA");
                if (gotEndPointData && gotSensorType) {
                    // The queue is set back to null when it drains, so a later GET_DATA pass
                    // builds a fresh one.
                    if (getAnalogDataCommandQueue == null) {
                        generateAnalogDataCommandQueue();
                    }
                    // This only peeks at the head. The reply handler removes it.
                    return getNextAnalogInfoCommand();
                } else {
                    if (gotEndPointData) {
                        return getGetSensorTypeCommand();
                    }
                    else {
                        return getEndPointDataCommand();
                    }
                }
            }
            // Once analog data is complete, the pulse keeps asking for the sensor type while the
            // state stays GOT_DATA.
            case GOT_DATA: {
                Log.d(TAG, "stateAnalogConfiguration: GOT DATA");
                return getGetSensorTypeCommand();
            }
            // The set queue is built from newDataToSet on the first pulse in SET_DATA and is then
            // worked through one head at a time.
            case SET_DATA: {
                Log.d(TAG, "stateAnalogConfiguration: SET DATA");
                if (setAnalogDataCommandQueue == null) {
                    generateSetAnalogDataCommandQueue();
                }
                return getNextSetDataCommand();
            }
            default: {
                break;
            }
        }

        // handle specific tasks
        switch (stateLockRetrieval) {
            // A missing or empty queue makes control fall into the default branch, so the pulse
            // goes on to the next feature.
            case GET_DATA: {
                Log.d(TAG, "stateLockRetrieval: GET DATA");
                if (getLocksQueue != null && getLocksQueue.size() > 0) {
                    return getNextLockRetrievalCommand();
                }
            }
            default: {
                break;
            }
        }

        // handle specific tasks
        switch(stateProcessPressureConfiguration) {
            // The pressure is read while the state is GET_DATA, and the handler moves it to
            // GOT_DATA.
            case GET_DATA: {
                Log.d(TAG, "stateProcessPressureConfiguration: GET DATA");
                return getGetProcessPressureCommand();
            }
            // Like the other GOT_DATA states, this one polls the sensor type until the state
            // changes.
            case GOT_DATA: {
                Log.d(TAG, "stateProcessPressureConfiguration: GOT DATA");
                return getGetSensorTypeCommand();
            }
            // The state stays SET_DATA_NEW_VALUE, and the write is repeated, until onResponse sees
            // a CE600 SET reply carrying the process pressure identifier.
            case SET_DATA_NEW_VALUE: {
                Log.d(TAG, "stateProcessPressureConfiguration: SET DATA");
                return getSetProcessPressureCommand();
            }
            default: {

            }
        }

        // handle specific tasks
        switch(stateModbusConfiguration) {
            // The Modbus read runs address, then baudrate, then serial mode, and each response
            // handler moves the state to the next step. The write runs in the same order.
            case GET_MODBUS_ADDRESS_DATA: {
                Log.d(TAG, "stateModbusConfiguration: GET MODBUS ADDRESS DATA");
                return getGetModbusAddressCommand();
            }
            case GET_BAUDRATE_DATA: {
                Log.d(TAG, "stateModbusConfiguration: GET BAUDRATE DATA");
                return getGetBaudrateCommand();
            }
            case GET_SERIAL_MODE_DATA: {
                Log.d(TAG, "stateModbusConfiguration: GET SERIAL MODE DATA");
                return getGetSerialModeCommand();
            }
            case GOT_DATA: {
                Log.d(TAG, "stateModbusConfiguration: GOT DATA");
                return getGetSensorTypeCommand();
            }
            case SET_MODBUS_ADDRESS_DATA: {
                Log.d(TAG, "stateModbusConfiguration: SET MODBUS ADDRESS");
                return getSetModbusAddressCommand();
            }
            case SET_BAUDRATE_DATA: {
                Log.d(TAG, "stateModbusConfiguration: SET BAUDRATE");
                return getSetBaudrateCommand();
            }
            case SET_SERIAL_MODE_DATA: {
                Log.d(TAG, "stateModbusConfiguration: SET SERIAL MODE");
                return getSetSerialModeCommand();
            }
            default: {
                break;
            }
        }

        // The hold commands are worked through from the head of holdModeCommandQueue. Once it is
        // empty the state goes back to NONE, and the pulse goes on to the lazy reads below.
        switch (stateHoldMode) {
            case SETTING_HOLD_MODE: {
                Log.d(TAG, "stateHoldMode: SETTING HOLD MODE");

                command = getForceHoldModeCommand();

                if (command == null) {
                    setStateHoldMode(StateHoldMode.NONE);
                } else {
                    return command;
                }

                break;
            }
            default: {
                break;
            }

        }

        // These reads fill values that are still unknown whenever no feature is busy. Process
        // pressure is fetched for every subclass, and each salinity only for its own subclass.
        // Once they are all set, an idle pulse returns null.
        if(processPressure == null) {
            Log.e("M100 Abstract", "PROCESS PRESSURE GET");
            return getGetProcessPressureCommand();
        }
        if(aDOSalinity == null && this instanceof M100_1WireAccessory) {
            Log.e("M100 Abstract", "aDO Salinity GET");
            return getGetADOSalinityCommand();
        }
        if(oDOSalinity == null && this instanceof M100_RS400Accessory) {
            Log.e("M100 Abstract", "oDO Salinity GET");
            return getGetODOSalinityCommand();
        }

        return null;
    }

    @Override
    public void onResponse(Command command, Context context) {
        super.onResponse(command, context);
        Log.d(TAG, "onResponse");

        if (command instanceof C090 && command.getType() == Command.Type.GET) {
            onGetNameResponse((C090) command, context);
        } else if (command instanceof C090 && command.getType() == Command.Type.SET) {
            onSetNameResponse((C090) command, context);
        } else if (command instanceof CE010 && command.getType() == Command.Type.GET) {
            onGetSensorTypeResponse((CE010) command);
        } else if (command instanceof CE010 && command.getType() == Command.Type.SET) {
            onSetSensorTypeResponse((CE010) command);
        } else if (command instanceof C020) {
            onGetEndpointDataResponse((C020) command);
        } else if (command instanceof CE600 && stateEEPROM == StateEEPROM.TO_OPEN && ((CE600)command).getValueId() == eepromVID) {
            onSetEEPROM();
        } else if ((command instanceof CE000) && (stateLockRetrieval == StateLockRetrieval.GET_DATA) && command.getType() == Command.Type.GET) {
            onGetLockRetrievalResponse((CE000) command);
        } else if (((command instanceof CE000)
                || (command instanceof CE100)
                || (command instanceof CE101)
                || (command instanceof CE102))
                && command.getType() == Command.Type.GET) {
            // Lock status, scaling, alarm and hold replies gathered during an analog read all go
            // into the same per-endpoint data.
            onGetAnalogConfigurationResponse((CommandForEndpoint) command);
        } else if (((command instanceof CE100)
                || (command instanceof CE101)
                || (command instanceof CE102)
                || (command instanceof CE201))
                && command.getType() == Command.Type.SET) {

            // The SET acknowledgements for scaling, alarm, hold and per-alarm-endpoint CE201
            // commands only move the set queue forward.
            onSetAnalogConfigurationResponse((CommandForEndpoint) command);
        } else if (command instanceof CE200 && command.getType() == Command.Type.GET) {
            onGetAlarmFlagSetResponse((CE200) command);
        } else if (command instanceof CE600 && command.getType() == Command.Type.GET && ((CE600) command).getValueId() == processPressureVID) {
            // GET replies for CE600 are told apart only by value identifier, so each stored value
            // is updated whenever its identifier comes back, whatever feature state is active.
            onGetProcessPressureResponse((CE600) command);
        }
        else if (command instanceof CE600 && command.getType() == Command.Type.GET && ((CE600) command).getValueId() == aDOSalinityVID) {
            onGetADOSalinityResponse((CE600) command);
        }
        else if (command instanceof CE600 && command.getType() == Command.Type.GET && ((CE600) command).getValueId() == oDOSalinityVID) {
            onGetODOSalinityResponse((CE600) command);
        }
        else if (command instanceof CE600 && command.getType() == Command.Type.GET && ((CE600) command).getValueId() == modbusAddressVID) {
            onGetModbusAddressResponse((CE600) command);
        } else if (command instanceof CE600 && command.getType() == Command.Type.GET && ((CE600) command).getValueId() == baudrateVID) {
            onGetBaudrateResponse((CE600) command);
        } else if (command instanceof CE600 && command.getType() == Command.Type.GET && ((CE600) command).getValueId() == serialModeVID) {
            onGetSerialModeResponse((CE600) command);
        } else if (command instanceof CE600 && command.getType() == Command.Type.SET && ((CE600) command).getValueId() == modbusAddressVID && stateModbusConfiguration == StateModbusConfiguration.SET_MODBUS_ADDRESS_DATA) {
            // SET acknowledgements are accepted only while the matching step is active, so a stray
            // acknowledgement cannot move the Modbus chain forward.
            onSetModbusAddressResponse();
        } else if (command instanceof CE600 && command.getType() == Command.Type.SET && ((CE600) command).getValueId() == baudrateVID && stateModbusConfiguration == StateModbusConfiguration.SET_BAUDRATE_DATA) {
            onSetBaudrateResponse();
        } else if (command instanceof CE600 && command.getType() == Command.Type.SET && ((CE600) command).getValueId() == serialModeVID && stateModbusConfiguration == StateModbusConfiguration.SET_SERIAL_MODE_DATA) {
            onSetSerialModeResponse();
        } else if (command instanceof CE600 && command.getType() == Command.Type.SET && ((CE600) command).getValueId() == processPressureVID && stateProcessPressureConfiguration == StateProcessPressureConfiguration.SET_DATA_NEW_VALUE) {
            onSetProcessPressureResponse();
        } else if (command instanceof CE103 && command.getType() == Command.Type.SET && stateHoldMode == StateHoldMode.SETTING_HOLD_MODE) {

            // Forced hold mode replies count only while a hold mode change is in progress.
            onSetForcedHoldMode((CE103) command);
        }
    }
    //endregion


    // region Commands
    private int currentSensorType;
    /**
     * Set by any CE010 GET reply and cleared once a sensor type write finishes. The analog read
     * and getPossibleUnitsForCurrentSensor wait for it.
     */
    private Boolean gotSensorType = false;
    /**
     * Filled by setSensorType with all sensor endpoints and reduced by one after each confirmed
     * CE010 SET.
     */
    private ArrayList<Integer> endpointsToSet; // only used in context of sensor type set

    public int getCurrentSensorType() {
        return currentSensorType;
    }
    //endregion

    //region Commands
    private ArrayList<CommandForEndpoint> getAnalogDataCommandQueue;
    /**
     * These two lists hold the pending analog read and write commands, with the head always being
     * the one in flight. Each is null when no pass is running and is built lazily by
     * getPulseCommand.
     */
    private ArrayList<CommandForEndpoint> setAnalogDataCommandQueue;

    private StateSensorTypeConfiguration stateSensorTypeConfiguration = StateSensorTypeConfiguration.NONE;
    private StateAnalogConfiguration stateAnalogConfiguration = StateAnalogConfiguration.NONE;
    private StateProcessPressureConfiguration stateProcessPressureConfiguration = StateProcessPressureConfiguration.NONE;

    // modbus
    private StateModbusConfiguration stateModbusConfiguration = StateModbusConfiguration.NONE;

    private StateLockRetrieval stateLockRetrieval = StateLockRetrieval.NONE;

    private StateEEPROM stateEEPROM = StateEEPROM.NONE;

    // forced hold mode
    private StateHoldMode stateHoldMode = StateHoldMode.NONE;

    /**
     * Lock flags by endpoint index, sized like endPointsData so that every index of the lock queue
     * fits.
     */
    private short[] endPointsLockData = new short[5];

    public enum StateSensorTypeConfiguration {
        NONE, GET_DATA, GOT_DATA, SET_DATA
    }

    public enum StateAnalogConfiguration {
        NONE, GET_DATA, GOT_DATA, SET_DATA, FINISHED
    }

    /**
     * The GET states follow each other in order before GOT_DATA, and the SET states also follow
     * each other in order before NONE.
     */
    public enum StateModbusConfiguration {
        NONE, GET_MODBUS_ADDRESS_DATA, GET_BAUDRATE_DATA, GET_SERIAL_MODE_DATA, GOT_DATA, SET_MODBUS_ADDRESS_DATA, SET_BAUDRATE_DATA, SET_SERIAL_MODE_DATA
    }

    public enum StateProcessPressureConfiguration {
        NONE,GET_DATA, GOT_DATA, SET_DATA_NEW_VALUE
    }

    public enum StateEEPROM {
        NONE, TO_OPEN
    }

    public enum StateLockRetrieval {
        NONE,GET_DATA,GOT_DATA
    }

    public enum StateHoldMode {
        NONE,SETTING_HOLD_MODE
    }

    //endregion

    public void startSensorTypeConfiguration() {
        setStateSensorTypeConfiguration(StateSensorTypeConfiguration.GET_DATA);
    }

    private void setStateSensorTypeConfiguration(StateSensorTypeConfiguration state) {
        stateSensorTypeConfiguration = state;
        notifyStatusChanged();
    }

    /**
     * Without endpoint data it sends the C020 request instead, because sensor endpoints come from
     * that table. The first sensor endpoint is asked, so at least one endpoint of type 0x07 must
     * be present.
     */
    public Command getGetSensorTypeCommand() {
        if (!gotEndPointData) {
            return getEndPointDataCommand();
        }
        ArrayList<Integer> sensorEndpoints = getSensorEndpoints();
        return new CE010(Command.Type.GET, sensorEndpoints.get(0));
    }

    /**
     * Sends the type chosen in setSensorType to the head of endpointsToSet. The list must not be
     * empty while the state is SET_DATA, because the head is read without a check.
     */
    public Command getSetSensorTypeCommand() {
        int endpointToSet = endpointsToSet.get(0);
        CE010 command = new CE010(Command.Type.SET, endpointToSet);
        command.setSensorType(newSensorTypeToSet);
        return command;
    }

    /**
     * The device code for the next sensor type write, set from a selection index by setSensorType.
     */
    private short newSensorTypeToSet;

    /**
     * Maps selection index 0, 1, 2 or 3 to device code 0x100, 0x101, 0x102 or 0x200, the reverse
     * of onGetSensorTypeResponse. For example, index 2 sends 0x102. It then targets every sensor
     * endpoint and requests an EEPROM open, so the open command goes out before the first CE010
     * SET.
     */
    public void setSensorType(int i) {
        Log.d(TAG, "SENSOR TYPE IN SET SENSOR TYPE: " + i);
        switch (i) {
            case 0:
                newSensorTypeToSet = (short) 0x100;
                break;
            case 1:
                newSensorTypeToSet = (short) 0x101;
                break;
            case 2:
                newSensorTypeToSet = (short) 0x102;
                break;
            case 3:
                newSensorTypeToSet = (short) 0x200;
                break;
            // Any other index leaves the previously chosen code in place.
            default:
                break;
        }

        this.endpointsToSet = getSensorEndpoints();

        // The open request must be set before the state change below, because the pulse checks the
        // EEPROM state first.
        openEEPROM();

        setStateSensorTypeConfiguration(StateSensorTypeConfiguration.SET_DATA);
    }

    public StateSensorTypeConfiguration getStateSensorTypeConfiguration() {
        return stateSensorTypeConfiguration;
    }

    /**
     * Turns the device code back into the selection index used by the unit and alarm maps. For
     * example, 0x200 gives 3. Any unknown code is logged and treated as index 0.
     */
    private void onGetSensorTypeResponse(CE010 command) {
        short sensorType = command.getSensorType();
        switch (sensorType) {
            case 0x100:
                currentSensorType = 0;
                break;
            case 0x101:
                currentSensorType = 1;
                break;
            case 0x102:
                currentSensorType = 2;
                break;
            case 0x200:
                currentSensorType = 3;
                break;
            default:
                Log.e(TAG, "A wrong answer has been returned");
                currentSensorType = 0;
                break;
        }

        gotSensorType = true;

        // Only a read in progress moves to GOT_DATA, because this reply also arrives from the many
        // other places that poll the sensor type.
        if (stateSensorTypeConfiguration == StateSensorTypeConfiguration.GET_DATA) {
            setStateSensorTypeConfiguration(StateSensorTypeConfiguration.GOT_DATA);
        }
    }

    /**
     * Removes the head endpoint only when the reply names that same endpoint, so a mismatched
     * reply leaves the head to be sent again.
     */
    private void onSetSensorTypeResponse(CE010 command) {
        Log.d(TAG, "GOT SET COMMAND CE010");
        if (endpointsToSet.size() != 0) {
            int endpoint = endpointsToSet.get(0);
            Log.d(TAG, "ENDPOINT: " + endpoint);
            Log.d(TAG, "ENDPOINT IN COMMAND: " + command.getEndpoint());

            if (endpoint == command.getEndpoint()) {
                endpointsToSet.remove(0);
            }
        }

        // When every endpoint is confirmed, the cached type is marked stale so that the next read
        // fetches the new value.
        if (endpointsToSet.size() == 0 && stateSensorTypeConfiguration == StateSensorTypeConfiguration.SET_DATA) {
            gotSensorType = false; // must get sensor type again after set command
            setStateSensorTypeConfiguration(StateSensorTypeConfiguration.NONE);
        }
    }
    //endregion

    private short[] endPointsData = new short[5];

    @Override
    public boolean endPointDataAcquired() {
        return gotEndPointData;
    }

    /**
     * Index 0 always holds the marker value -100. Indexes 1 to 4 hold the reported endpoint types,
     * and an index keeps 0 when fewer endpoints are reported.
     */
    @Override
    public short[] getEndPointsData() {
        return endPointsData;
    }

    /**
     * C020 asks the device for its endpoint count and types.
     */
    @Override
    public Command getEndPointDataCommand() {
        return new C020();
    }

    /**
     * Fills endPointsData from the C020 reply and marks endpoint data as acquired.
     */
    private void onGetEndpointDataResponse(C020 command) {
        int endpoints = command.getNumberOfEndPoints();
        Log.d(TAG, "Endpoints: " + endpoints);
        endPointsData[0] = -100; // "system" endpoint, placed in position 0.
        // Copies at most four types because of the array bound. For example, a reply listing six
        // endpoints fills indexes 1 to 4 and drops the last two.
        for (int i = 0; i < endpoints && i + 1 < endPointsData.length; i++) {
            endPointsData[i + 1] = command.getEndPointType(i);
        }

        gotEndPointData = true;
    }

    // abstract accessory
    // region Commands
    // get name
    @Override
    public Command getGetNameCommand() {
        // The C090 GET reply carries the user tag, which onGetNameResponse stores.
        Log.d(TAG, "get get name command");
        return new C090();
    }

    // set name
    @Override
    public Command getSetNameCommand() {
        // Writes the pending newName from the superclass.
        Log.d(TAG, "get set name command");
        C090 command = new C090(Command.Type.SET);
        command.setUserTag(newName);
        return command;
    }

    /**
     * The cached user tag, returned as the device description and stored in preferences under a
     * key built from the accessory address.
     */
    private String userTag = "";

    /**
     * Stores the tag locally and in preferences. When a name change is waiting on the current
     * value, it moves that change on to GOT_INFORMATION.
     */
    private void onGetNameResponse(C090 command, Context context) {
        Log.d(TAG, "Received command C090 of type GET");
        userTag = command.getUserTag();
        saveToPreferences("abstractAccessory" + address, userTag, context);

        Log.d(TAG, "Should change from GET TO SET information");
        if (nameChangeState == StateNameChange.GET_INFORMATION) {
            Log.d(TAG, "changing state name change value");
            setNameChangeState(StateNameChange.GOT_INFORMATION);
        }
    }

    /**
     * Takes the requested name as the confirmed tag without reading it back, then ends the name
     * change.
     */
    private void onSetNameResponse(C090 command, Context context) {
        userTag = newName;
        saveToPreferences("abstractAccessory" + address, userTag, context);
        setNameChangeState(StateNameChange.NONE);
    }
    //endregion

    @Override
    public String getDeviceDescription() {
        return userTag;
    }

    // M100 Abstract specific stuff


    private boolean gotEndPointData = false;

    //region State Change Announcer
    public void startAnalogConfiguration() {
        // Starts the analog read. getPulseCommand then fetches endpoint data and sensor type if
        // needed, and builds the command queue.
        setStateAnalogConfiguration(StateAnalogConfiguration.GET_DATA);
    }

    /**
     * Subclasses can also move the analog state, and every change notifies listeners.
     */
    protected void setStateAnalogConfiguration(StateAnalogConfiguration state) {
        stateAnalogConfiguration = state;
        notifyStatusChanged();
    }
    //endregion

    //region Lock Retrieval
    private ArrayList<CE000> getLocksQueue;

    /**
     * Queues one CE000 GET for each of the five endpoint slots, including the system slot at index
     * 0.
     */
    private void generateLockRetrievalQueue() {
        getLocksQueue = new ArrayList<>();

        for (int i = 0 ; i < endPointsData.length; i++) {
            CE000 command = new CE000(Command.Type.GET, i);

            getLocksQueue.add(command);
        }
    }

    /**
     * Both the state and the queue must be set before the next pulse, because the pulse needs
     * GET_DATA and a non-empty queue to send a lock command.
     */
    public void startLockRetrieval() {
        setStateLockRetrieval(StateLockRetrieval.GET_DATA);
        generateLockRetrievalQueue();
    }

    /**
     * Unlike the other state setters, this one does not notify listeners.
     */
    private void setStateLockRetrieval(StateLockRetrieval state) {
        stateLockRetrieval = state;
    }

    /**
     * Peeks at the head without removing it, so an unanswered lock request is sent again.
     */
    private Command getNextLockRetrievalCommand() {
        return getLocksQueue.get(0);
    }

    /**
     * Stores the lock status of any in-range CE000 GET reply first. The queue head is removed only
     * when the reply's class and endpoint match it, and an empty queue ends retrieval with
     * GOT_DATA.
     */
    private void onGetLockRetrievalResponse(CE000 command) {
        CommandForEndpoint commandInQueue = getLocksQueue.get(0);

        if (command.getType() == Command.Type.GET
                && command.getEndpoint() >= 0 && command.getEndpoint() < endPointsLockData.length) {
            Log.d(TAG, "CE000 for endpoint: " + command.getEndpoint());
            endPointsLockData[command.getEndpoint()] = (short)command.getLockStatus();
            Log.d(TAG, "CE000 lock status: " + command.getLockStatus());
        }

        if (stateLockRetrieval == StateLockRetrieval.GET_DATA ) {
            if (commandInQueue.getClass().equals(command.getClass())) {
                // the response we got is of the expected type

                if (commandInQueue.getEndpoint() == command.getEndpoint()) {
                    Log.d(TAG, "POP HEAD COMMAND");
                    // remove from queue

                    getLocksQueue.remove(0);

                    if (getLocksQueue.size() == 0) {
                        setStateLockRetrieval(StateLockRetrieval.GOT_DATA);
                        getLocksQueue = null;
                    }
                }
            }
        }
    }

    /**
     * Any non-zero status counts as locked. endPoint must be between 0 and 4.
     */
    @Override
    public boolean isEndPointLocked(int endPoint) {
        return endPointsLockData[endPoint] != 0x00;
    }
    //endregion

    //region Get analog configuration

    private void generateAnalogDataCommandQueue() {
        // Queues four reads for each sensor endpoint, then one CE200 for each alarm-capable
        // endpoint. Because of that order, every sensor endpoint's alarm counters are reset here
        // before any CE200 reply is added to them.
        ArrayList<Integer> sensorEndpoints = getSensorEndpoints();
        ArrayList<Integer> alarmCapableEndpoints = getAlarmCapableEndpoints();


        int numberOfSensorEndpoints = sensorEndpoints.size();

        getAnalogDataCommandQueue = new ArrayList<>();


        for (int i = 0; i < numberOfSensorEndpoints; i++) {
            // populate analogEndpoints data
            int endpoint = sensorEndpoints.get(i);
            queueCommandsForEndpoint(endpoint);
        }
        for (int i = 0; i < alarmCapableEndpoints.size(); i++) {
            getAnalogDataCommandQueue.add(new CE200(alarmCapableEndpoints.get(i)));
        }
    }

    /**
     * Returns null when the endpoint has no data yet. Callers then create and add an entry.
     */
    public AnalogConfigurationData getAnalogDataForEndpoint(int endpoint) {
        for (int i = 0; i < analogEndpointsData.size(); i++) {
            if (analogEndpointsData.get(i).getEndpoint() == endpoint) {
                return analogEndpointsData.get(i);
            }
        }

        return null;
    }

    /**
     * Adds lock, scaling, alarm and hold reads for one endpoint, in the order the device answers
     * them.
     */
    private void queueCommandsForEndpoint(int endpoint) {
        Log.d(TAG, "Queueing commands for endpoint: " + (endpoint));

        AnalogConfigurationData data = getAnalogDataForEndpoint(endpoint);
        // Clears the alarm flag set count and union that onGetAlarmFlagSetResponse builds up, so a
        // repeated read does not add onto the previous pass.
        if (data != null) {
            data.setCurrentAlarmNumberOfSets((byte) 0);
            data.getCurrentAlarmFlagSet().clear();
        }

        CE000 endpointLockCommand = new CE000(Command.Type.GET, endpoint);
        CE100 endpointScalingCommand = new CE100(Command.Type.GET, endpoint);
        CE101 endpointAlarmCommand = new CE101(Command.Type.GET, endpoint, (byte)0x00);
        CE102 endpointHoldCurrentCommand = new CE102(Command.Type.GET, endpoint);

        getAnalogDataCommandQueue.add(endpointLockCommand);
        getAnalogDataCommandQueue.add(endpointScalingCommand);
        getAnalogDataCommandQueue.add(endpointAlarmCommand);
        getAnalogDataCommandQueue.add(endpointHoldCurrentCommand);
    }

    /**
     * Sensor endpoints are the slots whose type equals 0x07. For example, types {-100, 0x07, 0x01,
     * 0, 0} give [1].
     */
    protected ArrayList<Integer> getSensorEndpoints() {
        ArrayList<Integer> sensorEndpoints = new ArrayList<>();

        for (int i = 0 ; i < endPointsData.length; i++) {
            if (endPointsData[i] == 0x07) {
                sensorEndpoints.add(i);
                Log.d(TAG, "Endpoint "  + i + " added to analog endpoints list");
            }
        }

        return sensorEndpoints;
    }

    /**
     * Alarm-capable endpoints are the slots of type 0x01 or 0x02. For example, {-100, 0x07, 0x01,
     * 0x02, 0} gives [2, 3].
     */
    protected ArrayList<Integer> getAlarmCapableEndpoints() {
        ArrayList<Integer> alarmCapableEndpoints = new ArrayList<>();

        for (int i = 0 ; i < endPointsData.length; i++) {
            if (endPointsData[i] == 0x01 || endPointsData[i] == 0x02) {
                alarmCapableEndpoints.add(i);
                Log.d(TAG, "Endpoint "  + i + " added to analog endpoints list");
            }
        }

        return alarmCapableEndpoints;
    }

    public StateAnalogConfiguration getStateAnalogConfiguration() {
        return stateAnalogConfiguration;
    }

    /**
     * Peeks at the head without removing it, so an unanswered read is sent again on every pulse.
     */
    private Command getNextAnalogInfoCommand() {
        // peek into the command queue and take the next needed command

        return getAnalogDataCommandQueue.get(0);
    }

    /**
     * Peeks at the head without removing it, like the read queue.
     */
    private Command getNextSetDataCommand() {
        return setAnalogDataCommandQueue.get(0);
    }

    /**
     * Adds each CE200 reply onto every sensor endpoint, not just one. Each reply's set count is
     * added to the stored count, and its flags are joined into the stored flags as a union, so two
     * replies with 1 set each give a count of 2.
     */
    private void onGetAlarmFlagSetResponse(CE200 command) {
        ArrayList<Integer> sensorEndpoints = getSensorEndpoints();
        AnalogConfigurationData data;

        for (int i = 0; i < sensorEndpoints.size(); i++) {

            data = getAnalogDataForEndpoint(sensorEndpoints.get(i));
            if (data == null) {
                data = new AnalogConfigurationData();
                data.setEndpoint(sensorEndpoints.get(i));
                analogEndpointsData.add(data);
            }

            data.setCurrentAlarmNumberOfSets((byte) (data.getCurrentAlarmNumberOfSets() + command.getNumberOfSets()));
            // Going through a HashSet removes duplicate flags, and the stored flags lose their
            // order.
            Set<Integer> mergedSet = new HashSet<>();
            mergedSet.addAll(data.getCurrentAlarmFlagSet());
            mergedSet.addAll(command.getFlagSet());

            data.getCurrentAlarmFlagSet().clear();
            data.getCurrentAlarmFlagSet().addAll(mergedSet);
        }

        // The queue is moved forward only while reading, and only when this reply matches the head
        // in class and endpoint.
        CommandForEndpoint commandInQueue = getAnalogDataCommandQueue.get(0);

        if (stateAnalogConfiguration == StateAnalogConfiguration.GET_DATA) {
            if (commandInQueue.getClass().equals(command.getClass())) {
                // the response we got is of the expected type

                if (commandInQueue.getEndpoint() == command.getEndpoint()) {
                    Log.d(TAG, "POP HEAD COMMAND");
                    // remove from queue

                    getAnalogDataCommandQueue.remove(0);

                    if (getAnalogDataCommandQueue.size() == 0) {
                        setStateAnalogConfiguration(StateAnalogConfiguration.GOT_DATA);
                        getAnalogDataCommandQueue = null;
                    }
                }
            }
        }
    }

    /**
     * Stores each field group from the reply into its endpoint's data, creating the entry if
     * needed. The head is then removed under the same class-and-endpoint match rule used
     * everywhere else, and an empty queue sets GOT_DATA.
     */
    private void onGetAnalogConfigurationResponse(CommandForEndpoint command) {
        CommandForEndpoint commandInQueue = getAnalogDataCommandQueue.get(0);

        AnalogConfigurationData data = getAnalogDataForEndpoint(command.getEndpoint());
        if (data == null) {
            data = new AnalogConfigurationData();
            data.setEndpoint(command.getEndpoint());
            analogEndpointsData.add(data);
        }

        if (command instanceof CE000 && command.getType() == Command.Type.GET ) {
            Log.d(TAG, "CE000 for endpoint: " + command.getEndpoint());
            data.setLockStatus(((CE000) command).getLockStatus());
            Log.d(TAG, "CE000 lock status: " + ((CE000) command).getLockStatus());

        } else if (command instanceof CE100) {
            Log.d(TAG, "CE100 for endpoint: " + command.getEndpoint());
            data.setLowScalingValue(((CE100) command).getLowScalingValue());
            data.setHighScalingValue(((CE100) command).getHighScalingValue());
            data.setValueUnit(((CE100) command).getValueUnit());

        }
        else if (command instanceof CE101) {
            Log.d(TAG, "CE101 for endpoint: " + command.getEndpoint());
            data.setAlarmCurrentSelector(((CE101) command).getAlarmCurrentSelector());
            data.setNumberOfSets(((CE101) command).getNumberOfSets());
            data.setFlagSet(((CE101) command).getFlagSet());
        }
        else if (command instanceof CE102) {
            Log.d(TAG, "CE102 for endpoint: " + command.getEndpoint());
            data.setHoldModeSelector(((CE102) command).getHoldModeSelector());
            data.setHoldFixedCurrent(((CE102) command).getHoldFixedCurrent());
        }


        // A reply that arrives outside GET_DATA, or that does not match the head, still updates
        // the stored data but leaves the queue alone.
        if (stateAnalogConfiguration == StateAnalogConfiguration.GET_DATA) {
            if (commandInQueue.getClass().equals(command.getClass())) {
                // the response we got is of the expected type

                if (commandInQueue.getEndpoint() == command.getEndpoint()) {
                    Log.d(TAG, "POP HEAD COMMAND");
                    // remove from queue

                    getAnalogDataCommandQueue.remove(0);

                    if (getAnalogDataCommandQueue.size() == 0) {
                        setStateAnalogConfiguration(StateAnalogConfiguration.GOT_DATA);
                        getAnalogDataCommandQueue = null;
                    }
                }
            }
        }

    }
    /**
     * Write replies carry no data, so they only move the set queue forward. When it empties, the
     * state becomes FINISHED and the queue is cleared.
     */
    private void onSetAnalogConfigurationResponse(CommandForEndpoint command) {
        CommandForEndpoint commandInQueue = setAnalogDataCommandQueue.get(0);

        Log.d(TAG, "onSetAnalogConfigurationResponse: " + command.getClass().toString());

        if (stateAnalogConfiguration == StateAnalogConfiguration.SET_DATA) {
            if (commandInQueue.getClass().equals(command.getClass())) {
                // the response we got is of the expected type

                if (commandInQueue.getEndpoint() == command.getEndpoint()) {
                    Log.d(TAG, "POP HEAD COMMAND");
                    // remove from queue
                    setAnalogDataCommandQueue.remove(0);

                    if (setAnalogDataCommandQueue.size() == 0) {
                        setStateAnalogConfiguration(StateAnalogConfiguration.FINISHED);
                        Log.d(TAG, "SET FINISHED");
                        setAnalogDataCommandQueue = null;
                    }
                }
            }
        }

    }
    //endregion

    //region Analog set configuration
    private void generateSetAnalogDataCommandQueue() {
        // Builds scaling, alarm and hold writes for the endpoint in newDataToSet, then one CE201
        // write for each alarm-capable endpoint. Each CE201 carries the alarm flags of the edited
        // endpoint combined with those stored for every other endpoint.
        setAnalogDataCommandQueue = new ArrayList<>();

        ArrayList<AnalogConfigurationData> settings = getAnalogEndpointsData();
        ArrayList<Integer> alarmCapableEndpoints = getAlarmCapableEndpoints();

        Log.d(TAG, "Queueing set commands for endpoint: " + (newDataToSet.getEndpoint()));

        // scaling settings
        CE100 endpointScalingCommand = new CE100(Command.Type.SET, newDataToSet.getEndpoint());
        endpointScalingCommand.setValueUnit(newDataToSet.getValueUnit());
        endpointScalingCommand.setLowScalingValue(newDataToSet.getLowScalingValue());
        endpointScalingCommand.setHighScalingValue(newDataToSet.getHighScalingValue());

        // alarm settings
        CE101 endpointAlarmCommand  = new CE101(Command.Type.SET, newDataToSet.getEndpoint(), newDataToSet.getNumberOfSets());
        endpointAlarmCommand.setAlarmCurrentSelector(newDataToSet.getAlarmCurrentSelector());
        endpointAlarmCommand.setNumberOfSets(newDataToSet.getNumberOfSets());
        endpointAlarmCommand.setFlagSet(newDataToSet.getFlagSet());

        // hold current
        CE102 endpointHoldCurrentCommand = new CE102(Command.Type.SET, newDataToSet.getEndpoint());
        endpointHoldCurrentCommand.setHoldFixedCurrent(newDataToSet.getHoldFixedCurrent());
        endpointHoldCurrentCommand.setHoldModeSelector(newDataToSet.getHoldModeSelector());

        // Endpoint writes go first and the CE201 writes last, and replies must come back in this
        // same order for the queue to move forward.
        setAnalogDataCommandQueue.add(endpointScalingCommand);
        setAnalogDataCommandQueue.add(endpointAlarmCommand);
        setAnalogDataCommandQueue.add(endpointHoldCurrentCommand);

        // Each CE201 starts from the edited endpoint's set count and flags. It sets LED alarm mode
        // 0x01.
        for (Integer endpoint : alarmCapableEndpoints) {
            CE201 ce201 = new CE201(Command.Type.SET, endpoint, newDataToSet.getNumberOfSets());
            ce201.setLedAlarmMode((byte) 0x01);
            ce201.setNumberOfSets(newDataToSet.getNumberOfSets());
            ce201.setFlagSet(newDataToSet.getFlagSet());

            for (AnalogConfigurationData data : settings) {
                // The edited endpoint is skipped because its new flags are already the starting
                // value, and its stored ones may be out of date.
                if (data.getEndpoint() != newDataToSet.getEndpoint()) { // skip current endpoint

                    // When another endpoint has more sets, the CE201 list is padded with zero
                    // flags up to that count so that each position can be combined.
                    if (data.getNumberOfSets() > ce201.getNumberOfSets()) {
                        for (int i = ce201.getNumberOfSets(); i < data.getNumberOfSets(); i++) {
                            ce201.getFlagSet().add(0);
                        }
                        ce201.setNumberOfSets(data.getNumberOfSets());
                    }

                    for (int j = 0; j < ce201.getNumberOfSets(); j++) {

                        Integer ce201Flagset = ce201.getFlagSet().get(j);
                        Integer aCFlagSet = j < data.getFlagSet().size() ? data.getFlagSet().get(j) : null;
                        Log.e("M100 Abstract", "ce201Flagset: " + ce201Flagset);
                        Log.e("M100 Abstract", "aCFlagSet: " + aCFlagSet);
                        // A null or missing stored flag leaves that position unchanged.
                        if (aCFlagSet == null) {
                            continue;
                        }
                        Log.e("M100 Abstract", "setNewFlagset");

                        // The flags are joined bit by bit, position by position. For example,
                        // 0x01000001 joined with 0x01000004 gives 0x01000005, so an alarm turned
                        // on for any endpoint stays turned on in the CE201.
                        Integer newFlagSet = ce201Flagset | aCFlagSet;
                        Log.e("M100 Abstract", "newFlagSet: " + newFlagSet);
                        ArrayList<Integer> flagSet = ce201.getFlagSet();
                        flagSet.set(j, newFlagSet);
                        ce201.setFlagSet(flagSet);
                    }
                }
            }
            // Each alarm-capable endpoint gets its own CE201, all built from the same combined
            // flags.
            setAnalogDataCommandQueue.add(ce201);
        }
    }
    //endregion

    //region Analog data
    public ArrayList<AnalogConfigurationData> getAnalogEndpointsData() {
        return analogEndpointsData;
    }
    //endregion

    //region Static stuff
    public static HashMap<Integer, String> getPossibleUnits() {
        // Every call builds a new map. The key's upper half picks the sensor group used by
        // getPossibleUnitsForCurrentSensor, and the lower half is the unit code. For example,
        // 0x00030009 is unit 9 of group 0x0003.
        HashMap<Integer, String> map = new HashMap<>();

        // keys: sensor type in the upper 16 bits, unit in the lower 16 bits
        map.put(0x00010000, "DLI");
        map.put(0x00010001, "ACT");
        map.put(0x00010002, "TTM");
        map.put(0x00010003, "\u00b0C");
        map.put(0x00010004, "\u00b0F");
        map.put(0x00010006, "pH");
        map.put(0x00010007, "ORP (mV)");

        map.put(0x00030000, "DLI");
        map.put(0x00030001, "ACT");
        map.put(0x00030002, "TTM");
        map.put(0x00030003, "\u00b0C");
        map.put(0x00030004, "\u00b0F");
        map.put(0x00030006, "mbar");
        map.put(0x00030007, "hPa");
        map.put(0x00030008, "mmHg");
        map.put(0x00030009, "%CO2");
        map.put(0x0003000A, "mg/l");

        map.put(0x00020000, "DLI");
        map.put(0x00020001, "ACT");
        map.put(0x00020002, "TTM");
        map.put(0x00020003, "\u00b0C");
        map.put(0x00020004, "\u00b0F");
        map.put(0x00020006, "mbar");
        map.put(0x00020009, "%air");
        map.put(0x0002000A, "%O2");
        map.put(0x0002000B, "ppm");
        map.put(0x0002000C, "ppb");


        map.put(0x00040000, "DLI");
        map.put(0x00040001, "ACT");
        map.put(0x00040002, "TTM");
        map.put(0x00040003, "\u00b0C");
        map.put(0x00040004, "\u00b0F");
        map.put(0x00040009, "%air");
        map.put(0x0004000A, "%O2");
        map.put(0x00040011, "mg/l");
        map.put(0x00040012, "ug/l");
        map.put(0x0004000B, "ppm");
        map.put(0x0004000C, "ppb");
        map.put(0x00040006, "mbar");
        map.put(0x0004000F, "ppm Gas");
        map.put(0x0004000E, "%O2 Gas");

        return map;
    }

    public HashMap<Integer, String> getPossibleUnitsForCurrentSensor(){
        // Keeps only the units whose group matches the current sensor type index: 0 to 0x0001, 1
        // to 0x0003, 2 to 0x0002 and 3 to 0x0004.
        HashMap<Integer, String> map = new HashMap<>();
        // Blocks the calling thread in 50 ms steps until a sensor type reply has arrived, because
        // currentSensorType means nothing before that.
        while(!gotSensorType){
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        HashMap<Integer, String> initialMap = getPossibleUnits();

        for (Integer unitKey : initialMap.keySet()) {
            // Masking keeps the group half. For example, 0x0002000B becomes 0x00020000 and is kept
            // only when the type index is 2.
            int sensorTypeKey = unitKey & 0xFFFF0000;

        Log.e("M100Abstract", "current sensor type: " + currentSensorType);

            switch (currentSensorType){
                case 0:
                    if (sensorTypeKey == 0x00010000) {
                        map.put(unitKey,initialMap.get(unitKey));
                        Log.e("M100Abstract", "did put tempkey: "+sensorTypeKey);

                    }
                    break;
                case 1:
                    if (sensorTypeKey == 0x00030000) {
                        map.put(unitKey,initialMap.get(unitKey));
                        Log.e("M100Abstract", "did put tempkey: "+sensorTypeKey);
                    }
                    break;
                case 2:
                    if (sensorTypeKey == 0x00020000) {
                        map.put(unitKey,initialMap.get(unitKey));
                        Log.e("M100Abstract", "did put tempkey: "+sensorTypeKey);
                    }
                    break;
                case 3:
                    if (sensorTypeKey == 0x00040000) {
                        map.put(unitKey,initialMap.get(unitKey));
                        Log.e("M100Abstract", "did put tempkey: "+sensorTypeKey);
                    }
                    break;
            }
        }

        return map;
    }

    /**
     * Hold mode labels keyed by selector byte.
     */
    public HashMap<Byte, String> getPossibleHoldModes() {
        HashMap<Byte, String> map = new HashMap<>();

        map.put((byte)0x00, "Last reading");
        map.put((byte)0x01, "Fixed current");
        map.put((byte)0x02, "Alarm current");

        return map;
    }

    /**
     * Alarm current labels keyed by selector byte.
     */
    public HashMap<Byte, String> getPossibleAlarmCurrents() {
        HashMap<Byte, String> map = new HashMap<>();

        map.put((byte)0x00, "3.6 mA");
        map.put((byte)0x01, "22 mA");

        return map;
    }

    /**
     * Starts with the flags common to every sensor type, adds the ones for the current sensor
     * type, and always ends with the autoclave flag.
     */
    public HashMap<Integer, String> getPossibleAlarmSettings() {
        HashMap<Integer, String> map = new HashMap<>();

        // basics
        map.put(0x01000001, "DLI expired");
        map.put(0x01000002, "ACT expired");
        map.put(0x01000008, "CIP expired");
        map.put(0x01000010, "SIP expired");
        map.put(0x01000040, "Sensor disconnected");

        // alarms depending on the currently connected sensor type
        switch (currentSensorType) {
            // Type index 0 also gets the two pH flags. Index 3 falls to the default branch and
            // keeps only the common flags and autoclave.
            case 0:
                map.put(0x01000004, "TTM expired");
                map.put(0x01000020, "Wrong sensor");
                map.put(0x01000100, "pH Rg");
                map.put(0x01000200, "pH Rr");
                break;
            case 1:
                map.put(0x01000020, "Wrong sensor");
                map.put(0x01000004, "TTM expired");
                break;
            case 2:
                map.put(0x01000020, "Wrong sensor");
                map.put(0x01000004, "TTM expired");
                break;
            default:
                break;
        }

        // autoclave cycles
        map.put(0x01001000, "Autoclave expired");

        return map;
    }

    /**
     * The static union of every alarm label, whatever the sensor type, for code that has no
     * accessory instance.
     */
    public static HashMap<Integer, String> getAlarmSettingsMap() {
        HashMap<Integer, String> map = new HashMap<>();

        // basics
        map.put(0x01000001, "DLI expired");
        map.put(0x01000002, "ACT expired");
        map.put(0x01000004, "TTM expired");
        map.put(0x01000008, "CIP expired");
        map.put(0x01000010, "SIP expired");
        map.put(0x01000020, "Wrong sensor");
        map.put(0x01000040, "Sensor disconnected");

        map.put(0x01000100, "pH Rg");
        map.put(0x01000200, "pH Rr");

        // autoclave cycles
        map.put(0x01001000, "Autoclave expired");

        return map;
    }

    //endregion

    //region Analog
    public void startAnalogSetData(AnalogConfigurationData data) {
        // The data object is kept, not copied, and the set queue is built from it on the first
        // pulse in SET_DATA.
        newDataToSet = data;

        // The EEPROM-open request is set first so that it goes out before the scaling write.
        openEEPROM();

        // The field is assigned directly, so no status change notification is sent here.
        stateAnalogConfiguration = StateAnalogConfiguration.SET_DATA;
    }

    /**
     * Resets the analog state without notifying listeners. Any queue left over stays in place.
     */
    public void endAnalogDataConfiguration() {
        stateAnalogConfiguration = StateAnalogConfiguration.NONE;
    }
    //endregion

    //region Modbus
    private short modbusAddress;
    /**
     * These three fields hold the last values read from or confirmed by the device.
     */
    private byte baudrate;
    private byte serialMode;

    /**
     * Starts the three-step read chain, which ends in GOT_DATA.
     */
    public void startModbusConfiguration() {
        setStateModbusConfiguration(StateModbusConfiguration.GET_MODBUS_ADDRESS_DATA);
    }

    private void setStateModbusConfiguration(StateModbusConfiguration state) {
        stateModbusConfiguration = state;
        notifyStatusChanged();
    }

    public StateModbusConfiguration getStateModbusConfiguration() {
        return stateModbusConfiguration;
    }

    /**
     * Addresses 1 to 247, with each label being the number itself.
     */
    public HashMap<Short, String> getPossibleModbusAddresses() {
        HashMap<Short, String> map = new HashMap<>();

        for (short i = 1; i < 248; i++) {
            map.put(i, String.valueOf(i));
        }

        return map;
    }

    /**
     * Baudrate labels keyed by the code stored on the device.
     */
    public HashMap<Byte, String> getPossibleBaudrates() {
        HashMap<Byte, String> map = new HashMap<>();
        map.put((byte)0x02, "4800 bps");
        map.put((byte)0x03, "9600 bps");
        map.put((byte)0x04, "19200 bps");
        map.put((byte)0x05, "38400 bps");
        map.put((byte)0x06, "57600 bps");
        map.put((byte)0x07, "115200 bps");
        return map;
    }

    /**
     * Parity codes, which setModbusData adds to a stop-bit code to form the serial mode byte.
     */
    public HashMap<Byte, String> getPossibleParities() {
        HashMap<Byte, String> map = new HashMap<>();
        map.put((byte)0x00, "none");
        map.put((byte)0x02, "even");
        map.put((byte)0x04, "odd");
        return map;
    }

    /**
     * Stop-bit codes, which are added to a parity code in setModbusData.
     */
    public HashMap<Byte, String> getPossibleStopBits() {
        HashMap<Byte, String> map = new HashMap<>();
        map.put((byte)0x00, "1");
        map.put((byte)0x01, "2");
        return map;
    }

    public short getModbusAddress() {
        return modbusAddress;
    }

    public byte getBaudrate() {
        return baudrate;
    }

    public byte getParity() {
        return (byte) (serialMode & 0xFE);
    }

    public byte getStopBits() {
        return (byte) (serialMode & 0xF1);
    }

    /**
     * All Modbus reads go to endpoint 0 and differ only in value identifier.
     */
    private Command getGetModbusAddressCommand() {
        CE600 command = new CE600(Command.Type.GET, 0x00);
        command.setValueId(modbusAddressVID);
        return command;
    }

    private Command getGetBaudrateCommand() {
        CE600 command = new CE600(Command.Type.GET, 0x00);
        command.setValueId(baudrateVID);
        return command;
    }

    private Command getGetSerialModeCommand() {
        CE600 command = new CE600(Command.Type.GET, 0x00);
        command.setValueId(serialModeVID);
        return command;
    }

    /**
     * Decodes the value by its storage class size: 1 byte is widened with sign, 2 bytes are read
     * as a short, and 4 bytes are read as a float and cut to a short, so 17.9 gives 17. Any other
     * size gives 0.
     */
    private void onGetModbusAddressResponse(CE600 command) {
        modbusAddress = 0x0000;

        int dimension = CE600.calculateStorageClassDimension(command.getStorageClass());
        ByteBuffer buffer = command.getValueDataAsByteArray(dimension);
        ((Buffer) buffer).position(0);

        switch (dimension) {
            case 0:
                modbusAddress = 0;
                break;
            case 1:
                modbusAddress = (short) buffer.get();
                break;
            case 2:
                modbusAddress = buffer.getShort();
                break;
            case 4:
                modbusAddress = (short) buffer.getFloat();
                break;
            default:
                modbusAddress = 0;
                break;
        }
        // The chain moves on only during a read in progress, so replies that arrive at other times
        // refresh the value without changing state.
        if (stateModbusConfiguration == StateModbusConfiguration.GET_MODBUS_ADDRESS_DATA) {
            setStateModbusConfiguration(StateModbusConfiguration.GET_BAUDRATE_DATA);
        }
    }

    /**
     * Decodes the value the same way as the address, but narrows it to a byte.
     */
    private void onGetBaudrateResponse(CE600 command) {
        baudrate = (byte) 0x00;

        int dimension = CE600.calculateStorageClassDimension(command.getStorageClass());
        ByteBuffer buffer = command.getValueDataAsByteArray(dimension);
        ((Buffer) buffer).position(0);

        switch (dimension) {
            case 0:
                baudrate = 0;
                break;
            case 1:
                baudrate = buffer.get();
                break;
            case 2:
                baudrate = (byte) buffer.getShort();
                break;
            case 4:
                baudrate = (byte) buffer.getFloat();
                break;
            default:
                baudrate = 0;
                break;
        }
        // Moves the read chain on to the serial mode step.
        if (stateModbusConfiguration == StateModbusConfiguration.GET_BAUDRATE_DATA) {
            setStateModbusConfiguration(StateModbusConfiguration.GET_SERIAL_MODE_DATA);
        }
    }

    /**
     * Decodes the serial mode byte the same way, and ends the read chain in GOT_DATA.
     */
    private void onGetSerialModeResponse(CE600 command) {
        serialMode = (byte)0x00;

        int dimension = CE600.calculateStorageClassDimension(command.getStorageClass());
        ByteBuffer buffer = command.getValueDataAsByteArray(dimension);
        ((Buffer) buffer).position(0);

        switch (dimension) {
            case 0:
                serialMode = 0;
                break;
            case 1:
                serialMode = buffer.get();
                break;
            case 2:
                serialMode = (byte) buffer.getShort();
                break;
            case 4:
                serialMode = (byte) buffer.getFloat();
                break;
            default:
                serialMode = 0;
                break;
        }
        // GOT_DATA is the state that setModbusData needs before it starts a write.
        if (stateModbusConfiguration == StateModbusConfiguration.GET_SERIAL_MODE_DATA) {
            setStateModbusConfiguration(StateModbusConfiguration.GOT_DATA);
        }
    }

    /**
     * The pending Modbus write values that the three SET commands send, kept until their
     * acknowledgements arrive.
     */
    short newModbusAddressToSet = 0;
    Byte newBaudrateToSet = (byte)0;
    Byte newSerialModeToSet = (byte)0;

    /**
     * Stores the new values but starts the write only when the read chain has finished, so a call
     * made in any other state is kept and not sent.
     */
    public void setModbusData(short newModbusAddress, Byte baudrate, Byte parity, Byte stopBits) {
        newModbusAddressToSet = newModbusAddress;
        newBaudrateToSet = baudrate;
        // The serial mode byte is the sum of the two codes. For example, even parity 0x02 plus the
        // 0x01 stop-bit code gives 0x03.
        newSerialModeToSet = (byte)(parity + stopBits);
        Log.e(TAG, "newModbusAddressToSet" + newModbusAddressToSet);
        Log.e(TAG, "newBaudrateToSet: " + newBaudrateToSet);
        Log.e(TAG, "newSerialModeToSet: " + newSerialModeToSet);
        if (stateModbusConfiguration == StateModbusConfiguration.GOT_DATA) {
            // The EEPROM-open request is placed first, so the address write follows it.
            openEEPROM();
            setStateModbusConfiguration(StateModbusConfiguration.SET_MODBUS_ADDRESS_DATA);
        }
    }

    /**
     * The address is written as UINT16 and the other two values as UINT8.
     */
    private Command getSetModbusAddressCommand() {
        CE600 command = new CE600(Command.Type.SET, 0x00, CE600.StorageClass.UINT16, modbusAddressVID);
        command.setShortValueData(newModbusAddressToSet);

        Log.e(TAG, "modbusAddressVID: " + modbusAddressVID);
        Log.e(TAG, "newModbusAddressToSet: " + newModbusAddressToSet);

        return command;
    }

    private Command getSetBaudrateCommand() {
        CE600 command = new CE600(Command.Type.SET, 0x00, CE600.StorageClass.UINT8, baudrateVID);
        command.setByteValueData(newBaudrateToSet);

        Log.e(TAG, "baudrateVID: " + baudrateVID);
        Log.e(TAG, "newBaudrateToSet: " + newBaudrateToSet);

        return command;
    }

    private Command getSetSerialModeCommand() {
        CE600 command = new CE600(Command.Type.SET, 0x00, CE600.StorageClass.UINT8, serialModeVID);
        command.setByteValueData(newSerialModeToSet);
        return command;
    }

    /**
     * Each acknowledgement takes the sent value as current and moves on to the next write. Serial
     * mode ends the chain in NONE.
     */
    private void onSetModbusAddressResponse() {
        modbusAddress = newModbusAddressToSet;
        setStateModbusConfiguration(StateModbusConfiguration.SET_BAUDRATE_DATA);
    }

    private void onSetBaudrateResponse() {
        baudrate = newBaudrateToSet;
        setStateModbusConfiguration(StateModbusConfiguration.SET_SERIAL_MODE_DATA);
    }

    private void onSetSerialModeResponse() {
        serialMode = newSerialModeToSet;
        setStateModbusConfiguration(StateModbusConfiguration.NONE);
    }
    //endregion

    //region Process Pressure
    private Float processPressure;

    /**
     * Reads the pressure once more, and the reply sets GOT_DATA.
     */
    public void startProcessPressureConfiguration() {
        setStateProcessPressureConfiguration(StateProcessPressureConfiguration.GET_DATA);
    }

    private void setStateProcessPressureConfiguration(StateProcessPressureConfiguration state) {
        stateProcessPressureConfiguration = state;
        notifyStatusChanged();
    }

    public StateProcessPressureConfiguration getStateProcessPressureConfiguration() {
        return stateProcessPressureConfiguration;
    }

    /**
     * The CE600 SET that getPulseCommand sends while the EEPROM state is TO_OPEN. It carries a
     * fixed UINT16 value under the EEPROM identifier.
     */
    private Command getOpenEEPROMCommand() {
        CE600 command = new CE600(Command.Type.SET, 0x00, CE600.StorageClass.UINT16, eepromVID);
        command.setShortValueData((short)0x5752);
        return command;
    }

    /**
     * Called only for the matching acknowledgement, which lets the pulse go on to the pending
     * write.
     */
    private void onSetEEPROM() {
        stateEEPROM = StateEEPROM.NONE;
    }

    /**
     * Every write entry point calls this before setting its own state.
     */
    protected void openEEPROM() {
        stateEEPROM = StateEEPROM.TO_OPEN;
    }

    private Command getGetProcessPressureCommand() {
        CE600 command = new CE600(Command.Type.GET, 0x00);
        command.setValueId(processPressureVID);
        return command;
    }

    /**
     * The float is narrowed to a short for UINT16 storage, so 2.7 is sent as 2.
     */
    private Command getSetProcessPressureCommand() {
        CE600 command = new CE600(Command.Type.SET, 0x00, CE600.StorageClass.UINT16, processPressureVID);
        command.setShortValueData((short)newProcessPressureToSet);
        return command;
    }

    /**
     * Decodes the reply by storage class size as a float: 1 or 2 bytes are widened as signed
     * integers and 4 bytes are read directly. Any other size gives 0.
     */
    private void onGetProcessPressureResponse(CE600 command) {
        processPressure = 0.0f;

        int dimension = CE600.calculateStorageClassDimension(command.getStorageClass());
        ByteBuffer buffer = command.getValueDataAsByteArray(dimension);
        ((Buffer) buffer).position(0);


        switch (dimension) {
            case 0:
                processPressure = 0.0f;
                break;
            case 1:
                processPressure = (float) buffer.get();
                break;
            case 2:
                processPressure = (float) buffer.getShort();
                break;
            case 4:
                processPressure = buffer.getFloat();
                break;
            default:
                processPressure = 0.0f;
                break;
        }
        // Only a read in progress moves to GOT_DATA, because the idle pulse can also trigger this
        // read.
        if (stateProcessPressureConfiguration == StateProcessPressureConfiguration.GET_DATA) {
            setStateProcessPressureConfiguration(StateProcessPressureConfiguration.GOT_DATA);
        }
    }

    private float newProcessPressureToSet;
    /**
     * Stores the float as requested, not the narrowed short that was actually sent.
     */
    private void onSetProcessPressureResponse() {
        Log.d(TAG, "GOT SET COMMAND CE600");
        processPressure = newProcessPressureToSet;
        setStateProcessPressureConfiguration(StateProcessPressureConfiguration.NONE);
    }

    /**
     * Null until the first reply arrives, and the idle pulse keeps requesting it until then.
     */
    public Float getProcessPressure() {
        return processPressure;
    }

    /**
     * The EEPROM open is requested first, then the write state that getPulseCommand turns into a
     * CE600 SET.
     */
    public void setProcessPressure(float newProcessPressure) {
        newProcessPressureToSet = newProcessPressure;
        openEEPROM();
        setStateProcessPressureConfiguration(StateProcessPressureConfiguration.SET_DATA_NEW_VALUE);
    }
    //endregion

    @Override
    public void resetToDefaultStates() {
        // Clears the feature states but keeps cached values. The EEPROM request, lock retrieval
        // state and queues are left as they are.
        super.resetToDefaultStates();

        stateProcessPressureConfiguration = StateProcessPressureConfiguration.NONE;
        stateSensorTypeConfiguration = StateSensorTypeConfiguration.NONE;
        stateAnalogConfiguration = StateAnalogConfiguration.NONE;
        stateModbusConfiguration = StateModbusConfiguration.NONE;
        Log.e("M100", "reset");
        stateHoldMode = StateHoldMode.NONE;
    }

    /**
     * The pending CE103 commands that force hold mode on or off for each sensor endpoint.
     */
    private ArrayList<Command> holdModeCommandQueue = new ArrayList<>();

    private void initializeHoldCommandQueue(boolean activate) {
        // A new list replaces one that is null or still holds commands, so leftovers from an
        // earlier request are dropped.
        if (holdModeCommandQueue == null || holdModeCommandQueue.size() != 0) {
            holdModeCommandQueue = new ArrayList<>();
        }

        ArrayList<Integer> sensorEndpoints = getSensorEndpoints();

        // One command per sensor endpoint, so with no sensor endpoints the next pulse finds the
        // queue empty and goes back to NONE.
        for (Integer endPoint : sensorEndpoints) {
            CE103 command = new CE103(Command.Type.SET, endPoint);
            command.setHoldModeForcedActive(activate);
            holdModeCommandQueue.add(command);
        }
    }

    /**
     * Both enable and disable use the same SETTING_HOLD_MODE state, and only the flag inside the
     * commands differs.
     */
    public void enableForcedHoldMode() {
        Log.d("M100", "SETTING HOLD MODE ACTIVE");

        initializeHoldCommandQueue(true);

        setStateHoldMode(StateHoldMode.SETTING_HOLD_MODE);
    }

    public void disableForcedHoldMode() {
        Log.d("M100", "DISABLE HOLD MODE");

        initializeHoldCommandQueue(false);

        setStateHoldMode(StateHoldMode.SETTING_HOLD_MODE);
    }

    /**
     * Returns null when the queue is empty, which tells getPulseCommand that the hold change is
     * complete.
     */
    private Command getForceHoldModeCommand() {
        if (holdModeCommandQueue != null && holdModeCommandQueue.size() > 0) {
            return holdModeCommandQueue.get(0);
        }

        return null;
    }

    /**
     * Removes the head only on an acknowledgement of 0. Any other value leaves it to be sent
     * again.
     */
    private void onSetForcedHoldMode(CE103 command) {
        Log.e("M100", "NONE");

        if (holdModeCommandQueue != null && holdModeCommandQueue.size() > 0) {
            if (command.getAck() == 0) {
                holdModeCommandQueue.remove(0);
            }
        }
    }

    /**
     * Every hold state change notifies listeners.
     */
    private void setStateHoldMode(StateHoldMode state) {
        Log.d("M100Abstract", "setStateHoldMode");
        stateHoldMode = state;
        notifyStatusChanged();
    }

    //endregion

    //region ADO Salinity
    private Float aDOSalinity;
    /**
     * Both salinity values stay null until read, and getPulseCommand requests each one only for
     * its own subclass.
     */
    private Float oDOSalinity;

    /**
     * Both salinity reads go to endpoint 0 and differ only in value identifier.
     */
    private Command getGetADOSalinityCommand() {
        CE600 command = new CE600(Command.Type.GET, 0x00);
        command.setValueId(aDOSalinityVID);
        return command;
    }

    private Command getGetODOSalinityCommand() {
        CE600 command = new CE600(Command.Type.GET, 0x00);
        command.setValueId(oDOSalinityVID);
        return command;
    }

    public Float getaDOSalinity() {
        return aDOSalinity;
    }

    public Float getoDOSalinity() {
        return oDOSalinity;
    }

    /**
     * Decodes the salinity the same way as process pressure. Any size other than 1, 2 or 4 bytes
     * gives 0.
     */
    private void onGetADOSalinityResponse(CE600 command){
        aDOSalinity = 0.0f;

        int dimension = CE600.calculateStorageClassDimension(command.getStorageClass());
        ByteBuffer buffer = command.getValueDataAsByteArray(dimension);
        ((Buffer) buffer).position(0);


        switch (dimension) {
            case 0:
                aDOSalinity = 0.0f;
                break;
            case 1:
                aDOSalinity = (float) buffer.get();
                break;
            case 2:
                aDOSalinity = (float) buffer.getShort();
                break;
            case 4:
                aDOSalinity = buffer.getFloat();
                break;
            default:
                aDOSalinity = 0.0f;
                break;
        }
    }

    /**
     * Same decoding for the other salinity identifier.
     */
    private void onGetODOSalinityResponse(CE600 command) {
        oDOSalinity = 0.0f;

        int dimension = CE600.calculateStorageClassDimension(command.getStorageClass());
        ByteBuffer buffer = command.getValueDataAsByteArray(dimension);
        ((Buffer) buffer).position(0);


        switch (dimension) {
            case 0:
                oDOSalinity = 0.0f;
                break;
            case 1:
                oDOSalinity = (float) buffer.get();
                break;
            case 2:
                oDOSalinity = (float) buffer.getShort();
                break;
            case 4:
                oDOSalinity = buffer.getFloat();
                break;
            default:
                oDOSalinity = 0.0f;
                break;
        }
    }

    //endregion

    @Override
    public void startNameChange(String newName) {
        // The EEPROM open is requested before the superclass starts the name change, so the open
        // goes out before the C090 SET.
        openEEPROM();
        super.startNameChange(newName);
    }

}
