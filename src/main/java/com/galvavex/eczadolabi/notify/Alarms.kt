/*
 * Shared channel id, the three broadcast actions and the extra keys that Notifier, AlarmReceiver
 * and ActionReceiver pass to each other.
 */
package com.galvavex.eczadolabi.notify

const val CHANNEL_ID = "ecza_doz"
const val ACTION_TAKEN = "com.galvavex.eczadolabi.TAKEN"
const val ACTION_SNOOZE = "com.galvavex.eczadolabi.SNOOZE"
const val ACTION_ALARM = "com.galvavex.eczadolabi.ALARM"
const val EX_NOTIF = "notif"; const val EX_MED = "medId"; const val EX_PERSON = "person"
const val EX_NAME = "name"; const val EX_LINE = "line"; const val EX_STEP = "step"
const val EX_HOUR = "hour"; const val EX_MIN = "min"; const val EX_WHO = "who"
