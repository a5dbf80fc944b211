/*
 * Computes, for every piezometer of a map situation, a threshold indicator: where the station's
 * latest level stands against its thresholds, and whether that level is rising, falling or stable.
 * calculateThresholdIndicatorMap reads the JSON params and picks the stations. Inside one database
 * transaction it calls getThresholdIndicator once per station, or once per recurrence step through
 * getIndicatorsPeriod. It then stores every result and marks the map as computed.
 * getThresholdIndicator fetches the last measure date, a window of measures and envelope bounds,
 * and gets the value compared with thresholds from getUsedRefValue. A failure for one station
 * becomes a comment on that station's result, while a failure elsewhere marks the map with status
 * 2.
 */
package Alerting.controllers.calcul.mapSituation.piezo.thresholdIndicator

import java.sql.Connection
import javax.inject.Inject

import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.iaeau.constants.IndicatorConstants
import fr.aquasys.daeau.iaeau.dao.CalculatedMeasureDao
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.piezometry.itf._
import fr.aquasys.daeau.piezometry.model.mapSituation.MapSituation
import fr.aquasys.daeau.piezometry.model.PiezometerCode
import fr.aquasys.daeau.piezometry.model.measure.PiezometerChronicRawMeasure
import fr.aquasys.daeau.station.itf.StationThresholdDao
import fr.aquasys.daeau.station.mapSituation.thresholdIndicator.ThresholdIndicatorResult
import fr.aquasys.daeau.station.threshold.StationThreshold
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{DateUtil, JobLogUtil, PiezometryUtils, StationTypeUtil, ThresholdUtil}
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.json.{JsNull, JsObject, Json}

import scala.annotation.tailrec
import scala.util.{Failure, Success, Try}

/**
 * The DAOs and the Database are injected implicitly, so the "WC" DAO calls below run on the
 * Connection of the transaction opened in calculateThresholdIndicatorMap.
 */
