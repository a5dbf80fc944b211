// Stand-in for the maker's fr.aquasys.daeau.iaeau.iaeauLearning types: the learnings done by the prediction service (table iaeau_learnings).
package fr.aquasys.daeau.iaeau.iaeauLearning

import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

/** stationType is the code given by StationTypeUtil.StationTypeCode; status 1 is a learning in use. */
case class IAEauLearning(idStation: Int, stationType: Option[Int], modelType: Option[String], apprentissageId: String, learningDate: DateTime,
                         endDate: Option[DateTime], login: Option[String], status: Int, comment: Option[String], idModel: Int)

@ImplementedBy(classOf[AnormIAEauLearningDao])
trait IAEauLearningDao {
  def getLearning(stationType: Int, idStation: Int, idModel: Int): Option[IAEauLearning]
  def createLearning(learning: IAEauLearning): Int
}

class AnormIAEauLearningDao @Inject()(database: Database) extends IAEauLearningDao {

  /** The newest learning in use of the model. */
  override def getLearning(stationType: Int, idStation: Int, idModel: Int): Option[IAEauLearning] = database.withConnection { implicit c =>
    SQL"""SELECT * FROM iaeau_learnings WHERE stationtype = $stationType AND idstation = $idStation AND idmodel = $idModel AND status = 1
          ORDER BY learningdate DESC, id DESC LIMIT 1""".as(Macro.namedParser[IAEauLearning].singleOpt)
  }

  override def createLearning(l: IAEauLearning): Int = database.withConnection { implicit c =>
    SQL"""INSERT INTO iaeau_learnings (idstation, stationtype, modeltype, apprentissageid, learningdate, enddate, login, status, comment, idmodel)
          VALUES (${l.idStation}, ${l.stationType}, ${l.modelType}, ${l.apprentissageId}, ${l.learningDate.toDate}, ${l.endDate.map(_.toDate)}, ${l.login}, ${l.status},
            ${l.comment}, ${l.idModel})""".executeUpdate()
  }
}
