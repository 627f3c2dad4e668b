package com.unity3d.mediation.mediationadapter.ad.rewarded;

import com.unity3d.mediation.mediationadapter.ad.IMediationAdLoadListener;

/**
 * Hears how a rewarded ad's load ended.
 */
public interface IMediationRewardedLoadListener extends IMediationAdLoadListener {
}
