package com.unity3d.mediation;

/**
 * How a rewarded ad is shown: the server-to-server redeem data, if any.
 */
public class RewardedAdShowOptions {

    /**
     * What the server-to-server redeem event carries for the app's server.
     */
    public static class S2SRedeemData {
        /** The user to reward. */
        public final String userId;
        /** The app's own data. */
        public final String customData;

        /**
         * @param userId     The user to reward.
         * @param customData The app's own data.
         */
        public S2SRedeemData(String userId, String customData) {
            this.userId = userId;
            this.customData = customData;
        }
    }

    /**
     * The redeem data; null for no redeem event.
     */
    public final S2SRedeemData s2sRedeemData;

    /**
     * @param s2sRedeemData The redeem data; null for no redeem event.
     */
    public RewardedAdShowOptions(S2SRedeemData s2sRedeemData) {
        this.s2sRedeemData = s2sRedeemData;
    }

    /**
     * @return The redeem data, or null.
     */
    public S2SRedeemData getS2SRedeemData() {
        return s2sRedeemData;
    }
}
