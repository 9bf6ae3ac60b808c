/*
 * Receives GDL90 datagrams on UDP port 4000 and turns the traffic, ownship, heartbeat and
 * geometric-altitude messages into log entries and entries of the shared traffic stack.
 * startPeriodicGDL90 starts a worker thread that binds the port, then blocks on receive and passes
 * each datagram to handleBuffer; stopPeriodicGDL90 closes the socket, which ends that loop.
 * handleBuffer splits the datagram into flag-delimited frames, unescapes them, checks the CRC
 * against the table built by crcInit in the constructor, and decodes each frame by its message id.
 * The receive, work and message buffers, the packet and the heartbeat timestamps are static and so
 * are shared by every instance.
 */
package net.ixbedor.sensorrecording.handlers;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Locale;

import net.ixbedor.sensorrecording.Act01_Sensors;
import net.ixbedor.sensorrecording.SensorService;
import net.ixbedor.sensorrecording.functions.AngleFunctions;
import net.ixbedor.sensorrecording.functions.TimeFunctions;
import net.ixbedor.sensorrecording.stacks.GDL90Data;

/**
 * Although the class extends Thread, the receiving runs on a separate Thread created in
 * receiveGDL90.
 */
public class PeriodicGDL90 extends Thread {
    static final String TAG = "PG;";
    /**
     * Set to the context passed to the constructor and used as the LocalBroadcastManager context
     * for user messages.
     */
    private final Handler handler = new Handler();
    // Defining context from the myContext from the main Activity
    private Context myContext = null;

    private static final int portGDL90 = 4000;
    private static final int flagByte = 0x7e;
    private static final int controlEscape = 0x7d;
    private static final int xorByte = 0x20;
    private static final int mask16bit = 0xffff;
    /**
     * tempBuff holds one raw frame between two flags (escapes still included), and messBuff holds
     * the unescaped frame that is CRC-checked and decoded.
     */
    private static byte[] tempBuff = new byte[60];
    private static byte[] messBuff = new byte[30];
    /**
     * 1500 bytes is enough for one datagram on a common Ethernet-sized MTU; the static packet
     * wraps this array, so each receive overwrites the data of the previous one.
     */
    private static byte[] recvBuff = new byte[1500];
    private DatagramSocket socket;
    private static DatagramPacket packet = new DatagramPacket(recvBuff, recvBuff.length);
    private static final long msecsIn1Day = 24 * 60 * 60 * 1000L;    // 86400000!
    /**
     * Age limit in milliseconds passed to removeOldEntries on each new heartbeat, so stack entries
     * older than 10 s are dropped.
     */
    public static final long trafficTimeout = 10 * 1000L;
    private static TimeFunctions tf = new TimeFunctions();
    private static AngleFunctions af = new AngleFunctions();

    private static final int noError = 0;
    private static final int errOutOfSync = -1;
    private static final int errChecksum = -2;
    public static final int messageOwnship = 10;
    private static final int messageOwnAltitude = 11;
    private static final int messageHeartbeat = 0;
    private static final int messageTraffic = 20;

    private static final int lenTraffic = 30;

    private static int[] Crc16Table = new int[256];
    /**
     * gdl90timeStamp is the device time of the latest heartbeat and is copied into every decoded
     * traffic or ownship entry; oldtimeStamp only detects a change between heartbeats.
     */
    private static long gdl90timeStamp = 0, oldtimeStamp = 0;

    public PeriodicGDL90(Context context, View view) {
        FileHandler.logEntry(TAG + "constructor");
        initializeGDL90();
        myContext = context;
    }

    // to be used to send message to the MainActivity by a Local Broadcast
    private void sendMessageToActivity(String message, int duration) {
        sendMessageToActivity(message, null, duration);
    }
    /**
     * Sends a local broadcast with MessageEvents.ACTION_SNACKBAR; only receivers registered for
     * that action inside this app get the two texts and the duration.
     */
    private void sendMessageToActivity(String text1, String text2, int duration) {
        Intent intent = new Intent(MessageEvents.ACTION_SNACKBAR);
        intent.putExtra(MessageEvents.EXTRA_TEXT1, text1);
        intent.putExtra(MessageEvents.EXTRA_TEXT2, text2);
        intent.putExtra(MessageEvents.EXTRA_DURATION, duration);
        LocalBroadcastManager.getInstance(myContext).sendBroadcast(intent);
    }


    // Event-Konstanten
    public final class MessageEvents {
        public static final String ACTION_SNACKBAR = "net.ixbedor.sensorrecording.ACTION_SNACKBAR";
        public static final String EXTRA_TEXT1 = "text1";
        public static final String EXTRA_TEXT2 = "text2";
        public static final String EXTRA_DURATION = "duration";
    }


