package com.meldavo.notifications;

/**
 * How long a Crouton stays on screen, in milliseconds.
 */
public class Configuration {
    public static final int DURATION_SHORT = 3000;

    final int durationInMilliseconds;

    private Configuration(Builder builder) {
        this.durationInMilliseconds = builder.durationInMilliseconds;
    }

    public static class Builder {
        private int durationInMilliseconds = DURATION_SHORT;

        public Builder setDuration(int durationInMilliseconds) {
            this.durationInMilliseconds = durationInMilliseconds;
            return this;
        }

        public Configuration build() {
            return new Configuration(this);
        }
    }
}
