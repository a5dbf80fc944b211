/*
 * Filter options for the ondes map situation, with a derived JSON format; by default they select
 * all stations, give no station list and allow 30 days without measures.
 */
package Alerting.controllers.calcul.mapSituation.hydro.ondes

import play.api.libs.json.Format

case class OndesFilter (
                      allStations:Option[Boolean] = Some(true),
                      stationIds: Option[Seq[Int]] = None,
                      //                      Delai en jours :
                      nbDaysWithoutMeasuresMax: Option[Int]  = Some(30)
              )

object OndesFilter {
  import ai.x.play.json.Encoders.encoder
  import ai.x.play.json.Jsonx
  /**
   * Jsonx builds the Play JSON reads and writes from the case class fields.
   */
  implicit val format: Format[OndesFilter] = Jsonx.formatCaseClass[OndesFilter]
}
