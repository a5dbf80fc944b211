/*
 * Registers one RPC handler on the bus through initRPC2, with the configuration, the ping queue,
 * the risk exchange and the RISK_PING key mapped to ping, which ignores its message and returns
 * {"status":"OK"}.
 */
package ping

import javax.inject.{Inject, Singleton}

import fr.aquasys.rabbitmq.api.RPC2
import fr.aquasys.rabbitmq.api.constant.RiskRouting
import play.api.Configuration
import play.api.libs.json.{JsValue, Json}

/**
  * Answers a ping over the bus: any message on RiskRouting.RISK_PING gets {"status":"OK"}.
  */
@Singleton
class PingController @Inject()(implicit configuration: Configuration) extends RPC2 {

  def ping(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Json.obj("status" -> "OK").toString

  override def initRPC2() =
    (configuration, RiskRouting.RISK_PING_QUEUE, RiskRouting.RISK_EXCHANGE, Seq(((ping _), RiskRouting.RISK_PING, None, None)))
}
