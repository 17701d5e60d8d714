/*
 * Walks through the shop's screens: product detail, cart, placing an order with an address and a
 * coupon, payment, address checks, the order list and the coupon list. Each test asserts both on
 * visible texts and on the test server's store. Screens are reached through productDetail, which
 * starts the app and switches to the shop tab, or through a screen's start method on a plain host
 * activity. Each newly requested screen is then opened with openStarted. Where the app checks
 * state on resume, such as payment or an installed Taobao app, comeBack pauses and resumes the
 * screen to trigger that check.
 */
package com.alrevo.medreminder

import android.app.Activity
import android.content.pm.PackageInfo
import android.view.View
import com.alrevo.medreminder.model.PurchaseUnit
import com.alrevo.medreminder.model.ShopSourceType
import com.alrevo.stubserver.CartLine
import com.alrevo.stubserver.Coupon
import com.alrevo.stubserver.Order
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class ShopTest {
    private val store get() = TestServer.server.store
    /**
     * Product 101 at 199.0 with the spec 白色, handed straight to the order screen so no cart is
     * needed.
     */
    private val pillBox = PurchaseUnit(101, 1, "智能药盒", 199.0, null, listOf("白色"))

    /**
     * Waits for the product name to show on the shop tab before tapping it, because the list fills
     * from the server.
     */
    private fun productDetail(name: String): Activity {
        val main = launchApp()
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_shop
        main.waitForText(name)
        main.tap(name)
        return openStarted()
    }

    @Test
    fun browseAProductAndItsTaobaoLinkAndCustomerService() {
        TestServer.loggedInUser()
        val detail = productDetail("智能药盒")
        assertTrue(detail.texts().containsAll(listOf("智能药盒", "199", "48小时内发货")))
        // The Taobao entry stays hidden until a package with that name is installed, and it only
        // shows after the screen comes back to the front.
        assertFalse(detail.findViewById<View>(R.id.view_taobao_shop).isShown)
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply { packageName = "com.taobao.taobao" })
        detail.comeBack()
        assertTrue(detail.findViewById<View>(R.id.view_taobao_shop).isShown)
        detail.tap("客服")
        assertTrue("咨询商品：智能药盒" in openStarted().texts())
    }

    @Test
    fun addToTheCartButNotWhatIsOutOfStock() {
        val user = TestServer.loggedInUser()
        val detail = productDetail("智能药盒")
        detail.tap("加入购物车")
        val sheet = ShadowDialog.getLatestDialog()
        // The spec panel's second child is the out-of-stock colour, which is refused with a
        // dialog.
        sheet.findViewById<View>(R.id.panel_spec).let { (it as android.view.ViewGroup).getChildAt(1).performClick() }
        assertEquals("该颜色缺货，正在努力补货中", latestDialogMessage())
        confirmLatestDialog()
        sheet.findViewById<View>(R.id.txt_increase_amount).performClick()
        sheet.findViewById<View>(R.id.btn_confirm_select).performClick()
        waitFor { user.cart.isNotEmpty() }
        // The amount was raised to two, and the cart line keeps one spec entry per unit.
        assertEquals(listOf("白色", "白色"), user.cart.single().specs)
        val soldOut = productDetail("七日分装药盒")
        soldOut.tap("立即购买")
        assertEquals("商品缺货，正在努力补货中", latestDialogMessage())
    }

    @Test
    fun theCartPricesTheSelectedRowsAndChangesAmounts() {
        val user = TestServer.loggedInUser()
        user.cart += CartLine(101, 2, listOf("白色", "白色"))
        user.cart += CartLine(102, 1, null)
        ShoppingCartActivity.start(plainActivity())
        val cart = openStarted()
        // Two of product 101 at 199 plus one of 102 make 557, so 102 costs 159.
        cart.waitForText("￥557")
        val rows = cart.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler_cart_product)
        // Row 0 holds 102, which is already at one, so minus leaves its amount at one.
        rows.getChildAt(0).findViewById<View>(R.id.txt_minus_amount).performClick()
        settle()
        assertEquals(1, user.cart.first { it.sku == 102 }.amount)
        rows.getChildAt(1).findViewById<View>(R.id.txt_add_amount).performClick()
        // Row 1 holds 101; a third unit gives 3 × 199 + 159 = 756 and adds a third spec.
        cart.waitForText("￥756")
        assertEquals(listOf("白色", "白色", "白色"), user.cart.first { it.sku == 101 }.specs)
        rows.getChildAt(0).findViewById<View>(R.id.cb_select).performClick()
        // Unselecting row 0 drops 102's 159 from the total: 756 − 159 = 597.
        cart.waitForText("￥597")
    }

    @Test
    fun placeAnOrderWithAnAddressAndACouponThenPay() {
        val user = TestServer.loggedInUser()
        // The coupon shown as 满100可用 takes 20 off; the one for 满200可用 is not offered for a 199
        // order.
        user.coupons += Coupon("c1", 20.0, 100.0, LocalDate.now().plusDays(1))
        user.coupons += Coupon("c2", 50.0, 200.0, LocalDate.now().plusDays(1))
        ShopPlaceOrderActivity.start(plainActivity(), listOf(pillBox), ShopSourceType.SHOP)
        val order = openStarted()
        order.waitForText("请添加收货地址")
        assertTrue("199" in order.texts())
        order.tap("请添加收货地址")
        val addresses = openStarted()
        addresses.waitForText("添加收货地址")
        addresses.tap("添加收货地址")
        val edit = openStarted()
        edit.type(R.id.edit_name, "张三")
        edit.type(R.id.edit_phone, "13800000000")
        edit.type(R.id.edit_address, "示例路1号")
        edit.tap("保存")
        // Saving finishes the editor, and coming back to the order screen picks up the new
        // address.
        waitFor { edit.isFinishing }
        order.comeBack()
        order.waitForText("示例路1号")
        order.tap("优惠券")
        val coupons = openStarted()
        coupons.waitForText("满100可用")
        assertFalse("满200可用" in coupons.texts())
        coupons.tap("满100可用")
        order.comeBack()
        // 199 − 20 = 179, which is also the total the server must record for the order.
        order.waitForText("179")
        assertTrue("-￥20" in order.texts())
        order.tap("提交订单")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_pay_done).performClick()
        waitFor { store.orders.isNotEmpty() }
        settle()
        assertEquals(179.0, store.orders.single().totalPrice, 0.001)
        assertTrue(user.coupons.first().used)
        // Until the server records payment, coming back keeps the order screen open; after
        // store.paid, the same step leads to the success screen.
        order.comeBack()
        settle()
        assertFalse(order.isFinishing)
        store.paid(store.orders.single())
        order.comeBack()
        assertEquals("PaySuccessActivity", nextStartedScreen())
    }

    @Test
    fun addressNeedsANameAValidPhoneAndTheAddress() {
        TestServer.loggedInUser()
        ShopAddressEditActivity.start(plainActivity(), null)
        val edit = openStarted()
        edit.type(R.id.edit_name, "张三")
        // Seven digits fail the phone check before the address is looked at. With a valid phone,
        // the empty address is the next refusal, and nothing is saved.
        edit.type(R.id.edit_phone, "1380000")
        edit.tap("保存")
        assertEquals("请检查手机号", latestDialogMessage())
        confirmLatestDialog()
        edit.type(R.id.edit_phone, "13800000000")
        edit.tap("保存")
        assertEquals("请填写详细地址", latestDialogMessage())
        assertEquals(null, TestServer.server.store.users.single().address)
    }

    @Test
    fun myOrdersShowTheirStatesAndAnUnpaidOneCanBePaid() {
        val user = TestServer.loggedInUser()
        // One line of two units at 159 each, 318 in all, which the list shows as 共2件商品 and ￥318.
        val line = mapOf("name" to "电子血压计", "sku" to 102, "unitPrice" to 159.0, "amount" to 2, "price" to 318.0, "originalPrice" to 318.0)
        store.orders += Order("SO1", user.userid, listOf(line), 318.0)
        // The three orders differ only in payState and express number, and together they must show
        // all three states.
        store.orders += Order("SO2", user.userid, listOf(line), 318.0).apply { payState = 0 }
        store.orders += Order("SO3", user.userid, listOf(line), 318.0).apply { payState = 0; expressNumber = "SF1234" }
        UserOrderActivity.start(plainActivity())
        val orders = openStarted()
        orders.waitForText("订单号：SO1")
        assertTrue(orders.texts().containsAll(listOf("未支付", "已支付", "已发货", "快递单号：SF1234", "共2件商品", "￥318")))
        orders.tap("继续支付")
        waitFor { !ShadowDialog.getLatestDialog().isShowing }
        // Continuing payment and then closing the dialog leaves the first order's payState at -1.
        assertEquals(-1, store.orders.first().payState)
        orders.tap("联系客服")
        assertTrue(openStarted().texts().any { it.startsWith("咨询订单：SO") })
    }

    @Test
    fun myCouponsAreTheUnusedOnesNotExpired() {
        val user = TestServer.loggedInUser()
        user.coupons += Coupon("c1", 20.0, 100.0, LocalDate.now().plusDays(3))
        // A coupon bound to sku 102 shows that product's name.
        user.coupons += Coupon("c2", 10.0, 0.0, LocalDate.now().plusDays(3), sku = 102)
        user.coupons += Coupon("c3", 30.0, 100.0, LocalDate.now().minusDays(1))
        user.coupons += Coupon("c4", 40.0, 100.0, LocalDate.now().plusDays(3)).apply { used = true }
        UserCouponActivity.start(plainActivity())
        val coupons = openStarted()
        coupons.waitForText("满100可用")
        assertTrue("电子血压计" in coupons.texts())
        // The expired c3 and the used c4 are left out, and the remaining two keep their order.
        assertEquals(listOf("20", "10"), coupons.texts().filter { it == "20" || it == "10" || it == "30" || it == "40" })
    }
}
