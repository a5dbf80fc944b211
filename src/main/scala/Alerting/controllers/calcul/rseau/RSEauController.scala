/*
 * Serves message handlers for an RSEau irrigation dashboard: each handler takes a JSON message and
 * returns a JSON string, and the dose and dashboard handlers turn failures into error JSON with a
 * 400 or 500 code. The dashboard handler brings together the exploitation's first land and
 * sampling, the RSEau settings, the stored daily result for the simulation date, a counter volume
 * and a piezometer resource state, and builds one RSEauDashboard from them. The other handlers
 * save a dose, list the history with eco notes, and purge stored data through the two RSEau DAOs.
 * Gauge steps built from the max EE setting feed both the restriction delay and the letter grade
 * from getEcoNote.
 */
package Alerting.controllers.calcul.rseau

import javax.inject.Inject

import Alerting.controllers.calcul.rseau.dao.{RSEauDao, SGDoseDao}
import Alerting.controllers.calcul.rseau.domain._
import Alerting.controllers.calcul.rseau.domain.optirrig.inputs.{OR_Parametres, SGDose}
import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.agri_mobile.exploitation.ExploitationDao
import fr.aquasys.daeau.iaeau.dao.GenericMeasuresDao
import fr.aquasys.daeau.piezometry.itf.{PiezometerDaeau, PiezometerMeasureDao}
import fr.aquasys.daeau.agri_mobile.referencial.counterVolume.CounterVolumeDao
import fr.aquasys.daeau.iaeau.constants.GenericMeasuresConstants
import fr.aquasys.daeau.piezometry.domain.MeasureThresholdState
import fr.aquasys.daeau.piezometry.model.measure.PiezometerChronicRawMeasure
import fr.aquasys.daeau.station.itf.StationThresholdDao
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.aquasys.utils.{DateUtil, MathUtil, PiezometryUtils, SettingUtil, StationTypeUtil}
import org.joda.time.{DateTime, Duration}
import play.api.libs.functional.syntax._
import play.api.libs.json._
import _root_.util.CommonReadUtil._

import scala.util.{Failure, Success, Try}

/**
 * Everything comes in by injection and no mutable state is kept between calls, so each handler
 * reads the RSEau settings again on every message.
 */
