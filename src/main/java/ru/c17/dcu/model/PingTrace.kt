/*
 * Records one ping by its rayId with send and receive timestamps.
 */
package ru.c17.dcu.model

data class PingTrace(
    val rayId: String,
    val sentAt: Long,
    val receivedAt: Long
)
