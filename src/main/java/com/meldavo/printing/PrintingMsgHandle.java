/*
 * Turns printer status messages into calls on a PrintingMessageHandlerInterface, choosing the
 * callback and a localized string from msg.what and, for code 10001, from the message object's
 * text. Callers set the last result and the current function through the setters before the
 * matching messages arrive, because handleMessage reads those fields when each message is handled.
 * A cancellation flag, raised by 10004 and cleared by 10003 or 10031, keeps a paper-empty message
 * from being shown as an error.
 */
package com.meldavo.printing;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.brother.ptouch.sdk.PrinterInfo;
import com.meldavo.R;

public class PrintingMsgHandle extends Handler {

    /**
     * funcID selects wording for data-sending messages: FUNC_OTHER, the default, uses the printing
     * texts, while FUNC_SETTING and FUNC_TRANSFER use the general data texts.
     */
    private static final int FUNC_OTHER     = 1;
    public static final int FUNC_SETTING    = 2;
    public static final int FUNC_TRANSFER   = 3;

    private final Context mContext;
    /**
     * Read only for the paper-empty message.
     */
    private boolean isCancelled = false;
    /**
     * Text shown for codes 10003, 10031 and 10099; stays null until setResult is called.
     */
    private String  mResult;
    private String  mBattery;
    private int     funcID = FUNC_OTHER;

    private PrintingMessageHandlerInterface mPrintingMessageHandlerInterface;

    /**
     * The Context is used only to look up string resources.
     */
    public PrintingMsgHandle(Context context, PrintingMessageHandlerInterface printingMessageHandlerInterface) {
        mContext = context;
        mPrintingMessageHandlerInterface = printingMessageHandlerInterface;
    }

    /**
     * Takes one of the FUNC_ constants and must be set before the send-data messages arrive, as
     * their text is chosen when each one is handled.
     */
    public void setFunction(int func) {
        funcID = func;
    }

    /**
     * Set before 10003 or 10031 arrives; a null value reaches showReady as null.
     */
    public void setResult(String result) {
        mResult = result;
    }

    public void setBattery(String battery) {
        mBattery = battery;
    }

