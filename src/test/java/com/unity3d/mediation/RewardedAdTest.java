/*
 * Tests of RewardedAd loading and showing, with rewards and server-to-server redeem posts. Each
 * test sets up rewarded ad units in MediationBackendStub, initializes and loads, then shows with
 * or without redeem data. It checks the callback order, the reward heard, the JSON redeem body and
 * the waterfall id carried by diagnostics events.
 */
package com.unity3d.mediation;

import static com.unity3d.mediation.stubs.MediationBackendStub.lineItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.unity3d.mediation.errors.ShowError;
import com.unity3d.mediation.instantiationservice.v1.proto.Enums.AdNetworkName;
import com.unity3d.mediation.instantiationservice.v1.proto.Enums.UsageType;
import com.unity3d.mediation.tracking.v2.proto.AdUnitFormat2;

import org.json.JSONObject;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public class RewardedAdTest extends SdkTestHost {

    /**
     * Records the reward's amount and type, so a callback string such as "rewarded 5 coins" checks
     * both.
     */
    private IRewardedAdShowListener showListener() {
        return new IRewardedAdShowListener() {
            @Override
            public void onRewardedShowed(RewardedAd ad) {
                hear("showed");
            }

            @Override
            public void onRewardedClicked(RewardedAd ad) {
                hear("clicked");
            }

            @Override
            public void onRewardedClosed(RewardedAd ad) {
                hear("closed");
            }

            @Override
            public void onRewardedFailedShow(RewardedAd ad, ShowError error, String msg) {
                hear("show failed " + error);
            }

            @Override
            public void onUserRewarded(RewardedAd ad, IReward reward) {
                hear("rewarded " + reward.getAmount() + " " + reward.getType());
            }
        };
    }

    @Test
    public void loadsShowsRewardsAndRedeems() throws Exception {
        // li-1 is APPLOVIN, which has no registered adapter, so the waterfall falls through to
        // li-2 on UNITY, whose "reward" parameter sets the amount to 5.
        backend.addAdUnit("rewarded", AdUnitFormat2.AD_UNIT_FORMAT_REWARDED, 0, false,
                lineItem("li-1", AdNetworkName.APPLOVIN, UsageType.TRADITIONAL_USAGE_TYPE, Map.of()),
                lineItem("li-2", AdNetworkName.UNITY, UsageType.TRADITIONAL_USAGE_TYPE, Map.of("reward", "5")));
        initialize();

        RewardedAd ad = loaded(new RewardedAd(activity, "rewarded"));
        // Giving S2SRedeemData makes the SDK post a JSON redeem body to /api/v1/s2s/redeem.
        ad.show(showListener(), new RewardedAdShowOptions(new RewardedAdShowOptions.S2SRedeemData("user-7", "level=3")));
        await(() -> heard.contains("closed") && !backend.bodies("/api/v1/s2s/redeem").isEmpty());
        assertEquals(List.of("app complete", "rewarded loaded", "showed", "clicked", "rewarded 5 coins", "closed"), heard);

        // The redeem body is JSON, not protobuf, so it is decoded as UTF-8 text.
        JSONObject redeem = new JSONObject(new String(backend.bodies("/api/v1/s2s/redeem").get(0), StandardCharsets.UTF_8));
        assertEquals("user-7", redeem.getString("userId"));
        assertEquals("level=3", redeem.getString("customData"));
        assertEquals("rewarded", redeem.getString("adUnitId"));
        assertEquals("li-2", redeem.getString("lineItemId"));
        assertEquals("UNITY", redeem.getString("adNetwork"));
        assertEquals("game-1", redeem.getString("gameId"));
        await(() -> backend.events().contains("EVENT_TYPE_REWARDED_ADUNIT_USER_REWARDED"));
        // The rewarded diagnostics event carries the ad's waterfall id in its header-bidding-token
        // field.
        assertEquals(ad.trackingData.get().getWaterfallId(),
                diagnostic("EVENT_TYPE_REWARDED_ADUNIT_USER_REWARDED").getHeaderBiddingToken());
    }

    @Test
    public void aShowFailureAndARewardWithoutOptions() throws Exception {
        backend.addAdUnit("broken", AdUnitFormat2.AD_UNIT_FORMAT_REWARDED, 0, false,
                lineItem("li-1", AdNetworkName.UNITY, UsageType.TRADITIONAL_USAGE_TYPE, Map.of("show", "fail")));
        backend.addAdUnit("rewarded", AdUnitFormat2.AD_UNIT_FORMAT_REWARDED, 0, false,
                lineItem("li-1", AdNetworkName.UNITY, UsageType.TRADITIONAL_USAGE_TYPE, Map.of()));
        initialize();

        RewardedAd broken = loaded(new RewardedAd(activity, "broken"));
        // Null show options: no redeem data is given.
        broken.show(showListener(), null);
        await(() -> heard.contains("show failed AD_NETWORK_ERROR"));
        assertEquals(AdState.UNLOADED, broken.getAdState());
        // The failure is reported under the waterfall that the ad came from.
        await(() -> backend.events().contains("EVENT_TYPE_REWARDED_ADUNIT_SHOW_FAILED"));
        // The show-failure diagnostics event carries the waterfall id the broken ad was loaded
        // from.
        assertEquals(broken.trackingData.get().getWaterfallId(),
                diagnostic("EVENT_TYPE_REWARDED_ADUNIT_SHOW_FAILED").getHeaderBiddingToken());

        loaded(new RewardedAd(activity, "rewarded")).show(showListener(), null);
        await(() -> heard.contains("closed") && backend.events().contains("LINE_ITEM_ACTION_REWARD_CALLBACK"));
        // With no "reward" parameter on the line item, the reward heard is 10 coins.
        assertTrue(heard.contains("rewarded 10 coins"));
        // Without redeem data, no redeem post is made.
        assertTrue(backend.bodies("/api/v1/s2s/redeem").isEmpty());
    }
}
