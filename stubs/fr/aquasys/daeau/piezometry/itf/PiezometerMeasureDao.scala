// Stand-in for the maker's fr.aquasys.daeau.piezometry.itf.PiezometerMeasureDao: piezometric measures of
// chroniques_brutes.
package fr.aquasys.daeau.piezometry.itf

import java.sql.Connection

import anorm.SqlParser.{get, int}
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.iaeau.dao.PredMeasuresDao
import fr.aquasys.daeau.piezometry.model.measure.{PiezometerChronicRawMeasure, PiezometerMonthAverage}
import fr.aquasys.daeau.station.model.MeasureLight
import fr.aquasys.utils.{ChronicStatUtil, StationTypeUtil}
import javax.inject.{Inject, Provider}
import org.joda.time.DateTime
import play.api.db.Database

import scala.util.Try

/**
  * NGF is the corrected level, else the raw one. value is the NGF level for typeId -1 (the piezometric level), else
  * the corrected value, else the raw one, else the level; rows without value are left out. Date bounds are inclusive
  * and lists ascending. validOnly = Some(true) keeps the rows whose qualification is null or 1.
  */
@ImplementedBy(classOf[AnormPiezometerMeasureDao])
trait PiezometerMeasureDao {
  def getMeasures(stationId: Int, typeId: Int, startDate: Option[DateTime], endDate: Option[DateTime],
                  validOnly: Option[Boolean]): Seq[PiezometerChronicRawMeasure]
  /** rounded = Some(true) rounds the values to 2 decimals. */
  def getMeasuresLight(stationId: Int, typeId: Int, startDate: Option[DateTime] = None, endDate: Option[DateTime] = None,
                       validated: Option[Boolean] = None, rounded: Option[Boolean] = None): Seq[MeasureLight]
  /** (max, min) of the means of date's ISO week over the years up to date. */
  def getMinMaxFromEnveloppeWC(stationId: Int, date: DateTime, typeId: Int, validOnly: Option[Boolean] = None)
                              (implicit c: Connection): Option[(Double, Double)]
  /** The latest measure of each station. */
  def getLastMeasures(stationIds: Seq[Int], typeId: Int, maxDate: Option[DateTime] = None): Seq[PiezometerChronicRawMeasure]
  /**
    * Monthly means of the daily means up to date (now by default), with usePredict the model's predictions after the
    * last measure appended. Fails with "No measures found ...", "Need <nbYears> years of history ..." or "Last measure
    * is too old ...".
    */
  def getAllMonthAverages(stationId: Int, date: Option[DateTime], nbYears: Int, typeId: Int, validOnly: Option[Boolean] = None,
                          nbDaysWithoutMeasuresMax: Int = 30, usePredict: Option[Boolean] = None,
                          modelId: Option[Int] = None): Try[Seq[PiezometerMonthAverage]]
  /** The piezometric levels (typeId -1). */
  def getPiezometerBruteMeasures(stationId: Int, startDate: Option[DateTime] = None,
                                 endDate: Option[DateTime] = None): Seq[PiezometerChronicRawMeasure]
}

