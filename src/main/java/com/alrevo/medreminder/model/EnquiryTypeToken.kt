/*
 * Captures EnquiryResponse as a runtime Type that EnquiryDeserializer hands to Gson.
 */
package com.alrevo.medreminder.model

import com.google.gson.reflect.TypeToken

class EnquiryTypeToken : TypeToken<EnquiryResponse>()
