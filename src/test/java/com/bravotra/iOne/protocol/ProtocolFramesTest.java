/*
 * Checks the byte layouts that the iLink and RS400 protocol managers write for requests and parse
 * from replies, under the Robolectric runner. iLink frames open with a length that leaves out its
 * own two bytes, and their CRC starts after that length. RS400 frames open with 0xFF, an endpoint
 * byte and a length that counts the whole frame, and their CRC covers all of it. Replies use a
 * lower-case name and add a comstat byte before the CRC. The three helpers read the CRC, the
 * trailing short and the four-character name out of a built frame.
 */
package com.bravotra.iOne.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bravotra.iOne.protocol.commands.C011;
import com.bravotra.iOne.protocol.commands.C101;
import com.bravotra.iOne.protocol.commands.C200;
import com.bravotra.iOne.protocol.commands.CE000;
import com.bravotra.iOne.protocol.commands.CE600;
import com.bravotra.iOne.protocol.m400Commands.M100;
import com.bravotra.iOne.protocol.m400Commands.M124;
import com.bravotra.iOne.protocol.m400Commands.M133;
import com.bravotra.iOne.protocol.protocolCommandManager.CRC;
import com.bravotra.iOne.protocol.protocolCommandManager.RS400ProtocolCM;
import com.bravotra.iOne.protocol.protocolCommandManager.iLinkProtocolCM;
import com.bravotra.iOne.sensors.O2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/** The frames the protocol managers write and read, as the accessories see them. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolFramesTest {

    private static short crcOf(byte[] frame, int from) {
        ByteBuffer b = ByteBuffer.wrap(frame);
        b.position(frame.length - 2);
        return CRC.calculateCRC(b, from);
    }

    private static short lastShort(byte[] frame) {
        return ByteBuffer.wrap(frame).getShort(frame.length - 2);
    }

    private static String ascii(byte[] frame, int from) {
        return new String(frame, from, 4, java.nio.charset.StandardCharsets.US_ASCII);
    }

    @Test
    public void iLinkRequestFrameCarriesLengthNameDataAndCrc() {
        byte[] frame = new iLinkProtocolCM().generateHexFromCommand(new C101(new int[] {0, 2}));
        assertEquals(3 + 8, frame.length);
        // 9 counts the 4 name bytes, the 3 data bytes and the 2 CRC bytes; the two length bytes
        // are left out.
        assertEquals(2 + 4 + 3, ByteBuffer.wrap(frame).getShort(0));
        assertEquals("G101", ascii(frame, 2));
        // The C101 data is the page count followed by each page number: {0, 2} becomes 2, 0, 2.
        assertArrayEquals(new byte[] {2, 0, 2}, Arrays.copyOfRange(frame, 6, 9));
        assertEquals(crcOf(frame, 2), lastShort(frame));
        // A change in the covered bytes changes the CRC; the length field is not covered.
        byte[] other = frame.clone();
        other[8] = 3;
        assertTrue(crcOf(other, 2) != crcOf(frame, 2));
        other = frame.clone();
        other[0] = 0x7F;
        assertEquals(crcOf(frame, 2), crcOf(other, 2));
    }

    @Test
    public void rs400RequestFrameUsesTheSensorEndpoints() {
        RS400ProtocolCM cm = new RS400ProtocolCM();
        assertTrue(cm.requiresEndPoints());
        // Endpoint types by index: 1 has type 2 and 2 has type 1; C101 goes to the type-2 endpoint
        // and C200 to the type-1 endpoint.
        cm.updateEndPointsData(new short[] {0, 2, 1});
        byte[] pages = cm.generateHexFromCommand(new C101(new int[] {0}));
        assertEquals((byte) 0xFF, pages[0]);
        assertEquals(1, pages[1]);                       // the one-wire endpoint
        // Unlike iLink, the RS400 length counts the whole frame, including the header and the CRC.
        assertEquals(pages.length, ByteBuffer.wrap(pages).getShort(2));
        assertEquals("R101", ascii(pages, 4));
        assertEquals(crcOf(pages, 0), lastShort(pages));

        byte[] m400 = cm.generateHexFromCommand(new C200(new M124(M400Command.Type.GET)));
        assertEquals(2, m400[1]);                        // the RS485 endpoint
        assertEquals("R200", ascii(m400, 4));
        // The C200 payload is the M400 frame: STX, COMSTAT, length, name, CRC over name and data.
        byte[] inner = Arrays.copyOfRange(m400, 8, m400.length - 2);
        assertEquals(3, inner[0]);
        assertEquals(1, inner[1]);
        // The inner length leaves out the 4 header bytes: first byte, COMSTAT and the length
        // itself.
        assertEquals(inner.length - 4, ByteBuffer.wrap(inner).getShort(2));
        assertEquals("G124", ascii(inner, 4));
        assertEquals(crcOf(inner, 4), lastShort(inner));
    }

    @Test
    public void rs400EndpointsFromTenOnKeepTheirNumber() {
        RS400ProtocolCM cm = new RS400ProtocolCM();
        // Types sit only at indexes 11 and 12, so the chosen endpoint byte shows whether the
        // number is kept past 9.
        short[] endpoints = new short[13];
        endpoints[11] = 1;
        endpoints[12] = 2;
        cm.updateEndPointsData(endpoints);
        assertEquals(11, cm.generateHexFromCommand(new C200(new M124(M400Command.Type.GET)))[1]);
        assertEquals(12, cm.generateHexFromCommand(new C101(new int[] {0}))[1]);
        // CE000 names its endpoint directly, so 10 is sent as given.
        assertEquals(10, cm.generateHexFromCommand(new CE000(Command.Type.GET, 10))[1]);
    }

    @Test
    public void ce600GetForAStorageClassCarriesTheValueIdOnly() {
        byte[] frame = new RS400ProtocolCM().generateHexFromCommand(
                new CE600(Command.Type.GET, 0, CE600.StorageClass.UINT16, 0x20013));
        assertEquals("R600", ascii(frame, 4));
        // For a GET the value id 0x20013 is sent as four big-endian bytes, 00 02 00 13, with
        // nothing added for the storage class.
        assertArrayEquals(new byte[] {0, 2, 0, 0x13}, Arrays.copyOfRange(frame, 8, frame.length - 2));
    }

    @Test
    public void m100ReplyGivesThePhaseAtTheReferenceTemperature() {
        // The getters read big-endian floats at offsets 40 and 44 of the 96-byte M100 block.
        byte[] data = ByteBuffer.allocate(96).putFloat(40, 26.5f).putFloat(44, 26.4f).array();
        M100 m100 = new M100(M400Command.Type.GET, data);
        assertEquals(26.5f, m100.getPhiTbCorr(), 0.0f);
        assertEquals(26.4f, m100.getPhiTrefValue(), 0.0f);
    }

    @Test
    public void aChangedPageIsWrittenWithItsNewValuesAndAFreshChecksum() throws Exception {
        O2.Page3 page = new O2.Page3(new byte[Page.LENGTH]);
        // The longer description is written first, so reading back "iMobile" shows its trailing
        // 'A' is overwritten.
        page.setUserDescription("iMobileA");
        page = new O2.Page3(written(page));
        page.setUserDescription("iMobile");
        page.setT1(24.96f);
        O2.Page3 back = new O2.Page3(written(page));
        assertEquals("iMobile", back.getUserDescription().trim());
        // 24.96 comes back as 25.0, so the stored T1 is quantised, not kept as a full float.
        assertEquals(25.0f, back.getT1(), 0.001f);
    }

    /**
     * Serialises the page through writeToStream so that it can be parsed again as a fresh page.
     */
    private static byte[] written(Page page) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        page.writeToStream(out);
        return out.toByteArray();
    }

    @Test
    public void iLinkReplyIsParsedBackIntoItsCommand() throws IOException {
        // The 114 data bytes are 32 description, 32 manufacturer, 16 serial, 17 firmware and 17
        // hardware, so the serial starts at 64.
        byte[] data = new byte[114];
        byte[] serial = "ILK-0042".getBytes();
        System.arraycopy(serial, 0, data, 64, serial.length);
        ByteBuffer reply = ByteBuffer.allocate(2 + 4 + data.length + 1 + 2);
        // The length, 2 + 4 + 114 + 1 = 121, equals the frame size 123 minus the length field
        // itself.
        reply.putShort((short) (2 + 4 + data.length + 1)).put("g011".getBytes()).put(data).put((byte) 0xC0);
        reply.putShort(crcOf(reply.array(), 2));

        Command c = iLinkProtocolCM.fromWire(new ByteArrayInputStream(reply.array()), 1000);
        assertTrue(c instanceof C011);
        assertEquals(Command.Type.GET, c.getType());
        assertEquals("ILK-0042", ((C011) c).getSerialNumber().trim());
        assertEquals((byte) 0xC0, c.getComstat());
    }

    @Test
    public void rs400ReplyCarriesAnM400CommandInsideC200() throws IOException {
        // The inner length 11 counts name (4), the float 0x41200000 = 10.0f (4), the end byte 0x03
        // (1) and the CRC (2).
        byte[] m133 = new byte[] {0x02, 0x00, 0x00, 4 + 7, 'g', '1', '3', '3', 0x41, 0x20, 0, 0, 0x03, 0, 0};
        ByteBuffer reply = ByteBuffer.allocate(m133.length + 11);
        // The outer length, 15 + 11 = 26, counts every byte of the frame.
        reply.put((byte) 0xFF).put((byte) 2).putShort((short) (m133.length + 11)).put("r200".getBytes())
                .put(m133).put((byte) 0xC0).putShort((short) 0);

        Command c = RS400ProtocolCM.fromWire(new ByteArrayInputStream(reply.array()), 1000);
        assertTrue(c instanceof C200);
        M400Command inner = ((C200) c).returnM400();
        assertTrue(inner instanceof M133);
        assertEquals(10.0f, ((M133) inner).getSampleTimeMs(), 0.0f);
    }

    @Test
    public void c200ReplyWithAComstatErrorOrWrongInnerLengthIsRefused() throws IOException {
        byte[] m133 = new byte[] {0x02, 0x00, 0x00, 4 + 7, 'g', '1', '3', '3', 0x41, 0x20, 0, 0, 0x03, 0, 0};
        for (int variant = 0; variant < 2; variant++) {
            byte[] payload = m133.clone();
            byte comstat = (byte) 0xC0;
            if (variant == 0) comstat = (byte) 0xC1; else payload[3] = 9;
            ByteBuffer reply = ByteBuffer.allocate(payload.length + 11);
            reply.put((byte) 0xFF).put((byte) 2).putShort((short) (payload.length + 11)).put("r200".getBytes())
                    .put(payload).put(comstat).putShort((short) 0);
            try {
                // fail raises an AssertionError, which neither catch takes, so an accepted reply
                // fails the test.
                RS400ProtocolCM.fromWire(new ByteArrayInputStream(reply.array()), 1000);
                fail("variant " + variant + " was accepted");
            } catch (Command.ComstatError e) {
                // Each catch checks which variant raised it, so a variant that fails with the
                // other error also fails the test.
                assertEquals(0, variant);
            } catch (IOException e) {
                assertEquals(1, variant);
            }
        }
    }
}
