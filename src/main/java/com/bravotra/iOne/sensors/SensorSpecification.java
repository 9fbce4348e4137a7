package com.bravotra.iOne.sensors;

import com.bravotra.iOne.ISenseApplication;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * The kinds of sensor the app knows. The template table is this project's choice:
 * <pre>
 * template id 1 (one-wire page 0)      pH:   ph4850i if the article number is in
 *                                            INPRO4850I_ARTICLE_NUMBERS (30014850), else ph
 * template id 2 (one-wire page 0)      O2:   o2
 * template id 3 (one-wire page 0)      CO2:  co2
 * primary sensor type 4 (RS400, M124)  ODO:  odo
 * anything else                        ilink (unknown sensor, no sensor class)
 * </pre>
 * name() is shown to the user as the sensor description on the RS400 path.
 */
public enum SensorSpecification {
    ilink(null, false, "ilink"),
    ph(Ph.class, true, "simulator_ph"),
    ph4850i(PhInPro4850i.class, true, "inpro4850i"),
    o2(O2.class, true, "simulator_o2"),
    co2(CO2.class, true, "simulator_co2"),
    odo(ODO.class, true, "sensor");

    private static final List<Long> INPRO4850I_ARTICLE_NUMBERS = Arrays.asList(30014850L);

    private final Class<? extends AbstractSensor> sensorClass;
    private final boolean hasIsm;
    private final String sensorImage;

    SensorSpecification(Class<? extends AbstractSensor> sensorClass, boolean hasIsm, String sensorImage) {
        this.sensorClass = sensorClass;
        this.hasIsm = hasIsm;
        this.sensorImage = sensorImage;
    }

    /**
     * Never returns null: an unknown template gives ilink.
     */
    public static SensorSpecification byTemplateAndArticle(int templateId, long articleNumber) {
        switch (templateId) {
            case 1:
                return INPRO4850I_ARTICLE_NUMBERS.contains(articleNumber) ? ph4850i : ph;
            case 2:
                return o2;
            case 3:
                return co2;
            case 4:
                return odo;
            default:
                return ilink;
        }
    }

    /**
     * null for ilink.
     */
    public Class<? extends AbstractSensor> getSensorClass() {
        return sensorClass;
    }

    public boolean hasIsm() {
        return hasIsm;
    }

    /**
     * Name of the drawable that shows this sensor.
     */
    public String getSensorImage() {
        return sensorImage;
    }

    /**
     * Every sensor constructor takes (specification, directory, has ISM, name used in the hex
     * dump file names, sensor serial number, model, version, article number, application). The
     * accessory type and name() fill the model and version, which nothing reads. Returns null
     * for ilink.
     */
    public Sensor createSensor(File dir, String accessoryName, int serialNumber, String accessoryType,
                               long articleNumber, ISenseApplication app) {
        switch (this) {
            case ph:
                return new Ph(this, dir, hasIsm, accessoryName, serialNumber, accessoryType, name(), articleNumber, app);
            case ph4850i:
                return new PhInPro4850i(this, dir, hasIsm, accessoryName, serialNumber, accessoryType, name(), articleNumber, app);
            case o2:
                return new O2(this, dir, hasIsm, accessoryName, serialNumber, accessoryType, name(), articleNumber, app);
            case co2:
                return new CO2(this, dir, hasIsm, accessoryName, serialNumber, accessoryType, name(), articleNumber, app);
            case odo:
                return new ODO(this, dir, hasIsm, accessoryName, serialNumber, accessoryType, name(), articleNumber, app);
            default:
                return null;
        }
    }
}
