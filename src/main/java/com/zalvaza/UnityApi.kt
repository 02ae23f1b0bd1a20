package com.zalvaza

import android.app.Activity
import com.unity3d.player.UnityPlayer

/** The plug-in's bridge to the Unity engine. */
object UnityApi {

    @JvmStatic
    fun getCurrentActivity(): Activity = UnityPlayer.currentActivity

    /** Pauses the game with true and resumes it with false. */
    @JvmStatic
    fun pause(pause: Boolean) {
        UnityPlayer.paused = pause
    }
}
