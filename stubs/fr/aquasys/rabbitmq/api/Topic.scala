// Stand-in for the maker's fr.aquasys.rabbitmq.api.Topic: consumes a topic exchange over RabbitMQ (amqp-client).
package fr.aquasys.rabbitmq.api

import java.nio.charset.StandardCharsets.UTF_8

import com.rabbitmq.client.{AMQP, Channel, DefaultConsumer, Envelope}
import play.api.{Configuration, Logger}
import play.api.libs.json.{JsValue, Json}

import scala.util.{Failure, Success, Try}

/**
 * At construction, calls initTopic(), connects to the broker named by the application settings,
 * declares the topic exchange and a private server-named queue bound with "#", and calls the callback
 * with (routing key, JSON body) for each message. A failing callback is logged; the consumer goes on.
 */
trait Topic {

  def initTopic(): (String, (String, JsValue) => Unit)

  private val topicLogger = Logger("application.Topic")

  private val topicChannel: Channel = {
    val (exchange, callback) = initTopic()
    val channel = Broker.connect(Configuration.load(play.api.Environment.simple())).createChannel()
    Broker.declareTopicExchange(channel, exchange)
    val queue = channel.queueDeclare().getQueue
    channel.queueBind(queue, exchange, "#")
    channel.basicConsume(queue, true, new DefaultConsumer(channel) {
      override def handleDelivery(consumerTag: String, envelope: Envelope, properties: AMQP.BasicProperties, body: Array[Byte]): Unit =
        Try(callback(envelope.getRoutingKey, Json.parse(new String(body, UTF_8)))) match {
          case Failure(e) => topicLogger.error("Topic message " + envelope.getRoutingKey + " failed", e)
          case Success(_) =>
        }
    })
    topicLogger.info("Topic queue " + queue + " bound to " + exchange + " with #")
    channel
  }
}
