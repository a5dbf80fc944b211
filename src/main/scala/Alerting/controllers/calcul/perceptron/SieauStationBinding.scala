package Alerting.controllers.calcul.perceptron

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Format

/**
  * Location binding
  * @param instance observation instance
  * @param typeStation sieau location type
  * @param idStation location id
  * @param startDate mesure starting date
  * @param endDate mesure ending date
  * @param validOnly get only valid observations
  * @param group grouping option (average all results)
  * @param usePredict use the predictions
  * @param maxPredict quantity of days to predict
  */
case class SieauStationBinding (
  instance: String,
  typeStation: String,
  idStation: Int,
  typeId: Int,
  startDate: Option[DateTime] = None,
  endDate: Option[DateTime] = None,
  validOnly: Boolean = true,
  group: Option[String] = None,
  usePredict: Option[Boolean] = None,
  maxPredict: Option[Int] = None
)
object SieauStationBinding {
  /**
   * Implicit so any Json.toJson or validate call on this binding picks it up without an import.
   * Deriving it needs an implicit Format for the Joda DateTime fields in scope here.
   */
  implicit val format: Format[SieauStationBinding] = Jsonx.formatCaseClass[SieauStationBinding]
}
