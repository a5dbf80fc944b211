/*
 * Computes hydrometric frequency-statistic indicators for a map situation and stores them.
 * calculateFrequencyStatMap reads the situation's JSON filter and picks the station codes. Inside
 * one database transaction it calls calculateIndicators either once or, through
 * calculateMapFrequencyStatsPeriod, once for each date of a period. For each station,
 * calculateIndicators checks history and recency, gets a reference value from getUsedRefValue,
 * ranks it against weekly stat thresholds to get a class, and passes the result to calculateTrend.
 * Results are saved as indicators and the situation's progress, result count and status are
 * updated, with status 2 on any failure.
 */
package Alerting.controllers.calcul.mapSituation.hydro.frequencyStat

import java.sql.Connection

import Alerting.controllers.calcul.mapSituation.piezo.frequencyStatsMap.FrequencyStatFilter
import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.hydrometry.chronic.{HydroChronicDao, HydroChronicMeasure}
import fr.aquasys.daeau.hydrometry.itf.HydrologicalStationDao
import fr.aquasys.daeau.iaeau.constants.IndicatorConstants._
import fr.aquasys.daeau.iaeau.dao.CalculatedMeasureDao
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.piezometry.itf.MapSituationDao
import fr.aquasys.daeau.piezometry.model.mapSituation.MapSituation
import fr.aquasys.daeau.station.mapSituation.frequencyStat.FrequencyStatResult
import fr.aquasys.daeau.station.model.{MeasureLight, StationCode}
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.DateUtil.weekNb
import fr.aquasys.utils.HydrometryUtils.{calculateHydroMeasures, getHydroMeasureValue, getHydroMeasures}
import fr.aquasys.utils.JobLogUtil
import fr.aquasys.utils.StationTypeUtil.HYDROMETRY
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.json.{JsNull, JsObject, Json}

import scala.annotation.tailrec
import scala.util.{Failure, Success, Try}

