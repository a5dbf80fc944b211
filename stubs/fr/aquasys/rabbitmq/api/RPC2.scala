// Stand-in for the maker's fr.aquasys.rabbitmq.api.RPC2: serves RPC requests over RabbitMQ (amqp-client).
package fr.aquasys.rabbitmq.api

import java.nio.charset.StandardCharsets.UTF_8

import com.rabbitmq.client.{AMQP, Channel, DefaultConsumer, Envelope}
import fr.aquasys.rabbitmq.util.ErrorUtil
import play.api.{Configuration, Logger}
import play.api.libs.json.{JsValue, Json}

import scala.util.{Failure, Success, Try}

/**
 * At construction, calls initRPC2(), connects to the broker of the returned Configuration, declares
 * the direct exchange and the durable queue, binds the queue to the exchange with each routing key,
 * then answers each request: the body is parsed as JSON, the handler of its routing key is called with
 * (message, headers, module, user) (module and user from the AMQP headers "module" and "user",
 * default ""), and the returned string is published to replyTo with the same correlationId.
 * A handler that throws is answered with ErrorUtil.jsonError(message, 500); the consumer goes on.
 */
trait RPC2 {

  def initRPC2(): (Configuration, String, String, Seq[((JsValue, Map[String, Any], String, String) => String, String, Option[Class[_]], Option[AquaparcOptions])])

  private val rpcLogger = Logger("application.RPC2")

  private val rpcChannel: Channel = {
    val (configuration, queue, exchange, bindings) = initRPC2()
    val channel = Broker.connect(configuration).createChannel()
    Broker.declareRpcExchange(channel, exchange)
    channel.queueDeclare(queue, true, false, false, null)
    val handlers = bindings.map(b => b._2 -> b._1).toMap
    handlers.keys.foreach(routingKey => channel.queueBind(queue, exchange, routingKey))

    channel.basicConsume(queue, false, new DefaultConsumer(channel) {
      override def handleDelivery(consumerTag: String, envelope: Envelope, properties: AMQP.BasicProperties, body: Array[Byte]): Unit = {
        val routingKey = envelope.getRoutingKey
        val reply = Try {
          val headers = Broker.headers(properties.getHeaders)
          val message = Json.parse(new String(body, UTF_8))
          val handler = handlers.getOrElse(routingKey, throw new Exception("No handler for routing key " + routingKey))
          handler(message, headers, headers.get("module").map(_.toString).getOrElse(""), headers.get("user").map(_.toString).getOrElse(""))
        } match {
          case Success(r) => r
          case Failure(e) =>
            rpcLogger.error("RPC " + routingKey + " failed", e)
            ErrorUtil.jsonError(String.valueOf(e.getMessage), 500)
        }
        Try {
          Option(properties.getReplyTo).foreach(replyTo =>
            channel.basicPublish("", replyTo, new AMQP.BasicProperties.Builder()
              .correlationId(properties.getCorrelationId).contentType("application/json").build(),
              Option(reply).getOrElse("").getBytes(UTF_8)))
          channel.basicAck(envelope.getDeliveryTag, false)
        } match {
          case Failure(e) => rpcLogger.error("RPC " + routingKey + ": reply not sent", e)
          case Success(_) =>
        }
      }
    })
    rpcLogger.info("RPC queue " + queue + " bound to " + exchange + " with " + handlers.keys.mkString(", "))
    channel
  }
}
