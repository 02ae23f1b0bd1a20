// Stand-in for the Usercentrics consent SDK, whose settings come from servers that no machine here
// reaches: two services stand for them, a banner is an AlertDialog, choices go to SharedPreferences.
package com.usercentrics.sdk

import android.app.ActivityThread
import android.app.AlertDialog
import android.content.Context
import android.util.Log
import com.usercentrics.sdk.models.common.UsercentricsLoggerLevel

class UsercentricsOptions(
    var settingsId: String = "",
    var ruleSetId: String = "",
    var loggerLevel: UsercentricsLoggerLevel = UsercentricsLoggerLevel.NONE)

class ServiceConsent(val templateId: String, val status: Boolean)

class ReadyStatus(val shouldCollectConsent: Boolean, val consents: List<ServiceConsent>)

enum class UserInteraction { ACCEPT_ALL, DENY_ALL }

class UserResponse(val userInteraction: UserInteraction, val consents: List<ServiceConsent>)

enum class PopupPosition { BOTTOM, CENTER }

sealed class UsercentricsLayout {
    data object Sheet : UsercentricsLayout()
    data object Full : UsercentricsLayout()
    data class Popup(val position: PopupPosition) : UsercentricsLayout()
}

/**
 * This stub ignores disablePoweredByUsercentrics, unlike the SDK, which uses it to hide its
 * powered-by mark on the banner.
 */
class GeneralStyleSettings(disablePoweredByUsercentrics: Boolean)

class FirstLayerStyleSettings(val layout: UsercentricsLayout)

class BannerSettings(generalStyleSettings: GeneralStyleSettings, val firstLayerStyleSettings: FirstLayerStyleSettings? = null)

object Usercentrics {
    internal val templateIds = listOf("analytics", "advertising")

    // The application that initialized the SDK: a new process, or Robolectric test, starts without.
    private var initializedBy: Context? = null

    fun initialize(context: Context, options: UsercentricsOptions) {
        if (options.loggerLevel == UsercentricsLoggerLevel.DEBUG) {
            Log.d("Usercentrics", "initialize settingsId: '${options.settingsId}' ruleSetId: '${options.ruleSetId}'")
        }
        initializedBy = context.applicationContext
    }

    fun isReady(onSuccess: (ReadyStatus) -> Unit, onFailure: (Exception) -> Unit) {
        val application = ActivityThread.currentApplication()
        if (initializedBy !== application) {
            onFailure(IllegalStateException("Usercentrics is not initialized"))
        } else {
            // Here shouldCollectConsent is true exactly while no choice is stored, whereas the SDK
            // decides it from the settings it downloads.
            onSuccess(ReadyStatus(choices(application).all.isEmpty(), consents(application)))
        }
    }

    internal fun choices(context: Context) = context.getSharedPreferences("usercentrics", Context.MODE_PRIVATE)

    internal fun consents(context: Context) = templateIds.map { ServiceConsent(it, choices(context).getBoolean(it, false)) }
}

class UsercentricsBanner(private val context: Context, private val settings: BannerSettings? = null) {

    /**
     * The layout only appears in the dialog title in this stub, unlike the SDK, which draws the
     * first layer in that layout.
     */
    fun showFirstLayer(callback: (UserResponse?) -> Unit) =
        show("First layer: ${settings?.firstLayerStyleSettings?.layout ?: "default"}", callback)

    fun showSecondLayer(callback: (UserResponse?) -> Unit) = show("Second layer", callback)

    private fun show(title: String, callback: (UserResponse?) -> Unit) {
        fun answer(interaction: UserInteraction) {
            val editor = Usercentrics.choices(context).edit()
            Usercentrics.templateIds.forEach { editor.putBoolean(it, interaction == UserInteraction.ACCEPT_ALL) }
            editor.commit()
            callback(UserResponse(interaction, Usercentrics.consents(context)))
        }
        AlertDialog.Builder(context)
            .setTitle(title)
            .setPositiveButton("Accept all") { _, _ -> answer(UserInteraction.ACCEPT_ALL) }
            .setNegativeButton("Deny all") { _, _ -> answer(UserInteraction.DENY_ALL) }
            .setOnCancelListener { callback(null) }
            .show()
    }
}
