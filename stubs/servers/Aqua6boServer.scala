// Stand-in for the referential web service of restriction decrees (arrests) and weather warnings (vigilances)
// that util.Aqua6boUtil calls at AQUA6BO_URL.
package servers

import java.net.URLDecoder
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Paths}

import com.sun.net.httpserver.HttpServer
import play.api.libs.json.{JsArray, JsObject, JsString, Json}

/**
 * Answers, on loopback, from the JSON data file {"arrests": [...], "vigilances": [...]} (records in the shapes
 * model.Arrest and model.Vigilance read), read again at each request:
 *   GET /arrest?departmentCode=01                → the arrests whose departmentCode is 01
 *   GET /vigilance/new?country=FR&departmentCode=01 → the vigilances whose country is FR and locationCode is 01
 * as a JSON array; a missing parameter gets 400, another path 404.
 */
object Aqua6boServer {

  def start(port: Int, dataFile: String): HttpServer = {
    JsonServer.start(port) { exchange =>
      val params = Option(exchange.getRequestURI.getRawQuery).toSeq.flatMap(_.split("&")).map(_.split("=", 2)).map(kv =>
        URLDecoder.decode(kv(0), UTF_8) -> URLDecoder.decode(kv.lift(1).getOrElse(""), UTF_8)).toMap
      // (data file key, record field -> query parameter)
      val route = exchange.getRequestURI.getPath match {
        case "/arrest" => Some(("arrests", Seq("departmentCode" -> "departmentCode")))
        case "/vigilance/new" => Some(("vigilances", Seq("country" -> "country", "locationCode" -> "departmentCode")))
        case _ => None
      }
      route match {
        case None => (404, Json.obj("error" -> ("no such path " + exchange.getRequestURI.getPath)))
        case Some((_, filters)) if filters.exists(f => !params.contains(f._2)) =>
          (400, Json.obj("error" -> ("missing parameter among " + filters.map(_._2).mkString(", "))))
        case Some((key, filters)) =>
          val records = (Json.parse(Files.readAllBytes(Paths.get(dataFile))) \ key).asOpt[Seq[JsObject]].getOrElse(Nil)
          (200, JsArray(records.filter(r => filters.forall { case (field, param) => (r \ field).toOption.contains(JsString(params(param))) })))
      }
    }
  }
}
