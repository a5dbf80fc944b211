// Stand-in for the maker's fr.aquasys.daeau.referentials.contributor.itf.ContributorsDao: the contributors, over table contributors.
package fr.aquasys.daeau.referentials.contributor.itf

import anorm.SqlParser.get
import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

case class Contributor(id: Int, name: Option[String])

@ImplementedBy(classOf[AnormContributorsDao])
trait ContributorsDao {
  def getWithId(id: Int): Option[Contributor]
}

class AnormContributorsDao @Inject()(database: Database) extends ContributorsDao {
  override def getWithId(id: Int): Option[Contributor] = database.withConnection { implicit c =>
    SQL"SELECT id, name FROM contributors WHERE id = $id".as((get[Int]("id") ~ get[Option[String]]("name") map {
      case contributorId ~ name => Contributor(contributorId, name)
    }).singleOpt)
  }
}
