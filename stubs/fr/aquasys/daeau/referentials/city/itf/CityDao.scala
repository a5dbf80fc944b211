// Stand-in for the maker's fr.aquasys.daeau.referentials.city.itf.CityDao: the towns, over table cities.
package fr.aquasys.daeau.referentials.city.itf

import anorm.SqlParser.get
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.referentials.city.model.CityLight
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormCityDao])
trait CityDao {
  def getAllLight: Seq[CityLight]
}

class AnormCityDao @Inject()(database: Database) extends CityDao {
  override def getAllLight: Seq[CityLight] = database.withConnection { implicit c =>
    SQL"SELECT code, name FROM cities ORDER BY code".as((get[String]("code") ~ get[Option[String]]("name") map {
      case code ~ name => CityLight(code, name)
    }).*)
  }
}
