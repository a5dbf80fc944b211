/*
 * Integration tests of the alert job and the test mail, run against the shared TestApp. Each test
 * inserts stations, thresholds and measures with SQL, sends a job or an RPC over the bus, and then
 * counts the mail files in OUTBOX_DIR and the open events in the event tables. The last two tests
 * call AlertUtils directly to check the two-measure rule and the choice among overrun thresholds.
 * Counts only cover files written since the test's instance was created.
 */
import java.nio.file.{Files, Paths}

import Alerting.constants.AlertTypeContants.{ALERT, NOTHING, NO_ALERT}
import Alerting.model.Measure
import Alerting.utils.AlertUtils
import fr.aquasys.daeau.station.threshold.StationThreshold
import fr.aquasys.rabbitmq.api.constant.RiskRouting
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Test
import play.api.libs.json.Json

import scala.jdk.CollectionConverters._

/** Alert job and test mail; stations, thresholds and jobs use ids 6000-6099. */
class AlertTest {

  /**
   * JUnit creates one instance per test, so each test counts from its own start; the one-second
   * margin also counts files stamped up to a second earlier.
   */
  private val start = System.currentTimeMillis - 1000

  /** The messages written to the outbox since the test began that contain the text. */
  private def outbox(text: String): Int = {
    // sys.env throws if OUTBOX_DIR is unset, and a missing directory means nothing was written, so
    // the count is 0.
    val dir = Paths.get(sys.env("OUTBOX_DIR"))
    // Counts files, not occurrences, so a file that holds the text twice adds 1.
    if (!Files.exists(dir)) 0 else Files.list(dir).iterator.asScala.count(f =>
      Files.getLastModifiedTime(f).toMillis >= start && new String(Files.readAllBytes(f), "UTF-8").contains(text))
  }

  /**
   * Counts one station's events that have no closing date; subject is a LIKE pattern, and its
   * default "%" matches any problem text.
   */
  private def openEvents(table: String, column: String, id: Int, subject: String = "%"): Int = TestApp.database.withConnection { c =>
    val rs = c.createStatement.executeQuery(s"SELECT count(*) FROM $table WHERE $column = $id AND probleme LIKE '$subject' AND datecloture IS NULL")
    rs.next(); rs.getInt(1)
  }

  /**
   * Runs the alert job with execution and job id 6000, both alert types, one e-mail and one phone
   * number; alert is placed inside the alerts array, so it may hold several comma-separated
   * objects.
   */
  private def job(stationType: String, alert: String): String = TestApp.job(RiskRouting.RISK_JOB_ALERT,
    s"""{"jobExecutionId":6000,"jobId":6000,"parameters":{"stationType":"$stationType","alertTypes":["alertEmail","alertSms"],
       "emails":["ops@example.org"],"phoneNumbers":["+33600006000"],"alerts":[$alert]}}""")

  /**
   * Names the threshold S<id>; above gives isOverrunThreshold "1", which MailDao writes as "Above
   * threshold".
   */
  private def threshold(id: Int, value: Double, above: Boolean) =
    StationThreshold(Some(id), None, None, Some("S" + id), Some(value), Some(if (above) "1" else "0"), None, None, None)

  @Test def alertJobSendsOnceThenEnds(): Unit = {
    TestApp.sql("INSERT INTO stations_hydro VALUES (6001, 'H6001', 'Riviere')",
      "INSERT INTO station_thresholds (id, station_type, station_code, nom, valeur, is_overrun) VALUES (6001, 'hydrometry', 'H6001', 'Vigilance', 10, '1')",
      "INSERT INTO chroniques_hydro (codestation, typeid, datemesure, valeurmesure) VALUES (6001, 4, now() - interval '2 hours', 12), (6001, 4, now() - interval '1 hour', 13)")
    // Measures 12 and 13 are both above the threshold of 10, so the first run raises the alert.
    val alert = """{"stationId":6001,"typeId":4}"""
    // The reply repeats the jobExecutionId given in the job.
    assertEquals(Json.obj("status" -> "OK", "jobExecutionId" -> 6000), Json.parse(job("hydrometry", alert)))
    job("hydrometry", alert)
    // Two runs on the same measures give two outbox files in total but only one open event.
    assertEquals(2, outbox("[H6001]"))
    assertEquals(1, openEvents("evenements_hydro", "codestation", 6001))
    // Newer measures 8 and 7 are both under 10, so the next run ends the alert, and the closed
    // event no longer counts as open.
    TestApp.sql("INSERT INTO chroniques_hydro (codestation, typeid, datemesure, valeurmesure) VALUES (6001, 4, now() - interval '20 minutes', 8), (6001, 4, now() - interval '10 minutes', 7)")
    job("hydrometry", alert)
    assertEquals(4, outbox("[H6001]"))
    assertEquals(0, openEvents("evenements_hydro", "codestation", 6001))
  }