// The predictions are reached through a Provider, so that a PredMeasuresDao may itself use this DAO.
class AnormPiezometerMeasureDao @Inject()(database: Database, predMeasuresDao: Provider[PredMeasuresDao])
  extends PiezometerMeasureDao {

  private val columns = """codepiezometre, typeid, datemesure, coalesce(valeurngfcorrigee, valeurngf) AS ngf,
    CASE WHEN typeid = -1 THEN coalesce(valeurngfcorrigee, valeurngf)
      ELSE coalesce(valeurmesurecorrigee, valeurmesure, valeurngfcorrigee, valeurngf) END AS valeur, qualification"""

  private val parser: RowParser[PiezometerChronicRawMeasure] =
    (int("codepiezometre") ~ int("typeid") ~ get[DateTime]("datemesure") ~ get[Option[Double]]("valeur") ~
      get[Option[Double]]("ngf") ~ get[Option[Int]]("qualification")).map { case id ~ typeId ~ date ~ value ~ ngf ~ qualification =>
      PiezometerChronicRawMeasure(id, typeId, date, value, ngf, qualification)
    }

  private def measuresWC(stationId: Int, typeId: Int, startDate: Option[DateTime], endDate: Option[DateTime],
                         validOnly: Option[Boolean])(implicit c: Connection): Seq[PiezometerChronicRawMeasure] =
    SQL"""SELECT #$columns FROM chroniques_brutes WHERE codepiezometre = $stationId AND typeid = $typeId
          AND coalesce(valeurmesurecorrigee, valeurmesure, valeurngfcorrigee, valeurngf) IS NOT NULL
          AND (typeid <> -1 OR coalesce(valeurngfcorrigee, valeurngf) IS NOT NULL)
          AND datemesure >= coalesce(${startDate.map(_.toDate)}, datemesure)
          AND datemesure <= coalesce(${endDate.map(_.toDate)}, datemesure)
          AND (${!validOnly.contains(true)} OR qualification IS NULL OR qualification = 1)
          ORDER BY datemesure""".as(parser.*)

  override def getMeasures(stationId: Int, typeId: Int, startDate: Option[DateTime], endDate: Option[DateTime],
                           validOnly: Option[Boolean]): Seq[PiezometerChronicRawMeasure] =
    database.withConnection { implicit c => measuresWC(stationId, typeId, startDate, endDate, validOnly) }

  override def getMeasuresLight(stationId: Int, typeId: Int, startDate: Option[DateTime], endDate: Option[DateTime],
                                validated: Option[Boolean], rounded: Option[Boolean]): Seq[MeasureLight] =
    getMeasures(stationId, typeId, startDate, endDate, validated).map { m =>
      MeasureLight(m.date, if (rounded.contains(true)) BigDecimal(m.value.get).setScale(2, BigDecimal.RoundingMode.HALF_UP).toDouble
        else m.value.get)
    }

  override def getMinMaxFromEnveloppeWC(stationId: Int, date: DateTime, typeId: Int, validOnly: Option[Boolean])
                                       (implicit c: Connection): Option[(Double, Double)] = {
    val points = measuresWC(stationId, typeId, None, Some(date), validOnly).map(m => (m.date, m.value.get))
    val week = Some(date.withDayOfWeek(1).withTimeAtStartOfDay)
    for {
      max <- ChronicStatUtil.calculate("ENVELOPPE_MAX", points, week, week).flatMap(_.headOption)
      min <- ChronicStatUtil.calculate("ENVELOPPE_MIN", points, week, week).flatMap(_.headOption)
    } yield (max._2, min._2)
  }

  override def getLastMeasures(stationIds: Seq[Int], typeId: Int, maxDate: Option[DateTime]): Seq[PiezometerChronicRawMeasure] =
    if (stationIds.isEmpty) Nil
    else database.withConnection { implicit c =>
      SQL"""SELECT DISTINCT ON (codepiezometre) #$columns FROM chroniques_brutes
            WHERE codepiezometre IN ($stationIds) AND typeid = $typeId
            AND coalesce(valeurmesurecorrigee, valeurmesure, valeurngfcorrigee, valeurngf) IS NOT NULL
            AND (typeid <> -1 OR coalesce(valeurngfcorrigee, valeurngf) IS NOT NULL)
            AND datemesure <= coalesce(${maxDate.map(_.toDate)}, datemesure)
            ORDER BY codepiezometre, datemesure DESC""".as(parser.*)
    }

  override def getAllMonthAverages(stationId: Int, date: Option[DateTime], nbYears: Int, typeId: Int,
                                   validOnly: Option[Boolean], nbDaysWithoutMeasuresMax: Int, usePredict: Option[Boolean],
                                   modelId: Option[Int]): Try[Seq[PiezometerMonthAverage]] = Try {
    val end = date.getOrElse(new DateTime())
    val observed = getMeasures(stationId, typeId, None, Some(end), validOnly).map(m => (m.date, m.value.get))
    val predicted = (usePredict, modelId, observed.lastOption) match {
      case (Some(true), Some(_), Some((lastDate, _))) =>
        // Of several runs predicting the same date, the latest run is kept.
        predMeasuresDao.get.getMeasures(stationId, typeId, StationTypeUtil.PIEZOMETRY, idModel = modelId,
          startDate = Some(lastDate.plusMillis(1)), endDate = Some(end))
          .filter(p => p.value.isDefined && p.date.isAfter(lastDate) && !p.date.isAfter(end))
          .groupBy(_.date.getMillis).values.map(_.maxBy(_.simulationDate.getMillis)).map(p => (p.date, p.value.get)).toSeq
      case _ => Nil
    }
    val points = (observed ++ predicted).sortBy(_._1.getMillis)
    if (points.isEmpty) throw new Exception(s"No measures found for piezometer $stationId")
    if (points.head._1.isAfter(end.minusYears(nbYears)))
      throw new Exception(s"Need $nbYears years of history (first measure on ${points.head._1})")
    if (points.last._1.isBefore(end.minusDays(nbDaysWithoutMeasuresMax)))
      throw new Exception(s"Last measure is too old (${points.last._1})")
    // A List, as IPS_PiezoController turns the list's text form ("List(...)") into a JSON array.
    ChronicStatUtil.calculate("MONTH_AVERAGE", ChronicStatUtil.calculate("AVERAGE", points).get).get
      .map { case (month, value) => PiezometerMonthAverage(month.toString("yyyy-MM"), value) }.toList
  }

  override def getPiezometerBruteMeasures(stationId: Int, startDate: Option[DateTime],
                                          endDate: Option[DateTime]): Seq[PiezometerChronicRawMeasure] =
    getMeasures(stationId, -1, startDate, endDate, None)
}
