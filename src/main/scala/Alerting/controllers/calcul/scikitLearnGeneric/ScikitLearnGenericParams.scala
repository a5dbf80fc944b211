/*
 * Holds parameters, a station list plus seven optional boolean area flags, with a Play JSON format
 * for reading and writing them.
 */
package Alerting.controllers.calcul.scikitLearnGeneric

import Alerting.controllers.calcul.perceptron.PerceptronStation
import play.api.libs.json._
import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx

object ScikitLearnGenericParams {
  /**
   * Derived from the case class fields, so renaming a field changes the JSON keys.
   */
  implicit val format: Format[ScikitLearnGenericParams] = Jsonx.formatCaseClass[ScikitLearnGenericParams]
}

case class ScikitLearnGenericParams(stations: Seq[PerceptronStation],
                                    area99: Option[Boolean] = None, area95: Option[Boolean] = None, area90: Option[Boolean] = None,
                                    area80: Option[Boolean] = None, area70: Option[Boolean] = None, area60: Option[Boolean] = None,
                                    area50: Option[Boolean] = None)
