/*
 * Checks UniPush.getPushInfo before and after the Huawei push service receives a token: first no
 * push type, then the delivered token as regId.
 */
package com.alrevo.medreminder.push

import com.alrevo.medreminder.plainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UniPushTest {
    @Test
    fun tokenFromThePushServiceIsThePushInfo() {
        val activity = plainActivity()
        // Not a Huawei phone: no push client, so no type.
        assertEquals(null, UniPush.getPushInfo(activity).pushType)
        // setupService creates the service and runs its onCreate before the token is delivered.
        Robolectric.setupService(HuaweiPushService::class.java).onNewToken("token-1")
        assertEquals("token-1", UniPush.getPushInfo(activity).regId)
    }
}
