package com.bravotra.iOne.protocol.commands;

import com.bravotra.iOne.protocol.Command;
import com.bravotra.iOne.protocol.Page;

import java.nio.BufferUnderflowException;

/**
 * Multi-page command. A request lists page numbers; a response holds repeated 33-byte entries.
 */
public class C101 extends Command {


    //sending in a list of pages to retrieve
    public C101(int[] pageList) {
        // Request is one count byte plus one byte per page; only the low 8 bits of each value are
        // sent.
        super(Type.GET, new byte[pageList.length + 1]);

        if (buffer != null) buffer.position(0);
        //number of pages
        buffer.put((byte)(pageList.length & 0x000000FF));

        //the page numbers
        for (int i : pageList) {
            buffer.put((byte)(i & 0x000000FF));
        }
    }

    //constructing C101 from packet
    public C101(int size, byte[] frame_payload, byte returnedComstat) throws ComstatError {
		super(size, frame_payload, returnedComstat);

        if(buffer != null) buffer.position(0);
        byte numberPages = buffer.get();
        // Entry i starts at i*33+1; the page byte of the second entry is at 34. A set high bit
        // marks a page miss.
        for (int i = 0; i < numberPages; ++i){
            buffer.position(i*33+1);
            if((buffer.get() & 0x80) != 0)
                throw new Command.ComstatError("Page Miss error", "C101");
        }
    }

    //sending in pages to be stored
    public C101(Page[] pages) {
        // Sized for one full 33-byte page per element, with no count byte.
        super(Type.SET, new byte[pages.length * 33]);

        buffer.position(0);

        for (Page page : pages) {
            buffer.put(page.getFullPageData());
        }

        throw new RuntimeException("not supported");
    }

    public int getNumberPages() {
        buffer.position(0);
        return buffer.get() & 0x000000FF;
    }

    /***
     * Get the 32 bytes (not including the page byte) corresponding to the given page.
     * Return null if page not found.
     */
    public byte[] getPageData(int pageNumber) {
        buffer.position(0);
        int numberPages = buffer.get() & 0x000000FF;
        for (int i = 0; i < numberPages; i++) {
            int page;
            byte[] data;
            try {
                page = buffer.get() & 0x000000FF;
                data = new byte[Page.LENGTH];
                buffer.get(data);
            } catch (BufferUnderflowException e) {
                return null;
            }
            if (page == pageNumber) return data;
        }
        return null;
    }

    @Override
    public boolean isAccessoryCommand() {
        return false;
    }
}
