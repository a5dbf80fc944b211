/*
 * Computes observation-based map indicators for hydrometry stations and saves them against a map
 * situation. calculateOndesMap reads the job's JSON params into an OndesFilter, loads every
 * observation and the selected station codes, then, in one transaction, runs calculateIndicators
 * for a single date or for each step of a period through calculateIndicatorsPeriod. The results
 * are stored as MAP_ONDES indicators, and the map situation gets its simulation date, result count
 * and status 1. Any exception is logged and sets status 2, while progress is written and committed
 * every 20 stations.
 */
package Alerting.controllers.calcul.mapSituation.hydro.ondes

import java.sql.Connection

import fr.aquasys.daeau.hydrometry.chronic.HydroChronicDao
import fr.aquasys.daeau.hydrometry.domain.HydrologicalObservation
import fr.aquasys.daeau.hydrometry.itf.HydrologicalStationDao
import fr.aquasys.daeau.iaeau.constants.IndicatorConstants
import fr.aquasys.daeau.iaeau.dao.CalculatedMeasureDao
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.piezometry.itf.MapSituationDao
import fr.aquasys.daeau.piezometry.model.mapSituation.MapSituation
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.aquasys.daeau.referentials.sandreCode.model.SandreCode
import fr.aquasys.daeau.station.mapSituation.onde.OndesResult
import fr.aquasys.daeau.station.model.StationCode
import fr.aquasys.rabbitmq.util.{JobLogUtil, LogUtil}
import fr.aquasys.utils.{DateUtil, StationTypeUtil}
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.json.{JsNull, JsObject, Json}

import scala.annotation.tailrec
import scala.util.{Failure, Success, Try}

