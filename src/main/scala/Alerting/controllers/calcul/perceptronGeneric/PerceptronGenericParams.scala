/*
 * Holds a piezo id, piezo code, scenario and horizon as one value, with a play-json Format to read
 * and write it as JSON.
 */
package Alerting.controllers.calcul.perceptronGeneric

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class PerceptronGenericParams(piezoId: Int, piezoCode: String, scenario: Int, horizon: Int)

object PerceptronGenericParams {
  /**
   * The Format is derived from the case class fields, so JSON keys use the field names.
   */
  implicit val format: Format[PerceptronGenericParams] = Jsonx.formatCaseClass[PerceptronGenericParams]
}
