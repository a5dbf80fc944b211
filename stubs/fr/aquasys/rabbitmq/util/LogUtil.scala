// Stand-in for the maker's fr.aquasys.rabbitmq.util.LogUtil: the injected application logger.
package fr.aquasys.rabbitmq.util

import javax.inject.{Inject, Singleton}
import play.api.Logger

@Singleton
class LogUtil @Inject()() {
  private val logger = Logger("application")

  def info(message: String): Unit = logger.info(message)

  def error(message: String): Unit = logger.error(message)

  def printError(e: Throwable): Unit = logger.error(String.valueOf(e.getMessage), e)
}
