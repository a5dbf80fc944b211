/*
 * Holds one warning record and its Play JSON converters: a writer that emits each field under its
 * own key, a reader that rejects non-object JSON before decoding the same keys, a reader for
 * arrays of records, and a tupled reader for three request strings.
 */
package model

import play.api.libs.json.{JsError, JsObject, JsPath, Reads, Writes}
import play.api.libs.json.Reads._
import play.api.libs.json.Writes._
import play.api.libs.functional.syntax._

case class Vigilance(
    country: String,
    locationName: String,
    locationCode: String,
    locationCodeME: String,
    start: String,
    end: String,
    info: String,
    vigilance: String,
    texts: Seq[VigilanceText],
    typeId: String,
    url: String
)

object Vigilance {

  /**
   * Fields are matched to the tuple from unapply by position, so their order must follow the
   * constructor's parameters.
   */
  implicit val write: Writes[Vigilance] = (
    (JsPath \ "country").write[String] and
      (JsPath \ "locationName").write[String] and
      (JsPath \ "locationCode").write[String] and
      (JsPath \ "locationCodeME").write[String] and
      (JsPath \ "start").write[String] and
      (JsPath \ "end").write[String] and
      (JsPath \ "info").write[String] and
      (JsPath \ "vigilance").write[String] and
      (JsPath \ "texts").write[Seq[VigilanceText]] and
      (JsPath \ "typeId").write[String] and
      (JsPath \ "url").write[String]
  )(unlift(Vigilance.unapply))

  implicit val read: Reads[Vigilance] = {
    val underlying = (
      (JsPath \ "country").read[String] and
        (JsPath \ "locationName").read[String] and
        (JsPath \ "locationCode").read[String] and
        (JsPath \ "locationCodeME").read[String] and
        (JsPath \ "start").read[String] and
        (JsPath \ "end").read[String] and
        (JsPath \ "info").read[String] and
        (JsPath \ "vigilance").read[String] and
        (JsPath \ "texts").read[Seq[VigilanceText]] and
        (JsPath \ "typeId").read[String] and
        (JsPath \ "url").read[String]
      )(Vigilance.apply _)

    // Only JSON objects are accepted
    Reads {
      case jso: JsObject => underlying.reads(jso)
      // A top-level array or string stops here, before any field is read.
      case _             => JsError("error.expected.jsobject")
    }
  }

  /**
   * This is not implicit, so callers pass it explicitly; each element goes through the implicit
   * read, and one bad element fails the whole array.
   */
  val reads: Reads[Seq[Vigilance]] = JsPath.read[Seq[Vigilance]]

  /**
   * Produces a (user, country, departments) tuple.
   */
  val input = (
    (JsPath \ "user").read[String] and
      (JsPath \ "country").read[String] and
      (JsPath \ "departments").read[String]
  ).tupled

}
