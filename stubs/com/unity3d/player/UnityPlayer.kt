// Stand-in for the Unity engine, which no machine here runs: it holds the game's current activity,
// which the host sets, and whether the game is paused.
package com.unity3d.player

import android.app.Activity

object UnityPlayer {
    lateinit var currentActivity: Activity

    var paused: Boolean = false
}
