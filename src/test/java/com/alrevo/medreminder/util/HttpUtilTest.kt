/*
 * Sends an auth code request through the Retrofit interface HttpUtil.api and checks both the reply
 * and TestServer's record of it.
 */
package com.alrevo.medreminder.util

import com.alrevo.medreminder.TestServer
import com.alrevo.medreminder.model.ResponseSimple
import com.alrevo.medreminder.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class HttpUtilTest {
    @Test
    fun authCodeRequestReachesTheServer() {
        TestServer.loggedInUser()
        var body: ResponseSimple? = null
        HttpUtil.api.getAuthCode("13900000000", " ", 0).enqueue(object : Callback<ResponseSimple> {
            override fun onResponse(call: Call<ResponseSimple>, response: Response<ResponseSimple>) {
                body = response.body()
            }

            // Any failure is rethrown rather than ignored.
            override fun onFailure(call: Call<ResponseSimple>, t: Throwable) = throw t
        })
        waitFor { body != null }
        assertEquals(0, body!!.error)
        // The store keys codes by phone number and the third argument as text, so 0 is kept as
        // "0".
        assertTrue(TestServer.server.store.authCodes.containsKey("13900000000" to "0"))
    }
}
