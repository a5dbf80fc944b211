/*
 * Binds the risk module's jobs to the job queue. initRPC2 pairs each routing key with a handler
 * built by job, which parses the JobInput and passes it to a model calculation, a map-situation
 * launch or the alert job. The alert job checks each configured station in turn. It loads the
 * station for its type, compares its two last measures with its thresholds to open, change, end or
 * refresh a threshold alert event, then checks the age of the last measure to open or close a
 * missing-data event. Events are looked up per station and job, named by threshold id or by the
 * hour limit.
 */
package Alerting.controllers

import javax.inject.{Inject, Singleton}

import Alerting.constants.AlertTypeContants
import Alerting.controllers.calcul.ModelCalculController
import Alerting.controllers.calcul.mapSituation.MapSituationJobController
import Alerting.domain.{AlertJobParameters, AlertParameter}
import Alerting.utils.AlertUtils
import anorm.SqlParser.{get, int, str}
import anorm._
import fr.aquasys.daeau.hydrometry.chronic.HydroChronicDao
import fr.aquasys.daeau.hydrometry.itf.HydrologicalStationDao
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.piezometry.itf.{PiezometerDaeau, PiezometerMeasureDao}
import fr.aquasys.daeau.pluviometry.itf.PluvioChronicDao
import fr.aquasys.daeau.station.itf.{DataTypeDao, StationThresholdDao}
import fr.aquasys.daeau.station.model.{MeasureDate, StationLight}
import fr.aquasys.rabbitmq.api.constant.RiskRouting
import fr.aquasys.rabbitmq.api.{AquaparcOptions, RPC2}
import fr.aquasys.rabbitmq.domain.JobInput
import fr.aquasys.rabbitmq.util.{ErrorUtil, JobLogUtil, LogUtil}
import fr.aquasys.utils.StationTypeUtil
import fr.aquasys.utils.StationTypeUtil.{HYDROMETRY, PIEZOMETRY, PLUVIOMETRY}
import org.joda.time.DateTime
import play.api.Configuration
import play.api.db.Database
import play.api.libs.json.{JsError, JsNull, JsSuccess, JsValue, Json}

import scala.util.{Failure, Success, Try}

/**
  * Receives job messages (a JobInput as JSON) on the job queue, one routing key per job, runs the
  * job and replies with a small JSON status, e.g. {"status":"OK","jobExecutionId":12}.
  */
