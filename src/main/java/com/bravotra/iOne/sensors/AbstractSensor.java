/*
 * Base state shared by the sensor classes: the application and its private preferences, a battery
 * reading, backup and hex directories, identity fields, and a process pressure. The constructor
 * fills all of these, and subclasses read and update the protected fields directly. isSuccessful
 * reports whatever the subclasses last stored in successful.
 */
package com.bravotra.iOne.sensors;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravotra.iOne.ISenseApplication;
import com.bravotra.iOne.accessories.M100Abstract;
import com.bravotra.iOne.protocol.readings.BatteryReading;

import java.io.File;

// Superclass for all sensors
public abstract class AbstractSensor implements Sensor {

	/**
	 * Subclasses set this after each response; isSuccessful returns it unchanged.
	 */
	protected boolean successful;
	protected ISenseApplication application;
	protected SharedPreferences preferences;
    protected BatteryReading batteryReading ;
    protected SensorSpecification specification;
    protected File backupDirectory;
    protected File hexDirectory;
    protected String accessoryName;
    protected int sensorNumber;
    protected String model;
    protected String version;
    protected float processPressure;   
    protected long articleNumber;
	
    public AbstractSensor(SensorSpecification sensorSpecification, File backupDirectory,
            String accessoryName, int sensorNumber, String model, String version,long articleNumber, ISenseApplication
            application) {
        this.application = application;
        this.preferences = application.getSharedPreferences("com.bravotra.iOne", Context.MODE_PRIVATE);
        // 255 has bits 6 and 7 set, so the battery check in AbstractOneWireSensor.canCalibrate
        // passes before any response has arrived.
        batteryReading = new BatteryReading(255);
        this.specification = sensorSpecification;
        // mkdir creates only the last level and returns false for an existing directory, so the
        // given directory must already exist for "backup" and "hex" to be created.
        this.backupDirectory = new File(backupDirectory, "backup");
        this.backupDirectory.mkdir();
        this.hexDirectory = new File(backupDirectory, "hex");
        this.hexDirectory.mkdir();
        this.accessoryName = accessoryName;
        this.sensorNumber = sensorNumber;
        this.model = model;
        this.version = version;
        this.articleNumber = articleNumber;
        // The selected accessory's process pressure is used only when that accessory is an
        // M100Abstract and returns a non-null value; otherwise the value falls back to 1013.0.
        if (this.application.getSelectedAccessory() instanceof M100Abstract && ((M100Abstract) this.application.getSelectedAccessory()).getProcessPressure() != null) {
            processPressure = ((M100Abstract) this.application.getSelectedAccessory()).getProcessPressure();
        } else
            processPressure = 1013.0f;
    }    
    
	@Override
	public boolean isSuccessful() {
		return successful;
	}
}
