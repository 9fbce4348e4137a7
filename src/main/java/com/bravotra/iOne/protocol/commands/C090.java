/*
 * Carries a 32-byte user tag as one text field at offset 0. A GET request is empty, while other
 * types allocate the full 32 bytes so that setUserTag has room to write.
 */
package com.bravotra.iOne.protocol.commands;

import com.bravotra.iOne.protocol.Command;

public class C090 extends Command {

    public C090() {
        super(Type.GET, new byte[] {});
    }

    public C090(Type type) {
        super(type, new byte[ type == Type.GET ? 0 : 32]);
    }

    public C090(int size, byte[] payload, byte returnedComstat) throws ComstatError {
        super(size, payload, returnedComstat);
    }

    public C090(int size, byte[] payload, byte returnedComstat, Type type) throws ComstatError {
        super(size, payload, returnedComstat, type);
    }

    public String getUserTag() {
        return readString(0, 32);
    }

    public void setUserTag(String userTag) {
        writeString(0, userTag, 32);
    }
}
