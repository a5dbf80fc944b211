// Stand-in for the maker's fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao: the referential code lists, over table sandre_codes.
package fr.aquasys.daeau.referentials.sandreCode.dao

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.referentials.sandreCode.model.SandreCode
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormSandreCodeDao])
trait SandreCodeDao {
  /** The codes of the list named field, by code. */
  def getSandreList(field: String): Seq[SandreCode]
}

class AnormSandreCodeDao @Inject()(database: Database) extends SandreCodeDao {
  override def getSandreList(field: String): Seq[SandreCode] = database.withConnection { implicit c =>
    SQL"SELECT * FROM sandre_codes WHERE field = $field ORDER BY code".as(SandreCode.parser.*)
  }
}
