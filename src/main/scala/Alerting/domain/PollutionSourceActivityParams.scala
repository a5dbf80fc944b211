/*
 * Holds seven optional pollution-source activity fields and gives them a Play JSON Format, so any
 * subset of fields can be read or written.
 */
package Alerting.domain

import org.joda.time.DateTime
import fr.aquasys.utils.DateTimeFormatUtil
import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import play.api.libs.json.Format

case class PollutionSourceActivityParams(
    STEPId: Option[Long],
    parameters: Option[Seq[String]],
    inActivity: Option[Boolean],
    startDate: Option[DateTime],
    endDate: Option[DateTime],
    icpe: Option[Boolean],
    dischargeAgreement: Option[Boolean]
)

object PollutionSourceActivityParams {
  import DateTimeFormatUtil._

  /**
   * Derived field by field from the case class; a missing JSON field reads as None.
   */
  implicit val format: Format[PollutionSourceActivityParams] = Jsonx.formatCaseClass[PollutionSourceActivityParams]
}
