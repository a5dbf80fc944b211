/*
 * Decoded JSON response: an optional list of SPIMember entries, plus an optional error code and
 * error description.
 */
package Alerting.controllers.calcul.mapSituation.piezo.ips

import play.api.libs.json.{Json, Reads}

case class SPIResult(member: Option[Seq[SPIMember]], CdError: Option[String], DescriptifError: Option[String])



object SPIResult {
  /**
   * Every field is an Option, so missing or null keys decode to None instead of failing.
   */
  implicit val resultReads: Reads[SPIResult] = Json.reads[SPIResult]}
