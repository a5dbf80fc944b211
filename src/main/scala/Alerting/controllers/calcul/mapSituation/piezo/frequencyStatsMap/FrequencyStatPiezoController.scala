/*
 * Computes frequency-statistic indicators for the piezometers of a map situation and saves them as
 * calculated indicators. `calculateFrequencyStatMap` reads the situation's JSON params and picks
 * the stations. It then runs `calculateIndicators` once for a single date, or once per recurrence
 * step through `calculateMapFrequencyStatsPeriod`. Each station is classed against its stats
 * through `getUsedRefValue`, and `calculateTrend` adds the trend. One implicit `Connection` from
 * `database.withTransaction` is shared by every step, and commits happen both for progress updates
 * and for the final save. The situation's status ends at 1 on success or 2 on failure.
 */
package Alerting.controllers.calcul.mapSituation.piezo.frequencyStatsMap

import java.sql.Connection
import javax.inject.Inject

import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.iaeau.constants.IndicatorConstants
import fr.aquasys.daeau.iaeau.dao.CalculatedMeasureDao
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.piezometry.itf.{MapSituationDao, PiezometerDaeau, PiezometerMeasureDao}
import fr.aquasys.daeau.piezometry.model.PiezometerCode
import fr.aquasys.daeau.piezometry.model.mapSituation.MapSituation
import fr.aquasys.daeau.piezometry.model.measure.PiezometerChronicRawMeasure
import fr.aquasys.daeau.station.links.landmark.{StationChartLandmarks, StationLandmarkDao}
import fr.aquasys.daeau.station.mapSituation.frequencyStat.FrequencyStatResult
import fr.aquasys.daeau.station.model.MeasureLight
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{DateUtil, JobLogUtil, PiezometryUtils, StationTypeUtil}
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.json.{JsNull, JsObject, Json}

import scala.annotation.tailrec
import scala.util.{Failure, Success, Try}

