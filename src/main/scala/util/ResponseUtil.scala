package util

import fr.aquasys.rabbitmq.util.ErrorUtil
import javax.inject.{Inject, Singleton}

@Singleton
class ResponseUtil @Inject()() {
  /** The RPC reply of a message that could not be read: {"error":400,"message":...}. */
  def badRequest(message: String): String = ErrorUtil.jsonError(message, 400)
}
