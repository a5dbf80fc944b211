/*
 * Connects the risk service to the message bus through RPC2 and Topic. initRPC2 pairs each
 * controller handler with a routing key and an optional reader class. initTopic supplies the topic
 * name and a handler that only logs. Every handler shares the signature (message, headers, module,
 * user) => String, so the controllers build their replies, either a JSON result or a bad-request
 * string, without touching the bus. The controllers arrive as implicit constructor parameters, and
 * the class is a singleton, so an injector holds one instance.
 */
package controllers

import javax.inject.{Inject, Singleton}

import Alerting.controllers.calcul.ModelCalculController
import Alerting.controllers.calcul.rseau.RSEauController
import Alerting.controllers.calcul.rseau.domain.optirrig.inputs.SGDose
import Alerting.controllers.genericMeasures.GenericMeasuresController
import Alerting.controllers.{AlertController, PollutionController}
import Alerting.domain.TestMailInput
import fr.aquasys.rabbitmq.api.constant.RiskRouting
import fr.aquasys.rabbitmq.api.{AquaparcOptions, RPC2, Topic}
import fr.aquasys.rabbitmq.util.LogUtil
import model.{Arrest, Vigilance}
import play.api.Configuration
import play.api.libs.json.JsValue
import util.CommonReadUtil

/**
  * This class is used to initialize the RPC2 and the topic
  */
@Singleton
class MainController @Inject()(implicit logUtil: LogUtil,
                               arrestController: ArrestController,
                               vigilanceController: VigilanceController,
                               pollutionController: PollutionController,
                               alertController: AlertController,
                               GenericMeasuresController: GenericMeasuresController,
                               ModelCalculController: ModelCalculController,
                               RSEauController : RSEauController,
                               configuration: Configuration) extends RPC2 with Topic {

  /**
   * Returns the configuration, the RPC queue and exchange names, and the handler table. In each
   * entry, the `_` eta-expands a controller method into the four-argument function. The third
   * element is the class of the Reads or Format that the handler parses with, or None for the two
   * history handlers. The fourth element, AquaparcOptions, is None for every entry. The pollution
   * activity read uses the controller's own codesReads, while the parameter and params reads use
   * CommonReadUtil.codeReads.
   */
  override def initRPC2(): (Configuration, String, String, Seq[((JsValue, Map[String, Any], String, String) => String, String, Option[Class[_]], Option[AquaparcOptions])]) = {
    (configuration, RiskRouting.RISK_RPC, RiskRouting.RISK_EXCHANGE,
      Seq(((arrestController.getArrests _), RiskRouting.RISK_ARREST_READ, Some(Arrest.userAndDepartmentCodesRead.getClass), None),
        ((vigilanceController.getVigilances _), RiskRouting.RISK_VIGILANCE_READ, Some(Vigilance.input.getClass), None),
        ((pollutionController.getPollutionActivitiesFromParameter _), RiskRouting.RISK_POLLUTION_ACTIVITY_READ, Some(pollutionController.codesReads.getClass), None),
        ((pollutionController.getPollutionParametersFromActivity _), RiskRouting.RISK_POLLUTION_PARAMETER_READ, Some(CommonReadUtil.codeReads.getClass), None),
        ((pollutionController.getPollutionFromParams _), RiskRouting.RISK_POLLUTION_PARAMS_READ, Some(CommonReadUtil.codeReads.getClass), None),
        ((alertController.testMail _), RiskRouting.ALERT_TEST_MAIL, Some(TestMailInput.format.getClass), None),
        ((ModelCalculController.executeModelSync _), RiskRouting.RISK_IAEAU_MODEL_EXECUTE_SYNC, Some(ModelCalculController.modelReads.getClass), None),
        ((ModelCalculController.executeModelHot _), RiskRouting.RISK_IAEAU_MODEL_EXECUTE_HOT, Some(ModelCalculController.modelReads.getClass), None),
        ((RSEauController.getRSEauDashboard _), RiskRouting.RISK_RSEAU_DASHBOARD_READ, Some(CommonReadUtil.userReads.getClass), None),
        ((RSEauController.addRSEauSGDose _), RiskRouting.RISK_RSEAU_SG_DOSE_ADD, Some(SGDose.format.getClass), None),
        ((RSEauController.getRseauHistory _), RiskRouting.RISK_RSEAU_GET_HISTORY, None, None),
        ((RSEauController.purgeHistory _), RiskRouting.RISK_RSEAU_PURGE_HISTORY, None, None),
        ((GenericMeasuresController.getGenericMeasures _), RiskRouting.GENERIC_MEASURES_READ, Some(GenericMeasuresController.getRead.getClass), None),
        ((GenericMeasuresController.setGenericMeasures _), RiskRouting.GENERIC_MEASURES_UPDATE, Some(GenericMeasuresController.setRead.getClass), None))
    )
  }

  /**
   * Returns the topic name and its message handler. The handler ignores the message body and
   * matches the routing key against a single String pattern, which catches every non-null key.
   */
  override def initTopic(): (String, (String, JsValue) => Unit) = {
    (RiskRouting.RISK_TOPIC, (routingKey : String, _: JsValue) => routingKey match {
      // Every topic message ends up here, because no routing key on this topic has its own
      // handler.
      case s: String => logUtil.error("Bad routing key : " + s)
    })
  }

}
