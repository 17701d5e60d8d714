/*
 * Weather reply adding description text, a numeric code, and high and low values.
 */
package com.alrevo.medreminder.model

class WeatherResponse (code: Int, message: String?, val weather: String, val weatherCode: Int, val high: Int, val low: Int) : BaseResponse(code, message)
