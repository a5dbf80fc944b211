/*
 * Runs an AUGURES forecast for one station and saves the predicted series. It first validates the
 * model's JSON parameters and loads the station's daily maximum measures. It sends them, with the
 * horizon and averaging window, to the IAEau "AUGURE_SIEAU" call. The returned columns become
 * series of PredMeasure, each starting from the last observed measure. The params choose which
 * series are kept, and the result is written through predMeasuresDao, with progress logged to the
 * job when an execution id is given.
 */
package Alerting.controllers.calcul.augures

import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.hydrometry.chronic.HydroChronicDao
import fr.aquasys.daeau.iaeau.dao.PredMeasuresDao
import fr.aquasys.daeau.iaeau.model._
import fr.aquasys.daeau.iaeau.IAEauCallUtil
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.piezometry.itf.PiezometerMeasureDao
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{DateUtil, HydrometryUtils, JobLogUtil, PiezometryUtils}
import fr.aquasys.utils.MathUtil.roundAt
import fr.aquasys.utils.StationTypeUtil.{HYDROMETRY, PIEZOMETRY, StationType}
import org.joda.time.DateTime
import util.IAEauUtils
import play.api.libs.json._

import scala.util.{Failure, Success, Try}
import javax.inject.{Inject, Singleton}

/**
 * All constructor parameters are implicit, so they are in scope for calls that take them
 * implicitly.
 */
