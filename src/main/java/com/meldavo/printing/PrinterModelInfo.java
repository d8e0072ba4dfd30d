package com.meldavo.printing;

/**
 * The printer models badges are printed on. Each name is also a PrinterInfo.Model name, the form
 * stored in the "printerModel" and "printer" preferences.
 */
public class PrinterModelInfo {

    public enum Model { QL_820NWB }
}
