/*
 * Turns a database row describing a pollution source into a record whose sixteen fields are all
 * optional. An Anorm row parser reads the named columns, and a play-json Format converts the
 * record to and from JSON.
 */
package Alerting.model.output

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.~
import play.api.libs.json.Format

/**
 * Every field is an Option, so a null column becomes None instead of making the parse fail.
 */
case class PollutionSourceActivityFullData(
    parameterCode: Option[String],
    parameterName: Option[String],
    installationName: Option[String],
    identifier: Option[String],
    city: Option[String],
    cityName: Option[String],
    priority: Option[Int],
    activityCode: Option[String],
    activityName: Option[String],
    activityCategory: Option[Long],
    x: Option[Double],
    y: Option[Double],
    projection: Option[Double],
    icpe: Option[Boolean],
    dischargeAgreement: Option[Boolean],
    inActivity: Option[Boolean]
)

object PollutionSourceActivityFullData {
  val parser = {
    // Columns are matched by name, and the order of the get calls must match the order in the
    // pattern below. Swapping two columns of the same type would silently put values in the wrong
    // fields. For example, "nom" feeds installationName and "note" feeds priority.
    get[Option[String]]("codeparametre") ~
      get[Option[String]]("nomparametre") ~
      get[Option[String]]("nom") ~
      get[Option[String]]("identifiantinstallation") ~
      get[Option[String]]("codecommune") ~
      get[Option[String]]("nomcommune") ~
      get[Option[Int]]("note") ~
      get[Option[String]]("codeactivite") ~
      get[Option[String]]("libelleactivite") ~
      get[Option[Long]]("categorieactivite") ~
      get[Option[Double]]("x") ~
      get[Option[Double]]("y") ~
      get[Option[Double]]("typeprojection") ~
      get[Option[Boolean]]("icpe") ~
      get[Option[Boolean]]("conventiondeversement") ~
      get[Option[Boolean]]("actif") map { case parameterCode ~ parameterName ~ installationName ~ identifier ~ city ~ cityName ~ priority ~ activityCode ~ activityName ~ activityCategory ~ x ~ y ~ projection ~ icpe ~ dischargeAgreement ~ inActivity =>
      PollutionSourceActivityFullData(
        parameterCode,
        parameterName,
        installationName,
        identifier,
        city,
        cityName,
        priority,
        activityCode,
        activityName,
        activityCategory,
        x,
        y,
        projection,
        icpe,
        dischargeAgreement,
        inActivity
      )
    }
  }

  /**
   * The JSON Format is derived from the case class fields.
   */
  implicit val format: Format[PollutionSourceActivityFullData] = Jsonx.formatCaseClass[PollutionSourceActivityFullData]
}
