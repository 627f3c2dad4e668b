package com.unity3d.mediation.mediationadapter.ad.rewarded;

/**
 * The reward that an ad network gives for a watched rewarded ad.
 */
public interface IMediationReward {
    /**
     * @return The kind of reward.
     */
    String getType();

    /**
     * @return How much of it.
     */
    String getAmount();
}
