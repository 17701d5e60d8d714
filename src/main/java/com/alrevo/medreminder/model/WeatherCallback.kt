/*
 * Routes a weather reply. Code 0 passes the whole WeatherResponse to successCallback. Otherwise
 * the outcome is only printed, so the caller gets no error notice and no Activity is needed.
 */
package com.alrevo.medreminder.model

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

class WeatherCallback(
    private val successCallback: (weatherResponse: WeatherResponse) -> Unit,
) : (Request, Response, Result<WeatherResponse, FuelError>) -> Unit {
    override fun invoke(request: Request, response: Response, result: Result<WeatherResponse, FuelError>) {
        val (weatherResponse) = result
        if (weatherResponse?.code == 0) {
            successCallback(weatherResponse)
        } else {
            // The message is null whenever the request failed before a body was parsed.
            println("fetchWeather failed, ${weatherResponse?.code ?: response.statusCode} ${weatherResponse?.message}")
        }
    }
}
