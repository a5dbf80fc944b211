// Stand-in for the maker's fr.aquasys.daeau.iaeau.dao.PredMeasuresDao: predicted measures (iaeau_pred_measures) and their scores (iaeau_pred_perfs).
package fr.aquasys.daeau.iaeau.dao

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.hydrometry.chronic.HydroChronicDao
import fr.aquasys.daeau.iaeau.model.PredMeasure
import fr.aquasys.daeau.piezometry.itf.PiezometerMeasureDao
import fr.aquasys.utils.StationTypeUtil.{HYDROMETRY, PIEZOMETRY, StationType}
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

@ImplementedBy(classOf[AnormPredMeasuresDao])
trait PredMeasuresDao {
  def setMeasures(idStation: Int, idModel: Option[Int], source: Option[String], stationType: String, measures: Seq[PredMeasure],
                  learning: Option[Boolean] = None): Int
  def getMeasuresWithMinHorizon(idStation: Int, typeId: Int, stationType: String, start: Option[DateTime], end: Option[DateTime]): Seq[PredMeasure]
  def getMeasures(idStation: Int, typeId: Int, stationType: String, idModel: Option[Int] = None, typeModel: Option[String] = None,
                  startDate: Option[DateTime] = None, endDate: Option[DateTime] = None, source: Option[String] = None): Seq[PredMeasure]
  def purgeMeasuresBeforeLastDate(idStation: Int, typeId: Int, stationType: String, idModel: Option[Int], typeModel: Option[String]): Int
  def calculatePredPerfs(idStation: Int, stationCode: String, typeId: Int, stationType: String, idModel: Option[Int],
                         typeModel: Option[String], jobExecutionId: Option[Long]): Int
}

