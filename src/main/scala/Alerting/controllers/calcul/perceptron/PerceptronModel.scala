/*
 * Builds and runs a perceptron forecast for one station. It reads the model's chain bindings from
 * the IAEau service and computes a date window around the station's latest measure. It then
 * gathers observed and already-predicted series for each bound station in that window and sends
 * them to the IAEau chain. The returned rows become PredMeasure values, which are saved and logged
 * against the job when a job execution id is given, or returned to the caller otherwise.
 * calculatePerceptron drives the flow and uses getPredMeasures to extend each observed series with
 * stored predictions up to the window end.
 */
package Alerting.controllers.calcul.perceptron

import javax.inject.{Inject, Singleton}

import fr.aquasys.rabbitmq.util.{JobLogUtil, LogUtil}
import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.hydrometry.chronic.HydroChronicDao
import fr.aquasys.daeau.iaeau.dao.PredMeasuresDao
import fr.aquasys.daeau.iaeau.model.{AquasysData, AquasysDataColumn, IAEauBinding, IAEauModel, IAVal, PredMeasure}
import fr.aquasys.daeau.iaeau.IAEauCallUtil
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.piezometry.itf.PiezometerMeasureDao
import fr.aquasys.daeau.pluviometry.itf.PluvioChronicDao
import fr.aquasys.daeau.station.itf.DataTypeDao
import fr.aquasys.utils.{DateUtil, HydrometryUtils, PiezometryUtils, PluviometryUtils}
import org.joda.time.DateTime
import play.api.libs.json.{JsError, Json}
import play.api.libs.ws.WSClient
import util.IAEauUtils
import fr.aquasys.utils.StationTypeUtil._

/**
 * Holds no mutable fields, so each call works only from its arguments and the injected DAOs and
 * clients.
 */
