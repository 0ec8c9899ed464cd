/*
 * Describes one lesson as an id, title, story text and ordered steps.
 */
package com.dramerel.curriculum

import kotlinx.serialization.Serializable

/**
 * The serialization plugin requires LessonStep to be serializable too.
 */
@Serializable
data class Lesson(
    val id: String,
    val title: String,
    val story: String,
    val steps: List<LessonStep>
)
