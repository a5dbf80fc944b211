/*
 * Computes a threshold indicator for each hydrometric station of a map situation and stores the
 * results against that map situation. calculateThresholdIndicatorMap reads the JSON params and
 * picks the station codes. Inside one transaction it fetches each station's thresholds and calls
 * getThresholdIndicator for one date, or through getIndicatorsPeriod for each recurrence step. A
 * station-level problem becomes a comment on that station's result instead of stopping the run.
 * The whole set is saved and the map situation is marked status 1; any failure outside a station's
 * calculation marks it status 2.
 */
package Alerting.controllers.calcul.mapSituation.hydro.thresholdIndicator

import java.sql.Connection
import javax.inject.Inject

import Alerting.controllers.calcul.mapSituation.piezo.thresholdIndicator.ThresholdIndicatorParams
import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.hydrometry.chronic.{HydroChronicDao, HydroChronicMeasure}
import fr.aquasys.daeau.hydrometry.itf.HydrologicalStationDao
import fr.aquasys.daeau.iaeau.constants.IndicatorConstants
import fr.aquasys.daeau.iaeau.dao.CalculatedMeasureDao
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.piezometry.itf.MapSituationDao
import fr.aquasys.daeau.piezometry.model.mapSituation.MapSituation
import fr.aquasys.daeau.station.itf.StationThresholdDao
import fr.aquasys.daeau.station.mapSituation.thresholdIndicator.ThresholdIndicatorResult
import fr.aquasys.daeau.station.model.StationCode
import fr.aquasys.daeau.station.threshold.StationThreshold
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{DateUtil, HydrometryUtils, JobLogUtil, StationTypeUtil, ThresholdUtil}
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.json.{JsNull, JsObject, Json}

import scala.annotation.tailrec
import scala.util.{Failure, Success, Try}

/**
 * The DAOs and helpers are injected as implicit parameters, so the DAO and utility calls below can
 * pick them up without passing them explicitly.
 */
