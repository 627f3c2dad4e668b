/*
 * Initializes the mediation SDK when the activity is created, subscribes to impression events
 * until it is destroyed, and offers methods that load and show interstitial, rewarded and banner
 * ads. The interstitial and rewarded methods share one load listener that prints the load result
 * and, only after a successful load, runs the show step. Every outcome, from initialization,
 * loads, shows, rewards, banner events and impressions, goes through print. print records each
 * line in order and writes it to standard output.
 */
package com.unity3d.mediation.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.unity3d.mediation.BannerAdView;
import com.unity3d.mediation.IBannerAdViewListener;
import com.unity3d.mediation.IInitializationListener;
import com.unity3d.mediation.IInterstitialAdShowListener;
import com.unity3d.mediation.ImpressionEventPublisher;
import com.unity3d.mediation.InitializationConfiguration;
import com.unity3d.mediation.IReward;
import com.unity3d.mediation.IRewardedAdShowListener;
import com.unity3d.mediation.InterstitialAd;
import com.unity3d.mediation.RewardedAd;
import com.unity3d.mediation.RewardedAdShowOptions;
import com.unity3d.mediation.UnityMediation;
import com.unity3d.mediation.ad.LoadListener;
import com.unity3d.mediation.errors.LoadError;
import com.unity3d.mediation.errors.SdkInitializationError;
import com.unity3d.mediation.errors.ShowError;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The example app: it initializes the SDK and prints each outcome.
 */
public class ExampleActivity extends Activity {
    /** The mediation id the example initializes with. */
    public static final String GAME_ID = "example-game";

    /** What the example printed, in order. */
    public final List<String> printed = new CopyOnWriteArrayList<>();

    /** The example's layout. */
    public LinearLayout layout;

