/*
 * Gathers helpers used across screens: dp-to-px conversion, dates relative to today, toasts and
 * the clipboard, web and popup dialogs, the city of the last known location, image URL completion,
 * and an update check that starts DownloadService. dip2px(Float), getAddress and getVersionName
 * take their Context from MainApplication.instance(), so they need the Application to exist.
 */
package com.example.tanhuos.utils

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.example.tanhuos.MainApplication
import com.example.tanhuos.R
import com.example.tanhuos.WebViewActivity
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.service.DownloadService
import com.example.tanhuos.ui.view.clickWithTrigger
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.orhanobut.dialogplus.DialogPlus
import com.orhanobut.dialogplus.ViewHolder
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object ToolUtil {
    data class Loc(val city: String)

    /**
     * Adding 0.5 rounds to the nearest pixel: 3dp at density 2.75 is 8.25 + 0.5, which truncates
     * to 8.
     */
    fun dip2px(context: Context, dp: Double): Int = (dp * context.resources.displayMetrics.density + 0.5).toInt()

    fun dip2px(dp: Float): Int = dip2px(MainApplication.instance(), dp.toDouble())

    fun mScreenWidth(context: Context): Float = context.resources.displayMetrics.widthPixels.toFloat()

    fun mScreenHeight(context: Context): Float = context.resources.displayMetrics.heightPixels.toFloat()

    fun formatterTime(timeMillis: Long, pattern: String): String =
        SimpleDateFormat(pattern, Locale.getDefault()).format(Date(timeMillis))

    /** "yyyy-MM-dd'T'HH:mm:ss" in the default time zone to epoch ms. */
    fun stringToTime(s: String): Long =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).parse(s).time

    /** "今天 HH:mm", "明天 HH:mm", "后天 HH:mm", otherwise "MM-dd HH:mm". */
    fun timeToNow(s: String): String {
        val time = stringToTime(s)
        // Compares midnights instead of raw times, and rounds so a 23- or 25-hour day around a
        // clock change still counts as one. For example, now 23:00 and an item tomorrow at 01:00
        // give 1, which shows "明天 01:00".
        val days = Math.round((startOfDay(time) - startOfDay(System.currentTimeMillis())) / 86400000.0)
        val hm = formatterTime(time, "HH:mm")
        // Past days and days 3 or more ahead use the MM-dd form, which has no year.
        return when (days) {
            0L -> "今天 $hm"
            1L -> "明天 $hm"
            2L -> "后天 $hm"
            else -> formatterTime(time, "MM-dd HH:mm")
        }
    }

    private fun startOfDay(ms: Long): Long {
        // Uses the default time zone, as do stringToTime and formatterTime.
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = ms
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeInMillis
    }

    /**
     * Only builds the toast; the caller must call show().
     */
    fun makeToast(context: Context, text: String): Toast = Toast.makeText(context, text, Toast.LENGTH_SHORT)

    fun bannerSkip(context: Context, item: JsonObject) {
        val intent = Intent(context, WebViewActivity::class.java)
        // An item without "url" passes a null url extra.
        intent.putExtra("url", item.get("url")?.asString)
        // startActivity from a non-Activity context throws unless FLAG_ACTIVITY_NEW_TASK is set.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /** The city of the last known location; null without location permission or a fix. Answers on the main thread. */
    fun getAddress(callback: (Loc?) -> Unit) {
        val app = MainApplication.instance()
        // Every result, including the early nulls, is posted to the main looper, so the callback
        // never runs inside getAddress itself.
        val handler = Handler(Looper.getMainLooper())
        // Either fine or coarse permission is enough.
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).any {
            ContextCompat.checkSelfPermission(app, it) == PackageManager.PERMISSION_GRANTED
        }
        if (!granted) {
            handler.post { callback(null) }
            return
        }
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Tries GPS first, then network. Only cached fixes are read, and no new location request
        // is made.
        val location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                ?: manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        if (location == null) {
            handler.post { callback(null) }
            return
        }
        // Geocoder may go to the network, so it runs off the main thread.
        Thread {
            val city = try {
                // Locale.CHINA asks for Chinese place names; an empty result or a missing locality
                // gives null.
                Geocoder(app, Locale.CHINA).getFromLocation(location.latitude, location.longitude, 1)?.firstOrNull()?.locality
            } catch (e: IOException) {
                // A geocoder network or service failure ends up as a null city.
                null
            }
            handler.post { callback(city?.let { Loc(it) }) }
        }.start()
    }

    /** SettingsActivity's version check without its toast: starts DownloadService when the server has a newer version. */
    fun checkUpgrade(activity: Activity) {
        HttpHelps.get().getJsonObject("/user/customize", hashMapOf(
                "key" to "app_version"
        )).success {
            // The last entry of data is taken as the newest version, and an empty array does
            // nothing.
            if (it.get("data").asJsonArray.size() > 0) {
                val versionInfo = Gson().fromJson(
                        it.get("data").asJsonArray.last().asJsonObject.get("value").asString,
                        JsonObject::class.java
                )
                // Strips the dots, so "1.2.10" becomes "1210"; this is what DownloadService
                // receives as "version".
                val remoteVersion = versionInfo.get("version").asString.replace(".", "")
                // For example, "1.2.10" pads to 001002010000000000 and "1.2.9" to
                // 001002009000000000, so 1.2.10 counts as newer. Comparing the stripped "1210"
                // with "129" as text would rank them the other way.
                if (paddedVersion(versionInfo.get("version").asString) > paddedVersion(getVersionName())) {
                    val intent = Intent(activity, DownloadService::class.java)
                    intent.putExtra("version", remoteVersion)
                    activity.startService(intent)
                }
            }
        }
    }

    // Each part padded to three digits, then the whole with trailing zeros to eighteen, as SettingsActivity compares them.
    private fun paddedVersion(version: String): Long {
        val digits = version.split(".").joinToString("") { it.padStart(3, '0') }
        // The zero-width format appends enough zeros to reach eighteen digits; for example,
        // "001002010" gets nine more.
        return String.format("%s%0" + (18 - digits.length) + "d", digits, 0).toLong()
    }

    fun showPopView(activity: Activity, icon: Int, text: String, button: String) {
        val popView = LayoutInflater.from(activity).inflate(R.layout.pop_view, null)
        popView.findViewById<ImageView>(R.id.pop_view_icon).setImageResource(icon)
        popView.findViewById<TextView>(R.id.pop_view_text).text = text
        val buttonView: TextView = popView.findViewById(R.id.pop_view_button)
        buttonView.text = button
        // A new dialog is built on every call, so two calls show two stacked popups.
        val dialogPlus = DialogPlus.newDialog(activity)
                .setContentHolder(ViewHolder(popView))
                .setGravity(Gravity.CENTER)
                .setOverlayBackgroundResource(R.color.RealBlackColor_half)
                .setContentBackgroundResource(R.color.transparent)
                .create()
        buttonView.clickWithTrigger {
            dialogPlus.dismiss()
        }
        dialogPlus.show()
    }

    fun setCopyString(context: Context, text: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Replaces the current primary clip; "text" is only the clip's label.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text))
    }

    fun getVersionName(): String {
        val app = MainApplication.instance()
        return app.packageManager.getPackageInfo(app.packageName, 0).versionName
    }

    /** Turns data["imgs"] into a JsonArray of full image URLs (relative paths get the server's base URL). */
    fun doDynamicImagePath(data: JsonObject) {
        val imgs = JsonArray()
        // A missing "imgs" array still writes back an empty one.
        data.getAsJsonArray("imgs")?.forEach {
            val path = it.asString
            // A path that already starts with "http" is kept, and any other path gets the base URL
            // prepended.
            imgs.add(if (path.startsWith("http")) path else HttpHelps.baseUrl() + path)
        }
        // add replaces the old "imgs" member, so the caller's object is changed in place.
        data.add("imgs", imgs)
    }
}
