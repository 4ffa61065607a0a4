/* Stand-in for comScore Analytics, 5.x API (audience measurement; only the 6.x line is served, and
 * the app calls the 5.x API): one publisher's settings, made with PublisherConfiguration.Builder. It
 * gives back the id, secret and application name it was built with. */
package com.comscore;

public class PublisherConfiguration {
    private final String publisherId;
    private final String publisherSecret;
    private final String applicationName;
    final boolean secureTransmission;

    private PublisherConfiguration(Builder builder) {
        this.publisherId = builder.publisherId;
        this.publisherSecret = builder.publisherSecret;
        this.applicationName = builder.applicationName;
        this.secureTransmission = builder.secureTransmission;
    }

    public String getPublisherId() {
        return publisherId;
    }

    public String getPublisherSecret() {
        return publisherSecret;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public static class Builder {
        private String publisherId;
        private String publisherSecret;
        private String applicationName;
        private boolean secureTransmission;

        public Builder publisherSecret(String publisherSecret) {
            this.publisherSecret = publisherSecret;
            return this;
        }

        public Builder publisherId(String publisherId) {
            this.publisherId = publisherId;
            return this;
        }

        public Builder applicationName(String applicationName) {
            this.applicationName = applicationName;
            return this;
        }

        public Builder secureTransmission(boolean secureTransmission) {
            this.secureTransmission = secureTransmission;
            return this;
        }

        public PublisherConfiguration build() {
            return new PublisherConfiguration(this);
        }
    }
}