class FrequencyStatPiezoController @Inject()(implicit logUtil: LogUtil,
                                           MapSituationDao: MapSituationDao,
                                           PiezometerMeasureDao: PiezometerMeasureDao,
                                           database: Database,
                                           CalculatedMeasureDao: CalculatedMeasureDao,
                                           piezometerDaeau: PiezometerDaeau,
                                           SieauParametersDao: SieauParametersDao,
                                           StationLandmarkDao: StationLandmarkDao,
                                           JobLogUtil : JobLogUtil) {

  /***
    * Calculate each piezo
    * @param mapSituation Piezometers Map Situation to calculate
    */
  def calculateFrequencyStatMap(mapSituation: MapSituation)(implicit jobExecutionId : Long): Unit = {
    // Any exception in the block, including the one thrown for unreadable params, reaches the
    // `Failure` branch below, which sets status 2.
    Try {
      Json.parse(mapSituation.params.getOrElse("")).validate[FrequencyStatFilter].fold(
        error => {
          JobLogUtil.log(jobExecutionId, JobState.ERROR, "Can't read params : " + error.toString, "")
          throw new Exception("Can't read params : " + error.toString)
        },
        params => {
          // `stationIds` is overwritten with null, so the logged params leave out the station
          // list.
          JobLogUtil.log(jobExecutionId, JobState.INFO, "Params : " +
            (Json.toJson(params).as[JsObject] ++ Json.obj("stationIds" -> JsNull)).toString, "")

          // Milliseconds are dropped so that computed dates and the stored simulation date line up
          // to the second.
          val now: DateTime = new DateTime().withMillisOfSecond(0)
          val codes: Seq[PiezometerCode] =
            // Only an explicit `Some(true)` selects every station; otherwise the `stationIds`
            // filter is passed, with an absent list becoming an empty `Seq`.
            if (params.allStations.contains(true)) piezometerDaeau.getAllCodes()
            else piezometerDaeau.getAllCodes(Some(params.stationIds.getOrElse(Seq())))
          val stationsLandmarks =
            // Landmarks are loaded under the same `typeId` condition that `calculateTrend` checks
            // before using them; otherwise an empty `Seq` is passed.
            if (mapSituation.typeId.isEmpty || mapSituation.typeId.contains(-1))
              StationLandmarkDao.getChartLandmarks(codes.map(_.id.toInt))
            else Seq()

          database.withTransaction {
            implicit c: Connection =>
              // "period" needs all four fields and "date" needs a start. Any other combination,
              // such as "period" without an end, is computed at `now`.
              val values = (mapSituation.calculType, mapSituation.startPeriod, mapSituation.endPeriod, mapSituation.recurrence) match {
                case (Some("period"),
                Some(startPeriod: DateTime), Some(endPeriod: DateTime), Some(recurrence: String)) =>
                  calculateMapFrequencyStatsPeriod(
                    codes, mapSituation, recurrence, params, Seq(),
                    startPeriod.withMillisOfSecond(0), endPeriod.withMillisOfSecond(0), stationsLandmarks)

                case (Some("date"), Some(startPeriod: DateTime), _, _) =>
                  calculateIndicators(codes, mapSituation, params, startPeriod, stationsLandmarks)

                case _ => calculateIndicators(codes, mapSituation, params, now, stationsLandmarks)
              }
              // A result counts only with no comment and a trend set. Stale or short-history
              // results get a trend from `calculateTrend` but also carry a comment, so they are
              // not counted.
              val valuesWithResults = values.count(i => i.comment.isEmpty && i.trend.isDefined)

              if (values.isEmpty)
                JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "No indicators to calculate found", "")
              else {
                JobLogUtil.log(jobExecutionId, JobState.INFO, values.length + " indicators calculated. (" +
                  valuesWithResults + " with results) Saving to DB...", "")

                val res = CalculatedMeasureDao.setIndicatorsWithTypeIdWC(
                  IndicatorConstants.MAP_SITUATION, mapSituation.id,
                  StationTypeUtil.PIEZOMETRY, values.map(i => i.toIndicator)
                )
                // Commits the saved indicators on the shared connection before the situation row
                // is updated.
                c.commit()

                JobLogUtil.log(jobExecutionId, JobState.SUCCESS, res + " indicators saved with success. (" +
                  valuesWithResults + " with results)", "")
              }

              // Repeats the match above so the stored simulation date is the period end, the
              // chosen date, or `now`.
              val simulationDate = (mapSituation.calculType, mapSituation.startPeriod, mapSituation.endPeriod, mapSituation.recurrence) match {
                case (Some("period"), Some(_: DateTime), Some(ed: DateTime), Some(_: String)) => ed
                case (Some("date"), Some(sd: DateTime), _, _) => sd
                case _ => now
              }
              MapSituationDao.updateWC(StationTypeUtil.PIEZOMETRY,
                mapSituation.copy(status = Some(1), nbResults = Some(valuesWithResults),progress = Some(100.0),
                  simulationDate = Some(simulationDate.withMillisOfSecond(0)), lastExecution = Some(new DateTime())))
          }
        }
      )
    } match {
      case Success(_) =>
      case Failure(e) =>
        logUtil.printError(e)
        JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error on map situation " + mapSituation.id + " : " +
          mapSituation.name.getOrElse("") + ", " + e.getMessage, "")

        // Uses `update` rather than `updateWC`, because the transactional connection is not
        // available in this branch.
        MapSituationDao.update(StationTypeUtil.PIEZOMETRY,
          mapSituation.copy(status = Some(2)))
    }
  }

  /**
   * Collects results for every step from `start` to `end`, both inclusive. For example, with
   * "day", `start` day one and `end` day three give three dates. Joda month arithmetic clamps to
   * the month's end, so a start on the 31st continues on the 28th or 29th. An unknown recurrence
   * raises a `MatchError`, which the caller's `Try` catches.
   */
  @tailrec
  private def calculateMapFrequencyStatsPeriod(codes : Seq[PiezometerCode], mapSituation : MapSituation,
                                               recurrence : String, params : FrequencyStatFilter,
                                               results : Seq[FrequencyStatResult], start : DateTime, end : DateTime,
                                               stationsLandmarks: Seq[StationChartLandmarks])
                                              (implicit jobExecutionId : Long, c: Connection)
      : Seq[FrequencyStatResult] = {
    if(start.getMillis > end.getMillis){
      results
    }
    else{
      val time = recurrence match {
        case "day" => start.plusDays(1)
        case "week" => start.plusWeeks(1)
        case "month" => start.plusMonths(1)
      }
      calculateMapFrequencyStatsPeriod(codes, mapSituation, recurrence, params,
        results ++ calculateIndicators(codes, mapSituation, params, start, stationsLandmarks), time, end, stationsLandmarks)
    }
  }

  def calculateIndicators(codes: Seq[PiezometerCode], mapSituation: MapSituation, params: FrequencyStatFilter,
                          simulationDate: DateTime, stationsLandmarks: Seq[StationChartLandmarks])
                         (implicit jobExecutionId : Long, c: Connection): Seq[FrequencyStatResult] = {
    // `classFound` later runs from 1 to `stats.length + 1`, matching the number of entries taken
    // here, and indexes this list at `classFound - 1`.
    val statsUsed = FrequencyStatResult.FREQUENCY_CLASS_LIST.take(params.stats.length+1).sortBy(_._1).map(_._2)
    codes.zipWithIndex.map { case (piezo: PiezometerCode, idx: Int) =>
      val code = piezo.code
      val baseResult : FrequencyStatResult = FrequencyStatResult(piezo.id.toInt, mapSituation.id, simulationDate, simulationDate,
        calculationDate = Some(new DateTime()))
      Try {
        // Writes progress on stations 0, 20, 40 and so on; with 50 stations, index 20 gives 40.
        // The commit also commits anything else already done on the shared connection.
        if (idx % 20 == 0) {
          MapSituationDao.setProgressWC(StationTypeUtil.PIEZOMETRY, mapSituation.id, (100 * idx) / codes.length)
          c.commit()
        }
        val typeId = mapSituation.typeId.getOrElse(-1)
        // Stat curves use only valid measures grouped by MAX. `allMeasures` follows
        // `params.validOnly` and is rounded only when `typeId` is -1.
        val measuresForStats = PiezometryUtils.getPiezoMeasures(piezo.id.toInt, typeId,
          startDate = None, endDate = Some(simulationDate), validOnly = Some(true), groupFunc = Some("MAX"))

        val allMeasures: Seq[MeasureLight] = PiezometerMeasureDao.getMeasuresLight(
          piezo.id.toInt, typeId, None, endDate = Some(simulationDate), validated = Some(params.validOnly),
          rounded = Some(mapSituation.typeId.contains(-1)))

        // `head` is treated as the oldest measure. With the default of 3 years, the first measure
        // must be at least 3 years before the simulation date.
        if (allMeasures.isEmpty || simulationDate.minusYears(params.nbYearsHistoRequired.getOrElse(3)).getMillis < allMeasures.head.date.getMillis) {
          JobLogUtil.log(jobExecutionId, JobState.INFO, "Not enough data for this station", code)
          baseResult.copy(comment = Some("ind_NotEnoughData" + params.nbYearsHistoRequired.getOrElse(3)))
        } else {
          // Uses a strict `<`, so a measure dated exactly at the simulation date is not taken as
          // the last one.
          allMeasures.reverse.find(m => m.date.getMillis < simulationDate.getMillis) match {
            case None =>
              JobLogUtil.log(jobExecutionId, JobState.INFO, "No measure found before requested date", code)
              baseResult.copy(comment = Some("ind_NoMeasureFoundBefore"))

            // A last measure older than the allowed gap (default 7 days) still gets a trend but no
            // class, and is marked by its comment.
            case Some(lastMeasure) if simulationDate.minusDays(params.nbDaysWithoutMeasuresMax.getOrElse(7)).getMillis > lastMeasure.date.getMillis =>
              JobLogUtil.log(jobExecutionId, JobState.INFO,
                "Last measure is before J-" + params.nbDaysWithoutMeasuresMax.getOrElse(7), code)
              val nbDaysMax = params.nbDaysWithoutMeasuresMax.getOrElse(7)
              calculateTrend(mapSituation, params, piezo.id.toInt, lastMeasure, allMeasures, None,
                baseResult.copy(comment = Some(s"ind_LastMeasureBefore$nbDaysMax")), stationsLandmarks)

            case Some(lastMeasure) =>
              params.stats.find(stat => {
                // "ENVELOPPE" stats need 3 years. For the others, the second underscore-separated
                // token is read as a year count, and a missing or non-numeric token throws, which
                // ends as `ind_UnexpectedErrorDuringCalculation`.
                val nbYears: Int = if (stat.stat.contains("ENVELOPPE")) 3 else stat.stat.split("_", 10)(1).toInt
                // A stat lacks history when its year count, added to the first measure's date,
                // reaches or passes the last measure's date.
                allMeasures.head.date.plusYears(nbYears).getMillis >= lastMeasure.date.getMillis
              }) match {
                case Some(stat) =>
                  JobLogUtil.log(jobExecutionId, JobState.INFO, s"Not enough years of history for this stat : ${stat.stat}", code)
                  calculateTrend(mapSituation, params, piezo.id.toInt, lastMeasure, allMeasures, None,
                    baseResult.copy(comment = Some(s"ind_NotEnoughYearsForStat${stat.stat}")), stationsLandmarks)

                case None =>
                  getUsedRefValue(params, allMeasures, code, lastMeasure, simulationDate, typeId) match {
                    case None => baseResult.copy(comment = Some("ind_UnableToCalculateRefValue"))
                    case Some(usedRefValue) =>
                      val (_, classFound, thresholdName, thresholdValue) =
                        // The accumulator is (continue, class, thresholdName, thresholdValue),
                        // with stats ordered by `classUsed`. Each stat whose week value the
                        // reference exceeds raises the class by one, and the first one not
                        // exceeded stops the fold. For example, with stats A, B and C and a
                        // reference above A and B but below C, the result is class 3 with "< C".
                        // If the first stat has no week match, the result is class 1, an empty
                        // name and `None`.
                        params.stats.sortBy(_.classUsed).foldLeft((true, 1, "", None: Option[Double]))(
                          (acc: (Boolean, Int, String, Option[Double]), stat: FrequencyStat) => {
                          if (!acc._1)
                            (false, acc._2, acc._3, acc._4)
                          else {
                            val statMeasures = PiezometryUtils.calculatePiezoMeasures(
                              typeId, Some(stat.stat), measuresForStats
                            ).takeRight(200)
                            statMeasures.find(m => DateUtil.weekNb(m.date) == DateUtil.weekNb(simulationDate)) match {
                              case Some(statValue) =>
                                // When `typeId` is -1, the NGF value is used; otherwise
                                // `value.get` throws on an empty value and the station falls to
                                // the `Failure` case.
                                val statMeasureValue = if (mapSituation.typeId.contains(-1)) PiezometryUtils.getNGF(statValue) else statValue.value.get
                                if (usedRefValue > statMeasureValue)
                                  (true, acc._2 + 1, s"> ${stat.name}", Some(statMeasureValue))
                                else
                                  (false, acc._2, s"< ${stat.name}", Some(statMeasureValue))

                              case _ => (false, acc._2, acc._3, acc._4)
                            }
                          }
                        })

                      // The result's date moves from the simulation date to the last measure's
                      // date.
                      calculateTrend(mapSituation, params, piezo.id.toInt, lastMeasure, allMeasures, Some(usedRefValue),
                        baseResult.copy(
                          date = lastMeasure.date,
                          statUsed = Some(statsUsed(classFound-1)),
                          thresholdName = Some(thresholdName),
                          thresholdValue = thresholdValue,
                          resultClass = Some(classFound)
                        ), stationsLandmarks)
                  }
              }
          }
        }
      } match {
        case Success(res) => res
        // A failing station still yields one result, tagged with a comment, so the output has one
        // entry per station.
        case Failure(e) =>
          logUtil.printError(e)
          JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, piezo.toString)
          baseResult.copy(comment = Some("ind_UnexpectedErrorDuringCalculation"))
      }
    }
  }

  /**
   * For "OTHER", measures from the last `customCalculNbDays` days (default 10) are wrapped as raw
   * measures with value and NGF both set, grouped daily with `customCalculDailyGroup` (default
   * MIN), then reduced by `SINGLE_STAT_` plus the method (default AVERAGE). Any other `refUsed`
   * returns the last measure's value. A `None` result makes the caller write
   * `ind_UnableToCalculateRefValue`.
   */
  def getUsedRefValue(params: FrequencyStatFilter, allMeasures: Seq[MeasureLight], code: String,
                      lastMeasure: MeasureLight, simulationDate: DateTime, dataType: Int)
                     (implicit jobExecutionId: Long): Option[Double] = {
    params.refUsed match {
      case Some("OTHER") =>
        val stat = "SINGLE_STAT_" + params.customCalculMethod.getOrElse("AVERAGE")
        // Only a lower bound is applied, because `allMeasures` already stops at the simulation
        // date.
        val filtered = allMeasures.filter(_.date.getMillis >= simulationDate.minusDays(params.customCalculNbDays.getOrElse(10)).getMillis)
        val regrouped = PiezometryUtils.calculatePiezoMeasures(dataType, Some(params.customCalculDailyGroup.getOrElse("MIN")),
          filtered.map(m => {
            new PiezometerChronicRawMeasure(0, dataType, m.date, value = Some(m.value), NGF = Some(m.value))
          })
        )
        PiezometryUtils.calculatePiezoMeasures(dataType, Some(stat), regrouped).headOption match {
          case None => JobLogUtil.log(jobExecutionId, JobState.WARNING, s"Unable to calculate stat : $stat", code)
                       None
          case Some(m) => m.value
        }
      case _ => Some(lastMeasure.value)
    }
  }

  def calculateTrend(mapSituation: MapSituation, params: FrequencyStatFilter, stationId: Int,
                     lastMeasure: MeasureLight, allMeasures: Seq[MeasureLight],
                     usedRefValue: Option[Double], baseResult: FrequencyStatResult,
                     stationsLandmarks: Seq[StationChartLandmarks])
                    (implicit c: Connection): FrequencyStatResult = {
    val lastValue = lastMeasure.value
    val previousDate =
      // A `monthTrendDays` of 0 compares against the start of the last measure's month; otherwise
      // it compares against that many days earlier (default 7). The previous measure must be
      // strictly before that date.
      if(params.monthTrendDays.contains(0)) lastMeasure.date.withDayOfMonth(1)
      else lastMeasure.date.minusDays(params.monthTrendDays.getOrElse(7))
    val previousMeasure = allMeasures.reverse.find(m => m.date.getMillis < previousDate.getMillis)

    // The gap is half the stability fraction times the envelope range. With 10 percent, a max of
    // 12 and a min of 2, that is 0.1 / 2 * 10 = 0.5. When `stabilityPercent` is absent, 0.1 is
    // used; with no envelope, the gap is `None`.
    val gap: Option[Double] = PiezometerMeasureDao.getMinMaxFromEnveloppeWC(
      stationId, lastMeasure.date, mapSituation.typeId.getOrElse(-1), Some(params.validOnly)
    ).map {
      case (max: Double, min: Double) => params.stabilityPercent.map(_ / 100).getOrElse[Double](0.1) / 2 * (max - min)
    }

    val previousValue = previousMeasure.map(m => m.value)

    // 3 means no previous value. The trend is stable within plus or minus the gap, inclusive, a
    // rise beyond the gap, and a fall otherwise, including equal values when there is no gap.
    val trend: Int = previousValue match {
      case None => 3
      // With a last value of 5.0 and a gap of 0.5, a previous value of 4.6 is stable. A previous
      // value of 4.4 is a rise, since 5.0 - 0.5 = 4.5 > 4.4.
      case Some(previous) if gap.isDefined && lastValue - gap.get <= previous && lastValue + gap.get  >= previous => IndicatorConstants.TREND_STABLE
      case Some(previous) if lastValue - gap.getOrElse[Double](0) > previous => IndicatorConstants.TREND_RISE
      case Some(_) => IndicatorConstants.TREND_FALL
    }

    // The landmark is looked up only for untyped or -1 situations; any other type keeps raw
    // values.
    val cote = if(mapSituation.typeId.isEmpty || mapSituation.typeId.contains(-1))
      stationsLandmarks.find(l => l.id == stationId).flatMap(_.lastlandmark) else None

    cote match {
      // Each value becomes the landmark minus that value; a landmark of 100 and a last value of 92
      // give 8. The threshold is converted too, and `previousDiff` receives the converted previous
      // value.
      case Some(c) =>
        baseResult.copy(
          refValue = Some(c - usedRefValue.getOrElse(lastValue)),
          trend = Some(trend),
          thresholdValue = baseResult.thresholdValue.map(t => c - t),
          lastValue = Some(c - lastValue),
          previousDiff = previousMeasure.map(m => c - m.value), gap = gap)
      case None =>
        // Without a landmark, `thresholdValue` keeps the raw value set by the fold, and
        // `previousDiff` holds the previous measure's raw value.
        baseResult.copy(
          refValue = Some(usedRefValue.getOrElse(lastValue)),
          trend = Some(trend),
          lastValue = Some(lastValue), previousDiff = previousMeasure.map(_.value), gap = gap)
    }
  }

}
