/*
 * Wraps the shop and payment HTTP endpoints as calls that take the current Activity and callbacks
 * and return nothing. Each call reads the first element of Persistence.getUserAndBox(context) and
 * sends it as the userid: as a query parameter on GET, or inside a Gson-serialised JSON body on
 * most POSTs. A deserializer object turns the response body into a typed value. A handler object,
 * built with the same callbacks and Activity, then receives the request, response and result.
 * handleErrorResponse is internal, so other classes in the module can use it to show error alerts.
 */
package com.alrevo.medreminder.model

import android.app.Activity
import com.alrevo.medreminder.util.alertMessageDialog
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.github.kittinunf.fuel.core.response
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.Reader

/**
 * A stateless singleton. Every call builds its own Gson, deserializer and handler, so concurrent
 * requests share nothing here.
 */
object PayRepo {
    /**
     * The paths carry no host, so the final URL depends on how Fuel is configured elsewhere in the
     * app.
     */
    private const val PATH_WX_PAY = "/medreminder/pay/wxpay"
    private const val PATH_PRODUCT_LIST = "/medreminder/pay/products"
    private const val PATH_PRODUCT_DETAIL = "/medreminder/pay/product-detail"
    private const val PATH_PRODUCT = "/medreminder/pay/product"
    private const val PATH_SHOPPING_CART = "/medreminder/pay/shoppingcart"
    private const val PATH_SHOPPING_CART_ADD = "/medreminder/pay/shoppingcart/add"
    private const val PATH_SHOPPING_CART_UPDATE = "/medreminder/pay/shoppingcart/update"
    private const val PATH_SHOPPING_CART_REMOVE = "/medreminder/pay/shoppingcart/remove"
    private const val PATH_ENQUIRY = "/medreminder/pay/enquiry"
    private const val PATH_PLACE_ORDER = "/medreminder/pay/placeorder"
    private const val PATH_PAY_STATE = "/medreminder/pay/state"
    private const val PATH_ORDER_LIST = "/medreminder/pay/orders"
    private const val PATH_USER_ADDRESS = "/medreminder/user/address"
    private const val PATH_COUPON_VALID = "/medreminder/pay/coupons/valid"
    private const val PATH_COUPON_UNUSED = "/medreminder/pay/coupons/unused"
    private const val PATH_CONTINUE_ORDER = "/medreminder/pay/continue-order"

    /**
     * Get products.
     */
    fun fetchProductList(context: Activity, successCallback: (List<ShopProduct>) -> Unit) {
        // The user id is looked up when the call is made, so a change to the stored user takes
        // effect on the next request.
        Fuel.get(
            PATH_PRODUCT_LIST,
            parameters = listOf("userid" to Persistence.getUserAndBox(context).first)
        ).response(ProductListDeserializer(Gson())) {
                // A fresh ProductListCallback is built for each response and invoked with all
                // three values. successCallback is reached only through it, never directly from
                // here.
                request, response, responseResult ->
            ProductListCallback(successCallback, context)(request, response, responseResult)
        }
    }

    /**
     * Get a product.
     */
    fun fetchProduct(context: Activity, sku: Int, source: String, successCallback: (ShopProductResponse) -> Unit) {
        // Unlike fetchProductDetail, this sends the "source" parameter and reads the plain product.
        Fuel.get(
            PATH_PRODUCT,
            parameters = listOf("userid" to Persistence.getUserAndBox(context).first, "sku" to sku, "source" to source)
        ).response(ProductDeserializer(Gson())) {
                request, response, responseResult ->
            ProductCallback(successCallback, context)(request, response, responseResult)
        }
    }

    /**
     * Get a product with detail.
     */
    fun fetchProductDetail(context: Activity, sku: Int, successCallback: (ShopProductDetailResponse) -> Unit) {
        // Unlike fetchProduct, this sends only userid and sku and expects the detail response
        // type.
        Fuel.get(
            PATH_PRODUCT_DETAIL,
            parameters = listOf("userid" to Persistence.getUserAndBox(context).first, "sku" to sku)
        ).response(ProductDetailDeserializer(Gson())) {
                request, response, responseResult ->
            ProductDetailCallback(successCallback, context)(request, response, responseResult)
        }
    }

    /**
     * Returns the cart in the same ShoppingCartResponse shape that postAddShoppingCart also
     * delivers.
     */
    fun fetchShoppingCart(context: Activity, successCallback: (ShoppingCartResponse) -> Unit) {
        Fuel.get(
            PATH_SHOPPING_CART,
            parameters = listOf("userid" to Persistence.getUserAndBox(context).first)
        ).response(ShoppingCartDeserializer(Gson())) {
                request, response, responseResult ->
            ShoppingCartCallback(successCallback, context)(request, response, responseResult)
        }
    }

