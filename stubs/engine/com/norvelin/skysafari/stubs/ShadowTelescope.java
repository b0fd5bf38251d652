package com.norvelin.skysafari.stubs;

import com.norvelin.skysafari.MutableDouble;
import com.norvelin.skysafari.MutableInt;
import com.norvelin.skysafari.SkyQLinkAPConfig;
import com.norvelin.skysafari.Telescope;
import com.norvelin.skysafari.scope.BluetoothConnection;
import com.norvelin.skysafari.scope.MountType;
import com.norvelin.skysafari.scope.ScopeType;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the missing native telescope engine and the device behind it. It keeps what it is told:
 * type, mount, address, rate, time and place, the target of a GoTo or an alignment (where the scope then
 * points), the pressed slew directions and the AUX focuser's position. A WiFi scope is a TCP connection to
 * the address and port set; a Bluetooth scope (address 0) goes through scope.BluetoothConnection as the
 * engine does. Each command is sent on the connection as one line of the stand-in's own text; a read fails
 * once the device has closed its end. It never slews over time. A target's altitude and azimuth are
 * computed from its RA/Dec and the chart's time and place (ShadowSkyChart.horizon).
 */
@Implements(Telescope.class)
public class ShadowTelescope {

    private static int type = ScopeType.NO_TELESCOPE;
    private static int mountType;
    private static long ipAddress;
    private static int port;
    private static int readRate;
    private static boolean open;
    private static boolean bluetooth;
    private static Socket socket;
    private static double ra, dec;
    private static int motionRate, direction, alignCount;
    private static long azmSteps, altSteps;
    private static boolean tracking;
    /** The time and place last sent to the scope (julian date, zone, DST, longitude, latitude), or null. */
    public static double[] timeAndLocation;
    private static boolean crosshairs, targetMarker;
    private static int focuserPosition = 30000;
    private static boolean focuserCalibrated, focuserCalibrating;
    private static int focuserMoving = Telescope.FOCUSER_MOVE_NONE;
    private static SkyQLinkAPConfig apConfig;

    @Resetter
    public static synchronized void reset() {
        closeTransport();
        type = ScopeType.NO_TELESCOPE;
        mountType = 0;
        ipAddress = 0;
        port = 0;
        readRate = 0;
        open = false;
        ra = dec = 0;
        motionRate = direction = alignCount = 0;
        azmSteps = altSteps = 0;
        tracking = false;
        timeAndLocation = null;
        crosshairs = targetMarker = false;
        focuserPosition = 30000;
        focuserCalibrated = focuserCalibrating = false;
        focuserMoving = Telescope.FOCUSER_MOVE_NONE;
        apConfig = null;
        fields = new float[MAX_FIELDS][4];
        fieldLabels = new String[MAX_FIELDS];
        fieldRotation = 0;
    }

