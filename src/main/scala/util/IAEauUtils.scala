package util

import fr.aquasys.daeau.hydrometry.chronic.HydroChronicDao
import fr.aquasys.daeau.iaeau.model.{AquasysData, IAEauModel, PredMeasure}
import fr.aquasys.daeau.piezometry.itf.PiezometerMeasureDao
import fr.aquasys.utils.StationTypeUtil.{HYDROMETRY, PIEZOMETRY, StationType}
import org.joda.time.{DateTime, Days, Months, Weeks}

object IAEauUtils {

  /** Steps of the model's horizon mode (days by default) from the simulation date to the date, e.g. 2 weeks later gives 2 in "weeks" mode. */
  def getHorizon(model: IAEauModel, simulationDate: DateTime, date: DateTime): Int = {
    val (start, end) = (simulationDate.toLocalDate, date.toLocalDate)
    model.horizonMode match {
      case Some("weeks") => Weeks.weeksBetween(start, end).getWeeks
      case Some("months") => Months.monthsBetween(start, end).getMonths
      case _ => Days.daysBetween(start, end).getDays
    }
  }

  def getAquasysDataOption(results: Seq[AquasysData], name: String): Option[AquasysData] = results.find(_.name.contains(name))

  def getAquasysData(results: Seq[AquasysData], name: String): AquasysData =
    getAquasysDataOption(results, name).getOrElse(throw new Exception(s"Can't find IAEau output $name"))

  def getAquasysData(results: Seq[AquasysData], id: Int): AquasysData =
    results.find(_.id == id).getOrElse(throw new Exception(s"Can't find IAEau output $id"))

  /**
   * Shifts the predictions so that they start from the last observed value: the gap between the first prediction and the last
   * measure at or before its date is taken off every value and bound, and kept in gap. Unchanged when there is nothing to compare.
   */
  def applyHackOnCalculatedMeasures(measures: Seq[PredMeasure], model: IAEauModel, piezoDao: PiezometerMeasureDao,
                                    hydroDao: HydroChronicDao): Seq[PredMeasure] = {
    val gap = measures.headOption.flatMap(first => (StationType(model.stationType) match {
      case PIEZOMETRY => piezoDao.getLastMeasures(Seq(model.idStation), model.typeId, Some(first.date)).headOption.flatMap(_.value)
      case HYDROMETRY => hydroDao.getLastMeasure(model.idStation, model.typeId, Some(first.date)).flatMap(_.value)
      case _ => None
    }).flatMap(observed => first.value.map(_ - observed)))
    gap.map(g => measures.map(m => m.copy(value = m.value.map(_ - g), minValue = m.minValue.map(_ - g), maxValue = m.maxValue.map(_ - g),
      gap = Some(g)))).getOrElse(measures)
  }

  def applyHackOnCalculatedMeasures(measures: Seq[PredMeasure], model: IAEauModel)
                                   (implicit piezoDao: PiezometerMeasureDao, hydroDao: HydroChronicDao, d: DummyImplicit): Seq[PredMeasure] =
    applyHackOnCalculatedMeasures(measures, model, piezoDao, hydroDao)
}
