// Stand-in for the maker's fr.aquasys.daeau.iaeau.dao.IAEauModelDao: the prediction models, in table iaeau_models.
package fr.aquasys.daeau.iaeau.dao

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.iaeau.model.IAEauModel
import fr.aquasys.utils.StationTypeUtil.StationType
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

@ImplementedBy(classOf[AnormIAEauModelDao])
trait IAEauModelDao {
  def getModelsToCalculate(stationType: String): Seq[IAEauModel]
  def getModelsScheduled(stationType: String): Seq[IAEauModel]
  def getModels(idStation: Int, stationType: String): Seq[IAEauModel]
  def update(idStation: Int, stationType: String, model: IAEauModel, user: String): Int
}

class AnormIAEauModelDao @Inject()(database: Database) extends IAEauModelDao {
  private val parser = Macro.namedParser[IAEauModel]

  override def getModelsToCalculate(stationType: String): Seq[IAEauModel] = database.withConnection { implicit c =>
    SQL"SELECT * FROM iaeau_models WHERE stationtype = ${StationType(stationType)} AND status = 2 ORDER BY idmodel".as(parser.*)
  }

  override def getModelsScheduled(stationType: String): Seq[IAEauModel] = database.withConnection { implicit c =>
    SQL"SELECT * FROM iaeau_models WHERE stationtype = ${StationType(stationType)} AND scheduled ORDER BY idmodel".as(parser.*)
  }

  override def getModels(idStation: Int, stationType: String): Seq[IAEauModel] = database.withConnection { implicit c =>
    SQL"SELECT * FROM iaeau_models WHERE stationtype = ${StationType(stationType)} AND idstation = $idStation ORDER BY idmodel".as(parser.*)
  }

  override def update(idStation: Int, stationType: String, model: IAEauModel, user: String): Int = database.withConnection { implicit c =>
    SQL"""UPDATE iaeau_models SET typeid = ${model.typeId}, typemodel = ${model.typeModel}, name = ${model.name}, params = ${model.params},
          chaincode = ${model.chainCode}, horizon = ${model.horizon}, horizonmode = ${model.horizonMode},
          calculationmode = ${model.calculationMode}, simulationdate = ${model.simulationDate.map(_.toDate)}, simulationenddate = ${model.simulationEndDate.map(_.toDate)},
          recurperiod = ${model.recurPeriod}, status = ${model.status}, jobexecutionid = ${model.jobExecutionId}, scheduled = ${model.scheduled},
          updatelogin = $user, updatedate = ${new DateTime().toDate}
          WHERE idmodel = ${model.idModel} AND idstation = $idStation AND stationtype = ${StationType(stationType)}""".executeUpdate()
  }
}
