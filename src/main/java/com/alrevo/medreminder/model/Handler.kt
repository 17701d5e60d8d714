package com.alrevo.medreminder.model

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

/**
 * The shape of Fuel's response handler, which the *Callback classes implement.
 */
typealias Handler<T> = (Request, Response, Result<T, FuelError>) -> Unit