    /** Prints each impression; unsubscribed when the activity is destroyed. */
    public final ImpressionEventPublisher.IImpressionListener impressionListener = (adUnitId, data) ->
            print("Impression of " + adUnitId
                    + (data == null ? "" : ": line item " + data.lineItemId + ", " + data.adSourceName + ", " + data.country));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout exists before initialization starts, and loadBanner adds views to it, so
        // loadBanner must not run before onCreate or layout is still null.
        layout = new LinearLayout(this);
        setContentView(layout);
        print("Initializing the SDK with game id " + GAME_ID);
        // Initialization reports its result through the listener rather than by returning it, so
        // either the completion or the failure line is printed later.
        UnityMediation.initialize(new InitializationConfiguration(getApplicationContext(), GAME_ID,
                new IInitializationListener() {
                    @Override
                    public void onInitializationComplete() {
                        print("Initialization complete");
                    }

                    @Override
                    public void onInitializationFailed(SdkInitializationError errorCode, String msg) {
                        print("Initialization failed: " + errorCode + " " + msg);
                    }
                }, null));
        // The listener is kept in a field so that onDestroy can unsubscribe this same instance.
        ImpressionEventPublisher.subscribe(impressionListener);
    }

    @Override
    protected void onDestroy() {
        // The impression listener calls print and so holds this activity; unsubscribing it here
        // stops the publisher from keeping the destroyed activity reachable.
        ImpressionEventPublisher.unsubscribe(impressionListener);
        super.onDestroy();
    }

    /**
     * Loads an interstitial ad and shows it once loaded.
     *
     * @param adUnitId The ad unit.
     */
    public void loadAndShowInterstitial(String adUnitId) {
        // The local ad is captured by the show lambda, so show runs on the instance that was
        // loaded.
        InterstitialAd ad = new InterstitialAd(this, adUnitId);
        // The label prefixes the load messages, so an ad unit "abc" prints "Interstitial abc
        // loaded" or "Interstitial abc failed to load: ...". show is called only from onLoaded, so
        // a failed load never reaches it.
        ad.load(loadListener("Interstitial " + adUnitId, () -> ad.show(new IInterstitialAdShowListener() {
            @Override
            public void onInterstitialShowed(InterstitialAd ad) {
                print("Interstitial showed");
            }

            @Override
            public void onInterstitialClicked(InterstitialAd ad) {
                print("Interstitial clicked");
            }

            @Override
            public void onInterstitialClosed(InterstitialAd ad) {
                print("Interstitial closed");
            }

            @Override
            public void onInterstitialFailedShow(InterstitialAd ad, ShowError error, String msg) {
                print("Interstitial failed to show: " + error + " " + msg);
            }
        })));
    }

    /**
     * Loads a rewarded ad and shows it once loaded, with server-to-server redeem data.
     *
     * @param adUnitId The ad unit.
     */
    public void loadAndShowRewarded(String adUnitId) {
        RewardedAd ad = new RewardedAd(this, adUnitId);
        // The options are built before the load and captured by the show lambda, so the redeem
        // data goes with the show call.
        RewardedAdShowOptions options = new RewardedAdShowOptions(
                new RewardedAdShowOptions.S2SRedeemData("example-user", "example-data"));
        ad.load(loadListener("Rewarded " + adUnitId, () -> ad.show(new IRewardedAdShowListener() {
            @Override
            public void onRewardedShowed(RewardedAd ad) {
                print("Rewarded showed");
            }

            @Override
            public void onRewardedClicked(RewardedAd ad) {
                print("Rewarded clicked");
            }

            @Override
            public void onRewardedClosed(RewardedAd ad) {
                print("Rewarded closed");
            }

            @Override
            public void onRewardedFailedShow(RewardedAd ad, ShowError error, String msg) {
                print("Rewarded failed to show: " + error + " " + msg);
            }

            @Override
            public void onUserRewarded(RewardedAd ad, IReward reward) {
                // Prints the reward amount followed by its type, for example "User rewarded: 10
                // coins".
                print("User rewarded: " + reward.getAmount() + " " + reward.getType());
            }
        }, options)));
    }

    /**
     * Loads a banner into the layout; it refreshes at the ad unit's interval.
     *
     * @param adUnitId The ad unit.
     */
    public void loadBanner(String adUnitId) {
        BannerAdView banner = new BannerAdView(this, adUnitId);
        // The banner is added to the layout before its listener is set and before load is called.
        layout.addView(banner);
        banner.setListener(new IBannerAdViewListener() {
            @Override
            public void onBannerAdViewLoaded(BannerAdView bannerAdView) {
                print("Banner loaded");
            }

            @Override
            public void onBannerAdViewRefreshed(BannerAdView bannerAdView, LoadError error, String message) {
                // A null error means the refresh succeeded. A non-null error is a failed refresh,
                // after which BannerAdView keeps the banner already displayed.
                print(error == null ? "Banner refreshed" : "Banner refresh failed: " + error + " " + message);
            }

            @Override
            public void onBannerAdViewFailedLoad(BannerAdView bannerAdView, LoadError error, String message) {
                print("Banner failed to load: " + error + " " + message);
            }

            @Override
            public void onBannerAdViewClicked(BannerAdView bannerAdView) {
                print("Banner clicked");
            }
        });
        // load returns at once and works in the background; its outcome reaches the listener
        // above.
        banner.load();
    }

    /**
     * Builds the listener the interstitial and rewarded methods share. On success it prints first
     * and then runs the show step, so "loaded" always precedes that ad's show messages. On failure
     * it prints and runs nothing.
     */
    private LoadListener loadListener(String what, Runnable then) {
        return new LoadListener() {
            @Override
            public void onLoaded() {
                print(what + " loaded");
                then.run();
            }

            @Override
            public void onFailed(LoadError error, String message) {
                print(what + " failed to load: " + error + " " + message);
            }
        };
    }

    /**
     * Prints a line.
     *
     * @param line The line.
     */
    public void print(String line) {
        // The copy-on-write list lets callbacks add lines from any thread while readers iterate a
        // stable snapshot.
        printed.add(line);
        System.out.println("[example] " + line);
    }
}
