/*
 * Two optional alert settings, defaulting to "SUM_PERSO" and 24, with a JSON Format.
 */
package Alerting.domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class AlertPluvioOptions(
                               modeCumulPluvio: Option[String] = Some("SUM_PERSO"),
                               nbHoursCumulPerso: Option[Int] = Some(24)
                             )

object AlertPluvioOptions {
  /**
   * Macro-derived from the fields, so renaming a field renames its JSON key.
   */
  implicit val format: Format[AlertPluvioOptions] = Jsonx.formatCaseClass[AlertPluvioOptions]
}
