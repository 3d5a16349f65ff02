/*
 * Holds leaderboard data decoded with kotlinx.serialization; every field has a default, so missing
 * JSON keys become empty lists, empty strings or null.
 */
package com.taptap.sdk.leaderboard.data.response.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Leaderboard(
    @SerialName("available_periods")
    val availablePeriods: List<Period> = listOf(),
    val id: String = "",
    val name: String = "",
    val period: Period? = null,
    val score: Score? = null
) {

    /**
     * Used both for the list of available periods and for the current period; either JSON key may
     * be absent and then decodes to null.
     */
    @Serializable
    data class Period(
        val display: String? = null,
        @SerialName("period_token")
        val periodToken: String? = null
    )
}