    private static void closeTransport() {
        if (bluetooth) BluetoothConnection.closeConnection();
        bluetooth = false;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // already gone
            }
        }
        socket = null;
    }

    /** Sends one command line to the device; the error a write failure gives. */
    private static int send(String command) {
        if (!open) return Telescope.TEL_PARAM_ERROR;
        byte[] line = (command + "\n").getBytes(StandardCharsets.US_ASCII);
        if (bluetooth) {
            return BluetoothConnection.doTelescopeCommand(line, line.length, new byte[2], 0, (byte) 0, 1000);
        }
        if (socket != null) {
            try {
                socket.getOutputStream().write(line);
                socket.getOutputStream().flush();
            } catch (IOException e) {
                return Telescope.TEL_SOCKET_WRITE_ERROR;
            }
        }
        return Telescope.TEL_NO_ERROR;
    }

    /** Whether the device is still there: a Bluetooth socket still held, a TCP peer that has not closed. */
    private static int poll() {
        if (bluetooth) {
            return BluetoothConnection.doTelescopeCommand(null, 0, new byte[2], 0, (byte) 0, 1000);
        }
        if (socket == null) return Telescope.TEL_NO_ERROR;
        try {
            socket.setSoTimeout(1);
            InputStream in = socket.getInputStream();
            while (true) {
                if (in.read() < 0) return Telescope.TEL_SOCKET_READ_ERROR;
            }
        } catch (SocketTimeoutException e) {
            return Telescope.TEL_NO_ERROR;
        } catch (IOException e) {
            return Telescope.TEL_SOCKET_READ_ERROR;
        }
    }

    @Implementation
    protected static synchronized int openTelescope(String connectString) {
        closeTransport();
        // The demo scope and the SkyBox (the phone's own camera and gyros) need no connection.
        if (type != ScopeType.NO_TELESCOPE && type != ScopeType.CELESTRON_SKY_BOX) {
            if (ipAddress == 0) {
                if (BluetoothConnection.openConnection() == null) return Telescope.TEL_SERIAL_OPEN_ERROR;
                bluetooth = true;
            } else {
                String host = ((ipAddress >> 24) & 255) + "." + ((ipAddress >> 16) & 255) + "." + ((ipAddress >> 8) & 255) + "." + (ipAddress & 255);
                Socket s = new Socket();
                try {
                    s.connect(new InetSocketAddress(host, port), 2000);
                } catch (IOException | IllegalArgumentException e) { // refused, or a port out of range
                    return Telescope.TEL_SOCKET_OPEN_ERROR;
                }
                socket = s;
            }
        }
        open = true;
        return Telescope.TEL_NO_ERROR;
    }

    @Implementation
    protected static synchronized int closeTelescope() {
        closeTransport();
        open = false;
        direction = 0;
        return Telescope.TEL_NO_ERROR;
    }

    @Implementation protected static synchronized boolean isTelescopeOpen() { return open; }
    @Implementation protected static synchronized int getTelescopeType() { return type; }
    @Implementation protected static synchronized void setTelescopeType(int t) { type = t; }
    @Implementation protected static synchronized void setTelescopeMountType(int m) { mountType = m; }
    @Implementation protected static synchronized void setTelescopeIPAddress(long a) { ipAddress = a; }
    @Implementation protected static synchronized void setTelescopePort(int p) { port = p; }
    @Implementation protected static synchronized void setTelescopeReadRate(int r) { readRate = r; }
    @Implementation protected static synchronized void setAzmEncoderStepsPerRev(long s) { azmSteps = s; }
    @Implementation protected static synchronized void setAltEncoderStepsPerRev(long s) { altSteps = s; }
    @Implementation protected static synchronized int getAzmEncoderStepsPerRev() { return (int) azmSteps; }
    @Implementation protected static synchronized int getAltEncoderStepsPerRev() { return (int) altSteps; }

    /** Digital setting circles (the encoder-only types) and push mounts are moved by hand. */
    @Implementation
    protected static synchronized boolean isPushMount() {
        boolean circles = type >= ScopeType.TANGENT_BBOX && type <= ScopeType.TAKAHASHI_SUPER_NAVIGATOR;
        return circles || mountType == MountType.EQUATORIAL_PUSH_MOUNT || mountType == MountType.ALTAZ_PUSH_MOUNT
                || mountType == MountType.ALTAZ_PUSH_ON_EQU_PLAT_MOUNT;
    }

    @Implementation protected static boolean doesSlew() { return !isPushMount(); }
    @Implementation protected static boolean doesMove() { return !isPushMount(); }
    @Implementation protected static boolean doesAlign() { return true; }
    @Implementation protected static synchronized boolean doesTime() { return !isPushMount() && type != ScopeType.NO_TELESCOPE; }
    @Implementation protected static synchronized boolean doesFocusMotor() { return open && type == ScopeType.CELESTRON_AUX; }

    @Implementation
    protected static synchronized void setTimeAndLocation(double mjd, double timezone, boolean enableDST, double longitude, double latitude) {
        timeAndLocation = new double[] {mjd, timezone, enableDST ? 1 : 0, longitude, latitude};
        send("TIME " + mjd + " " + timezone + " " + enableDST + " " + longitude + " " + latitude);
    }

    @Implementation
    protected static synchronized int readTelescope(MutableDouble outRA, MutableDouble outDec) {
        if (!open) return Telescope.TEL_PARAM_ERROR;
        int err = poll();
        if (err != 0) return err;
        outRA.value = ra;
        outDec.value = dec;
        return Telescope.TEL_NO_ERROR;
    }

    /**
     * The callers pass an RA/Dec and get its azimuth, then its altitude (not the order of the declared
     * names), as ShadowSkyChart.horizon computes them at the chart's time and place.
     */
    @Implementation
    protected static void fundamental2Horizon(double ra, double dec, MutableDouble azimuth, MutableDouble altitude) {
        ShadowSkyChart.horizon(ra, dec, azimuth, altitude);
    }

    @Implementation protected static synchronized double getTelescopeRA() { return ra; }
    @Implementation protected static synchronized double getTelescopeDec() { return dec; }

    /** The scope then points at the target. */
    @Implementation
    protected static synchronized int slewTelescope(double toRA, double toDec) {
        if (!doesSlew()) return Telescope.TEL_UNIMPLEMENTED_ERROR;
        int err = send("GOTO " + toRA + " " + toDec);
        if (err == 0) {
            ra = toRA;
            dec = toDec;
        }
        return err;
    }

    /** The scope's position becomes the object it is centred on, counting one more alignment star. */
    @Implementation
    protected static synchronized int alignTelescope(double onRA, double onDec) {
        int err = send("ALIGN " + onRA + " " + onDec);
        if (err == 0) {
            ra = onRA;
            dec = onDec;
            alignCount++;
        }
        return err;
    }

    @Implementation protected static synchronized int getEncoderAlignmentStarCount() { return alignCount; }
    @Implementation protected static synchronized int resetEncoderAlignment() { alignCount = 0; return 0; }

    @Implementation
    protected static synchronized int setMotionRate(int rate) {
        if (open && !doesMove()) return Telescope.TEL_UNIMPLEMENTED_ERROR;
        motionRate = rate;
        return open ? send("RATE " + rate) : Telescope.TEL_NO_ERROR;
    }

    /** The motion rate last set. */
    public static synchronized int getMotionRate() {
        return motionRate;
    }

    @Implementation
    protected static synchronized int moveTelescope(int dir, boolean start) {
        if (!doesMove()) return Telescope.TEL_UNIMPLEMENTED_ERROR;
        direction = start ? direction | dir : direction & ~dir;
        return send((start ? "MOVE " : "STOP ") + dir);
    }

    @Implementation protected static synchronized int getMotionDirection() { return direction; }

    @Implementation
    protected static synchronized int stopTelescope() {
        direction = 0;
        return send("STOP");
    }

    @Implementation protected static boolean isTelescopeSlewing() { return false; }
    @Implementation protected static synchronized int setTracking(boolean onoff) { tracking = onoff; return 0; }
    @Implementation protected static synchronized boolean getDrawCrosshairs() { return crosshairs; }
    @Implementation protected static synchronized void setDrawCrosshairs(boolean v) { crosshairs = v; }
    @Implementation protected static synchronized boolean getDrawTargetMarker() { return targetMarker; }
    @Implementation protected static synchronized void setDrawTargetMarker(boolean v) { targetMarker = v; }

    // The scope display: the field indicators (sizes in radians) and the field rotation (degrees) last set.

    private static final int MAX_FIELDS = 16;
    private static float[][] fields = new float[MAX_FIELDS][4];
    private static String[] fieldLabels = new String[MAX_FIELDS];
    private static float fieldRotation;

    @Implementation
    protected static synchronized void setTelescopeField(int index, float width, float height, float offX, float offY, String label) {
        if (index < 0 || index >= MAX_FIELDS) return;
        fields[index] = new float[] {width, height, offX, offY};
        fieldLabels[index] = label;
    }

    @Implementation
    protected static synchronized float getTelescopeFieldWidth(int index) {
        return index >= 0 && index < MAX_FIELDS ? fields[index][0] : 0;
    }

    @Implementation protected static synchronized void setFieldRotation(float rotation) { fieldRotation = rotation; }

    /** The field indicator in slot index: width, height, offset x, offset y (radians). */
    public static synchronized float[] getTelescopeField(int index) {
        return fields[index].clone();
    }

    /** The label of the field indicator in slot index (null when none is drawn). */
    public static synchronized String getTelescopeFieldLabel(int index) {
        return fieldLabels[index];
    }

    /** The field rotation last set, in degrees. */
    public static synchronized float getFieldRotation() {
        return fieldRotation;
    }

    // The Celestron AUX focuser: a calibration ends at the next update, a move there too, where it was sent.

    @Implementation protected static synchronized boolean celestronAuxFocuserIsConnected() { return doesFocusMotor(); }
    @Implementation protected static synchronized boolean celestronAuxFocuserIsCalibrated() { return focuserCalibrated; }
    @Implementation protected static synchronized boolean celestronAuxFocuserIsCalibrating() { return focuserCalibrating; }
    @Implementation protected static synchronized boolean celestronAuxFocuserIsMoveToOver() { return true; }

    @Implementation
    protected static synchronized int celestronAuxFocuserGetMinMaxPositions(MutableInt min, MutableInt max) {
        min.value = Telescope.FOCUSER_POSITION_DEFAULT_MIN;
        max.value = Telescope.FOCUSER_POSITION_DEFAULT_MAX;
        return 0;
    }

    @Implementation
    protected static synchronized int celestronAuxFocuserGetCalibrationPercentage(MutableInt pct) {
        pct.value = focuserCalibrated ? 100 : 0;
        return 0;
    }

    @Implementation
    protected static synchronized int celestronAuxFocuserStartCalibration() {
        focuserCalibrating = true;
        return send("FOCUS CALIBRATE");
    }

    @Implementation
    protected static synchronized int celestronAuxFocuserStopCalibration() {
        focuserCalibrating = false;
        return 0;
    }

    @Implementation
    protected static synchronized int celestronAuxFocuserUpdate() {
        if (focuserCalibrating) {
            focuserCalibrating = false;
            focuserCalibrated = true;
        }
        focuserMoving = Telescope.FOCUSER_MOVE_NONE;
        return 0;
    }

    @Implementation
    protected static synchronized int celestronAuxFocuserGetPosition(MutableInt pos) {
        if (!doesFocusMotor()) return Telescope.TEL_PARAM_ERROR;
        pos.value = focuserPosition;
        return 0;
    }

    @Implementation
    protected static synchronized int celestronAuxFocuserMoveToPosition(int position) {
        if (!focuserCalibrated) return Telescope.TEL_PARAM_ERROR;
        focuserMoving = position > focuserPosition ? Telescope.FOCUSER_MOVE_OUT : Telescope.FOCUSER_MOVE_IN;
        focuserPosition = Math.max(Telescope.FOCUSER_POSITION_DEFAULT_MIN, Math.min(Telescope.FOCUSER_POSITION_DEFAULT_MAX, position));
        return send("FOCUS " + focuserPosition);
    }

    /** Whether a move is under way; the holder gets the position it is moving to (as FocuserControlFragment shows it). */
    @Implementation
    protected static synchronized boolean celestronAuxFocuserIsMoving(MutableInt target) {
        target.value = focuserPosition;
        return focuserMoving != Telescope.FOCUSER_MOVE_NONE;
    }

    // The SkyQ Link WiFi module, reached directly (its own fixed address is never called): it answers the
    // access-point configuration it holds (at first none, as from the factory) and keeps one it is sent,
    // refusing one without a network name.

    @Implementation
    protected static synchronized int examineSkyQLinkAPMode(SkyQLinkAPConfig config) {
        SkyQLinkAPConfig c = apConfig;
        config.ssid = c == null ? "" : c.ssid;
        config.pass = c == null ? "" : c.pass;
        config.ip_addr = c == null ? "" : c.ip_addr;
        config.netmask = c == null ? "" : c.netmask;
        config.gateway = c == null ? "" : c.gateway;
        config.security = c == null ? Telescope.SKYQLINK_NO_SECURITY : c.security;
        config.dhcp_mode = c == null ? Telescope.SKYQLINK_DHCP_CLIENT : c.dhcp_mode;
        return 0;
    }

    @Implementation
    protected static synchronized int configureSkyQLinkAPMode(String ssid, String password, String ipAddr, String gateway,
                                                              String subnet, int securityMode, int autoIP) {
        if (ssid == null || ssid.trim().isEmpty()) return Telescope.TEL_PARAM_ERROR;
        SkyQLinkAPConfig c = new SkyQLinkAPConfig();
        c.ssid = ssid;
        c.pass = password;
        c.ip_addr = ipAddr;
        c.gateway = gateway;
        c.netmask = subnet;
        c.security = securityMode;
        c.dhcp_mode = autoIP;
        apConfig = c;
        return 0;
    }
}