class ThresholdIndicatorPiezoController @Inject() (
    implicit logUtil: LogUtil, MapSituationDao : MapSituationDao, JobLogUtil: JobLogUtil,
    CalculatedMeasureDao: CalculatedMeasureDao,
    piezometerDaeau: PiezometerDaeau,
    piezometerMeasureDao: PiezometerMeasureDao,
    StationThresholdDao: StationThresholdDao,
    SieauParametersDao: SieauParametersDao,
    database: Database) {

  def calculateThresholdIndicatorMap(mapSituation: MapSituation)(implicit jobExecutionId: Long): Unit = {
    Try({
      // Invalid params are logged and then rethrown, so the outer Try turns them into status 2 on
      // the map.
      Json.parse(mapSituation.params.getOrElse("")).validate[ThresholdIndicatorParams].fold(
        error => {
          JobLogUtil.log(jobExecutionId, JobState.ERROR, "Can't read params : " + error.toString, "")
          throw new Exception("Can't read params : " + error.toString)
        },
        params => {
          // The params are logged with stationIds replaced by null, which keeps a possibly long id
          // list out of the job log.
          JobLogUtil.log(jobExecutionId, JobState.INFO, "Params : " + (Json.toJson(params).as[JsObject]
              ++ Json.obj("stationIds" -> JsNull)), "")
          // Milliseconds are dropped so that this default simulation date matches the
          // second-precision dates that are truncated the same way for periods.
          val now = new DateTime().withMillisOfSecond(0)

          // When allStations is not true and stationIds is absent, an empty list is passed as the
          // filter.
          val codes: Seq[PiezometerCode] = if(params.allStations.contains(true))
            piezometerDaeau.getAllCodes()
          else
            piezometerDaeau.getAllCodes(Some(params.stationIds.getOrElse(Nil)))

          database.withTransaction { implicit c: Connection =>
            val indicators: Seq[ThresholdIndicatorResult] = codes.zipWithIndex.flatMap { case(piezo, idx) =>
              // Every 20 stations, progress is saved and committed mid-transaction so it becomes
              // durable before the run ends. The percentage uses integer division: at idx 40 of
              // 150 stations it is 4000 / 150 = 26.
              if(idx % 20 == 0 && idx > 0 ) {
                MapSituationDao.setProgressWC(StationTypeUtil.PIEZOMETRY, mapSituation.id, 100 * idx / codes.length )
                c.commit()
              }

              // A threshold is kept when it has no dataType, or when its dataType equals the map's
              // typeId as a string (-1 when the map has none).
              val thresholds = StationThresholdDao.getWC(piezo.code, StationTypeUtil.PIEZOMETRY)
                .filter( t => t.dataType.isEmpty || t.dataType.contains(mapSituation.typeId.getOrElse(-1).toString))

              mapSituation.calculType match {
                // A period needs start, end and recurrence all set. Otherwise this falls through
                // to the last case and computes a single indicator at the current time.
                case Some("period")
                  if mapSituation.startPeriod.isDefined && mapSituation.endPeriod.isDefined && mapSituation.recurrence.isDefined =>
                  getIndicatorsPeriod(piezo, mapSituation.recurrence.get, params, thresholds, Nil,
                    mapSituation.startPeriod.get.withMillisOfSecond(0),
                    mapSituation.endPeriod.get.withMillisOfSecond(0), mapSituation)
                case Some("date") if mapSituation.startPeriod.isDefined =>
                  Seq(getThresholdIndicator(piezo, mapSituation.startPeriod.get, params, thresholds, mapSituation))
                case _ => Seq(getThresholdIndicator(piezo, now, params, thresholds, mapSituation))
              }
            }

            // Only failed indicators carry a comment, so this counts the successful ones, and that
            // count is stored as nbResults.
            val withResults = indicators.count(i => i.comment.isEmpty)
            val results = CalculatedMeasureDao.setIndicatorsWithTypeIdWC(
              IndicatorConstants.THRESHOLD, mapSituation.id, StationTypeUtil.PIEZOMETRY,
              indicators.map(i => i.toIndicator(i.date, mapSituation.id)))

            if(results > 0)
              JobLogUtil.log(jobExecutionId, JobState.SUCCESS,
                withResults + " threshold indicators calculated with success.", "")

            //TODO Faire ça ailleurs, update spécifique ?
            val simulationDate = mapSituation.calculType match {
              case Some("period")
                if mapSituation.startPeriod.isDefined && mapSituation.endPeriod.isDefined && mapSituation.recurrence.isDefined =>
                mapSituation.endPeriod.get
              case Some("date") if mapSituation.startPeriod.isDefined => mapSituation.startPeriod.get
              case _ => now
            }

            // status 1 marks the map as computed and status 2 as failed.
            MapSituationDao.updateWC(StationTypeUtil.PIEZOMETRY, mapSituation.copy(
              status = Some(1), nbResults = Some(withResults), progress = Some(100.0),
              simulationDate = Some(simulationDate), lastExecution = Some(new DateTime())
            ))

          }
        }
      )
    }) match {
      case Success(_) =>
      // update is used here instead of updateWC because the failure may come from inside the
      // transaction, so the status is written outside it.
      case Failure(e) =>
        logUtil.printError(e)
        JobLogUtil.log(jobExecutionId, JobState.ERROR,
          "Error on threshold indicators map calculation " +
            mapSituation.id + " : " + mapSituation.name.getOrElse("") + ", " + e.getMessage, "")
        MapSituationDao.update(StationTypeUtil.PIEZOMETRY, mapSituation.copy(status = Some(2)))
    }
  }

  // Computes one indicator per recurrence step, from start until end
  @tailrec
  private def getIndicatorsPeriod(piezo: PiezometerCode, recurrence: String, params: ThresholdIndicatorParams,
                                  thresholds: Seq[StationThreshold], results: Seq[ThresholdIndicatorResult],
                                  start: DateTime, end: DateTime, mapSituation: MapSituation)
                                 (implicit c: Connection, jobExecutionId: Long): Seq[ThresholdIndicatorResult] = {
    // The end date is inclusive. With start on the 1st, end on the 3rd and "day" recurrence,
    // results are produced for the 1st, 2nd and 3rd, and the call for the 4th returns the
    // accumulated list.
    if(start.getMillis > end.getMillis) results
    else {
      val newList = results :+ getThresholdIndicator(piezo, start, params, thresholds, mapSituation)
      // Any other recurrence throws a MatchError outside getThresholdIndicator's try, which aborts
      // the whole calculation and marks the map with status 2.
      val time = recurrence match {
        case "day" => start.plusDays(1)
        case "week" => start.plusWeeks(1)
        case "month" => start.plusMonths(1)
      }
      getIndicatorsPeriod(piezo, recurrence, params, thresholds, newList, time, end, mapSituation)
    }
  }

  /**
   * Returns the value compared with thresholds: NGF when dataType is -1, the raw value otherwise.
   * With refUsed "OTHER" it is a statistic over recent days. In every other case it is the last
   * measure's value.
   */
  def getUsedRefValue(params: ThresholdIndicatorParams,
                      allMeasures: Seq[PiezometerChronicRawMeasure], code: String,
                      lastMeasure: PiezometerChronicRawMeasure,
                      simulationDate: DateTime, dataType:Int)(implicit jobExecutionId: Long): Option[Double] = {
    params.refUsed match {
      case Some("OTHER")=>
        // With the defaults, the measures of the 10 days before the simulation date are first
        // reduced per group with MIN, then summarised with SINGLE_STAT_AVERAGE, and the first
        // result is used.
        val stat = "SINGLE_STAT_" + params.customCalculMethod.getOrElse("AVERAGE")
        val start = simulationDate.minusDays(params.customCalculNbDays.getOrElse(10)).getMillis
        val filtered = allMeasures.filter(_.date.getMillis >= start)
        val regrouped = PiezometryUtils.calculatePiezoMeasures(dataType, Some(params.customCalculDailyGroup.getOrElse("MIN")), filtered)

        PiezometryUtils.calculatePiezoMeasures(dataType, Some(stat), regrouped).headOption match {
          // A None here reaches the .get in getThresholdIndicator, which throws a
          // NoSuchElementException that becomes the indicator's comment.
          case None =>
            JobLogUtil.log(jobExecutionId, JobState.WARNING, "Unable to calculate stat : " + stat, code)
            None
          case Some(m) => if(dataType == -1) m.NGF else m.value
        }
      case _ => if(dataType == -1) lastMeasure.NGF else lastMeasure.value
    }
  }

  def getThresholdIndicator(piezo: PiezometerCode, simulationDate: DateTime,
                            params: ThresholdIndicatorParams, thresholds: Seq[StationThreshold],
                            mapSituation: MapSituation)
                           (implicit c: Connection, jobExecutionId: Long): ThresholdIndicatorResult = {
    // Both dates start as the simulation date, so a failed indicator is still stored at that date
    // with only a comment.
    val baseResult = ThresholdIndicatorResult(
      piezo.id.toInt, simulationDate, simulationDate,
      calculationDate = Some(new DateTime()))

    try {
      //Measures
      val id = piezo.id.toInt
      val typeId = mapSituation.typeId.getOrElse(-1)
      // Only measures up to the simulation date count, so a past simulation date ignores later
      // data.
      val lastDate = piezometerMeasureDao.getLastMeasures(
        Seq(piezo.id.toInt), mapSituation.typeId.getOrElse(-1), Some(simulationDate)).headOption
        .map(_.date).getOrElse({
          JobLogUtil.log(jobExecutionId, JobState.INFO, "No measures found.", piezo.code)
          throw new NoSuchElementException("ind_NoMeasures")
        })

      //Thresholds
      if(thresholds.isEmpty) {
        JobLogUtil.log(jobExecutionId, JobState.INFO, "No thresholds found.", piezo.code)
        throw new NoSuchElementException("ind_NoThresholds")
      }

      val lastDateStart = lastDate.withTimeAtStartOfDay()
      // Days are compared at their start. With a simulation date on the 10th and a limit of 3, the
      // cut-off is the 7th at 00:00: a last measure on the 7th at 23:00 passes, one on the 6th
      // fails with ind_LastMeasureBefore3.
      params.nbDaysWithoutMeasuresMax match {
        case Some(limit) =>
          val limitDate = simulationDate.minusDays(limit).withTimeAtStartOfDay()
          if(lastDateStart.isBefore(limitDate)) {
            JobLogUtil.log(jobExecutionId, JobState.INFO,
              "Last measure is before nb days whithout measures J-" + limit, piezo.code)
            throw new NoSuchElementException("ind_LastMeasureBefore" + limit)
          }
        case _ =>
      }

      // The trend reference day is nbDaysForTrendCalculation days (7 by default) before the last
      // measure. Measures from setMaxDay of that day onward feed the trend reference.
      val beforeLastMeasure_day = lastDate.minusDays(params.nbDaysForTrendCalculation.getOrElse(7))
        .withTimeAtStartOfDay()
      val beforeLastMeasure_day_end = DateUtil.setMaxDay(beforeLastMeasure_day).getMillis
      val startDateToFetchMeasures =
        // The fetch starts at the earlier of the trend day and the custom stat window (10 days by
        // default) before the simulation date, and ends at it, so both calculations find their measures.
        Seq(beforeLastMeasure_day, simulationDate.minusDays(params.customCalculNbDays.getOrElse(10)))
          .minBy(_.getMillis)


      val measures = PiezometryUtils.getPiezoMeasures(id, typeId, Some(startDateToFetchMeasures), Some(simulationDate),
        validOnly = Some(params.validOnly))

      val beforeLastMeasure = {
        // This filter has no upper bound, so the MAX over it can also include measures from the
        // last measure's day.
        val beforeLastMeasure_measures = measures.filter(m => m.date.getMillis >= beforeLastMeasure_day_end)
        if(beforeLastMeasure_measures.isEmpty) {
          JobLogUtil.log(jobExecutionId, JobState.INFO,
            "No measures at J-" + params.nbDaysForTrendCalculation.getOrElse(7), piezo.code)
          throw new NoSuchElementException("ind_TrendMeasureBefore" + params.nbDaysForTrendCalculation.getOrElse(7))
        }
        PiezometryUtils.calculatePiezoMeasures(typeId, Some("MAX"), beforeLastMeasure_measures).head
      }
      val beforeLastMeasure_value = if(mapSituation.typeId.getOrElse(-1) == -1)
        PiezometryUtils.getNGF(beforeLastMeasure)
      else
        beforeLastMeasure.value.getOrElse(throw new Exception("Measure without value"))

      // The current value is the first result of a MAX over measures from the start of the last
      // measure's day up to the simulation date.
      val lastDateMeasure = {
        val lastDateMeasures = measures.filter(m => m.date.getMillis >= lastDateStart.getMillis)
        PiezometryUtils.calculatePiezoMeasures(typeId, Some("MAX"), lastDateMeasures).head
      }

      val lastDateValue = if(mapSituation.typeId.getOrElse(-1) == -1)
        PiezometryUtils.getNGF(lastDateMeasure)
      else
        lastDateMeasure.value.getOrElse(throw new Exception("Measure without value"))

      // The stable band is half the fluctuation percentage of the envelope's range. For example,
      // max 12 and min 2 with the default 0.1 give 0.05 × 10 = 0.5. Without an envelope the gap is
      // None.
      val gap = piezometerMeasureDao.getMinMaxFromEnveloppeWC(
        id, lastDateMeasure.date, typeId, Some(params.validOnly)).map { case(max, min) =>
          params.fluctuationPercentage.getOrElse(0.1) / 2 * (max - min) }

      //Thresholds reached
      val lastDateMeasureRefValue =
        getUsedRefValue(params, measures, piezo.code, lastDateMeasure, simulationDate, typeId)

      // The .get throws when getUsedRefValue found no statistic, and the catch below turns that
      // into the indicator's comment.
      val thresholdState = ThresholdUtil.getMeasureThresholdState(
        lastDateMeasureRefValue.get, lastDateMeasure.date, thresholds)

      val overrunThreshold = if(thresholdState.overrunThresholds.isEmpty)
        None
      else {
        // Among overrun thresholds flagged "1", the highest value at the measure date wins. When
        // none is flagged, the lowest overrun threshold is taken.
        if(thresholdState.overrunThresholds.exists(_.isOverrunThreshold.contains("1"))) {
          Some(thresholdState.overrunThresholds.filter(_.isOverrunThreshold.contains("1"))
            .maxBy(ThresholdUtil.getThresholdValue(_, lastDateMeasure.date)))
        } else {
          Some(thresholdState.overrunThresholds
            .minBy(ThresholdUtil.getThresholdValue(_, lastDateMeasure.date)))
        }
      }

      // With no overrun the colour is green. Otherwise it is the threshold's htmlColor, then a
      // class looked up from its numeric color, and finally black.
      val overrunThresholdColor = overrunThreshold match {
        case None => "green"
        case Some(t) =>
          t.htmlColor
          .orElse(t.color.map(c => ThresholdIndicatorResult.THRESHOLD_INDICATOR_CLASS(c.toInt)))
          .getOrElse("black")
      }

      // With no overrun, the reported value is the largest of all the station's thresholds at the
      // measure date.
      val overrunThresholdValue = overrunThreshold match {
        case Some(threshold) => Some(ThresholdUtil.getThresholdValue(threshold, lastDateMeasure.date))
        case None => Some(thresholds.map(ThresholdUtil.getThresholdValue(_, lastDateMeasure.date)).max)
      }

      val overrunThresholdName = overrunThreshold match {
        case Some(threshold) =>
          if(threshold.name.isDefined && threshold.name.get.nonEmpty)
            threshold.name
          else Some("Pas de nom")
        case None => Some("Surveillance")
      }

      // With last 10.0 and gap 0.5: a previous value of 9.8 is stable, 9.0 is a rise since 9.5 >
      // 9.0, and 11.0 is a fall. Without a gap, equal values fall to TREND_FALL because 10.0 >
      // 10.0 is false.
      val indicatorTrend =
        if(gap.isDefined &&
          (lastDateValue - gap.get <= beforeLastMeasure_value
            && lastDateValue + gap.get >= beforeLastMeasure_value)) {
          IndicatorConstants.TREND_STABLE
        }
        else {
          if((lastDateValue - gap.getOrElse(0.0)) > beforeLastMeasure_value) {
            IndicatorConstants.TREND_RISE
          } else {
            IndicatorConstants.TREND_FALL
          }
        }

      // The stored date is the date of the last measure used, not the simulation date.
      baseResult.copy(date = lastDateMeasure.date,
        trend = Some(indicatorTrend),
        overrunThresholdColor = Some(overrunThresholdColor),
        thresholdName = overrunThresholdName,
        thresholdValue = overrunThresholdValue,
        lastValue = Some(lastDateValue),
        previousTrendValue = Some(beforeLastMeasure_value),
        gap = gap)
    } catch {
      // The exception message becomes the comment, for example ind_NoThresholds. This keeps the
      // station out of the success count without stopping the other stations.
      case e: NoSuchElementException =>
        baseResult.copy(comment = Some(e.getMessage))
      case e: Throwable => {
        baseResult.copy(comment = Some(e.getMessage))
      }
    }
  }
}
