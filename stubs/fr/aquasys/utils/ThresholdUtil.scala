// Stand-in for the maker's fr.aquasys.utils.ThresholdUtil: thresholds crossed by a measure.
package fr.aquasys.utils

import Alerting.controllers.calcul.rseau.UtilFuncs
import fr.aquasys.daeau.piezometry.domain.MeasureThresholdState
import fr.aquasys.daeau.station.threshold.StationThreshold
import org.joda.time.DateTime

object ThresholdUtil {
  /** The threshold's value for the date's month, else its general value, else 0. */
  def getThresholdValue(threshold: StationThreshold, date: DateTime): Double = UtilFuncs.getThresholdValue(threshold, date)

  /**
   * Splits the thresholds into "above" ones (isOverrunThreshold = "1") and "below" ones (any other);
   * an above threshold is crossed when value > threshold value, a below one when value < threshold value.
   */
  def getMeasureThresholdState(value: Double, date: DateTime, thresholds: Seq[StationThreshold]): MeasureThresholdState = {
    val (above, below) = thresholds.partition(_.isOverrunThreshold.contains("1"))
    val (overrun, notOverrun) = thresholds.partition(t =>
      if (t.isOverrunThreshold.contains("1")) value > getThresholdValue(t, date) else value < getThresholdValue(t, date))
    new MeasureThresholdState(value, above, below, overrun, notOverrun)
  }
}
