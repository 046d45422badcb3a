/*
 * Declares PinUtils, a class with no fields or methods.
 */
package com.miroza.iptv.utils;

public class PinUtils {}
