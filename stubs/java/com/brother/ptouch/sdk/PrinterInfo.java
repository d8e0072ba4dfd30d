// Stand-in for the Brother Print SDK's PrinterInfo (com.brother.ptouch.sdk, not on any registry the
// build reaches): the connection and label settings handed to the Printer stand-in, and the
// enums the app reads (model, port, progress messages, error codes).
package com.brother.ptouch.sdk;

public class PrinterInfo {

    public enum Model { QL_820NWB }

    public enum Port { NET, BLUETOOTH, USB }

    public enum Orientation { PORTRAIT, LANDSCAPE }

    public enum ErrorCode { ERROR_NONE, ERROR_BROTHER_PRINTER_NOT_FOUND, ERROR_FILE_NOT_SUPPORTED }

    /** Progress reports, sent to the message handle with the Msg as the message's obj. */
    public enum Msg {
        MESSAGE_START_COMMUNICATION, MESSAGE_START_CREATE_DATA, MESSAGE_START_SEND_DATA,
        MESSAGE_END_SEND_DATA, MESSAGE_END_SEND_TEMPLATE, MESSAGE_PRINT_COMPLETE, MESSAGE_PRINT_ERROR,
        MESSAGE_END_COMMUNICATION, MESSAGE_PAPER_EMPTY, MESSAGE_START_COOLING, MESSAGE_END_COOLING,
        MESSAGE_WAIT_PEEL, MESSAGE_START_SEND_TEMPLATE, MESSAGE_START_UPDATE_BLUETOOTH_SETTING,
        MESSAGE_START_GET_BLUETOOTH_SETTING, MESSAGE_START_GET_TEMPLATE_LIST,
        MESSAGE_START_REMOVE_TEMPLATE_LIST
    }

    public Model printerModel = Model.QL_820NWB;
    public Port port = Port.NET;
    public String ipAddress = "";
    public String macAddress = "";
    /** A label name such as "W62" (62 mm endless roll). */
    public String paperSize = "W62";
    public Orientation orientation = Orientation.LANDSCAPE;
    public boolean isAutoCut = true;
    public boolean isCutAtEnd = true;
}
