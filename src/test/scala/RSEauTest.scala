/*
 * Tests the RSEau part of the risk worker from end to end. Each test seeds rows with the
 * companion's helpers through TestApp.sql, sends a JSON request by routing key through
 * TestApp.rpc, and compares the reply. The lazy fixture inserts the shared exploitation, land,
 * piezometer and volumes once per JVM. results deletes and rewrites the land's result and
 * strategies on each call and upserts every RSEau setting. A test that deletes parameters
 * therefore does not affect later tests that call results first.
 */
import Alerting.controllers.calcul.rseau.RSEauController
import fr.aquasys.rabbitmq.api.constant.RiskRouting._
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Test
import play.api.libs.json.{JsValue, Json}

/** Generic measures and the RSEau dashboard, doses, history and purge. Ids 59xx, simulation day 15/06/2011. */
class RSEauTest {
  import RSEauTest._

  @Test def genericMeasuresAreReplacedThenRead(): Unit = {
    // The key is a fragment without braces, so it can be spliced into both the selector and each
    // measure. Object id 5950 keeps clear of the fixture's piezoId measure on 5911.
    val key = """"objectType":1,"objectId":5950,"measureType":1"""
    assertEquals("""{"update":2}""", TestApp.rpc(GENERIC_MEASURES_UPDATE, s"""{$key,"measures":[{$key,"valueStr":"a"},{$key,"valueStr":"b"}]}"""))
    // The second update reports 1 and not 3. The read then returns only "c", so an update replaces
    // the measures of the key instead of appending to them.
    assertEquals("""{"update":1}""", TestApp.rpc(GENERIC_MEASURES_UPDATE, s"""{$key,"measures":[{$key,"valueStr":"c","value":3}]}"""))
    assertEquals(Seq("c"), (Json.parse(TestApp.rpc(GENERIC_MEASURES_READ, s"{$key}")) \\ "valueStr").map(_.as[String]))
  }

  @Test def doseAddedTwiceOnADayIsStoredOnceAndReadBack(): Unit = {
    results(eee = 25, strategies = true)
    val dose = """{"user":"h5farmer","body":{"date":"2011-06-15T08:00:00Z","dose":%s}}"""
    assertEquals("""{"update":1}""", TestApp.rpc(RISK_RSEAU_SG_DOSE_ADD, dose.format("12.5")))
    // Both adds report 1, yet the land dose and the history hold only 15: a second dose on the
    // same day replaces the first.
    assertEquals("""{"update":1}""", TestApp.rpc(RISK_RSEAU_SG_DOSE_ADD, dose.format("15")))

    // The total of 150 is 100 (10/04) + 50 (01/06); the 999 of 01/03 falls before the campaign
    // start.
    val d = dashboard()
    val land = (d \ "lands")(0)
    assertEquals((5911, 15.0, 2), ((land \ "landId").as[Int], (land \ "dose").as[Double], (land \ "strategies").as[Seq[JsValue]].size))
    // total since the campaign start (01/04), the level 101 above the "Alerte" threshold (95) gives 4, levels falling
    assertEquals((150.0, 4, "down"), ((d \ "totalWaterVolume").as[Double], (d \ "ressourceDisponibility").as[Int], (d \ "thresholdDirection").as[String]))

    val history = Json.parse(TestApp.rpc(RISK_RSEAU_GET_HISTORY, "{}"))
    // The dose sent at 08:00Z is expected in the history at 12:00 of the day in the JVM's default
    // zone.
    val noon = new DateTime(2011, 6, 15, 12, 0).getMillis
    assertEquals(Seq(15.0), (history \ "doses").as[Seq[JsValue]].filter(x => (x \ "date").as[Long] == noon).map(x => (x \ "dose").as[Double]))
    // An eee of 25 gives "E" here, as in the gauge test.
    assertEquals(Seq("E"), (history \ "results").as[Seq[JsValue]].filter(x => (x \ "landId").as[Int] == 5911).map(x => (x \ "ecoNote").as[String]))
    assertEquals(2, (history \ "strategies").as[Seq[JsValue]].count(x => (x \ "landId").as[Int] == 5911))
  }

