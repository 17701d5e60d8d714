/*
 * Sends one event report to the server and logs how it went. postAddEvent turns the EventRequest
 * into JSON with Gson, posts it through Fuel, and reads the reply as a BaseResponse. Any reply
 * other than code 0 goes to handleErrorResponse, which only prints.
 */
package com.alrevo.medreminder.model

import android.app.Activity
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.github.kittinunf.fuel.core.response
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.Reader

object EventRepo {
    private const val PATH_ADD_EVENT = "/event/addevent"

    fun postAddEvent(context: Activity, eventRequest: EventRequest) {
        Fuel.post(PATH_ADD_EVENT).jsonBody(Gson().toJson(eventRequest))
                .response(object : ResponseDeserializable<BaseResponse> {
                    // The deserializer keeps its own Gson instance for reading the reply body.
                    private val gson = Gson()

                    override fun deserialize(reader: Reader): BaseResponse =
                            gson.fromJson<BaseResponse>(reader, object : TypeToken<BaseResponse>() {}.type)
                }) { _, response, result ->
                    val (baseResponse, _) = result
                    // Success needs a parsed body with code 0. A body with code 3, or one that
                    // cannot be parsed, takes the error branch, which falls back to the HTTP
                    // status code when there is no body.
                    if (baseResponse != null && baseResponse.code == 0) {
                        println("event is sent: $eventRequest")

                    } else
                        handleErrorResponse(context, "postAddEvent",
                                baseResponse?.code ?: response.statusCode,
                                baseResponse?.message)
                }

    }

    /**
     * This method only logs. A server message is printed as it is; otherwise fixed text is chosen
     * from code.
     */
    internal fun handleErrorResponse(context: Activity, functionName: String, code: Int, message: String?) {
        if (message != null) {
            println("$context :: $functionName error, message : $message")
        } else {
            // -1 means the server could not be reached at all
            val errorMessage = if (code == -1) {
                "无法连接到服务器"
            } else {
                "访问出错，请到微信公众号“服药精灵”反馈问题。错误代码：$code"
            }
            println("$context :: $functionName error, message : $errorMessage")
        }
    }
}
