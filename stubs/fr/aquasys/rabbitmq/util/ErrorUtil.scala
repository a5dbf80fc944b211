// Stand-in for the maker's fr.aquasys.rabbitmq.util.ErrorUtil: the JSON error reply of an RPC.
package fr.aquasys.rabbitmq.util

import play.api.libs.json.Json

object ErrorUtil {
  /** e.g. jsonError("boom", 500) gives {"error":500,"message":"boom"} */
  def jsonError(message: String, status: Int): String = Json.obj("error" -> status, "message" -> message).toString
}
