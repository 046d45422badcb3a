/*
 * Holds the parsed heartbeat reply: a status flag, a message, and nested data with verification
 * and campaign fields.
 */
package com.miroza.iptv.services.models;

public class HeartbeatResponse {
    public boolean status;
    public String message;
    public HeartbeatData data;

    public static class HeartbeatData {
        public boolean is_verified;
        // campaign status code returned by server
        public int campaign_status;
        public boolean is_new_campaign;

        /**
         * Timestamps and the media URL stay as raw, unparsed strings.
         */
        public String updated_at;
        public String url_media;
        public String start_at;
        public String end_at;
    }
}
