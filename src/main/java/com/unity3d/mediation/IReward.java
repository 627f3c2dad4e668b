package com.unity3d.mediation;

/**
 * The reward that the user earned.
 */
public interface IReward {
    /** @return The kind of reward. */
    String getType();

    /** @return How much of it. */
    String getAmount();
}
