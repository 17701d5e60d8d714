/*
 * A named Gson type token for reading a reply as BaseResponse.
 */
package com.alrevo.medreminder.model

import com.google.gson.reflect.TypeToken

class DeleteRecordTypeToken : TypeToken<BaseResponse>()
