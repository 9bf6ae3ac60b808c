// Stand-in for a GDL90 traffic receiver (an ADS-B box that sends GDL90 over UDP), for
// handlers/PeriodicGDL90, which listens on UDP port 4000.
//
// usage: java stubs/GDL90Sender.java [<trafficFile> [<host> [<port>]]]
//        (defaults stubs/data/traffic.txt, 127.0.0.1, 4000)
//
// The traffic file has one aircraft a line, '#' starts a comment line:
//   callsign  address(hex, 24 bit)  latitude  longitude  altitude(ft)  speed(kt)  track(deg)
//   vertical speed(ft/min)  emitter category
// Each aircraft flies on from its position along its track at its speed and vertical speed,
// counted from the start of the sender. Each second the sender sends one heartbeat (message id 0)
// and one traffic report (message id 20) per aircraft, one frame per datagram, laid out as
// PeriodicGDL90.handleBuffer decodes them: 0x7E, message, CRC (low byte first), 0x7E; 0x7D and
// 0x7E inside escaped as 0x7D, byte XOR 0x20; CRC-CCITT with polynomial 0x1021 and start value 0
// from a table, crc = T[crc >> 8] ^ (crc << 8) ^ byte (00 81 41 DB D0 08 02 gives 0x8BB3).
// The heartbeat's seconds since 0000 UTC go into byte 2 bit 7 (bit 16), byte 3 (high) and
// byte 4 (low), the order in which PeriodicGDL90 reads them (it only logs them).

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class GDL90Sender {
    static final int[] CRC_TABLE = new int[256];

    record Aircraft(String callsign, int address, double lat, double lon, double altFt,
                    double speedKt, double trackDeg, double vsFpm, int emitter) {}

    public static void main(String[] args) throws Exception {
        Path file = Path.of(args.length > 0 ? args[0] : "stubs/data/traffic.txt");
        InetAddress host = InetAddress.getByName(args.length > 1 ? args[1] : "127.0.0.1");
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 4000;

        for (int i = 0; i < 256; i++) {
            int crc = i << 8;
            for (int j = 0; j < 8; j++) crc = ((crc << 1) ^ ((crc & 0x8000) != 0 ? 0x1021 : 0)) & 0xffff;
            CRC_TABLE[i] = crc;
        }
        List<Aircraft> traffic = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.trim().startsWith("#")) continue;
            String[] f = line.trim().split("\\s+");
            traffic.add(new Aircraft(f[0], Integer.parseInt(f[1], 16), Double.parseDouble(f[2]),
                    Double.parseDouble(f[3]), Double.parseDouble(f[4]), Double.parseDouble(f[5]),
                    Double.parseDouble(f[6]), Double.parseDouble(f[7]), Integer.parseInt(f[8])));
        }
        System.out.println("GDL90Sender: " + traffic.size() + " aircraft to " + host.getHostAddress() + ":" + port);

        long start = System.currentTimeMillis();
        try (DatagramSocket socket = new DatagramSocket()) {
            while (true) {
                long now = System.currentTimeMillis();
                double seconds = (now - start) / 1000.0;
                send(socket, host, port, heartbeat(now));
                for (Aircraft a : traffic) send(socket, host, port, trafficReport(a, seconds));
                Thread.sleep(1000 - (System.currentTimeMillis() - now) % 1000);
            }
        }
    }

    static void send(DatagramSocket socket, InetAddress host, int port, byte[] message) throws Exception {
        byte[] frame = frame(message);
        socket.send(new DatagramPacket(frame, frame.length, host, port));
    }

    static byte[] heartbeat(long now) {
        int secs = (int) ((now / 1000) % 86400);
        byte[] m = new byte[7];
        m[0] = 0;                                   // message id: heartbeat
        m[1] = (byte) 0x81;                         // GPS position valid, UAT initialized
        m[2] = (byte) (((secs >> 9) & 0x80) | 0x01); // time stamp bit 16, UTC OK
        m[3] = (byte) (secs >> 8);
        m[4] = (byte) secs;
        return m;                                   // [5], [6]: message counts 0
    }

    static byte[] trafficReport(Aircraft a, double seconds) {
        double nm = a.speedKt * seconds / 3600;
        double track = Math.toRadians(a.trackDeg);
        double lat = a.lat + nm * Math.cos(track) / 60;
        double lon = a.lon + nm * Math.sin(track) / (60 * Math.cos(Math.toRadians(a.lat)));
        double alt = a.altFt + a.vsFpm * seconds / 60;

        byte[] m = new byte[28];
        m[0] = 20;                                  // message id: traffic report
        m[1] = 0;                                   // no alert, ADS-B with ICAO address
        put24(m, 2, a.address);
        put24(m, 5, (int) Math.round(lat * 8388608.0 / 180.0));
        put24(m, 8, (int) Math.round(lon * 8388608.0 / 180.0));
        int altCode = (int) Math.max(0, Math.min(0xffe, Math.round((alt + 1000) / 25)));
        m[11] = (byte) (altCode >> 4);
        m[12] = (byte) (((altCode & 0x0f) << 4) | 0x09); // airborne, true track
        m[13] = (byte) 0xa9;                        // NIC 10, NACp 9
        int speed = (int) Math.min(0xffe, Math.round(a.speedKt));
        int vs = (int) Math.round(a.vsFpm / 64) & 0xfff;
        m[14] = (byte) (speed >> 4);
        m[15] = (byte) (((speed & 0x0f) << 4) | (vs >> 8));
        m[16] = (byte) vs;
        m[17] = (byte) Math.round(a.trackDeg * 256 / 360);
        m[18] = (byte) a.emitter;
        byte[] callsign = String.format("%-8.8s", a.callsign).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(callsign, 0, m, 19, 8);
        m[27] = 0;                                  // no emergency
        return m;
    }

    static void put24(byte[] m, int at, int value) {
        m[at] = (byte) (value >> 16);
        m[at + 1] = (byte) (value >> 8);
        m[at + 2] = (byte) value;
    }

    static int crc(byte[] m) {
        int crc = 0;
        for (byte b : m) crc = (CRC_TABLE[(crc >> 8) & 0xff] ^ (crc << 8) ^ (b & 0xff)) & 0xffff;
        return crc;
    }

    static byte[] frame(byte[] message) {
        int crc = crc(message);
        byte[] raw = new byte[message.length + 2];
        System.arraycopy(message, 0, raw, 0, message.length);
        raw[message.length] = (byte) crc;
        raw[message.length + 1] = (byte) (crc >> 8);
        byte[] out = new byte[raw.length * 2 + 2];
        int n = 0;
        out[n++] = 0x7e;
        for (byte b : raw) {
            if (b == 0x7e || b == 0x7d) {
                out[n++] = 0x7d;
                out[n++] = (byte) (b ^ 0x20);
            } else {
                out[n++] = b;
            }
        }
        out[n++] = 0x7e;
        return java.util.Arrays.copyOf(out, n);
    }
}
