// Stand-in for the maker's fr.aquasys.daeau.hydrometry.chronic.HydroChronicDao: hydrometric measures of chroniques_hydro.
package fr.aquasys.daeau.hydrometry.chronic

import java.sql.Connection

import anorm.SqlParser.{get, int, scalar}
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.station.model.MeasureLight
import fr.aquasys.utils.ChronicStatUtil
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

/**
  * Values are the corrected value, else the raw one; rows without either are left out. Date bounds are inclusive and
  * lists ascending. validOnly = Some(true) keeps the rows whose qualification is null or 1.
  */
@ImplementedBy(classOf[AnormHydroChronicDao])
trait HydroChronicDao {
  def getMeasures(stationId: Int, typeId: Int, startDate: Option[DateTime], endDate: Option[DateTime],
                  validOnly: Option[Boolean]): Seq[HydroChronicMeasure]
  def getMeasuresLight(stationId: Int, typeId: Int, startDate: Option[DateTime] = None, endDate: Option[DateTime] = None,
                       validOnly: Option[Boolean] = None): Seq[MeasureLight]
  /** (max, min) of the means of date's ISO week over the years up to date. */
  def getMinMaxFromEnveloppeWC(stationId: Int, date: DateTime, typeId: Int, validOnly: Option[Boolean] = None)
                              (implicit c: Connection): Option[(Double, Double)]
  def getLastMeasure(stationId: Int, typeId: Int, maxDate: Option[DateTime] = None): Option[HydroChronicMeasure]
  /** The latest measure of each (station, type). */
  def getLastMeasures(stationIds: Seq[Int], typeIds: Seq[Int], maxDate: Option[DateTime] = None): Seq[HydroChronicMeasure]
  def getLastMeasureDate(stationId: Int, typeId: Int): Option[DateTime]
}

class AnormHydroChronicDao @Inject()(database: Database) extends HydroChronicDao {

  private val parser: RowParser[HydroChronicMeasure] =
    (int("codestation") ~ int("typeid") ~ get[DateTime]("datemesure") ~ get[Option[Double]]("valeur") ~
      get[Option[Int]]("qualification")).map { case id ~ typeId ~ date ~ value ~ qualification =>
      HydroChronicMeasure(id, typeId, date, value, qualification)
    }

  private def measuresWC(stationId: Int, typeId: Int, startDate: Option[DateTime], endDate: Option[DateTime],
                         validOnly: Option[Boolean])(implicit c: Connection): Seq[HydroChronicMeasure] =
    SQL"""SELECT codestation, typeid, datemesure, coalesce(valeurmesurecorrigee, valeurmesure) AS valeur, qualification
          FROM chroniques_hydro WHERE codestation = $stationId AND typeid = $typeId
          AND coalesce(valeurmesurecorrigee, valeurmesure) IS NOT NULL
          AND datemesure >= coalesce(${startDate.map(_.toDate)}, datemesure)
          AND datemesure <= coalesce(${endDate.map(_.toDate)}, datemesure)
          AND (${!validOnly.contains(true)} OR qualification IS NULL OR qualification = 1)
          ORDER BY datemesure""".as(parser.*)

  override def getMeasures(stationId: Int, typeId: Int, startDate: Option[DateTime], endDate: Option[DateTime],
                           validOnly: Option[Boolean]): Seq[HydroChronicMeasure] =
    database.withConnection { implicit c => measuresWC(stationId, typeId, startDate, endDate, validOnly) }

  override def getMeasuresLight(stationId: Int, typeId: Int, startDate: Option[DateTime], endDate: Option[DateTime],
                                validOnly: Option[Boolean]): Seq[MeasureLight] =
    getMeasures(stationId, typeId, startDate, endDate, validOnly).map(m => MeasureLight(m.date, m.value.get))

  override def getMinMaxFromEnveloppeWC(stationId: Int, date: DateTime, typeId: Int, validOnly: Option[Boolean])
                                       (implicit c: Connection): Option[(Double, Double)] = {
    val points = measuresWC(stationId, typeId, None, Some(date), validOnly).map(m => (m.date, m.value.get))
    val week = Some(date.withDayOfWeek(1).withTimeAtStartOfDay)
    for {
      max <- ChronicStatUtil.calculate("ENVELOPPE_MAX", points, week, week).flatMap(_.headOption)
      min <- ChronicStatUtil.calculate("ENVELOPPE_MIN", points, week, week).flatMap(_.headOption)
    } yield (max._2, min._2)
  }

  override def getLastMeasure(stationId: Int, typeId: Int, maxDate: Option[DateTime]): Option[HydroChronicMeasure] =
    getLastMeasures(Seq(stationId), Seq(typeId), maxDate).headOption

  override def getLastMeasures(stationIds: Seq[Int], typeIds: Seq[Int], maxDate: Option[DateTime]): Seq[HydroChronicMeasure] =
    if (stationIds.isEmpty || typeIds.isEmpty) Nil
    else database.withConnection { implicit c =>
      SQL"""SELECT DISTINCT ON (codestation, typeid) codestation, typeid, datemesure,
            coalesce(valeurmesurecorrigee, valeurmesure) AS valeur, qualification
            FROM chroniques_hydro WHERE codestation IN ($stationIds) AND typeid IN ($typeIds)
            AND coalesce(valeurmesurecorrigee, valeurmesure) IS NOT NULL
            AND datemesure <= coalesce(${maxDate.map(_.toDate)}, datemesure)
            ORDER BY codestation, typeid, datemesure DESC""".as(parser.*)
    }

  override def getLastMeasureDate(stationId: Int, typeId: Int): Option[DateTime] = database.withConnection { implicit c =>
    SQL"""SELECT max(datemesure) FROM chroniques_hydro WHERE codestation = $stationId AND typeid = $typeId
          AND coalesce(valeurmesurecorrigee, valeurmesure) IS NOT NULL""".as(scalar[Option[DateTime]].single)
  }
}
