/*
 * Declares PinVerifyActivity, an empty class with no members or behavior.
 */
package com.miroza.iptv.screens;

public class PinVerifyActivity {
}