    fun postAddShoppingCart(
        context: Activity,
        productRequest: CartProductRequest,
        successCallback: (ShoppingCartResponse) -> Unit
    ) {
        // The product is wrapped together with the user id, so the server receives both in one
        // JSON object.
        val request =
            ShoppingCartRequest(Persistence.getUserAndBox(context).first, productRequest)
        // Add reuses the plain cart deserializer and callback from fetchShoppingCart, so callers
        // handle one response type for both.
        Fuel.post(PATH_SHOPPING_CART_ADD).jsonBody(Gson().toJson(request)).response(ShoppingCartDeserializer(Gson())) {
                request, response, responseResult ->
            ShoppingCartCallback(successCallback, context)(request, response, responseResult)
        }
    }

    fun postUpdateShoppingCart(
        context: Activity,
        productRequest: CartProductRequest,
        successCallback: (ShoppingCartResponse) -> Unit
    ) {
        val request =
            ShoppingCartRequest(Persistence.getUserAndBox(context).first, productRequest)
        // Update has its own deserializer and result handler, yet its success callback still
        // receives a ShoppingCartResponse. Changing one path does not change the other.
        Fuel.post(PATH_SHOPPING_CART_UPDATE).jsonBody(Gson().toJson(request))
            .response(UpdateShoppingCartDeserializer(Gson())) {
                    request, response, responseResult ->
                UpdateShoppingCartResultHandler(successCallback, context)(request, response, responseResult)
            }
    }

    fun postRemoveShoppingCart(
        context: Activity,
        sku: Int,
        spec: String?,
        successCallback: (ShoppingCartResponse) -> Unit
    ) {
        // A plain Gson() leaves null fields out of the JSON, so a null spec is omitted from the
        // body rather than sent as null.
        val request =
            ShoppingCartRemoveRequest(Persistence.getUserAndBox(context).first, sku, spec)
        Fuel.post(PATH_SHOPPING_CART_REMOVE).jsonBody(Gson().toJson(request))
            .response(RemoveShoppingCartDeserializer(Gson())) {
                    request, response, responseResult ->
                RemoveShoppingCartResultHandler(successCallback, context)(request, response, responseResult)
            }
    }

    fun postEnquiry(
        context: Activity,
        units: List<PurchaseUnit>,
        couponId: String?,
        source: ShopSourceType,
        successCallback: (Double) -> Unit
    ) {
        // The source is sent as its description string, not its enum name, so renaming an enum
        // constant does not change the request. A null couponId is omitted from the body in the
        // same way as spec above.
        val request = EnquiryRequest(
            Persistence.getUserAndBox(context).first,
            units, couponId, source.description
        )
        // The enquiry result reaches the caller as a single Double, decoded by
        // EnquiryDeserializer.
        Fuel.post(PATH_ENQUIRY).jsonBody(Gson().toJson(request)).response(EnquiryDeserializer(Gson())) {
                request, response, responseResult ->
            EnquiryResultHandler(successCallback, context)(request, response, responseResult)
        }
    }

    fun postPlaceOrder(
        context: Activity,
        units: List<PurchaseUnit>,
        couponId: String?,
        source: ShopSourceType,
        payType: Int,
        errorCallback: () -> Unit,
        successCallback: (PlaceOrderResponse) -> Unit
    ) {
        // payType is passed through as given; no check on its value happens here.
        val req = OrderRequest(
            Persistence.getUserAndBox(context).first,
            units,
            couponId,
            payType,
            source.description
        )
        // Unlike the enquiry, this also hands an errorCallback to the result handler next to the
        // success callback.
        Fuel.post(PATH_PLACE_ORDER).jsonBody(Gson().toJson(req))
            .response(PlaceOrderDeserializer(Gson())) {
                    request, response, responseResult ->
                PlaceOrderResultHandler(successCallback, errorCallback, context)(request, response, responseResult)
            }
    }

    fun postContinuePay(
        context: Activity,
        orderId: String,
        payType: Int,
        errorCallback: () -> Unit,
        successCallback: (PlaceOrderResponse) -> Unit
    ) {
        // Only the order id and pay type go with the user id; the units and coupon from the
        // original order are not resent.
        val req = ContinuePayRequest(
            Persistence.getUserAndBox(context).first,
            orderId,
            payType
        )
        // PlaceOrderDeserializer is reused, so the caller gets a PlaceOrderResponse. The handler,
        // however, is PlaceOrderCallback rather than the PlaceOrderResultHandler used by
        // postPlaceOrder, so a change to one does not reach both.
        Fuel.post(PATH_CONTINUE_ORDER).jsonBody(Gson().toJson(req))
            .response(PlaceOrderDeserializer(Gson())) {
                    request, response, responseResult ->
                PlaceOrderCallback(successCallback, errorCallback, context)(request, response, responseResult)
            }
    }

