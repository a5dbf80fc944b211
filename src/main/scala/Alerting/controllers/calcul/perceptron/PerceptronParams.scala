package Alerting.controllers.calcul.perceptron

import play.api.libs.json.{JsObject, Reads}

/** The chain itself holds the perceptron's settings, so the model params only have to be a JSON object. */
case class PerceptronParams()

object PerceptronParams {
  implicit val reads: Reads[PerceptronParams] = Reads(_.validate[JsObject].map(_ => PerceptronParams()))
}
