/*
 * Carries one land's water-stress score, delay, dose and strategy list, with an implicit play-json
 * Format so it can be read from and written to JSON.
 */
package Alerting.controllers.calcul.rseau.domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class RseauLandState(landId: Int,
                          landName: Option[String],
                          waterStressScore: Option[Int],
                          waterStressDelay: Option[Int],
                          strategies: Seq[RSEauStrategy],
                          dose: Option[Double])
object RseauLandState {
  /**
   * Derived with Jsonx, so it compiles only with a Format for RSEauStrategy in implicit scope.
   */
  implicit  val format: Format[RseauLandState] = Jsonx.formatCaseClass[RseauLandState]
}
