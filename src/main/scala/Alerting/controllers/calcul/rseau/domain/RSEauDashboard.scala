package Alerting.controllers.calcul.rseau.domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Format

/**
  * Represent the national scale synthesis
  * @param date The current date
  * @param totalWaterVolume The total potable water volume consommation (E)
  * @param sparedWaterAmount The spared amount in comparison to N-1 year (1 - E(N)/E(N-1)
  * @param parsimonyScore The parsimony score
  * @param EEE The current EEE
  * @param PSE The current PSE
  * @param previousEEE The previous month EEE
  * @param previousPSE The previous month PSE
  * @param nextEEE The prevision of the next month EEE
  * @param nextPSE The prevision of the next month PSE
  * @param EEEGaugeSteps Steps of the EEE gauge
  * @param ecoNote The fish eat note
  * @param ressourceDisponibility Prevision of the disponibility of the ressource in term of month
  * @param nextThreshold direction of the next alert threshold ("haut" or "bas")
  * @param nbDaysThreshold Number of days before the next threshold is reach
  * @param thresholdDirection Current direction of the threshold "haut" or "bas"
  * @param merit The merit value
  * @param meritComment The merit value comment
  * @param restrictionDelay The delay before constraint restriction
  * @param restrictionDate The date after which we can talk about restriction
  * @param DD1 Dead line for DD1 response
  * @param DD2 Dead line for DD2 response
  * @param hasDD1 Are we in DD1
  * @param hasDD2 Are we in DD2
  * @param lands Dashboard for each lands
  */
case class RSEauDashboard(date: DateTime,
                          totalWaterVolume: Option[Double],
                          sparedWaterAmount: Option[Double],
                          parsimonyScore: Option[Double],
                          EEE: Option[Double],
                          PSE: Option[Double],
                          previousEEE: Option[Double],
                          previousPSE: Option[Double],
                          nextEEE: Option[Double],
                          nextPSE: Option[Double],
                          EEEGaugeSteps: Seq[Double],
                          ecoNote: Option[String],
                          ressourceDisponibility: Option[Int],
                          nextThreshold: Option[String],
                          nbDaysThreshold: Option[Int],
                          thresholdDirection: Option[String],
                          merit: Option[String],
                          meritComment: Option[String],
                          restrictionDelay: Option[Int],
                          restrictionDate: Option[DateTime],
                          DD1: Option[DateTime],
                          DD2: Option[DateTime],
                          hasDD1: Option[Boolean],
                          hasDD2: Option[Boolean],
                          lands: Seq[RseauLandState])

/**
 * Play's Json.format macro stops at 22 fields and this case class has 25, so the Jsonx macro
 * builds the format instead.
 */
object RSEauDashboard {
  /**
   * The macro needs the imported Encoders.encoder in scope, which keeps each JSON key spelled
   * exactly like its field, such as "EEE" or "DD1", so renaming a field changes the JSON key. It
   * also needs implicit formats for DateTime and RseauLandState at this point, or the macro fails
   * to compile.
   */
  implicit val format: Format[RSEauDashboard] = Jsonx.formatCaseClass[RSEauDashboard]
}
