package com.alrevo.medreminder.util

import android.os.Handler
import android.os.Looper
import com.github.kittinunf.fuel.core.FuelManager
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The Retrofit calls of ApiService, sent to the same server as the repositories' Fuel calls (the
 * base path MyApplication sets).
 */
object HttpUtil {
    val api: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(FuelManager.instance.basePath + "/")
            .addConverterFactory(GsonConverterFactory.create())
            // Callbacks run on the main thread, as the screens' dialogs need.
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .build()
            .create(ApiService::class.java)
    }
}
