/*
 * Connects a Unity game to the Usercentrics consent SDK on Android. initialize reads the SDK
 * configuration from the app manifest metadata and starts the SDK. The two show methods wait for
 * Usercentrics.isReady, then build a banner on the current Unity activity's UI thread and can
 * pause Unity while it is shown. They report the result to the optional UnityProxyListener, either
 * as ConsentResponse JSON or as a failure message. initialize must therefore run before either
 * show method.
 */
package com.zalvaza.privacy.usercentrics

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import com.zalvaza.UnityApi
import com.zalvaza.privacy.usercentrics.serialization.ConsentResponse
import com.zalvaza.privacy.usercentrics.unityproxy.UnityProxyListener
import com.usercentrics.sdk.BannerSettings
import com.usercentrics.sdk.FirstLayerStyleSettings
import com.usercentrics.sdk.GeneralStyleSettings
import com.usercentrics.sdk.PopupPosition
import com.usercentrics.sdk.Usercentrics
import com.usercentrics.sdk.UsercentricsBanner
import com.usercentrics.sdk.UsercentricsLayout
import com.usercentrics.sdk.UsercentricsOptions
import com.usercentrics.sdk.models.common.UsercentricsLoggerLevel

object CoreUsercentrics {

    // For Unity
    @Suppress("unused")
    @JvmStatic
    val instance: CoreUsercentrics = this

    /**
     * Manifest meta-data keys read once in initialize.
     */
    private const val SettingsIdMetadataKey: String = "com.zalvaza.privacy.usercentrics.SETTINGS_ID"
    private const val RuleSetIdMetadataKey: String = "com.zalvaza.privacy.usercentrics.RULE_SET_ID"
    private const val LoggerLevelMetadataKey: String = "com.zalvaza.privacy.usercentrics.LOGGER_LEVEL"
    const val TAG = "CoreUsercentrics"

    /**
     * Maps the manifest integer to an SDK log level: 3 gives DEBUG, while 0 or any value outside
     * 1..3 gives NONE. Bundle.getInt returns 0 for an absent key, so a missing key also gives
     * NONE.
     */
    private fun resolveLoggerLevel(value: Int) : UsercentricsLoggerLevel {
        return when (value) {
            1 -> UsercentricsLoggerLevel.ERROR
            2 -> UsercentricsLoggerLevel.WARNING
            3 -> UsercentricsLoggerLevel.DEBUG
            else -> UsercentricsLoggerLevel.NONE
        }
    }

