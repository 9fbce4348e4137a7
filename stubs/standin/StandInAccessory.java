/*
 * Stand-in for a Bluetooth measurement accessory (iLink, J-Box, M100 1-Wire, M100 RS400) and the sensors on it. It is
 * not the real device: it holds the accessory's state and answers the app's own request frames from that state (iLink
 * framing on a classic RFCOMM socket, RS400 framing with endpoints on LE GATT writes, M400 frames inside C200). SET
 * requests change the state; a later GET returns what the state holds.
 */
package standin;

import com.bravotra.iOne.protocol.protocolCommandManager.CRC;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandInAccessory {
    /** The comstat byte of the good replies; its two upper bits are the battery state (0xC0: full). */
    public volatile byte comstat = (byte) 0xC0;

    public final String name;
    public final String address;
    public final boolean classic;
    /** The phone's radio has no type for the device yet, as for a classic device it has not cached. */
    public boolean typeUnknown;
    public volatile boolean answering = true;
    /** The app's current LE connection to this accessory. */
    volatile org.robolectric.shadows.ShadowBluetoothGatt gatt;

    public String description = "Measurement accessory", manufacturer = "Stand-in", serial, firmware = "1.0", hardware = "A";
    public String userTag;
    public short[] endpoints = {};
    public final byte[] locks = new byte[5];
    /** CE600 values by id: storage class then value bytes. */
    public final Map<Integer, byte[]> values = new HashMap<>();
    /** The 1-wire sensor's pages 0 to 16, or null when no 1-wire sensor is plugged in. */
    public byte[][] pages;
    /** The RS485 sensor's identity as M124 returns it, or null when there is none. */
    public byte[] m124;
    /** The RS485 ODO sensor's M400 data blocks by command number (131, 100, 132, 134, 113, 129, 133). */
    public final Map<String, byte[]> m400 = new HashMap<>();
    /** The last M112 calibration write. */
    public byte[] m112;
    /** M100 endpoint values by endpoint and command number ("1/100"): sensor type, scaling, alarm, hold, alarm flags. */
    public final Map<String, byte[]> endpointValues = new HashMap<>();
    /** The forced hold mode per endpoint (CE103). */
    public final byte[] hold = new byte[5];
    /** Names of the requests received, with the M400 name for C200 ("R200/G124"), for a look at what reached the device. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public StandInAccessory(String name, String address, boolean classic, String serial) {
        this.name = name;
        this.address = address;
        this.classic = classic;
        this.serial = serial;
        this.userTag = name;
    }

    // ----- frames -----

    /** The length of the request frame that starts the given bytes, or -1 while its length field is incomplete. */
    int frameLength(byte[] start, int count) {
        int lengthAt = classic ? 0 : 2;
        if (count < lengthAt + 2) return -1;
        int length = ((start[lengthAt] & 0xFF) << 8) | (start[lengthAt + 1] & 0xFF);
        return classic ? length + 2 : length;
    }

    /** Answers one complete request frame; null when the accessory does not answer. */
    public synchronized byte[] answer(byte[] frame) {
        int nameAt = classic ? 2 : 4;
        String command = new String(frame, nameAt, 4, StandardCharsets.US_ASCII);
        byte[] data = Arrays.copyOfRange(frame, nameAt + 4, frame.length - 2);
        int endpoint = classic ? 0 : frame[1] & 0xFF;
        Reply reply = handle(command.charAt(0), command.substring(1), data, endpoint);
        requests.add(reply.log);
        if (!answering) return null;
        String replyName = Character.toLowerCase(command.charAt(0)) + command.substring(1);
        ByteBuffer out = ByteBuffer.allocate(reply.data.length + (classic ? 9 : 11));
        if (classic) {
            out.putShort((short) (reply.data.length + 7));
        } else {
            out.put((byte) 0xFF).put((byte) endpoint).putShort((short) (reply.data.length + 11));
        }
        out.put(replyName.getBytes(StandardCharsets.US_ASCII)).put(reply.data).put(reply.comstat);
        out.putShort(CRC.calculateCRC(out, classic ? 2 : 0));
        return out.array();
    }

    static class Reply {
        final byte[] data;
        final byte comstat;
        String log;

        Reply(byte[] data, byte comstat) {
            this.data = data;
            this.comstat = comstat;
        }
    }

    private Reply handle(char letter, String number, byte[] data, int endpoint) {
        boolean get = letter == 'G' || letter == 'R' || letter == 'X';
        boolean endpointCommand = letter == 'X' || letter == 'Z';
        Reply reply;
        if (endpointCommand) {
            reply = endpointCommand(get, number, data, endpoint);
        } else if (number.equals("200")) {
            reply = m400(data);
        } else {
            reply = baseCommand(get, number, data);
        }
        if (reply.log == null) reply.log = letter + number;
        return reply;
    }

    private Reply baseCommand(boolean get, String number, byte[] data) {
        switch (number) {
            case "011":
                if (!get) {
                    description = text(data, 0, 32);
                    manufacturer = text(data, 32, 32);
                    serial = text(data, 64, 16);
                    hardware = text(data, 80, 17);
                    return ok(new byte[0]);
                }
                return ok(ascii(description, 32), ascii(manufacturer, 32), ascii(serial, 16), ascii(firmware, 17), ascii(hardware, 17));
            case "020": {
                ByteBuffer b = ByteBuffer.allocate(1 + 2 * endpoints.length).put((byte) endpoints.length);
                for (short type : endpoints) b.putShort(type);
                return ok(b.array());
            }
            case "090":
                if (!get) {
                    userTag = text(data, 0, 32);
                    return ok(new byte[0]);
                }
                return ok(ascii(userTag, 32));
            case "100": {
                int page = data[0] & 0xFF;
                if (pages == null || page > 16) return ok(new byte[] {(byte) (page | 0x80)});
                if (!get) {
                    pages[page] = Arrays.copyOfRange(data, 1, 33);
                    return ok(new byte[] {(byte) page});
                }
                return ok(new byte[] {(byte) page}, pages[page]);
            }
            case "101": {
                int count = data[0] & 0xFF;
                ByteBuffer b = ByteBuffer.allocate(1 + 33 * count).put((byte) count);
                for (int i = 1; i <= count; i++) {
                    int page = data[i] & 0xFF;
                    boolean miss = pages == null || page > 16;
                    b.put((byte) (miss ? page | 0x80 : page)).put(miss ? new byte[32] : pages[page]);
                }
                return ok(b.array());
            }
            case "600": {
                int id = ByteBuffer.wrap(data).getInt();
                if (!get) {
                    values.put(id, Arrays.copyOfRange(data, 4, data.length));
                    return ok(data);
                }
                byte[] value = values.getOrDefault(id, new byte[] {0});
                return ok(Arrays.copyOf(data, 4), value);
            }
            default:
                return new Reply(new byte[0], (byte) 0xC1);
        }
    }

    private Reply endpointCommand(boolean get, String number, byte[] data, int endpoint) {
        if (number.equals("000")) return ok(new byte[] {endpoint < locks.length ? locks[endpoint] : 0});
        if (number.equals("103")) {
            hold[endpoint] = data[0];
            return ok(new byte[] {0});
        }
        // CE201 writes the alarm flag sets that CE200 reads, after its LED alarm mode byte.
        String key = endpoint + "/" + (number.equals("201") ? "200" : number);
        if (get) return ok(endpointValues.getOrDefault(key, new byte[12]));
        endpointValues.put(key, number.equals("201") ? Arrays.copyOfRange(data, 1, data.length) : data);
        return ok(new byte[0]);
    }

    /** Answers the M400 frame a C200 carries; a C200 without an RS485 sensor fails with a comstat error. */
    private Reply m400(byte[] frame) {
        String name = new String(frame, 4, 4, StandardCharsets.US_ASCII);
        int length = ((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF);
        byte[] data = Arrays.copyOfRange(frame, 8, length + 4 - 2);
        byte[] replyData = m124 == null ? null : m400Answer(name, data);
        Reply reply;
        if (replyData == null) {
            reply = new Reply(new byte[0], (byte) 0xC1);
        } else {
            ByteBuffer b = ByteBuffer.allocate(replyData.length + 11);
            b.put((byte) 0x02).put((byte) 0x00).putShort((short) (replyData.length + 7));
            b.put(name.toLowerCase().getBytes(StandardCharsets.US_ASCII)).put(replyData).put((byte) 0x03);
            b.putShort(CRC.calculateCRC(b, 4));
            reply = ok(b.array());
        }
        reply.log = "R200/" + name;
        return reply;
    }

    private byte[] m400Answer(String name, byte[] data) {
        String number = name.substring(1);
        if (name.equals("G124")) return m124;
        if (name.equals("S112")) {
            m112 = data;
            // The calibration table M113 reads back holds what M112 wrote.
            m400.put("113", data);
            return new byte[0];
        }
        if (name.equals("S127")) {
            // Resets the DLI counter to its maximum.
            ByteBuffer.wrap(m400.get("100")).putShort(76, ByteBuffer.wrap(m400.get("134")).getShort(10));
            return new byte[0];
        }
        if (name.charAt(0) == 'S') {
            m400.put(number, data);
            return new byte[0];
        }
        return m400.get(number);
    }

    // ----- state helpers -----

    private Reply ok(byte[]... parts) {
        int size = 0;
        for (byte[] p : parts) size += p.length;
        ByteBuffer b = ByteBuffer.allocate(size);
        for (byte[] p : parts) b.put(p);
        return new Reply(b.array(), comstat);
    }

    static byte[] ascii(String text, int size) {
        byte[] out = new byte[size];
        Arrays.fill(out, (byte) ' ');
        byte[] in = (text == null ? "" : text).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(in, 0, out, 0, Math.min(size, in.length));
        return out;
    }

    static String text(byte[] data, int offset, int size) {
        return new String(data, offset, Math.min(size, Math.max(0, data.length - offset)), StandardCharsets.US_ASCII).trim();
    }

    /** Writes value into a page field of length bits at a bit offset, least significant bit first. */
    static void putBits(byte[] page, int offset, int length, long value) {
        for (int i = 0; i < length; i++) {
            int bit = offset + i;
            if (((value >> i) & 1) != 0) page[bit / 8] |= (byte) (1 << (bit % 8));
            else page[bit / 8] &= (byte) ~(1 << (bit % 8));
        }
    }

    /** Sets byte 0 so that the 32 bytes of the page add up to 0 modulo 256. */
    static void checksum(byte[] page) {
        int sum = 0;
        for (int i = 1; i < 32; i++) sum += page[i] & 0xFF;
        page[0] = (byte) ((256 - (sum & 0xFF)) & 0xFF);
    }

    /** Plugs in a 1-wire sensor whose page 0 carries the template id, serial, article and model numbers. */
    public StandInAccessory oneWireSensor(int templateId, int serialNumber, long articleNumber, int model, String kind) {
        pages = new byte[17][32];
        putBits(pages[0], 22, 15, model);
        putBits(pages[0], 48, 24, serialNumber);
        putBits(pages[0], 74, 8, templateId);
        putBits(pages[0], 84, 32, articleNumber);
        for (int i = 0; i < 16 && i < kind.length(); i++) putBits(pages[2], 8 + 7 * i, 7, kind.charAt(i));
        for (int page = 0; page < 16; page++) checksum(pages[page]);
        return this;
    }

    /** Sets a field of a 1-wire page; every page but the live page 16 keeps a valid checksum. */
    public StandInAccessory page(int page, int offset, int length, long value) {
        putBits(pages[page], offset, length, value);
        if (page != 16) checksum(pages[page]);
        return this;
    }

    /**
     * Plugs in an RS485 (M400) ODO sensor with the primary sensor type, serial and article number M124 reports, and
     * settled readings: 100 %air (20.95 %O2, 8.26 mg/l) at 25 °C, stable, with DLI and ACT within their maxima.
     */
    public StandInAccessory rs485Sensor(int sensorType, String serialNumber, String articleNumber) {
        m124 = ByteBuffer.allocate(26).put((byte) sensorType).put((byte) 0)
                .put(ascii(serialNumber, 12)).put(ascii(articleNumber, 12)).array();
        m400.put("131", ByteBuffer.allocate(5).putShort((short) 1013).put((byte) 50).putShort((short) 0).array());
        m400.put("100", ByteBuffer.allocate(96).putFloat(0, 100f).putFloat(4, 20.95f).putFloat(8, 8.26f)
                .putFloat(12, 8260f).putFloat(16, 8.26f).putFloat(20, 8260f).putFloat(24, 212.2f).putFloat(28, 209500f)
                .putFloat(32, 20.95f).putFloat(36, 26.5f).putFloat(40, 26.5f).putFloat(44, 26.4f).putFloat(48, 25f)
                .putFloat(52, 25f).putFloat(56, 31f).putFloat(60, 30f).putShort(74, (short) 100).putShort(76, (short) 400)
                .putShort(94, (short) 2).array());
        m400.put("134", ByteBuffer.allocate(12).putShort(8, (short) 720).putShort(10, (short) 1000).array());
        m400.put("132", ByteBuffer.allocate(32).putFloat(24, 52.1f).putFloat(28, 26.4f).array());
        m400.put("113", ByteBuffer.allocate(55).putShort(50, (short) 1013).put(52, (byte) 50).array());
        m400.put("129", new byte[25]);
        m400.put("133", ByteBuffer.allocate(4).putFloat(1000f).array());
        return this;
    }
}
