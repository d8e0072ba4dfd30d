package com.meldavo.printing;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.preference.PreferenceManager;

import com.brother.ptouch.sdk.Printer;
import com.brother.ptouch.sdk.PrinterInfo;
import com.brother.ptouch.sdk.PrinterStatus;

/**
 * Prints one image file on the Brother printer that the default shared preferences describe (as
 * GetBadgeConfigTask writes them). Progress goes to the handle as 10001 messages from the SDK, the
 * start as 10002, and the end as 10003 after the result is set: "Succeeded" or the ErrorCode name.
 */
public class BasePrint {

    private final Context mContext;
    private final PrintingMsgHandle mHandle;
    private final Printer mPrinter = new Printer();
    private final PrinterInfo mPrinterInfo = new PrinterInfo();
    private BluetoothAdapter mBluetoothAdapter;
    private boolean mUsePairedPrinter;
    private String mFilePath;

    public BasePrint(Context context, PrintingMsgHandle handle) {
        mContext = context.getApplicationContext();
        mHandle = handle;
        mPrinter.setMessageHandle(handle, 10001);
    }

    public PrinterInfo getPrinterInfo() {
        return mPrinterInfo;
    }

    /** Applies the printer preferences to the printer. sendFile applies them again. */
    public void setPrinterInfo() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        mPrinterInfo.printerModel = PrinterInfo.Model.valueOf(prefs.getString("printerModel", PrinterModelInfo.Model.QL_820NWB.name()));
        mPrinterInfo.port = PrinterInfo.Port.valueOf(prefs.getString("port", PrinterInfo.Port.NET.name()));
        mPrinterInfo.ipAddress = prefs.getString("address", "");
        mPrinterInfo.macAddress = prefs.getString("macAddress", "");
        mPrinterInfo.paperSize = prefs.getString("paperSize", "W62");
        mPrinterInfo.orientation = PrinterInfo.Orientation.valueOf(prefs.getString("orientation", "LANDSCAPE"));
        mPrinterInfo.isAutoCut = Boolean.parseBoolean(prefs.getString("autoCut", "true"));
        mPrinterInfo.isCutAtEnd = Boolean.parseBoolean(prefs.getString("isCutAtEnd", "true"));
        mPrinter.setPrinterInfo(mPrinterInfo);
    }

    /**
     * With usePairedPrinter set, a Bluetooth print without a configured MAC address goes to the
     * first paired device whose name starts with the model name, e.g. "QL-820NWB".
     */
    public void setBluetoothAdapter(BluetoothAdapter adapter, boolean usePairedPrinter) {
        mBluetoothAdapter = adapter;
        mUsePairedPrinter = usePairedPrinter;
        mPrinter.setBluetooth(adapter);
    }

    public UsbDevice getUsbDevice(UsbManager usbManager) {
        return mPrinter.getUsbDevice(usbManager);
    }

    public void setFileToPrint(String path) {
        mFilePath = path;
    }

    /** Prints the file on a worker thread. */
    public void sendFile() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mHandle.sendMessage(mHandle.obtainMessage(10002));
                setPrinterInfo();
                if (mUsePairedPrinter && mPrinterInfo.port == PrinterInfo.Port.BLUETOOTH && mPrinterInfo.macAddress.isEmpty()) {
                    mPrinterInfo.macAddress = getPairedPrinterAddress();
                }
                PrinterStatus status = mPrinter.printFile(mFilePath);
                mHandle.setResult(status.errorCode == PrinterInfo.ErrorCode.ERROR_NONE ? "Succeeded" : status.errorCode.name());
                mHandle.sendMessage(mHandle.obtainMessage(10003));
            }
        }).start();
    }

    private String getPairedPrinterAddress() {
        String modelName = mPrinterInfo.printerModel.name().replace('_', '-');
        for (BluetoothDevice device : mBluetoothAdapter.getBondedDevices()) {
            if (device.getName() != null && device.getName().startsWith(modelName)) {
                return device.getAddress();
            }
        }
        return "";
    }
}
