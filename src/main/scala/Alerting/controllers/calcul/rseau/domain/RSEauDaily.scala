/*
 * Holds one land's water indicators for a single date, with its strategies, and converts it to and
 * from JSON. The secondary constructor builds it from an RSEauDailySQL record plus a strategy
 * list, and the companion derives the Format.
 */
package Alerting.controllers.calcul.rseau.domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil
import org.joda.time.DateTime
import play.api.libs.json.Format

case class RSEauDaily (
  date               : DateTime,
  landId             : Int,
  sparedWaterAmount  : Option[Double],
  parsimonyScore     : Option[Double],
  EEE                : Option[Double],
  waterStressScore   : Option[Int],
  waterStressDay     : Option[DateTime],
  previousEEE        : Option[Double],
  nextEEE            : Option[Double],
  PSE                : Option[Double],
  previousPSE        : Option[Double],
  nextPSE            : Option[Double],
  strategies         : Seq[RSEauStrategy],
  ecoNote            : Option[String] = Option.empty) {

  /**
   * ecoNote is not taken from the record, so it keeps its default of empty.
   */
  def this(daily : RSEauDailySQL, strategies: Seq[RSEauStrategy]) = this(
    daily.date,
    daily.landId,
    daily.sparedWaterAmount,
    daily.parsimonyScore,
    daily.EEE,
    daily.waterStressScore,
    daily.waterStressDay,
    daily.previousEEE,
    daily.nextEEE,
    daily.PSE,
    daily.previousPSE,
    daily.nextPSE,
    strategies
  )

}

object RSEauDaily {
  import DateTimeFormatUtil.{datetimeFormat, datetimeFormatOpt}
  implicit val format: Format[RSEauDaily] = Jsonx.formatCaseClass[RSEauDaily]
}
