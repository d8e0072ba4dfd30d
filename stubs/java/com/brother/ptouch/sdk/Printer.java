// Stand-in for the Brother Print SDK's Printer. A label printer is a device, so this plays one
// QL-820NWB reachable from this machine only: over the network at the loopback address (where
// discovery finds it), or over Bluetooth at any valid device address while the adapter is on. It checks
// the settings and the image it is given and reports what the app reads: progress as
// PrinterInfo.Msg messages and a PrinterStatus with an ErrorCode. No label comes out.
package com.brother.ptouch.sdk;

import android.bluetooth.BluetoothAdapter;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Patterns;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Printer {

    private static final String LOCAL_ADDRESS = "127.0.0.1";
    private static final int BROTHER_USB_VENDOR_ID = 0x04F9;

    private PrinterInfo printerInfo = new PrinterInfo();
    private Handler handler;
    private int messageWhat;
    private BluetoothAdapter bluetoothAdapter;

    /** Finds the printers of the given model ("QL-820NWB" or "QL_820NWB") on the network. */
    public NetPrinter[] getNetPrinters(String modelName) {
        if (!PrinterInfo.Model.QL_820NWB.name().equals(modelName.replace('-', '_'))) {
            return new NetPrinter[0];
        }
        NetPrinter printer = new NetPrinter();
        printer.ipAddress = LOCAL_ADDRESS;
        return new NetPrinter[] { printer };
    }

    public boolean setPrinterInfo(PrinterInfo printerInfo) {
        this.printerInfo = printerInfo;
        return true;
    }

    public PrinterInfo getPrinterInfo() {
        return printerInfo;
    }

    /** Progress reports go to handler as messages with the given what and a PrinterInfo.Msg obj. */
    public void setMessageHandle(Handler handler, int what) {
        this.handler = handler;
        this.messageWhat = what;
    }

    public void setBluetooth(BluetoothAdapter bluetoothAdapter) {
        this.bluetoothAdapter = bluetoothAdapter;
    }

    public UsbDevice getUsbDevice(UsbManager usbManager) {
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == BROTHER_USB_VENDOR_ID) {
                return device;
            }
        }
        return null;
    }

    public PrinterStatus getPrinterStatus() {
        return new PrinterStatus(connect());
    }

    /** Prints the image file at path on one label. */
    public PrinterStatus printFile(String path) {
        send(PrinterInfo.Msg.MESSAGE_START_COMMUNICATION);
        PrinterInfo.ErrorCode errorCode = connect();
        if (errorCode == PrinterInfo.ErrorCode.ERROR_NONE) {
            send(PrinterInfo.Msg.MESSAGE_START_CREATE_DATA);
            if (path == null || !isImage(path)) {
                errorCode = PrinterInfo.ErrorCode.ERROR_FILE_NOT_SUPPORTED;
            } else {
                send(PrinterInfo.Msg.MESSAGE_START_SEND_DATA);
                send(PrinterInfo.Msg.MESSAGE_END_SEND_DATA);
                send(PrinterInfo.Msg.MESSAGE_PRINT_COMPLETE);
            }
        }
        send(PrinterInfo.Msg.MESSAGE_END_COMMUNICATION);
        return new PrinterStatus(errorCode);
    }

    private PrinterInfo.ErrorCode connect() {
        boolean reachable;
        switch (printerInfo.port) {
            case NET:
                reachable = printerInfo.ipAddress != null && Patterns.IP_ADDRESS.matcher(printerInfo.ipAddress).matches()
                        && printerInfo.ipAddress.startsWith("127.");
                break;
            case BLUETOOTH:
                reachable = bluetoothAdapter != null && bluetoothAdapter.isEnabled()
                        && BluetoothAdapter.checkBluetoothAddress(printerInfo.macAddress);
                break;
            default:
                // No USB host on this machine.
                reachable = false;
        }
        return reachable ? PrinterInfo.ErrorCode.ERROR_NONE : PrinterInfo.ErrorCode.ERROR_BROTHER_PRINTER_NOT_FOUND;
    }

    private static boolean isImage(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = new FileInputStream(path)) {
            BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return false;
        }
        return options.outWidth > 0;
    }

    private void send(PrinterInfo.Msg msg) {
        if (handler != null) {
            handler.obtainMessage(messageWhat, msg).sendToTarget();
        }
    }
}
