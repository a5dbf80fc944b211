package Alerting.controllers.calcul.rseau.domain

import anorm.{Macro, RowParser}
import anorm.Macro.ColumnNaming
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.{Json, OFormat}

/** One irrigation strategy simulated for a land on a day: the dose it gives that day and its gain over the observed irrigation. */
case class RSEauStrategy(landId: Int, name: String, date: Option[DateTime], dose: Option[Double], gain: Option[Double], gainNote: Option[String])

object RSEauStrategy {
  implicit val format: OFormat[RSEauStrategy] = Json.format[RSEauStrategy]
  // The name is stored in column namestrategy, the other fields in columns of their own name.
  val parser: RowParser[RSEauStrategy] = Macro.namedParser[RSEauStrategy](ColumnNaming(n => if (n == "name") "namestrategy" else n))
}
