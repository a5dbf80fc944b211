// Stand-in for the maker's fr.aquasys.daeau.piezometry.itf.PiezometerDaeau: the piezometers of table piezometres.
package fr.aquasys.daeau.piezometry.itf

import anorm.SqlParser.{get, int, str}
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.piezometry.model.PiezometerCode
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormPiezometerDaeau])
trait PiezometerDaeau {
  /** All piezometers when ids is None, else those ids. */
  def getAllCodes(ids: Option[Seq[Int]] = None): Seq[PiezometerCode]
  def find(id: Int): Option[PiezometerCode]
}

class AnormPiezometerDaeau @Inject()(database: Database) extends PiezometerDaeau {

  private val parser: RowParser[PiezometerCode] = (int("id") ~ str("code") ~ get[Option[String]]("nom")).map {
    case id ~ code ~ name => PiezometerCode(id, code, name)
  }

  override def getAllCodes(ids: Option[Seq[Int]]): Seq[PiezometerCode] = database.withConnection { implicit c =>
    ids match {
      case None => SQL"SELECT id, code, nom FROM piezometres ORDER BY id".as(parser.*)
      case Some(Nil) => Nil
      case Some(list) => SQL"SELECT id, code, nom FROM piezometres WHERE id IN ($list) ORDER BY id".as(parser.*)
    }
  }

  override def find(id: Int): Option[PiezometerCode] = database.withConnection { implicit c =>
    SQL"SELECT id, code, nom FROM piezometres WHERE id = $id".as(parser.singleOpt)
  }
}
