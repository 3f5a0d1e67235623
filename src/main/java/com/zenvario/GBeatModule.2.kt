package com.zenvario

/**
 * File-private message paths; each value starts with a slash, none ends with one.
 */
private const val START_ACTIVITY_PATH = "/start-activity"
private const val LEAVE_FACILITY_PATH = "/leave-facility"
private const val WEAR_CAPABILITY = "wear"