  @Test def missingMeasureAlertsOncePerEvent(): Unit = {
    TestApp.sql("INSERT INTO piezometres VALUES (6002, 'P6002', 'Forage')",
      "INSERT INTO chroniques_brutes (codepiezometre, typeid, datemesure, valeurngf) VALUES (6002, -1, now() - interval '3 days', 101)")
    // The only measure is 3 days old, beyond the 24-hour limit.
    val alert = """{"stationId":6002,"timeLinitMissingData":24}"""
    job("piezometry", alert)
    job("piezometry", alert)
    // Both runs send the missing-data mail, yet only one event stays open for the station.
    assertEquals(2, outbox("[P6002] Forage - Aucune mesure depuis au moins 24 heures"))
    assertEquals(1, openEvents("evenements", "codepiezometre", 6002))
  }

  @Test def pluviometerAlertsOnCorrectedRainAndMissingData(): Unit = {
    TestApp.sql("INSERT INTO pluviometres VALUES (6003, 'PL6003', 'Pluvio'), (6004, 'PL6004', 'Pluvio sec')",
      "INSERT INTO station_data_types VALUES ('pluviometry', 1, 'Pluie') ON CONFLICT DO NOTHING",
      """INSERT INTO station_thresholds (id, station_type, station_code, nom, valeur, is_overrun) VALUES
         (6003, 'pluviometry', 'PL6003', 'Fort', 10, '1'), (6004, 'pluviometry', 'PL6003', 'Tres fort', 20, '1')""",
      """INSERT INTO chroniques_pluvio (codepluviometre, typeid, datemesure, valeurmesure, valeurmesurecorrigee) VALUES
         (6003, 1, now() - interval '2 hours', 8, 15), (6003, 1, now() - interval '1 hour', 9, 16), (6004, 1, now() - interval '3 days', 2, NULL)""")
    // the unknown pluviometer 6099 fails alone
    val alerts = """{"stationId":6003},{"stationId":6099},{"stationId":6004,"timeLinitMissingData":24}"""
    // The unknown station 6099 does not turn the whole job into an error reply.
    assertEquals(Json.obj("status" -> "OK", "jobExecutionId" -> 6000), Json.parse(job("pluviometry", alerts)))
    job("pluviometry", alerts)
    // Raw values 8 and 9 are under 10 but the corrected 15 and 16 are over it, so an alert here
    // shows that corrected values are used; 16 is still under 20, so "Fort" is chosen, not "Tres
    // fort".
    assertEquals(2, outbox("[PL6003]"))
    assertEquals((2, 1), (outbox("Dépassement seuil pluviometry: Fort"), outbox("<b>16.0</b>")))
    // The open event's problem names the threshold that was overrun, here id 6003 ("Fort").
    assertEquals(1, openEvents("evenements_pluvio", "codepluviometre", 6003, "THRESHOLD_6003"))
    // Station 6004's measure is 3 days old with no corrected value, and the data type label
    // "Pluie" comes from station_data_types; the mail is counted once over the two runs.
    assertEquals(1, outbox("n'a plus de mesure de Pluie"))
  }

  @Test def testMailByType(): Unit = {
    // A known test type sends one mail to the given address and replies with the count sent.
    assertEquals(Json.obj("sent" -> 1), Json.parse(TestApp.rpc(RiskRouting.ALERT_TEST_MAIL, """{"testType":"testDataMissing","emails":["t6000@example.org"]}""")))
    assertEquals(1, outbox("To: t6000@example.org"))
    // An unknown test type gives a 400 error reply.
    assertEquals(400, (Json.parse(TestApp.rpc(RiskRouting.ALERT_TEST_MAIL, """{"testType":"other","emails":[]}""")) \ "error").as[Int])
  }

  /**
   * Lazy, so the application starts only when a test that uses AlertUtils runs.
   */
  private lazy val alertUtils = TestApp.app.injector.instanceOf[AlertUtils]

  /**
   * With an above-threshold of 10: two measures above give ALERT, two below give NO_ALERT, and
   * mixed sides or a single measure give NOTHING.
   */
  @Test def debounceNeedsTwoMeasuresOnTheSameSide(): Unit = {
    val t = threshold(1, 10, above = true)
    def m(values: Double*) = values.map(v => Measure(new DateTime(), v))
    assertEquals(ALERT, alertUtils.checkMeasure(t, m(12, 11)))
    assertEquals(NO_ALERT, alertUtils.checkMeasure(t, m(9, 8)))
    assertEquals(NOTHING, alertUtils.checkMeasure(t, m(12, 8)))
    assertEquals(NOTHING, alertUtils.checkMeasure(t, m(12)))
  }

  @Test def highestAboveThresholdElseLowestBelow(): Unit = {
    val (a10, a15, b5, b3) = (threshold(1, 10, above = true), threshold(2, 15, above = true), threshold(3, 5, above = false), threshold(4, 3, above = false))
    // a15 wins over a10 even though b5 is triggered too, so a triggered above-threshold takes
    // precedence over the below ones.
    assertEquals(Some(a15), alertUtils.getMaxThresholdAlert(Seq(a10 -> true, a15 -> true, b5 -> true)))
    // With no above-threshold triggered, the lowest triggered below-threshold wins: 3 over 5.
    assertEquals(Some(b3), alertUtils.getMaxThresholdAlert(Seq(a10 -> false, b5 -> true, b3 -> true)))
    // Nothing triggered gives None.
    assertEquals(None, alertUtils.getMaxThresholdAlert(Seq(a10 -> false)))
  }
}
