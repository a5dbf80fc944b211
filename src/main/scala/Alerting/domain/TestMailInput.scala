/*
 * Holds a test-mail request (a test type and its recipient emails) with a derived JSON format.
 */
package Alerting.domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class TestMailInput(
  testType: String,
  emails: Seq[String]
)

object TestMailInput {
  /**
   * Jsonx derives both reading and writing, with JSON keys matching the field names testType and
   * emails.
   */
  implicit val format: Format[TestMailInput] = Jsonx.formatCaseClass[TestMailInput]
}
