/*
 * Device helpers working on the context's shared DisplayMetrics and DeviceConfig: one fetches two
 * identifiers, one prints screen values, and one rescales density in place so that the screen
 * width spans 360 dp.
 */
package com.alrevo.medreminder.util

import android.content.Context
import com.umeng.commonsdk.statistics.common.DeviceConfig

object DeviceInfo {
    fun getDeviceInfo(context: Context): Pair<String, String>? {
        // Any exception from DeviceConfig gives null rather than a partial pair.
        return try {
            Pair(
                DeviceConfig.getDeviceIdForGeneral(context),
                DeviceConfig.getMac(context)
            )
        } catch (e: Exception) {
            null
        }
    }

    fun printScreenInfo(context: Context) {
        val displayMetrics = context.resources.displayMetrics
        // Height is printed before width.
        val resolution =
            "${displayMetrics.heightPixels}×${displayMetrics.widthPixels}"
        println(resolution)

        val densityInfo = "densityDpi: ${displayMetrics.densityDpi}, density: ${displayMetrics.density}, scaledDensity: ${displayMetrics.scaledDensity}"
        println(densityInfo)
    }

    fun changeDensity(context: Context) {
        val displayMetrics = context.resources.displayMetrics
        // For a screen 1080 pixels wide, density becomes 3.0 and densityDpi becomes 480.
        val targetDensity = (displayMetrics.widthPixels / 360.0).toFloat()
        // Keeps the user's font scale ratio: scaledDensity 3.3 over density 2.75 is 1.2, so with
        // density 3.0 the text density becomes 3.6.
        val targetScaleDensity =
            targetDensity * (displayMetrics.scaledDensity / displayMetrics.density)
        displayMetrics.density = targetDensity
        displayMetrics.densityDpi = (160 * targetDensity).toInt()
        displayMetrics.scaledDensity = targetScaleDensity
    }
}
