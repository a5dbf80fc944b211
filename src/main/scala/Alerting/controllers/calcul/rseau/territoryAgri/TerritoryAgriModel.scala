/*
 * Runs the Territory Agri model. It builds one daily chronicle per exploitation for the current
 * calendar year, with temperature, rainfall, ET0 and irrigation doses, sends them all in a single
 * IAEau call and stores the returned rows as global generic measures. While a run is in progress,
 * the SIEAU parameter RSEau_model_is_busy is set to true, and both the success path and the
 * failure path set it back to false. constructDates and constructData step through the same days
 * from the same start, so every column list has the same length and the rows can be transposed.
 */
package Alerting.controllers.calcul.rseau.territoryAgri

import java.io.IOException

import Alerting.controllers.calcul.rseau.domain.optirrig.inputs._
import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.administration.model.SieauParameters
import fr.aquasys.daeau.agri_mobile.exploitation.ExploitationDao
import fr.aquasys.daeau.agri_mobile.exploitation.domain.ExploitationWithLinks
import fr.aquasys.daeau.agri_mobile.exploitation.domain.ExploitationWithStats
import fr.aquasys.daeau.agri_mobile.referencial.counterVolume.CounterVolumeDao
import fr.aquasys.daeau.iaeau.constants.GenericMeasuresConstants._
import fr.aquasys.daeau.iaeau.dao.GenericMeasuresDao
import fr.aquasys.daeau.iaeau.model.{AquasysData, AquasysDataColumn, GenericMeasure, IAVal}
import fr.aquasys.daeau.iaeau.IAEauCallUtil
import fr.aquasys.daeau.job.model.JobState.{ERROR, INFO, SUCCESS}
import fr.aquasys.daeau.pluviometry.itf.PluvioChronicDao
import fr.aquasys.daeau.pluviometry.model.chronic.PluvioChronicMeasure
import fr.aquasys.daeau.referentials.contributor.itf.ContributorsDao
import fr.aquasys.daeau.station.itf.DataTypeDao
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{JobLogUtil, PluviometryUtils}
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime
import play.api.libs.json.Json
import play.api.libs.ws.WSClient
import util.IAEauUtils

import scala.util.{Failure, Success, Try}