@Singleton
class AlertJobController @Inject()(implicit ModelCalculController: ModelCalculController,
                                   MapSituationJobController: MapSituationJobController,
                                   alertUtils: AlertUtils,
                                   logUtil: LogUtil,
                                   hydrologicalStationDao: HydrologicalStationDao,
                                   hydroChronicDao: HydroChronicDao,
                                   piezometerDaeau: PiezometerDaeau,
                                   piezometerMeasureDao: PiezometerMeasureDao,
                                   pluvioChronicDao: PluvioChronicDao,
                                   database: Database,
                                   stationThresholdDao: StationThresholdDao,
                                   dataTypeDao: DataTypeDao,
                                   configuration: Configuration) extends RPC2 {

  /**
   * Returns the configuration, the queue and the exchange, plus one entry per routing key. job is
   * curried, so job(run) _ leaves a function of the four message arguments for the RPC layer to
   * call. The four model and map-situation handlers call their controller and then reply with
   * status. The alert handler replies with whatever alertJob returns, which may be a 400 error.
   */
  override def initRPC2(): (Configuration, String, String, Seq[((JsValue, Map[String, Any], String, String) => String, String, Option[Class[_]], Option[AquaparcOptions])]) = {
    (configuration, RiskRouting.RISK_JOB_QUEUE, RiskRouting.RISK_JOB_EXCHANGE,
      Seq((job(j => { ModelCalculController.calculateModelsManually(j); status(j) }) _, RiskRouting.RISK_JOB_MODELS_MANUAL, Some(JobInput.format.getClass), None),
        (job(j => { ModelCalculController.calculateModelsScheduled(j); status(j) }) _, RiskRouting.RISK_JOB_MODELS_SCHEDULED, Some(JobInput.format.getClass), None),
        (job(j => { MapSituationJobController.launchManuallyMapSituations(j); status(j) }) _, RiskRouting.RISK_JOB_MAP_SITUATIONS_MANUAL, Some(JobInput.format.getClass), None),
        (job(j => { MapSituationJobController.launchScheduledMapSituations(j); status(j) }) _, RiskRouting.RISK_JOB_MAP_SITUATIONS_SCHEDULED, Some(JobInput.format.getClass), None),
        (job(alertJob) _, RiskRouting.RISK_JOB_ALERT, Some(JobInput.format.getClass), None))
    )
  }

  /** Reads the JobInput of the message and runs the job; an unreadable message is answered with a 400 error. */
  def job(run: JobInput => String)(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // The whole message is parsed as a JobInput; when parsing fails, run is never called, so no
    // job work starts.
    message.validate[JobInput] match {
      case JsSuccess(input, _) => run(input)
      case e: JsError => ErrorUtil.jsonError("Bad job message: " + JsError.toJson(e).toString, 400)
    }

  /**
   * The reply for a job that ran, echoing its jobExecutionId. It carries no outcome, so
   * per-station alert errors appear only in the job log.
   */
  def status(input: JobInput): String =
    Json.obj("status" -> "OK", "jobExecutionId" -> input.jobExecutionId).toString

  /**
    * The alert job (parameters: AlertJobParameters). For each station: the threshold alerts when it has thresholds
    * (those of the data type, only thresholdId when given), the missing-data alert when a time limit (hours) is given.
    * A station that fails is logged and the next one runs.
    */
  def alertJob(job: JobInput): String = job.parameters.getOrElse(JsNull).validate[AlertJobParameters] match {
    // Missing parameters become JsNull, which fails validation and gives this 400 answer before
    // any station is checked.
    case e: JsError => ErrorUtil.jsonError("Bad alert job parameters: " + JsError.toJson(e).toString, 400)
    case JsSuccess(params, _) =>
      // Each alert runs in its own Try. An exception from one station is logged to the job log
      // under that station id and the loop goes on; status is still returned after all of them.
      params.alerts.foreach(alert => Try(alertStation(job, params, alert)) match {
        case Failure(e) =>
          logUtil.printError(e)
          JobLogUtil.log(job.jobExecutionId, JobState.ERROR, "Alert failed : " + e.getMessage, alert.stationId.toString)
        case Success(_) =>
      })
      status(job)
  }

  private def alertStation(job: JobInput, params: AlertJobParameters, alert: AlertParameter): Unit = {
    // params.stationType is read once for the whole job, so every alert in the list is looked up
    // as a station of that type.
    val stationType = StationTypeUtil.StationType(params.stationType)
    // Without a typeId: the hydrometric type 4 and the piezometric level -1, the defaults of the map situations, and rain (1) for pluviometers.
    val (station, typeId) = stationType match {
      // Each branch gives the station as an optional StationLight plus the data type to check. The
      // pluviometer is read with SQL from the pluviometres table, and singleOpt gives None when no
      // row matches.
      case HYDROMETRY => (hydrologicalStationDao.getCodes(Some(Seq(alert.stationId))).headOption
        .map(s => StationLight(s.id, stationType, Some(s.code), s.name)), alert.typeId.getOrElse(4))
      case PIEZOMETRY => (piezometerDaeau.find(alert.stationId)
        .map(s => StationLight(s.id.toInt, stationType, Some(s.code), s.name)), alert.typeId.getOrElse(-1))
      case PLUVIOMETRY => (database.withConnection { implicit c =>
        SQL"SELECT id, code, nom FROM pluviometres WHERE id = ${alert.stationId}".as((int("id") ~ str("code") ~
          get[Option[String]]("nom")).map { case id ~ code ~ name => StationLight(id, stationType, Some(code), name) }.singleOpt)
      }, alert.typeId.getOrElse(1))
      // Any other station type throws, and alertJob logs that as a failure for this station.
      case other => throw new Exception("Unsupported station type : " + other)
    }
    val st = station.getOrElse(throw new Exception("Station not found : " + alert.stationId))
    alertUtils.logAlertWarningsPhoneNumbersEmails(params.alertTypes, params.phoneNumbers, params.emails, job.jobExecutionId, st.code.get)

    // Keeps the station's thresholds that match thresholdId when one is given and whose data type,
    // when set, equals typeId as text. For example, typeId -1 keeps thresholds with dataType "-1"
    // or none.
    val thresholds = stationThresholdDao.get(st.code.get, stationType)
      .filter(t => alert.thresholdId.forall(t.id.contains) && t.dataType.forall(_ == typeId.toString))
    if (thresholds.nonEmpty) {
      val measures = alertUtils.getLast2Measures(st, typeId)
      // Pairs each threshold with whether an event named THRESHOLD_<id> is already open for this
      // station and job, that is, the state before this run.
      val openEvents = thresholds.map(t => (t, alertUtils.hasAlertEvent(st, job.jobId, "THRESHOLD_" + t.id.get)))
      // Debounce: a threshold whose two last measures disagree keeps the state of its open event.
      val allNewAlerts = openEvents.map { case (t, open) => alertUtils.checkMeasure(t, measures) match {
        case AlertTypeContants.ALERT => (t, true)
        case AlertTypeContants.NO_ALERT => (t, false)
        case _ => (t, open)
      } }
      (alertUtils.getMaxThresholdAlert(openEvents), alertUtils.getMaxThresholdAlert(allNewAlerts)) match {
        case (None, Some(t)) => alertUtils.sendAlertFromJob(st, job.jobExecutionId, job.jobId, t, params.emails,
          params.phoneNumbers, params.alertTypes, measures.head, allNewAlerts)
        case (Some(old), Some(t)) if old.id != t.id => alertUtils.sendChangeAlertFromJob(st, job.jobExecutionId, job.jobId,
          old, t, params.emails, params.phoneNumbers, params.alertTypes, measures.head, allNewAlerts)
        case (Some(old), None) => alertUtils.sendEndAlertFromJob(st, job.jobExecutionId, job.jobId, old, emails = params.emails,
          alertTypes = params.alertTypes, phoneNumbers = params.phoneNumbers, measure = measures.head, allNewAlerts = allNewAlerts)
        case _ => alertUtils.updateEventsWithAlerts(st, job.jobId, allNewAlerts)
      }
    }

    // timeLinitMissingData is in hours; when it is absent, the missing-data check is skipped.
    alert.timeLinitMissingData.foreach { hours =>
      val lastDate = stationType match {
        case HYDROMETRY => hydroChronicDao.getLastMeasureDate(st.id, typeId)
        case PIEZOMETRY => piezometerMeasureDao.getLastMeasures(Seq(st.id), typeId).headOption.map(_.date)
        case PLUVIOMETRY => pluvioChronicDao.getLastMeasureDate(st.id)
      }
      // No measure at all counts as missing, because forall is true on None. For example, with 24
      // hours, a last measure 30 hours old triggers the alert, while one 2 hours old closes any
      // open MISSING_MEASURE_24 event.
      if (lastDate.forall(_.isBefore(DateTime.now.minusHours(hours)))) {
        // sendAlertNoMeasureFromJob always sends: once per open event.
        if (!alertUtils.hasAlertEvent(st, job.jobId, "MISSING_MEASURE_" + hours)) {
          // The data type list is read only to name the type in the alert; an unknown typeId falls
          // back to its number as text.
          val dataTypes = stationType match {
            case HYDROMETRY => dataTypeDao.getHydroDataTypes()
            case PIEZOMETRY => dataTypeDao.getPiezoDataTypes()
            case PLUVIOMETRY => dataTypeDao.getPluvioDataTypes()
          }
          alertUtils.sendAlertNoMeasureFromJob(st, lastDate.map(MeasureDate), job.jobExecutionId, job.jobId, params.emails,
            params.phoneNumbers, params.alertTypes, hours, dataTypes.find(_.id == typeId).flatMap(_.name).getOrElse(typeId.toString))
        }
      } else alertUtils.closeEventNoMeasureIfExists(st, job.jobId, hours)
    }
  }
}
