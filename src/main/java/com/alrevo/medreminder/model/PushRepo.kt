/*
 * Sends push-related requests to a server with Fuel and parses each JSON reply into a response
 * object with Gson. Every public method first reads the user id from Persistence.getUserAndBox,
 * then builds either a JSON body or form/query parameters and fires an asynchronous request. Each
 * response callback treats a missing body or a nonzero code as failure and passes it to
 * handleErrorResponse, which only prints. On success, three methods print a log line and
 * fetchSystemMessages hands the list to the caller's callback.
 */
package com.alrevo.medreminder.model

import android.app.Activity
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.response
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.Reader

object PushRepo {

    private const val PATH_ADD_PUSH_PHONE = "/medreminder/push/add-push-phone"
    private const val PATH_REMOVE_TOKEN = "/medreminder/push/removetoken"

    private const val PATH_SYSTEM_MESSAGE = "/medreminder/push/sysmsg"
    private const val PATH_SET_SYSTEM_MESSAGE_READ = "/medreminder/push/set-sysmsg-read"

    fun postAddPushPhone(
            context: Activity,
            request: UserPhoneRequest){
        // Overwrites whatever userId the caller set with the stored one before serialising, so the
        // caller's object is changed too; the !! throws if no user id is stored.
        request.userId = Persistence.getUserAndBox(context).first!!
        val userPhoneJson = Gson().toJson(request)
        val gson = Gson()

        Fuel.post(PATH_ADD_PUSH_PHONE)
                .header("Content-Type", "application/json")
                .body(userPhoneJson)
                .response(object : ResponseDeserializable<BaseResponse> {
                    // Each request builds its own anonymous deserializer so the parsed type
                    // matches that endpoint's response class.
                    override fun deserialize(reader: Reader): BaseResponse? {
                        val type = object : TypeToken<BaseResponse>(){}.type
                        return gson.fromJson(reader, type)
                    }
                }) {
                    _, res, results ->
                    val (data, _) = results
                    // Failure covers both an unparsed body and a server-reported error, e.g. a
                    // body with code 3 reports code 3, while no body falls back to the HTTP status
                    // such as 404.
                    if ((data == null) || (data.code != 0)) {
                        // A status of -1 reaches handleErrorResponse as the code that selects its
                        // connection-failure text.
                        val code = data?.code ?: res.statusCode
                        val message = data?.message
                        handleErrorResponse(context, "postAddPushPhone", code, message)
                    } else {
                        // The request is printed after userId was replaced, so the log shows the
                        // stored id.
                        println("Push phone is added: $request")
                    }
                }
    }

    fun postRemoveDeviceToken(
            context: Activity,
            type: String,
            deviceToken: String){
        val userId = Persistence.getUserAndBox(context).first!!

        // The blank check runs after the user id lookup, so a missing user still throws even when
        // nothing would be sent.
        if(type.isBlank() || deviceToken.isBlank()){
            return
        }

        // On a POST, Fuel sends these pairs as form-encoded body parameters.
        val paramList = listOf("userid" to userId, "type" to type, "token" to deviceToken)
        val gson = Gson()

        Fuel.post(PATH_REMOVE_TOKEN, paramList)
                .response(object : ResponseDeserializable<BaseResponse> {
                    override fun deserialize(reader: Reader): BaseResponse? {
                        val type = object : TypeToken<BaseResponse>(){}.type
                        return gson.fromJson(reader, type)
                    }
                }) {
                    _, res, results ->
                    val (data, _) = results
                    if ((data == null) || (data.code != 0)) {
                        val code = data?.code ?: res.statusCode
                        val message = data?.message
                        handleErrorResponse(context, "postRemoveDeviceToken", code, message)
                    } else {
                        println("Device token is removed: $paramList")
                    }
                }
    }

    fun fetchSystemMessages(context: Activity, successCallback: (List<SystemMessage>) -> Unit){
        val userId = Persistence.getUserAndBox(context).first!!

        val paramList = listOf("userid" to userId)
        val gson = Gson()

        // On a GET, the same kind of pair list is appended to the URL as a query string.
        Fuel.get(PATH_SYSTEM_MESSAGE, paramList)
                .response(object : ResponseDeserializable<SystemMessageResponse> {
                    override fun deserialize(reader: Reader): SystemMessageResponse? {
                        val type = object : TypeToken<SystemMessageResponse>(){}.type
                        return gson.fromJson(reader, type)
                    }
                }) {
                    _, res, results ->
                    val (data, _) = results
                    if ((data == null) || (data.code != 0)) {
                        val code = data?.code ?: res.statusCode
                        val message = data?.message
                        handleErrorResponse(context, "fetchSystemMessages", code, message)
                    } else {
                        // data is non-null here because the failure branch caught null, so its
                        // list is passed straight to the caller.
                        successCallback(data.data)
                    }
                }
    }

    fun postReadSystemMessages(context: Activity, messageIds: List<String>){
        val userId = Persistence.getUserAndBox(context).first!!

        // joinToString uses its default ", " separator, so ids ["a","b"] are sent as "a, b" with a
        // space, and an empty list sends an empty msgid.
        val paramList = listOf("userid" to userId, "msgid" to messageIds.joinToString())
        val gson = Gson()

        Fuel.post(PATH_SET_SYSTEM_MESSAGE_READ, paramList)
                .response(object : ResponseDeserializable<BaseResponse> {
                    override fun deserialize(reader: Reader): BaseResponse? {
                        val type = object : TypeToken<BaseResponse>(){}.type
                        return gson.fromJson(reader, type)
                    }
                }) {
                    _, res, results ->
                    val (data, _) = results
                    if ((data == null) || (data.code != 0)) {
                        val code = data?.code ?: res.statusCode
                        val message = data?.message
                        handleErrorResponse(context, "postReadSystemMessages", code, message)
                    } else {
                        println("System messages are read: $messageIds")
                    }
                }
    }

    /**
     * A server message takes precedence; the code is only used to build text when message is null,
     * e.g. code -1 gives the connection-failure text and code 500 gives the feedback text ending
     * in 500. The activity is printed through its toString as a prefix.
     */
    internal fun handleErrorResponse(context: Activity, functionName: String, code: Int, message: String?){
        if(message != null){
            println("$context :: $functionName error, message : $message")
        }
        else{
            val errorMessage = if(code == -1){
                "无法连接到服务器"
            } else {
                "访问出错，请到微信公众号“示例助手”反馈问题。错误代码：$code"
            }
            println("$context :: $functionName error, message : $errorMessage")
        }
    }
}
