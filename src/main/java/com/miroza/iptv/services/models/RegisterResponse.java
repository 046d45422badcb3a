/*
 * Holds the register and status reply, including per-field error messages.
 */
package com.miroza.iptv.services.models;

import java.util.Map;

public class RegisterResponse {
    public boolean status;
    public String message;
    public Map<String, String[]> errors;

    public String token;
    public Boolean is_verified;
}