    private boolean openPort() {
        try {
            // Creating the socket unbound lets SO_REUSEADDR be enabled before bind, since the
            // option has to be set before binding to take effect.
            socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(portGDL90));
        } catch (SocketException e) {
            FileHandler.logEntry(TAG + "SocketException;e;" + e);
            // A failed bind is reported to the user as a busy port, and the receive thread then
            // ends without listening.
            sendMessageToActivity("Port " + portGDL90 + " for GDL90 data already in use", 0);
            return false;
        }
        return true;
    }

    private void initializeGDL90() {
        FileHandler.logEntry(TAG + "initializeGDL90");

        crcInit();
    }

    void crcInit () {
        // create the table for later checksum calculation
        for (int i=0; i<256; i++) {
            // Builds the table for the CRC-16 with polynomial 0x1021: each index is shifted into
            // the high byte and put through eight shift and xor steps, all masked to 16 bits.
            int crc = (i << 8) & mask16bit;
            for (int j = 0; j < 8; j++) {
                crc = (((crc << 1) & mask16bit) ^ ((crc & 0x8000) != 0 ? 0x1021 : 0));
            } // j
            Crc16Table[i] = crc;
        } // i
    } // crcInit

    int crcCompute (byte[] messBuffer, int len) {
        int crc = 0;
        for (int i = 0; i < len; i++) {
            // Table-driven CRC starting at 0: the high byte of the running CRC chooses the table
            // entry, which is xored with the CRC shifted left by 8 and the next data byte.
            crc = ((Crc16Table[(crc >> 8) & 0xff]) ^ (crc << 8) ^ (messBuffer[i] & 0xff)) & mask16bit;
        } // i
        return (crc);
    } // crcCompute

    private void showBuffer (String title, byte[] buffer, int len, boolean detailed) {
        String text = "";
        if (detailed) {
            int flagCnt = 0, rowCnt = 0, columns = 16;
            for (int i = 0; i < len; i++) {
                // A new row starts when rowCnt is a multiple of 16, including 0; after every
                // second flag byte rowCnt becomes -1 and then 0, so the next frame begins on a new
                // line.
                if (rowCnt == (columns * (rowCnt / columns))) {
                    text += "\n";
                } // new row
                text += String.format(Locale.US, "%02x ", buffer[i]);
                if (buffer[i] == flagByte) {
                    if (++flagCnt == 2) {
                        flagCnt = 0;
                        rowCnt = -1;
                    }
                }
                rowCnt++;
            } // for i
        }
        FileHandler.logEntry(TAG + title + ";length:" + len + text);
    } // showBuffer

    private int handleBuffer (DatagramPacket packet) {
        FileHandler.logEntry(TAG + "gdl90Stack;" + Act01_Sensors.gdl90Stack.getSize());

        Arrays.fill(tempBuff, (byte) 0);
        Arrays.fill(messBuff, (byte) 0);
        byte [] buffer = packet.getData();
        // A datagram that does not start with the flag byte 0x7e is rejected as a whole.
        if (buffer[0] != flagByte) return (errOutOfSync);
        //
        int len = packet.getLength(), startPos = 0, indexMess = 0, flagCtr = 0;
        for (int j = 0; j < len; j++) {
            if (buffer[j] == flagByte) {
                flagCtr++;
                // flagCtr goes back to 0 after each end flag, so in "7e A 7e 7e B 7e" the third
                // flag opens frame B again.
                if (flagCtr == 1) {
                    // startFlag
                    startPos = j+1;
                } else {
                    // found endFlag
                    if (j - startPos > tempBuff.length) {
                        // frame does not fit into the work buffer, skip it
                        flagCtr = 0;
                        continue;
                    }
                    indexMess = 0; int indexTemp = 0;
                    for (int k = startPos; k < j; k++) { tempBuff[indexTemp++] = buffer[k]; indexMess = indexTemp; } // k
                    // search for controlEscape and xor byte
                    boolean controlEscFound = false;
                    boolean frameTooLong = false;
                    int indexWrite = 0;
                    // The bound equals indexTemp, so every copied byte is visited; indexMess
                    // counts down once per escape byte and ends as the unescaped length.
                    for (int k = 0; k < indexMess + (indexTemp - indexMess); k++) {
                        if (tempBuff[k] == controlEscape) {
                            controlEscFound = true;
                            indexMess--;    // exclude this byte
                        } else {
                            if (indexWrite >= messBuff.length) {
                                frameTooLong = true;
                                break;
                            }
                            if (controlEscFound) {
                                controlEscFound = false;
                                // A byte that follows 0x7d is restored by xor with 0x20, e.g. the
                                // pair 7d 5e gives 7e.
                                messBuff[indexWrite] = (byte) (tempBuff[k] ^ xorByte);
                            }
                            else
                                messBuff[indexWrite] = tempBuff[k];
                            indexWrite++;
                        }
                    } // for k
                    // indexMess < 2 covers frames with fewer than the two CRC bytes, including the
                    // empty frame between two adjacent flags.
                    if (frameTooLong || indexMess < 2) {
                        // frame too long for the message buffer or too short for a checksum, skip it
                        flagCtr = 0;
                        continue;
                    }
                    // checksum
                    int crc1 = ((messBuff[indexMess - 1] & 0xff) << 8) + (messBuff[indexMess - 2] & 0xff);
                    int crc2 = crcCompute(messBuff, indexMess-2);
                    if (crc1 != crc2) {
                        FileHandler.logEntry(TAG + "crc1;" + String.format("%04x", crc1) +
                                ";crc2;" + String.format("%04x", crc2));
                        return errChecksum;
                    }
                    byte messageId = messBuff[0];
                    FileHandler.logEntry(TAG + "messageId;" + messageId);
                    if (messageId == messageTraffic || messageId == messageOwnship) {
                        // The callsign is taken from bytes 19 to 26 using the platform default
                        // charset; when it is blank after trimming, "--" is stored.
                        String callsign = new String(messBuff, 19, 8).trim();
                        if (callsign.isEmpty()) callsign = "--";
                        byte addrType = messBuff[18];
                        int latitudeInt = ((messBuff[5] & 0xff) << 16) + ((messBuff[6] & 0xff) << 8)
                                + (messBuff[7] & 0xff);
                        // 24 bit two's complement is mapped into -180..180 by normalize180
                        double latitude = af.normalize180((long) latitudeInt
                                * 180.0 / 8388608.0);
                        long longitudeInt = ((messBuff[8] & 0xff) << 16) + ((messBuff[9] & 0xff) << 8)
                                + (messBuff[10] & 0xff);
                        double longitude = af.normalize180(longitudeInt
                                * 180.0 / 8388608.0);
                        // The 12-bit altitude counts steps of 25 ft from -1000 ft, e.g. bytes 0d
                        // 0x give 208 * 25 - 1000 = 4200 ft.
                        int altitude = ((((messBuff[11] & 0xff) << 4) +
                                ((messBuff[12] & 0xf0) >> 4) ) * 25) - 1000;
                        int speed = ((messBuff[14] & 0xff) << 4) +
                                ((messBuff[15] & 0xf0) >> 4);
                        // sign-extend the 12 bit vertical velocity
                        int climbRate = (((((messBuff[15] & 0x0f) << 8) +
                                (messBuff[16] & 0xff)) << 20) >> 20) * 64;
                        // messBuff[17] is a signed byte, so 0x40 gives 90.0 but 0x80 gives -180.0
                        // before normalize360 is applied.
                        float heading = af.normalize360((float) (messBuff[17] * 360.0 / 256.0));
                        // save in stack structure
                        GDL90Data gdl90Data = new GDL90Data();
                        gdl90Data.messageId = messageId;
                        gdl90Data.ownShip = messageId == messageOwnship;
                        gdl90Data.callsign = callsign;
                        gdl90Data.aircraftType = addrType;
                        gdl90Data.timeStamp = gdl90timeStamp;
                        gdl90Data.latitude[0] = latitude;
                        gdl90Data.longitude[0] = longitude;
                        gdl90Data.altitude = altitude;
                        gdl90Data.speed = speed;
                        gdl90Data.climbRate = climbRate;
                        gdl90Data.heading = heading;
                        // additional
                        gdl90Data.partAddress = (((messBuff[2] & 0xff) << 16) + ((messBuff[3] & 0xff) << 8) +
                                (messBuff[4] & 0xff)) & 0x00ffffff;
                        gdl90Data.statusAndType = (byte) (messBuff[1] & 0xff);
                        gdl90Data.miscIndicators = (byte) (messBuff[12] & 0x0f);
                        gdl90Data.NICandNACp = (byte) (messBuff[13] & 0xff);
                        gdl90Data.emergPrioSpare = (byte) (messBuff[27] & 0xff);

                        boolean changed = false;
                        try {
                            // The stack is shared with other threads through Act01_Sensors, so it
                            // is changed only while mutex61 is held.
                            FileHandler.mutex61.acquire();
                            changed = Act01_Sensors.gdl90Stack.replaceOrAdd(gdl90Data);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        } finally {
                            FileHandler.mutex61.release();
                        }
                        FileHandler.logEntry(TAG + "call;" + callsign + ";alt;" + altitude +
                                ";head;" + String.format(Locale.US, "%5.1f", heading) +
                                ";changed;" + changed);
                    } else if (messageId == messageHeartbeat) {
                        // The 17-bit seconds-since-midnight value keeps bit 16 in bit 7 of byte 2,
                        // which the shift by 9 moves into place, e.g. 80 01 00 gives 65536 + 256 =
                        // 65792 s.
                        int secsSinceMidnight = ((messBuff[2] & 0x80) << 9) + ((messBuff[3] & 0xff) << 8) +
                                (messBuff[4] & 0xff);
                        long msecsSinceMidnight = (long) (secsSinceMidnight) * 1000;
                        long utcCurrTime = System.currentTimeMillis();
                        // Integer division rounds the epoch time down to 00:00 UTC of the current
                        // day.
                        long utcCurrMidn = (utcCurrTime / msecsIn1Day) * msecsIn1Day; // midnight
                        int offsetFromUTC1 = tf.getOffsetFromUTC1(utcCurrTime);
                        // calculate unix time localTime
                        long unixMsecsLocal = msecsSinceMidnight + utcCurrMidn - offsetFromUTC1;

                        // The stored timestamp is the device clock at reception; the heartbeat
                        // time is used only for the log line.
                        gdl90timeStamp = utcCurrTime;
                        FileHandler.logEntry(TAG + "gdl90timeStamp;" +
                                tf.timeToStringSec(unixMsecsLocal, offsetFromUTC1) + " LT");

                        if (gdl90timeStamp != oldtimeStamp) {
                            oldtimeStamp = gdl90timeStamp;
                            // flush obsolete stack values
                            try {
                                FileHandler.mutex61.acquire();
                                // Runs only when the heartbeat timestamp differs from the previous
                                // one, and removes stack entries by comparing them with the 10 s
                                // timeout.
                                Act01_Sensors.gdl90Stack.removeOldEntries(gdl90timeStamp, trafficTimeout);
                            } catch (InterruptedException e) {
                                throw new RuntimeException(e);
                            } finally {
                                FileHandler.mutex61.release();
                            }
                            // These two statics of SensorService are refreshed on each new
                            // heartbeat.
                            SensorService.gdl90Timeout= false;
                            SensorService.lastGDL90Time = gdl90timeStamp;
                        }
                    } else if (messageId == messageOwnAltitude) {
                        // Ownship geometric altitude is a 16-bit count of 5 ft steps, e.g. 03 20
                        // gives 800 * 5 = 4000 ft; it is logged only and not stored.
                        int altitude = (((messBuff[1] & 0xff) << 8) + (messBuff[2] &0xff)) * 5;
                        FileHandler.logEntry(TAG + "ownGeoAltitude;" + altitude + " ft");
                    }
                    flagCtr = 0;
                } // startFlag/endFlag
            } // flagByte
        } // for j
        // A datagram in which no frame fails the CRC returns noError, even when frames were
        // skipped as too long or too short; the receive loop ignores the return value.
        return noError;
    } // handleBuffer

    private void receiveGDL90 () {
        Arrays.fill(recvBuff, (byte) 0);

        Runnable runnableCode = new Runnable() {
            @Override
            public void run() {
                try {
                    FileHandler.logEntry(TAG + "new Thread");
                    if (!openPort()) return;
                    // Closing the socket from stopPeriodicGDL90 while receive is blocked makes
                    // receive throw a SocketException, which the catch below handles and which
                    // ends the thread.
                    while (!socket.isClosed()) {
                        socket.receive(packet);
                        FileHandler.logEntry(TAG + "-------------- buffer received");
                        handleBuffer(packet);
                    }
                    FileHandler.logEntry(TAG + "socket.isClosed()");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } // run
        };
        Thread thread = new Thread(runnableCode);
        thread.start();
    } // receiveGDL90


    public void startPeriodicGDL90(String source) {
        FileHandler.logEntry(TAG + "startPeriodicGDL90;source;" + source);

        receiveGDL90();
    }

    public void stopPeriodicGDL90(String source) {
        FileHandler.logEntry(TAG + "stopPeriodicGDL90;source;" + source);

        // Before the first start or after a failed bind socket may still be null, and this check
        // avoids the call on null then.
        if (socket != null) socket.close();
    }

    private static void msleep(long timeout) {
        try{
            Thread.sleep(timeout);
        }catch(InterruptedException e){
            e.printStackTrace();
        }
    }


} // class PeriodicGDL90
