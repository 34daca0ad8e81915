// Stand-in for Firebase's FirebaseOptions. The builder's one-letter setters are named after the
// values FirebaseHelper passes them; e() gives back the sender id.
package com.google.firebase;

public final class FirebaseOptions {
    private final String packageName;
    private final String applicationId;
    private final String gcmSenderId;
    private final String apiKey;

    private FirebaseOptions(String packageName, String applicationId, String gcmSenderId, String apiKey) {
        this.packageName = packageName;
        this.applicationId = applicationId;
        this.gcmSenderId = gcmSenderId;
        this.apiKey = apiKey;
    }

    /** getGcmSenderId */
    public String e() {
        return gcmSenderId;
    }

    /** Stand-in for FirebaseOptions.Builder. */
    public static final class Builder {
        private String packageName;
        private String applicationId;
        private String gcmSenderId;
        private String apiKey;

        public Builder b(String packageName) {
            this.packageName = packageName;
            return this;
        }

        /** setApplicationId */
        public Builder a(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        /** setGcmSenderId */
        public Builder e(String gcmSenderId) {
            this.gcmSenderId = gcmSenderId;
            return this;
        }

        /** setApiKey */
        public Builder g(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public FirebaseOptions build() {
            return new FirebaseOptions(packageName, applicationId, gcmSenderId, apiKey);
        }
    }
}
