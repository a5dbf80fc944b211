// Stand-in for the maker's fr.aquasys.daeau.station.mapSituation.thresholdIndicator.ThresholdIndicatorResult: one station's result on a threshold indicator map.
package fr.aquasys.daeau.station.mapSituation.thresholdIndicator

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.daeau.iaeau.model.CalculatedIndicator
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{Format, Json}

/**
 * thresholdName and thresholdValue are those of the overrun threshold; trend is an IndicatorConstants.TREND_* code;
 * lastValue is compared with previousTrendValue within the stable band gap; comment an "ind_*" code or an error.
 */
case class ThresholdIndicatorResult(stationId: Int, simulationDate: DateTime, date: DateTime,
                                    calculationDate: Option[DateTime] = None, trend: Option[Int] = None,
                                    thresholdValue: Option[Double] = None, thresholdName: Option[String] = None,
                                    overrunThresholdColor: Option[String] = None, lastValue: Option[Double] = None,
                                    previousTrendValue: Option[Double] = None, gap: Option[Double] = None,
                                    comment: Option[String] = None) {
  def toIndicator(date: DateTime, mapId: Int): CalculatedIndicator = CalculatedIndicator(stationId, mapId, simulationDate,
    date, thresholdName, thresholdValue, overrunThresholdColor, trend, comment, Some(Json.toJson(this)))
}

object ThresholdIndicatorResult {
  implicit val format: Format[ThresholdIndicatorResult] = Jsonx.formatCaseClass[ThresholdIndicatorResult]

  /** The colour of a threshold by its colour index. */
  val THRESHOLD_INDICATOR_CLASS: Seq[String] = Seq("black", "blue", "green", "yellow", "orange", "red", "grey")
}
