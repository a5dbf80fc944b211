/*
 * Runs the Tarri BRGM forecast for one station. It validates the model's JSON parameters and loads
 * the station's observed series, grouped according to the horizon mode. It sends that series, with
 * horizon and sensitivity, to the IAEau service and stores the returned forecast with the last
 * observation in front. Progress and errors go to the job log only when a job execution id is
 * given.
 */
package Alerting.controllers.calcul.tarri_brgm

import javax.inject.{Inject, Singleton}

import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.hydrometry.chronic.HydroChronicDao
import fr.aquasys.daeau.iaeau.IAEauCallUtil
import fr.aquasys.daeau.iaeau.dao.PredMeasuresDao
import fr.aquasys.daeau.iaeau.model._
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.piezometry.itf.PiezometerMeasureDao
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{JobLogUtil, MathUtil}
import org.joda.time.DateTime
import play.api.libs.json.{JsError, Json}
import fr.aquasys.utils.HydrometryUtils._
import fr.aquasys.utils.PiezometryUtils._
import fr.aquasys.utils.DateUtil._
import fr.aquasys.utils.StationTypeUtil._
import util.IAEauUtils

import scala.util.{Failure, Success, Try}

@Singleton
class TarriBRGM_Controller @Inject()(implicit IAEauCallUtil: IAEauCallUtil, logUtil: LogUtil,JobLogUtil: JobLogUtil,
                               predMeasuresDao: PredMeasuresDao, PiezometerMeasureDao: PiezometerMeasureDao,
                               HydroChronicDao: HydroChronicDao, sieauParametersDao: SieauParametersDao) {

  def calculateTarriBRGM(model: IAEauModel, logCode: String, stationCode: String, simulationDate: DateTime,
                         jobExecutionId: Option[Long]): Unit = {
    // When the model has no params, an empty string is parsed. A validation error is logged and
    // then rethrown, so the caller sees the failure.
    Json.parse(model.params.getOrElse("")).validate[TarriBRGM_Params].fold(
      error => {
        jobExecutionId.foreach(je => JobLogUtil.log(je, JobState.ERROR,
          s"cant validate Tarri model parameters [${model.typeModel}] : ${JsError.toJson(error).toString}", logCode))
        // The thrown message carries no validation details; those are written only to the job log.
        throw new Exception(s"cant validate model parameters [${model.typeModel}] : ")
      },
      params => {
        val measures = StationType(model.stationType) match {
          case PIEZOMETRY =>
            // Each measure becomes a row of epoch millis and value, matching the date and number
            // columns of input1. Any station type other than these two has no case here.
            getPiezoMeasures(model.idStation, model.typeId, endDate = Some(setMaxDay(simulationDate)), groupFunc = Some(getGroup(model)),
              displayCote = if (model.typeId == -1) Some(1) else None).map(m => Seq(new IAVal(m.date.getMillis), new IAVal(m.value)))
          case HYDROMETRY =>
            getHydroMeasures(model.idStation, model.typeId, endDate = Some(setMaxDay(simulationDate)), groupFunc = Some(getGroup(model)))
              .map(m => Seq(new IAVal(m.date.getMillis), new IAVal(m.value)))
        }

        // An empty series only logs a warning. The service is not called and nothing is stored.
        if (measures.isEmpty) {
          jobExecutionId.foreach(je => JobLogUtil.log(je, JobState.WARNING,
            "No data for station with id " + model.idStation, logCode))
        } else {
          val input1 = AquasysData(1, columns = Seq(AquasysDataColumn(1, "Date", "date"), AquasysDataColumn(2, "Data", "number")), data = measures)
          // A missing horizon defaults to 30 and a missing sensibility to 3, so the row becomes
          // [30, 3]. Storing the results still needs a real horizon.
          val input2 = AquasysData(2, columns = Seq(AquasysDataColumn(1, "Horizon", "Number"), AquasysDataColumn(2, "Sensibilité", "Number")),
            data = Seq(Seq(new IAVal(model.horizon.getOrElse(30)), new IAVal(params.sensibility.getOrElse(3)))))

          // The two tables override input nodes 2 and 3 in list order. Only the first returned
          // table, results.head, is read below.
          val input = Json.obj("overrideInputNodes" -> Json.toJson(Seq(2,3)), "outputsToTake" -> Json.toJson(Seq(3,4)),
                                "inputs" -> Json.toJson(List(input1, input2)))

          val results = IAEauCallUtil.callIAEau("TARRI_BRGM", input, stationCode, logCode, jobExecutionId)

          // Any exception raised while building the points is caught and logged rather than
          // rethrown, and then nothing is stored. Examples are a missing horizon or horizon mode,
          // an empty result list, or a row without a date.
          Try {
            // The final row of the observed series provides the date and unrounded value of the
            // first stored point.
            val lastMeasure = measures.last
            // Forecast values are rounded to two decimals but this observed value is not. The
            // effective horizon is computed from each point's own date.
            val lastMeasureCalc = new PredMeasure(idStation = model.idStation, typeId = model.typeId,
              date = new DateTime(lastMeasure.head.value.get.toLong), value = lastMeasure(1).value,
              horizonClass = Some("Prévision"), simulationDate = simulationDate,
              updateLogin = model.updateLogin.getOrElse("Tarri model"), source = model.name.getOrElse("Tarri model"),
              horizon = model.horizon.getOrElse(throw new Exception("Model Tarri has no horizon...")),
              horizonMode = model.horizonMode.getOrElse(throw new Exception("Model Tarri has no horizon mode...")),
              effectiveHorizon = IAEauUtils.getHorizon(model, simulationDate, new DateTime(lastMeasure.head.value.get.toLong)))

            // the last observed measure is put in front of the forecast
            lastMeasureCalc +: results.head.data.map(m => new PredMeasure(idStation = model.idStation, typeId = model.typeId,
              date = new DateTime(m.head.value.get.toLong), value = m.last.value.map(MathUtil.roundAt2),
              horizonClass = Some("Prévision"), simulationDate = simulationDate,
              updateLogin = model.updateLogin.getOrElse("Tarri BRGM model"), source = model.name.getOrElse("Tarri BRGM model"),
              horizon = model.horizon.getOrElse(throw new Exception("Model Tarri has no horizon...")),
              horizonMode = model.horizonMode.getOrElse(throw new Exception("Model Tarri has no horizon mode...")),
              effectiveHorizon = IAEauUtils.getHorizon(model, simulationDate, new DateTime(m.head.value.get.toLong))))
          } match {
            case Failure(exception) => jobExecutionId.foreach(je => JobLogUtil.log(je, JobState.ERROR,
              "Error while reading Tarri results : " + exception.getMessage, logCode))
              logUtil.printError(exception)

            // This measures holds the stored points and shadows the observed series.
            case Success(measures) =>
              jobExecutionId.foreach(je => JobLogUtil.log(je, JobState.INFO,
                measures.length + " calculated measures received. Begin integration...", logCode))

              // The count returned by setMeasures is what the success log reports.
              val imported = predMeasuresDao.setMeasures(model.idStation, Some(model.idModel),
                Some(model.name.getOrElse("Tarri model")), model.stationType, measures)

              jobExecutionId.foreach(je => JobLogUtil.log(je, JobState.SUCCESS,
                s"$imported measures successfully imported.", logCode))
          }
        }
      }
    )
  }

  /**
   * Maps the horizon mode to the grouping used when loading measures; for example, "weeks" gives
   * WEEK_AVERAGE. It runs while loading measures, outside the Try, so an unknown or missing mode
   * ends the run before any service call.
   */
  def getGroup(model: IAEauModel): String = {
    model.horizonMode match {
      case (Some("days")) => "AVERAGE"
      case (Some("weeks")) => "WEEK_AVERAGE"
      case (Some("months")) => "MONTH_AVERAGE"
      case _ => throw new Exception("Unhandled horizon mode for ARIMA model")
    }
  }
}
