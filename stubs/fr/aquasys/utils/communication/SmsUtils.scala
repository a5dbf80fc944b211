// Stand-in for the maker's fr.aquasys.utils.communication.SmsUtils: SMS sending, written to the outbox folder.
package fr.aquasys.utils.communication

import javax.inject.{Inject, Singleton}
import play.api.Logger

@Singleton
class SmsUtils @Inject()() {
  /** Writes one file "sms-….txt" holding the numbers and the text; sender and module are written when given. */
  def sendSms(numbers: Seq[String], message: String, sender: Option[String], module: Option[String], jobExecutionId: Option[Long]): Unit = {
    val file = Outbox.write("sms", s"To: ${numbers.mkString(", ")}\n" +
      sender.map("From: " + _ + "\n").getOrElse("") + module.map("Module: " + _ + "\n").getOrElse("") +
      jobExecutionId.map("Job execution: " + _ + "\n").getOrElse("") + s"\n$message\n")
    Logger("application.sms").info(s"SMS to ${numbers.mkString(", ")} written to $file")
  }
}
