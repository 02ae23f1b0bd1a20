/*
 * Turns either the SDK's cached ready status or a banner's answer into the JSON string handed to
 * the game, with both public constructors feeding the private one.
 */
package com.zalvaza.privacy.usercentrics.serialization

import com.usercentrics.sdk.ReadyStatus
import com.usercentrics.sdk.ServiceConsent
import com.usercentrics.sdk.UserInteraction
import com.usercentrics.sdk.UserResponse
import org.json.JSONArray
import org.json.JSONObject

/**
 * What the game receives: the SDK's cached status, or a banner's answer with the
 * shouldCollectConsent seen before the banner.
 */
class ConsentResponse private constructor(
    private val shouldCollectConsent: Boolean,
    private val consents: List<ServiceConsent>,
    private val userInteraction: UserInteraction?) {

    constructor(status: ReadyStatus) : this(status.shouldCollectConsent, status.consents, null)

    constructor(response: UserResponse, shouldCollectConsent: Boolean) :
        this(shouldCollectConsent, response.consents, response.userInteraction)

    /**
     * putOpt leaves out the key when userInteraction is null, so a response built from ReadyStatus
     * gives only shouldCollectConsent and consents, e.g.
     * {"shouldCollectConsent":false,"consents":[{"templateId":"analytics","status":true}]}.
     */
    fun jsonString(): String = JSONObject()
        .put("shouldCollectConsent", shouldCollectConsent)
        .put("consents", JSONArray(consents.map { JSONObject().put("templateId", it.templateId).put("status", it.status) }))
        .putOpt("userInteraction", userInteraction?.name)
        .toString()
}
