/* Stand-in for Huawei analytics (com.huawei.hms.analytics), which reports to outside servers: an instance that records nothing. */
package com.huawei.hms.analytics

import android.content.Context

class HiAnalytics private constructor() {
    companion object {
        @JvmStatic
        fun getInstance(context: Context) = HiAnalytics()
    }
}
