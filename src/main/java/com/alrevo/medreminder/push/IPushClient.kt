package com.alrevo.medreminder.push

import android.app.Activity
import android.app.Application

/**
 * A phone maker's push service.
 */
interface IPushClient {
    fun init(application: Application): IPushClient

    /** The registration id, when the client gives it at once rather than through UniPush.setRegId. */
    fun getRegId(activity: Activity): String?
}
