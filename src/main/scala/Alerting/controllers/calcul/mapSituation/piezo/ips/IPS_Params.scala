/*
 * Carries the IPS options, with defaults for years of history, maximum days without measures and
 * station selection, plus an implicit Jsonx JSON format for them.
 */
package Alerting.controllers.calcul.mapSituation.piezo.ips

import play.api.libs.json.Format

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx

/**
 * Only validOnly has no default, so every constructor call must pass it; stationIds stays None
 * unless given.
 */
case class IPS_Params(
                       validOnly: Boolean,
                       nbYearsHistoRequired: Option[Int] = Some(10),
                       nbDaysWithoutMeasuresMax: Option[Int] = Some(30),
                       allStations: Option[Boolean] = Some(true),
                       stationIds: Option[Seq[Int]] = None
                     )

object IPS_Params {
  implicit val format: Format[IPS_Params] = Jsonx.formatCaseClass[IPS_Params] // --> Generates Json serializer and deserializer for IPS_Params
}
