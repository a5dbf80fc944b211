/*
 * Answers vigilance read requests. The message is validated as three strings with Vigilance.input,
 * and the method returns either a bad-request response or the DAO's vigilances as a JSON string.
 */
package controllers

import javax.inject.Inject

import dao.itf.VigilanceDao
import fr.aquasys.rabbitmq.util.LogUtil
import model.Vigilance
import play.api.libs.json.{JsValue, Json}
import util.ResponseUtil

class VigilanceController @Inject() (implicit vigilanceDao: VigilanceDao, responseUtil: ResponseUtil, logUtil : LogUtil) {

  def getVigilances (message : JsValue, headers: Map[String, Any], module : String, user : String) : String = {
    message.validate[(String, String, String)](Vigilance.input).fold(
      error =>
        responseUtil.badRequest("Fail to parse message to get vigilances params : " + message.toString() + "\n" + error),
      {
        // The first string is dropped and the second is passed as the country. The third is split
        // on commas, so "01,02" gives two department codes.
        case (_, country, departments) =>
          val vigilances = vigilanceDao.getVigilances(country, departments.split(","))
          Json.toJson(vigilances).toString()
      }
    )
  }
}
