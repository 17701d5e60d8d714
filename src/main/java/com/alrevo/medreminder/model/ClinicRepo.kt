/*
 * Wraps three clinic HTTP calls that share one shape. Each reads the stored user id, sends it with
 * Fuel, parses the JSON body with Gson and branches on the parsed code. Code 0 passes the result
 * to the caller's callback. Anything else, including an unparsed body, goes to
 * handleErrorResponse, which only prints, so the callback never runs on failure. Only the clinic
 * brief call also writes to Persistence.
 */
package com.alrevo.medreminder.model

import android.app.Activity
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.response
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.Reader

object ClinicRepo {

    private const val PATH_CLINIC_BRIEF = "/medreminder/clinic/clinic-brief"
    private const val PATH_BIND_DOCTOR = "/medreminder/clinic/bind-doctor"
    private const val PATH_GREETING = "/medreminder/clinic/greeting"

    fun fetchClinicBrief(context: Activity, successCallback: (clinicBrief: ClinicProjectBrief?) -> Unit) {
        val userId = Persistence.getUserAndBox(context).first

        val params = listOf("userid" to userId)
        val request = Fuel.get(PATH_CLINIC_BRIEF, params)
        val gson = Gson()
        request
            .response(object : ResponseDeserializable<ClinicBriefResponse> {
                // A null result, from an empty body or a failed parse, leaves bkResponse null
                // below, so the else branch reports the HTTP status instead.
                override fun deserialize(reader: Reader): ClinicBriefResponse? {
                    val type =
                        object :
                            TypeToken<ClinicBriefResponse>() {}.type
                    return gson.fromJson<ClinicBriefResponse>(reader, type)
                }
            }) { _, response, result ->
                val (bkResponse, _) = result
                if (bkResponse?.code == 0) {
                    val clinicProjectBrief = bkResponse.clinicProject
                    // Keeps the stored project in step with the server: a present brief saves its
                    // id and group, and a null one removes any stored project. The callback then
                    // still receives the possibly null brief.
                    clinicProjectBrief?.let { Persistence.saveClinicProject(context, clinicProjectBrief.clinicProjectId, clinicProjectBrief.clinicProjectGroup) }
                        ?: Persistence.removeClinicProject(context)
                    successCallback(clinicProjectBrief)
                } else {
                    // Falls back to the HTTP status when there is no parsed code; e.g. a 500 with
                    // a non-JSON body reports code 500 with a null message.
                    handleErrorResponse(context, "fetchClinicBrief", bkResponse?.code ?: response.statusCode, bkResponse?.message)
                }
            }
    }

    fun postBindDoctor(context: Activity, doctorId: String?, downloadUrl: String?, successCallback: () -> Unit) {
        val userId = Persistence.getUserAndBox(context).first

        val params = listOf("userid" to userId, "doctorid" to doctorId, "downurl" to downloadUrl)
        val request = Fuel.post(PATH_BIND_DOCTOR, params)
        val gson = Gson()
        request
            .response(object : ResponseDeserializable<BaseResponse> {
                override fun deserialize(reader: Reader): BaseResponse? {
                    val type =
                        object :
                            TypeToken<BaseResponse>() {}.type
                    return gson.fromJson<BaseResponse>(reader, type)
                }
            }) { _, response, result ->
                val (bkResponse, _) = result
                // Success carries no data here; only the code is checked.
                if (bkResponse?.code == 0) {
                    successCallback()
                } else {
                    handleErrorResponse(context, "postBindDoctor", bkResponse?.code ?: response.statusCode, bkResponse?.message)
                }
            }
    }

    fun fetchGreeting(context: Activity, successCallback: (greetingResponse: ClinicGreetingResponse) -> Unit) {
        val userId = Persistence.getUserAndBox(context).first

        // Sends the same stored user id, but under the key patientid rather than userid.
        val params = listOf("patientid" to userId)
        val request = Fuel.get(PATH_GREETING, params)
        val gson = Gson()
        request
            .response(object : ResponseDeserializable<ClinicGreetingResponse> {
                override fun deserialize(reader: Reader): ClinicGreetingResponse? {
                    val type =
                        object :
                            TypeToken<ClinicGreetingResponse>() {}.type
                    return gson.fromJson<ClinicGreetingResponse>(reader, type)
                }
            }) { _, response, result ->
                val (bkResponse, _) = result
                if (bkResponse?.code == 0) {
                    successCallback(bkResponse)
                } else {
                    handleErrorResponse(context, "fetchGreeting", bkResponse?.code ?: response.statusCode, bkResponse?.message)
                }
            }
    }

    /**
     * Builds one log line from the activity, the call name and either the server message or a
     * fallback chosen by code, then prints it. Nothing is shown to the user and nothing is
     * retried.
     */
    internal fun handleErrorResponse(context: Activity, functionName: String, code: Int, message: String?) {
        val errorMsg = if (message != null) {
            "$context :: $functionName error, message : $message"
        } else {
            // A code of -1 gets the cannot-reach-server text; every other code gets a generic
            // feedback text ending with that code.
            if (code == -1) {
                "$context :: $functionName error, message : 无法连接到服务器"
            } else {
                "$context :: $functionName error, message : 访问出错，请到微信公众号“服药精灵”反馈问题。错误代码：$code"
            }
        }
        println(errorMsg)
    }
}
