/*
 * Receives printer status text as one of three kinds: error, progress or ready.
 */
package com.meldavo.printing;

public interface PrintingMessageHandlerInterface {

    void showError(String errorMessage);
    void showProgress(String progressMessage);
    void showReady(String message);
}
