package com.unity3d.mediation;

import com.unity3d.mediation.tracking.v2.proto.AdUnitFormat2;

/**
 * What an impression of an ad carries to the impression listeners.
 */
public class ImpressionData {
    /** The id of this impression. */
    public final String impressionId;
    /** When the impression happened, in milliseconds since the epoch. */
    public final String timestamp;
    /** The ad unit. */
    public final String adUnitId;
    /** The ad unit's name. */
    public final String adUnitName;
    /** The ad unit's format. */
    public final String adUnitFormat;
    /** The line item that filled the ad. */
    public final String lineItemId;
    /** The ad network placement that filled the ad. */
    public final String placementId;
    /** The ad network that filled the ad. */
    public final String adSourceName;
    /** The ad source. */
    public final String adSourceId;
    /** The ad network's own id of the ad source. */
    public final String adSourceInstance;
    /** How the line item took part in the auction. */
    public final String sourceType;
    /** The adapter format of the ad. */
    public final String adType;
    /** The ISO country code of the request. */
    public final String country;
    /** The app's version. */
    public final String appVersion;
    /** The configuration's instance id. */
    public final String instanceId;
    /** How long the line item took to load, in milliseconds. */
    public final double latencyMillis;
    /** How long the line item took to load, in nanoseconds. */
    public final long latencyNanos;

    /**
     * @param builder The values of the impression.
     */
    public ImpressionData(Builder builder) {
        this.impressionId = builder.impressionId;
        this.timestamp = builder.timestamp;
        this.adUnitId = builder.adUnitId;
        this.adUnitName = builder.adUnitName;
        this.adUnitFormat = builder.adUnitFormat;
        this.lineItemId = builder.lineItemId;
        this.placementId = builder.placementId;
        this.adSourceName = builder.adSourceName;
        this.adSourceId = builder.adSourceId;
        this.adSourceInstance = builder.adSourceInstance;
        this.sourceType = builder.sourceType;
        this.adType = builder.adType;
        this.country = builder.country;
        this.appVersion = builder.appVersion;
        this.instanceId = builder.instanceId;
        this.latencyMillis = builder.latencyMillis;
        this.latencyNanos = builder.latencyNanos;
    }

    /**
     * Gathers the values of an impression while the ad loads and shows.
     */
    public static class Builder {
        /** The id of this impression. */
        public String impressionId;
        /** When the impression happened, in milliseconds since the epoch. */
        public String timestamp;
        /** The ad unit. */
        public String adUnitId;
        /** The ad unit's name. */
        public String adUnitName;
        /** The ad unit's format. */
        public String adUnitFormat;
        /** The line item that filled the ad. */
        public String lineItemId;
        /** The ad network placement that filled the ad. */
        public String placementId;
        /** The ad network that filled the ad. */
        public String adSourceName;
        /** The ad source. */
        public String adSourceId;
        /** The ad network's own id of the ad source. */
        public String adSourceInstance;
        /** How the line item took part in the auction. */
        public String sourceType;
        /** The adapter format of the ad. */
        public String adType;
        /** The ISO country code of the request. */
        public String country;
        /** The app's version. */
        public String appVersion;
        /** The configuration's instance id. */
        public String instanceId;
        /** How long the line item took to load, in milliseconds. */
        public double latencyMillis;
        /** How long the line item took to load, in nanoseconds. */
        public long latencyNanos;

        /**
         * Sets the ad unit format.
         *
         * @param format The tracking format.
         * @return This builder.
         */
        public Builder setAdUnitFormat(AdUnitFormat2 format) {
            this.adUnitFormat = format.name();
            return this;
        }

        /**
         * @return The impression data.
         */
        public ImpressionData build() {
            return new ImpressionData(this);
        }
    }
}
