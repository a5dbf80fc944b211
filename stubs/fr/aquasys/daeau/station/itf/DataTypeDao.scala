// Stand-in for the maker's fr.aquasys.daeau.station.itf.DataTypeDao: the measure types of each station type
// (station_data_types).
package fr.aquasys.daeau.station.itf

import anorm.SqlParser.{get, int}
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.station.model.DataType
import fr.aquasys.utils.StationTypeUtil
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormDataTypeDao])
trait DataTypeDao {
  def getPiezoDataTypes(): Seq[DataType]
  def getHydroDataTypes(): Seq[DataType]
  def getPluvioDataTypes(): Seq[DataType]
}

class AnormDataTypeDao @Inject()(database: Database) extends DataTypeDao {

  private def dataTypes(stationType: String): Seq[DataType] = database.withConnection { implicit c =>
    SQL"SELECT id, nom FROM station_data_types WHERE station_type = $stationType ORDER BY id"
      .as((int("id") ~ get[Option[String]]("nom")).map { case id ~ name => DataType(id, name) }.*)
  }

  override def getPiezoDataTypes(): Seq[DataType] = dataTypes(StationTypeUtil.PIEZOMETRY)
  override def getHydroDataTypes(): Seq[DataType] = dataTypes(StationTypeUtil.HYDROMETRY)
  override def getPluvioDataTypes(): Seq[DataType] = dataTypes(StationTypeUtil.PLUVIOMETRY)
}