    fun fetchPayState(context: Activity, orderId: String, successCallback: (Int) -> Unit) {
        // The pay state reaches the caller as a bare Int.
        Fuel.get(
            PATH_PAY_STATE,
            parameters = listOf("userid" to Persistence.getUserAndBox(context).first, "orderid" to orderId)
        )
            .response(PayStateDeserializer(Gson())) {
                    request, response, responseResult ->
                PayStateCallback(successCallback, context)(request, response, responseResult)
            }
    }

    fun fetchOrderList(context: Activity, successCallback: (List<OrderDetail>) -> Unit) {
        Fuel.get(
            PATH_ORDER_LIST,
            parameters = listOf("userid" to Persistence.getUserAndBox(context).first)
        )
            .response(object : ResponseDeserializable<OrderListResponse> {
                override fun deserialize(reader: Reader): OrderListResponse? {
                    // Gson returns null for an empty body, so the result can be null even when the
                    // request succeeded.
                    return Gson().fromJson(reader, object : TypeToken<OrderListResponse>() {}.type)
                }
            }) { request, response, result ->
                OrderListCallback(successCallback, context)(request, response, result)
            }
    }

    fun postWxPay(
        context: Activity,
        sku: Int,
        errorCallback: () -> Unit,
        successCallback: (PreWxPayResponse) -> Unit
    ) {
        // These parameters have no JSON body attached, so Fuel puts them in a form-encoded body
        // for the POST instead of the query string.
        Fuel.post(
            PATH_WX_PAY,
            parameters = listOf("userid" to Persistence.getUserAndBox(context).first, "sku" to sku)
        ).response(WxPayDeserializer(Gson())) {
                request, response, responseResult ->
            WxPayResultHandler(successCallback, errorCallback, context)(request, response, responseResult)
        }
    }

    /**
     * The success callback accepts null, so an absent address is passed on to the caller rather
     * than treated as a failure.
     */
    fun fetchUserAddress(context: Activity, successCallback: (ShopAddress?) -> Unit) {
        Fuel.get(
            PATH_USER_ADDRESS,
            parameters = listOf("userid" to Persistence.getUserAndBox(context).first)
        ).response(UserAddressDeserializer(Gson())) {
                request, response, responseResult ->
            UserAddressCallback(successCallback, context)(request, response, responseResult)
        }
    }

    fun postUserAddress(
        context: Activity,
        address: ShopAddress,
        errorCallback: () -> Unit,
        successCallback: () -> Unit
    ) {
        // Only name, phone, area and address are copied from ShopAddress, so any other field it
        // holds is not sent.
        val req = UserAddressRequest(
            Persistence.getUserAndBox(context).first,
            address.name,
            address.phone,
            address.area,
            address.address
        )
        // The Activity goes to the handler along with both callbacks.
        Fuel.post(PATH_USER_ADDRESS).jsonBody(Gson().toJson(req))
            .response(PostUserAddressDeserializer(Gson())) {
                    request, response, responseResult ->
                UserAddressResultHandler(successCallback, errorCallback, context)(request, response, responseResult)
            }
    }

    /**
     * sku may be null, and the caller decides whether to pass one. It goes into the query as
     * given.
     */
    fun fetchValidCouponList(context: Activity, sku: Int?, successCallback: (List<CouponDetail>) -> Unit) {
        Fuel.get(
            PATH_COUPON_VALID,
            parameters = listOf("userid" to Persistence.getUserAndBox(context).first, "sku" to sku)
        ).response(ValidCouponListDeserializer(Gson())) {
                request, response, responseResult ->
            ValidCouponListCallback(successCallback, context)(request, response, responseResult)
        }
    }

    /**
     * Unlike the valid-coupon query, this sends no sku, only the user id.
     */
    fun fetchUnusedCouponList(context: Activity, successCallback: (List<CouponDetail>) -> Unit) {
        Fuel.get(
            PATH_COUPON_UNUSED,
            parameters = listOf("userid" to Persistence.getUserAndBox(context).first)
        ).response(UnusedCouponListDeserializer(Gson())) {
                request, response, responseResult ->
            UnusedCouponListCallback(successCallback, context)(request, response, responseResult)
        }
    }

    /**
     * Shows one alert per failure. A server message, when present, takes precedence over the
     * numeric code.
     */
    internal fun handleErrorResponse(context: Activity, code: Int, message: String?) {
        // Returning early on a finishing Activity avoids opening a dialog on a window that is
        // going away, which Android can reject with an exception.
        if (context.isFinishing) return
        if (message != null) {
            alertMessageDialog(context, message)
        } else {
            // code -1 means the server could not be reached
            val hint = if (code == -1) "无法连接到服务器" else {
                "访问出错，请到微信公众号“服药精灵”反馈问题。错误代码：$code"
            }
            // Any code other than -1 is shown inside the generic feedback text, so the user can
            // report it.
            alertMessageDialog(context, hint)
        }
    }
}
