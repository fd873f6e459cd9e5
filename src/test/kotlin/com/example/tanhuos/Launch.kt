/*
 * Runs the app under Robolectric as a scripted walkthrough that asserts nothing about content. It
 * fakes a granted location fix whose geocoding always yields the same city. It then starts the
 * chosen activity with extras parsed from JSON and applies each tap in order. After the launch and
 * after each tap, show settles the looper, prints the visible texts and writes a numbered PNG.
 * When a tap starts an activity with an explicit component, later taps and screenshots go to that
 * activity.
 */
package com.example.tanhuos

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.time.Duration
import java.util.Locale

// Starts the app under Robolectric (only with -Dtest=Launch): -Dlaunch.activity=ui.deal.DealDetailActivity
// -Dlaunch.extras='{"id":"1","type":1}' (numbers as Int extras) -Dlaunch.taps=id1,id2,edit_id=text. Screenshots go to target/launch/.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = [Launch.ShanghaiGeocoder::class])
class Launch {

    // The device's geocoder: every fix is in Shanghai
    @Implements(Geocoder::class)
    class ShanghaiGeocoder {
        /**
         * Replaces Geocoder.getFromLocation: echoes the given coordinates back and ignores max.
         */
        @Implementation fun getFromLocation(lat: Double, lon: Double, max: Int): List<Address> =
            listOf(Address(Locale.CHINA).apply { latitude = lat; longitude = lon; locality = "上海市" })
    }

    /**
     * Numbers both the printed heading and the PNG name; it increases at the end of show, so the
     * launch screen is 0.png.
     */
    private var step = 0

    @Test
    fun run() {
        // Touching Backend.server runs its init, which starts the stub and sets server_url; a
        // server_url given on the command line is left alone.
        if (System.getProperty("server_url") == null) Backend.server
        // frames run only as the clock moves on, so endless frame loops (the clock screen) don't hang idle()
        ShadowChoreographer.setPaused(true)
        val app = RuntimeEnvironment.getApplication()
        // Old screenshots are removed so the numbering starts clean.
        File("target/launch").deleteRecursively()
        // Granted before the activity is built, so its first location read already succeeds.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val location = shadowOf(app.getSystemService(LocationManager::class.java))
        location.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 31.2304; longitude = 121.4737
        })

        // The name is relative to com.example.tanhuos: "ui.deal.DealDetailActivity" loads
        // com.example.tanhuos.ui.deal.DealDetailActivity; the default is MainActivity.
        val intent = Intent(app, Class.forName("com.example.tanhuos." + System.getProperty("launch.activity", "MainActivity")))
        // Every value must be a JSON primitive, or asJsonPrimitive throws: {"id":"1","type":1}
        // puts String "1" and Int 1.
        Gson().fromJson(System.getProperty("launch.extras", "{}"), JsonObject::class.java).entrySet()
            .forEach { if (it.value.asJsonPrimitive.isNumber) intent.putExtra(it.key, it.value.asInt) else intent.putExtra(it.key, it.value.asString) }
        var activity = start(intent)
        show(activity)
        // Empty entries are dropped, so an unset property means no taps.
        System.getProperty("launch.taps", "").split(",").filter { it.isNotBlank() }.forEach { tap ->
            val name = tap.substringBefore("=")
            // Ids are looked up by resource name in the current activity; a name with no such view
            // fails with that name.
            val view = activity.findViewById<View>(activity.resources.getIdentifier(name, "id", activity.packageName))
                ?: throw AssertionError("no view with id '$name' in ${activity.javaClass.simpleName}")
            // "edit_id=text" only sets text, and the view must be a TextView, while a bare id
            // clicks.
            if ("=" in tap) (view as TextView).text = tap.substringAfter("=") else view.performClick()
            // Reading nextStartedActivity consumes it, so each started intent is looked at once.
            val next = shadowOf(activity).nextStartedActivity
            // Only intents naming a component are started and followed; others are just printed.
            if (next?.component != null) {
                activity = start(next)
            } else if (next != null) {
                println("(started ${next.action}, not followed)")
            }
            show(activity)
        }
    }

    /**
     * Loads the class the component names and builds it with that intent.
     */
    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    // Lets the requests settle, prints the texts on screen and saves the window as a PNG
    private fun show(activity: Activity) {
        // The first settle runs longest so requests sent during creation can answer.
        settle(1500)
        // Robolectric draws no frames: a second passes and a draw ends slides such as the drawer's
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The bitmap takes the decor's laid-out size; createBitmap throws if either side is 0.
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // Work scheduled by that first draw gets time to finish before the texts are read.
        settle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        println("== step $step: ${activity.javaClass.name}")
        texts(decor).forEach { println("  $it") }
        // views added since the last frame (the draw cards are rebuilt every 500 ms) get laid out first
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(decor.height, View.MeasureSpec.EXACTLY))
        decor.layout(0, 0, decor.width, decor.height)
        // The final frame is drawn into the same bitmap and is what gets saved.
        decor.draw(Canvas(bitmap))
        val out = File("target/launch/$step.png").absoluteFile
        out.parentFile.mkdirs()
        // PNG is lossless, so the quality argument of 100 has no effect.
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  -> $out")
        step++
    }

    /**
     * Depth-first in child order; a hidden group hides its whole subtree.
     */
    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        // Blank texts and texts wholly outside the window's visible area are skipped.
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() && v.getGlobalVisibleRect(Rect()) }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
