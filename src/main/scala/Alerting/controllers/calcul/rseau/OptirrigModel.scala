/*
 * Simulates irrigation of agricultural lands with the IAEau Optirrig chain. calculateOptirrig
 * flags the RSEau model as busy in the SIEau parameters. For each exploitation's first land, it
 * builds a climate table, irrigation doses, a resource tension series and one parameter set per
 * strategy. It calls the chain, then toDaily reduces the land's daily results to one RSEauDaily,
 * and all lands are saved together. The busy flag is set back to false on success and on failure,
 * where the error is logged and rethrown.
 */
package Alerting.controllers.calcul.rseau

import javax.inject.{Inject, Singleton}

import Alerting.controllers.calcul.rseau.dao.RSEauDao
import Alerting.controllers.calcul.rseau.domain.{RSEauDaily, RSEauStrategy}
import Alerting.controllers.calcul.rseau.domain.optirrig.OptirrigDailyVar
import Alerting.controllers.calcul.rseau.domain.optirrig.inputs.{ChronoTension, OR_Parametres, SGDose}
import Alerting.controllers.calcul.rseau.territoryAgri.TerritoryAgriModel
import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.administration.model.SieauParameters
import fr.aquasys.daeau.agri_mobile.exploitation.ExploitationDao
import fr.aquasys.daeau.iaeau.IAEauCallUtil
import fr.aquasys.daeau.iaeau.constants.GenericMeasuresConstants.{MEASURE_TYPE_RSEAU_LAND_PARAMETERS, OBJECT_LAND}
import fr.aquasys.daeau.iaeau.dao.GenericMeasuresDao
import fr.aquasys.daeau.iaeau.model.{AquasysData, AquasysDataColumn}
import fr.aquasys.daeau.job.model.JobState.{ERROR, INFO, SUCCESS}
import fr.aquasys.daeau.pluviometry.itf.PluvioChronicDao
import fr.aquasys.daeau.station.itf.DataTypeDao
import fr.aquasys.rabbitmq.util.{JobLogUtil, LogUtil}
import fr.aquasys.utils.{PluviometryUtils, SettingUtil}
import org.joda.time.DateTime
import play.api.libs.json.Json
import util.IAEauUtils

import scala.util.{Failure, Success, Try}