  @Test def purgeDeletesTheHistory(): Unit = {
    // The first purge clears rows left by earlier tests, so the count checked below covers only
    // this test's rows; its reply is ignored.
    TestApp.rpc(RISK_RSEAU_PURGE_HISTORY, "{}")
    results(eee = 25, strategies = true)
    // The dose row is inserted directly, without going through the dose RPC.
    TestApp.sql("INSERT INTO rseau_sg_doses VALUES ('2011-06-15 12:00', 7)")
    // the count is that of the results (1), the strategies (2) and the doses (1)
    assertEquals("""{"delete":4}""", TestApp.rpc(RISK_RSEAU_PURGE_HISTORY, "{}"))
    assertEquals("""{"results":[],"strategies":[],"doses":[]}""", TestApp.rpc(RISK_RSEAU_GET_HISTORY, "{}"))
    // The purge also emptied rseau_results, so the dashboard finds no result even though the
    // fixture rows remain.
    assertEquals("""{"error":204,"message":"No Optirrig results on DB"}""", TestApp.rpc(RISK_RSEAU_DASHBOARD_READ, """{"user":"h5farmer"}"""))
  }

  @Test def gaugeAndRestrictionDelayFollowMaxEEAndEEE(): Unit = {
    // The loop then rewrites only eee in place. Delays are day counts from 15/06: 30 to 15/07, 10
    // to 25/06 and 5 to 20/06.
    results(eee = 5, strategies = false)
    // below DD1: days to the restriction start (15/07); DD1 from the 4th step (25/06); DD2 from the 6th (20/06), up to maxEE
    for ((eee, note, hasDD, delay) <- Seq((5, "G", (false, false), 30), (25, "E", (true, false), 10), (45, "C", (true, true), 5),
      (65, "A", (true, true), 5))) {
      TestApp.sql(s"UPDATE rseau_results SET eee = $eee WHERE landid = 5911")
      val d = dashboard()
      assertEquals((note, hasDD, delay), ((d \ "ecoNote").as[String], ((d \ "hasDD1").as[Boolean], (d \ "hasDD2").as[Boolean]), (d \ "restrictionDelay").as[Int]))
      // The steps split maxEE 70 into seven equal parts of 10 and do not depend on eee.
      assertEquals(Seq(0, 10, 20, 30, 40, 50, 60, 70.0), (d \ "EEEGaugeSteps").as[Seq[Double]])
      assertEquals(0, ((d \ "lands")(0) \ "strategies").as[Seq[JsValue]].size)
    }
    // With maxEE 100 each step is 100/7, rounded to two decimals. The value stays 100 until the
    // next call to results sets it back to 70.
    settings("RSEau_Max_EE" -> "100")
    assertEquals(Seq(0, 14.29, 28.57, 42.86, 57.14, 71.43, 85.71, 100), (dashboard() \ "EEEGaugeSteps").as[Seq[Double]])
  }

  @Test def ecoNoteIsTheStepBeforeTheFirstAtOrAboveTheScore(): Unit = {
    // The controller is taken from the running app's injector, so getEcoNote is called directly
    // and not through a request.
    val controller = TestApp.app.injector.instanceOf[RSEauController]
    val steps = Seq(0, 10, 20, 30, 40, 50, 60.0)
    // The notes run G, F, E… from step index 0. A score of 15 first meets 20 (index 2) and takes
    // index 1, "F". A score of 0 has no step before index 0, and a score of 65 meets no step; both
    // fall back to "G", as None does.
    assertEquals(Seq("G", "G", "F", "E", "B", "G", "G"),
      Seq(Some(0.0), Some(5.0), Some(15.0), Some(25.0), Some(60.0), Some(65.0), None).map(s => controller.getEcoNote(steps, s).get))
  }

  @Test def missingExploitationOrSettingIsA500(): Unit = {
    // results restores every parameter before the deletions below.
    results(eee = 25, strategies = false)
    assertEquals("""{"error":500,"message":"Error getting RSEau dashboard : Can't find exploitation for user h5nobody"}""",
      TestApp.rpc(RISK_RSEAU_DASHBOARD_READ, """{"user":"h5nobody"}"""))
    TestApp.sql("DELETE FROM sieau_parameters WHERE parameter = 'RSEau_Date_DD1'")
    // "None.get" is the bare message of the failed Option read of the missing DD1 date.
    assertEquals("""{"error":500,"message":"Error getting RSEau dashboard : None.get"}""", TestApp.rpc(RISK_RSEAU_DASHBOARD_READ, """{"user":"h5farmer"}"""))
    TestApp.sql("DELETE FROM sieau_parameters WHERE parameter = 'RSEau_Max_EE'")
    // With both DD1 and Max EE deleted, the expected reply names Max EE, so that parameter is read
    // first.
    assertEquals("""{"error":500,"message":"Error getting RSEau dashboard : No Max EE on parameters"}""",
      TestApp.rpc(RISK_RSEAU_DASHBOARD_READ, """{"user":"h5farmer"}"""))
    // The history needs Max EE as well, and its message carries no dashboard prefix.
    assertEquals("""{"error":500,"message":"No Max EE on parameters"}""", TestApp.rpc(RISK_RSEAU_GET_HISTORY, "{}"))
  }
}

