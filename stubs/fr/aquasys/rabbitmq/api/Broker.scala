// Stand-in helper for the maker's RabbitMQ library (fr.aquasys.rabbitmq): opens amqp-client connections
// for RPC2, Topic and the message client in stubs/client. Not itself a member of the stood-in API.
package fr.aquasys.rabbitmq.api

import java.util.concurrent.Executors

import com.rabbitmq.client.{BuiltinExchangeType, Channel, Connection, ConnectionFactory, LongString}
import play.api.Configuration

import scala.jdk.CollectionConverters._

object Broker {

  /** Connects to the broker; consumer threads are daemons so they never keep the JVM alive. */
  def connect(host: String, port: Int, username: String, password: String, virtualHost: String): Connection = {
    val factory = new ConnectionFactory()
    factory.setVirtualHost(virtualHost)
    factory.setHost(host)
    factory.setPort(port)
    factory.setUsername(username)
    factory.setPassword(password)
    factory.setThreadFactory((r: Runnable) => {
      val t = Executors.defaultThreadFactory().newThread(r)
      t.setDaemon(true)
      t
    })
    factory.newConnection()
  }

  /** Connects to the broker named by the settings rabbitmq.host/port/username/password. */
  def connect(configuration: Configuration): Connection =
    connect(configuration.getOptional[String]("rabbitmq.host").getOrElse("127.0.0.1"),
      configuration.getOptional[Int]("rabbitmq.port").getOrElse(5672),
      configuration.getOptional[String]("rabbitmq.username").getOrElse("guest"),
      configuration.getOptional[String]("rabbitmq.password").getOrElse("guest"),
      configuration.getOptional[String]("rabbitmq.vhost").getOrElse("/"))

  /** The exchange of RPC requests and job messages: direct, durable. */
  def declareRpcExchange(channel: Channel, exchange: String): Unit =
    channel.exchangeDeclare(exchange, BuiltinExchangeType.DIRECT, true)

  /** The exchange of topic messages: topic, durable. */
  def declareTopicExchange(channel: Channel, exchange: String): Unit =
    channel.exchangeDeclare(exchange, BuiltinExchangeType.TOPIC, true)

  /** AMQP headers as a Scala map, text values (LongString) turned into String. */
  def headers(raw: java.util.Map[String, AnyRef]): Map[String, Any] =
    Option(raw).map(_.asScala.toMap.map {
      case (k, v: LongString) => k -> v.toString
      case (k, v) => k -> v
    }).getOrElse(Map.empty)
}
