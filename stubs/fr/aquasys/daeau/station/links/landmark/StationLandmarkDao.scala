// Stand-in for the maker's fr.aquasys.daeau.station.links.landmark.StationLandmarkDao: the landmarks (NGF altitude of
// the measuring point) of piezometers (piezometer_landmarks).
package fr.aquasys.daeau.station.links.landmark

import anorm.SqlParser.{get, int}
import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormStationLandmarkDao])
trait StationLandmarkDao {
  /** The latest landmark of each of these piezometers that has one. */
  def getChartLandmarks(stationIds: Seq[Int]): Seq[StationChartLandmarks]
}

class AnormStationLandmarkDao @Inject()(database: Database) extends StationLandmarkDao {

  override def getChartLandmarks(stationIds: Seq[Int]): Seq[StationChartLandmarks] =
    if (stationIds.isEmpty) Nil
    else database.withConnection { implicit c =>
      SQL"""SELECT DISTINCT ON (codepiezometre) codepiezometre, altitude FROM piezometer_landmarks
            WHERE codepiezometre IN ($stationIds) ORDER BY codepiezometre, start_date DESC NULLS LAST"""
        .as((int("codepiezometre") ~ get[Option[Double]]("altitude")).map { case id ~ altitude => StationChartLandmarks(id, altitude) }.*)
    }
}
