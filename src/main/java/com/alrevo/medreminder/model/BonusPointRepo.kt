/*
 * Wraps the bonus-point web endpoints. All but postPointExchangeCommodity read the stored user id
 * from Persistence, send it with a Fuel request to a fixed path, and parse the JSON reply with
 * Gson. A reply counts as success only when it parsed and its code is 0, and then the caller's
 * callback gets the relevant part. On any other outcome, every method except postAddPoint passes
 * the parsed code and message, or the HTTP status when the body did not parse, to
 * handleErrorResponse, which shows a dialog on the given Activity. postAddPoint only prints the
 * outcome.
 */
package com.alrevo.medreminder.model

import android.app.Activity
import com.alrevo.medreminder.util.alertMessageDialog
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.github.kittinunf.fuel.gson.responseObject
import com.google.gson.Gson

object BonusPointRepo {
    private const val PATH_POINT_ADD = "/medreminder/point/add"
    private const val PATH_POINT_BALANCE = "/medreminder/point/balance"
    private const val PATH_POINT_SUMMARY = "/medreminder/point/summary"
    private const val PATH_POINT_DETAILS = "/medreminder/point/details"
    private const val PATH_POINT_COUPON = "/medreminder/point/coupons"
    private const val PATH_POINT_EXCHANGE_COUPON = "/medreminder/point/exchange-coupon"
    private const val PATH_POINT_EXCHANGE_SMS = "/medreminder/point/exchange-sms"
    private const val PATH_POINT_EXCHANGE_COMMODITY = "/medreminder/point/exchange-commodity"

    fun postAddPoint(context: Activity, taskId: Int) {
        val (userId, _) = Persistence.getUserAndBox(context)
        if (userId.isBlank()) {
            // Cannot add point if we cannot identify the user.
            return
        }
        // The request is sent only after a non-blank user id was found, and nothing is returned to
        // the caller; the outcome is only printed.
        Fuel.post(PATH_POINT_ADD, listOf("userid" to userId, "task" to taskId))
            .responseObject<BaseResponse>(Gson()) { _, response, result ->
                result.component1().let { parsed ->
                    if (parsed != null && parsed.code == 0) {
                        println("Adding bonus point success, taskId=$taskId")
                    } else {
                        // The code printed is the server's code if the body parsed, otherwise the
                        // HTTP status, so an unparseable 500 reply prints 500 followed by null.
                        println("Adding bonus point failed, $context taskId=$taskId " +
                                "${parsed?.code ?: response.statusCode} ${parsed?.message}")
                    }
                }
            }
    }

    fun fetchPointBalance(context: Activity, successCallback: (Int) -> Unit) {
        // Unlike postAddPoint, a blank user id is not checked here, so the request is still sent
        // with it.
        val userId = Persistence.getUserAndBox(context).first
        Fuel.get(PATH_POINT_BALANCE, listOf("userid" to userId))
            .responseObject<BonusPointBalanceResponse>(Gson()) { _, response, result ->
                result.component1().let { parsed ->
                    if (parsed != null && parsed.code == 0) {
                        // Only the balance field reaches the caller, and the rest of the response
                        // is dropped.
                        successCallback(parsed.balance)
                    } else {
                        // A parsed reply with a non-zero code keeps its own code and message; only
                        // an unparsed reply falls back to the HTTP status with a null message.
                        handleErrorResponse(context, parsed?.code ?: response.statusCode, parsed?.message)
                    }
                }
            }
    }

    fun fetchPointSummary(context: Activity,
                          successCallback: (BonusPointSummaryResponse) -> Unit) {
        val userId = Persistence.getUserAndBox(context).first
        Fuel.get(PATH_POINT_SUMMARY, listOf("userid" to userId))
            .responseObject<BonusPointSummaryResponse>(Gson()) { _, response, result ->
                result.component1().let { parsed ->
                    if (parsed != null && parsed.code == 0) {
                        // The whole parsed response is handed over, so the caller reads whichever
                        // summary fields it needs.
                        successCallback(parsed)
                    } else {
                        handleErrorResponse(context, parsed?.code ?: response.statusCode, parsed?.message)
                    }
                }
            }
    }

