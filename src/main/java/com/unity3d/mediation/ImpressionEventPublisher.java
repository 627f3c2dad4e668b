package com.unity3d.mediation;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each ad impression to the listeners that the app subscribed.
 */
public final class ImpressionEventPublisher {

    /**
     * Hears ad impressions.
     */
    public interface IImpressionListener {
        /**
         * Called on the main thread for each impression.
         *
         * @param adUnitId       The ad unit.
         * @param impressionData The impression's data, or null when the ad unit does not report them.
         */
        void onImpression(String adUnitId, ImpressionData impressionData);
    }

    /**
     * The subscribed listeners.
     */
    public static final List<IImpressionListener> listeners = new CopyOnWriteArrayList<>();

    private ImpressionEventPublisher() {
    }

    /**
     * Subscribes a listener to the impressions of every ad unit.
     *
     * @param listener The listener.
     */
    public static void subscribe(IImpressionListener listener) {
        // There is no duplicate check, so a listener subscribed twice hears each impression twice.
        listeners.add(listener);
    }

    /**
     * Unsubscribes a listener, for example when the activity that subscribed it is destroyed.
     *
     * @param listener The listener.
     */
    public static void unsubscribe(IImpressionListener listener) {
        // Removes one occurrence only.
        listeners.remove(listener);
    }

    /**
     * Hands an impression to the listeners.
     *
     * @param adUnitId       The ad unit.
     * @param impressionData The impression's data, or null.
     */
    public static void publish(String adUnitId, ImpressionData impressionData) {
        // Iterating a CopyOnWriteArrayList walks a snapshot, so a listener may subscribe or
        // unsubscribe from inside onImpression without a ConcurrentModificationException. Such a
        // change takes effect from the next publish.
        for (IImpressionListener listener : listeners) {
            listener.onImpression(adUnitId, impressionData);
        }
    }
}