class AnormPredMeasuresDao @Inject()(database: Database, piezometerMeasureDao: PiezometerMeasureDao, hydroChronicDao: HydroChronicDao)
  extends PredMeasuresDao {
  private val parser = Macro.namedParser[PredMeasure]
  private val minDate = new DateTime(1800, 1, 1, 0, 0)
  private val maxDate = new DateTime(9999, 1, 1, 0, 0)

  /** Replaces the rows of each (type, simulation date) of the given measures. */
  override def setMeasures(idStation: Int, idModel: Option[Int], source: Option[String], stationType: String, measures: Seq[PredMeasure],
                           learning: Option[Boolean] = None): Int = database.withTransaction { implicit c =>
    val st = StationType(stationType)
    val modelType = idModel.flatMap(id => SQL"SELECT typemodel FROM iaeau_models WHERE idmodel = $id".as(SqlParser.scalar[String].singleOpt))
    val rows = measures.map(m => m.copy(source = source.getOrElse(m.source), idModel = idModel, modelType = modelType))
    rows.map(m => (m.typeId, m.simulationDate, m.source)).distinct.foreach { case (typeId, simulationDate, src) =>
      SQL"""DELETE FROM iaeau_pred_measures WHERE stationtype = $st AND idstation = $idStation AND coalesce(idmodel, -1) = ${idModel.getOrElse(-1): Int}
            AND source = $src AND typeid = $typeId AND simulationdate = ${simulationDate.toDate}""".executeUpdate()
    }
    rows.map(m =>
      SQL"""INSERT INTO iaeau_pred_measures (stationtype, idstation, typeid, idmodel, modeltype, source, horizonclass, simulationdate, date,
              value, minvalue, maxvalue, gap, horizon, horizonmode, effectivehorizon, learning, insertdate, updatedate, updatelogin)
            VALUES ($st, $idStation, ${m.typeId}, ${m.idModel}, ${m.modelType}, ${m.source}, ${m.horizonClass}, ${m.simulationDate.toDate}, ${m.date.toDate},
              ${m.value}, ${m.minValue}, ${m.maxValue}, ${m.gap}, ${m.horizon}, ${m.horizonMode}, ${m.effectiveHorizon},
              ${learning.contains(true)}, ${m.insertDate.toDate}, ${m.updateDate.toDate}, ${m.updateLogin})""".executeUpdate()
    ).sum
  }

  /** For each date, the valued run prediction with the smallest effective horizon, then the newest simulation. */
  override def getMeasuresWithMinHorizon(idStation: Int, typeId: Int, stationType: String, start: Option[DateTime],
                                         end: Option[DateTime]): Seq[PredMeasure] = database.withConnection { implicit c =>
    SQL"""SELECT DISTINCT ON (date) * FROM iaeau_pred_measures WHERE stationtype = ${StationType(stationType)} AND idstation = $idStation
          AND typeid = $typeId AND value IS NOT NULL AND NOT learning AND date >= ${start.getOrElse(minDate).toDate} AND date <= ${end.getOrElse(maxDate).toDate}
          ORDER BY date, effectivehorizon, simulationdate DESC""".as(parser.*)
  }

  override def getMeasures(idStation: Int, typeId: Int, stationType: String, idModel: Option[Int] = None, typeModel: Option[String] = None,
                           startDate: Option[DateTime] = None, endDate: Option[DateTime] = None,
                           source: Option[String] = None): Seq[PredMeasure] = database.withConnection { implicit c =>
    SQL"""SELECT * FROM iaeau_pred_measures WHERE stationtype = ${StationType(stationType)} AND idstation = $idStation AND typeid = $typeId
          AND date >= ${startDate.getOrElse(minDate).toDate} AND date <= ${endDate.getOrElse(maxDate).toDate} ORDER BY date""".as(parser.*)
      .filter(m => idModel.forall(m.idModel.contains) && typeModel.forall(m.modelType.contains) && source.forall(_ == m.source))
  }

  /** Keeps only the model's latest run. */
  override def purgeMeasuresBeforeLastDate(idStation: Int, typeId: Int, stationType: String, idModel: Option[Int],
                                           typeModel: Option[String]): Int = database.withConnection { implicit c =>
    val st = StationType(stationType)
    SQL"""DELETE FROM iaeau_pred_measures p WHERE stationtype = $st AND idstation = $idStation AND typeid = $typeId
          AND coalesce(idmodel, -1) = ${idModel.getOrElse(-1): Int} AND coalesce(modeltype, '') = ${typeModel.getOrElse(""): String}
          AND simulationdate < (SELECT max(simulationdate) FROM iaeau_pred_measures WHERE stationtype = p.stationtype
            AND idstation = p.idstation AND typeid = p.typeid AND idmodel IS NOT DISTINCT FROM p.idmodel AND modeltype IS NOT DISTINCT FROM p.modeltype)"""
      .executeUpdate()
  }

  /** Mean absolute error, root mean square error and bias of the past predictions against the observed daily means, per effective horizon. */
  override def calculatePredPerfs(idStation: Int, stationCode: String, typeId: Int, stationType: String, idModel: Option[Int],
                                  typeModel: Option[String], jobExecutionId: Option[Long]): Int = {
    val st = StationType(stationType)
    val preds = database.withConnection { implicit c =>
      SQL"""SELECT * FROM iaeau_pred_measures WHERE stationtype = $st AND idstation = $idStation AND typeid = $typeId AND value IS NOT NULL
            AND NOT learning AND coalesce(idmodel, -1) = ${idModel.getOrElse(-1): Int} AND date <= ${new DateTime().toDate}""".as(parser.*)
    }
    if (preds.isEmpty) 0 else {
      val (start, end) = (Some(preds.minBy(_.date.getMillis).date.withTimeAtStartOfDay), Some(preds.maxBy(_.date.getMillis).date.plusDays(1)))
      val observed = (st match {
        case PIEZOMETRY => piezometerMeasureDao.getMeasuresLight(idStation, typeId, start, end)
        case HYDROMETRY => hydroChronicDao.getMeasuresLight(idStation, typeId, start, end)
        case _ => Nil
      }).groupBy(_.date.toLocalDate).map { case (day, ms) => (day, ms.map(_.value).sum / ms.size) }
      val errors = preds.flatMap(p => observed.get(p.date.toLocalDate).map(o => (p.effectiveHorizon, p.value.get - o))).groupBy(_._1)
      database.withTransaction { implicit c =>
        SQL"""DELETE FROM iaeau_pred_perfs WHERE stationtype = $st AND idstation = $idStation AND typeid = $typeId
              AND idmodel = ${idModel.getOrElse(-1): Int}""".executeUpdate()
        errors.map { case (effectiveHorizon, es) =>
          val diffs = es.map(_._2)
          SQL"""INSERT INTO iaeau_pred_perfs (stationtype, idstation, stationcode, typeid, idmodel, modeltype, effectivehorizon, nb, mae, rmse, bias,
                  jobexecutionid, updatedate)
                VALUES ($st, $idStation, $stationCode, $typeId, ${idModel.getOrElse(-1): Int}, $typeModel, $effectiveHorizon, ${diffs.size},
                  ${diffs.map(Math.abs).sum / diffs.size}, ${Math.sqrt(diffs.map(d => d * d).sum / diffs.size)}, ${diffs.sum / diffs.size},
                  $jobExecutionId, ${new DateTime().toDate})""".executeUpdate()
        }.sum
      }
    }
  }
}
