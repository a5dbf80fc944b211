// Stand-in for the maker's fr.aquasys.utils.WSUtil: a plain JSON GET with Play WS.
package fr.aquasys.utils

import play.api.libs.json.Reads
import play.api.libs.ws.WSClient

import scala.concurrent.{ExecutionContext, Future}

object WSUtil {
  /** GETs the url; a 2xx answer whose JSON body reads as T gives Some, anything else None. */
  def simpleGet[T](url: String)(implicit ws: WSClient, reads: Reads[T]): Future[Option[T]] =
    ws.url(url).get().map(response =>
      if (response.status >= 200 && response.status < 300) response.json.validate[T].asOpt else None
    )(ExecutionContext.global)
}
