package net.ixbedor.sensorrecording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import net.ixbedor.sensorrecording.stacks.GDL90Data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Job 24: GDL90 traffic from the stand-in receiver (stubs/GDL90Sender.java, stubs/data/traffic.txt). */
@RunWith(RobolectricTestRunner.class)
public class GDL90Test extends AppTest {

    @Test
    public void senderTrafficIsDecodedIntoStack() {
        // Taken before the sender starts, so lastGDL90Time >= start proves that data arrived
        // during this test.
        long start = System.currentTimeMillis();
        startStandIn("GDL90Sender", "stubs/data/traffic.txt");
        startLauncher();

        waitFor(() -> aircraft("DLH4AB") != null && aircraft("DEKLM") != null
                && SensorService.lastGDL90Time >= start, 30000);
        assertFalse(SensorService.gdl90Timeout);
        GDL90Data airliner = aircraft("DLH4AB");
        // The address is 24 bits. The tolerances on position, altitude and heading allow for the
        // resolution of the encoding.
        assertEquals(0x3C6589, airliner.partAddress);
        assertEquals(50.12, airliner.latitude[0], 0.05);
        assertEquals(8.41, airliner.longitude[0], 0.1);
        assertEquals(5500, airliner.altitude, 500);
        assertEquals(210, airliner.speed);
        // Expected as -12 * 64, which is -768.
        assertEquals(-12 * 64, airliner.climbRate);
        assertEquals(250, airliner.heading, 1.5);
        assertEquals(3, airliner.aircraftType);
        // its address holds 0x7D, which the sender escapes
        GDL90Data light = aircraft("DEKLM");
        assertEquals(0x3C7D5A, light.partAddress);
        assertEquals(2500, light.altitude);
        assertEquals(1, light.aircraftType);
    }

    @Test
    public void ownshipIsKeptAndAFrameWithWrongCrcEndsItsDatagram() throws Exception {
        startLauncher();
        try (DatagramSocket socket = new DatagramSocket()) {
            // once the receiver has a frame, it is listening
            long end = System.currentTimeMillis() + 10000;
            // Resends every 100 ms for up to 10 s, since the receiver may start listening after
            // startLauncher returns.
            while (aircraft("FIRST") == null) {
                assertTrue("no receiver", System.currentTimeMillis() < end);
                send(socket, frame(traffic("FIRST"), false));
                Thread.sleep(100);
            }
            // Both frames share one datagram, and the test expects neither to be stored, so the
            // CRC error must drop the rest of that datagram.
            send(socket, frame(traffic("BADCRC"), true), frame(traffic("AFTERBAD"), false));
            // an ownship report (message id 10) has the layout of a traffic report
            byte[] ownship = traffic("OWN");
            // Byte 0 is the message id. Changing 20 to 10 turns the same bytes into an ownship
            // report.
            ownship[0] = 10;
            send(socket, frame(ownship, false), frame(traffic("NEXT"), false));
            // NEXT shares its datagram with OWN, so once NEXT is stored, OWN has been handled too.
            waitFor(() -> aircraft("NEXT") != null, 10000);
        }
        assertTrue(aircraft("OWN").ownShip);
        assertFalse(aircraft("NEXT").ownShip);
        assertNull(aircraft("BADCRC"));
        assertNull(aircraft("AFTERBAD"));
    }

    private static GDL90Data aircraft(String callsign) {
        for (int i = 0; i < Act01_Sensors.gdl90Stack.getSize(); i++) {
            GDL90Data entry = Act01_Sensors.gdl90Stack.getEntry(i);
            if (entry.callsign.equals(callsign)) return entry;
        }
        return null;
    }

    /** A traffic report (message id 20) at 50°N 8°E, 3000 ft. */
    private static byte[] traffic(String callsign) {
        // Layout of the 28-byte message: id in byte 0, byte 4 set to 1, latitude and longitude in
        // 3 bytes each from bytes 5 and 8, altitude in 12 bits from byte 11, and the callsign in 8
        // bytes from byte 19, padded with spaces.
        byte[] m = new byte[28];
        m[0] = 20;
        m[4] = 1;
        // Positions use 2^23 steps per 180 degrees, so 50.0 * 8388608 / 180 gives 2330168.
        // Altitude counts in 25 ft steps from -1000 ft, so 3000 ft gives 4000 / 25 = 160.
        int lat = (int) (50.0 * 8388608 / 180), lon = (int) (8.0 * 8388608 / 180), alt = (3000 + 1000) / 25;
        m[5] = (byte) (lat >> 16); m[6] = (byte) (lat >> 8); m[7] = (byte) lat;
        m[8] = (byte) (lon >> 16); m[9] = (byte) (lon >> 8); m[10] = (byte) lon;
        // 160 >> 4 = 10 goes into byte 11, and the low four bits of 160, which are 0, go into the
        // top of byte 12.
        m[11] = (byte) (alt >> 4); m[12] = (byte) (alt << 4);
        System.arraycopy(String.format("%-8s", callsign).getBytes(StandardCharsets.US_ASCII), 0, m, 19, 8);
        return m;
    }

    /** 0x7E, message and CRC (low byte first; spoilt if asked), 0x7D/0x7E escaped, 0x7E. */
    private static byte[] frame(byte[] message, boolean wrongCrc) {
        // Computes a CRC-16 with polynomial 0x1021 and start value 0, one byte at a time. The
        // inner loop works out the table entry for the high byte of crc by shifting it eight
        // times.
        int crc = 0;
        for (byte b : message) {
            int table = crc & 0xff00;
            for (int i = 0; i < 8; i++) table = ((table << 1) ^ ((table & 0x8000) != 0 ? 0x1021 : 0)) & 0xffff;
            crc = (table ^ (crc << 8) ^ (b & 0xff)) & 0xffff;
        }
        // Flipping the lowest bit makes the CRC wrong for this message.
        if (wrongCrc) crc ^= 1;
        byte[] raw = Arrays.copyOf(message, message.length + 2);
        raw[message.length] = (byte) crc;
        raw[message.length + 1] = (byte) (crc >> 8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x7e);
        for (byte b : raw) {
            // Escapes 0x7E and 0x7D inside the frame as 0x7D followed by the byte XOR 0x20, so
            // 0x7D becomes 0x7D 0x5D. Flag bytes then appear only at the two ends.
            if (b == 0x7e || b == 0x7d) {
                out.write(0x7d);
                out.write(b ^ 0x20);
            } else {
                out.write(b);
            }
        }
        out.write(0x7e);
        return out.toByteArray();
    }

    /**
     * Joins the frames into one datagram, so the receiver gets them together.
     */
    private static void send(DatagramSocket socket, byte[]... frames) throws Exception {
        ByteArrayOutputStream datagram = new ByteArrayOutputStream();
        for (byte[] frame : frames) datagram.write(frame);
        byte[] bytes = datagram.toByteArray();
        socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName("127.0.0.1"), 4000));
    }
}
