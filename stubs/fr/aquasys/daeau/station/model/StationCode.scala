// Stand-in for the maker's fr.aquasys.daeau.station.model.StationCode: id, code and name of a station.
package fr.aquasys.daeau.station.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class StationCode(id: Int = 0, code: String, name: Option[String] = None)

object StationCode {
  // The department referential answers codes and names without ids: a missing id reads as 0.
  implicit val format: Format[StationCode] = Jsonx.formatCaseClassUseDefaults[StationCode]
}
