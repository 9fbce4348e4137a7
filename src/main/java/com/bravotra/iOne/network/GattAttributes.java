package com.bravotra.iOne.network;

import java.util.UUID;

public class GattAttributes {


    //service holding the read and write characteristics

    public static UUID serviceUUID = UUID.fromString("9c8f0400-950d-11e5-a4c2-0002a5d5c51b");
    //characteristic whose notifications carry the device's responses

    public static UUID charaReadUUID = UUID.fromString("21a1c260-9511-11e5-a210-0002a5d5c51a");
    /**
     * Standard Client Characteristic Configuration descriptor. It is read, and written when
     * needed, to enable indications.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG =UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    //characteristic commands are written to
    public static UUID charaWriteUUID = UUID.fromString("21a1c260-9511-11e5-a210-0002a5d5c51b");
}
