/*
 * Credits the saved login with points for watching a rewarded ad. A button click loads an ad, and
 * once it loads it is shown. When the user earns the reward, earnPoints sends the reward's amount
 * to the backend and shows each message the backend returns as a toast. A failed load only shows
 * the ad error's message.
 */
package com.alrorex.sellers

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.android.volley.Response
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import org.json.JSONException

class EarnPoints : Fragment() {
    lateinit var sharedPreferences: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These preferences supply the username and password for every earnPoints call.
        sharedPreferences = context?.getSharedPreferences("sharePrefs", Context.MODE_PRIVATE)!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_earn_points, container, false)
        view.findViewById<Button>(R.id.btnEarnPoints).setOnClickListener {
            // A new ad is requested on every click; nothing is preloaded or kept between clicks.
            RewardedAd.load(requireContext(), AD_UNIT_ID, AdRequest.Builder().build(), object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    // Points are sent only from the reward callback, so closing the ad before the
                    // reward is earned sends nothing.
                    ad.show(requireActivity(), OnUserEarnedRewardListener { reward -> earnPoints(reward.amount) })
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    Toast.makeText(activity, error.message, Toast.LENGTH_SHORT).show()
                }
            })
        }
        return view
    }

    private fun earnPoints(points: Int) {
        val username = sharedPreferences.getString("StringUsername", null)
        val password = sharedPreferences.getString("StringPassword", null)
        // For example, a reward of 10 appends &points=10. FormJsonRequest then posts everything
        // after the ? as a form.
        val url = crypto.decrypt(k, apilink) + "/earnpoints.php?username=" + Uri.encode(username) + "&password=" + Uri.encode(password) + "&points=" + points
        val request = FormJsonRequest(url,
            Response.Listener { response ->
                try {
                    // A malformed answer is only logged, and the user sees no toast.
                    val data = response.getJSONArray("data")
                    for (i in 0 until data.length()) {
                        Toast.makeText(activity, data.getJSONObject(i).getString("message"), Toast.LENGTH_LONG).show()
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            },
            Response.ErrorListener { error ->
                Toast.makeText(activity, "" + error.networkResponse, Toast.LENGTH_SHORT).show()
            })
        MySingleton.getInstance(requireContext()).addToRequestQueue(request)
    }
}
