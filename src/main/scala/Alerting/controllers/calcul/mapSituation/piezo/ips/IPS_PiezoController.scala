/*
 * Computes the IPS indicator for the piezometers selected by a piezometry map situation and stores
 * one result per station and date. calculateIPSMap parses the situation's JSON params and loads
 * the station codes. For each station it picks one date or a recurring period, then calls
 * getPiezoIPS for every date. getPiezoIPS gets monthly averages and posts them to a remote IPS web
 * service, turning known failures into an IPS_Result carrying a comment key. All results and the
 * updated situation are written in one final transaction, while progress is saved every 20
 * stations in separate transactions.
 */
package Alerting.controllers.calcul.mapSituation.piezo.ips

import javax.inject.Inject

import fr.aquasys.daeau.iaeau.constants.IndicatorConstants
import fr.aquasys.daeau.iaeau.dao.{CalculatedMeasureDao, IAEauModelDao}
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.piezometry.itf.{MapSituationDao, PiezometerDaeau, PiezometerMeasureDao}
import fr.aquasys.daeau.piezometry.model.PiezometerCode
import fr.aquasys.daeau.piezometry.model.mapSituation.MapSituation
import fr.aquasys.daeau.station.links.landmark.{StationChartLandmarks, StationLandmarkDao}
import fr.aquasys.daeau.station.mapSituation.ips.IPS_Result
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{JobLogUtil, StationTypeUtil}
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.json.{JsError, JsNull, JsObject, Json}
import play.api.libs.ws.WSClient

import scala.annotation.tailrec
import scala.concurrent.Await
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._
import scala.language.postfixOps
import scala.util.{Failure, Success, Try}

/**
 * All collaborators arrive as implicit constructor parameters, and the only class-level state is
 * the two immutable lookup maps at the end.
 */
