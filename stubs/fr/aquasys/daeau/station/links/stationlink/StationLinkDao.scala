// Stand-in for the maker's fr.aquasys.daeau.station.links.stationlink.StationLinkDao: the stations linked to a
// station (station_links), with the linked piezometer's or pluviometer's code and name.
package fr.aquasys.daeau.station.links.stationlink

import anorm.SqlParser.{int, long, str}
import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormStationLinkDao])
trait StationLinkDao {
  /** stationType: 1 piezometry, 2 pluviometry. */
  def get(stationCode: String, stationType: Long): Seq[StationLinkDetailed]
}

class AnormStationLinkDao @Inject()(database: Database) extends StationLinkDao {

  override def get(stationCode: String, stationType: Long): Seq[StationLinkDetailed] = database.withConnection { implicit c =>
    SQL"""SELECT l.station_code, l.station_type, l.linked_station_id, l.linked_station_type, s.code, s.nom
          FROM station_links l LEFT JOIN (SELECT 1 AS type, id, code, nom FROM piezometres
            UNION ALL SELECT 2 AS type, id, code, nom FROM pluviometres) s
          ON s.type = l.linked_station_type AND s.id = l.linked_station_id
          WHERE l.station_code = $stationCode AND l.station_type = $stationType
          ORDER BY l.linked_station_type, l.linked_station_id"""
      .as((str("station_code") ~ long("station_type") ~ int("linked_station_id") ~ int("linked_station_type") ~
        SqlParser.get[Option[String]]("code") ~ SqlParser.get[Option[String]]("nom")).map {
        case code ~ kind ~ linkedId ~ linkedType ~ linkedCode ~ linkedName =>
          StationLinkDetailed(code, kind, linkedId, linkedCode, linkedType, linkedName)
      }.*)
  }
}
