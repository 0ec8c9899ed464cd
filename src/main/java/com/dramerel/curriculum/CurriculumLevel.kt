package com.dramerel.curriculum

import kotlinx.serialization.Serializable

/** A level of the curriculum: an ordered set of lessons. */
@Serializable
data class CurriculumLevel(
    val id: String,
    val title: String,
    val subtitle: String,
    val lessons: List<Lesson>,
)
