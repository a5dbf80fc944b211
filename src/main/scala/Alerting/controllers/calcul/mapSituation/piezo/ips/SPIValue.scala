/*
 * Decoded JSON pair of an optional numeric value and an optional term; missing keys become None.
 */
package Alerting.controllers.calcul.mapSituation.piezo.ips

import play.api.libs.json.{Json, Reads}

case class SPIValue(value: Option[Double], term: Option[String])



object SPIValue {
  implicit val valueReads: Reads[SPIValue] = Json.reads[SPIValue]}
