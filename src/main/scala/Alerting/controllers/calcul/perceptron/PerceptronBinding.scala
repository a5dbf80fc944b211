/*
 * Holds a frame range and an output id, with a play-json Format derived to read and write it.
 */
package Alerting.controllers.calcul.perceptron

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class PerceptronBinding(minFrame:Int,maxFrame:Int,outputId:Int)

object PerceptronBinding {
  /**
   * The Jsonx macro maps each field by its name, so the JSON keys are minFrame, maxFrame and
   * outputId.
   */
  implicit val format: Format[PerceptronBinding] = Jsonx.formatCaseClass[PerceptronBinding]
}
