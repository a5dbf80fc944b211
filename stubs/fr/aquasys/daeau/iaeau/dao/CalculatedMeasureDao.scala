// Stand-in for the maker's fr.aquasys.daeau.iaeau.dao.CalculatedMeasureDao: situation-map indicators (iaeau_calculated_indicators) and model dates.
package fr.aquasys.daeau.iaeau.dao

import java.sql.Connection

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.iaeau.model.CalculatedIndicator
import fr.aquasys.utils.StationTypeUtil.StationType
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

@ImplementedBy(classOf[AnormCalculatedMeasureDao])
trait CalculatedMeasureDao {
  def setIndicatorsWithTypeIdWC(indicatorType: String, mapSituationId: Int, stationType: String, indicators: Seq[CalculatedIndicator])
                               (implicit c: Connection): Int
  def geMaxDateModelMeasure(idStation: Int, stationType: String, idModel: Option[Int], date: Option[DateTime]): Option[DateTime]
}

class AnormCalculatedMeasureDao @Inject()(database: Database) extends CalculatedMeasureDao {

  /** Replaces the rows of each (station, simulation date) of the given indicators. */
  override def setIndicatorsWithTypeIdWC(indicatorType: String, mapSituationId: Int, stationType: String, indicators: Seq[CalculatedIndicator])
                                        (implicit c: Connection): Int = {
    val st = StationType(stationType)
    indicators.map(i => (i.stationId, i.simulationDate)).distinct.foreach { case (stationId, simulationDate) =>
      SQL"""DELETE FROM iaeau_calculated_indicators WHERE indicatortype = $indicatorType AND mapsituationid = $mapSituationId
            AND stationtype = $st AND stationid = $stationId AND simulationdate = ${simulationDate.toDate}""".executeUpdate()
    }
    indicators.map(i =>
      SQL"""INSERT INTO iaeau_calculated_indicators (indicatortype, mapsituationid, stationtype, stationid, simulationdate, date, thresholdname,
              thresholdvalue, resultclass, trend, comment, extravalues, updatedate)
            VALUES ($indicatorType, $mapSituationId, $st, ${i.stationId}, ${i.simulationDate.toDate}, ${i.date.toDate}, ${i.thresholdName}, ${i.thresholdValue},
              ${i.resultClass}, ${i.trend}, ${i.comment}, ${i.values.map(_.toString)}, ${new DateTime().toDate})""".executeUpdate()
    ).sum
  }

  /** The last predicted date of the model among its runs simulated up to date. */
  override def geMaxDateModelMeasure(idStation: Int, stationType: String, idModel: Option[Int],
                                     date: Option[DateTime]): Option[DateTime] = database.withConnection { implicit c =>
    SQL"""SELECT max(date) FROM iaeau_pred_measures WHERE stationtype = ${StationType(stationType)} AND idstation = $idStation
          AND coalesce(idmodel, -1) = ${idModel.getOrElse(-1): Int} AND simulationdate <= ${date.getOrElse(new DateTime()).toDate}"""
      .as(SqlParser.get[Option[DateTime]](1).single)
  }
}
