package com.unity3d.mediation.mediationadapter.errors;

/**
 * The errors that tell the reasons an adapter gave no header-bidding token.
 */
public enum HeaderBiddingTokenError {
    AD_NETWORK_TIMED_OUT,
    AD_NETWORK_ERROR,
    UNKNOWN
}
