package com.veldetix.lib.h5sdk;

/**
 * Hears the page's gmcall://fnName?arg&arg... calls.
 */
public interface H5SdkListener {
    void onHandler(String fnName, String[] args);
}
