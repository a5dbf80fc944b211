/*
 * Answers two RPC calls on generic measures, each keyed by object type, object id and measure
 * type. getGenericMeasures reads the key with getRead and returns the DAO's measures as JSON.
 * setGenericMeasures reads the key and a list of measures with setRead and returns the DAO's
 * result under "update". On both paths, input that fails validation gives a 400 error reply, and a
 * DAO exception is logged through LogUtil and gives a 500 reply. The headers, module and user
 * arguments are not used.
 */
package Alerting.controllers.genericMeasures

import fr.aquasys.daeau.iaeau.dao.GenericMeasuresDao
import fr.aquasys.daeau.iaeau.model.GenericMeasure
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import javax.inject.{Inject, Singleton}
import play.api.libs.functional.syntax._
import play.api.libs.json._

import scala.util.{Failure, Success, Try}

@Singleton
class GenericMeasuresController @Inject()(implicit genericMeasuresDao: GenericMeasuresDao, logUtil: LogUtil) {

  /** {"objectType": .., "objectId": .., "measureType": ..} */
  val getRead: Reads[(Int, Int, Int)] = (
    (JsPath \ "objectType").read[Int] and
    (JsPath \ "objectId").read[Int] and
    (JsPath \ "measureType").read[Int]
  ).tupled

  /** The same keys, plus "measures": the measures that replace those of the key. */
  val setRead: Reads[(Int, Int, Int, Seq[GenericMeasure])] = (
    (JsPath \ "objectType").read[Int] and
    (JsPath \ "objectId").read[Int] and
    (JsPath \ "measureType").read[Int] and
    (JsPath \ "measures").read[Seq[GenericMeasure]]
  ).tupled

  def getGenericMeasures(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // validate does not throw; fold sends a JsError to the 400 reply, with the error text appended
    // to the message, and sends a JsSuccess tuple to the lookup.
    message.validate[(Int, Int, Int)](getRead).fold(
      error => ErrorUtil.jsonError("Error validate generic measures input " + error.toString, 400),
      {
        case (objectType, objectId, measureType) =>
          // Try turns a database exception into a reply string instead of letting it leave the RPC
          // handler.
          Try(genericMeasuresDao.getMeasures(objectType, objectId, measureType)) match {
            case Failure(e) =>
              logUtil.printError(e)
              ErrorUtil.jsonError("can't get generic measures : " + e.getMessage, 500)
            case Success(measures) => Json.toJson(measures).toString()
          }
      }
    )
  }

  def setGenericMeasures(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // Reading fails with a 400 if any of the four keys is absent or of the wrong type, including
    // each element of "measures".
    message.validate[(Int, Int, Int, Seq[GenericMeasure])](setRead).fold(
      error => ErrorUtil.jsonError("Error validate generic measures input " + error.toString, 400),
      {
        case (objectType, objectId, measureType, measures) =>
          Try(genericMeasuresDao.setMeasures(objectType, objectId, measureType, measures)) match {
            case Failure(e) =>
              logUtil.printError(e)
              ErrorUtil.jsonError("can't set generic measures : " + e.getMessage, 500)
            // The DAO's result is returned as is, e.g. {"update":3} when setMeasures returns 3.
            case Success(res) => Json.obj("update" -> res).toString()
          }
      }
    )
  }
}
