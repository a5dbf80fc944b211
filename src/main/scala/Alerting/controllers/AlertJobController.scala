package Alerting.controllers

import javax.inject.{Inject, Singleton}

import Alerting.controllers.calcul.ModelCalculController
import Alerting.controllers.calcul.mapSituation.MapSituationJobController
import fr.aquasys.rabbitmq.api.constant.RiskRouting
import fr.aquasys.rabbitmq.api.{AquaparcOptions, RPC2}
import fr.aquasys.rabbitmq.domain.JobInput
import fr.aquasys.rabbitmq.util.ErrorUtil
import play.api.Configuration
import play.api.libs.json.{JsError, JsSuccess, JsValue, Json}

/**
  * Receives job messages (a JobInput as JSON) on the job queue, one routing key per job, runs the
  * job and replies with a small JSON status, e.g. {"status":"OK","jobExecutionId":12}.
  */
@Singleton
class AlertJobController @Inject()(implicit ModelCalculController: ModelCalculController,
                                   MapSituationJobController: MapSituationJobController,
                                   configuration: Configuration) extends RPC2 {

  override def initRPC2(): (Configuration, String, String, Seq[((JsValue, Map[String, Any], String, String) => String, String, Option[Class[_]], Option[AquaparcOptions])]) = {
    (configuration, RiskRouting.RISK_JOB_QUEUE, RiskRouting.RISK_JOB_EXCHANGE,
      Seq((job(j => { ModelCalculController.calculateModelsManually(j); status(j) }) _, RiskRouting.RISK_JOB_MODELS_MANUAL, Some(JobInput.format.getClass), None),
        (job(j => { ModelCalculController.calculateModelsScheduled(j); status(j) }) _, RiskRouting.RISK_JOB_MODELS_SCHEDULED, Some(JobInput.format.getClass), None),
        (job(j => { MapSituationJobController.launchManuallyMapSituations(j); status(j) }) _, RiskRouting.RISK_JOB_MAP_SITUATIONS_MANUAL, Some(JobInput.format.getClass), None),
        (job(j => { MapSituationJobController.launchScheduledMapSituations(j); status(j) }) _, RiskRouting.RISK_JOB_MAP_SITUATIONS_SCHEDULED, Some(JobInput.format.getClass), None),
        (job(alertJob) _, RiskRouting.RISK_JOB_ALERT, Some(JobInput.format.getClass), None))
    )
  }

  /** Reads the JobInput of the message and runs the job; an unreadable message is answered with a 400 error. */
  def job(run: JobInput => String)(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate[JobInput] match {
      case JsSuccess(input, _) => run(input)
      case e: JsError => ErrorUtil.jsonError("Bad job message: " + JsError.toJson(e).toString, 400)
    }

  def status(input: JobInput): String =
    Json.obj("status" -> "OK", "jobExecutionId" -> input.jobExecutionId).toString

  // PLACEHOLDER: the alert job (the alert loop) is a later issue; until then it is answered with an error.
  def alertJob(job: JobInput): String = ErrorUtil.jsonError("not yet", 501)
}