class ThresholdIndicatorHydroController @Inject()(implicit logUtil: LogUtil, MapSituationDao: MapSituationDao,
                                                  JobLogUtil: JobLogUtil, CalculatedMeasureDao: CalculatedMeasureDao,
                                                  HydrologicalStationDao: HydrologicalStationDao,
                                                  HydroChronicDao: HydroChronicDao,
                                                  StationThresholdDao: StationThresholdDao,
                                                  SieauParametersDao: SieauParametersDao, database: Database) {

  /**
   * Every exception in this method ends in the Failure branch below, which logs it and sets status
   * 2, so the method never throws to its caller.
   */
  def calculateThresholdIndicatorMap(mapSituation: MapSituation)(implicit jobExecutionId: Long) {
    Try ({
      // A params JSON that cannot be validated is logged and rethrown, so both parsing and
      // validation failures reach the outer Try.
      val params = Json.parse(mapSituation.params.getOrElse("")).validate[ThresholdIndicatorParams].fold(
        error => {
          JobLogUtil.log(jobExecutionId, JobState.ERROR, "Can't read params : " + error.toString(), "")
          throw new Exception("Can't read params : " + error.toString())
        },
        params => params
      )
      // stationIds is set to null in the logged copy, so the station list itself is not written
      // into the job log line.
      JobLogUtil.log(jobExecutionId, JobState.INFO, "Params : " + (Json.toJson(params).as[JsObject] ++ Json.obj("stationIds" -> JsNull)).toString(), "")
      // Milliseconds are zeroed here, as they are for the period bounds, so dates written as
      // results and simulationDate carry whole seconds.
      val now = new DateTime().withMillisOfSecond(0)

      // Only an explicit allStations of true selects every station; otherwise the given ids are
      // used, and missing ids give an empty list.
      val codes : Seq[StationCode] = if (params.allStations.contains(true))
        HydrologicalStationDao.getCodes()
      else
        HydrologicalStationDao.getCodes(Some(params.stationIds.getOrElse(List())))
      // The calculation and final save share one transaction, but the loop commits it part-way to
      // persist progress.
      database.withTransaction { implicit c =>
        val indicators: Seq[ThresholdIndicatorResult] = codes.zipWithIndex.flatMap { case (hydro, idx) =>
          // progress is saved and committed every 20 stations
          if(idx % 20 == 0 && idx > 0) {
            // Integer division gives the percentage: with 45 stations, idx 20 stores 44 and idx 40
            // stores 88.
            MapSituationDao.setProgressWC(StationTypeUtil.HYDROMETRY, mapSituation.id, 100 * idx / codes.length)
            c.commit()
          }
          // Thresholds with no dataType apply to every measure type; the others must match the
          // map's typeId, which defaults to 4 as in getThresholdIndicator.
          val thresholds = StationThresholdDao.getWC(hydro.code, StationTypeUtil.HYDROMETRY)
            .filter(t => t.dataType.isEmpty || t.dataType.contains(mapSituation.typeId.getOrElse(4).toString))
          // "period" needs start, end and recurrence, and "date" needs a start; a type whose
          // fields are incomplete falls back to the current time.
          mapSituation.calculType match {
            case Some("period") if mapSituation.startPeriod.isDefined && mapSituation.endPeriod.isDefined && mapSituation.recurrence.isDefined =>
              getIndicatorsPeriod(hydro, mapSituation.recurrence.get, params, thresholds,
                Seq(), mapSituation.startPeriod.get.withMillisOfSecond(0), mapSituation.endPeriod.get.withMillisOfSecond(0), mapSituation)
            case Some("date") if mapSituation.startPeriod.isDefined =>
              Seq(getThresholdIndicator(hydro, mapSituation.startPeriod.get, params, thresholds, mapSituation))
            case _ => Seq(getThresholdIndicator(hydro, now, params, thresholds, mapSituation))
          }
        }
        // Results with no comment are the ones that completed; failed stations still produce a
        // result carrying their error comment.
        val withResults = indicators.count(_.comment.isEmpty)

        // All results are stored, including commented ones, so a station's failure reason stays
        // visible on the map.
        val results = CalculatedMeasureDao.setIndicatorsWithTypeIdWC(IndicatorConstants.THRESHOLD, mapSituation.id, StationTypeUtil.HYDROMETRY,
          indicators.map(i => i.toIndicator(i.date, mapSituation.id)))
        // The success line is logged only when the save reports more than zero rows.
        if (results > 0) {
          JobLogUtil.log(jobExecutionId, JobState.SUCCESS, withResults + " threshold indicators calculated with success.", "")
        }
        // Must pick the same branch as the loop above so simulationDate matches the date actually
        // computed.
        val simulationDate = mapSituation.calculType match {
          case Some("period") if mapSituation.startPeriod.isDefined && mapSituation.endPeriod.isDefined && mapSituation.recurrence.isDefined =>
            mapSituation.endPeriod.get
          case Some("date") if mapSituation.startPeriod.isDefined => mapSituation.startPeriod.get
          case _ => now
        }
        // nbResults records only the completed indicators, not the total number of stations
        // processed.
        MapSituationDao.updateWC(StationTypeUtil.HYDROMETRY, mapSituation.copy(simulationDate = Some(simulationDate), lastExecution = Some(new DateTime()),
          nbResults = Some(withResults), status = Some(1), progress = Some(100d)))
      }
    }) match {
      case Success(_) =>
      case Failure(e) =>
        logUtil.printError(e)
        JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error on threshold indicators map calculation " +
          mapSituation.id + " : " + mapSituation.name.getOrElse("") + ", " + e.getMessage, "")
        // Status 2 marks a failed calculation; this write is made after the transaction block has
        // exited.
        MapSituationDao.update(StationTypeUtil.HYDROMETRY, mapSituation.copy(status = Some(2)))
    }
  }

  /**
   * Builds one result per step from start to end, including end: start Jan 1, end Jan 3,
   * recurrence "day" gives three results. A recurrence other than day, week or month throws a
   * MatchError after its first result, which ends the whole job in the Failure branch.
   */
  @tailrec
  private def getIndicatorsPeriod(hydro: StationCode, recurrence: String, params: ThresholdIndicatorParams, thresholds: Seq[StationThreshold], results: Seq[ThresholdIndicatorResult],
                                  start: DateTime, end: DateTime, mapSituation: MapSituation)(implicit c: Connection, jobExecutionId: Long): Seq[ThresholdIndicatorResult] = {
    if(start.getMillis > end.getMillis) {
      results
    } else {
      val newList = results :+ getThresholdIndicator(hydro, start, params, thresholds, mapSituation)
      getIndicatorsPeriod(hydro, recurrence, params, thresholds, newList, recurrence match {
        case "day" => start.plusDays(1)
        case "week" => start.plusWeeks(1)
        case "month" => start.plusMonths(1)
      }, end, mapSituation)
    }
  }

  /**
   * With refUsed "OTHER", measures from simulationDate minus customCalculNbDays (default 10) are
   * reduced per day with customCalculDailyGroup (default MIN), then to one SINGLE_STAT value
   * (default AVERAGE). Any other refUsed uses the value of the last-day measure.
   */
  def getUsedRefValue(params: ThresholdIndicatorParams, allMeasures: Seq[HydroChronicMeasure], code : String, lastMeasure : HydroChronicMeasure, simulationDate : DateTime, dataType : Int)(implicit jobExecutionId: Long): Option[Double] = {
    params.refUsed match {
      case Some("OTHER") =>
        val stat = "SINGLE_STAT_" + params.customCalculMethod.getOrElse("AVERAGE")
        val measures: Seq[HydroChronicMeasure] =
          allMeasures
            .filter(a => a.date.getMillis >= simulationDate.minusDays(params.customCalculNbDays.getOrElse(10)).getMillis)
        val statMeasures: Seq[HydroChronicMeasure] = HydrometryUtils.calculateHydroMeasures(Some(params.customCalculDailyGroup.getOrElse("MIN")), dataType, measures)
        HydrometryUtils.calculateHydroMeasures(Some(stat), dataType, statMeasures).headOption
            match {
          // A stat that yields nothing is only a warning here, but the caller's .get then fails,
          // so the station gets an error comment.
          case None =>
            JobLogUtil.log(jobExecutionId, JobState.WARNING, "Unable to calculate stat : " + stat, code)
            None
          case Some(m) =>  m.value
        }
      case _ => lastMeasure.value
    }
  }

  /**
   * Returns a result for one station and date; any exception turns into baseResult with the
   * exception message as its comment.
   */
  def getThresholdIndicator(hydro: StationCode, simulationDate: DateTime, params: ThresholdIndicatorParams, thresholds: Seq[StationThreshold], mapSituation: MapSituation) (implicit c: Connection, jobExecutionId: Long): ThresholdIndicatorResult = {
      val baseResult = ThresholdIndicatorResult(hydro.id, simulationDate, simulationDate, calculationDate = Some(new DateTime()))

      try {
        val id = hydro.id
        val typeId = mapSituation.typeId.getOrElse(4)
        // A missing last measure stops this station with the comment "ind_NoMeasures"; the ind_
        // messages serve as result comments.
        val lastDate: DateTime = HydroChronicDao.getLastMeasure(hydro.id, mapSituation.typeId.getOrElse(4), Some(simulationDate))
          .map(m => m.date).getOrElse {
          JobLogUtil.log(jobExecutionId, JobState.INFO, "No measures found.", hydro.code)
          throw new NoSuchElementException("ind_NoMeasures")
        }

        if (thresholds.isEmpty) {
          JobLogUtil.log(jobExecutionId, JobState.INFO, "No thresholds found.", hydro.code)
          throw new NoSuchElementException("ind_NoThresholds")
        }
        val lastDateStart: DateTime = lastDate.withTimeAtStartOfDay()

        params.nbDaysWithoutMeasuresMax match {
          case Some(limit) =>
            // Example: limit 3 and simulationDate the 10th at 14:00 give a limit of the 7th at
            // 00:00, so a last measure on the 6th is rejected.
            val limitDate: DateTime = simulationDate.minusDays(limit).withTimeAtStartOfDay()

            if (lastDateStart.isBefore(limitDate)) {
              JobLogUtil.log(jobExecutionId, JobState.INFO, "Last measure is before nb days whithout measures J-" +
                limit, hydro.code)
              throw new NoSuchElementException("ind_LastMeasureBefore" + limit)
            }
          case _ =>
        }

        // The trend compares the last day with the day nbDaysForTrendCalculation (default 7)
        // earlier, counted from the last measure rather than from simulationDate.
        val beforeLastMeasure_day: DateTime = lastDate.minusDays(params.nbDaysForTrendCalculation.getOrElse(7)).withTimeAtStartOfDay()
        val beforeLastMeasure_day_end: Long = DateUtil.setMaxDay(beforeLastMeasure_day).getMillis

        // measures are fetched from the earliest date needed by the trend and by the custom reference calculation (10 days
        // by default before the simulation date), up to the simulation date
        val startDateToFetchMeasures : DateTime = List(beforeLastMeasure_day, simulationDate.minusDays(params.customCalculNbDays.getOrElse(10))).minBy(m => m.getMillis)
        val measures: Seq[HydroChronicMeasure] = HydrometryUtils.getHydroMeasures(id, typeId,
          startDate = Some(startDateToFetchMeasures), endDate = Some(simulationDate), validOnly = Some(params.validOnly))
        val beforeLastMeasure_measures: Seq[HydroChronicMeasure] =
          // Only measures at or after the instant that DateUtil.setMaxDay gives for the reference
          // day are kept for the trend's earlier value.
          measures.filter(a => a.date.getMillis >= beforeLastMeasure_day_end)

        if (beforeLastMeasure_measures.isEmpty) {
          JobLogUtil.log(jobExecutionId, JobState.INFO,
            "No measures at J-" + params.nbDaysForTrendCalculation.getOrElse(7), hydro.code)
          throw new NoSuchElementException("ind_TrendMeasureBefore" +
            params.nbDaysForTrendCalculation.getOrElse(7))
        }
        val beforeLastMeasure: HydroChronicMeasure =
          // The trend's earlier value is the MAX of those measures, and .head is reached only
          // after the emptiness check above.
          HydrometryUtils.calculateHydroMeasures(Some("MAX"), typeId, beforeLastMeasure_measures).head
        val beforeLastMeasure_value = beforeLastMeasure.value
          .getOrElse(throw new Exception("Found measure without value"))

        // The last-day value is the MAX of measures from the start of the last measure's day up to
        // simulationDate.
        val lastDateMeasures = measures.filter(a => a.date.getMillis >= lastDateStart.getMillis)
        val lastDateMeasure: HydroChronicMeasure =
          HydrometryUtils.calculateHydroMeasures(Some("MAX"), typeId, lastDateMeasures).head
        // The envelope pair is read as (max, min) below; without an envelope, gap is None and the
        // trend uses a strict comparison.
        val minMaxOpt: Option[(Double, Double)] =
          HydroChronicDao.getMinMaxFromEnveloppeWC(id, lastDateMeasure.date, typeId,
          validOnly = Some(params.validOnly))

        val lastDateValue: Double = lastDateMeasure.value
          .getOrElse(throw new Exception("Found measure without value"))
        // half of the fluctuation percentage applied to the envelope amplitude
        val gap : Option[Double] = minMaxOpt.map({ case (max, min) =>
          // Example: the default percentage of 0.1 with max 5 and min 1 gives a gap of 0.05 * 4 =
          // 0.2.
          params.fluctuationPercentage.getOrElse(0.1) / 2 * (max - min) })

        val lastDateMeasureRefValue = getUsedRefValue(params, measures, hydro.code, lastDateMeasure, simulationDate, typeId)

        // When no reference value exists, .get throws and the station's result carries that
        // exception's message.
        val thresholdState = ThresholdUtil.getMeasureThresholdState(lastDateMeasureRefValue.get,
          lastDateMeasure.date, thresholds)
        // Among overrun thresholds, those flagged "1" yield the highest-valued one; otherwise the
        // lowest-valued overrun threshold is chosen.
        val overrunThreshold = if (thresholdState.overrunThresholds.isEmpty) None
        else if (thresholdState.overrunThresholds.exists(t => t.isOverrunThreshold.contains("1")))
          Some(thresholdState.overrunThresholds.filter(t => t.isOverrunThreshold.contains("1"))
            .maxBy(t => ThresholdUtil.getThresholdValue(t, lastDateMeasure.date)))
        else Some(thresholdState.overrunThresholds.minBy(t => ThresholdUtil.getThresholdValue(t, lastDateMeasure.date)))

        // The color is green when nothing is overrun; otherwise it is htmlColor, then the class
        // mapped from the numeric color, and black as a last resort.
        val overrunThresholdColor = if (overrunThreshold.isEmpty) "green"
        else overrunThreshold.get.htmlColor
          .orElse(overrunThreshold.get.color
            .map(c => ThresholdIndicatorResult.THRESHOLD_INDICATOR_CLASS(c.toInt))).getOrElse("black")

        baseResult.copy (
          date = lastDateMeasure.date,
          trend = Some(
            if (gap.isDefined && lastDateValue - gap.get <= beforeLastMeasure_value && lastDateValue + gap.get >= beforeLastMeasure_value) {
              IndicatorConstants.TREND_STABLE
            } else if (lastDateValue - gap.getOrElse(0d) > beforeLastMeasure_value) {
              IndicatorConstants.TREND_RISE
            } else {
              IndicatorConstants.TREND_FALL
            }
          ),
          thresholdValue = overrunThreshold match {
            case Some(threshold) => Some(ThresholdUtil.getThresholdValue(threshold, lastDateMeasure.date))
            // With no overrun, the reported value is the highest threshold, named "Surveillance".
            case None => Some(thresholds.map(t => ThresholdUtil.getThresholdValue(t, lastDateMeasure.date)).max)
          },
          thresholdName = overrunThreshold match {
            case Some(threshold) =>
              if (threshold.name.isDefined && threshold.name.get.nonEmpty) Some(threshold.name.get) else Some("Pas de nom")
            case None => Some("Surveillance")
          },
          overrunThresholdColor = Some(overrunThresholdColor),
          lastValue = Some(lastDateValue),
          previousTrendValue = Some(beforeLastMeasure_value),
          gap = gap
        )

      } catch {
        // Both cases store only the message, so an exception with a null message leaves the
        // comment empty and is counted as a completed result.
        case e: NoSuchElementException =>
          baseResult.copy(comment = Some(e.getMessage))
        case e: Throwable =>
          baseResult.copy(comment = Some(e.getMessage))
      }
  }

}
