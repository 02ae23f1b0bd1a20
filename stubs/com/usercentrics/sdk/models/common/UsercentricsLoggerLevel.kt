// Stand-in for the Usercentrics consent SDK's logger level.
package com.usercentrics.sdk.models.common

enum class UsercentricsLoggerLevel { NONE, ERROR, WARNING, DEBUG }
