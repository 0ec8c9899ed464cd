/*
 * A serializable board coordinate, with x the column and y the row counted from the top.
 */
package com.dramerel.boardkernel

import kotlinx.serialization.Serializable

@Serializable
data class GoPoint(val x: Int, val y: Int)
