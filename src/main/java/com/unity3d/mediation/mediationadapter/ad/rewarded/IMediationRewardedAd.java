package com.unity3d.mediation.mediationadapter.ad.rewarded;

import com.unity3d.mediation.mediationadapter.ad.IMediationAd;

/**
 * A rewarded ad that an adapter created.
 */
public interface IMediationRewardedAd
        extends IMediationAd<IMediationRewardedLoadListener, IMediationRewardedShowListener> {
}