@Singleton
class AuguresModel @Inject()(implicit IAEauCallUtil: IAEauCallUtil,
                             logUtil: LogUtil, JobLogUtil: JobLogUtil, predMeasuresDao: PredMeasuresDao,
                             PiezometerMeasureDao: PiezometerMeasureDao, HydroChronicDao: HydroChronicDao,
                             sieauParametersDao: SieauParametersDao) {

  /**
   * Returns nothing; the output is saved to predMeasuresDao. A missing horizon, a missing horizon
   * mode or an undefined last measure throws out of the method, because they are read before the
   * Try below.
   */
  def calculateAugures(model: IAEauModel, logCode: String, stationCode: String, simulationDate: DateTime, jobExecutionId: Option[Long]) {
    // Missing params are parsed as an empty string; a validation failure throws with the model
    // type in the message.
    Json.parse(model.params.getOrElse("")).validate[Augures_Params].fold(
      error =>
        throw new Exception(s"cant validate model parameters [${model.typeModel}] : "),
      params => {
        // Only piezometry and hydrometry station types are matched. Each measure becomes a row of
        // [date in millis, value], read up to the end of the simulation day with MAX grouping. For
        // piezometry, a typeId of -1 also passes displayCote = 1.
        val measures: Seq[Seq[IAVal]] = StationType(model.stationType) match {
          case PIEZOMETRY => PiezometryUtils.getPiezoMeasures(model.idStation, model.typeId,
                endDate = Some(DateUtil.setMaxDay(simulationDate)), groupFunc = Some("MAX"),
                displayCote = if (model.typeId == -1) Some(1) else None
              ).map(m => List(new IAVal(m.date.getMillis), IAVal(m.value)))
          case HYDROMETRY => HydrometryUtils.getHydroMeasures(model.idStation, model.typeId,
                endDate = Some(DateUtil.setMaxDay(simulationDate)), groupFunc = Some("MAX")
              ).map(m => List(new IAVal(m.date.getMillis), IAVal(m.value)))
        }
        // With no measures, only a warning is logged (when a job id exists) and nothing is saved.
        if(measures.isEmpty){
          jobExecutionId.foreach(je => JobLogUtil.log(je, JobState.WARNING, s"No data for station with id ${model.idStation}", logCode))
        } else {
          val input1 = AquasysData(1, columns = List(AquasysDataColumn(1, "Date", "date"),
            AquasysDataColumn(2, "Data", "number")), data = measures)

          // Single row: the model horizon (default 30) and params.average (default 7).
          val input2 = AquasysData(2, columns = List(AquasysDataColumn(1, "Horizon", "Number"),
            AquasysDataColumn(2, "Moyenne", "Number")), data = List(List(new IAVal(model.horizon.getOrElse(30)), new IAVal(params.average.getOrElse(7)))))
          val input = Json.obj(
            "overrideInputNodes" -> Json.toJson(Seq(2, 3)),
            "outputsToTake" -> Json.toJson(Seq(3, 4)),
            "inputs" -> Json.toJson(List(input1, input2))
          )
          // The code reads results.head as per-date rows with the date at index 0, and results(1)
          // as the column list whose first data row holds one probability per column.
          val results = IAEauCallUtil.callIAEau("AUGURE_SIEAU", input, stationCode, logCode, jobExecutionId)

          val lastMeasure = measures.last
          // This anchor is prepended to every series below with the series' column name, so each
          // saved curve begins at the last observed date and value.
          val lastMeasureCalc = PredMeasure(
            model.idStation,
            model.typeId,
            simulationDate,
            new DateTime(lastMeasure.head.value.get.toLong),
            lastMeasure(1).value,
            model.name.getOrElse("AUGURES model"),
            updateLogin = model.updateLogin.getOrElse("AUGURES model"),
            horizon = model.horizon.getOrElse(throw new Exception("Model AUGURES has no horizon...")),
            horizonMode = model.horizonMode.getOrElse(throw new Exception("Model AUGURES has no horizon mode...")),
            effectiveHorizon = IAEauUtils.getHorizon(model, simulationDate, new DateTime(lastMeasure.head.value.get.toLong))
          )

          Try {
            // Keeps columns whose name parses as an integer, plus "Mediane" and "Moyenne". Each
            // becomes a tuple of (name, series, probability).
            val allSeries: Seq[(String, Seq[PredMeasure], Double)] = results(1).dataColumns.filter(col =>
              (Try(col.name.toInt).toOption.isDefined || List("Mediane", "Moyenne").contains(col.name))
            ).map(column => {
              // Column numbers index the probability row one place lower than the data rows, which
              // hold the date at index 0. For example, column 2 reads its probability at index 1
              // and its values at index 2.
              val proba = roundAt(3, results(1).data.head(column.column - 1).value.get)
              val measures = results.head.data.map(d => PredMeasure(
                model.idStation,
                model.typeId,
                simulationDate,
                new DateTime(d.head.value.get.toLong),
                d(column.column).value,
                model.name.getOrElse("AUGURES model"),
                updateLogin = model.updateLogin.getOrElse("AUGURES model"),
                horizonClass = Some(column.name),
                horizon = model.horizon.getOrElse(throw new Exception("Model AUGURES has no horizon...")),
                horizonMode = model.horizonMode.getOrElse(throw new Exception("Model AUGURES has no horizon mode...")),
                effectiveHorizon = IAEauUtils.getHorizon(model, simulationDate, new DateTime(d.head.value.get.toLong))
              ))
              (column.name, lastMeasureCalc.copy(horizonClass = Some(column.name)) +: measures, proba)
            })

            // "median" and "average" return just that series. Any other value builds from the
            // average plus the best integer-named series.
            params.lineToTake match {
              case "median" => allSeries.find(t => t._1 == "Mediane")
                .getOrElse(throw new Exception("Can't find augure mediane on IAEau results"))._2
              case "average" => allSeries.find(t => t._1 == "Moyenne")
                .getOrElse(throw new Exception("Can't find augure moyenne on IAEau results"))._2
              case _ =>
                val avg = allSeries.find(t => t._1 == "Moyenne")
                  .getOrElse(throw new Exception("Can't find augure moyenne on IAEau results"))._2
                // Sorted by probability, highest first, then the first nbYearsToTake (default 5)
                // are kept. For example, probabilities 0.2, 0.5 and 0.1 with a limit of 2 keep 0.5
                // then 0.2.
                val years = allSeries.filter(t => !List("Mediane", "Moyenne").contains(t._1)).sortBy(_._3).reverse
                  .take(params.nbYearsToTake.getOrElse(5)).map(_._2)
                // "years" returns the average series followed by each kept series, one after
                // another.
                if(params.lineToTake == "years") {
                  avg ++ years.flatten
                }else {
                  // All series share the anchor plus one row per results.head entry, so transpose
                  // gets rows of equal length. Any undefined value throws and is caught by the
                  // Try.
                  val all: Seq[Seq[PredMeasure]] = avg +: years
                  // one row per day holding the values of the average and of every selected year
                  val allValues: Seq[Seq[Double]] = all.map(year => year.map(_.value.getOrElse(throw new Exception("Undefined value on augures data !")))).transpose
                  // Row idx in allValues lines up with avg(idx) because avg is the first series in
                  // all. For example, values 10, 12 and 9 on one day give minValue = 9 and maxValue
                  // = 12.
                  avg.map(_.copy(horizonClass = Some("Prévision"))) ++ allValues.zipWithIndex.map{case (dayValues, idx) => PredMeasure(
                    model.idStation,
                    model.typeId,
                    simulationDate,
                    avg(idx).date,
                    None,
                    model.name.getOrElse("AUGURES model"),
                    minValue = Some(dayValues.min),
                    maxValue = Some(dayValues.max),
                    updateLogin = model.updateLogin.getOrElse("AUGURES model"),
                    horizonClass = Some("Intervale de confiance"),
                    horizon = model.horizon.getOrElse(throw new Exception("Model AUGURES has no horizon...")),
                    horizonMode = model.horizonMode.getOrElse(throw new Exception("Model AUGURES has no horizon mode...")),
                    effectiveHorizon = IAEauUtils.getHorizon(model, simulationDate, avg(idx).date))}
                }
            }
          } match {
            // Any exception inside the Try is logged as ERROR and printed, and nothing is saved.
            case Failure(exception) =>
              jobExecutionId.foreach(je => JobLogUtil.log(je, JobState.ERROR, s"Error while reading Augures results : ${exception.getMessage}", logCode))
              logUtil.printError(exception)
            case Success(measures) =>
              jobExecutionId.foreach(je => JobLogUtil.log(je, JobState.INFO, s"${measures.length} calculated measures received. Begin integration...", logCode))
              // Saves the series under the station, model id and model name; the count it returns
              // is logged as imported.
              val imported = predMeasuresDao.setMeasures(model.idStation, Some(model.idModel),
                Some(model.name.getOrElse("AUGURES model")), model.stationType, measures)
              jobExecutionId.foreach(je => JobLogUtil
                .log(je, JobState.SUCCESS, s"$imported measures successfully imported.", logCode))
          }
        }
      }
    )
  }
}
