// Stand-in for the maker's fr.aquasys.daeau.station.mapSituation.ips.IPS_Result: one piezometer's standardised index on an IPS map.
package fr.aquasys.daeau.station.mapSituation.ips

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.daeau.iaeau.model.CalculatedIndicator
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{Format, Json}

/** ipsClass is the class "1" to "7" and classLabel its name (e.g. "dry10y"); lastMeasure a depth when the landmark is known. */
case class IPS_Result(stationId: Int, simulationDate: DateTime, date: DateTime, calculationDate: Option[DateTime] = None,
                      ipsValue: Option[Double] = None, ipsClass: Option[String] = None, classLabel: Option[String] = None,
                      trend: Option[Int] = None, lastMeasure: Option[Double] = None, comment: Option[String] = None) {
  def toIndicator(date: DateTime, mapId: Int): CalculatedIndicator = CalculatedIndicator(stationId, mapId, simulationDate,
    date, classLabel, ipsValue, ipsClass, trend, comment, Some(Json.toJson(this)))
}

object IPS_Result {
  implicit val format: Format[IPS_Result] = Jsonx.formatCaseClass[IPS_Result]
}
