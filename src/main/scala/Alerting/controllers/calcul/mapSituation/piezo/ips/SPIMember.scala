/*
 * Decodes JSON objects with id and result fields into SPIMember values.
 */
package Alerting.controllers.calcul.mapSituation.piezo.ips

import play.api.libs.json.{Json, Reads}

case class SPIMember(id: String, result: SPIValue)

object SPIMember {
  /**
   * Derivation needs an implicit Reads for SPIValue; a missing field fails the read.
   */
  implicit val memberReads: Reads[SPIMember] = Json.reads[SPIMember]
}
