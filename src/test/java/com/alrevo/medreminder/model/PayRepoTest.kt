/*
 * Checks the round trip of PayRepo's shipping address through TestServer. A user with no address
 * fetches null. An address posted with postUserAddress comes back equal, and addressStr joins its
 * regions and street.
 */
package com.alrevo.medreminder.model

import com.alrevo.medreminder.TestServer
import com.alrevo.medreminder.plainActivity
import com.alrevo.medreminder.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PayRepoTest {
    @Test
    fun savedAddressIsFetchedBack() {
        TestServer.loggedInUser()
        val activity = plainActivity()
        // Starts non-null so the wait below can tell a delivered null from no callback yet.
        var fetched: ShopAddress? = ShopAddress("", "", emptyList(), "")
        PayRepo.fetchUserAddress(activity) { fetched = it }
        waitFor { fetched == null }

        val address = ShopAddress("小明", "13800000000", listOf("广东省", "深圳市"), "南山路1号")
        var saved = false
        PayRepo.postUserAddress(activity, address, {}) { saved = true }
        waitFor { saved }
        PayRepo.fetchUserAddress(activity) { fetched = it }
        waitFor { fetched != null }
        assertEquals(address, fetched)
        assertEquals("广东省深圳市南山路1号", fetched!!.addressStr)
    }
}