@Singleton
class OptirrigModel @Inject()(implicit logUtil: LogUtil,
                              SieauParametersDao: SieauParametersDao,
                              exploitationDao: ExploitationDao,
                              genericMeasuresDao: GenericMeasuresDao,
                              DataTypeDao: DataTypeDao,
                              pluvioChronicDao: PluvioChronicDao,
                              RSEauDao: RSEauDao,
                              RSEauController: RSEauController,
                              TerritoryAgriModel: TerritoryAgriModel,
                              IAEauCallUtil: IAEauCallUtil) {

  // Simulations run for each land: the observed irrigation ("Obs"), then automatic irrigation at each threshold of the soil reserve (%).
  val strategies: Seq[(String, Option[Double])] = Seq("Obs" -> None, "RU50" -> Some(50.0), "RU70" -> Some(70.0))

  /**
   * Runs the Optirrig crop model on the first land of every exploitation over the current year (climate, irrigation doses, resource
   * tension and land parameters as inputs) and stores, for the simulation day, the land's results and the dose of each strategy.
   */
  def calculateOptirrig(jobExecutionId: Long): Unit = {
    // This parameter row is the busy flag. It is written as true once the parameters are read, and
    // a copy set to false is written at the end, whatever the outcome.
    val modelIsBusy = SieauParameters("SIEAU", "RSEau_model_is_busy", Some("true"))
    Try {
      JobLogUtil.log(jobExecutionId, INFO, "Launch model Optirrig", "")
      val parameters = SieauParametersDao.getAll(Some("RSEau"))
      SieauParametersDao.update(modelIsBusy)
      // The simulation day is now, unless RSEau_Use_Simulation_Date is true; then
      // RSEau_Date_Simulation must be set or the run fails. Restrictions start 30 days after the
      // simulation day when no start date is set.
      val simulationDate = if (!SettingUtil.getSIEauSettingBool(parameters, "RSEau_Use_Simulation_Date").contains(true)) new DateTime()
        else SettingUtil.getSIEauSettingDate(parameters, "RSEau_Date_Simulation").getOrElse(throw new Exception("No simulation date on parameters"))
      val restrictionDate = SettingUtil.getSIEauSettingDate(parameters, "RSEau_Date_debut_restriction").getOrElse(simulationDate.plusDays(30))
      // Measures of scenarYear (2018 when unset) are read beside the current year's in
      // getMeasures.
      val scenarYear = OR_Parametres.getParameterInt(parameters, Nil, "annee_scenario", 2018)
      // The temperature type is found by its name, ignoring case, surrounding spaces and an
      // accented é. If none is found, the whole run fails.
      val tempDatatype = DataTypeDao.getPluvioDataTypes().find(_.name.getOrElse("").replace("é", "e").trim.toLowerCase == "temperature")
        .map(_.id.toInt).getOrElse(throw new Exception("Can't find temperature Datatype"))
      // The current year, day by day, as TerritoryAgriModel builds it.
      val startNow = new DateTime().withDayOfYear(1).withTime(0, 0, 1, 0)
      // startNow is at 00:00:01 on the first day of the year, so endNow ends at 23:59:59 on its
      // last day, covering the whole current year.
      val endNow = startNow.plusYears(1).minusSeconds(2)
      val dates = TerritoryAgriModel.constructDates(startNow, Nil)

      // Exploitations whose full record can't be loaded are skipped, and only the first linked
      // land of each is simulated. An exploitation with no land adds nothing.
      val dailies = exploitationDao.getExploitationsWithStats().flatMap(exp => exploitationDao.getExploitation(exp.idExploitation)).flatMap { exploitation =>
        exploitation.link_lands.getOrElse(Nil).headOption.map { land =>
          JobLogUtil.log(jobExecutionId, INFO, s"Generating inputs for land ${land.id}", "")
          val landParameters = genericMeasuresDao.getMeasures(OBJECT_LAND, land.id, MEASURE_TYPE_RSEAU_LAND_PARAMETERS)
          val pluvioId = OR_Parametres.getParameterInt(parameters, landParameters, "pluvioId", 3)
          // The current year and scenarYear are read over the same days and keyed by day and
          // month, so TerritoryAgriModel.constructData can pair them day by day; useLast is set
          // only for temperature.
          def getMeasures(dt: Int, group: String, useLast: Boolean) = TerritoryAgriModel.constructData(
            PluviometryUtils.getPluvioMeasures(pluvioId, dt, Some(startNow), Some(endNow), groupFunc = Some(group)).groupBy(_.date.toString("dd/MM")),
            PluviometryUtils.getPluvioMeasures(pluvioId, dt, Some(startNow.withYear(scenarYear)), Some(endNow.withYear(scenarYear)),
              groupFunc = Some(group)).groupBy(_.date.toString("dd/MM")), Nil, startNow, useLast, 0)
          // Four column sequences (dates, T, P and ET0) are transposed into rows of one day each,
          // taken from temperature averages, type 1 sums and type 3 averages.
          val climate = AquasysData(2, Some(1), Seq("Date" -> "date", "T" -> "number", "P" -> "number", "ET0" -> "number").zipWithIndex
            .map { case ((name, format), idx) => AquasysDataColumn(idx + 1, name, format) }, Some("Climat.csv"),
            data = Seq(dates, getMeasures(tempDatatype, "AVERAGE", useLast = true), getMeasures(1, "SUM", useLast = false),
              getMeasures(3, "AVERAGE", useLast = false)).transpose)
          val doses = TerritoryAgriModel.getIrrigDoses(exploitation, parameters, landParameters, startNow, endNow).map(d => SGDose(d.date, d.value.get))
          // The resource tension of the simulation day (1 to 5) on every day; restricted from the restriction start.
          val tension = Try(RSEauController.getRessourcePiezo(OR_Parametres.getParameterInt(parameters, landParameters, "piezoId", 3),
            simulationDate)._1).toOption.flatten.getOrElse(1)
          // Every day gets the same tension, with a restriction flag of 0 before restrictionDate
          // and 1 from it on.
          val chronoTension = dates.map(d => new DateTime(d.value.get.toLong))
            .map(d => ChronoTension(d, tension, if (d.isBefore(restrictionDate)) 0 else 1))
          // One parameter set per strategy: Obs passes no RU threshold, and each other strategy
          // passes its threshold with 1.0 beside it.
          val simulations = strategies.map { case (name, seuilRU) => new OR_Parametres(name, "Climat.csv", startNow.getYear, "irrig_file.csv",
            startNow, endNow, parameters, landParameters, seuilRU.map(_ => 1.0), seuilRU, None) }
          val input = Json.obj("overrideInputNodes" -> Seq(1, 2, 3, 4), "outputsToTake" -> Seq(5), "inputs" -> Seq(
            ChronoTension.toAquasysData(chronoTension), climate, SGDose.toAquasysData(doses), OR_Parametres.toAquasysData(simulations)))
          val results = IAEauCallUtil.callIAEau("OPTIRRIG", input, "", "", Some(jobExecutionId))
          // Each strategy's results are read from the output file named after it, for example
          // RU50.csv. Empty cells in columns 1, 2, 7 and 8 count as 0.
          toDaily(land.id, simulationDate, strategies.map { case (name, _) =>
            name -> IAEauUtils.getAquasysData(results, name + ".csv").data.map(d => OptirrigDailyVar(new DateTime(d.head.value.get.toLong),
              new DateTime(d.head.value.get.toLong).toString("dd/MM/yyyy"), d(1).value.getOrElse(0), d(2).value.getOrElse(0), d(3).value,
              d(4).value, d(5).value, d(6).value, d(7).value.getOrElse(0), d(8).value.getOrElse(0)))
          }.toMap)
        }
      }
      JobLogUtil.log(jobExecutionId, INFO, s"${dailies.length} lands calculated. Saving to DB...", "")
      // All lands are saved in one call, so nothing is saved if any land failed before this point.
      val res = RSEauDao.setRSEauDaily(dailies)
      JobLogUtil.log(jobExecutionId, SUCCESS, s"$res results saved with success.", "")
      SieauParametersDao.update(modelIsBusy.copy(value = Some("false")))
    } match {
      case Success(_) =>
      case Failure(e) =>
        JobLogUtil.log(jobExecutionId, ERROR, "Error during Optirrig model : " + e.getMessage, "")
        logUtil.printError(e)
        SieauParametersDao.update(modelIsBusy.copy(value = Some("false")))
        // The error is rethrown after the flag is reset, so the caller still sees the failure.
        throw e
    }
  }

  /**
   * The land's results on the simulation day from the observed simulation: EEE and PSE then, a month before and a month after, the first
   * day of water stress from then on (stress on the leaf area) and its number of stressed days in the following week; and per strategy
   * the dose it gives that day and its PSE gain over the observed irrigation at the end of the year.
   */
  def toDaily(landId: Int, simulationDate: DateTime, simulations: Map[String, Seq[OptirrigDailyVar]]): RSEauDaily = {
    // Days are matched by calendar date, ignoring time; at gives None when the simulation lacks
    // that day.
    def at(vars: Seq[OptirrigDailyVar], date: DateTime) = vars.find(_.date.toLocalDate == date.toLocalDate)
    // simulations must hold an Obs entry, otherwise apply throws.
    val obs = simulations("Obs")
    val today = at(obs, simulationDate)
    val (before, after) = (at(obs, simulationDate.minusMonths(1)), at(obs, simulationDate.plusMonths(1)))
    // Stressed days are those from the simulation day on whose stress_wlai is below 1.
    val stressed = obs.filter(v => !v.date.toLocalDate.isBefore(simulationDate.toLocalDate) && v.stress_wlai.exists(_ < 1))
    // gain is the strategy's last-day PSE minus Obs's. For example, 12.5 against 10.0 gives 2.5;
    // it is None when either series is empty.
    val strategies = simulations.toSeq.filter(_._1 != "Obs").map { case (name, vars) =>
      RSEauStrategy(landId, name, Some(simulationDate), at(vars, simulationDate).map(_.irr),
        vars.lastOption.flatMap(last => obs.lastOption.map(last.PSE - _.PSE)), None)
    }
    // Stressed days are counted only before 7 days after the simulation day. For example, stress
    // 2, 5 and 9 days after it gives a count of 2, with the first of them as the stress date.
    RSEauDaily(simulationDate, landId, None, None, today.map(_.EEE), Some(stressed.count(_.date.isBefore(simulationDate.plusDays(7)))),
      stressed.headOption.map(_.date), before.map(_.EEE), after.map(_.EEE), today.map(_.PSE), before.map(_.PSE), after.map(_.PSE), strategies)
  }
}
