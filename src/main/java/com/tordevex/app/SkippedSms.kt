/*
 * Immutable record of an SMS's id, sender, body, reason text and timestamp.
 */
package com.tordevex.app

data class SkippedSms(
    val id: String,
    val sender: String,
    val body: String,
    val reason: String,
    val dateMillis: Long
)
