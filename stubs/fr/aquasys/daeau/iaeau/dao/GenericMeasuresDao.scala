// Stand-in for the maker's fr.aquasys.daeau.iaeau.dao.GenericMeasuresDao: GenericMeasure rows in table generic_measures.
package fr.aquasys.daeau.iaeau.dao

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.iaeau.model.GenericMeasure
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormGenericMeasuresDao])
trait GenericMeasuresDao {
  def getMeasures(objectType: Int, objectId: Int, measureType: Int): Seq[GenericMeasure]
  def setMeasures(objectType: Int, objectId: Int, measureType: Int, measures: Seq[GenericMeasure]): Int
}

class AnormGenericMeasuresDao @Inject()(database: Database) extends GenericMeasuresDao {
  private val parser = Macro.namedParser[GenericMeasure]

  override def getMeasures(objectType: Int, objectId: Int, measureType: Int): Seq[GenericMeasure] = database.withConnection { implicit c =>
    SQL"""SELECT * FROM generic_measures WHERE objecttype = $objectType AND objectid = $objectId AND measuretype = $measureType
          ORDER BY date, id""".as(parser.*)
  }

  /** Replaces every row of the (object, measure type) key. */
  override def setMeasures(objectType: Int, objectId: Int, measureType: Int, measures: Seq[GenericMeasure]): Int = database.withTransaction { implicit c =>
    SQL"DELETE FROM generic_measures WHERE objecttype = $objectType AND objectid = $objectId AND measuretype = $measureType".executeUpdate()
    measures.map(m =>
      SQL"""INSERT INTO generic_measures (objecttype, objectid, measuretype, date, value, valuestr, valuestr2, value1, value2, value3, value4,
              updatedate, updatelogin)
            VALUES ($objectType, $objectId, $measureType, ${m.date.map(_.toDate)}, ${m.value}, ${m.valueStr}, ${m.valueStr2}, ${m.value1}, ${m.value2},
              ${m.value3}, ${m.value4}, ${m.updateDate.map(_.toDate)}, ${m.updateLogin})""".executeUpdate()
    ).sum
  }
}
