package Alerting.controllers.calcul.tarri_brgm

import play.api.libs.json.{Json, OFormat}

/** sensibility: how many recent points the trend is fitted on (3 when unset). */
case class TarriBRGM_Params(sensibility: Option[Int])

object TarriBRGM_Params {
  implicit val format: OFormat[TarriBRGM_Params] = Json.format[TarriBRGM_Params]
}
