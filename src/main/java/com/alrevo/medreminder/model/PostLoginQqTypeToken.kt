/*
 * Subclassing TypeToken keeps LoginResponse as a runtime type that Gson can read.
 */
package com.alrevo.medreminder.model

import com.google.gson.reflect.TypeToken

class PostLoginQqTypeToken : TypeToken<LoginResponse>()
