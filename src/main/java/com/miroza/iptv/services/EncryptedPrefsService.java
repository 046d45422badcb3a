/*
 * Declares EncryptedPrefsService, a class with no fields or methods.
 */
package com.miroza.iptv.services;

public class EncryptedPrefsService {}
