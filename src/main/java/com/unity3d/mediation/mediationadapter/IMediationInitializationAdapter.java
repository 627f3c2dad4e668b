package com.unity3d.mediation.mediationadapter;

import android.content.Context;

/**
 * An adapter that initializes its ad network and gives header-bidding tokens.
 */
public interface IMediationInitializationAdapter {
    /**
     * Initializes the ad network.
     *
     * @param context       The application context.
     * @param listener      Hears how the initialization ended.
     * @param configuration The network's parameters and the app's consents.
     */
    void initialize(Context context, IMediationInitializationListener listener,
                    MediationAdapterConfiguration configuration);

    /**
     * Asks the ad network for a header-bidding token.
     *
     * @param context  The application context.
     * @param format   The format of the ad to be loaded.
     * @param listener Hears the token or the failure.
     */
    void getHeaderBiddingToken(Context context, AdUnitFormat format,
                               IHeaderBiddingTokenFetchListener listener);
}
