/*
 * Holds an optional parameter code with an optional rating, read from database rows by an Anorm
 * parser and converted to and from JSON.
 */
package Alerting.model.output

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.{RowParser, SqlParser, ~}
import play.api.libs.json.Format

case class PollutionSourceParameter(parameter: Option[String],
                                    rate: Option[Int])

object PollutionSourceParameter {
  val parser: RowParser[PollutionSourceParameter] = {
    import SqlParser._
    // Both columns are read as Option, so a NULL in either column gives None instead of failing
    // the row.
    get[Option[String]]("codeparametre") ~ get[Option[Int]]("note") map {
      case parameter ~ rate => PollutionSourceParameter(parameter, rate)
    }
  }
  /**
   * JSON keys follow the case class field names "parameter" and "rate", not the column names.
   */
  implicit val format: Format[PollutionSourceParameter] = Jsonx.formatCaseClass[PollutionSourceParameter]
}
