// Stand-in for the maker's fr.aquasys.rabbitmq.domain.JobInput: the body of a job message.
package fr.aquasys.rabbitmq.domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.{Format, JsValue}

/**
 * A job message, e.g. {"jobExecutionId": 12, "jobId": 3, "user": "ADMIN", "parameters": {}}.
 * `parameters` is the job's free JSON parameters (any JSON value; absent or null gives None).
 */
case class JobInput(jobExecutionId: Long,
                    jobId: Long,
                    user: Option[String] = None,
                    parameters: Option[JsValue] = None)

object JobInput {
  implicit val format: Format[JobInput] = Jsonx.formatCaseClass[JobInput]
}
