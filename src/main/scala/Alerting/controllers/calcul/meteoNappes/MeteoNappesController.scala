/*
 * Forecasts a piezometer's level under weather scenarios. It sends the daily maxima of the model's
 * data type and a horizon (180 when unset) to the IAEau METEO_NAPPES chain. It then stores one
 * predicted series per scenario column, each starting at the last measure, and logs the counts to
 * the job.
 */
package Alerting.controllers.calcul.meteoNappes

import javax.inject.{Inject, Singleton}

import fr.aquasys.daeau.iaeau.IAEauCallUtil
import fr.aquasys.daeau.iaeau.dao.PredMeasuresDao
import fr.aquasys.daeau.iaeau.model._
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.piezometry.itf.PiezometerMeasureDao
import fr.aquasys.daeau.piezometry.model.PiezometerCode
import fr.aquasys.rabbitmq.util.JobLogUtil
import fr.aquasys.utils.PiezometryUtils
import org.joda.time.DateTime
import play.api.libs.json.Json
import util.IAEauUtils

@Singleton
class MeteoNappesController @Inject()(implicit IAEauCallUtil: IAEauCallUtil, predMeasuresDao: PredMeasuresDao,
                                      PiezometerMeasureDao: PiezometerMeasureDao) {

  /**
   * Sends the whole history of daily maxima of the piezometer to the METEO_NAPPES chain, which answers one future line per weather
   * scenario (a column each, e.g. very dry to very wet), and stores each line from the last measure, which is the simulation date.
   */
  def calculateMeteoNappes(model: IAEauModel, piezo: PiezometerCode, jobExecutionId: Long): Unit = {
    // No end date is given, so the whole history is read. Days without a value are dropped, and
    // the piezometric level (typeId -1) is read with displayCote 1.
    val measures = PiezometryUtils.getPiezoMeasures(model.idStation, model.typeId, groupFunc = Some("MAX"),
      displayCote = if (model.typeId == -1) Some(1) else None).filter(_.value.isDefined)
    // The last measure is both the simulation date and the first point of every scenario line, so
    // a piezometer with no measures fails here.
    val last = measures.lastOption.getOrElse(throw new Exception("No measures for piezometer " + piezo.code))
    val simulationDate = last.date
    val horizon = model.horizon.getOrElse(180)

    val input1 = AquasysData(1, columns = Seq(AquasysDataColumn(1, "Date", "date"), AquasysDataColumn(2, "Valeur", "number")),
      data = measures.map(m => Seq(IAVal(m.date.getMillis), IAVal(m.value))))
    val input2 = AquasysData(2, columns = Seq(AquasysDataColumn(1, "Horizon", "number")), data = Seq(Seq(IAVal(horizon))))
    val input = Json.obj("overrideInputNodes" -> Seq(2, 3), "outputsToTake" -> Seq(3), "inputs" -> Seq(input1, input2))
    val results = IAEauCallUtil.callIAEau("METEO_NAPPES", input, piezo.code, piezo.code, Some(jobExecutionId))
    val scenarios = results.headOption.getOrElse(throw new Exception("No results after IAEau call..."))

    val source = model.name.getOrElse("METEO_NAPPES model")
    def predMeasure(date: DateTime, value: Option[Double], serie: String) = PredMeasure(model.idStation, model.typeId, simulationDate, date,
      value, source, horizonClass = Some(serie), updateLogin = model.updateLogin.getOrElse(source), horizon = horizon,
      horizonMode = model.horizonMode.getOrElse("days"), effectiveHorizon = IAEauUtils.getHorizon(model, simulationDate, date))
    // Column 0 holds the dates, each other column a scenario named by its column.
    val predictions = scenarios.columns.zipWithIndex.tail.flatMap { case (column, idx) =>
      // tail skips the date column. For example, three columns and 180 result rows give two
      // scenarios of 181 measures each.
      predMeasure(last.date, last.value, column.name) +: scenarios.data.map(d => predMeasure(new DateTime(d.head.value.get.toLong), d(idx).value, column.name))
    }
    JobLogUtil.log(jobExecutionId, JobState.INFO, s"${predictions.length} calculated measures received. Begin integration...", piezo.code)
    // All scenarios are stored in one call, under the model id and the model name as source.
    val imported = predMeasuresDao.setMeasures(model.idStation, Some(model.idModel), Some(source), model.stationType, predictions)
    JobLogUtil.log(jobExecutionId, JobState.SUCCESS, s"$imported measures successfully imported.", piezo.code)
  }
}
