/*
 * Answers three pollution lookups over the queue: the activities linked to parameter codes, the
 * parameters linked to an activity code, and the pollution sources matching given params. Each
 * handler validates its message first and answers 400 on bad input. It then hands the DAO call to
 * reply, which turns the result or the failure into the JSON text sent back.
 */
package Alerting.controllers

import Alerting.dao.pollution.PollutionDao
import Alerting.domain.PollutionSourceActivityParams
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import javax.inject.{Inject, Singleton}
import play.api.libs.json.{JsPath, JsValue, Json, Reads}
import util.CommonReadUtil

import scala.util.{Failure, Success, Try}

@Singleton
class PollutionController @Inject()(implicit pollutionDao: PollutionDao, logUtil: LogUtil) {

  /** {"codes": ["<parameter code>", ...]} */
  val codesReads: Reads[Seq[String]] = (JsPath \ "codes").read[Seq[String]]

  def getPollutionActivitiesFromParameter(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[Seq[String]](codesReads).fold(
      error => ErrorUtil.jsonError("Error validate parameter codes " + error.toString, 400),
      codes => reply(Json.toJson(pollutionDao.getActivitiesFromParameters(codes)))
    )
  }

  def getPollutionParametersFromActivity(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[String](CommonReadUtil.codeReads).fold(
      error => ErrorUtil.jsonError("Error validate activity code " + error.toString, 400),
      code => reply(Json.toJson(pollutionDao.getParametersFromActivity(code)))
    )
  }

  def getPollutionFromParams(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[PollutionSourceActivityParams].fold(
      error => ErrorUtil.jsonError("Error validate pollution source params " + error.toString, 400),
      params => reply(Json.toJson(pollutionDao.getPollutionSources(params)))
    )
  }

  /**
   * rows is a by-name parameter, so the DAO query runs inside the Try. Any exception is logged and
   * answered as a 500 error; otherwise the JSON is returned as text.
   */
  private def reply(rows: => JsValue): String = Try(rows) match {
    case Failure(e) =>
      logUtil.printError(e)
      ErrorUtil.jsonError("can't get pollution sources : " + e.getMessage, 500)
    case Success(json) => json.toString()
  }
}
