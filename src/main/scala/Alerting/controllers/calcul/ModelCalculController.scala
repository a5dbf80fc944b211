/*
 * Runs the prediction models attached to piezometry or hydrometry stations, from either the manual
 * or the scheduled job entry point. executeModels resolves each model's station code and the last
 * measure date of its station, then dispatches on the model type. Non-periodic types call their
 * own calculator once, while the other types go through calculateModelPeriod over a date range and
 * then get prediction performance computed. Each model's progress is recorded through
 * IAEauModelDao status values: 4 when the calculation starts, 3 on failure and 1 on success. The
 * JSON entry points validate their payload with modelReads and answer a JSON error with code 400
 * when it fails.
 */
package Alerting.controllers.calcul

import javax.inject.{Inject, Singleton}

import Alerting.controllers.calcul.arima.ARIMA_Controller
import Alerting.controllers.calcul.augures.AuguresModel
import Alerting.controllers.calcul.meteoNappes.MeteoNappesController
import Alerting.controllers.calcul.perceptron.PerceptronModel
import Alerting.controllers.calcul.perceptronGeneric.PerceptronGenericModel
import Alerting.controllers.calcul.rseau.OptirrigModel
import Alerting.controllers.calcul.rseau.territoryAgri.TerritoryAgriModel
import Alerting.controllers.calcul.scikitLearnGeneric.ScikitLearnGenericModel
import Alerting.controllers.calcul.tarri_brgm.TarriBRGM_Controller
import fr.aquasys.daeau.hydrometry.chronic.HydroChronicDao
import fr.aquasys.daeau.hydrometry.itf.HydrologicalStationDao
import fr.aquasys.daeau.iaeau.dao.{IAEauModelDao, PredMeasuresDao}
import fr.aquasys.daeau.iaeau.model.IAEauModel
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.piezometry.itf.{PiezometerDaeau, PiezometerMeasureDao}
import fr.aquasys.daeau.station.model.StationCode
import fr.aquasys.rabbitmq.domain.JobInput
import fr.aquasys.rabbitmq.util.{ErrorUtil, JobLogUtil, LogUtil}
import fr.aquasys.utils.{DateTimeFormatUtil, DateUtil, StationTypeUtil}
import StationTypeUtil.{HYDROMETRY, PIEZOMETRY}
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, JsValue, Reads}

import scala.annotation.tailrec
import scala.util.{Failure, Success, Try}

