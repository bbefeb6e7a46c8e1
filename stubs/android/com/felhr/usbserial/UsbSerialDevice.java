package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/**
 * A stand-in for com.felhr.usbserial.UsbSerialDevice of felHR85's UsbSerial library, which is not
 * served here (JitPack only). It has only the members the app calls. It drives the port as a
 * CDC-ACM serial device over the given UsbDeviceConnection: data is read from the first bulk IN
 * endpoint, and the line settings go out as the CDC SET_LINE_CODING request.
 */
public class UsbSerialDevice {
    private static final int CDC_REQTYPE_HOST2DEVICE = 0x21;
    private static final int CDC_SET_LINE_CODING = 0x20;
    private static final int USB_TIMEOUT = 5000;

    private final UsbDeviceConnection connection;
    private final UsbInterface dataInterface;
    private final UsbEndpoint inEndpoint;

    private int baudRate = 9600;
    private int dataBits = 8;
    private int stopBits = 1;
    private int parity = 0;

    private UsbSerialDevice(UsbDeviceConnection connection, UsbInterface dataInterface, UsbEndpoint inEndpoint) {
        this.connection = connection;
        this.dataInterface = dataInterface;
        this.inEndpoint = inEndpoint;
    }

    /**
     * Returns null when there is no connection or the device has no bulk IN endpoint to read from.
     */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        if (device == null || connection == null)
            return null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                        && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    return new UsbSerialDevice(connection, usbInterface, endpoint);
                }
            }
        }
        return null;
    }

    public boolean open() {
        if (!connection.claimInterface(dataInterface, true))
            return false;
        setLineCoding();
        return true;
    }

    public boolean syncOpen() {
        return open();
    }

    public void syncClose() {
        connection.releaseInterface(dataInterface);
    }

    /**
     * Blocks for at most timeout milliseconds. Returns the number of bytes read, or a negative
     * value when nothing arrived.
     */
    public int syncRead(byte[] buffer, int timeout) {
        return connection.bulkTransfer(inEndpoint, buffer, buffer.length, timeout);
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
        setLineCoding();
    }

    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
        setLineCoding();
    }

    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
        setLineCoding();
    }

    public void setParity(int parity) {
        this.parity = parity;
        setLineCoding();
    }

    /**
     * CDC-ACM has no flow control setting, so this changes nothing.
     */
    public void setFlowControl(int flowControl) {
    }

    /**
     * CDC line coding: baud rate (4 bytes, little endian), stop bits (0 = 1, 1 = 1.5, 2 = 2),
     * parity (0 = none) and data bits.
     */
    private void setLineCoding() {
        byte stopBitsCode = (byte) (stopBits == 2 ? 2 : (stopBits == 3 ? 1 : 0));
        byte[] lineCoding = new byte[] {
                (byte) (baudRate & 0xff), (byte) ((baudRate >> 8) & 0xff),
                (byte) ((baudRate >> 16) & 0xff), (byte) ((baudRate >> 24) & 0xff),
                stopBitsCode, (byte) parity, (byte) dataBits
        };
        connection.controlTransfer(CDC_REQTYPE_HOST2DEVICE, CDC_SET_LINE_CODING, 0,
                dataInterface.getId(), lineCoding, lineCoding.length, USB_TIMEOUT);
    }
}
