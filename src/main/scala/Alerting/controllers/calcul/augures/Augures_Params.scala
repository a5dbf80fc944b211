/*
 * Holds one line name and two optional integers as a case class, with a Play JSON Format derived
 * from its fields so it can be read and written as JSON.
 */
package Alerting.controllers.calcul.augures

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

object Augures_Params {
  /**
   * Jsonx derives the reader and writer from the case class fields, so adding or renaming a field
   * changes the expected JSON keys.
   */
  implicit val format: Format[Augures_Params] = Jsonx.formatCaseClass[Augures_Params]
}

case class Augures_Params(
                           lineToTake: String,
                           nbYearsToTake: Option[Int],
                           average: Option[Int]
                         )
