/*
 * Gives Gson the runtime type of PayStateResponse through subclass capture.
 */
package com.alrevo.medreminder.model

import com.google.gson.reflect.TypeToken

class PayStateTypeToken : TypeToken<PayStateResponse>()
