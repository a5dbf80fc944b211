// Stand-in for the maker's fr.aquasys.utils.communication.MailUtils: mail sending, written to the outbox folder.
package fr.aquasys.utils.communication

import javax.inject.{Inject, Singleton}
import play.api.Logger

@Singleton
class MailUtils @Inject()() {
  /** Writes one file "mail-….txt" holding the recipients, the subject and the (HTML) body. */
  def sendMail(emails: Seq[String], subject: String, message: String): Unit = {
    val file = Outbox.write("mail", s"To: ${emails.mkString(", ")}\nSubject: $subject\n\n$message\n")
    Logger("application.mail").info(s"Mail '$subject' to ${emails.mkString(", ")} written to $file")
  }
}