class FrequencyStatHydroController @Inject()(implicit logUtil: LogUtil,
                                             MapSituationDao: MapSituationDao,
                                             hydroChronicDao: HydroChronicDao,
                                             database: Database,
                                             CalculatedMeasureDao: CalculatedMeasureDao,
                                             HydrologicalStationDao: HydrologicalStationDao,
                                             SieauParametersDao: SieauParametersDao,
                                             JobLogUtil: JobLogUtil) {

  /**
   * Runs a whole map situation job, logging each stage under jobExecutionId; it reports the
   * outcome only through the job log and the situation's status field, 1 on success and 2 on
   * failure.
   */
  def calculateFrequencyStatMap(mapSituation: MapSituation)(implicit jobExecutionId: Long): Unit = {
    Try {
      Json.parse(mapSituation.params.getOrElse("")).validate[FrequencyStatFilter].fold(
        error => {
          JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Can't read params : ${error.toString}", "")
          // The throw is caught by the enclosing Try, so unreadable params end in the Failure
          // branch below and set status 2 rather than escaping the method.
          throw new Exception(s"Can't read params : ${error.toString}")
        },
        params => {
          // stationIds are replaced by null in the logged params, which keeps a possibly long id
          // list out of the log line.
          JobLogUtil.log(jobExecutionId, JobState.INFO, "Params : " + (Json.toJson(params).as[JsObject] ++
            Json.obj("stationIds" -> JsNull)), "")

          val now = new DateTime().withMillisOfSecond(0)
          // Only Some(true) selects every station; otherwise only the listed stationIds are
          // queried, and a missing list is passed as an empty one.
          val codes = if (params.allStations.contains(true)) {
            HydrologicalStationDao.getCodes()
          } else {
            HydrologicalStationDao.getCodes(Some(params.stationIds.getOrElse(Nil)))
          }

          // Play's withTransaction commits when the block returns and rolls back if it throws, so
          // the explicit commits below are what make progress and saved indicators visible
          // earlier.
          database.withTransaction { implicit c =>

            // "period" needs start, end and recurrence all set; "date" needs only startPeriod,
            // used as the single simulation date; anything else, including a missing calculType,
            // computes once at now, truncated to the second.
            val values = (for {
              calculType <- mapSituation.calculType
            } yield (calculType, mapSituation.startPeriod, mapSituation.endPeriod, mapSituation.recurrence) match {
              case ("period", Some(start), Some(end), Some(recurrence)) =>
                calculateMapFrequencyStatsPeriod(codes, mapSituation, recurrence, params,
                  Nil, start.withMillisOfSecond(0), end.withMillisOfSecond(0))
              case ("date", Some(date), _, _) =>
                calculateIndicators(codes, mapSituation, params, date)
              case _ =>
                calculateIndicators(codes, mapSituation, params, now)
            }).getOrElse(calculateIndicators(codes, mapSituation, params, now))

            // Only results without a comment count as having results, so stations flagged as stale
            // or short of years for a stat are left out even though a trend was computed for them.
            val valuesWithResults = values.count(_.comment.isEmpty)

            if (values.isEmpty) {
              JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "No indicators to calculate found", "")
            } else {
              JobLogUtil.log(jobExecutionId, JobState.INFO,
                s"${values.length} indicators calculated. $valuesWithResults with results) Saving to DB...", "")

              val res = CalculatedMeasureDao.setIndicatorsWithTypeIdWC(MAP_SITUATION, mapSituation.id,
                HYDROMETRY, values.map(_.toIndicator))

              // Commits the saved indicators before the situation row is updated below.
              c.commit()

              JobLogUtil.log(jobExecutionId, JobState.SUCCESS,
                s"$res indicators saved with success. $valuesWithResults with results)", "")
            }

            // simulationDate follows the same branch choice as above: the period's end, the single
            // date, or now.
            MapSituationDao.updateWC(HYDROMETRY, mapSituation.copy(
              progress = Some(100.0),
              nbResults = Some(valuesWithResults),
              lastExecution = Some(new DateTime()),
              status = Some(1),
              simulationDate = Some((for {
                calculType <- mapSituation.calculType
              } yield (calculType, mapSituation.startPeriod, mapSituation.endPeriod, mapSituation.recurrence) match {
                case ("period", Some(_), Some(end), Some(_)) =>
                  end
                case ("date", Some(start), _, _) =>
                  start
                case _ =>
                  now
              }).getOrElse(now).withMillisOfSecond(0))
            ))
          }
        }
      )
    } match {
      case Success(_) => ()
      // Catches errors from parsing, the DAOs or the transaction; if the error came from inside
      // withTransaction, that work was rolled back, and the status-2 update is not given the
      // connection c.
      case Failure(e) =>
        logUtil.printError(e)
        JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error on map situation ${mapSituation.id} : " +
          s"${mapSituation.name.getOrElse("")}, ${e.getMessage}", "")
        MapSituationDao.update(HYDROMETRY, mapSituation.copy(status = Some(2)))
    }
  }

  /**
   * Walks from start to end inclusive, one recurrence step at a time, appending each date's
   * results in date order; start on the 1st, end on the 3rd and "day" compute the 1st, 2nd and
   * 3rd. Only "day", "week" and "month" match; another value raises a MatchError, which the
   * caller's Try turns into the failure path.
   */
  @tailrec
  private def calculateMapFrequencyStatsPeriod(codes: Seq[StationCode], mapSituation: MapSituation,
                                               recurrence: String, params: FrequencyStatFilter,
                                               results: Seq[FrequencyStatResult], start: DateTime, end: DateTime)
                                              (implicit jobExecutionId: Long, c: Connection): Seq[FrequencyStatResult] = {
    if (start.getMillis > end.getMillis) {
      results
    } else {
      val newStart = recurrence match {
        case "day" =>
          start.plusDays(1)
        case "week" =>
          start.plusWeeks(1)
        case "month" =>
          start.plusMonths(1)
      }

      calculateMapFrequencyStatsPeriod(codes, mapSituation, recurrence, params,
        results ++ calculateIndicators(codes, mapSituation, params, start), newStart, end)
    }
  }

  /**
   * Returns exactly one FrequencyStatResult per station code, in the order of codes; a failure on
   * one station becomes a result with an error comment and does not stop the others.
   */
  def calculateIndicators(codes: Seq[StationCode], mapSituation: MapSituation,
                          params: FrequencyStatFilter, simulationDate: DateTime)
                         (implicit jobExecutionId: Long, c: Connection): Seq[FrequencyStatResult] = {
    // n stats allow classes 1 to n+1, so n+1 labels are taken, sorted by their first element, and
    // later indexed with classFound - 1.
    val statsUsed = FrequencyStatResult.FREQUENCY_CLASS_LIST
      .take(params.stats.length + 1).sortBy(_._1).map(_._2)

    codes.zipWithIndex.map { case (hydro, idx) =>
      val code = hydro.code
      val baseResult = FrequencyStatResult(hydro.id, mapSituation.id, simulationDate, simulationDate,
        calculationDate = Some(new DateTime()))

      Try {
        // Every 20th station (idx 0, 20, 40…) stores progress and commits it; with 100 codes, idx
        // 40 stores 100*40/100 = 40, and integer division truncates, so idx 20 of 30 codes gives
        // 66.
        if (idx % 20 == 0) {
          MapSituationDao.setProgressWC(HYDROMETRY, mapSituation.id, 100 * idx / codes.length)
          c.commit()
        }

        // Getting measures
        val typeId = mapSituation.typeId.getOrElse(4)
        // allMeasures, limited to simulationDate and honouring validOnly, feeds the history
        // checks, reference value and trend; measuresForStats is grouped with MAX and only feeds
        // the weekly thresholds.
        val allMeasures = hydroChronicDao.getMeasuresLight(hydro.id, typeId, None, Some(simulationDate),
          Some(params.validOnly))
        val measuresForStats = getHydroMeasures(hydro.id, typeId, None, Some(simulationDate),
          groupFunc = Some("MAX"))

        // Checking if enough history is available
        if (allMeasures.isEmpty || simulationDate.minusYears(params.nbYearsHistoRequired.getOrElse(3))
          .getMillis < allMeasures.head.date.getMillis) {
          // allMeasures.head is taken as the oldest measure: with 3 required years and a
          // simulation in year Y, the first measure must be no later than the same day in year
          // Y-3.
          JobLogUtil.log(jobExecutionId, JobState.INFO, s"Not enough data for this station", code)
          baseResult.copy(
            comment = Some(s"ind_NotEnoughData${params.nbYearsHistoRequired.getOrElse(3)}")
          )
        // Getting last measure
        } else allMeasures.reverse.find(_.date.getMillis < simulationDate.getMillis) match {
          // The last measure is the latest one strictly before simulationDate, found by scanning
          // from the end; a measure exactly at simulationDate is skipped.
          case None =>
            JobLogUtil.log(jobExecutionId, JobState.INFO, s"No measure found before requested date", code)
            baseResult.copy(
              comment = Some("ind_NoMeasureFoundBefore")
            )
          case Some(lastMeasure) =>
            // Checking if last measure is enough recent
            if (simulationDate.minusDays(params.nbDaysWithoutMeasuresMax.getOrElse(7))
              .getMillis > lastMeasure.date.getMillis) {
              // With the default of 7, a last measure more than 7 days before simulationDate lands
              // here.
              JobLogUtil.log(jobExecutionId, JobState.INFO, s"Last measure is before J-${params.
                nbDaysWithoutMeasuresMax.getOrElse(7)}", code)
              // The trend is still calculated for a stale last measure, with no reference value,
              // so refValue falls back to the last value.
              calculateTrend(mapSituation, params, hydro.id, lastMeasure, allMeasures, None,
                baseResult.copy(
                  comment = Some(s"ind_LastMeasureBefore${params.nbDaysWithoutMeasuresMax.getOrElse(7)}")
                )
              )
            } else params.stats.find(stat => {
              // Checking if there is enough history on the period required
              val nbYears = if (stat.stat.contains("ENVELOPPE")) 3
                else stat.stat.split("_", 10)(1).toInt // the stat name contains the number of years it needs

              // A stat lacks history when the first measure's year plus its required years reaches
              // the last measure's year: first measure in year Y, a 10-year stat and a last
              // measure in Y+8 give Y+10 >= Y+8, so it is rejected. Only the first such stat is
              // reported. Names other than ENVELOPPE need an integer second part, or the station
              // gets the unexpected-error comment.
              allMeasures.head.date.plusYears(nbYears).getYear >= lastMeasure.date.getYear
            }) match {
              case Some(stat) =>
                JobLogUtil.log(jobExecutionId, JobState.INFO, s"Not enough years of history for this stat : ${
                  stat.stat}", code)
                calculateTrend(mapSituation, params, hydro.id, lastMeasure, allMeasures, None, baseResult.copy(
                  comment = Some(s"ind_NotEnoughYearsForStat${stat.stat}")
                ))
              case _ =>
                getUsedRefValue(params, allMeasures, code, lastMeasure, simulationDate, typeId) match {
                  // No trend is computed here, unlike the stale and missing-years branches.
                  case None =>
                    // Can't calculate ref value
                    baseResult.copy(
                      comment = Some(s"ind_UnableToCalculateRefValue")
                    )
                  case Some(usedRefValue) =>

                    // Climbs the stats in classUsed order: the class starts at 1 and rises by one
                    // per threshold the reference value exceeds, stopping at the first it does not
                    // exceed or that has no weekly value. With three stats where only the first
                    // two are exceeded, the class is 3 and thresholdName is "< " plus the third
                    // name; exceeding all three gives class 4 and "> " plus the last name.
                    val (_, classFound, thresholdName, thresholdValue) = params.stats.sortBy(_.classUsed)
                      .foldLeft((true, 1, "", None: Option[Double])) {
                      case ((previousFound, cl, lastStatFound, lastThresholdValue), stat) =>
                        if (previousFound) {
                          // TODO : make the calculation without getting 2 times the measures
                          val statMeasures = calculateHydroMeasures(Some(stat.stat), typeId, measuresForStats)
                            .takeRight(200)

                          // Getting the stat value of the simulation date's week
                          statMeasures.find(m => weekNb(m.date) == weekNb(simulationDate)).map(getHydroMeasureValue) match {
                            // The comparison is strict, so a reference value equal to the week's
                            // threshold counts as not exceeding it.
                            case Some(statValue) =>
                              if (usedRefValue > statValue) {
                                (true, cl + 1, s"> ${stat.name}", Some(statValue))
                              } else {
                                (false, cl, s"< ${stat.name}", Some(statValue))
                              }
                            // On the first stat this leaves class 1, an empty threshold name and
                            // no threshold value.
                            case None =>
                              // TODO : better error management
                              (false, cl, lastStatFound, lastThresholdValue)
                          }
                        } else (false, cl, lastStatFound, lastThresholdValue)
                    }

                    // Only this branch moves the result date to the last measure's date and fills
                    // the class and threshold fields.
                    calculateTrend(mapSituation, params, hydro.id, lastMeasure, allMeasures, Some(usedRefValue), baseResult.copy(
                      date = lastMeasure.date,
                      statUsed = Some(statsUsed(classFound - 1)),
                      thresholdValue = thresholdValue,
                      thresholdName = Some(thresholdName),
                      resultClass = Some(classFound)
                    ))
                }
            }
        }
      } match {
        case Success(res) => res
        // The station keeps only the base fields and a comment; hydro.toString is the log key here
        // instead of the code.
        case Failure(e) =>
          logUtil.printError(e)
          JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, hydro.toString)
          baseResult.copy(
            comment = Some("ind_UnexpectedErrorDuringCalculation")
          )
      }
    }
  }

  /**
   * Chooses the reference value by refUsed: QMNA5, a VCN3 variant, a custom "OTHER" stat, or by
   * default the last measure's value. A computed stat uses the first measure returned, and None
   * means it could not be computed. Measures are rewrapped as HydroChronicMeasure with id 0 and
   * initialPoint 0 for calculateHydroMeasures.
   */
  def getUsedRefValue(params: FrequencyStatFilter,
                      allMeasures: Seq[MeasureLight], code: String, lastMeasure: MeasureLight,
                      simulationDate: DateTime, dataType: Int)(implicit jobExecutionId: Long): Option[Double] = {
    // Calculating QMNA5 if asked (needs at least 5 years of history)
    if (params.refUsed.contains("QMNA5")) {
      // Returns None without computing when the first and last measures are less than 5 years
      // apart.
      if (allMeasures.head.date.getMillis > allMeasures.last.date.minusYears(5).getMillis) {
        JobLogUtil.log(jobExecutionId, JobState.INFO, s"Need minimum of 5 years of history to calculate QMNA5", code)
        None
      } else calculateHydroMeasures(Some("QMNA5"), dataType,
        allMeasures.map(m => new HydroChronicMeasure(0, dataType, m.date, value = Some(m.value), initialPoint = 0)),
          endDate = Some(simulationDate)).headOption match {
        case None =>
          JobLogUtil.log(jobExecutionId, JobState.WARNING, s"Unable to calculate QMNA5", code)
          None
        case Some(m) =>
          Some(getHydroMeasureValue(m))
      }
      // VCN3 needed
    } else if (params.refUsed.exists(_.startsWith("VCN3"))) {
      // "VCN3_Custom" appends the window from customVCN3, giving "VCN3_Custom_10" by default; any
      // other VCN3-prefixed value is the stat name as is.
      val usedStat = if (params.refUsed.contains("VCN3_Custom")) {
        "VCN3_Custom_" + params.customVCN3.getOrElse(10)
      } else params.refUsed.get

      calculateHydroMeasures(Some(usedStat), dataType,
        allMeasures.map(m => new HydroChronicMeasure(0, dataType, m.date, value = Some(m.value), initialPoint = 0)),
        endDate = Some(simulationDate))
        .headOption match {
        case None =>
          JobLogUtil.log(jobExecutionId, JobState.WARNING, s"Unable to calculate VCN3", code)
          None
        case Some(m) =>
          Some(getHydroMeasureValue(m))
      }

    // Other stat
    } else if (params.refUsed.contains("OTHER")) {

      // We start by regrouping the daily data (example : 10 minutes => 1 day)
      val stat = "SINGLE_STAT_" + params.customCalculMethod.getOrElse("AVERAGE")
      // With all defaults, measures from simulationDate minus 10 days onward are reduced with MIN,
      // and SINGLE_STAT_AVERAGE is applied to that reduced series.
      val start = simulationDate.minusDays(params.customCalculNbDays.getOrElse(10)).getMillis
      val filtered = allMeasures.filter(_.date.getMillis >= start)
      // Here we take the min / max / average of the minutes data
      val regrouped = calculateHydroMeasures(Some(params.customCalculDailyGroup.getOrElse("MIN")), dataType,
        filtered.map(m => new HydroChronicMeasure(0, dataType, m.date, value = Some(m.value), initialPoint = 0)))

      // And here we calculate the stat (on the regrouped data)
      calculateHydroMeasures(Some(stat), dataType, regrouped).headOption match {
        case None =>
          JobLogUtil.log(jobExecutionId, JobState.WARNING, s"Unable to calculate stat : $stat", code)
          None
        case Some(m) =>
          Some(getHydroMeasureValue(m))
      }

      // Last measure
    } else Some(lastMeasure.value)
  }

  /**
   * Adds trend, last value, previous value, stability gap and reference value to baseResult, using
   * the last value as reference when none is given.
   */
  def calculateTrend(mapSituation: MapSituation, params: FrequencyStatFilter, stationId: Int,
                     lastMeasure: MeasureLight,
                     allMeasures: Seq[MeasureLight], usedRefValue: Option[Double],
                     baseResult: FrequencyStatResult)
                    (implicit c: Connection): FrequencyStatResult = {

    val lastValue = lastMeasure.value
    // A monthTrendDays of 0 compares against the first day of the last measure's month, otherwise
    // against that many days earlier; the previous measure is the latest strictly before that
    // date.
    val previousDate = if (params.monthTrendDays.contains(0)) {
      lastMeasure.date.withDayOfMonth(1)
    } else {
      lastMeasure.date.minusDays(params.monthTrendDays.getOrElse(7))
    }
    val previousMeasure = allMeasures.reverse.find(_.date.getMillis < previousDate.getMillis)
    // The gap is half the stability fraction times the envelope range at the last measure's date:
    // the default 0.1 with a range of 40 gives 0.05 * 40 = 2. With no envelope there is no gap.
    val gap = hydroChronicDao.getMinMaxFromEnveloppeWC(stationId, lastMeasure.date,
      mapSituation.typeId.getOrElse(4), Some(params.validOnly)).map {
      case (max, min) =>
        (params.stabilityPercent.map(_ / 100).getOrElse(0.1) / 2) * (max - min)
    }

    val trend = previousMeasure.map(_.value) match {
      case None =>
        // Not enough data for trend
        3
      case Some(previous) =>
        // With last 20 and gap 2, previous 19 is stable (inside 18..22), 17 is a rise since 18 >
        // 17, and 23 is a fall. With no gap nothing is stable: last above previous rises, and
        // equal or below falls.
        if (gap.isDefined && lastValue - gap.get <= previous && lastValue + gap.get >= previous) {
          TREND_STABLE
        } else if (lastValue - gap.getOrElse(0.0) > previous) {
          TREND_RISE
        } else {
          TREND_FALL
        }
    }

    baseResult.copy(
      refValue = Some(usedRefValue.getOrElse(lastValue)),
      trend = Some(trend),
      lastValue = Some(lastValue),
      previousDiff = previousMeasure.map(_.value),
      gap = gap
    )
  }

}
