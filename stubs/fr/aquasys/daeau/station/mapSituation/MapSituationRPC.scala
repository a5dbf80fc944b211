// Stand-in for the maker's fr.aquasys.daeau.station.mapSituation.MapSituationRPC: reads back the indicators a situation map has saved, over the indicator table and station_locations.
package fr.aquasys.daeau.station.mapSituation

import anorm.SqlParser.get
import anorm._
import fr.aquasys.daeau.hydrometry.itf.HydrologicalStationDao
import fr.aquasys.daeau.iaeau.constants.IndicatorConstants
import fr.aquasys.daeau.piezometry.itf.PiezometerDaeau
import fr.aquasys.daeau.piezometry.model.mapSituation.MapSituation
import fr.aquasys.utils.StationTypeUtil
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime
import play.api.db.Database

/** One calculation date of a map and the number of stations calculated on it. */
case class MapSituationStat(date: Option[DateTime], nbResults: Int)

/** One station's indicator; trendLabel is "up", "down" or "right" (stable). */
case class MapSituationResult(id: Int, code: Option[String], name: Option[String], townCode: Option[String],
                              indicatorDate: DateTime, thresholdName: Option[String], resultClass: Option[String],
                              trendLabel: Option[String], thresholdValue: Option[Double], comment: Option[String],
                              x: Option[Double], y: Option[Double], projection: Option[Int])

@Singleton
class MapSituationRPC @Inject()(database: Database, hydrologicalStationDao: HydrologicalStationDao, piezometerDaeau: PiezometerDaeau) {

  /** One entry per simulation date of the map, newest first. */
  def getMapSituationStats(mapId: Int, stationType: String): Seq[MapSituationStat] = database.withConnection { implicit c =>
    val st = StationTypeUtil.StationType(stationType)
    SQL"""SELECT simulationdate, count(*) AS nb FROM iaeau_calculated_indicators WHERE mapsituationid = $mapId
          AND stationtype = $st GROUP BY simulationdate ORDER BY simulationdate DESC"""
      .as((get[Option[DateTime]]("simulationdate") ~ get[Int]("nb") map { case date ~ nb => MapSituationStat(date, nb) }).*)
  }

  /**
   * The indicators of the map's kind (IPS, THRESHOLD, ONDES, anything else frequency statistics) calculated for that
   * simulation date (every date when None), of one station when stationId is set, by station.
   */
  def getMapSItuationResults(mapSituation: MapSituation, stationType: String, date: Option[DateTime],
                             stationId: Option[Int]): Seq[MapSituationResult] = {
    val indicatorType = mapSituation.indicatorType
      .filter(Seq(IndicatorConstants.IPS, IndicatorConstants.THRESHOLD, IndicatorConstants.MAP_ONDES).contains(_))
      .getOrElse(IndicatorConstants.MAP_SITUATION)
    val st = StationTypeUtil.StationType(stationType)
    val simulationDate = date.map(_.toDate)
    val rows = database.withConnection { implicit c =>
      SQL"""SELECT i.stationid, i.date, i.thresholdname, i.resultclass, i.trend, i.thresholdvalue, i.comment,
            l.towncode, l.x, l.y, l.projection
            FROM iaeau_calculated_indicators i LEFT JOIN station_locations l ON l.stationtype = i.stationtype AND l.stationid = i.stationid
            WHERE i.indicatortype = $indicatorType AND i.mapsituationid = ${mapSituation.id} AND i.stationtype = $st
            AND (CAST($simulationDate AS TIMESTAMP) IS NULL OR i.simulationdate = $simulationDate)
            AND (CAST(${stationId} AS INT) IS NULL OR i.stationid = ${stationId})
            ORDER BY i.stationid, i.date"""
        .as((get[Int]("stationid") ~ get[DateTime]("date") ~ get[Option[String]]("thresholdname") ~
          get[Option[String]]("resultclass") ~ get[Option[Int]]("trend") ~ get[Option[Double]]("thresholdvalue") ~
          get[Option[String]]("comment") ~ get[Option[String]]("towncode") ~ get[Option[Double]]("x") ~
          get[Option[Double]]("y") ~ get[Option[Int]]("projection") map {
          case id ~ indicatorDate ~ thresholdName ~ resultClass ~ trend ~ thresholdValue ~ comment ~ townCode ~ x ~ y ~ projection =>
            MapSituationResult(id, None, None, townCode, indicatorDate, thresholdName, resultClass, trend.collect {
              case IndicatorConstants.TREND_RISE => "up"
              case IndicatorConstants.TREND_FALL => "down"
              case IndicatorConstants.TREND_STABLE => "right"
            }, thresholdValue, comment, x, y, projection)
        }).*)
    }
    val ids = rows.map(_.id).distinct
    val stations: Map[Int, (String, Option[String])] =
      if (ids.isEmpty) Map()
      else if (st == StationTypeUtil.PIEZOMETRY) piezometerDaeau.getAllCodes(Some(ids)).map(p => p.id.toInt -> (p.code, p.name)).toMap
      else if (st == StationTypeUtil.HYDROMETRY) hydrologicalStationDao.getCodes(Some(ids)).map(h => h.id -> (h.code, h.name)).toMap
      else Map()
    rows.map(r => r.copy(code = stations.get(r.id).map(_._1), name = stations.get(r.id).flatMap(_._2)))
  }
}
