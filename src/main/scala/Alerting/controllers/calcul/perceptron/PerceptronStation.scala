/*
 * Holds a station's id, code, type name, optional name and data type ids, with a derived Play JSON
 * format for reading and writing it.
 */
package Alerting.controllers.calcul.perceptron

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class PerceptronStation(
  id: Int,
  code: String,
  typeName: String,
  name: Option[String],
  dataTypes: Seq[Int])

object PerceptronStation {
  implicit val format: Format[PerceptronStation] = Jsonx.formatCaseClass[PerceptronStation]
}