    fun fetchPointDetails(context: Activity,
                          successCallback: (List<BonusPointDetail>) -> Unit) {
        val userId = Persistence.getUserAndBox(context).first
        Fuel.get(PATH_POINT_DETAILS, listOf("userid" to userId))
            .responseObject<BonusPointDetailsResponse>(Gson()) { _, response, result ->
                result.component1().let { parsed ->
                    if (parsed != null && parsed.code == 0) {
                        // The caller receives the details list exactly as parsed.
                        successCallback(parsed.details)
                    } else {
                        handleErrorResponse(context, parsed?.code ?: response.statusCode, parsed?.message)
                    }
                }
            }
    }

    fun fetchPointCouponList(context: Activity,
                             successCallback: (List<CouponGift>) -> Unit) {
        val userId = Persistence.getUserAndBox(context).first
        Fuel.get(PATH_POINT_COUPON, listOf("userid" to userId))
            .responseObject<BonusPointCouponResponse>(Gson()) { _, response, result ->
                result.component1().let { parsed ->
                    if (parsed != null && parsed.code == 0) {
                        // The caller receives the gifts list exactly as parsed.
                        successCallback(parsed.gifts)
                    } else {
                        handleErrorResponse(context, parsed?.code ?: response.statusCode, parsed?.message)
                    }
                }
            }
    }

    fun postPointExchangeCoupon(context: Activity, giftId: Int,
                                successCallback: () -> Unit) {
        val userId = Persistence.getUserAndBox(context).first
        // The gift id travels with the user id as a parameter pair, and success yields no data,
        // only the callback.
        Fuel.get(PATH_POINT_EXCHANGE_COUPON,
                listOf("userid" to userId, "giftid" to giftId))
            .responseObject<BaseResponse>(Gson()) { _, response, result ->
                result.component1().let { parsed ->
                    if (parsed != null && parsed.code == 0) {
                        successCallback()
                    } else {
                        handleErrorResponse(context, parsed?.code ?: response.statusCode, parsed?.message)
                    }
                }
            }
    }

    fun postPointExchangeSms(context: Activity, spec: Int,
                             successCallback: () -> Unit) {
        val userId = Persistence.getUserAndBox(context).first
        // The spec value is sent unchanged next to the user id.
        Fuel.post(PATH_POINT_EXCHANGE_SMS,
                listOf("userid" to userId, "spec" to spec))
            .responseObject<BaseResponse>(Gson()) { _, response, result ->
                result.component1().let { parsed ->
                    if (parsed != null && parsed.code == 0) {
                        successCallback()
                    } else {
                        handleErrorResponse(context, parsed?.code ?: response.statusCode, parsed?.message)
                    }
                }
            }
    }

    fun postPointExchangeCommodity(context: Activity,
                                   request: PointExchangeCommodityRequest,
                                   successCallback: () -> Unit) {
        // No user id is added here, so the JSON body carries only what the request object holds,
        // serialized whole by Gson.
        Fuel.post(PATH_POINT_EXCHANGE_COMMODITY)
            .jsonBody(Gson().toJson(request))
            .responseObject<BaseResponse>(Gson()) { _, response, result ->
                result.component1().let { parsed ->
                    if (parsed != null && parsed.code == 0) {
                        successCallback()
                    } else {
                        handleErrorResponse(context, parsed?.code ?: response.statusCode, parsed?.message)
                    }
                }
            }
    }

    /**
     * Public so other screens can reuse the same dialogs, and the code is shown only when no
     * message is given.
     */
    fun handleErrorResponse(context: Activity, code: Int, message: String?) {
        // When the Activity is already closing, no dialog is shown and the error is dropped
        // silently.
        if (context.isFinishing) {
            return
        }
        // A server message takes priority and is shown as is, even when a code is also present.
        if (message != null) {
            alertMessageDialog(context, message)
        } else {
            // Code -1 gets its own fixed text. Any other code is appended to a generic text, so a
            // 404 with no message shows that text ending in 404.
            val content = if (code == -1) {
                "无法连接到服务器"
            } else {
                "访问出错，请到微信公众号“服药精灵”反馈问题。错误代码：$code"
            }
            alertMessageDialog(context, content)
        }
    }
}
