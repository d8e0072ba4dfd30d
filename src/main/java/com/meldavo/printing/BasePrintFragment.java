/*
 * Base for printing fragments. It holds the status handle mHandle and the current printer myPrint,
 * and handles USB printers. For non-USB ports, checkUSB and getUsbDevice return early; when the
 * Android version or device is unsuitable, they post a message code to mHandle. checkUSB registers
 * the permission receiver on first use and records the permission state in
 * PrintingCommon.mUsbRequest: 0 while waiting, 1 when granted, 2 when denied. onDestroy removes
 * that receiver.
 */
package com.meldavo.printing;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Message;
import android.view.View;

import com.brother.ptouch.sdk.PrinterInfo;
import com.meldavo.main.BaseFragment;

public abstract class BasePrintFragment extends BaseFragment {

    /**
     * Action of the PendingIntent that the USB manager fires with the permission answer.
     * mUsbReceiver filters on it.
     */
    static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    PrintingMsgHandle mHandle;
    BasePrint myPrint = null;
    /**
     * Context the USB receiver was registered with. Non-null means it is registered, so
     * registration happens only once and onDestroy knows to unregister.
     */
    private Context mUsbReceiverContext = null;

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    boolean reqResult = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    if (reqResult) {
                        // permission granted
                        PrintingCommon.mUsbRequest = 1;
                    } else {
                        // permission denied
                        PrintingCommon.mUsbRequest = 2;
                    }
                }
            }
        }
    };

    UsbDevice getUsbDevice(UsbManager usbManager) {
        // Both USB methods need myPrint to be set, because they read its port first.
        if (myPrint.getPrinterInfo().port != PrinterInfo.Port.USB) {
            return null;
        }

        if (Build.VERSION.SDK_INT < 12) {
            // Android 3.0.x and before
            Message msg = mHandle.obtainMessage(10006);
            mHandle.sendMessage(msg);
            return null;
        }

        UsbDevice usbDevice = myPrint.getUsbDevice(usbManager);
        if (usbDevice == null) {
            // no USB printer found
            Message msg = mHandle.obtainMessage(10007);
            mHandle.sendMessage(msg);
            return null;
        }

        return usbDevice;
    }

    boolean checkUSB() {
        if (myPrint.getPrinterInfo().port != PrinterInfo.Port.USB) {
            return true;
        }

        if (Build.VERSION.SDK_INT < 12) {
            // Android 3.0.x and before
            Message msg = mHandle.obtainMessage(10006);
            mHandle.sendMessage(msg);
            return false;
        }

        UsbManager usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);

        UsbDevice usbDevice = myPrint.getUsbDevice(usbManager);
        if (usbDevice == null) {
            // no USB printer found
            Message msg = mHandle.obtainMessage(10007);
            mHandle.sendMessage(msg);
            return false;
        }

        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(getContext(), 0, new Intent(ACTION_USB_PERMISSION), 0);
        if (mUsbReceiverContext == null) {
            mUsbReceiverContext = getContext();
            mUsbReceiverContext.registerReceiver(mUsbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
        }
        // mUsbRequest is 0 while the system permission dialog is open, and mUsbReceiver later sets
        // it to 1 or 2. True is returned in either case, so the return value alone does not mean
        // permission was granted.
        if (!usbManager.hasPermission(usbDevice)) {
            // waiting for the permission answer
            PrintingCommon.mUsbRequest = 0;
            usbManager.requestPermission(usbDevice, mPermissionIntent);
        } else {
            PrintingCommon.mUsbRequest = 1;
        }

        return true;
    }

    @Override
    public void onDestroy() {
        // Unregisters before super.onDestroy and clears the context, so a later checkUSB would
        // register the receiver again.
        if (mUsbReceiverContext != null) {
            mUsbReceiverContext.unregisterReceiver(mUsbReceiver);
            mUsbReceiverContext = null;
        }
        super.onDestroy();
    }

    public abstract void printButtonOnClick(View parentView);
}
