/*
 * Tests the RPC routes that read arrests and vigilances from the referential web service, against
 * a local server on port 9101 that serves records written to a temporary file. It also checks that
 * a message published with a topic key is logged as a bad routing key, and that the two model
 * execution routes answer with errors. Replies are parsed from the strings returned by
 * TestApp.rpc.
 */
import java.nio.file.Files

import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.read.ListAppender
import client.RiskClient
import fr.aquasys.rabbitmq.api.constant.RiskRouting
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test
import org.slf4j.LoggerFactory
import play.api.libs.json.{JsValue, Json}

import scala.jdk.CollectionConverters._

/**
 * The server is a lazy val of the companion object, so it starts at most once however many tests
 * touch it.
 */
object Aqua6boRpcTest {
  /**
   * Only the department and the arrest number differ between records; dates, zones and levels are
   * fixed.
   */
  private def arrest(department: String, number: String) = Json.obj("beginDate" -> "2023-07-10", "signatureDate" -> "2023-07-08",
    "endDate" -> "2023-09-30", "departmentCode" -> department, "zones" -> Json.arr(Json.obj("name" -> "Z", "level" -> 2, "restriction" -> "Alerte")),
    "arrestNumber" -> number, "departmentLabel" -> ("D" + department), "maxLevel" -> 2, "maxRestriction" -> "Alerte")
  private def vigilance(country: String, department: String) = Json.obj("country" -> country, "locationName" -> ("D" + department),
    "locationCode" -> department, "locationCodeME" -> department, "start" -> "2023-07-10", "end" -> "2023-07-11", "info" -> "Orages",
    "vigilance" -> "orange", "texts" -> Json.arr(), "typeId" -> "3", "url" -> ("http://v/" + country + department))

  // The referential stand-in at AQUA6BO_URL (port 9101 in pom.xml), on records of this file (departments 71-73).
  lazy val server: Unit = {
    val data = Files.createTempFile("aqua6bo", ".json")
    Files.write(data, Json.obj(
      "arrests" -> Json.arr(arrest("71", "A1"), arrest("72", "A2"), arrest("71", "A3"), arrest("73", "A4")),
      "vigilances" -> Json.arr(vigilance("FR", "71"), vigilance("FR", "72"), vigilance("BE", "72"), vigilance("FR", "73"))
    ).toString.getBytes)
    // Department 71 has two arrests, A1 and A3, and FR vigilances exist for 71, 72 and 73 while 72
    // also has a BE one, so order and filtering can both be checked.
    servers.Aqua6boServer.start(9101, data.toString)
  }
}

class Aqua6boRpcTest {
  import Aqua6boRpcTest.server

  private def rpc(routingKey: String, json: String): JsValue = Json.parse(TestApp.rpc(routingKey, json))

  @Test def arrestsOfEachDepartmentInInputOrder(): Unit = {
    // Evaluated only to make sure the server is running before the call.
    server
    val arrests = rpc(RiskRouting.RISK_ARREST_READ, """{"user":"u","departments":"72,71"}""").as[Seq[JsValue]]
    // The order follows the departments as given, "72,71": A2, then 71's A1 and A3 in file order;
    // department 73's A4 is left out.
    assertEquals(Seq("A2", "A1", "A3"), arrests.map(a => (a \ "arrestNumber").as[String]))
    // A message without departments gives a 400 reply.
    assertEquals(400, (rpc(RiskRouting.RISK_ARREST_READ, """{"user":"u"}""") \ "error").as[Int])
  }

  @Test def vigilancesOfTheCountryForEachDepartmentInInputOrder(): Unit = {
    server
    val vigilances = rpc(RiskRouting.RISK_VIGILANCE_READ, """{"user":"u","country":"FR","departments":"72,71"}""").as[Seq[JsValue]]
    // Only country FR is kept, so BE's 72 is dropped, and the order follows "72,71".
    assertEquals(Seq("http://v/FR72", "http://v/FR71"), vigilances.map(v => (v \ "url").as[String]))
    // A message without country gives a 400 reply.
    assertEquals(400, (rpc(RiskRouting.RISK_VIGILANCE_READ, """{"user":"u","departments":"72"}""") \ "error").as[Int])
  }

  @Test def topicMessageIsLoggedAsBadRoutingKey(): Unit = {
    // Starts the application so that the consumer receiving the topic message exists before the
    // publish.
    TestApp.app
    val appender = new ListAppender[ILoggingEvent]
    appender.start()
    // Captures the events of the "application" logger in memory so the test can search them.
    LoggerFactory.getLogger("application").asInstanceOf[ch.qos.logback.classic.Logger].addAppender(appender)
    RiskClient.publishTopic("h3.topic.test", """{"id":1}""")
    // logged is a def, so each check rereads the list; the loop below polls up to 50 times at 100
    // ms, about 5 seconds, and stops at the first match.
    def logged = appender.list.asScala.exists(_.getFormattedMessage == "Bad routing key : h3.topic.test")
    (1 to 50).takeWhile(_ => !logged).foreach(_ => Thread.sleep(100))
    assertTrue(logged)
  }

  @Test def retiredModelExecutionsAnswerErrors(): Unit = {
    val model = """"model":{"idModel":1,"idStation":1,"stationType":"piezometry","typeId":-1,"typeModel":"PERCEPTRON"}"""
    Seq(RiskRouting.RISK_IAEAU_MODEL_EXECUTE_SYNC, RiskRouting.RISK_IAEAU_MODEL_EXECUTE_HOT).foreach { key =>
      // Without simulationDate the message cannot be read, giving 400.
      assertEquals(400, (rpc(key, s"""{"user":"u",$model}""") \ "error").as[Int])
      // With a readable message, both routes reply 500 with this fixed message.
      assertEquals(Json.obj("error" -> 500, "message" -> "Method not implemented anymore"),
        rpc(key, s"""{"user":"u","simulationDate":"2023-07-10",$model}"""))
    }
  }
}
