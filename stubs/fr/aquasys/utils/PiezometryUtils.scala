// Stand-in for the maker's fr.aquasys.utils.PiezometryUtils: piezometric measures read and aggregated.
package fr.aquasys.utils

import fr.aquasys.daeau.piezometry.itf.PiezometerMeasureDao
import fr.aquasys.daeau.piezometry.model.measure.PiezometerChronicRawMeasure
import org.joda.time.DateTime

object PiezometryUtils {

  /**
    * Measures of a station, ascending, with the bounds inclusive, aggregated by groupFunc when given. displayCote 1
    * puts the NGF level in value.
    */
  def getPiezoMeasures(stationId: Int, typeId: Int, startDate: Option[DateTime] = None, endDate: Option[DateTime] = None,
                       validOnly: Option[Boolean] = None, groupFunc: Option[String] = None, displayCote: Option[Int] = None)
                      (implicit piezometerMeasureDao: PiezometerMeasureDao): Seq[PiezometerChronicRawMeasure] = {
    val measures = piezometerMeasureDao.getMeasures(stationId, typeId, startDate, endDate, validOnly)
    val grouped = if (groupFunc.isDefined) calculatePiezoMeasures(typeId, groupFunc, measures) else measures
    if (displayCote.contains(1)) grouped.map(m => m.copy(value = m.NGF.orElse(m.value))) else grouped
  }

  /**
    * Applies a stat (see ChronicStatUtil.calculate) to value and NGF, each on its own; start and end bound the weeks of
    * the envelopes. No stat gives the measures ascending, an unknown one gives Nil. dataTypeCode 1 (the NGF level is
    * the one of interest) changes nothing, since both are computed.
    */
  def calculatePiezoMeasures(typeId: Int, groupFunc: Option[String], measures: Seq[PiezometerChronicRawMeasure],
                             dataTypeCode: Option[Int] = None, start: Option[DateTime] = None,
                             end: Option[DateTime] = None): Seq[PiezometerChronicRawMeasure] = groupFunc match {
    case None => measures.sortBy(_.date.getMillis)
    case Some(stat) =>
      val piezometerId = measures.headOption.map(_.piezometerId).getOrElse(0)
      val values = ChronicStatUtil.calculate(stat, measures.flatMap(m => m.value.map(v => (m.date, v))), start, end)
        .getOrElse(Nil).toMap
      val ngfs = ChronicStatUtil.calculate(stat, measures.flatMap(m => m.NGF.map(v => (m.date, v))), start, end)
        .getOrElse(Nil).toMap
      (values.keySet ++ ngfs.keySet).toSeq.sortBy(_.getMillis)
        .map(date => PiezometerChronicRawMeasure(piezometerId, typeId, date, values.get(date), ngfs.get(date)))
  }

  /** The highest value and level of each day. */
  def calculateDailyMax(measures: Seq[PiezometerChronicRawMeasure]): Seq[PiezometerChronicRawMeasure] =
    calculatePiezoMeasures(-1, Some("MAX"), measures)

  /** The NGF level, else the value. */
  def getNGF(measure: PiezometerChronicRawMeasure): Double =
    measure.NGF.orElse(measure.value).getOrElse(throw new NoSuchElementException("Measure without NGF value"))
}
