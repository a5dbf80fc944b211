// Stand-in for the maker's fr.aquasys.daeau.administration.itf.SieauParametersDao: the application parameters, over table sieau_parameters.
package fr.aquasys.daeau.administration.itf

import anorm.SqlParser.scalar
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.administration.model.SieauParameters
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormSieauParametersDao])
trait SieauParametersDao {
  def getValue(name: String): Option[String]

  /** The parameters whose name starts with the filter (all of them when None), e.g. Some("RSEau"). */
  def getAll(filter: Option[String]): Seq[SieauParameters]

  /** Inserts or updates the parameter of that name. */
  def update(parameter: SieauParameters): Int
}

class AnormSieauParametersDao @Inject()(database: Database) extends SieauParametersDao {
  override def getValue(name: String): Option[String] = database.withConnection { implicit c =>
    SQL"SELECT value FROM sieau_parameters WHERE parameter = $name".as(scalar[Option[String]].singleOpt).flatten
  }

  override def getAll(filter: Option[String]): Seq[SieauParameters] = database.withConnection { implicit c =>
    val prefix = filter.getOrElse("")
    SQL"SELECT * FROM sieau_parameters WHERE starts_with(parameter, $prefix) ORDER BY parameter".as(SieauParameters.parser.*)
  }

  override def update(parameter: SieauParameters): Int = database.withConnection { implicit c =>
    SQL"""INSERT INTO sieau_parameters (parameter, module, value) VALUES (${parameter.parameter}, ${parameter.module}, ${parameter.value})
          ON CONFLICT (parameter) DO UPDATE SET module = EXCLUDED.module, value = EXCLUDED.value""".executeUpdate()
  }
}
