/*
 * Builds a command whose payload is empty for a GET and ten bytes for any other type, and writes a
 * device tag into that payload.
 */
package com.bravotra.iOne.protocol.commands;

import com.bravotra.iOne.protocol.Command;

public class C000 extends Command {

    public C000() {
        super(Type.GET, new byte[] {});
    }

    public C000(Type type, byte[] frame_payload) {
        super(type, frame_payload);
    }

    public C000(Type type) {
        super(type, new byte[ type == Type.GET ? 0 : 10]);
    }

    public void setDeviceTag(byte[] tag) {
        // Rewinds first so the tag always starts at offset 0, whatever was read or written before.
        buffer.position(0);
        buffer.put(tag);
        return;
    }
}