class IPS_PiezoController @Inject()()(implicit logUtil: LogUtil, MapSituationDao: MapSituationDao, JobLogUtil: JobLogUtil,
                                    database: Database, piezometerDaeau: PiezometerDaeau,
                                    piezometerMeasureDao: PiezometerMeasureDao, ws: WSClient,
                                    CalculatedMeasureDao: CalculatedMeasureDao, IAEauModelDao: IAEauModelDao,
                                    StationLandmarkDao: StationLandmarkDao){

  /**
    * Calculates all IPS for this piezometer map situation
    * @param mapSituation map situation to calculate
    */
  def calculateIPSMap(mapSituation: MapSituation)(implicit jobExecutionId: Long): Unit = {
    // Everything runs inside this Try, so any exception thrown during the whole calculation ends
    // in the Failure branch, which logs it and marks the situation with status 2.
    Try{
      // A missing params string becomes an empty string, which Json.parse rejects by throwing, so
      // that case reaches the outer Failure directly instead of the JsError branch.
      val params = Json.parse(mapSituation.params.getOrElse("")).validate[IPS_Params].fold(
        error => {
          JobLogUtil.log(jobExecutionId, JobState.ERROR, "Can't read params : " + error.toString(), "")
          // Throwing after logging stops the calculation; the outer Failure then logs a second
          // error line and sets status 2.
          throw new Exception("Can't read params : " + error.toString())
        },
        params => params)
      // The logged copy replaces stationIds with null, so the log line does not list every
      // selected station id.
      JobLogUtil.log(jobExecutionId, JobState.INFO, "Params : " + (Json.toJson(params).as[JsObject]
        ++ Json.obj("stationIds" -> JsNull)).toString(), "")

      // A single second-precision "now" is shared by every station, so all default dates and all
      // comparisons use the same reference instant.
      val now = new DateTime().withMillisOfSecond(0)
      // simulationDate only moves forward: each branch below keeps the max of it and the date
      // used, so it ends as the latest date computed, never earlier than now.
      var simulationDate = now
      val typeId = mapSituation.typeId.getOrElse(-1)
      // When allStations is not true, only the listed stationIds are loaded, and an absent list
      // gives an empty selection.
      val codes = if(params.allStations.contains(true)) piezometerDaeau.getAllCodes() else piezometerDaeau.getAllCodes(Some(params.stationIds.getOrElse(Seq())))

      // Landmarks are loaded once for all stations; getPiezoIPS looks them up by station id to
      // turn the last measure into a depth.
      val stationsLandmarks = StationLandmarkDao.getChartLandmarks(codes.map(_.id.toInt))

      val ipsCalculated = codes.zipWithIndex.flatMap({ case (piezo, idx) =>
        // Progress is saved every 20 stations, skipping index 0, with integer division: index 20
        // of 30 codes stores 66, and index 40 of 200 stores 20.
        if(idx%20==0 && idx > 0) {
          database.withTransaction(implicit c => {
            MapSituationDao.setProgressWC(StationTypeUtil.PIEZOMETRY, mapSituation.id, 100*idx/codes.length)
            c.commit()
          })
        }

        // With prediction on, the model with the latest updateDate is used; a model without
        // updateDate counts as time 0, so it loses to any dated model.
        val foundModel = if(mapSituation.usePredict.contains(true)) {
          val piezoModels = IAEauModelDao.getModels(piezo.id.toInt, StationTypeUtil.PIEZOMETRY)
          if(piezoModels.isEmpty) None else Some(piezoModels.maxBy(m => m.updateDate.map(_.getMillis()).getOrElse(0L)))
        }else None
        val modelId = foundModel.map(_.idModel)

        // This is queried only when a model was found, and its result replaces endPeriod as the
        // period end.
        val maxPredictDate = modelId.flatMap(i => CalculatedMeasureDao.geMaxDateModelMeasure(piezo.id.toInt,
          StationTypeUtil.PIEZOMETRY, Some(i), Some(now)))
        // A found model forces "period", but the guard below still requires startPeriod, endPeriod
        // and recurrence; otherwise the default branch computes at now.
        val usedCalculType = if(foundModel.isDefined) Some("period") else mapSituation.calculType
        // The start is chosen from the situation's own calculType, not the forced one, so "daily"
        // or "now" with a model still starts at now.
        val usedStart = if(mapSituation.calculType.contains("daily") || mapSituation.calculType.contains("now")) now
        else mapSituation.startPeriod.getOrElse(now)
        val usedEnd = if(maxPredictDate.isDefined) maxPredictDate.get
        else mapSituation.endPeriod.getOrElse(now)

        usedCalculType match {
          // Example: monthly recurrence from 1 Jan to 1 Mar gives three results (1 Jan, 1 Feb, 1
          // Mar); a start after the end gives none.
          case Some("period")
            if mapSituation.startPeriod.isDefined && mapSituation.endPeriod.isDefined && mapSituation.recurrence.isDefined =>
            simulationDate = Seq[DateTime](simulationDate, usedEnd).maxBy(_.getMillis)
            getIPSPeriod(piezo, mapSituation.recurrence.get, params, Seq(), usedStart.withMillisOfSecond(0),
              usedEnd.withMillisOfSecond(0), typeId, modelId, stationsLandmarks)
          // "date" computes a single IPS at startPeriod.
          case Some("date") if mapSituation.startPeriod.isDefined =>
            simulationDate = Seq[DateTime](simulationDate, mapSituation.startPeriod.get).maxBy(_.getMillis)
            Seq(getPiezoIPS(piezo, mapSituation.startPeriod.get, params, typeId, modelId, stationsLandmarks))
          // Every other case, including "daily", "now" or an incomplete period, computes one IPS
          // at now.
          case _ =>
            simulationDate = Seq[DateTime](simulationDate, now).maxBy(_.getMillis)
            Seq(getPiezoIPS(piezo, now, params, typeId, modelId, stationsLandmarks))
        }
      })

      database.withTransaction { implicit c =>
        // Only results without a comment count as successes, but commented results are stored too.
        val withResults = ipsCalculated.count(ips => ips.comment.isEmpty)
        val results = CalculatedMeasureDao.setIndicatorsWithTypeIdWC(IndicatorConstants.IPS, mapSituation.id,
          StationTypeUtil.PIEZOMETRY, ipsCalculated.map(ips => ips.toIndicator(ips.date,
            mapSituation.id)))
        // The success line is logged only when the DAO reports at least one written indicator.
        if(results > 0){
          JobLogUtil.log(jobExecutionId, JobState.SUCCESS, withResults + " IPS calculated with success.", "")
        }

        // status 1 is written on success, and the failure branch writes 2.
        MapSituationDao.updateWC(StationTypeUtil.PIEZOMETRY, mapSituation.copy(simulationDate = Some(simulationDate),
          lastExecution = Some(new DateTime()), nbResults = Some(withResults), status = Some(1), progress = Some(100)))
      }
    } match {
      case Success(_) =>
      case Failure(e) =>
        logUtil.printError(e)
        JobLogUtil.log(jobExecutionId, JobState.ERROR,
          "Error on IPS map calculation " + mapSituation.id + " : " + mapSituation.name.getOrElse("") +
            ", " + e.getMessage, "")
        // Status 2 is written outside any transaction, because the transaction used by the success
        // path may have been the part that failed.
        MapSituationDao.update(StationTypeUtil.PIEZOMETRY, mapSituation.copy(status = Some(2)))
    }

  }

  /**
    * Browse the period to calculate all piezometer's IPS
    * @param piezo piezometer to calculate IPS
    * @param recurrence recurrence type ("month", "week" or "day" are expected)
    * @param params IPS calculation parameters
    * @param results results that have already been calculated
    * @param start start date of the period
    * @param end end date of the period
    */
  @tailrec
  private def getIPSPeriod(piezo: PiezometerCode, recurrence: String, params: IPS_Params, results: Seq[IPS_Result],
                           start: DateTime, end: DateTime, typeId: Int, modelId: Option[Int],
                           stationsLandmarks: Seq[StationChartLandmarks])(implicit jobExecutionId: Long): Seq[IPS_Result] = {
    // Recursion stops once start passes end, so an end date hit exactly is still included.
    if (start.getMillis > end.getMillis)
      results
    else {
      val time = recurrence match {
        case "month" => start.plusMonths(1)
        case "week" => start.plusWeeks(1)
        // Any other recurrence value throws a MatchError, which reaches calculateIPSMap's Try and
        // fails the whole map.
        case "day" => start.plusDays(1)
      }
      // Appending with :+ keeps results in chronological order, and the tail call keeps stack use
      // flat for long daily periods.
      getIPSPeriod(piezo, recurrence, params, results :+ getPiezoIPS(piezo, start, params, typeId, modelId, stationsLandmarks),
        time, end, typeId, modelId, stationsLandmarks)
    }
  }

  /**
    * Calculates the IPS for one piezometer
    * @param piezo piezometer to calculate
    * @param ipsDate end date of IPS calculation
    * @param params IPS calculation parameters
    */
  def getPiezoIPS(piezo: PiezometerCode, ipsDate: DateTime, params: IPS_Params, typeId: Int,
                  modelId: Option[Int], stationsLandmarks: Seq[StationChartLandmarks])(implicit jobExecutionId: Long): IPS_Result = {
    // Start and end are both ipsDate; every outcome below is a copy of this base.
    val baseResult = IPS_Result(piezo.id.toInt, ipsDate, ipsDate, calculationDate = Some(new DateTime()))

    // History depth defaults to 10 years and the allowed gap without measures to 30 days;
    // usePredict is Some(true) only when a model id exists.
    piezometerMeasureDao.getAllMonthAverages(piezo.id.toInt, Some(ipsDate), params.nbYearsHistoRequired.getOrElse(10),
      typeId, Some(params.validOnly), nbDaysWithoutMeasuresMax = params.nbDaysWithoutMeasuresMax.getOrElse(30),
      usePredict = modelId.map(_=>true), modelId = modelId) match {

      // Failures are classified by message prefix; String.valueOf turns a null message into
      // "null", which falls through to the generic case.
      case Failure(e) if String.valueOf(e.getMessage).startsWith("No measures") =>
        JobLogUtil.log(jobExecutionId, JobState.INFO, "No measures found for this station", piezo.code)
        baseResult.copy(comment = Some("ind_NoMeasures"))

      case Failure(e) if String.valueOf(e.getMessage).startsWith("Need ") =>
        JobLogUtil.log(jobExecutionId, JobState.INFO, "Need minimum of " +
          params.nbYearsHistoRequired.getOrElse(10) + " years of data to calculate IPS", piezo.code)
        // The comment key embeds the required years, for example "ind_NotEnoughData10" with the
        // default.
        baseResult.copy(comment = Some("ind_NotEnoughData" + params.nbYearsHistoRequired.getOrElse(10)))

      case Failure(e) if String.valueOf(e.getMessage).startsWith("Last measure is too old") =>
        JobLogUtil.log(jobExecutionId, JobState.INFO, "Last measure is too old (before " +
          params.nbDaysWithoutMeasuresMax.getOrElse(30) + " days)", piezo.code)
        baseResult.copy(comment = Some("ind_LastMeasureBefore" + params.nbDaysWithoutMeasuresMax.getOrElse(30)))

      case Failure(e) =>
        JobLogUtil.log(jobExecutionId, JobState.ERROR, "Unexpected error during month averages calculation : "
          + e.getMessage, piezo.code)
        logUtil.printError(e)
        e.printStackTrace()
        baseResult.copy(comment = Some("ind_UnexpectedErrorDuringCalculation"))

      case Success(averages) =>
        // At most the 288 most recent monthly averages, 24 years of months, are sent.
        val result = averages.map(_.getSPIMeasureString()).takeRight(288)
        // The list's printed form becomes a compact array, for example "List(a, b)" becomes
        // "[a,b]".
        val measuresStrList = result.toString().replace("List(", "[").replace(")", "]")
            .replaceAll(" ", "")
        // The IPS_URL environment variable overrides the default service endpoint.
        val url = sys.env.getOrElse("IPS_URL", "http://services.ades.eaufrance.fr/ServicesPublic/ServicesEsther/1/IPS.ashx")
        // The IPS date sent is the month of the last average, not ipsDate itself.
        val body: String = "identifier=" + piezo.id + "&OutputFormat=APPLICATION/JSON&InputFormat=ARRAY&MonthlyAverages=" +
          measuresStrList + "&IPSDate=" + averages.last.month

        JobLogUtil.log(jobExecutionId, JobState.INFO, "call IPS for " + ipsDate.toString("dd/MM/YYYY") +
            ", last values : " + measuresStrList.takeRight(50), piezo.code)
        // The call blocks for up to 10 minutes; a timeout or any exception inside the mapping
        // escapes getPiezoIPS and fails the whole map situation.
        Await.result(ws.url(url).withRequestTimeout(10 minutes)
            .withHttpHeaders("Content-Type" -> "application/x-www-form-urlencoded")
            .withHttpHeaders("Content-Length" -> body.length.toString)
            .withMethod("POST")
            .withBody(body)
            .execute().map { response =>
            println("Body result")
            // A byte order mark is stripped because Json.parse would otherwise reject the body.
            val bodyResp = response.body.trim().replace("\uFEFF", "")
            println(bodyResp)
            Try(Json.parse(bodyResp)) match {
              case Success(json) =>
                json.validate[SPIResult].fold(
                  error => {
                    JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during IPS call result validation : "
                      + JsError.toJson(error).toString(), piezo.code)
                    logUtil.error("Error during IPS call result validation : " + JsError.toJson(error).toString())
                    logUtil.error("url : " + url)
                    logUtil.error("body : " + body)
                    logUtil.error("returned output : " + bodyResp)
                    baseResult.copy(comment = Some("ind_UnexpectedErrorDuringCalculation"))
                  },
                  spiResult => {
                    // A response without member is the service's error form, carrying CdError and
                    // DescriptifError.
                    spiResult.member match {
                      case None =>
                        JobLogUtil.log(jobExecutionId, JobState.WARNING, "Error returned by IPS call. (CdError "
                          + spiResult.CdError.getOrElse("(no code)") + "). Please contact BRGM support.", piezo.code)
                        JobLogUtil.log(jobExecutionId, JobState.WARNING, "Error returned : " + spiResult.DescriptifError.getOrElse("(No message)"), piezo.code)
                        JobLogUtil.log(jobExecutionId, JobState.WARNING, "Error with this url : " + url, piezo.code)
                        JobLogUtil.log(jobExecutionId, JobState.WARNING, "And this body : " + body, piezo.code)

                        logUtil.error("Error returned by IPS call : " + spiResult.DescriptifError.getOrElse("(No message)"))
                        logUtil.error("url : " + url)
                        logUtil.error("body : " + body)
                        logUtil.error("returned output : " + bodyResp)
                        baseResult.copy(comment = Some("ind_UnexpectedErrorDuringCalculation"))
                      case Some(member) =>
                        JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "IPS calculated on " + ipsDate.toString("dd/MM/YYYY"), piezo.code)

                        // Each .get assumes the service returned the ClasseIPS, IPS and
                        // TendanceIPS entries; a missing one throws and fails the whole map.
                        val SPIClass = member.find(m => "ClasseIPS" == m.id).get.result.term
                        // When the station has a landmark, the last measure is converted to a
                        // depth by subtracting it from that landmark.
                        val cote = stationsLandmarks.find(x => x.id == piezo.id.toInt).flatMap(_.lastlandmark)
                        baseResult.copy(ipsValue = member.find(m => "IPS" == m.id).get.result.value,
                          ipsClass = SPIClass,
                          trend = Some(getSPITrendValue(member.find(m => "TendanceIPS" == m.id).get.result.term.get)),
                          classLabel = SPIClass.map(c => SPIClassLabel(c)),
                          lastMeasure = piezometerMeasureDao.getLastMeasures(Seq(piezo.id.toInt), -1, Some(ipsDate)).headOption.flatMap(_.value)
                            .map(v => (if(cote.isDefined) cote.get - v else v)) // Conversion en profondeur si la cote de la station est rensignée
                        )
                    }
                  }
                )
              case Failure(e) =>
                JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during IPS call : " + e.getMessage, piezo.code)
                JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error with this url : " + url, piezo.code)
                JobLogUtil.log(jobExecutionId, JobState.ERROR, "And this body : " + body, piezo.code)
                logUtil.printError(e)
                baseResult.copy(comment = Some("ind_UnexpectedErrorDuringCalculation"))
            }
          }, 10 minutes
        )
    }
  }

  /**
   * French trend terms map to codes; getSPITrendValue sends any unknown term to 3, the same code
   * as "autre".
   */
  private val SPITrendMapping = Map("hausse" -> 0, "baisse" -> 1, "stable" -> 2, "autre" -> 3)
  /**
   * Applying this map to a class outside "1" to "7" throws NoSuchElementException.
   */
  private val SPIClassLabel = Map("1" -> "dry10y", "2" -> "dry5y", "3" -> "dry25y5", "4" -> "dry25yWet25y",
    "5" -> "wet25y5", "6" -> "wet5y10", "7" -> "wet10y")
  private def getSPITrendValue(spiTrend: String): Int = {
    // A lookup by key over the map; a term not found in it falls to the default code 3.
    SPITrendMapping.find(trend => spiTrend == trend._1)  match {
      case Some(spi) => spi._2
      case _ => 3
    }
  }

}
