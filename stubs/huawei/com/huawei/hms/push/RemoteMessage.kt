/* Stand-in for Huawei push (com.huawei.hms.push), which no registry serves: a push message. */
package com.huawei.hms.push

class RemoteMessage(val data: String = "")
