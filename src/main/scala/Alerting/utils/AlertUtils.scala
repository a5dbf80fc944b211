/*
 * Sends threshold-overrun, status-change, back-to-normal and missing-data notifications by email
 * and SMS, and keeps matching event rows open or closed in the event table of each station type.
 * The job-facing send methods loop over the configured alert types and build each message. Email
 * bodies come from HTML templates read from the upload directory or from bundled resources. The
 * message goes to the mail or SMS utility, and the outcome is logged against the job execution.
 * Events are then reconciled: one open event per threshold or missing-data delay is created when
 * absent and closed when the condition ends, matched by station, subject text and the "job_<id>"
 * login, so create and close calls must pass the same job id.
 */
package Alerting.utils

import java.io.File

import Alerting.constants.AlertTypeContants
import Alerting.dao.rpc.MailDao
import Alerting.model._
import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.piezometry.domain.MeasureThresholdState
import fr.aquasys.daeau.station.model.{MeasureDate, StationLight}
import fr.aquasys.daeau.station.threshold.StationThreshold
import fr.aquasys.rabbitmq.util.{JobLogUtil, LogUtil}
import fr.aquasys.utils.{StationTypeUtil, ThresholdUtil}
import fr.aquasys.utils.communication.{MailUtils, SmsUtils}
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime
import play.api.db.Database

import scala.io.Source
import scala.util.Using

/**
 * Holds no mutable state: every method reads the environment, the database or the injected
 * services on each call, so the one shared instance can serve any caller.
 */