    /**
     * getApplicationInfo throws NameNotFoundException if the package name cannot be resolved, and
     * the exception is passed on to the caller.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun initialize(context: Context) {
        Log.i(TAG, "initialize")

        var options = UsercentricsOptions()

        // API 33 and above require the ApplicationInfoFlags overload; older releases only have the
        // int-flag overload, which is deprecated on newer ones.
        val metaData =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getApplicationInfo(context.packageName,
                    PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong())).metaData
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getApplicationInfo(context.packageName,
                    PackageManager.GET_META_DATA).metaData
            }

        options.loggerLevel = resolveLoggerLevel(metaData.getInt(LoggerLevelMetadataKey))

        val ruleSetId: String? = metaData.getString(RuleSetIdMetadataKey)
        val settingsId: String? = metaData.getString(SettingsIdMetadataKey)
        // ruleSetId wins when both ids are present, so settingsId is then ignored. If both are
        // null or blank, Usercentrics.initialize is never called and only an error is logged.
        if (!ruleSetId.isNullOrBlank()) {
            Log.i(TAG, "Initializing Usercentrics SDK with ruleSetId: $ruleSetId")
            options.ruleSetId = ruleSetId
            Usercentrics.initialize(context, options)
        } else if (!settingsId.isNullOrBlank()) {
            Log.i(TAG, "Initializing Usercentrics SDK with settingsId: $settingsId")
            options.settingsId = settingsId
            Usercentrics.initialize(context, options)
        } else {
            Log.e(TAG, "Can't initialize Usercentrics SDK: no ruleSetId or settingsId specified in application manifest")
        }
    }

    /**
     * popupLayout selects the first-layer layout: 0 gives the default UI and 1 to 4 give specific
     * layouts. shouldForceDisplay shows the banner even when the SDK reports that no consent is
     * needed.
     */
    fun showFirstLayerIfNeeded(
        unityProxyListener: UnityProxyListener?,
        shouldPauseUnity: Boolean,
        popupLayout: Int,
        shouldForceDisplay: Boolean) {

        Log.i(TAG, "showFirstLayerIfNeeded shouldPauseUnity: $shouldPauseUnity shouldForceDisplay: $shouldForceDisplay")
        Usercentrics.isReady({ status ->
            Log.i(TAG, "Usercentrics.isReady status.shouldCollectConsent: ${status.shouldCollectConsent}")
            // This early return neither pauses Unity nor creates a banner; the listener receives
            // the current status straight away.
            if (!status.shouldCollectConsent && !shouldForceDisplay) {
                Log.i(TAG, "Usercentrics.isReady No popup needed, returning cached status")
                unityProxyListener?.ResponseReceived(ConsentResponse(status).jsonString())
                return@isReady
            }

            val activity = UnityApi.getCurrentActivity()
            // The banner is built and shown inside runOnUiThread, so view creation happens on the
            // activity's UI thread whatever thread isReady calls back on.
            activity.runOnUiThread {
                UnityApi.pause(shouldPauseUnity)

                // Both branches disable the powered-by label; only non-zero values add a
                // FirstLayerStyleSettings layout.
                val bannerSettings =
                    if (popupLayout == 0) {
                        // Default UI
                        BannerSettings(GeneralStyleSettings(
                            disablePoweredByUsercentrics = true))
                    } else {
                        BannerSettings(
                            GeneralStyleSettings(
                                disablePoweredByUsercentrics = true
                            ),
                            FirstLayerStyleSettings(
                                layout = when (popupLayout) {
                                    // Worked examples: popupLayout 3 gives a centred popup, and 7
                                    // falls through to Sheet.
                                    1 -> UsercentricsLayout.Sheet
                                    2 -> UsercentricsLayout.Popup(PopupPosition.BOTTOM)
                                    3 -> UsercentricsLayout.Popup(PopupPosition.CENTER)
                                    4 -> UsercentricsLayout.Full
                                    // default to sheet for unrecognized values
                                    else -> UsercentricsLayout.Sheet
                                }
                            )
                        )
                    }

                val banner = UsercentricsBanner(UnityApi.getCurrentActivity(), bannerSettings)

                banner.showFirstLayer { secondStatus ->
                    Log.i(TAG, "UsercentricsBanner.showFirstLayer returned with response")
                    // Unity is resumed unconditionally, even when shouldPauseUnity was false.
                    UnityApi.pause(false)
                    if (secondStatus != null) {
                        // The pre-banner shouldCollectConsent is passed along with the new status,
                        // so the response records whether consent was required before the user
                        // acted.
                        unityProxyListener?.ResponseReceived(
                            ConsentResponse(secondStatus, status.shouldCollectConsent).jsonString())
                    } else {
                        // A null banner result is reported as a failure rather than as a consent
                        // response.
                        unityProxyListener?.ResponseFailed(
                            "Usercentrics banner returned null response")
                    }
                }
            }
        }, { error ->
            Log.e(TAG, "Usercentrics.isReady error: ${error.message}")
            // When the SDK is not ready, no banner is shown and Unity is not paused, so only the
            // failure reaches the listener.
            unityProxyListener?.ResponseFailed(error.message ?: "Usercentrics returned no error message")
        })
    }

    /**
     * Unlike the first layer, the second layer is shown whatever shouldCollectConsent says, and no
     * layout can be chosen.
     */
    fun showSecondLayer(unityProxyListener: UnityProxyListener?,
                        shouldPauseUnity: Boolean) {
        Log.i(TAG, "showSecondLayer")
        Usercentrics.isReady({ status ->
            Log.i(TAG, "Usercentrics.isReady status.shouldCollectConsent: ${status.shouldCollectConsent}")
            val activity = UnityApi.getCurrentActivity()
            activity.runOnUiThread {
                UnityApi.pause(shouldPauseUnity)
                // No BannerSettings are passed here, so the banner uses the SDK's default styling,
                // including its powered-by label.
                val banner = UsercentricsBanner(UnityApi.getCurrentActivity())
                banner.showSecondLayer { secondStatus ->
                    Log.i(TAG, "UsercentricsBanner.showSecondLayer returned with response")
                    UnityApi.pause(false)

                    // Same result handling as the first layer: the status is sent with the earlier
                    // shouldCollectConsent, and a null result becomes a failure.
                    if (secondStatus != null) {
                        unityProxyListener?.ResponseReceived(
                            ConsentResponse(secondStatus, status.shouldCollectConsent).jsonString()
                        )
                    } else {
                        unityProxyListener?.ResponseFailed(
                            "Usercentrics banner returned null response")
                    }
                }
            }
        }, { error ->
            Log.e(TAG, "Usercentrics.isReady error: ${error.message}")
            unityProxyListener?.ResponseFailed(error.message ?: "Usercentrics returned no error message")
        })
    }
}
