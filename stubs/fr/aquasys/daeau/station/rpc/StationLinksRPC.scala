// Stand-in for the maker's fr.aquasys.daeau.station.rpc.StationLinksRPC: a station's links to water masses and
// aquifers (station_watermass_links, station_aquifer_links) and the extreme levels of its measures.
package fr.aquasys.daeau.station.rpc

import anorm.SqlParser.{get, int}
import anorm._
import fr.aquasys.utils.StationTypeUtil
import fr.aquasys.utils.StationTypeUtil.{HYDROMETRY, PIEZOMETRY, PLUVIOMETRY}
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime
import play.api.db.Database

/**
  * stationType is any spelling StationTypeUtil.StationType knows ("piezometry", "Hydro", ...).
  */
@Singleton
class StationLinksRPC @Inject()(database: Database) {

  private val linkParser: RowParser[ReferentialLinkName] =
    (int("station_id") ~ get[Option[String]]("code") ~ get[Option[String]]("nom")).map {
      case id ~ code ~ name => ReferentialLinkName(id, code, name)
    }

  def getWatermassLinksWithNames(ids: Seq[Int], stationType: String): Seq[ReferentialLinkName] =
    if (ids.isEmpty) Nil
    else database.withConnection { implicit c =>
      SQL"""SELECT l.station_id, l.watermass_code AS code, w.nom FROM station_watermass_links l
            LEFT JOIN watermasses w ON w.code = l.watermass_code
            WHERE l.station_type = ${StationTypeUtil.StationType(stationType)} AND l.station_id IN ($ids) ORDER BY l.station_id"""
        .as(linkParser.*)
    }

  def getAquiferLinksWithNames(ids: Seq[Int], stationType: String): Seq[ReferentialLinkName] =
    if (ids.isEmpty) Nil
    else database.withConnection { implicit c =>
      SQL"""SELECT l.station_id, l.aquifer_code AS code, a.nom FROM station_aquifer_links l
            LEFT JOIN aquifers a ON a.code = l.aquifer_code
            WHERE l.station_type = ${StationTypeUtil.StationType(stationType)} AND l.station_id IN ($ids) ORDER BY l.station_id"""
        .as(linkParser.*)
    }

  /**
    * For each station with measures of typeId: its lowest and highest values (the NGF level for piezometers and
    * typeId -1) with their first dates, and where its last value sits between them, in percent (0 when they are equal).
    */
  def getLevelsMinMaxStats(ids: Seq[Int], stationType: String, typeId: Int): Seq[MinMaxLevelStat] = {
    val (table, codeColumn, valueColumn) = StationTypeUtil.StationType(stationType) match {
      case HYDROMETRY => ("chroniques_hydro", "codestation", "coalesce(valeurmesurecorrigee, valeurmesure)")
      case PIEZOMETRY => ("chroniques_brutes", "codepiezometre", "CASE WHEN typeid = -1 THEN coalesce(valeurngfcorrigee, valeurngf) " +
        "ELSE coalesce(valeurmesurecorrigee, valeurmesure, valeurngfcorrigee, valeurngf) END")
      case PLUVIOMETRY => ("chroniques_pluvio", "codepluviometre", "coalesce(valeurmesurecorrigee, valeurmesure)")
      case other => throw new IllegalArgumentException("Unknown station type : " + other)
    }
    if (ids.isEmpty) Nil
    else database.withConnection { implicit c =>
      SQL"""WITH v AS (SELECT #$codeColumn AS id, datemesure, #$valueColumn AS valeur FROM #$table
              WHERE #$codeColumn IN ($ids) AND typeid = $typeId AND #$valueColumn IS NOT NULL)
            SELECT mn.id, mn.valeur AS minvalue, mn.datemesure AS mindate, mx.valeur AS maxvalue, mx.datemesure AS maxdate,
              ls.valeur AS lastvalue
            FROM (SELECT DISTINCT ON (id) * FROM v ORDER BY id, valeur, datemesure) mn
            JOIN (SELECT DISTINCT ON (id) * FROM v ORDER BY id, valeur DESC, datemesure) mx ON mx.id = mn.id
            JOIN (SELECT DISTINCT ON (id) * FROM v ORDER BY id, datemesure DESC) ls ON ls.id = mn.id
            ORDER BY mn.id"""
        .as((int("id") ~ get[Double]("minvalue") ~ get[DateTime]("mindate") ~ get[Double]("maxvalue") ~
          get[DateTime]("maxdate") ~ get[Double]("lastvalue")).map {
          case id ~ min ~ minDate ~ max ~ maxDate ~ last =>
            MinMaxLevelStat(id, min, minDate, max, maxDate, if (max == min) 0 else (last - min) / (max - min) * 100)
        }.*)
    }
  }
}
