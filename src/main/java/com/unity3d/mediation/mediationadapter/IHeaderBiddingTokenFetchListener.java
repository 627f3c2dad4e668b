package com.unity3d.mediation.mediationadapter;

import com.unity3d.mediation.mediationadapter.errors.HeaderBiddingTokenError;

/**
 * Hears the result of a header-bidding token request.
 */
public interface IHeaderBiddingTokenFetchListener {
    /**
     * Called with the token.
     *
     * @param token The header-bidding token.
     */
    void onHeaderBiddingTokenReceived(String token);

    /**
     * Called when no token could be had.
     *
     * @param errorCode    The error.
     * @param errorMessage What went wrong.
     */
    void onHeaderBiddingTokenFailed(HeaderBiddingTokenError errorCode, String errorMessage);
}
