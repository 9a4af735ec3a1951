package com.evtavio.androidaudiomobplugin.util;

/**
 * How an ad's measurement is verified. loadWebView compares its int argument with the ordinal:
 * only html gets the OMSDK script injected.
 */
public enum VerificationType {
    /**
     * Its ordinal is 0. A constant placed before it would change the int that callers pass.
     */
    html
}
