/*
 * Runs map-situation calculations for piezometry and hydrometry as job steps. The two launch
 * methods fetch situations of each station type from the DAO and run the piezo ones before the
 * hydro ones. When both lists are empty, they log a nothing-to-do state. For each situation, the
 * code logs a start entry, dispatches on the indicator type to one calculation controller, logs an
 * end entry, then hands the situation to the export step. The job execution id goes along with
 * every call, so all log entries land under the same execution.
 */
package Alerting.controllers.calcul.mapSituation

import Alerting.controllers.calcul.mapSituation.hydro.frequencyStat.FrequencyStatHydroController
import Alerting.controllers.calcul.mapSituation.hydro.ondes.OndesMapController
import Alerting.controllers.calcul.mapSituation.hydro.thresholdIndicator.ThresholdIndicatorHydroController
import Alerting.controllers.calcul.mapSituation.piezo.frequencyStatsMap.FrequencyStatPiezoController
import Alerting.controllers.calcul.mapSituation.piezo.ips.IPS_PiezoController
import Alerting.controllers.calcul.mapSituation.piezo.thresholdIndicator.ThresholdIndicatorPiezoController
import fr.aquasys.daeau.iaeau.constants.IndicatorConstants
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.piezometry.itf.MapSituationDao
import fr.aquasys.daeau.piezometry.model.mapSituation.MapSituation
import fr.aquasys.rabbitmq.domain.JobInput
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{JobLogUtil, StationTypeUtil}
import javax.inject.Inject

class MapSituationJobController @Inject()(
 implicit logUtil: LogUtil,
 MapSituationDao : MapSituationDao,
 JobLogUtil: JobLogUtil,
 IPS_PiezoController: IPS_PiezoController,
 ThresholdIndicatorPiezoController: ThresholdIndicatorPiezoController,
 ThresholdIndicatorHydroController: ThresholdIndicatorHydroController,
 FrequencyStatPiezoController: FrequencyStatPiezoController,
 FrequencyStatHydroController: FrequencyStatHydroController,
 OndesMapController: OndesMapController,
 MapSituationExport: MapSituationExport
){
  /**
   * IPS and THRESHOLD go to dedicated controllers. Any other value, None included, falls through
   * to the frequency-statistic calculation. Export runs only after the calculation returns, so an
   * exception there skips both the end log and the export.
   */
  def calculatePiezoMapSituations(mapSituation: MapSituation)(implicit jobExecutionId : Long): Unit = {
    // name.getOrElse("") keeps the log line well formed for an unnamed situation, e.g. "...
    // situation 5 : ".
    JobLogUtil.log(jobExecutionId, JobState.INFO, "Starting calculation of piezo map situation " + mapSituation.id + " : " + mapSituation.name.getOrElse(""), "")
    mapSituation.indicatorType match {
      case Some(IndicatorConstants.IPS) => IPS_PiezoController.calculateIPSMap(mapSituation)
      case Some(IndicatorConstants.THRESHOLD) =>
        ThresholdIndicatorPiezoController.calculateThresholdIndicatorMap(mapSituation)
      case _ => FrequencyStatPiezoController.calculateFrequencyStatMap(mapSituation)
    }
    JobLogUtil.log(jobExecutionId, JobState.INFO, "End calculation of piezo map situation " + mapSituation.id + " : " + mapSituation.name.getOrElse(""), "")
    MapSituationExport.manageExport(StationTypeUtil.PIEZOMETRY, mapSituation, jobExecutionId)
  }

  /**
   * Follows the same flow as the piezo method. MAP_ONDES selects the ondes map, THRESHOLD the
   * hydro threshold controller, and anything else, None included, the hydro frequency statistic.
   */
  def calculateHydroMapSituations(mapSituation: MapSituation)(implicit jobExecutionId : Long): Unit = {
    JobLogUtil.log(jobExecutionId, JobState.INFO, "Starting calculation of hydro map situation " + mapSituation.id + " : " + mapSituation.name.getOrElse(""), "")
    mapSituation.indicatorType match {
      case Some(IndicatorConstants.MAP_ONDES) => OndesMapController.calculateOndesMap(mapSituation)
      case Some(IndicatorConstants.THRESHOLD) => ThresholdIndicatorHydroController.calculateThresholdIndicatorMap(mapSituation)
      case _ => FrequencyStatHydroController.calculateFrequencyStatMap(mapSituation)
    }
    JobLogUtil.log(jobExecutionId, JobState.INFO, "End calculation of hydro map situation " + mapSituation.id + " : " + mapSituation.name.getOrElse(""), "")
    MapSituationExport.manageExport(StationTypeUtil.HYDROMETRY, mapSituation, jobExecutionId)
  }

  /**
   * Processes only the situations the DAO returns as waiting. The id is passed explicitly because
   * no implicit Long is in scope here.
   */
  def launchManuallyMapSituations(message: JobInput): Unit ={
    val jobExecutionId = message.jobExecutionId
    val piezos = MapSituationDao.getWaiting(StationTypeUtil.PIEZOMETRY)
    val hydro = MapSituationDao.getWaiting(StationTypeUtil.HYDROMETRY)
    piezos.foreach(calculatePiezoMapSituations(_)(jobExecutionId))
    hydro.foreach(calculateHydroMapSituations(_)(jobExecutionId))
    (piezos.length + hydro.length) match {
      case 0 => JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "0 situation map found...", "")
      case _ =>
    }
  }

  /**
   * Same as the manual launch, but it reads scheduled situations instead of waiting ones.
   */
  def launchScheduledMapSituations(message: JobInput): Unit = {
    val jobExecutionId = message.jobExecutionId
    val piezos = MapSituationDao.getScheduled(StationTypeUtil.PIEZOMETRY)
    val hydro = MapSituationDao.getScheduled(StationTypeUtil.HYDROMETRY)
    piezos.foreach(calculatePiezoMapSituations(_)(jobExecutionId))
    hydro.foreach(calculateHydroMapSituations(_)(jobExecutionId))
    (piezos.length + hydro.length) match {
      case 0 => JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "0 situation map found...", "")
      case _ =>
    }
  }
}
