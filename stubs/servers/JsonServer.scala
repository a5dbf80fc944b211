// Shared by the stand-in servers of stubs/servers: a JDK HTTP server on loopback that answers JSON.
package servers

import java.net.{InetAddress, InetSocketAddress}
import java.nio.charset.StandardCharsets.UTF_8

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import play.api.libs.json.{JsValue, Json}

object JsonServer {

  /** Starts a server on loopback that answers every request with the status and JSON body that answer gives. */
  def start(port: Int)(answer: HttpExchange => (Int, JsValue)): HttpServer = {
    val server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress, port), 0)
    server.createContext("/", (exchange: HttpExchange) => {
      val (status, body) = answer(exchange)
      val bytes = Json.stringify(body).getBytes(UTF_8)
      exchange.getResponseHeaders.set("Content-Type", "application/json")
      exchange.sendResponseHeaders(status, bytes.length)
      exchange.getResponseBody.write(bytes)
      exchange.close()
    })
    server.start()
    server
  }
}
