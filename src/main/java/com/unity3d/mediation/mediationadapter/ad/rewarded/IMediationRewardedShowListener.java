package com.unity3d.mediation.mediationadapter.ad.rewarded;

import com.unity3d.mediation.mediationadapter.ad.IMediationAdShowListener;

/**
 * Hears what happens to a rewarded ad.
 */
public interface IMediationRewardedShowListener extends IMediationAdShowListener {
    /**
     * Called when the user earned the reward.
     *
     * @param reward The reward.
     */
    void onUserRewarded(IMediationReward reward);
}
