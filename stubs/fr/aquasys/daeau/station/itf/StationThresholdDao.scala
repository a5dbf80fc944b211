// Stand-in for the maker's fr.aquasys.daeau.station.itf.StationThresholdDao: the thresholds of a station
// (station_thresholds).
package fr.aquasys.daeau.station.itf

import java.sql.Connection

import anorm.SqlParser.{int, str}
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.station.threshold.StationThreshold
import fr.aquasys.utils.StationTypeUtil
import javax.inject.Inject
import play.api.db.Database

/**
  * stationType is any spelling StationTypeUtil.StationType knows ("piezometry", "Hydro", ...).
  */
@ImplementedBy(classOf[AnormStationThresholdDao])
trait StationThresholdDao {
  def get(stationCode: String, stationType: String): Seq[StationThreshold]
  def getWC(stationCode: String, stationType: String)(implicit c: Connection): Seq[StationThreshold]
}

class AnormStationThresholdDao @Inject()(database: Database) extends StationThresholdDao {

  private val months: RowParser[Seq[Option[Double]]] =
    (1 to 12).map(m => SqlParser.get[Option[Double]](f"month$m%02d").map(Seq(_))).reduce((a, b) => (a ~ b).map { case x ~ y => x ++ y })

  private val parser: RowParser[StationThreshold] =
    (int("id") ~ str("station_code") ~ str("station_type") ~ SqlParser.get[Option[String]]("nom") ~
      SqlParser.get[Option[Double]]("valeur") ~ SqlParser.get[Option[String]]("is_overrun") ~ SqlParser.get[Option[String]]("data_type") ~
      SqlParser.get[Option[String]]("html_color") ~ SqlParser.get[Option[Int]]("color") ~ months).map {
      case id ~ code ~ stationType ~ name ~ value ~ isOverrun ~ dataType ~ htmlColor ~ color ~ m =>
        StationThreshold(Some(id), Some(code), Some(stationType), name, value, isOverrun, dataType, htmlColor, color,
          m(0), m(1), m(2), m(3), m(4), m(5), m(6), m(7), m(8), m(9), m(10), m(11))
    }

  override def get(stationCode: String, stationType: String): Seq[StationThreshold] =
    database.withConnection { implicit c => getWC(stationCode, stationType) }

  override def getWC(stationCode: String, stationType: String)(implicit c: Connection): Seq[StationThreshold] =
    SQL"""SELECT * FROM station_thresholds WHERE station_code = $stationCode AND station_type = ${StationTypeUtil.StationType(stationType)}
          ORDER BY id""".as(parser.*)
}
