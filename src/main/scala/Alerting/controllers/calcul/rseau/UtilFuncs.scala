/*
 * Picks the threshold figure that applies on a date. It uses the StationThreshold's value for the
 * date's calendar month, then falls back to its general value, and finally to zero.
 */
package Alerting.controllers.calcul.rseau

import fr.aquasys.daeau.station.threshold.StationThreshold
import org.joda.time.DateTime

object UtilFuncs {
  /**
   * Example: for a date in March where month03 is empty and value is Some(5.0), the result is 5.0.
   * If both are empty, it is 0.0.
   */
  def getThresholdValue(threshold : StationThreshold, date: DateTime) : Double = {
    date.monthOfYear().get() match {
      case 1  => threshold.month01.getOrElse(threshold.value.getOrElse(0d))
      case 2  => threshold.month02.getOrElse(threshold.value.getOrElse(0d))
      case 3  => threshold.month03.getOrElse(threshold.value.getOrElse(0d))
      case 4  => threshold.month04.getOrElse(threshold.value.getOrElse(0d))
      case 5  => threshold.month05.getOrElse(threshold.value.getOrElse(0d))
      case 6  => threshold.month06.getOrElse(threshold.value.getOrElse(0d))
      case 7  => threshold.month07.getOrElse(threshold.value.getOrElse(0d))
      case 8  => threshold.month08.getOrElse(threshold.value.getOrElse(0d))
      case 9  => threshold.month09.getOrElse(threshold.value.getOrElse(0d))
      case 10 => threshold.month10.getOrElse(threshold.value.getOrElse(0d))
      case 11 => threshold.month11.getOrElse(threshold.value.getOrElse(0d))
      case 12 => threshold.month12.getOrElse(threshold.value.getOrElse(0d))
      case _ => threshold.value.getOrElse(0d)
    }
  }
}
