package com.zalvaza.privacy.usercentrics.unityproxy

/**
 * Implemented by the game's C# code with an AndroidJavaProxy, which matches these exact names.
 */
@Suppress("FunctionName")
interface UnityProxyListener {
    fun ResponseReceived(response: String)
    fun ResponseFailed(error: String)
}
