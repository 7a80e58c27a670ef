// Stand-in for the Google Mobile Ads SDK, which no registry here serves and which is not rebuilt:
// the classes the app calls, under the SDK's names. Nothing is fetched; the banner is a plain placeholder.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

object MobileAds {
    fun interface OnInitializationCompleteListener {
        fun onInitializationComplete()
    }

    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        // Calls back at once inside initialize, unlike the real SDK, which reports completion
        // asynchronously with an initialization status.
        listener.onInitializationComplete()
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

/** A banner slot that shows a grey "Ad" placeholder once an ad is loaded into it. */
class AdView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    fun loadAd(request: AdRequest) {
        text = "Ad"
        gravity = Gravity.CENTER
        setBackgroundColor(Color.LTGRAY)
        setTextColor(Color.BLACK)
    }
}

class LoadAdError(val message: String)

interface RewardItem {
    val amount: Int
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(reward: RewardItem)
}
