package tallario.commons.utils

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * Converts java.time values to java.util.Date in the system's default time zone.
 */
class DateUtils {

    /** The start of the day. */
    static Date toDate(LocalDate date) {
        toDate(date.atStartOfDay())
    }

    static Date toDate(LocalDateTime dateTime) {
        Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant())
    }
}
