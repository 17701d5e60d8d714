/* Stand-in for the QQ SDK (com.tencent.tauth), which no registry serves: see Tencent. */
package com.tencent.tauth

interface IUiListener {
    fun onComplete(response: Any?)
    fun onError(e: UiError?)
    fun onCancel()
}
