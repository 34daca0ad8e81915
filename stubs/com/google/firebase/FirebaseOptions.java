// Stand-in for Firebase's FirebaseOptions. The builder's one-letter setters are named after the
// values FirebaseHelper passes them; only the sender id is read back (e()), as no Google server is
// contacted.
package com.google.firebase;

public final class FirebaseOptions {
    private final String gcmSenderId;

    private FirebaseOptions(String gcmSenderId) {
        this.gcmSenderId = gcmSenderId;
    }

    /** getGcmSenderId */
    public String e() {
        return gcmSenderId;
    }

    /** Stand-in for FirebaseOptions.Builder. */
    public static final class Builder {
        private String gcmSenderId;

        /** setPackageName */
        public Builder b(String packageName) {
            return this;
        }

        /** setApplicationId */
        public Builder a(String applicationId) {
            return this;
        }

        /** setGcmSenderId */
        public Builder e(String gcmSenderId) {
            this.gcmSenderId = gcmSenderId;
            return this;
        }

        /** setApiKey */
        public Builder g(String apiKey) {
            return this;
        }

        public FirebaseOptions build() {
            return new FirebaseOptions(gcmSenderId);
        }
    }
}
