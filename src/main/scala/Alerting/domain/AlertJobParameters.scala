package Alerting.domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
  * The parameters of the alert job (JobInput.parameters), e.g. {"stationType": "hydrometry",
  * "alertTypes": ["alertEmail", "alertSms"], "emails": [...], "phoneNumbers": [...], "alerts": [AlertParameter, ...]}.
  */
case class AlertJobParameters(stationType: String,
                              alertTypes: Seq[String],
                              emails: Seq[String],
                              phoneNumbers: Seq[String],
                              alerts: Seq[AlertParameter])

object AlertJobParameters {
  implicit val format: Format[AlertJobParameters] = Jsonx.formatCaseClass[AlertJobParameters]
}
