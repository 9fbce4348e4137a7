/*
 * Reads the device identity reply as three fixed-width text fields: a 32-byte description at
 * offset 0, then 16-byte hardware and software versions at offsets 32 and 48, for 64 bytes in all.
 */
package com.bravotra.iOne.protocol.commands;

import com.bravotra.iOne.protocol.Command;

public class C002 extends Command {

    public C002() {
        super(Type.GET, new byte[] {});
    }

    public C002(int size, byte[] payload, byte returnedComstat) throws ComstatError {
        super(size, payload, returnedComstat);
    }

    public String getDeviceDescription() {
        return readString(0, 32);
    }

    public String getHwVersion() {
        return readString(32, 16);
    }

    public String getSwVersion() {
        return readString(48, 16);
    }
}