@Singleton
class PerceptronModel @Inject()(implicit logUtil: LogUtil,
                               PiezometerMeasureDao: PiezometerMeasureDao,
                               SieauParametersDao: SieauParametersDao,
                               hydroChronicDao: HydroChronicDao,
                               pluvioChronicDao: PluvioChronicDao,
                               IAEauCallUtil: IAEauCallUtil,
                               predMeasuresDao: PredMeasuresDao,
                               DataTypeDao: DataTypeDao,
                               ws: WSClient) {

  /**
   * Computed predictions are returned only when jobExecutionId is None. With a job id they are
   * saved, an empty Seq is returned, and invalid parameters are logged as an error instead of
   * thrown. A missing chain code, binding, station measure, data type, horizon or horizon mode
   * raises an exception in both cases.
   */
  def calculatePerceptron(model: IAEauModel, logCode: String, stationCode: String, jobExecutionId: Option[Long],
                          simulationDate: DateTime): Seq[PredMeasure] = {
      // Validation only decides which branch runs; the error branch reports the JSON errors either
      // to the job log or as an exception.
      Json.parse(model.params.getOrElse("")).validate[PerceptronParams].fold(
        error => {
          jobExecutionId match {
            case Some(je) =>
              JobLogUtil.log(je, JobState.ERROR, "cant validate perceptron model parameters : "
                + JsError.toJson(error).toString(), logCode)
              Seq()
            case None => throw new Exception("cant validate perceptron model parameters : "
              + JsError.toJson(error).toString())
          }
        },
        params => {
          // The same chain code selects the chain both for fetching its node bindings here and for
          // the final IAEau call.
          val bindings: Seq[IAEauBinding] = IAEauCallUtil.callIAEauBindings(model.chainCode
            .getOrElse(throw new Exception("Can't find chain code")))
            .getOrElse(throw new Exception("Error while fetching bindings"))
          // Node id 8 is the perceptron node; its binding supplies the frame bounds and the output
          // id used below.
          val perceptronBinding = bindings.find(_.aquanodeId == 8)
            .getOrElse(throw new Exception("Can't find perceptron binding")).binding
            .validate[PerceptronBinding].asOpt.getOrElse(throw new Exception("Can't parse perceptron binding"))

          // Every node with id 6 is a station input. Each is kept together with its raw binding,
          // because the raw binding carries the node id and output id sent to IAEau.
          val sieauStationBindings: Seq[(IAEauBinding, SieauStationBinding)] = bindings
            .filter(_.aquanodeId == 6).map(b =>
            (b, b.binding.validate[SieauStationBinding].asOpt.getOrElse(throw new Exception("Can't parse SieauStation binding"))))

          // The input matching the model's own station, station type and data type decides the
          // grouping, and so whether the window is weekly.
          val thisModelStationBinding: SieauStationBinding = sieauStationBindings
            .find(b => b._2.idStation == model.idStation && StationType(b._2.typeStation) == StationType(model
              .stationType) && b._2.typeId == model.typeId).getOrElse(throw new Exception("Can't find SieauStation piézo binding"))._2

          // Weekly grouping turns frame counts into days, so a frame of -4 becomes -28 days.
          val coeff = if (thisModelStationBinding.group.exists(_.contains("WEEK"))) 7 else 1

          // Each map turns a data type id into its name, empty when unnamed; the name only feeds
          // the log message, but an unknown id aborts the run.
          val typesPiezo: Map[Int, String] = DataTypeDao.getPiezoDataTypes().map(d => (d.id.toInt, d.name.getOrElse(""))).toMap
          val typesHydro: Map[Int, String] = DataTypeDao.getHydroDataTypes().map(d => (d.id.toInt, d.name.getOrElse(""))).toMap
          val typesPluvio: Map[Int, String] = DataTypeDao.getPluvioDataTypes().map(d => (d.id.toInt, d.name.getOrElse(""))).toMap

          val minFrame = perceptronBinding.minFrame
          val maxFrame = perceptronBinding.maxFrame

          // Only piezometry and hydrometry stations give an anchor here, and an absent last
          // measure aborts the run.
          val lastStationMeasureDate = (StationType(model.stationType) match {
            case PIEZOMETRY => PiezometerMeasureDao.getLastMeasures(Seq(model.idStation),
              model.typeId).headOption match {
              case Some(m) => Some(m.date)
              case None => None
            }
            case HYDROMETRY => hydroChronicDao.getLastMeasureDate(model.idStation, model.typeId)
          }).getOrElse(throw new Exception("No station measures found..."))

          // The window is anchored on the earlier of the simulation date and the last measure, so
          // a simulation date beyond the data does not push the window past it.
          val maxDateStation = Seq(simulationDate, lastStationMeasureDate).minBy(_.getMillis)

          // With minFrame -10, coeff 1 and horizon 3, the start is the anchor plus -10 - 3 + 1 =
          // -12 days. Weekly windows are then widened to the Monday of the start week and the
          // Sunday of the end week.
          val minDateTmp = maxDateStation.plusDays(minFrame * coeff - model.horizon.getOrElse(1) + 1)
          val minDate: DateTime = if(coeff == 7) minDateTmp.withDayOfWeek(1) else minDateTmp
          // The absolute value keeps the window end at or after the anchor even when maxFrame is
          // negative.
          val maxDateTmp = maxDateStation.plusDays(Math.abs(maxFrame * coeff))
          val maxDate: DateTime = if(coeff == 7) maxDateTmp.withDayOfWeek(7) else maxDateTmp
          jobExecutionId match {
            case Some(je) =>
              JobLogUtil.log(je, JobState.INFO, "Frames are : " + minFrame + " -> " + maxFrame +
                ", dates are " + DateUtil.getDate(minDate) + " -> " + DateUtil.getDate(maxDate), logCode)
            case _ =>
          }

          // One AquasysData is built per station input, in binding order.
          val inputs = sieauStationBindings.map(b => {
            val stationBinding = b._2
            val (measures, typeName) = StationType(stationBinding.typeStation) match {
              case PIEZOMETRY =>
                // Observations are read with the binding's validity filter and grouping; stored
                // predictions are then appended to cover the span after the last observation.
                val observedMeasures = PiezometryUtils.getPiezoMeasures(stationBinding.idStation, stationBinding
                  .typeId, Some(minDate), Some(maxDate), Some(stationBinding.validOnly), groupFunc = stationBinding.group)
                val predMeasures = getPredMeasures(observedMeasures.lastOption.map(_.date), maxDate, maxDateStation,
                  stationBinding.idStation, stationBinding.typeId, stationBinding.typeStation)

                val measures =
                  // Each row is [date in epoch millis, value]; piezometer type -1 sends the NGF
                  // field instead of value.
                  observedMeasures.map(m => Seq(new IAVal(m.date.getMillis), new IAVal(if(stationBinding.typeId == -1) m.NGF else m.value))) ++ predMeasures
                (measures, typesPiezo.getOrElse(stationBinding.typeId, throw new Exception("Can't find piezo datatype " + stationBinding.typeId)))
              case HYDROMETRY =>
                val observedMeasures = HydrometryUtils.getHydroMeasures(stationBinding.idStation, stationBinding.
                  typeId, Some(minDate), Some(maxDate), Some(stationBinding.validOnly), groupFunc = stationBinding.group)
                val predMeasures = getPredMeasures(observedMeasures.lastOption.map(_.date), maxDate, maxDateStation,
                  stationBinding.idStation, stationBinding.typeId, stationBinding.typeStation)
                val measures =
                  observedMeasures.map(m => Seq(new IAVal(m.date.getMillis), new IAVal(m.value))) ++ predMeasures
                (measures, typesHydro.getOrElse(stationBinding.typeId, throw new Exception("Can't find hydro datatype " + stationBinding.typeId)))
              case PLUVIOMETRY =>
                val observedMeasures = PluviometryUtils.getPluvioMeasures(stationBinding.idStation, stationBinding.
                  typeId, Some(minDate), Some(maxDate), Some(stationBinding.validOnly), groupFunc = stationBinding.group)
                val predMeasures = getPredMeasures(observedMeasures.lastOption.map(_.date), maxDate, maxDateStation,
                  stationBinding.idStation, stationBinding.typeId, stationBinding.typeStation)
                val measures =
                  observedMeasures.map(m => Seq(new IAVal(m.date.getMillis), new IAVal(m.value))) ++ predMeasures
                (measures, typesPluvio.getOrElse(stationBinding.typeId, throw new Exception("Can't find pluvio datatype " + stationBinding.typeId)))
            }
            jobExecutionId match {
              case Some(je) =>
                // An empty series is still sent, but it is logged as an error.
                JobLogUtil.log(je, if(measures.isEmpty) JobState.ERROR else JobState.INFO,
                  "Sending " + measures.length + " measures for station " + stationBinding.typeStation + " " +
                    stationBinding.idStation + " and type " + typeName, logCode)
              case _ =>
            }
            // Clamp the first and last measure dates to the [minDate, maxDate] window; an empty
            // series is sent as it is.
            val correctedMeasuresStart =
              // A first row dated three days before minDate with value 12.4 becomes [minDate,
              // 12.4]. Only the first and last rows are ever rewritten.
              if(measures.headOption.exists(_.head.value.get.toLong < minDate.getMillis))
                Seq(new IAVal(minDate.getMillis), new IAVal(measures.head(1).value.get)) +: measures.tail
              else measures
            val correctedMeasures =
              if(correctedMeasuresStart.lastOption.exists(_.head.value.get.toLong > maxDate.getMillis))
                correctedMeasuresStart.dropRight(1) :+ Seq(new IAVal(maxDate.getMillis), new IAVal(correctedMeasuresStart.last(1).value.get))
              else correctedMeasuresStart

            // The input is addressed by the first output of its binding node, and its name joins
            // station type, station id and data type with colons.
            AquasysData(b._1.outputs.head.idIO, columns = Seq(AquasysDataColumn(1, "Date", "date"),
              AquasysDataColumn(2, "Valeur", "number")),
              name = Some(stationBinding.typeStation + ":" + stationBinding.idStation + ":" + stationBinding.typeId),
              data = correctedMeasures)
          })
          logUtil.info(inputs.map(_.name).mkString("\n"))
          // Ending nodes have no successors; only the first one found decides which output is
          // requested.
          val endingNodes = bindings.filter(_.nextNodes.isEmpty)

          // If the chain ends on the perceptron node, its configured output id is taken; otherwise
          // the first output of that ending node is used.
          val outputId: Int = endingNodes.head.aquanodeId match {
            case 8 => perceptronBinding.outputId
            case _ => endingNodes.head.outputs.head.idIO
          }

          // The request replaces the chain's station input nodes with the series built above and
          // asks for a single output.
          val input = Json.obj(
            "overrideInputNodes" -> Json.toJson(sieauStationBindings.map(_._1.id)),
            "outputsToTake" -> Json.toJson(Seq(outputId)),
            "inputs" -> Json.toJson(inputs)
          )

          logUtil.error(input.toString())
          val results = IAEauCallUtil.callIAEau(model.chainCode.get, input, stationCode, logCode, jobExecutionId)
          // Results.csv is preferred, with compiledResults.csv as the fallback. Each row is read
          // as date millis, value, minimum and maximum, and the rows are sorted by date.
          val measures = IAEauUtils.getAquasysDataOption(results, "Results.csv")
            .getOrElse(IAEauUtils.getAquasysData(results, "compiledResults.csv")).data
            .map(d => new PredMeasure(model.idStation, model.typeId, simulationDate, new DateTime(d.head.value.get.toLong), d(1).value,
              model.name.getOrElse("Preceptron model"), minValue = d(2).value, maxValue = d(3).value,
              updateLogin = model.updateLogin.getOrElse("Preceptron model"),
              horizon = model.horizon.getOrElse(throw new Exception("Model Preceptron has no horizon...")),
              horizonMode = model.horizonMode.getOrElse(throw new Exception("Model Preceptron has no horizon mode...")),
              effectiveHorizon = IAEauUtils.getHorizon(model, simulationDate, new DateTime(d.head.value.get.toLong))))
            .sortBy(_.date.getMillis)
          // The adjusted measures, not the raw ones, are the ones both saved and returned.
          val hackedMeasures = IAEauUtils.applyHackOnCalculatedMeasures(measures,
            model, PiezometerMeasureDao, hydroChronicDao)

          jobExecutionId match {
            case Some(je) =>
              JobLogUtil.log(je, JobState.INFO, hackedMeasures.length + " calculated measures received. Begin integration...", logCode)

              // Saving happens only for job runs, and the count returned by the DAO is what the
              // success log reports.
              val imported = predMeasuresDao.setMeasures(model.idStation, Some(model.idModel),
                Some(model.name.getOrElse("Preceptron model")), model.stationType, hackedMeasures)
              JobLogUtil.log(je, JobState.SUCCESS, imported + " measures successfully imported.", logCode)
              Seq()
            case None => hackedMeasures
          }
        }
      )
  }

  /**
   * Returns stored predictions as [date millis, value] rows to append after the observed data.
   * Nothing is returned when there was no observation, or when the last observation's day end, as
   * given by DateUtil.setMaxDay, is later than the start of maxDate's day. Otherwise predictions
   * are fetched from the day after the last observation up to maxDate. For example, a last
   * observation on day D with maxDate on day D+9 fetches days D+1 through D+9.
   */
  def getPredMeasures(lastObsDate: Option[DateTime], maxDate: DateTime, maxDateStation: DateTime, idStation: Int, typeId: Int,
                      stationType: String) = {
    (if(lastObsDate.isEmpty || (DateUtil.setMaxDay(lastObsDate.get).getMillis > maxDate.withTimeAtStartOfDay().getMillis)) Seq() else {
      predMeasuresDao.getMeasuresWithMinHorizon(idStation, typeId, stationType,
        Some(if(lastObsDate.isEmpty) maxDateStation else lastObsDate.get.plusDays(1)),
        Some(maxDate))
    }).map(m => Seq(new IAVal(m.date.getMillis), new IAVal(m.value)))
  }
}
