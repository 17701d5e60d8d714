/* Stand-in for the EspTouch library under com.alrevo.smartconfig, which no registry serves: see EsptouchTask. */
package com.alrevo.smartconfig.task

fun interface IEsptouchListener {
    fun onEsptouchResultAdded(result: EsptouchResult)
}
