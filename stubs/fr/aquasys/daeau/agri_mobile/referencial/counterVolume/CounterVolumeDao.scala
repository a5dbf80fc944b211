// Stand-in for the maker's fr.aquasys.daeau.agri_mobile.referencial.counterVolume.CounterVolumeDao: the volumes (m3) read on the counters of installations, over table counter_volumes.
package fr.aquasys.daeau.agri_mobile.referencial.counterVolume

import anorm.SqlParser.{get, scalar}
import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

/** A volume (m3) taken at an installation on a date. */
case class CounterVolume(date: DateTime, value: Option[Double])

@ImplementedBy(classOf[AnormCounterVolumeDao])
trait CounterVolumeDao {
  /** The total volume taken at the installation since start (inclusive), None without any volume. */
  def getVolumeM3(idInstallation: Int, start: Option[DateTime]): Option[Double]

  /** The dated volumes taken at the installation between start and end (inclusive), by date. */
  def getSamplesM3(idInstallation: Int, start: Option[DateTime], end: Option[DateTime]): Seq[CounterVolume]
}

class AnormCounterVolumeDao @Inject()(database: Database) extends CounterVolumeDao {
  override def getVolumeM3(idInstallation: Int, start: Option[DateTime]): Option[Double] = database.withConnection { implicit c =>
    val startDate = start.map(_.toDate)
    SQL"""SELECT sum(volume) FROM counter_volumes WHERE installation_id = $idInstallation
          AND (CAST($startDate AS TIMESTAMP) IS NULL OR date >= $startDate)""".as(scalar[Option[Double]].single)
  }

  override def getSamplesM3(idInstallation: Int, start: Option[DateTime], end: Option[DateTime]): Seq[CounterVolume] = database.withConnection { implicit c =>
    val startDate = start.map(_.toDate)
    val endDate = end.map(_.toDate)
    SQL"""SELECT date, volume FROM counter_volumes WHERE installation_id = $idInstallation
          AND (CAST($startDate AS TIMESTAMP) IS NULL OR date >= $startDate)
          AND (CAST($endDate AS TIMESTAMP) IS NULL OR date <= $endDate) ORDER BY date"""
      .as((get[DateTime]("date") ~ get[Option[Double]]("volume") map { case date ~ value => CounterVolume(date, value) }).*)
  }
}
