// Stand-in for the maker's fr.aquasys.daeau.station.mapSituation.onde.OndesResult: one hydrometric station's flow observation on an ONDE map.
package fr.aquasys.daeau.station.mapSituation.onde

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.daeau.iaeau.model.CalculatedIndicator
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{Format, Json}

/** value is the modality list used (4 or 5), resultClass the modality's reference ("0" when unknown), comment an "ind_*" code. */
case class OndesResult(stationId: Int, mapId: Int, simulationDate: DateTime, date: DateTime, value: Option[Int] = None,
                       resultClass: Option[String] = None, lastMeasure: Option[Double] = None,
                       comment: Option[String] = None, calculationDate: Option[DateTime] = None) {
  def toIndicator: CalculatedIndicator = CalculatedIndicator(stationId, mapId, simulationDate, date, None, None,
    resultClass, None, comment, Some(Json.toJson(this)))
}

object OndesResult {
  implicit val format: Format[OndesResult] = Jsonx.formatCaseClass[OndesResult]
}
