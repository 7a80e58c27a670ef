// Stand-in for the Google Mobile Ads SDK's rewarded ads (not served, not rebuilt): an ad loads at once
// and grants its reward of REWARD_AMOUNT points as soon as it is shown.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.RewardItem

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(ad: RewardedAd) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

class RewardedAd private constructor() {
    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        listener.onUserEarnedReward(object : RewardItem {
            override val amount = REWARD_AMOUNT
        })
    }

    companion object {
        const val REWARD_AMOUNT = 10

        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) {
            // Reports a loaded ad at once without fetching, unlike the real SDK, which loads over
            // the network and calls back later.
            callback.onAdLoaded(RewardedAd())
        }
    }
}