@Singleton
class TerritoryAgriModel @Inject()(implicit ws: WSClient,
                                   logUtil: LogUtil,
                                   JobLogUtil: JobLogUtil,
                                   SieauParametersDao: SieauParametersDao,
                                   exploitationDao: ExploitationDao,
                                   ContributorsDao: ContributorsDao,
                                   genericMeasuresDao: GenericMeasuresDao,
                                   DataTypeDao: DataTypeDao,
                                   pluvioChronicDao: PluvioChronicDao,
                                   CounterVolumeDao: CounterVolumeDao,
                                   IAEauCallUtil: IAEauCallUtil) {
  /**
   * Errors raised anywhere in the run, including missing contributors, datatypes, exploitations or
   * land areas, abort the whole run. They are logged, the busy flag is cleared, and the error is
   * rethrown to the caller.
   */
  def calculateTerritoryAgriModel()(implicit jobExecutionId: Long): Unit = {
    // The flag is written only after the RSEau parameters are read, so a failure in getAll still
    // clears a flag this run never set.
    val modelIsBusy = SieauParameters("SIEAU", "RSEau_model_is_busy", Some("true"))
    Try {
      JobLogUtil.log(jobExecutionId, INFO, "Launch model Territory Agri", "")
      val parameters = SieauParametersDao.getAll(Some("RSEau"))
      SieauParametersDao.update(modelIsBusy)
      val exploitations: Seq[ExploitationWithStats] = exploitationDao.getExploitationsWithStats()
      val scenarYear = OR_Parametres.getParameterInt(parameters, Nil, "annee_scenario", 2018)
      val pluvioData = DataTypeDao.getPluvioDataTypes
      // The datatype is matched on its name after removing "é", trimming and lowercasing, so
      // "Température " and "temperature" both match.
      val tempDatatype = pluvioData.find(_.name.getOrElse("").replace("é", "e").trim.toLowerCase == "temperature")
        .map(_.id.toInt).getOrElse(throw new Exception("Can't find temperature Datatype"))
      // The current year spans 1 January at 00:00:01 to 31 December at 23:59:59. startYear and
      // endYear move those same bounds to the scenario year, which defaults to 2018.
      val startNow = new DateTime()
        .withMonthOfYear(1)
        .withDayOfMonth(1)
        .withTime(0, 0, 1, 0)
      val endNow = new DateTime()
        .withMonthOfYear(12)
        .withDayOfMonth(31)
        .withTime(23, 59, 59, 0)
      val startYear = startNow.withYear(scenarYear)
      val endYear = endNow.withYear(scenarYear)

      // idx only numbers the chronicle files, so the first exploitation produces Chronique1.csv.
      val inputs = exploitations.zipWithIndex.map { case (exp, idx) =>
        val expName = ContributorsDao.getWithId(exp.operatorCode.getOrElse(throw new Exception("Exploitation without operator code !")).toInt)
          .flatMap(_.name).getOrElse(throw new Exception("Can't get exploitation contributor name !"))
        JobLogUtil.log(jobExecutionId, INFO, s"Generating input for exploitation : $expName", expName)
        val exploitation= exploitationDao.getExploitation(exp.idExploitation)
          .getOrElse(throw new IOException(s"Can't find exploitation for expl id ${exp.idExploitation}"))
        // An exploitation without land has no land parameters, as it has no doses.
        val landParameters = exploitation.link_lands.getOrElse(Nil).headOption.map(land => genericMeasuresDao.getMeasures(OBJECT_LAND,
          land.id, MEASURE_TYPE_RSEAU_LAND_PARAMETERS)).getOrElse(Nil)
        val pluvioId = OR_Parametres.getParameterInt(parameters, landParameters, "pluvioId", 3)

        // current year measures, completed day by day with the scenario year measures
        def getMeasures(dt: Int, group: String, useLast: Boolean): Seq[IAVal] = {
          // Measures are keyed by day and month with no year, which lets a scenario-year value
          // stand in for the same day of the current year. Days later than today have no current
          // measure, so the scenario year fills them.
          val nowMeasures = PluviometryUtils.getPluvioMeasures(pluvioId, dt, Some(startNow), Some(endNow), groupFunc = Some(group))
            .groupBy(_.date.toString("dd/MM"))
          val scenarMeasures = PluviometryUtils.getPluvioMeasures(pluvioId, dt, Some(startYear), Some(endYear), groupFunc = Some(group))
            .groupBy(_.date.toString("dd/MM"))
          constructData(nowMeasures, scenarMeasures, Nil, startNow, useLast, 0)
        }

        val dates = constructDates(startNow, Nil)
        // Temperature gaps repeat the previous day's value. Rain, ET0 and doses fall back to 0 on
        // days that have no value.
        val temperature = getMeasures(tempDatatype, "AVERAGE", useLast = true)
        val rain = getMeasures(1, "SUM", useLast = false)
        val etp = getMeasures(3, "AVERAGE", useLast = false)
        val irrigDoses = getIrrigDoses(exploitation, parameters, landParameters, startNow, endNow)
        // An empty scenario map is passed, so days with no counter sample get a dose of 0 and are
        // not filled from another year.
        val doses = constructData(irrigDoses.groupBy(_.date.toString("dd/MM")), Map(), Nil, startNow, useLast = false, 0)
        val columns = Seq(AquasysDataColumn(1, "Date", "date"),
          AquasysDataColumn(2, "T", "number"), AquasysDataColumn(3, "P", "number"),
          AquasysDataColumn(4, "ET0", "number"), AquasysDataColumn(5, "Irr", "number"))
        // Each column list holds one value per day, so transpose turns them into rows ordered
        // Date, T, P, ET0, Irr, matching the column ids 1 to 5.
        val rows = Seq(dates, temperature, rain, etp, doses).transpose
        AquasysData(1, Some(1), columns, Some(s"Chronique${idx+1}.csv"), data = rows)
      }
      val input = Json.obj("overrideInputNodes" -> Json.toJson(Seq(2)),
        "outputsToTake" -> Json.toJson(Seq(6)),
        "inputs" -> inputs)
      JobLogUtil.log(jobExecutionId, INFO, "Call IAEau ...", "")

      val results = IAEauCallUtil.callIAEau("TERRITOIRE_AGRI", input, "", "", Some(jobExecutionId))
      // The first cell of each result row is read as epoch milliseconds for the measure date.
      // Cells 1 to 4 become value1 to value4.
      val measures = IAEauUtils.getAquasysData(results, "Results.csv").data
        .map(value => GenericMeasure(OBJECT_GLOBAL, 0, MEASURE_TYPE_RSEAU_TERRITORY_RESULT,
          Some(new DateTime(value.head.value.get.toLong)),
          value1 = value(1).value, value2 = value(2).value, value3 = value(3).value, value4 = value(4).value))
      JobLogUtil.log(jobExecutionId, INFO, s"${measures.length} measures fetched. Saving to DB...", "")
      val res = genericMeasuresDao.setMeasures(OBJECT_GLOBAL, 0, MEASURE_TYPE_RSEAU_TERRITORY_RESULT, measures)
      JobLogUtil.log(jobExecutionId, SUCCESS, s"$res measures saved with success.", "")
      SieauParametersDao.update(modelIsBusy.copy(value = Some("false")))
    } match {
      case Success(_) =>
      case Failure(e) =>
        JobLogUtil.log(jobExecutionId, ERROR, "Error during Territory Agri model", "")
        JobLogUtil.log(jobExecutionId, ERROR, e.getMessage, "")
        e.printStackTrace()
        logUtil.printError(e)
        SieauParametersDao.update(modelIsBusy.copy(value = Some("false")))
        throw e
    }
  }

  /**
   * Prepends one timestamp per day and reverses once at the end. Starting on 1 January, this
   * yields 365 entries, or 366 in a leap year. It stops as soon as the date passes the year in
   * which the method is called.
   */
  @scala.annotation.tailrec
  final def constructDates(current: DateTime, built: Seq[IAVal]): Seq[IAVal] = {
    if (current.getYear > new DateTime().getYear)
      built.reverse
    else
      constructDates(current.plusDays(1), IAVal(current.getMillis) +: built)
  }

  /**
   * For each day it uses the first current-year measure for that day and month. If there is none,
   * it uses the first scenario-year measure, and otherwise a fallback. With useLast the fallback
   * is the value just emitted, so if 03/01 is missing it repeats 02/01. A missing 01/01 gives 0.
   */
  @scala.annotation.tailrec
  final def constructData(nowMeasures: Map[String, Seq[PluvioChronicMeasure]], scenarMeasures: Map[String, Seq[PluvioChronicMeasure]],
                          built: Seq[IAVal], current: DateTime, useLast: Boolean, last: Double): Seq[IAVal] = {
    if (current.getYear > new DateTime().getYear)
      built.reverse
    else {
      val date = current.toString("dd/MM")
      // Only the head of each day's group is used, so a second measure on the same day is ignored.
      val measureVal = nowMeasures.get(date).flatMap(_.headOption)
        .getOrElse(scenarMeasures.get(date).flatMap(_.headOption)
          .getOrElse(PluvioChronicMeasure(1, 1, current, value = Some(if(useLast) last else 0), measureType = 0)))
        .value.get
      val measure = IAVal(measureVal)
      constructData(nowMeasures, scenarMeasures, measure +: built, current.plusDays(1), useLast, measureVal)
    }
  }

  /**
   * An exploitation without a sampling point or without a land yields no doses. Only the first
   * sampling point and the first land are considered.
   */
  def getIrrigDoses(exploitation: ExploitationWithLinks, parameters: Seq[SieauParameters], landParams: Seq[GenericMeasure], start: DateTime, end: DateTime): Seq[PluvioChronicMeasure] = {
    (exploitation.link_samplings.getOrElse(Nil).headOption, exploitation.link_lands.getOrElse(Nil).headOption) match {
      case (Some(samplingPoint), Some(parcel)) =>
        // The area must be present and non-zero because it is the divisor of each dose.
        if(parcel.area.isEmpty || parcel.area.contains(0.0))
          throw new Exception("Land found without defined area")
        if(samplingPoint.idInstallation.isEmpty)
          throw new Exception("Sampling point found without installation id")
        val measures = CounterVolumeDao.getSamplesM3(samplingPoint.idInstallation.get.toInt, Some(start), Some(end))
        // ratioPrel is a percentage: the default 100 gives a ratio of 1.0, and 50 gives 0.5.
        val ratio = OR_Parametres.getParameterInt(parameters, landParams,"ratioPrel", 100) / 100.0
        // Example: a sample of 500 m³ with ratio 1.0 on a land of area 2 gives 500 / 10 * 1.0 / 2
        // = 25.
        val doses = measures.map(c => SGDose(c.date, c.value.get / 10 * ratio / parcel.area.get))
        doses.map(d => PluvioChronicMeasure(0, 0, d.date, value = Some(d.dose), measureType = 0))
      case _ => Nil
    }
  }
}
