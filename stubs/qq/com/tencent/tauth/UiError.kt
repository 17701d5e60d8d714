/* Stand-in for the QQ SDK (com.tencent.tauth), which no registry serves: a sign-in error. */
package com.tencent.tauth

class UiError(@JvmField val errorCode: Int, @JvmField val errorMessage: String, @JvmField val errorDetail: String)
