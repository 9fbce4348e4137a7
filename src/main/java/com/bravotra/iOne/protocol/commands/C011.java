/*
 * Lays out the device information payload as fixed-width text fields, read and written through the
 * base class string helpers. Description, manufacturer and serial number sit at offsets 0, 32 and
 * 64 for every type, but the version fields depend on the type. A GET reply carries a 17-byte
 * firmware version at 80 and a 17-byte hardware version at 97. A SET payload has no firmware
 * version and puts the hardware version at 80.
 */
package com.bravotra.iOne.protocol.commands;

import com.bravotra.iOne.protocol.Command;

public class C011 extends Command {

    private static int deviceDescriptionOffset = 0;
    private static int deviceDescriptionBytes = 32;
    private static int manufacturerOffset = deviceDescriptionOffset + deviceDescriptionBytes;
    private static int manufacturerBytes = 32;
    private static int serialNumberOffset = manufacturerOffset + manufacturerBytes;
    private static int serialNumberBytes = 16;
    private static int firmwareVersionOffset = serialNumberOffset + serialNumberBytes;
    private static int firmwareVersionBytes = 17;
    private static int hardwareVersionBytes = 17;

    public C011() {
        super(Type.GET, new byte[] {});
    }

    public C011(Type type) {
        // A SET payload is 97 bytes: 32 + 32 + 16 for the text fields plus 17 for the hardware
        // version, with no room for a firmware version.
        super(type, new byte[ type == Type.GET ? 0 : 97]);
    }

    public C011(int size, byte[] payload, byte returnedComstat) throws ComstatError {
        super(size, payload, returnedComstat);
    }

    public C011(int size, byte[] payload, byte returnedComstat, Type type) throws ComstatError {
        super(size, payload, returnedComstat, type);
    }

    public String getDeviceDescription() {
        return readString(deviceDescriptionOffset, deviceDescriptionBytes);
    }

    public String getManufacturer() {
        return readString(manufacturerOffset, manufacturerBytes);
    }

    public String getSerialNumber() {
        return readString(serialNumberOffset, serialNumberBytes);
    }

    public String getFirmwareVersion() {
        // Non-GET payloads carry no firmware field, so an empty string is returned in its place.
        if(this.getType() == Type.GET)
            return readString(firmwareVersionOffset, firmwareVersionBytes);
        else
            return "";
    }

    public String getHardwareVersion() {
        // The offset is 80 + 17 = 97 for a GET reply and 64 + 16 = 80 otherwise, matching where
        // each layout puts the hardware version.
        if(this.getType() == Type.GET)
            return readString(firmwareVersionOffset+firmwareVersionBytes, hardwareVersionBytes);
        else
            return readString(serialNumberOffset+serialNumberBytes, hardwareVersionBytes);
    }

    public void setDeviceDescription(String deviceDescription) {
        writeString(deviceDescriptionOffset, deviceDescription, deviceDescriptionBytes);
    }

    public void setManufacturer(String manufacturer) {
        writeString(manufacturerOffset, manufacturer, manufacturerBytes);
    }

    public void setSerialNumber(String serialNumber) {
        writeString(serialNumberOffset, serialNumber, serialNumberBytes);
    }

    public void setHardwareVersion(String hardwareVersion) {
        // Uses the SET offset of 80, so this only fits the 97-byte payload built by the type
        // constructor.
        writeString(serialNumberOffset + serialNumberBytes, hardwareVersion, hardwareVersionBytes);
    }
}