    @Override
    public void handleMessage(Message msg) {
        switch(msg.what) {
            // 10030 and 10002 show the same communication-start text.
            case 10030:
                mPrintingMessageHandlerInterface.showProgress(mContext.getString(R.string.progress_dialog_message_communication_start));
                break;
            case 10003:
            case 10031:
                // The null check comes first, so a missing result falls through to showReady; only
                // the not-found code string maps to an error.
                if (mResult != null && mResult.equals(PrinterInfo.ErrorCode.ERROR_BROTHER_PRINTER_NOT_FOUND.toString())) {
                    mPrintingMessageHandlerInterface.showError(mContext.getString(R.string.error_printer_not_found));
                } else {
                    mPrintingMessageHandlerInterface.showReady(mResult);
                }
                // Clears any earlier cancellation so the next run reports paper-empty errors
                // again.
                isCancelled = false;
                break;
            case 10002:
                mPrintingMessageHandlerInterface.showProgress(mContext.getString(R.string.progress_dialog_message_communication_start));
                break;
            case 10004:
                mPrintingMessageHandlerInterface.showProgress(mContext.getString(R.string.cancel));
                // Marks the run cancelled; a later PAPER_EMPTY message is then not shown as an
                // error.
                isCancelled = true;
                break;
            case 10006:
                // This text and the one for 10007 go to showReady, not showError.
                mPrintingMessageHandlerInterface.showReady(mContext.getString(R.string.error_message_weong_os));
                break;
            case 10007:
                mPrintingMessageHandlerInterface.showReady(mContext.getString(R.string.error_message_no_usb));
                break;
            case 10005:
                mPrintingMessageHandlerInterface.showProgress(mContext.getString(R.string.progress_dialog_message_transfer_start));
                break;
            case 10001:
                // msg.obj must be non-null, or toString throws; its text is compared with each Msg
                // constant's toString, and text matching none produces no callback.
                String msgString = msg.obj.toString();
                if (msgString.equals(PrinterInfo.Msg.MESSAGE_START_COMMUNICATION.toString())) {
                    mPrintingMessageHandlerInterface.showProgress(mContext.getString(R.string.progress_dialog_message_preparing_connection));
                } else if (msgString.equals(PrinterInfo.Msg.MESSAGE_START_CREATE_DATA.toString())) {
                    mPrintingMessageHandlerInterface.showProgress(mContext.getString(R.string.progress_dialog_message_createData));
                } else if (msgString.equals(PrinterInfo.Msg.MESSAGE_START_SEND_DATA.toString())) {
                    // With FUNC_SETTING or FUNC_TRANSFER the sendingData text appears; only
                    // FUNC_OTHER gets the printing variant.
                    if (funcID != FUNC_OTHER) {
                        mPrintingMessageHandlerInterface.showProgress(mContext.getString(R.string.progress_dialog_message_sendingData));
                    } else {
                        mPrintingMessageHandlerInterface.showProgress(mContext.getString(R.string.progress_dialog_message_sendingPrintingData));
                    }
                } else if (msgString.equals(PrinterInfo.Msg.MESSAGE_END_SEND_DATA.toString())) {
                    // Under FUNC_SETTING this branch shows nothing, so the previous progress text
                    // stays on screen.
                    if (funcID == FUNC_OTHER) {
                        mPrintingMessageHandlerInterface.showProgress(mContext.getString(R.string.progress_dialog_message_startPrint));
                    } else if (funcID == FUNC_TRANSFER) {
                        mPrintingMessageHandlerInterface.showProgress(mContext.getString(R.string.progress_dialog_message_dataSent));
                    }
                } else if (msgString.equals(PrinterInfo.Msg.MESSAGE_END_SEND_TEMPLATE.toString())) {
                    mPrintingMessageHandlerInterface.showProgress(mContext.getString(R.string.progress_dialog_message_dataSent));
                } else if (msgString.equals(PrinterInfo.Msg.MESSAGE_PRINT_COMPLETE.toString())) {
                    mPrintingMessageHandlerInterface.showProgress(mContext.getString(R.string.progress_dialog_message_printed));
                } else if (msgString.equals(PrinterInfo.Msg.MESSAGE_PRINT_ERROR.toString())) {                   // 印刷失敗時
                    mPrintingMessageHandlerInterface.showError(mContext.getString(R.string.error_message_runtime));
                } else if (msgString.equals(PrinterInfo.Msg.MESSAGE_END_COMMUNICATION.toString())) {
                    mPrintingMessageHandlerInterface.showProgress(mContext.getString(R.string.progress_dialog_message_close_connection));
                } else if (msgString.equals(PrinterInfo.Msg.MESSAGE_PAPER_EMPTY.toString())) {
                    // Skipped after a cancel, since the flag stays set until 10003 or 10031.
                    if (!isCancelled) {
                        mPrintingMessageHandlerInterface.showError(mContext.getString(R.string.progress_dialog_message_set_paper));
                    }
                } else if (msgString.equals(PrinterInfo.Msg.MESSAGE_START_COOLING.toString())) {                 // 冷却開始
                    mPrintingMessageHandlerInterface.showProgress(mContext.getString(R.string.progress_dialog_message_cooling_start));
                } else if (msgString.equals(PrinterInfo.Msg.MESSAGE_END_COOLING.toString())) {                   // 冷却終了
                    mPrintingMessageHandlerInterface.showProgress(mContext.getString(R.string.progress_dialog_message_cooling_end));
                } else if (msgString.equals(PrinterInfo.Msg.MESSAGE_WAIT_PEEL.toString())) {
                    mPrintingMessageHandlerInterface.showProgress(mContext.getString(R.string.progress_dialog_message_waiting_peel));
                } else if (msgString.equals(PrinterInfo.Msg.MESSAGE_START_SEND_TEMPLATE.toString())) {           // テンプレート送信中
                    mPrintingMessageHandlerInterface.showProgress(mContext.getString(R.string.progress_dialog_message_sending_template));
                } else if (msgString.equals(PrinterInfo.Msg.MESSAGE_START_UPDATE_BLUETOOTH_SETTING.toString())) {// Bluetooth設定中
                    mPrintingMessageHandlerInterface.showProgress(mContext.getString(R.string.progress_dialog_message_setting_bluetooth_setting));
                } else if (msgString.equals(PrinterInfo.Msg.MESSAGE_START_GET_BLUETOOTH_SETTING.toString())) {  // Bluetooth設定取得中
                    mPrintingMessageHandlerInterface.showProgress(mContext.getString(R.string.progress_dialog_message_getting_bluetooth_setting));
                } else if (msgString.equals(PrinterInfo.Msg.MESSAGE_START_GET_TEMPLATE_LIST.toString())) {       // テンプレート取得中
                    mPrintingMessageHandlerInterface.showProgress(mContext.getString(R.string.progress_dialog_message_getting_template));
                } else if (msgString.equals(PrinterInfo.Msg.MESSAGE_START_REMOVE_TEMPLATE_LIST.toString())) {    // テンプレート削除中
                    mPrintingMessageHandlerInterface.showProgress(mContext.getString(R.string.progress_dialog_message_removing_template));
                }
                break;
            case 10099:
                // Shows the stored result with a Result = prefix, so a null result appears as
                // Result = null.
                mPrintingMessageHandlerInterface.showReady("Result = " + mResult);
                break;
            // Any other code produces no callback.
            default:
                break;
        }
    }
}
