// Stand-in for the maker's fr.aquasys.daeau.piezometry.itf.MapSituationDao: the situation maps of both station types, over table map_situations.
package fr.aquasys.daeau.piezometry.itf

import java.sql.Connection

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.piezometry.model.mapSituation.MapSituation
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormMapSituationDao])
trait MapSituationDao {
  /** The maps waiting for a manual run (status 0). */
  def getWaiting(stationType: String): Seq[MapSituation]

  /** The maps calculated every day (calculType "daily"). */
  def getScheduled(stationType: String): Seq[MapSituation]

  def setProgressWC(stationType: String, id: Int, progress: Int)(implicit c: Connection): Int

  def updateWC(stationType: String, mapSituation: MapSituation)(implicit c: Connection): Int

  def update(stationType: String, mapSituation: MapSituation): Int
}

class AnormMapSituationDao @Inject()(database: Database) extends MapSituationDao {
  override def getWaiting(stationType: String): Seq[MapSituation] = database.withConnection { implicit c =>
    SQL"SELECT * FROM map_situations WHERE stationtype = $stationType AND status = 0 ORDER BY id".as(MapSituation.parser.*)
  }

  override def getScheduled(stationType: String): Seq[MapSituation] = database.withConnection { implicit c =>
    SQL"SELECT * FROM map_situations WHERE stationtype = $stationType AND calcultype = 'daily' ORDER BY id".as(MapSituation.parser.*)
  }

  override def setProgressWC(stationType: String, id: Int, progress: Int)(implicit c: Connection): Int =
    SQL"UPDATE map_situations SET progress = $progress WHERE stationtype = $stationType AND id = $id".executeUpdate()

  override def updateWC(stationType: String, ms: MapSituation)(implicit c: Connection): Int =
    SQL"""UPDATE map_situations SET name = ${ms.name}, indicatortype = ${ms.indicatorType}, typeid = ${ms.typeId},
          params = ${ms.params}, calcultype = ${ms.calculType}, startperiod = ${ms.startPeriod.map(_.toDate)},
          endperiod = ${ms.endPeriod.map(_.toDate)}, recurrence = ${ms.recurrence}, usepredict = ${ms.usePredict},
          exportcsv = ${ms.exportCSV}, status = ${ms.status}, progress = ${ms.progress}, nbresults = ${ms.nbResults},
          simulationdate = ${ms.simulationDate.map(_.toDate)}, lastexecution = ${ms.lastExecution.map(_.toDate)}
          WHERE stationtype = $stationType AND id = ${ms.id}""".executeUpdate()

  override def update(stationType: String, mapSituation: MapSituation): Int = database.withConnection { implicit c =>
    updateWC(stationType, mapSituation)
  }
}
