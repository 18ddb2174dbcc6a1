package util

import java.util.Date

/** A [Date] at the given time, used for debug payloads. */
class FixedDate(time: Long) : Date(time)
