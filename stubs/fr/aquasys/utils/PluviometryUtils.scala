// Stand-in for the maker's fr.aquasys.utils.PluviometryUtils: pluviometric measures read and aggregated.
package fr.aquasys.utils

import fr.aquasys.daeau.pluviometry.itf.PluvioChronicDao
import fr.aquasys.daeau.pluviometry.model.chronic.PluvioChronicMeasure
import org.joda.time.DateTime

object PluviometryUtils {

  /**
    * Measures of a station, ascending, with the bounds inclusive, aggregated by groupFunc when given.
    */
  def getPluvioMeasures(stationId: Int, typeId: Int, startDate: Option[DateTime] = None, endDate: Option[DateTime] = None,
                        validOnly: Option[Boolean] = None, groupFunc: Option[String] = None)
                       (implicit pluvioChronicDao: PluvioChronicDao): Seq[PluvioChronicMeasure] = {
    val measures = pluvioChronicDao.getMeasures(stationId, typeId, startDate, endDate, validOnly)
    if (groupFunc.isDefined) calculatePluvioMeasures(groupFunc, measures) else measures
  }

  /**
    * Applies a stat (see ChronicStatUtil.calculate) to measures. No stat gives the measures ascending, an unknown one
    * gives Nil.
    */
  def calculatePluvioMeasures(groupFunc: Option[String], measures: Seq[PluvioChronicMeasure]): Seq[PluvioChronicMeasure] =
    groupFunc match {
      case None => measures.sortBy(_.date.getMillis)
      case Some(stat) =>
        val (pluviometerId, typeId) = measures.headOption.map(m => (m.pluviometerId, m.typeId)).getOrElse((0, 0))
        ChronicStatUtil.calculate(stat, measures.flatMap(m => m.value.map(v => (m.date, v))))
          .getOrElse(Nil).map { case (date, value) => PluvioChronicMeasure(pluviometerId, typeId, date, value = Some(value)) }
    }
}
