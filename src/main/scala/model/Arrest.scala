/*
 * Defines an arrest record with its Play JSON codecs, plus readers for arrest arrays and a
 * user/departments pair.
 */
package model

import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, Json, Reads, Writes}
import fr.aquasys.utils.DateTimeFormatUtil._

case class Arrest(
    ddtURL: Option[String],
    presseURL: Option[String],
    beginDate: DateTime,
    signatureDate: DateTime,
    endDate: DateTime,
    departmentCode: String,
    abroge: Option[String],
    zones: Seq[Zone],
    arrestNumber: String,
    departmentLabel: String,
    maxLevel: Int,
    maxRestriction: String
)

object Arrest {
  /**
   * The macros need implicit codecs for Zone and DateTime in scope.
   */
  implicit val write: Writes[Arrest] = Json.writes[Arrest]
  implicit val read: Reads[Arrest] = Json.reads[Arrest]
  /**
   * Reads a top-level JSON array using the implicit read above.
   */
  val reads: Reads[Seq[Arrest]] = JsPath.read[Seq[Arrest]]
  /**
   * Fails unless both keys hold strings.
   */
  val userAndDepartmentCodesRead: Reads[(String, String)] =
    ((JsPath \ "user").read[String] and
      (JsPath \ "departments").read[String]).tupled
}
