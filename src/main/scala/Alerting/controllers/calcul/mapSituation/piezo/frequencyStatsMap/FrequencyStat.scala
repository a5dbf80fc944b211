package Alerting.controllers.calcul.mapSituation.piezo.frequencyStatsMap

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
 * One statistic of a frequency map. stat names the calculation, its second "_" token being the number of years it
 * needs (e.g. "DRY_10"), unless it is an ENVELOPPE one; name is shown in the result ("> name"); classUsed orders the
 * stats from the lowest class to the highest.
 */
case class FrequencyStat(stat: String, name: String, classUsed: Int)

object FrequencyStat {
  implicit val format: Format[FrequencyStat] = Jsonx.formatCaseClass[FrequencyStat]
}
