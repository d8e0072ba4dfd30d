package com.meldavo.printing;

import com.brother.ptouch.sdk.NetPrinter;
import com.brother.ptouch.sdk.Printer;
import com.brother.ptouch.sdk.PrinterInfo;

/**
 * State shared by the printing screens, and the check whether a printer answers at an address.
 */
public class PrintingCommon {

    /** The USB permission answer: 0 while waiting, 1 granted, 2 denied. */
    static int mUsbRequest;

    /**
     * Asks the printer at ipAddress for its status. Returns null when none answers. It blocks, so
     * it is called off the UI thread.
     */
    static NetPrinter getNetPrinter(String ipAddress) {
        PrinterInfo printerInfo = new PrinterInfo();
        printerInfo.port = PrinterInfo.Port.NET;
        printerInfo.ipAddress = ipAddress;
        Printer printer = new Printer();
        printer.setPrinterInfo(printerInfo);
        if (printer.getPrinterStatus().errorCode != PrinterInfo.ErrorCode.ERROR_NONE) {
            return null;
        }
        NetPrinter netPrinter = new NetPrinter();
        netPrinter.ipAddress = ipAddress;
        return netPrinter;
    }
}
