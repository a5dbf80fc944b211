// Stand-in for the maker's fr.aquasys.daeau.hydrometry.itf.HydrologicalStationDao: hydrometric stations
// (stations_hydro) and their field observations (hydro_observations).
package fr.aquasys.daeau.hydrometry.itf

import anorm.SqlParser.{get, int, str}
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.hydrometry.domain.HydrologicalObservation
import fr.aquasys.daeau.station.model.StationCode
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

@ImplementedBy(classOf[AnormHydrologicalStationDao])
trait HydrologicalStationDao {
  /** All stations when ids is None, else those ids. */
  def getCodes(ids: Option[Seq[Int]] = None): Seq[StationCode]
  def getAllObservations: Seq[HydrologicalObservation]
}

class AnormHydrologicalStationDao @Inject()(database: Database) extends HydrologicalStationDao {

  private val codeParser: RowParser[StationCode] = (int("id") ~ str("code") ~ get[Option[String]]("nom")).map {
    case id ~ code ~ name => StationCode(id, code, name)
  }

  override def getCodes(ids: Option[Seq[Int]]): Seq[StationCode] = database.withConnection { implicit c =>
    ids match {
      case None => SQL"SELECT id, code, nom FROM stations_hydro ORDER BY id".as(codeParser.*)
      case Some(Nil) => Nil
      case Some(list) => SQL"SELECT id, code, nom FROM stations_hydro WHERE id IN ($list) ORDER BY id".as(codeParser.*)
    }
  }

  override def getAllObservations: Seq[HydrologicalObservation] = database.withConnection { implicit c =>
    SQL"SELECT codestation, observation_date, observation_code, observation_type FROM hydro_observations ORDER BY id"
      .as((int("codestation") ~ get[Option[DateTime]]("observation_date") ~ get[Option[String]]("observation_code") ~
        get[Option[Int]]("observation_type")).map { case id ~ date ~ code ~ kind => HydrologicalObservation(id, date, code, kind) }.*)
  }
}
