/*
 * Sends an empty JSON request on the ping routing key and expects exactly {"status":"OK"} back.
 */
import fr.aquasys.rabbitmq.api.constant.RiskRouting
import org.junit.Assert.assertEquals
import org.junit.Test
import play.api.libs.json.Json

class PingTest {

  @Test def pingIsAnswered(): Unit =
    assertEquals(Json.obj("status" -> "OK"), Json.parse(TestApp.rpc(RiskRouting.RISK_PING, "{}")))
}
