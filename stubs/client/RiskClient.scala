// Stand-in tool: a small message client for the worker (sends RPC requests and job messages over RabbitMQ).
package client

import java.nio.charset.StandardCharsets.UTF_8
import java.util.UUID
import java.util.concurrent.{ArrayBlockingQueue, TimeUnit}

import com.rabbitmq.client.{AMQP, DefaultConsumer, Envelope, Return}
import fr.aquasys.rabbitmq.api.Broker
import fr.aquasys.rabbitmq.api.constant.RiskRouting
import play.api.libs.json.Json

import scala.jdk.CollectionConverters._

/**
 * Usage:
 *   rpc <routingKey> '<json>' [user] [module]   request on the RPC exchange (e.g. rpc risk.ping '{}')
 *   job <routingKey> '<json JobInput>' [user] [module]   job message on the job exchange
 *       (e.g. job risk.job.models.manual '{"jobExecutionId":1,"jobId":1}')
 *   topic <routingKey> '<json>'   message on the topic exchange (no reply is awaited)
 * Prints the reply. Broker: env RABBITMQ_HOST, RABBITMQ_PORT, RABBITMQ_USER, RABBITMQ_PASSWORD, RABBITMQ_VHOST
 * (default 127.0.0.1:5672 guest/guest); env CLIENT_TIMEOUT_SECONDS bounds the wait (default 600).
 */
object RiskClient {
  def main(args: Array[String]): Unit = {
    if (args.length < 3 || !Seq("rpc", "job", "topic").contains(args(0))) {
      System.err.println("usage: (rpc|job|topic) <routingKey> '<json>' [user] [module]")
      sys.exit(2)
    }
    if (args(0) == "topic") {
      publishTopic(args(1), args(2))
      println("published on " + RiskRouting.RISK_TOPIC + " with " + args(1))
      return
    }
    val exchange = if (args(0) == "rpc") RiskRouting.RISK_EXCHANGE else RiskRouting.RISK_JOB_EXCHANGE
    call(exchange, args(1), args(2), args.lift(3), args.lift(4)) match {
      case Some(reply) => println(reply)
      case None =>
        System.err.println("no reply (is the worker running and is " + args(1) + " bound to " + exchange + "?)")
        sys.exit(1)
    }
  }

  /** Publishes the JSON body on the topic exchange with the routing key. */
  def publishTopic(routingKey: String, json: String): Unit = {
    val connection = Broker.connect(sys.env.getOrElse("RABBITMQ_HOST", "127.0.0.1"), sys.env.getOrElse("RABBITMQ_PORT", "5672").toInt,
      sys.env.getOrElse("RABBITMQ_USER", "guest"), sys.env.getOrElse("RABBITMQ_PASSWORD", "guest"), sys.env.getOrElse("RABBITMQ_VHOST", "/"))
    try {
      val channel = connection.createChannel()
      Broker.declareTopicExchange(channel, RiskRouting.RISK_TOPIC)
      channel.basicPublish(RiskRouting.RISK_TOPIC, routingKey, null, Json.parse(json).toString.getBytes(UTF_8))
    } finally connection.close()
  }

  /** Publishes the JSON body on the exchange with the routing key and waits for the reply. */
  def call(exchange: String, routingKey: String, json: String, user: Option[String] = None, module: Option[String] = None): Option[String] = {
    val body = Json.parse(json).toString
    val headers = Map("user" -> user, "module" -> module).collect { case (k, Some(v)) => k -> (v: AnyRef) }

    val connection = Broker.connect(sys.env.getOrElse("RABBITMQ_HOST", "127.0.0.1"), sys.env.getOrElse("RABBITMQ_PORT", "5672").toInt,
      sys.env.getOrElse("RABBITMQ_USER", "guest"), sys.env.getOrElse("RABBITMQ_PASSWORD", "guest"), sys.env.getOrElse("RABBITMQ_VHOST", "/"))
    try {
      val channel = connection.createChannel()
      Broker.declareRpcExchange(channel, exchange)
      val replyQueue = channel.queueDeclare().getQueue
      val correlationId = UUID.randomUUID().toString
      val replies = new ArrayBlockingQueue[String](1)
      channel.basicConsume(replyQueue, true, new DefaultConsumer(channel) {
        override def handleDelivery(tag: String, envelope: Envelope, properties: AMQP.BasicProperties, reply: Array[Byte]): Unit =
          if (properties.getCorrelationId == correlationId) replies.offer(new String(reply, UTF_8))
      })
      // An unroutable message (no queue bound with that routing key) comes back at once.
      channel.addReturnListener((r: Return) => replies.offer("unroutable: nothing bound to " + r.getRoutingKey + " on " + r.getExchange))
      // The request expires unread when the client stops waiting.
      val timeoutSeconds = sys.env.getOrElse("CLIENT_TIMEOUT_SECONDS", "600").toLong
      channel.basicPublish(exchange, routingKey, true, new AMQP.BasicProperties.Builder()
        .correlationId(correlationId).replyTo(replyQueue).contentType("application/json").headers(headers.asJava)
        .expiration((timeoutSeconds * 1000).toString).build(),
        body.getBytes(UTF_8))
      Option(replies.poll(timeoutSeconds, TimeUnit.SECONDS))
    } finally connection.close()
  }
}
