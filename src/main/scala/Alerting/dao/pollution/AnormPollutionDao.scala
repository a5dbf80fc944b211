package Alerting.dao.pollution

import Alerting.domain.PollutionSourceActivityParams
import Alerting.model.output.{PollutionSourceActivity, PollutionSourceActivityFullData, PollutionSourceParameter}
import anorm._
import javax.inject.Inject
import play.api.db.Database

/**
  * Anorm implementation of PollutionDao
  * @param database database access
  */
class AnormPollutionDao @Inject()(implicit database: Database) extends PollutionDao {

  /**
    * The activities that emit one of the parameters, with their rate, highest rate first.
    */
  override def getActivitiesFromParameters(parameterCodes: Seq[String]): Seq[PollutionSourceActivity] = database.withConnection { implicit c =>
    // "in ()" is invalid SQL, so no code gives no activity.
    if (parameterCodes.isEmpty)
      Seq()
    else
      SQL"SELECT codeactivite, note, codeparametre FROM pollution_activity_parameters WHERE codeparametre IN ($parameterCodes) ORDER BY note DESC NULLS LAST, codeactivite"
        .as(PollutionSourceActivity.parser.*)
  }

  /**
    * The parameters an activity emits, with their rate, highest rate first.
    */
  override def getParametersFromActivity(activityCode: String): Seq[PollutionSourceParameter] = database.withConnection { implicit c =>
    SQL"SELECT codeparametre, note FROM pollution_activity_parameters WHERE codeactivite = $activityCode ORDER BY note DESC NULLS LAST, codeparametre"
      .as(PollutionSourceParameter.parser.*)
  }

  /**
    * One row per installation, activity and emitted parameter, highest rate first. Each set filter keeps: the
    * installations of that treatment plant (STEPId), those parameters, the active / ICPE / discharge agreement
    * installations as asked, and the activities whose period meets [startDate, endDate].
    */
  override def getPollutionSources(params: PollutionSourceActivityParams): Seq[PollutionSourceActivityFullData] = database.withConnection { implicit c =>
    val parameters = params.parameters.filter(_.nonEmpty)
    val allParameters: Boolean = parameters.isEmpty
    val parameterCodes: Seq[String] = parameters.getOrElse(Seq(""))
    val startDate = params.startDate.map(_.toDate)
    val endDate = params.endDate.map(_.toDate)
    SQL"""SELECT ap.codeparametre, p.nomparametre, i.nom, i.identifiantinstallation, i.codecommune, i.nomcommune, ap.note,
                 a.codeactivite, a.libelleactivite, a.categorieactivite, i.x, i.y, i.typeprojection, i.icpe,
                 i.conventiondeversement, i.actif
          FROM pollution_installations i
          JOIN pollution_installation_activities ia ON ia.identifiantinstallation = i.identifiantinstallation
          JOIN pollution_activities a ON a.codeactivite = ia.codeactivite
          JOIN pollution_activity_parameters ap ON ap.codeactivite = a.codeactivite
          LEFT JOIN pollution_parameters p ON p.codeparametre = ap.codeparametre
          WHERE (CAST(${params.STEPId} AS BIGINT) IS NULL OR i.idstep = ${params.STEPId})
          AND ($allParameters OR ap.codeparametre IN ($parameterCodes))
          AND (CAST(${params.inActivity} AS BOOLEAN) IS NULL OR i.actif = ${params.inActivity})
          AND (CAST(${params.icpe} AS BOOLEAN) IS NULL OR i.icpe = ${params.icpe})
          AND (CAST(${params.dischargeAgreement} AS BOOLEAN) IS NULL OR i.conventiondeversement = ${params.dischargeAgreement})
          AND (CAST($startDate AS TIMESTAMP) IS NULL OR ia.datefin IS NULL OR ia.datefin >= $startDate)
          AND (CAST($endDate AS TIMESTAMP) IS NULL OR ia.datedebut IS NULL OR ia.datedebut <= $endDate)
          ORDER BY ap.note DESC NULLS LAST, i.identifiantinstallation, a.codeactivite, ap.codeparametre"""
      .as(PollutionSourceActivityFullData.parser.*)
  }
}
