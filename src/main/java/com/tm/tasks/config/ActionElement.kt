/*
 * Holds notification texts, tone flag, optional tap action and a type string for a task action.
 */
package com.tm.tasks.config

data class ActionElement(
    val notificationTickerTxt: String,
    val notificationTitle: String,
    val notificationSummary: String,
    val notificationContent: String,
    private val url: String,
    val isNotificationToneEnabled: Boolean,
    val notificationAction: NotificationAction?,
    val type: String)
