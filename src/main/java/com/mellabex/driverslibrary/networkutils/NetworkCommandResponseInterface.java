package com.mellabex.driverslibrary.networkutils;

/**
 * Implemented by callers that receive a command's result.
 */
public interface NetworkCommandResponseInterface {

    /**
     * @param result Status code of operation
     * @param data   Data returned by the command
     */
    public void onNetworkCommandCompletedExecution(int result, Object... data);

}