class OndesMapController @Inject()
(implicit logUtil: LogUtil,
 database: Database,
 MapSituationDao: MapSituationDao,
 CalculatedMeasureDao: CalculatedMeasureDao,
 HydrologicalStationDao: HydrologicalStationDao,
 SandreCodeDao: SandreCodeDao,
 HydroChronicDao: HydroChronicDao
) {
  /**
   * Every exception inside the Try, including the one thrown for unreadable params, ends in the
   * Failure branch, so the caller never sees it.
   */
  def calculateOndesMap(mapSituation: MapSituation
  )(implicit jobExecutionId: Long): Unit = {
    Try({
      // Missing params become an empty string, which Json.parse rejects with an exception rather
      // than reaching the validation error branch.
      Json.parse(mapSituation.params.getOrElse("")).validate[OndesFilter].fold(
        error => {
          JobLogUtil.log(jobExecutionId, JobState.ERROR, "Can't read params : " + error.toString, "")
          throw new Exception("Can't read params : " + error.toString)
        },
        params => {
          // stationIds is replaced by null only in the logged copy, so a long id list never
          // reaches the job log.
          JobLogUtil.log(jobExecutionId, JobState.INFO, "Params : " + (Json.toJson(params).as[JsObject]
              ++ Json.obj("stationIds" -> JsNull)).toString(), "")

          // Truncated to whole seconds; it is the default simulation date both for the calculation
          // and for the stored simulationDate.
          val now = new DateTime().withMillisOfSecond(0)

          // All observations are loaded once and then filtered per station in memory by
          // calculateIndicators.
          val observations = HydrologicalStationDao.getAllObservations
          // Unless allStations is Some(true), only the listed stations are used, and an absent
          // list is passed as Some of an empty list.
          val codes = if(!params.allStations.contains(true))
            HydrologicalStationDao.getCodes(Some(params.stationIds.getOrElse(List())))
          else
            HydrologicalStationDao.getCodes()

          // The progress updates, the indicator save and the map situation update all share this
          // connection and its explicit commits.
          database.withTransaction { implicit c: Connection =>
            val observationModalites4 = SandreCodeDao.getSandreList("HYDRO.OBSERVATIONS_MODALITES_4")
            val observationModalites5 = SandreCodeDao.getSandreList("HYDRO.OBSERVATIONS_MODALITES_5")

            // A "period" needs start, end and recurrence, and "date" needs a start; any other
            // case, including an incomplete period, is computed for now.
            val values = mapSituation.calculType match {
              case Some("period")
                if mapSituation.startPeriod.isDefined && mapSituation.endPeriod.isDefined
                && mapSituation.recurrence.isDefined => calculateIndicatorsPeriod(codes, mapSituation, params,
                mapSituation.recurrence.get, observations, List(),
                mapSituation.startPeriod.get.withMillisOfSecond(0), mapSituation.endPeriod.get.withMillisOfSecond(0),
                observationModalites4, observationModalites5)
              case Some("date") if mapSituation.startPeriod.isDefined =>
                calculateIndicators(codes, mapSituation, params,
                mapSituation.startPeriod.get, observations, observationModalites4, observationModalites5)
              case _ => calculateIndicators(codes, mapSituation, params, now,
                observations, observationModalites4, observationModalites5)
            }

            // A result counts unless its resultClass is exactly "0", so a result with no class is
            // counted too.
            val valuesWithResults = values.count(!_.resultClass.contains("0"))

            if (values.isEmpty)
              JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, s"No indicators to calculate found", "")
            else {
              JobLogUtil.log(jobExecutionId, JobState.INFO, s"${values.length} indicators calculated. "
                + s"$valuesWithResults with results) Saving to DB...", "")

              // res is the count returned by the DAO, logged as the number saved.
              val res = CalculatedMeasureDao.setIndicatorsWithTypeIdWC(IndicatorConstants.MAP_ONDES, mapSituation.id,
                StationTypeUtil.HYDROMETRY, values.map(_.toIndicator))
              c.commit()

              JobLogUtil.log(jobExecutionId, JobState.SUCCESS, s"$res indicators saved with success. "
                + s"$valuesWithResults with results)", "")
            }

            // Same case split as the calculation: end of period, the given date, or now.
            val simulationDate = mapSituation.calculType match {
              case Some("period")
                if mapSituation.startPeriod.isDefined && mapSituation.endPeriod.isDefined
                  && mapSituation.recurrence.isDefined => mapSituation.endPeriod.get
              case Some("date") if mapSituation.startPeriod.isDefined => mapSituation.startPeriod.get
              case _ => now
            }

            // Status 1 with progress 100 marks the run as finished.
            MapSituationDao.updateWC(StationTypeUtil.HYDROMETRY, mapSituation.copy(
              simulationDate = Some(simulationDate.withMillisOfSecond(0)), lastExecution = Some(new DateTime()),
              nbResults = Some(valuesWithResults), status = Some(1), progress = Some(100.0)))
          }
        })
    }) match {
      case Success(_) =>
      case Failure(e) =>
        logUtil.printError(e)
        JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error on map situation " + mapSituation.id
          + " : " + mapSituation.name.getOrElse("") + ", " + e.getMessage, "")
        // Status 2 marks the failure; this update uses the non-WC DAO method, outside the
        // transaction.
        MapSituationDao.update(StationTypeUtil.HYDROMETRY, mapSituation.copy(status = Some(2)))
    }
  }

  /**
   * Tail-recursive loop that appends one full station pass per date, with the end date included.
   * For a start of Jan 1, an end of Jan 3 and "day", it runs Jan 1, 2 and 3, so each station
   * appears three times. If start is already after end, it returns the results unchanged, and any
   * other recurrence throws a MatchError that the outer Try catches.
   */
  @tailrec
  private def calculateIndicatorsPeriod(codes: Seq[StationCode], mapSituation: MapSituation, params: OndesFilter,
                                        recurrence: String, observations: Seq[HydrologicalObservation],
                                        results: Seq[OndesResult],
                                        start: DateTime, end: DateTime, observationModalites4: Seq[SandreCode],
                                        observationModalites5: Seq[SandreCode])
                                       (implicit jobExecutionId: Long, c: Connection): Seq[OndesResult] = {
    if(start.getMillis > end.getMillis) {
      results
    } else {
      val time = recurrence match {
        case "day" => start.plusDays(1)
        case "week" => start.plusWeeks(1)
        case "month" => start.plusMonths(1)
      }
        calculateIndicatorsPeriod(codes, mapSituation, params, recurrence, observations,
          results ++ calculateIndicators(codes, mapSituation, params, start, observations, observationModalites4,
            observationModalites5), time, end, observationModalites4, observationModalites5)
    }
  }

  def calculateIndicators(codes: Seq[StationCode], mapSituation: MapSituation, params: OndesFilter,
                          simulationDate: DateTime, observations: Seq[HydrologicalObservation],
                          observationModalites4: Seq[SandreCode], observationModalites5: Seq[SandreCode]
                         )(implicit jobExecutionId: Long, c: Connection): Seq[OndesResult] = {
    // Progress restarts at 0 for each date of a period. It uses integer division, so with 45
    // stations, index 20 gives 100*20/45 = 44.
    codes.zipWithIndex.map({ case (hydro, idx) =>
      // progress is saved every 20 stations
      if (idx % 20 == 0) {
        MapSituationDao.setProgressWC(StationTypeUtil.HYDROMETRY, mapSituation.id, 100 * idx / codes.length)
        c.commit()
      }

      // Both dates start as the simulation date, and the comment or measure fields are filled
      // below.
      val baseResult = OndesResult(hydro.id, mapSituation.id, simulationDate, simulationDate)

      // Keeps the station's latest observation up to DateUtil.setMaxDay of the simulation date,
      // and observations without a date are treated as now in both the filter and the sort.
      val obs = observations
        .filter(o => o.siteCode == hydro.id
          && o.observationDate.getOrElse(new DateTime()).getMillis <= DateUtil.setMaxDay(simulationDate).getMillis)
        .sortBy(d => d.observationDate.getOrElse(new DateTime()).getMillis).lastOption

      // The observation is used only if it is strictly newer than nbDaysWithoutMeasuresMax days
      // (default 30) before the simulation date. For a simulation date of Mar 31 and a limit of
      // 30, it must come after Mar 1 at the same time.
      val obsUsed = obs.filter(o => o.observationDate.isDefined && o.observationDate.get
        .getMillis > simulationDate.minusDays(params.nbDaysWithoutMeasuresMax.getOrElse(30)).getMillis)

      // The comment keys tell apart a station with no observation from one whose last observation
      // is too old.
      if (obs.isEmpty) baseResult.copy(comment = Some("ind_NoMeasures"))
      else if (obsUsed.isEmpty)
        baseResult.copy(comment = Some("ind_LastMeasureBefore" + params.nbDaysWithoutMeasuresMax.getOrElse(30)))
      else {
        val observationCode = obsUsed.flatMap(_.observationCode).getOrElse("0")
        // Observation type 1 selects the modality list "4" and also sets value 4, and any other or
        // missing type selects list "5" and value 5.
        val modalities = if (obsUsed.flatMap(_.observationType).getOrElse(0) == 1) {
          observationModalites4
        } else {
          observationModalites5
        }
        // Matches on the string form of the Sandre code, so an observationCode with no match
        // leaves resultClass as None.
        val modalite = modalities.find(_.code.toString == observationCode)

        val date = obsUsed.get.observationDate.getOrElse(simulationDate)
        val value = Some(obsUsed.map(o => if(o.observationType.contains(1)) 4 else 5).getOrElse(5))
        val reference = modalite.map(_.reference.getOrElse("0"))
        // One query per station with a usable observation, for the latest chronic measure up to
        // the simulation date with the filter Seq(4).
        val lastMeasure = HydroChronicDao.getLastMeasures(Seq(hydro.id), Seq(4), Some(simulationDate))
          .headOption.flatMap(_.value)

        baseResult.copy(date = date, value = value, resultClass = reference, lastMeasure = lastMeasure)
      }
    })
  }

}
