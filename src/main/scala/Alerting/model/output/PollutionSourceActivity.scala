/*
 * Maps a database row of nullable activity-code, "note" and parameter-code columns to a case class
 * that also reads and writes as JSON.
 */
package Alerting.model.output

import anorm.~
import anorm.SqlParser._
import  play.api.libs.json._
import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx


case class PollutionSourceActivity(
  activityCode: Option[String],
  rate: Option[Int],
  parameterCode: Option[String]
)

object PollutionSourceActivity {
  val parser = {
    // Each column is read as an Option, so a SQL NULL gives None instead of failing the row.
    get[Option[String]]("codeactivite") ~
      get[Option[Int]]("note") ~
      get[Option[String]]("codeparametre") map {
      case activityCode ~ rate ~ parameterCode =>
        PollutionSourceActivity(activityCode, rate, parameterCode)
    }
  }

  implicit val format: Format[PollutionSourceActivity] = Jsonx.formatCaseClass[PollutionSourceActivity]
}
