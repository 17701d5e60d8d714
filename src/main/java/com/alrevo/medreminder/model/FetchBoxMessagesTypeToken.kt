package com.alrevo.medreminder.model

import com.google.gson.reflect.TypeToken

/**
 * Supplies the reflected BoxMessageResponse type that the box message deserializer passes to Gson.
 */
class FetchBoxMessagesTypeToken: TypeToken<BoxMessageResponse>() { }
