/*
 * Lets Fuel parse a user info reply into UserInfoResponse with the supplied Gson;
 * UserInfoTypeToken gives the target type.
 */
package com.alrevo.medreminder.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

import java.io.Reader

class UserInfoDeserializer(private val gson: Gson) : ResponseDeserializable<UserInfoResponse> {
    override fun deserialize(reader: Reader): UserInfoResponse {
        return gson.fromJson(reader, UserInfoTypeToken().type)
    }
}
