package com.example.tanhuos.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri

import com.example.tanhuos.WebViewActivity

object SkipUtil {
    /**
     * Type "3": opens the first non-empty url that an installed app resolves, else the first
     * http(s) url in WebViewActivity. Type "1": the first url in WebViewActivity.
     */
    fun skip(type: String, urls: List<String>, activity: Activity) {
        if (type == "3") {
            urls.filter { it.isNotEmpty() }.forEach {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(it))
                if (activity.packageManager.queryIntentActivities(intent, 0).isNotEmpty()) {
                    activity.startActivity(intent)
                    return
                }
            }
        }
        val url = if (type == "3") urls.firstOrNull { it.startsWith("http") } else urls.firstOrNull()
        if (url != null) {
            activity.startActivity(Intent(activity, WebViewActivity::class.java).putExtra("url", url))
        }
    }
}
