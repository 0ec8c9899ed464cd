package com.dramerel.privacy

/** One titled section of the privacy policy. */
data class PrivacyPolicySection(val title: String, val body: String)
