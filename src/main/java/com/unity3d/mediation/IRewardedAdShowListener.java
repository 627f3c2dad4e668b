package com.unity3d.mediation;

import com.unity3d.mediation.errors.ShowError;

/**
 * Hears what happens to a shown rewarded ad, on the main thread.
 */
public interface IRewardedAdShowListener {
    /** @param ad The ad that was shown. */
    void onRewardedShowed(RewardedAd ad);

    /** @param ad The ad that was clicked. */
    void onRewardedClicked(RewardedAd ad);

    /** @param ad The ad that was closed. */
    void onRewardedClosed(RewardedAd ad);

    /**
     * @param ad    The ad that failed to show.
     * @param error The error.
     * @param msg   What went wrong.
     */
    void onRewardedFailedShow(RewardedAd ad, ShowError error, String msg);

    /**
     * @param ad     The ad that rewarded the user.
     * @param reward The reward.
     */
    void onUserRewarded(RewardedAd ad, IReward reward);
}
