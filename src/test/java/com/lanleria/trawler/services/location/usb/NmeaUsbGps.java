package com.lanleria.trawler.services.location.usb;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.nio.charset.StandardCharsets;

import static org.robolectric.Shadows.shadowOf;

/**
 * A stand-in for a USB serial (CDC-ACM) NMEA GPS receiver, which can't be attached here. Robolectric's
 * own UsbDeviceConnection shadow only takes data out (bulk OUT), so this shadow (used with
 * {@code @Config(shadows = NmeaUsbGps.class)}) answers bulk IN transfers the way such a GPS does: it
 * repeats its sentences, one transfer per sentence and one for its line end, about ten a second.
 */
@Implements(UsbDeviceConnection.class)
public class NmeaUsbGps extends ShadowUsbDeviceConnection {
    static volatile String[] sentences = new String[0];
    private int next;
    private boolean lineEnd;

    /** Plugs the GPS in (with the user's permission given or not) and sets the sentences it sends. */
    public static UsbDevice attach(boolean permitted, String... nmea) {
        sentences = nmea;
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface data = new UsbInterface(1, 0, "CDC Data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[]{in});
        UsbConfiguration configuration = new UsbConfiguration(1, "GPS", 0, 50);
        configuration.setInterfaces(new Parcelable[]{data});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1546, 0x01a7, 2, 0, 0, "u-blox",
                "GPS receiver", "1.00", new UsbConfiguration[]{configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() != UsbConstants.USB_DIR_IN) {
            return super.bulkTransfer(endpoint, buffer, length, timeout);
        }
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            return -1;
        }
        String[] lines = sentences;
        if (lines.length == 0) {
            return -1;
        }
        byte[] bytes = (lineEnd ? "\n" : lines[next++ % lines.length] + "\r").getBytes(StandardCharsets.US_ASCII);
        lineEnd = !lineEnd;
        System.arraycopy(bytes, 0, buffer, 0, bytes.length);
        return bytes.length;
    }
}
