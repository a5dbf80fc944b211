// Stand-in for the maker's fr.aquasys.utils.DateUtil: date helpers.
package fr.aquasys.utils

import org.joda.time.DateTime

object DateUtil {
  /** The same day at 23:59:59.999, in the date's own zone. */
  def setMaxDay(date: DateTime): DateTime = date.withTime(23, 59, 59, 999)

  /** The date as text, e.g. "25/12/2020". */
  def getDate(date: DateTime): String = date.toString("dd/MM/yyyy")

  /** The ISO week number of the date (1 to 53). */
  def weekNb(date: DateTime): Int = date.getWeekOfWeekyear
}
