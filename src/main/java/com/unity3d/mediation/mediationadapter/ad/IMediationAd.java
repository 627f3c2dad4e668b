package com.unity3d.mediation.mediationadapter.ad;

import android.app.Activity;

/**
 * A full-screen ad that an adapter created.
 *
 * @param <L> The load listener type.
 * @param <S> The show listener type.
 */
public interface IMediationAd<L extends IMediationAdLoadListener, S extends IMediationAdShowListener> {
    /**
     * Loads the ad.
     *
     * @param listener Hears how the load ended.
     */
    void load(L listener);

    /**
     * Shows the loaded ad.
     *
     * @param activity The activity to show it over.
     * @param listener Hears what happens to the ad.
     */
    void show(Activity activity, S listener);

    /**
     * The ad network's own id of the ad source that filled the ad.
     *
     * @return The ad source instance.
     */
    String getAdSourceInstance();
}
