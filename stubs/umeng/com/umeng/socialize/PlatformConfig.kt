/* Stand-in for Umeng share (com.umeng.socialize), which no registry serves: it keeps the keys it is set to. */
package com.umeng.socialize

object PlatformConfig {
    val keys = mutableMapOf<String, String>()

    @JvmStatic
    fun setWeixin(appId: String, appSecret: String) {
        keys["weixin"] = appId
    }

    @JvmStatic
    fun setWXFileProvider(authority: String) {
        keys["weixinFileProvider"] = authority
    }

    @JvmStatic
    fun setQQZone(appId: String, appKey: String) {
        keys["qq"] = appId
    }

    @JvmStatic
    fun setQQFileProvider(authority: String) {
        keys["qqFileProvider"] = authority
    }
}
