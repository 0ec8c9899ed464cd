/*
 * JSON body posted to the analyze endpoint.
 */
package com.dramerel.review

import kotlinx.serialization.Serializable

@Serializable internal data class AnalyzeRequest(
    val size: Int, val komi: Double, val visits: Int, val moves: List<String>,
)
