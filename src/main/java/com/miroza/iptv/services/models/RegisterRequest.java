/*
 * Builds the body sent to the register endpoint. Its fields are public and set once by the
 * constructors.
 */
package com.miroza.iptv.services.models;

public class RegisterRequest {
    public String pin;
    public String device_uuid;
    public String device_model;
    public Meta meta;

    /**
     * Meta carries the device's OS version and screen resolution as strings.
     */
    public static class Meta {
        public Meta(String os_version, String resolution) {
            this.os_version = os_version;
            this.resolution = resolution;
        }
        public String os_version;
        public String resolution;
    }

    public RegisterRequest(String pin, String device_uuid, String device_model, Meta meta) {
        this.pin = pin;
        this.device_uuid = device_uuid;
        this.device_model = device_model;
        this.meta = meta;
    }
}
