/*
 * Answers test-mail requests. The message is validated into a TestMailInput, and its testType
 * picks which AlertUtils test mail is built for the listed addresses. send runs that mail inside a
 * Try: a failure becomes a logged 500 error, and success reports how many addresses were given.
 * Bad input or an unknown type gives a 400 error and sends nothing.
 */
package Alerting.controllers

import Alerting.constants.AlertTypeContants
import Alerting.domain.TestMailInput
import Alerting.utils.AlertUtils
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import javax.inject.{Inject, Singleton}
import play.api.libs.json.{JsValue, Json}

import scala.util.{Failure, Success, Try}

@Singleton
class AlertController @Inject()(implicit alertUtils: AlertUtils, logUtil: LogUtil) {

  /**
   * Sends the test mail of the given type ({"testType": "testThresholdOverflow" | "testDataMissing", "emails": [...]})
   * and answers {"sent": <number of recipients>}.
   */
  def testMail(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[TestMailInput].fold(
      error => ErrorUtil.jsonError("Error validate test mail input " + error.toString, 400),
      input => input.testType match {
        case AlertTypeContants.TEST_THRESHOLD_OVERFLOW => send(alertUtils.testMailThresholdOverflow(input.emails), input)
        case AlertTypeContants.TEST_DATA_MISSING => send(alertUtils.testMailNoMeasure(input.emails), input)
        case other => ErrorUtil.jsonError("Unknown test type " + other, 400)
      }
    )
  }

  /**
   * sendMail is a by-name parameter, so the mail is built and sent only here, inside the Try. For
   * example, three emails sent without an exception give {"sent":3}, since the count is the length
   * of the input list.
   */
  private def send(sendMail: => Unit, input: TestMailInput): String = Try(sendMail) match {
    case Failure(e) =>
      logUtil.printError(e)
      ErrorUtil.jsonError("can't send test mail : " + e.getMessage, 500)
    case Success(_) => Json.obj("sent" -> input.emails.length).toString()
  }
}
