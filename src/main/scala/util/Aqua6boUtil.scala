package util

import javax.inject.{Inject, Singleton}
import play.api.libs.json.JsValue
import play.api.libs.ws.WSClient

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt
import scala.util.Try

/**
 * Reads the referential web service (arrests, vigilances) at AQUA6BO_URL.
 */
@Singleton
class Aqua6boUtil @Inject()(ws: WSClient) {
  val aqua6boUrl: String = sys.env.getOrElse("AQUA6BO_URL", "http://127.0.0.1:9101")

  /**
   * GETs <AQUA6BO_URL>/<path>?<params>, waiting up to one minute. A 2xx answer with a JSON body gives Some(json); an
   * error status, a body that is not JSON or a failed call gives None.
   */
  def getData(path: String, params: Map[String, String]): Option[JsValue] =
    Try(Await.result(ws.url(aqua6boUrl + "/" + path).withQueryStringParameters(params.toSeq: _*).get(), 1.minute))
      .toOption
      .filter(response => response.status >= 200 && response.status < 300)
      .flatMap(response => Try(response.json).toOption)
}