class RSEauController @Inject()( implicit logUtil : LogUtil,
                                 RSEauDao: RSEauDao,
                                 piezometerDaeau: PiezometerDaeau,
                                 PiezometerMeasureDao: PiezometerMeasureDao,
                                 StationThresholdDao: StationThresholdDao,
                                 SieauParametersDao: SieauParametersDao,
                                 exploitationDao: ExploitationDao,
                                 genericMeasuresDao: GenericMeasuresDao,
                                 CounterVolumeDao: CounterVolumeDao,
                                 SGDoseDao: SGDoseDao) {

  /**
   * Both "user" and "body" are required; if either is missing or the body does not parse as an
   * SGDose, validation fails.
   */
  val SGDoseRead = (
    (JsPath \ "user").read[String] and
    (JsPath \ "body").read[SGDose]
  ).tupled

  /**
   * A validation failure gives a 400 error JSON. The login in the tuple is not passed on, and
   * whatever setDose returns is sent back under "update". Any exception thrown by setDose becomes
   * a 500 error.
   */
  def addRSEauSGDose(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    message.validate[(String, SGDose)](SGDoseRead).fold(
      error => ErrorUtil.jsonError("Error validate SGDose input " + error.toString, 400),
      input => {
        Try {
          input match {
            case (login, dose) =>
              SGDoseDao.setDose(dose)
          }
        } match {
          case Failure(e) => ErrorUtil.jsonError("can't get user doses : " + e.getMessage, 500)
          case Success(res) => Json.obj("update" -> res).toString()
        }
      }
    )
  }

    // Inside the Try, every exception is logged and becomes a 500 error, including a missing
    // setting, land or sampling. A missing daily result is not an exception: it gives a JSON
    // object carrying error 204.
    def getRSEauDashboard(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {

      message.validate[String](userReads).fold(
        error => ErrorUtil.jsonError("Error reading user, rseau dashboard, " + error.toString, 400),
        login => {
          Try {
            val exploitation = exploitationDao.getExploitation(login)
              .getOrElse(throw new Exception("Can't find exploitation for user " + login))
            // These measures belong to the first linked land and are read together with the global
            // settings when piezoId is looked up below.
            val landParameters = genericMeasuresDao.getMeasures(
              GenericMeasuresConstants.OBJECT_LAND,
              exploitation.link_lands.get.head.id,
              GenericMeasuresConstants.MEASURE_TYPE_RSEAU_LAND_PARAMETERS)
            val land = exploitation.link_lands.getOrElse(throw new Exception("Can't find land for exploitation " + exploitation.idExploitation)).headOption
              .getOrElse(throw new Exception("Can't find land for exploitation " + exploitation.idExploitation))
            val parameters = SieauParametersDao.getAll(Some("RSEau"))
            // Simulation mode is on only when the boolean setting exists and is true; otherwise
            // the current time is the reference date for every delay and lookup below.
            val useSimulation = SettingUtil.getSIEauSettingBool(parameters, "RSEau_Use_Simulation_Date").contains(true)
            val simulationDate = if(!useSimulation) new DateTime()
            else SettingUtil.getSIEauSettingDate(parameters, "RSEau_Date_Simulation")
              .getOrElse(throw new Exception("No simulation date on parameters"))
            val idPiezoRessource =  OR_Parametres.getParameterInt(parameters, landParameters, "piezoId", 3)
            // When no restriction start is configured, it defaults to 30 days from the simulation date.
            val restrictionDate = SettingUtil.getSIEauSettingDate(parameters, "RSEau_Date_debut_restriction").getOrElse(simulationDate.plusDays(30))
            val dd1Date = SettingUtil.getSIEauSettingDate(parameters, "RSEau_Date_DD1")
            val dd2Date = SettingUtil.getSIEauSettingDate(parameters, "RSEau_Date_DD2")
            val maxEE =  SettingUtil.getSIEauSettingDouble(parameters, "RSEau_Max_EE").getOrElse(throw new Exception("No Max EE on parameters"))
            // The campaign start is required because the counted water volume starts from it.
            val startCampaignDate = SettingUtil.getSIEauSettingDate(parameters, "RSEau_Date_Deb_Camp")
              .getOrElse(throw new Exception("No simulation date on parameters"))

            // Only the first daily row for this single land at the simulation date is used.
            RSEauDao.getRSEauDaily(Seq(land.id), simulationDate).headOption match {
              case None => Json.obj("error" -> 204, "message" -> "No Optirrig results on DB").toString()
              case Some(daily) =>

                // The volume comes from the installation of the first linked sampling; if the
                // sampling or its installation id is absent, .get throws and the call ends in the
                // 500 error.
                val totalWaterVolume = CounterVolumeDao.getVolumeM3(exploitation.link_samplings.get.head.idInstallation.get.toInt, Some(startCampaignDate))

                val sparedWaterAmount = daily.sparedWaterAmount
                val parsimonyScore = daily.parsimonyScore
                val EEE = daily.EEE
                val PSE = daily.PSE

                // Each delta is an absolute value rounded to one decimal, so the direction of
                // change is lost; for example an EEE of 42.3 and a previous value of 45.0 give
                // 2.7. Each delta is None unless both values exist.
                val previousEEE = (EEE, daily.previousEEE) match {
                  case (Some(actual), Some(previous)) => Some(MathUtil.roundAt(1, Math.abs(actual - previous)))
                  case _ => None
                }
                val previousPSE = (PSE, daily.previousPSE) match {
                  case (Some(actual), Some(previous)) => Some(MathUtil.roundAt(1, Math.abs(previous - actual)))
                  case _ => None
                }
                val nextEEE = (EEE, daily.nextEEE) match {
                  case (Some(actual), Some(next)) => Some(MathUtil.roundAt(1, Math.abs(actual - next)))
                  case _ => None
                }
                val nextPSE = (PSE, daily.nextPSE) match {
                  case (Some(actual), Some(next)) => Some(MathUtil.roundAt(1, Math.abs(next - actual)))
                  case _ => None
                }

                // Seven steps from 0 up to but excluding maxEE, rounded to 2 decimals. For example
                // maxEE = 70 gives 0,10,20,30,40,50,60; maxEE is appended as the closing bound of the
                // gauge, for the searches below too.
                val gaugeSteps: Seq[Double] = (BigDecimal(0.0) until BigDecimal(maxEE) by BigDecimal(maxEE/7)).map(nb => MathUtil.roundAt2(nb.toDouble))

                // Yields the resource code (1 to 5) and the trend, "up" or "down", both None when
                // the piezometer has no measures or no thresholds.
                val (ressourceDisponibility, thresholdDirection) = getRessourcePiezo(idPiezoRessource, simulationDate)
                // Uses the position of the first step at or above EEE. With the 70 gauge, an EEE
                // of 25 lands on step 30 (index 3), which gives 4, so DD1 applies; one of 65 lands on
                // 70 (index 7), so DD2 applies.
                val hasDD1 = (gaugeSteps :+ maxEE).indexWhere(_ >= EEE.getOrElse[Double](0)) + 1 >= 4
                // hasDD2 implies hasDD1. A missing EEE counts as 0 and matches index 0, so neither
                // applies. An EEE above maxEE matches nothing, indexWhere returns -1, the sum is
                // 0, and neither applies either.
                val hasDD2 = (gaugeSteps :+ maxEE).indexWhere(_ >= EEE.getOrElse[Double](0)) + 1 >= 6
                // DD2 takes precedence over DD1, which takes precedence over the restriction date.
                // The delay is whole days from the simulation date and is negative when that date
                // has already passed. A missing DD date setting makes .get throw.
                val restrictionDelay = if(hasDD2) Some(new Duration(simulationDate, dd2Date.get).getStandardDays.toInt)
                else if (hasDD1) Some(new Duration(simulationDate, dd1Date.get).getStandardDays.toInt)
                else Some(new Duration(simulationDate, restrictionDate).getStandardDays.toInt)
                val merit = SettingUtil.getSIEauSetting(parameters, "RSEau_Merit")
                val meritComment = SettingUtil.getSIEauSetting(parameters, "RSEau_Merit_comment")
                // Builds a single land entry with a fixed display name. Its water stress date
                // becomes a day count from the simulation date, and its dose is the one stored for
                // the simulation date.
                val lands = Seq(RseauLandState(
                  daily.landId, Some("Nom parcelle"), daily.waterStressScore,
                  daily.waterStressDay.map { delayDate => new Duration(simulationDate, delayDate).getStandardDays.toInt},
                  daily.strategies, SGDoseDao.getDose(simulationDate).map(_.dose)))
                // The first flag is true for notes A to E and the second for A to C; a missing
                // note falls back to "G", so both flags are false.
                val ecoNote = getEcoNote(gaugeSteps :+ maxEE, EEE)
                val dashboard = RSEauDashboard(
                  simulationDate, totalWaterVolume, sparedWaterAmount, parsimonyScore, EEE, PSE, previousEEE, previousPSE, nextEEE, nextPSE,
                  gaugeSteps :+ maxEE, ecoNote, ressourceDisponibility, None, None, thresholdDirection,
                  merit, meritComment, restrictionDelay, Some(restrictionDate), dd1Date, dd2Date,
                  Some("ABCDE".contains(ecoNote.getOrElse("G"))), Some("ABC".contains(ecoNote.getOrElse("G"))), lands)
                Json.toJson(dashboard).toString
            }
          } match {
            case Failure(e) =>
              logUtil.printError(e)
              ErrorUtil.jsonError("Error getting RSEau dashboard : " + e.getMessage, 500)
            case Success(res) => res
          }
        }
      )
    }

    // Reads raw measures from the start of the day three days before until the end of the given
    // day, and keeps the piezometer's thresholds except those whose isOverrunThreshold contains
    // "1". If either list is empty it returns (None, None). An unknown piezometer id makes .get
    // throw.
    def getRessourcePiezo (idPiezo : Int, day : DateTime) : (Option[Int], Option[String]) = {
      val measures =  PiezometerMeasureDao.getPiezometerBruteMeasures(idPiezo, Some(day.minusDays(3).withTimeAtStartOfDay()), Some(DateUtil.setMaxDay(day)))
      val thresholds = StationThresholdDao.get(piezometerDaeau.find(idPiezo).get.code, StationTypeUtil.PIEZOMETRY)
        .filter(!_.isOverrunThreshold.contains("1"))

      if (measures.isEmpty || thresholds.isEmpty)
        (None, None)
      else {
        val dailyMeasures = PiezometryUtils.calculateDailyMax(measures)
          .sortBy(_.date.getMillis)
        // The daily maxima are sorted by date, so this is the latest day.
        val lastMeasure = dailyMeasures.last

        // Thresholds whose value is not above the measured level
        def toThresholdState(m: PiezometerChronicRawMeasure): MeasureThresholdState = {
          val ngf = PiezometryUtils.getNGF(m)
          // Each threshold's value is taken at the measure's own date before it is compared with
          // the NGF level.
          val (_, infThresholds) = thresholds.partition(s => UtilFuncs.getThresholdValue(s, m.date) > ngf)
          new MeasureThresholdState(ngf, Nil, Nil, infThresholds, Nil)
        }

        val dayRessource = Some(getRSEauRessourceDispoCode(
          toThresholdState(dailyMeasures.last)
        ))
        // Keeps the daily maxima dated strictly after the start of the day three days before the
        // last one; the head is the earliest of them. The trend is "down" when that earliest level
        // is above the last one, and "up" otherwise, including when the two are equal.
        val measuresMinus3days = dailyMeasures
          .filter (_.date.getMillis > lastMeasure.date.minusDays(3).withTimeAtStartOfDay().getMillis)
        if (measuresMinus3days.nonEmpty) {
          val threeDaysMeasure = measuresMinus3days.head
          (dayRessource, Some(if (PiezometryUtils.getNGF(threeDaysMeasure) > PiezometryUtils.getNGF(lastMeasure)) "down" else "up"))
        }
        else
          (dayRessource, None)
      }
    }

  /**
   * Names are compared in lower case and a missing name counts as empty. The checks run in this
   * order and the first match wins, so an overrun "vigilance" threshold gives 5 even when a
   * "crise" threshold is overrun too. Only the exact name "alerte" gives 4.
   */
  def getRSEauRessourceDispoCode(m: MeasureThresholdState): Int = m match {
    case _ if m.overrunThresholds.exists(_.name.getOrElse("").toLowerCase.contains("vigilance")) => 5 // "Seuil de vigilance"
    case _ if m.overrunThresholds.exists(_.name.getOrElse("").toLowerCase == "alerte") => 4 // "Seuil d'alerte"
    case _ if m.overrunThresholds.exists(_.name.getOrElse("").toLowerCase.contains("alerte r")) => 3 // "Seuil d'alerte renforcée"
    case _ if m.overrunThresholds.exists(_.name.getOrElse("").toLowerCase.contains("crise")) => 2 // "Seuil de crise"
    case _ => 1
  }

    // With steps 0,10,…,60,70, a score of 25 first meets 30 at index 3, giving 2 and the letter E
    // in the reversed list; 65 gives 6, which is A. A score of 0, a missing score or one above 70
    // all end at index 0, which is G.
    def getEcoNote(steps: Seq[Double], score : Option[Double]) : Option[String] = {
      val index = steps.indexWhere(_ >= score.getOrElse[Double](0)) -1
      Some(Seq("A", "B", "C", "D", "E", "F", "G").reverse.apply(if(index > 0) index else 0))
    }

    // The gauge is built as in the dashboard. Each stored daily row is wrapped with no strategies
    // and given its eco note, and is returned along with all strategies and all doses. A missing
    // max EE setting throws straight to the caller, since there is no Try here.
    def getRseauHistory(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    val (daily, strategies) = RSEauDao.getHistory()

    val parameters = SieauParametersDao.getAll(Some("RSEau"))
    val maxEE = SettingUtil.getSIEauSettingDouble(parameters, "RSEau_Max_EE").getOrElse(throw new Exception("No Max EE on parameters"))
    val gaugeSteps: Seq[Double] = (BigDecimal(0.0) until BigDecimal(maxEE) by BigDecimal(maxEE/7)).map(nb => MathUtil.roundAt2(nb.toDouble))

    Json.obj(
      "results" -> Json.toJson(daily.map{d =>
        new RSEauDaily(d, Nil).copy(ecoNote = getEcoNote(gaugeSteps :+ maxEE, d.EEE))
      }
      ),
      "strategies" -> Json.toJson(strategies),
      "doses" -> Json.toJson(SGDoseDao.getDoses())
    ).toString()
  }

  def purgeHistory(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    // History is purged before doses, and the two returned counts are added together under
    // "delete".
    Json.obj("delete" -> (RSEauDao.purgeHistory() + SGDoseDao.purgeDoses())).toString()
  }
}
