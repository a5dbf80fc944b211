// Stand-in for the maker's fr.aquasys.daeau.pluviometry.itf.PluvioChronicDao: pluviometric measures of chroniques_pluvio.
package fr.aquasys.daeau.pluviometry.itf

import anorm.SqlParser.{get, int, scalar}
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.pluviometry.model.chronic.PluvioChronicMeasure
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

/**
  * Values are the corrected value, else the raw one; rows without either are left out. Date bounds are inclusive and
  * lists ascending. validOnly = Some(true) keeps the rows whose qualification is null or 1.
  */
@ImplementedBy(classOf[AnormPluvioChronicDao])
trait PluvioChronicDao {
  def getMeasures(stationId: Int, typeId: Int, startDate: Option[DateTime], endDate: Option[DateTime],
                  validOnly: Option[Boolean]): Seq[PluvioChronicMeasure]
  /** The date of the station's latest measure, of any type. */
  def getLastMeasureDate(stationId: Int): Option[DateTime]
}

class AnormPluvioChronicDao @Inject()(database: Database) extends PluvioChronicDao {

  override def getMeasures(stationId: Int, typeId: Int, startDate: Option[DateTime], endDate: Option[DateTime],
                           validOnly: Option[Boolean]): Seq[PluvioChronicMeasure] = database.withConnection { implicit c =>
    SQL"""SELECT codepluviometre, typeid, datemesure, valeurmesure, coalesce(valeurmesurecorrigee, valeurmesure) AS valeur,
          qualification FROM chroniques_pluvio WHERE codepluviometre = $stationId AND typeid = $typeId
          AND coalesce(valeurmesurecorrigee, valeurmesure) IS NOT NULL
          AND datemesure >= coalesce(${startDate.map(_.toDate)}, datemesure)
          AND datemesure <= coalesce(${endDate.map(_.toDate)}, datemesure)
          AND (${!validOnly.contains(true)} OR qualification IS NULL OR qualification = 1)
          ORDER BY datemesure"""
      .as((int("codepluviometre") ~ int("typeid") ~ get[DateTime]("datemesure") ~ get[Option[Double]]("valeurmesure") ~
        get[Option[Double]]("valeur") ~ get[Option[Int]]("qualification")).map {
        case id ~ typeId ~ date ~ initialValue ~ value ~ qualification =>
          PluvioChronicMeasure(id, typeId, date, initialValue, value, qualification = qualification)
      }.*)
  }

  override def getLastMeasureDate(stationId: Int): Option[DateTime] = database.withConnection { implicit c =>
    SQL"""SELECT max(datemesure) FROM chroniques_pluvio WHERE codepluviometre = $stationId
          AND coalesce(valeurmesurecorrigee, valeurmesure) IS NOT NULL""".as(scalar[Option[DateTime]].single)
  }
}