@Singleton
class AlertUtils @Inject()(implicit logUtil: LogUtil, mailDao: MailDao, smsUtils: SmsUtils, mailUtils: MailUtils,
                           sieauParametersDao: SieauParametersDao, database: Database) {
  /**
   * Only the key used to look up the template directory; its value is joined to a relative path by
   * plain concatenation, so it must end with a path separator, e.g. "/data/" gives
   * "/data/MODELES/MAIL/ALERTMAIL.HTML".
   */
  val directoryEnv = "UPLOAD_DIRECTORY"

  /**
   * Builds the overrun email from ALERTMAIL.HTML in the upload directory, or from the bundled
   * alertMail.html, and lets MailDao fill in station, measure and threshold. Throws before reading
   * any file if UPLOAD_DIRECTORY is unset, and throws on station.code.get when the station has no
   * code.
   */
  def sendMailAlert(station: StationLight, measure : Measure, threshold: StationThreshold, emails : Seq[String]) {
    val mailTemplateFile: String = sys.env.getOrElse(directoryEnv, throw new Exception("UPLOAD_DIRECTORY is not in .env")) + "MODELES/MAIL/ALERTMAIL.HTML"
    val file: String =  if (new File(mailTemplateFile).exists) mailTemplateFile
    else getClass.getResource("/alertMail.html").toURI.toString.replace("file:","")
    val buffer = Source.fromFile(file)
    // Lines are joined without separators; the template must not rely on line breaks. The file is
    // closed once read, here and below.
    val mailTemplate = Using.resource(buffer)(_.getLines.mkString(""))
    // Example: station code "X1", type "Hydro" and a threshold named "Alerte" give "[X1]
    // Dépassement seuil Hydro: Alerte"; an unnamed threshold shows "<Seuil sans nom>".
    val subject : String = new String(("[" + station.code.get + "] Dépassement seuil " + station.stationType +": " +
      threshold.name.getOrElse("<Seuil sans nom>")).getBytes("UTF-8"), "UTF-8")
    val message : String = mailDao.getMailContent(mailTemplate, station, measure, threshold)
    mailUtils.sendMail(emails, subject, message)
  }

  /**
   * Unlike the other emails, this template is filled here by plain placeholder replacement rather
   * than through MailDao; any placeholder not replaced below stays in the message as written.
   */
  def sendMailChangeAlert(station: StationLight, measure : Measure, oldThreshold: StationThreshold,
                          newThreshold: StationThreshold, emails : Seq[String]) {
    val mailTemplateFile: String = sys.env.getOrElse(directoryEnv, throw new Exception("UPLOAD_DIRECTORY is not in .env")) + "MODELES/MAIL/changeAlertMail.HTML"
    val file: String =  if (new File(mailTemplateFile).exists) mailTemplateFile
                        else getClass.getResource("/changeAlertMail.html").toURI.toString.replace("file:","")
    val buffer = Source.fromFile(file)
    val mailTemplate = Using.resource(buffer)(_.getLines.mkString(""))
    val subject : String = new String(("[" + station.code.get + "] Changement de statut d'Alerte " + station.stationType + ": " +
      newThreshold.name.getOrElse("<Seuil sans nom>")).getBytes("UTF-8"), "UTF-8")
    // Each replace substitutes every occurrence. The threshold value falls back to 0 when the new
    // threshold has none, the measure date is formatted as dd/MM/yyyy HH:mm:ss, and applicationUrl
    // is empty when APPLICATION_URL is unset.
    val message : String = mailTemplate
      .replace("{code}", station.code.get)
      .replace("{name}", station.name.getOrElse(""))
      .replace("{oldThresholdTitle}", oldThreshold.name.getOrElse("<Seuil sans nom>"))
      .replace("{newThresholdTitle}", newThreshold.name.getOrElse("<Seuil sans nom>"))
      .replace("{thresholdValue}", newThreshold.value.getOrElse(0).toString)
      .replace("{lastMeasure}", measure.value.toString)
      .replace("{dateLastMeasure}", measure.date.toString("dd/MM/yyyy HH:mm:ss"))
      .replace("{stationType}", station.stationType)
      .replace("{applicationUrl}", sys.env.getOrElse("APPLICATION_URL", ""))
    mailUtils.sendMail(emails, subject, message)
  }

  /**
   * Missing-data email: the body comes from MailDao using the last known measure, which may be
   * None, and the subject states the configured delay in hours.
   */
  def sendMailNoMeasure(station: StationLight, lastMeasure : Option[MeasureDate], emails : Seq[String], timeLimitMissingData: Int, dataTypeName: String) {
    val mailTemplateFile: String = sys.env.getOrElse(directoryEnv, throw new Exception("UPLOAD_DIRECTORY is not in .env")) + "MODELES/MAIL/dataMissingMailUrl.html"
    // Declared lazy so the bundled resource is opened only when the upload-directory template is
    // absent.
    lazy val buffer = getMailTemplate("/dataMissingMail.html")
    // A custom template gets an empty applicationUrl, while the bundled one gets APPLICATION_URL,
    // or empty if unset. Only the template used is opened, and it is closed once read.
    val (mailTemplate, applicationUrl) : (String, String) =
      if (new File(mailTemplateFile).exists) (Using.resource(Source.fromFile(mailTemplateFile))(_.getLines.mkString("")), "")
      else (Using.resource(buffer)(_.getLines.mkString("")), sys.env.getOrElse("APPLICATION_URL", ""))
    val message : String = mailDao.getMailNoMeasureContent(mailTemplate, station, lastMeasure, applicationUrl, dataTypeName)
    // The plural is added only above one hour: a limit of 1 gives "au moins 1 heure", a limit of
    // 24 gives "au moins 24 heures". station.name.get throws when the station has no name.
    val subject : String = new String(("[" + station.code.get + "] " + station.name.get + " - Aucune mesure depuis au moins " + timeLimitMissingData + " heure" + {if(timeLimitMissingData > 1) "s" else ""}).getBytes("UTF-8"), "UTF-8")
    mailUtils.sendMail(emails, subject, message);
  }

  /**
   * Always uses the bundled endAlertMail.html, never an upload-directory template, and is filled
   * by the same MailDao method as the overrun email.
   */
  def sendMailEndAlert(station: StationLight, measure : Measure, threshold: StationThreshold, emails : Seq[String]) {
    val buffer = getMailTemplate("/endAlertMail.html")
    val mailTemplate = Using.resource(buffer)(_.getLines.mkString(""))
    val message : String = mailDao.getMailContent(mailTemplate, station, measure, threshold);
    val subject =  "[" + station.code.get + "] Retour à la normale"
    mailUtils.sendMail(emails, subject, message)
  }

  /**
   * Sends the overrun template as it stands, with no placeholder substitution, so recipients get
   * the raw markup with its placeholders; it only checks that mail delivery reaches the given
   * addresses.
   */
  def testMailThresholdOverflow(emails : Seq[String]) {
    val mailTemplateFile: String = sys.env.getOrElse(directoryEnv, throw new Exception("UPLOAD_DIRECTORY is not in .env")) + "MODELES/MAIL/ALERTMAIL.HTML"
    val buffer = if (new File(mailTemplateFile).exists) Source.fromFile(mailTemplateFile) else Source.fromFile(getClass.getResource("/alertMail.html").toURI)
    val message : String = Using.resource(buffer)(_.getLines.mkString(""))
    val subject : String = new String("Test d'alerte : Dépassement seuil".getBytes("UTF-8"), "UTF-8")
    mailUtils.sendMail(emails, subject, message)
  }

  /**
   * Renders the missing-data template for a fixed test station with no last measure and an empty
   * data type name, using the same template and URL choice as sendMailNoMeasure.
   */
  def testMailNoMeasure(emails : Seq[String]) {
    val mailTemplateFile: String = sys.env.getOrElse(directoryEnv, throw new Exception("UPLOAD_DIRECTORY is not in .env")) + "MODELES/MAIL/dataMissingMailUrl.html"
    lazy val buffer = getMailTemplate("/dataMissingMail.html")
    val (mailTemplate, applicationUrl) : (String, String) =
      if (new File(mailTemplateFile).exists) (Using.resource(Source.fromFile(mailTemplateFile))(_.getLines.mkString("")), "")
      else (Using.resource(buffer)(_.getLines.mkString("")), sys.env.getOrElse("APPLICATION_URL", ""))
    val message : String = mailDao.getMailNoMeasureContent(mailTemplate, StationLight(0, "Hydro", Some("Test"), Some("nom test")), None, applicationUrl, "")
    val subject : String = new String("Test d'alerte : Absence de données".getBytes("UTF-8"), "UTF-8")
    mailUtils.sendMail(emails, subject, message);
  }

  /**
   * Returns an open Source on a classpath resource that the caller must close, as every caller
   * here does through Using.resource. A missing resource makes getResource return null, so toURI
   * throws a NullPointerException.
   */
  private def getMailTemplate(uri: String) = {
    Source.fromFile(getClass.getResource(uri).toURI)
  }

  /**
   * Writes at most one warning to the job log when an alert type is configured but has no
   * recipients. Missing phone numbers count only when the smsSettings parameter exists, so with
   * SMS disabled an empty phone list is not reported. Example: email and SMS configured, no
   * emails, no numbers and SMS settings present give the combined warning.
   */
  def logAlertWarningsPhoneNumbersEmails(alertTypes: Seq[String], phoneNumbers: Seq[String],
                                         emails: Seq[String], jobExecution: Long, stationId: String): Unit = {
    val hasEmailAlert: Boolean = alertTypes.contains(AlertTypeContants.ALERT_EMAIL)
    val hasSmsAlert: Boolean = alertTypes.contains(AlertTypeContants.ALERT_SMS)
    val isSmsActive: Boolean = sieauParametersDao.getValue("smsSettings").isDefined

    val shouldLogSms = isSmsActive && hasSmsAlert && phoneNumbers.isEmpty
    val shouldLogEmail = hasEmailAlert && emails.isEmpty

    if (shouldLogSms && shouldLogEmail) {
      JobLogUtil.log(jobExecution, JobLogUtil.WARNING, "Empty email alert and empty phone number alert ", stationId)
    } else if (shouldLogSms) {
      JobLogUtil.log(jobExecution, JobLogUtil.WARNING, "Empty phone number alert - please enter at least one phone number", stationId)
    } else if (shouldLogEmail) {
      JobLogUtil.log(jobExecution, JobLogUtil.WARNING, "Empty email alert - please enter at least one email address", stationId)
    }
  }

  /**
   * Only the string "1" in isOverrunThreshold means the alert fires above the threshold; None or
   * any other value is reported as below.
   */
  def getOverrunThresholdMessage(threshold : StationThreshold): String = {
    if (threshold.isOverrunThreshold.contains("1")) { "Above threshold" }
    else { "Below threshold" }
  }

  /**
   * Expects the measures newest first, as getLast2Measures returns them, and compares head with
   * last. Both beyond the threshold give ALERT, both within give NO_ALERT, and fewer than two
   * measures give NOTHING. Example: previous 4.2 beyond the threshold and latest 3.9 within it
   * give NOTHING, because the two states differ.
   */
  def checkMeasure(threshold: StationThreshold, last2Measures: Seq[Measure]): String = {
    if (last2Measures.length <= 1) {
      AlertTypeContants.NOTHING
    } else {
      val state1: MeasureThresholdState = ThresholdUtil.getMeasureThresholdState(last2Measures.head.value, last2Measures.head.date, Seq(threshold))
      val state2: MeasureThresholdState = ThresholdUtil.getMeasureThresholdState(last2Measures.last.value, last2Measures.last.date, Seq(threshold))
      if (state1.overrunThresholds.nonEmpty && state2.overrunThresholds.nonEmpty)
        AlertTypeContants.ALERT
      else if (state1.overrunThresholds.isEmpty && state2.overrunThresholds.isEmpty)
        AlertTypeContants.NO_ALERT
      else
        AlertTypeContants.NOTHING
    }
  }

  /**
   * Takes (threshold, isActive) pairs and returns None when none is active. Active thresholds
   * marked "1" take priority and the highest value wins; otherwise the lowest active one is
   * returned. Example: active A "1" at 10, active B "1" at 15 and active C not "1" at 5 give B;
   * with only C and another non-"1" threshold at 8 active, C. Values come from
   * ThresholdUtil.getThresholdValue at the current time, so thresholds whose value depends on the
   * date can rank differently between calls.
   */
  def getMaxThresholdAlert(thresholds: Seq[(StationThreshold, Boolean)]): Option[StationThreshold] = {
    if (!thresholds.exists(_._2)) None
    else {
      // On regarde en priorité les dépassement de seuils
      val depassement = thresholds.filter(t => t._1.isOverrunThreshold.contains("1") && t._2)
      // S'il n'y en a pas, on prend le plus bas des seuils "non-dépassés"
      Some(
        if(depassement.nonEmpty) {
          depassement.maxBy(t => ThresholdUtil.getThresholdValue(t._1, new DateTime()))._1
        } else {
          thresholds.filter(_._2).minBy(t => ThresholdUtil.getThresholdValue(t._1, new DateTime()))._1
        }
      )
    }
  }

  /**
    * Send alert (email and/or sms)
    * @param station
    * @param jobExecutionId
    * @param threshold
    * @param emails
    * @param phoneNumbers
    * @param alertTypes
    * @param measure
    * @param allNewAlerts
    */
  def sendAlertFromJob(station: StationLight, jobExecutionId: Long, jobId: Long, threshold: StationThreshold,
                       emails: Seq[String], phoneNumbers: Seq[String],
                       alertTypes: Seq[String], measure: Measure, allNewAlerts: Seq[(StationThreshold, Boolean)]): Unit = {
    // Each configured alert type is handled in list order; any type other than email or SMS raises
    // a MatchError, which stops the loop before the events are updated.
    alertTypes.foreach {
      case AlertTypeContants.ALERT_EMAIL =>
        if(emails.nonEmpty) {
          sendMailAlert(station, measure, threshold, emails)
          JobLogUtil.log(jobExecutionId, JobState.INFO, "Email sent to : " + emails, station.code.get)
        } else {
          JobLogUtil.log(jobExecutionId, JobState.INFO, "No emails to send", station.code.get)
        }
      case AlertTypeContants.ALERT_SMS =>
        if(phoneNumbers.nonEmpty) {
          // The SMS repeats the email subject and adds the measure date and value;
          // station.name.get throws when the station has no name.
          val smsMessage = "AcycliQ by Aquasys : " + "[" + station.code.get + "] " + station.name.get + " - Dépassement seuil " + station.stationType + ": " + threshold.name.getOrElse("<Seuil sans nom>") +  " - Le " + measure.date.toString("dd/MM/yyyy HH:mm:ss") + " : " + measure.value
          smsUtils.sendSms(phoneNumbers, smsMessage, None, None, Some(jobExecutionId))
          JobLogUtil.log(jobExecutionId, JobLogUtil.INFO, "SMS successfully sent to : " + phoneNumbers.mkString(", "), station.code.get)
        } else {
          JobLogUtil.log(jobExecutionId, JobState.INFO, "No sms to send", station.code.get)
        }
    }

    // Reconciles events for every threshold passed in, not only the one notified, and does so
    // whether or not a message was sent.
    updateEventsWithAlerts(station, jobId, allNewAlerts)
  }

  /**
   * Same flow as sendAlertFromJob, except that the email names both the old and new thresholds
   * while the SMS names only the new one.
   */
  def sendChangeAlertFromJob(station: StationLight, jobExecutionId: Long, jobId: Long, oldThreshold: StationThreshold,
                             newThreshold: StationThreshold, emails: Seq[String], phoneNumbers: Seq[String],
                             alertTypes: Seq[String], measure: Measure, allNewAlerts: Seq[(StationThreshold, Boolean)]): Unit = {
    alertTypes.foreach {
      case AlertTypeContants.ALERT_EMAIL =>
        if(emails.nonEmpty) {
          sendMailChangeAlert(station, measure, oldThreshold, newThreshold, emails)
          JobLogUtil.log(jobExecutionId, JobState.INFO, "Email sent to : " + emails, station.code.get)
        } else {
          JobLogUtil.log(jobExecutionId, JobState.INFO, "No emails to send", station.code.get)
        }
      case AlertTypeContants.ALERT_SMS =>
        if(phoneNumbers.nonEmpty) {
          val smsMessage = "AcycliQ by Aquasys : " + "[" + station.code.get + "] " + station.name.get + " - Changement de statut d'alerte " + station.stationType + ": " + newThreshold.name.getOrElse("<Seuil sans nom>") +  " - Le " + measure.date.toString("dd/MM/yyyy HH:mm:ss") + " : " + measure.value
          smsUtils.sendSms(phoneNumbers, smsMessage, None, None, Some(jobExecutionId))
          JobLogUtil.log(jobExecutionId, JobLogUtil.INFO, "SMS successfully sent to : " + phoneNumbers.mkString(", "), station.code.get)
        } else {
          JobLogUtil.log(jobExecutionId, JobState.INFO, "No sms to send", station.code.get)
        }
    }

    updateEventsWithAlerts(station, jobId, allNewAlerts)
  }

  /**
    * Send and create event if needed
    * @param station
    * @param jobExecutionId
    * @param jobId
    * @param emails
    * @param phoneNumbers
    * @param alertTypes
    * @param timeLimitMissingData
    * @param dataTypeName
    */
  def sendAlertNoMeasureFromJob(station: StationLight, lastMeasure : Option[MeasureDate], jobExecutionId: Long, jobId: Long, emails: Seq[String],
                                phoneNumbers: Seq[String], alertTypes: Seq[String],
                                timeLimitMissingData: Int, dataTypeName: String): Unit = {
    // Any alert type other than email or SMS raises a MatchError here too, and the missing-data
    // event is then not created.
    alertTypes.foreach {
      case AlertTypeContants.ALERT_EMAIL =>
        if (emails.nonEmpty) {
          sendMailNoMeasure(station, lastMeasure, emails, timeLimitMissingData, dataTypeName)
          JobLogUtil.log(jobExecutionId, JobState.INFO, "Email sent to : " + emails, station.code.get)
        } else {
          JobLogUtil.log(jobExecutionId, JobState.INFO, "No emails to send", station.code.get)
        }
      case AlertTypeContants.ALERT_SMS =>
        if (phoneNumbers.nonEmpty) {
          val smsMessage = "acycliQ by Aquasys : " + "[" + station.code.get + "] " + station.name.get + " - Aucune mesure depuis au moins " + timeLimitMissingData + " heure" + {
            if (timeLimitMissingData > 1) "s" else ""
          }
          smsUtils.sendSms(phoneNumbers, smsMessage, None, None, Some(jobExecutionId))
          JobLogUtil.log(jobExecutionId, JobLogUtil.INFO, "SMS successfully sent to : " + phoneNumbers.mkString(", "), station.code.get)
        } else {
          JobLogUtil.log(jobExecutionId, JobState.INFO, "No sms to send", station.code.get)
        }
    }
    // The subject ties the event to the delay, e.g. a 24-hour limit opens "MISSING_MEASURE_24";
    // the event is created even when no recipient was configured.
    createEventIfNotExists(station, jobId, "MISSING_MEASURE_" + timeLimitMissingData)
  }

  /**
    * Close event for no measure in database
    * @param station
    * @param jobId
    * @param timeLimitMissingData
    */
  def closeEventNoMeasureIfExists(station: StationLight, jobId: Long, timeLimitMissingData: Int): Unit = {
    // Must receive the same delay used when sending, since only the subject
    // "MISSING_MEASURE_<hours>" identifies the event: closing with 12 leaves an open
    // "MISSING_MEASURE_24" event untouched.
    closeEventIfExists(station, jobId, "MISSING_MEASURE_" + timeLimitMissingData)
  }

  /**
    * Close alert and send end alert message
    * @param station
    * @param jobExecutionId
    * @param jobId
    * @param threshold
    * @param emails
    * @param alertTypes
    * @param phoneNumbers
    * @param measure
    * @param allNewAlerts
    */
  def sendEndAlertFromJob(station: StationLight, jobExecutionId: Long, jobId: Long, threshold: StationThreshold,
                          emails: Seq[String], alertTypes: Seq[String], phoneNumbers: Seq[String],
                          measure: Measure, allNewAlerts: Seq[(StationThreshold, Boolean)]): Unit = {
    // Handled like the overrun alerts, but the SMS carries only the return-to-normal notice, with
    // no measure value.
    alertTypes.foreach {
      case AlertTypeContants.ALERT_EMAIL =>
      if(emails.nonEmpty) {
        sendMailEndAlert(station, measure, threshold, emails)
        JobLogUtil.log(jobExecutionId, JobState.INFO, "Email sent to : " + emails, station.code.get)
      } else {
        JobLogUtil.log(jobExecutionId, JobState.INFO, "No emails to send", station.code.get)
      }
      case AlertTypeContants.ALERT_SMS =>
      if(phoneNumbers.nonEmpty) {
        val smsMessage = "acycliQ by Aquasys : " + "[" + station.code.get + "] " + station.name.get + " - Retour à la normale"
        smsUtils.sendSms(phoneNumbers, smsMessage, None, None, Some(jobExecutionId))
        JobLogUtil.log(jobExecutionId, JobLogUtil.INFO, "SMS successfully sent to : " + phoneNumbers.mkString(", "), station.code.get)
      } else {
        JobLogUtil.log(jobExecutionId, JobState.INFO, "No sms to send", station.code.get)
      }
    }

    // Thresholds now reported inactive in allNewAlerts have their open events closed here.
    updateEventsWithAlerts(station, jobId, allNewAlerts)
  }

  /**
    * Create or close events depending on allNewAlerts informations
    * @param station
    * @param jobId
    * @param allNewAlerts
    */
  def updateEventsWithAlerts(station: StationLight, jobId: Long, allNewAlerts: Seq[(StationThreshold, Boolean)]): Unit = {
    // A threshold's event subject is "THRESHOLD_" plus its id, e.g. id 12 gives "THRESHOLD_12"; a
    // threshold without an id throws on get. Active pairs open an event only if none is open and
    // inactive pairs close any open one, so repeating a call with the same input changes nothing
    // more.
    allNewAlerts.foreach{
      case (threshold, isAlert) => {
        if(isAlert) {
          createEventIfNotExists(station, jobId, "THRESHOLD_" + threshold.id.get.toInt)
        } else {
          closeEventIfExists(station, jobId, "THRESHOLD_" + threshold.id.get.toInt)
        }
      }
    }
  }

  /**
    * Create event if not exists
    * @param station
    * @param jobId
    * @param eventSubject
    * @return
    */
  def createEventIfNotExists(station: StationLight, jobId: Long, eventSubject: String): Int = {
    import anorm.SqlParser.{double, scalar}
    import anorm._
    database.withConnection {
      implicit c =>{
        // The station type selects the event table and its station-code column; any other type
        // raises a MatchError before any query runs.
        val (table, codecolumn) = StationTypeUtil.StationType(station.stationType) match {
          case StationTypeUtil.HYDROMETRY => ("evenements_hydro", "codestation")
          case StationTypeUtil.PIEZOMETRY => ("evenements", "codepiezometre")
          case StationTypeUtil.PLUVIOMETRY => ("evenements_pluvio", "codepluviometre")
        }
        // An event counts as existing only while it is open (datecloture null) and carries this
        // job's login, so a closed event or one opened by another job leads to a new row.
        val eventExists = SQL"select true from #$table where #$codecolumn=${station.id} and probleme=$eventSubject and datecloture is null and loginmaj=${"job_" + jobId}".as(scalar[Boolean].singleOpt).getOrElse(false)
        if(!eventExists) {
          // Event numbers run per station across all subjects: the next one is the current maximum
          // plus one, or 1 when the station has no event yet.
          val number: Double = SQL"select coalesce(max(numero),0) from #$table where #$codecolumn=${station.id}".as(double("coalesce").single) + 1
          // One timestamp fills the event date, the event time and the update date, so all three
          // agree on the row.
          val date = DateTime.now().toDate
          // Returns the inserted row count, and 0 when an open event already existed.
          SQL"""INSERT INTO #$table (
                #$codecolumn,
                numero,
                dateevenement,
                heureevenement,
                type,
                probleme,
                datemaj,
                loginmaj) VALUES (
                ${station.id},
                $number,
                $date,
                $date,
                ${"T"},
                $eventSubject,
                $date,
                ${"job_" + jobId})""".executeUpdate()
        } else 0
      }
    }
  }

  /**
    * Close event if exists
    * @param station
    * @param jobId
    * @param eventSubject
    * @return
    */
  def closeEventIfExists(station: StationLight, jobId: Long, eventSubject: String): Int = {
    import anorm._
    database.withConnection {
      implicit c =>
        val (table, codecolumn) = StationTypeUtil.StationType(station.stationType) match {
          case StationTypeUtil.HYDROMETRY => ("evenements_hydro", "codestation")
          case StationTypeUtil.PIEZOMETRY => ("evenements", "codepiezometre")
          case StationTypeUtil.PLUVIOMETRY => ("evenements_pluvio", "codepluviometre")
        }
        // Closes every open event matching station, subject and job login, setting the closing and
        // update dates to now; returns the number of rows closed, 0 when none was open.
        SQL"UPDATE #$table SET datecloture=${DateTime.now().toDate}, datemaj=${DateTime.now().toDate} WHERE #$codecolumn=${station.id} and probleme=$eventSubject and datecloture is null and loginmaj=${"job_" + jobId}".executeUpdate()
    }
  }

  /**
   * True only when an open event of type T with this subject exists for the station and this job;
   * an open row under another job login, or of another type, gives false.
   */
  def hasAlertEvent(station: StationLight, jobId: Long, eventSubject: String): Boolean = {
    import anorm.SqlParser.scalar
    import anorm._
    database.withConnection {
      implicit c =>
        val (table, codecolumn) = StationTypeUtil.StationType(station.stationType) match {
          case StationTypeUtil.HYDROMETRY => ("evenements_hydro", "codestation")
          case StationTypeUtil.PIEZOMETRY => ("evenements", "codepiezometre")
          case StationTypeUtil.PLUVIOMETRY => ("evenements_pluvio", "codepluviometre")
        }
        SQL"""select true from #$table where #$codecolumn=${station.id} and loginmaj='job_#${jobId}' and type='T'
                   and probleme=$eventSubject and datecloture is null order by dateevenement desc, heureevenement desc limit 1
             """.as(scalar[Boolean].singleOpt).contains(true)
    }
  }

  /**
   * Returns the two most recent past measures of the given type, newest first, or an empty Seq
   * when fewer than two exist, so callers never receive a single measure.
   */
  def getLast2Measures(station: StationLight, typeId: Int): Seq[Measure] = {
    import anorm.SqlParser._
    import anorm._
    database.withConnection {
      implicit c =>
        // The corrected value is used when present, otherwise the raw one; piezometry reads the
        // NGF value columns.
        val (table, codecolumn, valueColumn) = StationTypeUtil.StationType(station.stationType) match {
          case StationTypeUtil.HYDROMETRY => ("chroniques_hydro", "codestation", "coalesce(valeurmesurecorrigee, valeurmesure)")
          case StationTypeUtil.PIEZOMETRY => ("chroniques_brutes", "codepiezometre", "coalesce(valeurngfcorrigee, valeurngf)")
          case StationTypeUtil.PLUVIOMETRY => ("chroniques_pluvio", "codepluviometre", "coalesce(valeurmesurecorrigee, valeurmesure)")
        }
        // Measures dated after now, or with no value in either column, are excluded before the
        // latest two are taken.
        val resMeasures: Seq[Measure] = SQL"select datemesure, #$valueColumn from #$table where #$codecolumn = ${station.id} and typeid = $typeId and #$valueColumn notnull and datemesure <= now() order by datemesure desc limit 2".as(Measure.parser.*)
        if(resMeasures.length < 2) Seq() else resMeasures
    }
  }
}
