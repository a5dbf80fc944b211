/*
 * Holds an alert record of two strings, with Play JSON converters for one record and for a JSON
 * array of records.
 */
package Alerting.domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.functional.syntax._
import play.api.libs.json._

case class AlertOutput(insee: String, etat: String)

object AlertOutput {
  implicit val format: Format[AlertOutput] = Jsonx.formatCaseClass[AlertOutput]
  implicit val write: Writes[AlertOutput] = Json.writes[AlertOutput]
  implicit val read: Reads[AlertOutput] = Json.reads[AlertOutput]
  /**
   * Reads a top-level JSON array, decoding each element with format passed explicitly rather than
   * an implicit instance.
   */
  val reads: Reads[Seq[AlertOutput]] = JsPath.read[Seq[AlertOutput]](Reads.traversableReads[Seq, AlertOutput](implicitly, format))
}
