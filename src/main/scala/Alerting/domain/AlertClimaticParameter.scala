/*
 * Holds one set of alert settings, keyed by an insee string, and supplies the Play JSON format
 * used to read and write it.
 */
package Alerting.domain

import play.api.libs.json._
import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder

/**
 * Only insee and contacts must be given in Scala; sms and email default to Some(false), and the
 * four Int fields default to None.
 */
case class AlertClimaticParameter( insee: String,
                                    contacts: Seq[String],
                                    sms: Option[Boolean] = Some(false),
                                    email: Option[Boolean] = Some(false),
                                    apic: Option[Int] = None,
                                    vigiecrue: Option[Int] = None,
                                    orage: Option[Int] = None,
                                    seisme: Option[Int] = None)

object AlertClimaticParameter {
  /**
   * Being implicit, Json.toJson and Json.fromJson find this format for the type without passing it
   * explicitly.
   */
  implicit val format: Format[AlertClimaticParameter] = Jsonx.formatCaseClass[AlertClimaticParameter]
}
