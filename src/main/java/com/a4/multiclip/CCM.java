package com.a4.multiclip;

/**
 * CCM aka Component Class manager.
 */
public class CCM extends com.common.android.app.CCM {

}