@Singleton
class ModelCalculController @Inject()(implicit logUtil: LogUtil,
                                     IAEauModelDao: IAEauModelDao,
                                     piezometerDaeau: PiezometerDaeau,
                                     PiezometerMeasureDao: PiezometerMeasureDao,
                                     hydroChronicDao: HydroChronicDao,
                                     hydrologicalStationDao: HydrologicalStationDao,
                                     OptirrigModel: OptirrigModel,
                                     TerritoryAgriModel: TerritoryAgriModel,
                                     AuguresModel: AuguresModel,
                                     PerceptronModel: PerceptronModel,
                                     MeteoNappesController: MeteoNappesController,
                                     PerceptronGenericModel: PerceptronGenericModel,
                                     TarriBRGM_Controller: TarriBRGM_Controller,
                                     ARIMA_Controller: ARIMA_Controller,
                                     PredMeasuresDao: PredMeasuresDao,
                                     ScikitLearnGenericModel: ScikitLearnGenericModel) {

  /**
   * Types listed here are computed by one call to their own controller with no date range, and get
   * no prediction-performance calculation afterwards.
   */
  val NON_PERIODIC_MODELS = Seq[String]("OPTIRRIG", "TERRITORY_AGRI", "METEO_NAPPES")

  /**
   * Picks the piezometer or hydrometry code list from the model's station type and takes the entry
   * whose id equals model.idStation, throwing when none matches. For typeModel "ARIMA", station
   * code "X" and idModel 7, it returns ("ARIMA-X-7", "X"): the first value tags job log lines and
   * the second is passed to the calculators.
   */
  def getLogCode(model: IAEauModel, piezoCodes: Seq[StationCode], hydroCodes: Seq[StationCode]): (String, String) = {
    val code = (StationTypeUtil.StationType(model.stationType) match {
      case PIEZOMETRY => piezoCodes
      case HYDROMETRY => hydroCodes
    }).find(_.id == model.idStation)
      .getOrElse(throw new Exception("Station piézo not found : " + model.idStation)).code
    (model.typeModel + "-" + code + "-" + model.idModel, code)
  }

  /**
   * None means the station has no measure of the model's data type, and executeModels then logs
   * NOTHING_TO_DO and leaves the model's status unchanged.
   */
  def getLastDate(model: IAEauModel): Option[DateTime] = {
    StationTypeUtil.StationType(model.stationType) match {
      case PIEZOMETRY => PiezometerMeasureDao.getLastMeasures(Seq(model.idStation), model.typeId).headOption.map(_.date)
      case HYDROMETRY => hydroChronicDao.getLastMeasureDate(model.idStation, model.typeId)
    }
  }

  /**
   * Takes the models the DAO reports as to be calculated for both station types; the user defaults
   * to "ADMIN" when the message carries none.
   */
  def calculateModelsManually(message: JobInput): Unit = {
    implicit val jobExecutionId: Long = message.jobExecutionId
    executeModels(IAEauModelDao.getModelsToCalculate(StationTypeUtil.PIEZOMETRY) ++
      IAEauModelDao.getModelsToCalculate(StationTypeUtil.HYDROMETRY), message.user.getOrElse("ADMIN"))
  }

  /**
   * Same flow as the manual entry point, but over the models the DAO reports as scheduled.
   */
  def calculateModelsScheduled(message: JobInput): Unit = {
    implicit val jobExecutionId: Long = message.jobExecutionId
    executeModels(IAEauModelDao.getModelsScheduled(StationTypeUtil.PIEZOMETRY) ++
      IAEauModelDao.getModelsScheduled(StationTypeUtil.HYDROMETRY), message.user.getOrElse("ADMIN"))
  }

  def executeModels(models: Seq[IAEauModel], user: String)(implicit jobExecutionId: Long): Unit = {
    val piezoModels = models.filter(m => StationTypeUtil.StationType(m.stationType) == StationTypeUtil.PIEZOMETRY)
    val hydroModels = models.filter(m => StationTypeUtil.StationType(m.stationType) == StationTypeUtil.HYDROMETRY)
    // Station codes are loaded only when at least one model of that type exists, so a run with
    // only hydrometry models skips the piezometer query; piezometer ids are narrowed with toInt to
    // match StationCode.
    val piezoCodes = (if (piezoModels.nonEmpty) piezometerDaeau.getAllCodes() else Seq())
      .map(c => StationCode(c.id.toInt, c.code, None))
    val hydroCodes = (if (hydroModels.nonEmpty) hydrologicalStationDao.getCodes() else Seq())
      .map(c => StationCode(c.id, c.code, None))

    // Each model is wrapped in its own Try, so an error is logged against that model and the loop
    // goes on with the next one.
    models.foreach(model => Try(getLogCode(model, piezoCodes, hydroCodes)) match {
      // A missing station code fails this model alone (status 3); the remaining models still run.
      case Failure(exception) =>
        JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during model execution : " + exception.getMessage, model.typeModel + "-" + model.idModel)
        IAEauModelDao.update(model.idStation, model.stationType, model.copy(status = Some(3), jobExecutionId = Some(jobExecutionId)), user)
      case Success((logCode, stationCode)) =>
      JobLogUtil.log(jobExecutionId, JobState.INFO, "Launch model " + model.name.getOrElse("") + " [" + model.typeModel + "]", logCode)

      (getLastDate(model) match {
        case None =>
          JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "No measures on model station", logCode)
        case Some(lastDate) =>
          // Status 4 is written before the calculation, so a model whose run is still going shows
          // this value.
          IAEauModelDao.update(model.idStation, model.stationType, model.copy(status = Some(4), jobExecutionId = Some(jobExecutionId)), user)
          Try {
            if (NON_PERIODIC_MODELS.contains(model.typeModel))
              model.typeModel match {
                case "METEO_NAPPES" =>
                  val piezoFound = piezometerDaeau.find(model.idStation).getOrElse(
                    throw new Exception("No piezo found for model : " + model.name.getOrElse("unknown"))
                  )
                  MeteoNappesController.calculateMeteoNappes(model, piezoFound, jobExecutionId)
                case "OPTIRRIG" => OptirrigModel.calculateOptirrig(jobExecutionId)
                case "TERRITORY_AGRI" => TerritoryAgriModel.calculateTerritoryAgriModel()(jobExecutionId)
              }
            else {
              // Builds the date range. In "period" mode, with simulationDate Jan 1,
              // simulationEndDate Jan 10 and lastDate Jan 5, the range is Jan 1 to Jan 5, so no
              // date after the last measure is computed. In "date" mode, the earlier of lastDate
              // and simulationDate is used as a single day. Missing dates default to now, and any
              // other mode computes lastDate alone.
              val (start, end) = model.calculationMode match {
                case Some("period") =>
                  (model.simulationDate.getOrElse(new DateTime()),
                    List(lastDate, model.simulationEndDate.getOrElse(new DateTime())).minBy(_.getMillis))
                case Some("date") =>
                  val m = List(lastDate, model.simulationDate.getOrElse(new DateTime())).minBy(_.getMillis)
                  (m, m)
                case _ => (lastDate, lastDate)
              }

              // The start is set to noon and the end to 13:00, matching the normalisation in
              // calculateModelPeriod so that the end day is included.
              calculateModelPeriod(model, user,
                start.withTime(12,0,0,0),
                end.withTime(13,0,0,0),
                logCode, stationCode, jobExecutionId)
              // Only "lastMeasure" mode purges this model's stored predictions before the last
              // date, after the new calculation is done.
              if (model.calculationMode.contains("lastMeasure")) {
                PredMeasuresDao.purgeMeasuresBeforeLastDate(model.idStation, model.typeId, model.stationType, Some(model.idModel), Some(model.typeModel))
              }

              // Performance is computed once, after every date of the range has been calculated.
              PredMeasuresDao.calculatePredPerfs(model.idStation, stationCode, model.typeId,
                model.stationType, Some(model.idModel), Some(model.typeModel), Some(jobExecutionId))
            }
          } match {
            // Any exception from the dispatch, the date loop, the purge or the performance step
            // lands here and sets status 3.
            case Failure(exception) =>
              JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during model execution : " + exception.getMessage, logCode)
              logUtil.printError(exception)
              exception.printStackTrace()
              IAEauModelDao.update(model.idStation, model.stationType,
                model.copy(status = Some(3), jobExecutionId = Some(jobExecutionId)), user)
            case Success(_) =>
              // For ARIMA, this method writes no status 1 on success.
              if (!List("ARIMA").contains(model.typeModel))
                IAEauModelDao.update(model.idStation, model.stationType,
                  model.copy(status = Some(1), jobExecutionId = Some(jobExecutionId)), user)
          }
      })
    })
  }

  /**
   * Calls the model's calculator once per date, from current up to end inclusive, stepping by
   * recurPeriod ("months", "weeks", otherwise days). With current Jan 1 and end Jan 3 in day mode,
   * it calculates Jan 1, Jan 2 and Jan 3. The tail recursion keeps long ranges from growing the
   * stack.
   */
  @tailrec
  private def calculateModelPeriod(model: IAEauModel, user: String, current: DateTime, end: DateTime,
                                  logCode: String, stationCode: String, jobExecutionId: Long): Unit = {

    // Both dates are reset to fixed hours, so only their days are compared. A weekly step from Jan
    // 1 with end Jan 10 runs Jan 1 and Jan 8, then stops at Jan 15.
    if (current.withTime(12,0,0,0).getMillis <= end.withTime(13,0,0,0).getMillis) {

      JobLogUtil.log(jobExecutionId, JobState.INFO, "Launch calculation for date : " + DateUtil.getDate(current), logCode)
      // A type without a case here throws a MatchError, which the Try in executeModels turns into
      // status 3.
      model.typeModel match {
        case "PMC_GENERIC" =>
          PerceptronGenericModel.calculatePerceptronGeneric(model, logCode, Some(jobExecutionId), current)
        case "TARRI_BRGM" =>
          TarriBRGM_Controller.calculateTarriBRGM(model, logCode, stationCode, current, Some(jobExecutionId))
        case "PERCEPTRON" =>
          PerceptronModel.calculatePerceptron(model, logCode, stationCode, Some(jobExecutionId), current)
        case "AUGURES" =>
          AuguresModel.calculateAugures(model, logCode, stationCode, current, Some(jobExecutionId))
        case "ARIMA" =>
          ARIMA_Controller.calculateARIMA(model, logCode, stationCode, Some(jobExecutionId), user, current)
        case "SCIKIT_LEARN_GENERIC" =>
          ScikitLearnGenericModel.calculateScikitLearnGeneric(model, logCode, stationCode, Some(jobExecutionId), user, current)
      }
      // The next date is derived from the current one, so monthly steps follow Joda month
      // arithmetic, for example Jan 31 plus one month gives Feb 28 or 29.
      calculateModelPeriod(model, user,
        model.recurPeriod match {
          case Some("months") => current.plusMonths(1)
          case Some("weeks")  => current.plusWeeks(1)
          case  _ => current.plusDays(1)
        } ,
        end, logCode, stationCode, jobExecutionId)

    }
  }

  /**
   * Expects a JSON object with "model", "user" and "simulationDate" fields, the date parsed with
   * the shared datetime format, and yields them as one tuple.
   */
  val modelReads: Reads[(IAEauModel, String, DateTime)] = (
    (JsPath \ "model").read[IAEauModel](IAEauModel.format) and
      (JsPath \ "user").read[String] and
      (JsPath \ "simulationDate").read[DateTime](DateTimeFormatUtil.datetimeFormat)
    ).tupled

  /**
   * A payload that fails modelReads yields a JSON error carrying the validation details and code
   * 400.
   */
  def executeModelSync(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(IAEauModel, String, DateTime)](modelReads).fold(
      error => {
        ErrorUtil.jsonError("Can't validate model input params : " + error.toString(), 400)
      },
      _ => {
        throw new Exception("Method not implemented anymore")
      }
    )
  }

  /**
   * A payload that fails modelReads yields the same 400 JSON error as executeModelSync.
   */
  def executeModelHot(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(IAEauModel, String, DateTime)](modelReads).fold(
      error => {
        ErrorUtil.jsonError("Can't validate model input params : " + error.toString(), 400)
      },
      _ => {
        throw new Exception("Method not implemented anymore")
      }
    )
  }

}
