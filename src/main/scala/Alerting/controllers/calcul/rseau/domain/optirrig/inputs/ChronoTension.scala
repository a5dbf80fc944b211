/*
 * Holds dated tension and restriction readings and turns a sequence of them into a three-column
 * AquasysData table, with the column metadata parsed from a fixed JSON layout.
 */
package Alerting.controllers.calcul.rseau.domain.optirrig.inputs

import fr.aquasys.utils.DateTimeFormatUtil._
import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.daeau.iaeau.model.{AquasysData, AquasysDataColumn, IAVal}
import org.joda.time.DateTime
import play.api.libs.json.{Format, Json}

case class ChronoTension(date: DateTime, tension: Int, restriction: Int)

object ChronoTension {
  implicit val format: Format[ChronoTension] = Jsonx.formatCaseClass[ChronoTension]

  /**
   * The column order here (date, tension, restriction) must match the value order of each row
   * built in toAquasysData.
   */
  val jsonColumns =
    """[{"column":1,"name":"Date","dataFormat":"date","columnNb":1},{"column":2,"name":"Tension","dataFormat":"integer","columnNb":2},{"column":3,"name":"Restriction","dataFormat":"integer","columnNb":3}]"""

  def toAquasysData (data:Seq[ChronoTension]):AquasysData = {
    // Each reading becomes one row, with its date stored as epoch milliseconds.
    AquasysData(1, Some(1),
      Json.parse(jsonColumns).validate[Seq[AquasysDataColumn]].get,
      Some("chrono_tension.csv"),
      data = data.map(d => Seq(IAVal(d.date.getMillis),IAVal(d.tension),IAVal(d.restriction))))
  }
}