/**
 * The helpers hold no state of their own beyond the lazy fixture; everything else lives in the
 * shared test database.
 */
object RSEauTest {
  // An exploitation with one land and one sampling point, the land's piezometer (its parameter piezoId), its
  // daily levels falling from 104 to 101, its thresholds, and the counter volumes of the installation.
  lazy val fixture: Unit = TestApp.sql(
    "INSERT INTO exploitations VALUES (5901, 'h5farmer', NULL)",
    "INSERT INTO exploitation_lands VALUES (5901, 5911, 2.5)",
    "INSERT INTO exploitation_samplings VALUES (5901, 5921)",
    "INSERT INTO counter_volumes VALUES (5921, '2011-03-01', 999), (5921, '2011-04-10', 100), (5921, '2011-06-01', 50)",
    "INSERT INTO generic_measures (objecttype, objectid, measuretype, valuestr, value) VALUES (1, 5911, 1, 'piezoId', 5931)",
    "INSERT INTO piezometres VALUES (5931, 'P5931', 'h5')",
    """INSERT INTO chroniques_brutes (codepiezometre, typeid, datemesure, valeurngf) VALUES (5931, -1, '2011-06-12 08:00', 104),
      (5931, -1, '2011-06-13 08:00', 103), (5931, -1, '2011-06-14 08:00', 102), (5931, -1, '2011-06-15 08:00', 100), (5931, -1, '2011-06-15 18:00', 101)""",
    """INSERT INTO station_thresholds (station_type, station_code, nom, valeur, is_overrun) VALUES ('piezometry', 'P5931', 'Seuil de crise', 90, '0'),
      ('piezometry', 'P5931', 'Alerte', 95, '0'), ('piezometry', 'P5931', 'Seuil de vigilance', 110, '0')""")

  /**
   * One upsert is built per pair, with the value spliced into the SQL. A repeated name overwrites
   * the earlier value.
   */
  def settings(values: (String, String)*): Unit = TestApp.sql(values.map { case (name, value) =>
    s"INSERT INTO sieau_parameters VALUES ('$name', 'SIEAU', '$value') ON CONFLICT (parameter) DO UPDATE SET value = EXCLUDED.value" }: _*)

  /** The fixture, the settings, and the day's result of the land (with two strategies or none). */
  def results(eee: Double, strategies: Boolean): Unit = {
    // Reading the lazy val runs the fixture inserts on the first call only.
    fixture
    // The simulation date pins the dashboard's day to 15/06/2011, whatever the real date.
    settings("RSEau_Use_Simulation_Date" -> "true", "RSEau_Date_Simulation" -> "15/06/2011", "RSEau_Max_EE" -> "70",
      "RSEau_Date_Deb_Camp" -> "01/04/2011", "RSEau_Date_debut_restriction" -> "15/07/2011", "RSEau_Date_DD1" -> "25/06/2011",
      "RSEau_Date_DD2" -> "20/06/2011")
    // Deleting first leaves the land with exactly one result row, and then either none or two
    // strategies.
    TestApp.sql("DELETE FROM rseau_results WHERE landid = 5911", "DELETE FROM rseau_strategies WHERE landid = 5911",
      s"INSERT INTO rseau_results VALUES ('2011-06-15 12:00', 5911, 12.5, 0.8, $eee, 2, '2011-06-20 12:00', 20, 31, 40, 42, 38)")
    if (strategies) TestApp.sql("INSERT INTO rseau_strategies VALUES (5911, 'S1', '2011-06-15 12:00', 20, 5, 'A'), (5911, 'S2', '2011-06-15 12:00', 10, 2.5, 'C')")
  }

  /**
   * h5farmer owns exploitation 5901 from the fixture, which has land 5911 and sampling 5921.
   */
  def dashboard(): JsValue = Json.parse(TestApp.rpc(RISK_RSEAU_DASHBOARD_READ, """{"user":"h5farmer"}"""))
}
