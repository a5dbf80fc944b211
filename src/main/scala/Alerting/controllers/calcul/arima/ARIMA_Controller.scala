/*
 * Runs an ARIMA forecast for one piezometric or hydrometric model. It reads the station's grouped
 * measures up to the simulation day and sends them, with the horizon and the p, d, q orders, to
 * the IAEau ARIMA chain. The answer becomes forecast and confidence-interval predicted measures,
 * which are stored before the model is marked done. The grouping function comes from
 * TarriBRGM_Controller.getGroup for the model.
 */
package Alerting.controllers.calcul.arima

import javax.inject.{Inject, Singleton}

import Alerting.controllers.calcul.tarri_brgm.TarriBRGM_Controller
import fr.aquasys.daeau.hydrometry.chronic.HydroChronicDao
import fr.aquasys.daeau.iaeau.IAEauCallUtil
import fr.aquasys.daeau.iaeau.dao.{IAEauModelDao, PredMeasuresDao}
import fr.aquasys.daeau.iaeau.model._
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.piezometry.itf.PiezometerMeasureDao
import fr.aquasys.rabbitmq.util.JobLogUtil
import fr.aquasys.utils.{DateUtil, HydrometryUtils, PiezometryUtils}
import fr.aquasys.utils.StationTypeUtil.{HYDROMETRY, PIEZOMETRY, StationType}
import org.joda.time.DateTime
import play.api.libs.json.Json
import util.IAEauUtils

@Singleton
class ARIMA_Controller @Inject()(implicit IAEauCallUtil: IAEauCallUtil, predMeasuresDao: PredMeasuresDao, IAEauModelDao: IAEauModelDao,
                                 PiezometerMeasureDao: PiezometerMeasureDao, HydroChronicDao: HydroChronicDao,
                                 TarriBRGM_Controller: TarriBRGM_Controller) {

  /**
   * Sends the measures, averaged per step of the horizon mode, to the ARIMA chain with its orders p, d, q (params, 1/1/0 when unset),
   * stores the forecast with its confidence interval, then marks the model done. Any failure throws, so the caller marks it in error.
   */
  def calculateARIMA(model: IAEauModel, logCode: String, stationCode: String, jobExecutionId: Option[Long], user: String,
                     simulationDate: DateTime): Unit = {
    // When params are missing they parse as an empty object, so every order falls back to its
    // default.
    val params = Json.parse(model.params.getOrElse("{}"))
    val group = Some(TarriBRGM_Controller.getGroup(model))
    val endDate = Some(DateUtil.setMaxDay(simulationDate))
    // Only PIEZOMETRY and HYDROMETRY are matched, and measures without a value are dropped. For
    // the piezometric level (typeId -1), displayCote is set to 1.
    val measures = (StationType(model.stationType) match {
      case PIEZOMETRY => PiezometryUtils.getPiezoMeasures(model.idStation, model.typeId, endDate = endDate, groupFunc = group,
        displayCote = if (model.typeId == -1) Some(1) else None).map(m => (m.date, m.value))
      case HYDROMETRY => HydrometryUtils.getHydroMeasures(model.idStation, model.typeId, endDate = endDate, groupFunc = group)
        .map(m => (m.date, m.value))
    }).filter(_._2.isDefined)
    // An empty series stops here, before any chain call, so measures.last below always has a
    // point.
    if (measures.isEmpty) throw new Exception("No data for station with id " + model.idStation)

    val horizon = model.horizon.getOrElse(throw new Exception("Model ARIMA has no horizon..."))
    val horizonMode = model.horizonMode.getOrElse(throw new Exception("Model ARIMA has no horizon mode..."))
    val input1 = AquasysData(1, columns = Seq(AquasysDataColumn(1, "Date", "date"), AquasysDataColumn(2, "Data", "number")),
      data = measures.map(m => Seq(IAVal(m._1.getMillis), IAVal(m._2))))
    // The second input is one row of settings. For example, params {"p":2} with horizon 10 sends
    // [10, 2, 1, 0].
    val input2 = AquasysData(2, columns = Seq("Horizon", "P", "D", "Q").zipWithIndex.map(c => AquasysDataColumn(c._2 + 1, c._1, "number")),
      data = Seq(Seq(IAVal(horizon), IAVal((params \ "p").asOpt[Int].getOrElse(1)), IAVal((params \ "d").asOpt[Int].getOrElse(1)),
        IAVal((params \ "q").asOpt[Int].getOrElse(0)))))
    // The two tables are passed as the chain's input nodes 2 and 3, and only output 3 is asked
    // for.
    val input = Json.obj("overrideInputNodes" -> Seq(2, 3), "outputsToTake" -> Seq(3), "inputs" -> Seq(input1, input2))
    val results = IAEauCallUtil.callIAEau("ARIMA", input, stationCode, logCode, jobExecutionId)

    // Rows are [date, value, min, max]; the last observed value starts the forecast line.
    def predMeasure(date: DateTime, value: Option[Double], serie: String) = PredMeasure(model.idStation, model.typeId, simulationDate, date,
      value, model.name.getOrElse("ARIMA model"), horizonClass = Some(serie), updateLogin = user, horizon = horizon,
      horizonMode = horizonMode, effectiveHorizon = IAEauUtils.getHorizon(model, simulationDate, date))
    // Only the first result table is read; the first cell of each row is the date in milliseconds.
    val rows = results.headOption.getOrElse(throw new Exception("No results after IAEau call...")).data
      .map(d => (new DateTime(d.head.value.get.toLong), d(1).value, d(2).value, d(3).value))
    // The forecast starts at the last observed point so its line joins the history. For example,
    // 10 result rows give 11 forecast measures and 10 interval measures that carry no value, only
    // a min and a max.
    val forecast = predMeasure(measures.last._1, measures.last._2, "Prévision") +: rows.map(r => predMeasure(r._1, r._2, "Prévision"))
    val interval = rows.map(r => predMeasure(r._1, None, "Intervale de confiance").copy(minValue = r._3, maxValue = r._4))

    jobExecutionId.foreach(je => JobLogUtil.log(je, JobState.INFO, s"${forecast.length} calculated measures received. Begin integration...", logCode))
    val imported = predMeasuresDao.setMeasures(model.idStation, Some(model.idModel), Some(model.name.getOrElse("ARIMA model")),
      model.stationType, forecast ++ interval)
    jobExecutionId.foreach(je => JobLogUtil.log(je, JobState.SUCCESS, s"$imported measures successfully imported.", logCode))
    // status 1 and this job execution are written to the model only after every step above has
    // succeeded.
    IAEauModelDao.update(model.idStation, model.stationType, model.copy(status = Some(1), jobExecutionId = jobExecutionId), user)
  }
}
