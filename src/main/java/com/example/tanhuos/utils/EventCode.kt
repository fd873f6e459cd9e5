/*
 * Holds distinct int codes for EventMessage; ClockBallView posts HIDE_CLOCK when the floating
 * clock is tapped away.
 */
package com.example.tanhuos.utils

object EventCode {
    const val HIDE_CLOCK = 1
    const val CHANNEL_LIST_CHANGE = 2
    const val RADAR_SCROLL_STATUS = 3
    const val BOOK_LIST_NOTIFY = 4
    const val HOME_UPDATE_CITY = 5
    const val UPDATE_HOME_VOICE = 6
    const val SET_FILTER = 7
    const val CHANGE_TAN_HOME = 8
    const val HOME_TAB_CLICK = 9
    const val CHANGE_RADAR_CHANNEL = 10
}
