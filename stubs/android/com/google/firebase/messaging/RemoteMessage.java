// Stand-in for Firebase Messaging's RemoteMessage (not served): a data message built by its caller.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final String from;
    private final Map<String, String> data;

    private RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = data;
    }

    /**
     * Returns the address handed to the Builder; in Firebase, getFrom reads the sender, which a
     * Builder-made message leaves null.
     */
    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    /** Data messages carry no notification payload. */
    public Notification getNotification() {
        return null;
    }

    public static class Notification {
        private String body;

        public String getBody() {
            return body;
        }
    }

    public static class Builder {
        private final String to;
        private final Map<String, String> data = new HashMap<>();

        public Builder(String to) {
            this.to = to;
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(to, data);
        }
    }
}
