/*
 * Robolectric tests that drive CoreUsercentrics against the stubbed Unity engine and consent SDK,
 * then check log lines, UnityPlayer.paused, the dialog on screen and the strings a recording
 * listener collects. Each test first calls start, which writes the manifest meta-data through
 * startGame and then initializes, and answer clicks or cancels the banner and runs the main looper
 * so the callbacks have arrived before the assertions.
 */
package com.zalvaza.privacy.usercentrics

import com.unity3d.player.UnityPlayer
import com.zalvaza.privacy.usercentrics.unityproxy.UnityProxyListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CoreUsercentricsTest {

    private val received = mutableListOf<String>()
    private val failed = mutableListOf<String>()
    /**
     * Records every callback in arrival order so that tests can assert on exactly what reached the
     * game.
     */
    private val listener = object : UnityProxyListener {
        override fun ResponseReceived(response: String) { received += response }
        override fun ResponseFailed(error: String) { failed += error }
    }
    /**
     * The instance is shared by all tests, but the stub SDK ties readiness to the current
     * application, which each Robolectric test replaces, so one test's initialize does not carry
     * over.
     */
    private val core = CoreUsercentrics.instance

    private fun start(settingsId: String? = "settings-1", ruleSetId: String? = null, loggerLevel: Int = 0) =
        core.initialize(startGame(settingsId, ruleSetId, loggerLevel))

    private fun logged(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    @Test
    fun initializeStartsTheSdkWithTheRuleSetIdOverTheSettingsIdAndTheLoggerLevel() {
        // The stub logs only at DEBUG, so this expectation also requires level 3 to reach the SDK
        // as DEBUG and the settings id to be left empty when a rule set id is given.
        start(ruleSetId = "rules-1", loggerLevel = 3)
        assertEquals(listOf("initialize settingsId: '' ruleSetId: 'rules-1'"), logged("Usercentrics"))
    }

    @Test
    fun aBlankRuleSetIdCountsAsAbsent() {
        // No SDK log is expected here only because logger level 0 is not DEBUG.
        start(ruleSetId = " ")
        assertTrue(logged(CoreUsercentrics.TAG).contains("Initializing Usercentrics SDK with settingsId: settings-1"))
        assertTrue(logged("Usercentrics").isEmpty())
    }

    @Test
    fun withoutAnIdTheSdkIsNotStartedAndBannersReportFailures() {
        // With an empty settings id the SDK is never initialized, so each call gets the stub's
        // isReady failure message.
        start(settingsId = "")
        core.showFirstLayerIfNeeded(listener, true, 0, true)
        core.showSecondLayer(listener, true)
        assertEquals(listOf("Usercentrics is not initialized", "Usercentrics is not initialized"), failed)
    }

    @Test
    fun firstLayerPausesTheGameAndReportsTheChoice() {
        start()
        core.showFirstLayerIfNeeded(listener, true, 0, false)
        assertTrue(UnityPlayer.paused)
        answer("accept")
        assertFalse(UnityPlayer.paused)
        // Fresh preferences make shouldCollectConsent true, and accepting sets both services to
        // true.
        assertEquals("""{"shouldCollectConsent":true,"consents":[{"templateId":"analytics","status":true},""" +
            """{"templateId":"advertising","status":true}],"userInteraction":"ACCEPT_ALL"}""", received.single())
    }

    @Test
    fun noConsentNeededAnswersTheCachedStatusUnlessForcedInTheAskedLayout() {
        start()
        core.showFirstLayerIfNeeded(listener, true, 0, false)
        answer("accept")
        // The earlier accept stored choices, so consent is no longer needed: no dialog, no pause,
        // only the cached status without userInteraction.
        core.showFirstLayerIfNeeded(listener, true, 3, false)
        assertFalse(UnityPlayer.paused)
        assertNull(shownDialog())
        val cached = JSONObject(received.last())
        assertFalse(cached.getBoolean("shouldCollectConsent"))
        assertFalse(cached.has("userInteraction"))

        // Forcing shows the banner anyway, and layout 3 must map to a centered popup.
        core.showFirstLayerIfNeeded(listener, true, 3, true)
        assertEquals("First layer: Popup(position=CENTER)", shadowOf(shownDialog()).title)
    }

    @Test
    fun backOnTheBannerResumesTheGameAndReportsAFailure() {
        start()
        core.showFirstLayerIfNeeded(listener, true, 0, false)
        // Back cancels the dialog, and the stub passes a null response to the callback.
        answer("back")
        assertFalse(UnityPlayer.paused)
        assertEquals(listOf("Usercentrics banner returned null response"), failed)
    }

    @Test
    fun secondLayerOpensEvenWhenNoConsentIsNeededAndReportsTheChoice() {
        start()
        core.showFirstLayerIfNeeded(listener, true, 0, false)
        answer("accept")
        // The second layer opens even though choices are stored, and denying sets both services to
        // false.
        core.showSecondLayer(listener, true)
        assertTrue(UnityPlayer.paused)
        assertEquals("Second layer", shadowOf(shownDialog()).title)
        answer("deny")
        // Here shouldCollectConsent is false because it is the value read before the banner, after
        // the first accept.
        assertEquals("""{"shouldCollectConsent":false,"consents":[{"templateId":"analytics","status":false},""" +
            """{"templateId":"advertising","status":false}],"userInteraction":"DENY_ALL"}""", received.last())
    }
}
