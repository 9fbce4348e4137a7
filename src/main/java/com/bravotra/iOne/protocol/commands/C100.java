/*
 * Reads or writes one memory page: byte 0 holds the page number and, for a SET, the next 32 bytes
 * hold the page data. The page interface is served by forwarding getPageData and setPageData to
 * getData and setData. A reply whose page byte has its top bit set is rejected as a page miss.
 */
package com.bravotra.iOne.protocol.commands;

import com.bravotra.iOne.protocol.Command;
import com.bravotra.iOne.protocol.CommandWithPage;
import com.bravotra.iOne.protocol.Page;

public class C100 extends Command implements CommandWithPage {

    public C100(Type type) {
        // A GET sends only the page number, 1 byte; other types add 32 data bytes, for 33 bytes in
        // all.
        super(type, new byte[ type == Type.GET ? 1 : 33]);
    }

    public C100(int size, byte[] frame_payload, byte returnedComstat) throws ComstatError{
        super(size, frame_payload, returnedComstat);

        if (buffer != null) buffer.position(0);

        // Rejects a missing or empty payload, or a page byte with bit 0x80 set: a page byte of
        // 0x85 throws, while 0x05 passes.
        if(buffer == null || !buffer.hasRemaining() || (buffer.get() & 0x80) != 0 )
            throw new ComstatError("Page Miss error", "C100");
    }

    protected C100(Page page) { super(Type.GET, page.getFullPageData()); }

    static public C100 createMockWithPage(Page page) {
        return new C100(page);
    }

    @Override
    public void setPage(int page) {
        buffer.position(0);
        // Only the low 8 bits are kept, so page 260 is stored as 4.
        buffer.put((byte) (page & 0x000000FF));
    }

    @Override
    public int getPage() {
        buffer.position(0);
        return buffer.get() & 0x000000FF;
    }

    public byte[] getData() {
        // Copies everything after the page byte, so a 33-byte buffer yields 32 bytes of data.
        byte[] data = new byte[buffer.capacity() - 1];
        buffer.position(1);
        buffer.get(data);
        return data;
    }

    public void setData(byte[] data) {
        buffer.position(1);
        buffer.put(data);
        return;
    }

    @Override
    public byte[] getPageData() {
        return getData();
    }

    @Override
    public void setPageData(byte[] pageData) {
         setData(pageData);
    }

    @Override
    public boolean isAccessoryCommand() {
        return false;
    }
}
