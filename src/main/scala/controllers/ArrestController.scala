/*
 * Answers arrest read requests. The message is validated as a pair of strings with
 * Arrest.userAndDepartmentCodesRead, and the method returns either a bad-request response or the
 * DAO's arrests as a JSON string.
 */
package controllers

import javax.inject.Inject

import dao.itf.ArrestDao
import fr.aquasys.rabbitmq.util.LogUtil
import model.Arrest
import play.api.libs.json.{JsValue, Json}
import util.ResponseUtil

class ArrestController @Inject() (implicit arrestDao: ArrestDao, responseUtil: ResponseUtil, logUtil : LogUtil) {

  def getArrests (message : JsValue, headers: Map[String, Any], module : String, user : String) : String = {
    message.validate[(String, String)](Arrest.userAndDepartmentCodesRead).fold(
      error =>
        responseUtil.badRequest("Fail to parse message to get arrest params : " + message.toString() + "\n" + error),
      {
        // The first string is ignored, and the second is split on commas, so "01,02" queries two
        // department codes. An empty string still splits into one empty code.
        case (_, departments) =>
          val arrests = arrestDao.getArrests(departments.split(","))
          Json.toJson(arrests).toString()
      }
    )
  }
}
