/*
 * Test helpers that set up an activity carrying the plug-in's manifest meta-data, find the banner
 * on screen and answer it, plus a runnable example that plays the game's side from start to
 * finish, driven by system properties. startGame has to run before CoreUsercentrics.initialize,
 * because it sets the meta-data and UnityPlayer.currentActivity that initialize then reads.
 */
package com.zalvaza.privacy.usercentrics

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.os.Looper
import com.unity3d.player.UnityPlayer
import com.zalvaza.privacy.usercentrics.unityproxy.UnityProxyListener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

/** Puts the game's manifest meta-data on its application and makes its activity the engine's current one. */
fun startGame(settingsId: String?, ruleSetId: String?, loggerLevel: Int): Activity {
    // setup takes the activity through create, start and resume, so it can host dialogs.
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val key = "com.zalvaza.privacy.usercentrics."
    val metaData = Bundle()
    metaData.putString(key + "SETTINGS_ID", settingsId)
    metaData.putString(key + "RULE_SET_ID", ruleSetId)
    metaData.putInt(key + "LOGGER_LEVEL", loggerLevel)
    // Places the bundle on the package's ApplicationInfo through the shadow package manager, so
    // later lookups of application meta-data return these keys, null ids included.
    shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).applicationInfo!!.metaData = metaData
    UnityPlayer.currentActivity = activity
    return activity
}

/**
 * The latest dialog is still returned after it is dismissed, so takeIf turns a dismissed dialog
 * into null, which is what lets tests assert that no banner is showing.
 */
fun shownDialog(): AlertDialog? = (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)?.takeIf { it.isShowing }

/** Answers the banner that is up as the player would: accept, deny or back. */
fun answer(choice: String) {
    // Fails with a NullPointerException if no banner is up.
    val dialog = shownDialog()!!
    when (choice) {
        "accept" -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        "deny" -> dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        else -> dialog.cancel()
    }
    // Runs the tasks queued on the main looper so the banner's callback has reached the listener
    // before this returns.
    shadowOf(Looper.getMainLooper()).idle()
}

/** Plays the Unity game's part (README). */
@RunWith(RobolectricTestRunner::class)
class UnityGameExample {

    @Test
    fun play() {
        // Sends log output to stdout so the plug-in's logs appear next to the printed callbacks.
        ShadowLog.stream = System.out
        // Defaults are example-settings, no rule set and logger level 0.
        val activity = startGame(System.getProperty("settingsId", "example-settings"),
            System.getProperty("ruleSetId"), System.getProperty("loggerLevel", "0").toInt())
        val listener = object : UnityProxyListener {
            override fun ResponseReceived(response: String) = println("ResponseReceived: $response")
            override fun ResponseFailed(error: String) = println("ResponseFailed: $error")
        }
        val pause = System.getProperty("pause", "true").toBoolean()
        CoreUsercentrics.instance.initialize(activity)
        CoreUsercentrics.instance.showFirstLayerIfNeeded(listener, pause,
            System.getProperty("layout", "0").toInt(), System.getProperty("force", "false").toBoolean())
        playerAnswers()
        // The second layer is requested whatever happened with the first.
        CoreUsercentrics.instance.showSecondLayer(listener, pause)
        playerAnswers()
    }

    private fun playerAnswers() {
        // Returns without answering when no banner is showing, for example when no consent was
        // needed and force was off.
        val dialog = shownDialog() ?: return
        println("Dialog up: '${shadowOf(dialog).title}', game paused: ${UnityPlayer.paused}")
        answer(System.getProperty("choice", "accept"))
    }
}
