package Alerting.controllers.calcul.mapSituation.piezo.frequencyStatsMap

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
 * Only allStations and stationIds have defaults, so every other field must be supplied when
 * constructing. allStations defaults to Some(true) and stationIds to None, which is the
 * all-stations case.
 */
case class FrequencyStatFilter (
                                 allStations: Option[Boolean] = Some(true), // select all stations, false if an explicit list of station is given
                                 stationIds: Option[Seq[Int]] = None, // a list of station ids (None if allStations is true)
                                 stats: Seq[FrequencyStat], // stats to map
                                 validOnly: Boolean, // include only measures from stations with no pb/misuse/frost
                                 isMonthTrend: Boolean,
                                 monthTrendDays: Option[Int],
                                 isAverageTrend: Boolean,
                                 averageTrendMargin: Option[Double],
                                 nbYearsHistoRequired: Option[Int],
                                 nbDaysWithoutMeasuresMax: Option[Int],
                                 stabilityPercent: Option[Double],
                                 refUsed: Option[String],
                                 customVCN3: Option[Int],
                                 customCalculMethod: Option[String],
                                 customCalculDailyGroup: Option[String],
                                 customCalculNbDays: Option[Int]
                               ) {

}

object FrequencyStatFilter {
  /**
   * Needs an implicit Format for FrequencyStat in scope to compile. Being implicit, it is picked
   * up wherever this filter is read from or written to JSON.
   */
  implicit val format: Format[FrequencyStatFilter] = Jsonx.formatCaseClass[FrequencyStatFilter]
}
