// Stand-in for the maker's fr.aquasys.utils.HydrometryUtils: hydrometric measures read and aggregated.
package fr.aquasys.utils

import fr.aquasys.daeau.hydrometry.chronic.{HydroChronicDao, HydroChronicMeasure}
import org.joda.time.DateTime

object HydrometryUtils {

  /**
    * Measures of a station, ascending, with the bounds inclusive, aggregated by groupFunc when given.
    */
  def getHydroMeasures(stationId: Int, typeId: Int, startDate: Option[DateTime] = None, endDate: Option[DateTime] = None,
                       validOnly: Option[Boolean] = None, groupFunc: Option[String] = None)
                      (implicit hydroChronicDao: HydroChronicDao): Seq[HydroChronicMeasure] = {
    val measures = hydroChronicDao.getMeasures(stationId, typeId, startDate, endDate, validOnly)
    if (groupFunc.isDefined) calculateHydroMeasures(groupFunc, typeId, measures, endDate) else measures
  }

  /**
    * Applies a stat (see ChronicStatUtil.calculate) to measures; endDate bounds QMNA5 and VCN3. No stat gives the
    * measures ascending, an unknown one gives Nil.
    */
  def calculateHydroMeasures(groupFunc: Option[String], typeId: Int, measures: Seq[HydroChronicMeasure],
                             endDate: Option[DateTime] = None): Seq[HydroChronicMeasure] = groupFunc match {
    case None => measures.sortBy(_.date.getMillis)
    case Some(stat) =>
      val hydroId = measures.headOption.map(_.hydroId).getOrElse(0)
      ChronicStatUtil.calculate(stat, measures.flatMap(m => m.value.map(v => (m.date, v))), None, endDate)
        .getOrElse(Nil).map { case (date, value) => HydroChronicMeasure(hydroId, typeId, date, Some(value)) }
  }

  def getHydroMeasureValue(measure: HydroChronicMeasure): Double =
    measure.value.getOrElse(throw new NoSuchElementException("Measure without value"))
}
