/*
 * Makes WebView.setDataDirectorySuffix a no-op wherever this shadow is in effect; every other
 * WebView call keeps ShadowWebView's behaviour.
 */
package com.dalvarix.screencas.cxtpzs;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stands in for the device: Robolectric's process name is the JVM's command line, which holds
 * '/', a name a device never gives, and the real setDataDirectorySuffix refuses it.
 */
@Implements(WebView.class)
public class ShadowDeviceWebView extends ShadowWebView {

    @Implementation
    protected static void setDataDirectorySuffix(String suffix) {
    }
}
