/*
 * Two callbacks: confirmation receives the selected item, cancellation receives nothing.
 */
package com.mellabex.driverslibrary.data;

public interface DialogResponseHandlerInterface {
    void onConfirmationSelection(Object item);
    void onCancellationSelection();
}
