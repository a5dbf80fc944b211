// Stand-in for the maker's fr.aquasys.daeau.station.mapSituation.frequencyStat.FrequencyStatResult: one station's result on a frequency statistics map.
package fr.aquasys.daeau.station.mapSituation.frequencyStat

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.daeau.iaeau.model.CalculatedIndicator
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{Format, Json}

/**
 * resultClass is the class found (1 to number of stats + 1) and statUsed its label; thresholdName and thresholdValue
 * are the stat that stopped the class; trend 0 rise, 1 fall, 2 stable, 3 no data; comment an "ind_*" code.
 */
case class FrequencyStatResult(stationId: Int, mapId: Int, simulationDate: DateTime, date: DateTime,
                               calculationDate: Option[DateTime] = None, statUsed: Option[String] = None,
                               thresholdValue: Option[Double] = None, thresholdName: Option[String] = None,
                               resultClass: Option[Int] = None, refValue: Option[Double] = None, trend: Option[Int] = None,
                               lastValue: Option[Double] = None, previousDiff: Option[Double] = None,
                               gap: Option[Double] = None, comment: Option[String] = None) {
  def toIndicator: CalculatedIndicator = CalculatedIndicator(stationId, mapId, simulationDate, date, thresholdName,
    thresholdValue, resultClass.map(_.toString), trend, comment, Some(Json.toJson(this)))
}

object FrequencyStatResult {
  implicit val format: Format[FrequencyStatResult] = Jsonx.formatCaseClass[FrequencyStatResult]

  /** (display rank, label), most central class first: the first n + 1 entries are the classes of a map of n stats. */
  val FREQUENCY_CLASS_LIST: Seq[(Int, String)] = Seq(4 -> "normal", 3 -> "low", 5 -> "high", 2 -> "veryLow",
    6 -> "veryHigh", 1 -> "extremelyLow", 7 -> "extremelyHigh")
}
