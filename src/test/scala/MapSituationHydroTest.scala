/*
 * Tests the hydrometric map situations. Each test inserts stations, daily flows, observations or
 * thresholds and map rows through helpers shared with MapSituationPiezoTest, runs all maps, then
 * compares the text lines of each station's indicators and the map state. The last test calls
 * FrequencyStatHydroController.getUsedRefValue directly on generated measures, once per reference
 * mode. Ids 9201-9249 keep these rows apart from those of other tests.
 */
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Paths}

import Alerting.controllers.calcul.mapSituation.hydro.frequencyStat.FrequencyStatHydroController
import Alerting.controllers.calcul.mapSituation.piezo.frequencyStatsMap.FrequencyStatFilter
import anorm.SqlParser.str
import anorm._
import fr.aquasys.daeau.station.model.MeasureLight
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Test

/** Hydrometric maps (ids 9201-9249): ONDE observations, threshold indicator, frequency statistics and their reference values. */
class MapSituationHydroTest {
  import MapSituationPiezoTest.{indicators, map, mapState, runMaps, standIns}

  /**
   * Inserts one type-4 flow a day from from to to, both included, with the value given as SQL on
   * day d; e.g. "50 - 0.1 * (d::date - '2024-01-01'::date)" gives 50.0 on January 1st and 49.9 on
   * January 2nd.
   */
  private def flows(id: Int, from: String, to: String, valueSql: String): String =
    s"""INSERT INTO chroniques_hydro (codestation, typeid, datemesure, valeurmesure) SELECT $id, 4, d, $valueSql
        FROM generate_series('$from'::timestamp, '$to'::timestamp, interval '1 day') d"""

  @Test def ondesMapGivesTheModalityOfTheLatestRecentObservation(): Unit = {
    TestApp.sql("INSERT INTO stations_hydro VALUES (9201, 'H9201', NULL), (9202, 'H9202', NULL), (9203, 'H9203', NULL), (9204, 'H9204', NULL)",
      """INSERT INTO sandre_codes VALUES ('HYDRO.OBSERVATIONS_MODALITES_4', 'T1', 'Ecoulement visible', '1'),
         ('HYDRO.OBSERVATIONS_MODALITES_4', 'T2', 'Ecoulement non visible', '2'), ('HYDRO.OBSERVATIONS_MODALITES_5', 'T3', 'Assec', '4')
         ON CONFLICT DO NOTHING""",
      // 9201: the one of June 10th (the later one is after the date); 9202: list 5; 9203: 50 days old; 9204: none
      """INSERT INTO hydro_observations (codestation, observation_date, observation_code, observation_type) VALUES
         (9201, '2024-06-01', 'T1', 1), (9201, '2024-06-10', 'T2', 1), (9201, '2024-06-25', 'T1', 1), (9202, '2024-06-15', 'T3', 2),
         (9203, '2024-05-01', 'T1', 1)""",
      "INSERT INTO chroniques_hydro (codestation, typeid, datemesure, valeurmesure) VALUES (9201, 4, '2024-06-19', 12.5), (9201, 4, '2024-06-21', 99)",
      map(9201, "ONDES", """{"allStations":false,"stationIds":[9201,9202,9203,9204]}""", "date", "2024-06-20",
        stationType = "hydrometry", typeId = 4))
    runMaps()
    // The modality comes from the observation's code: T2 gives 2 and list 5's T3 gives 4; stations
    // with no observation in range are dated with the map's date and carry only the indicator
    // name.
    assertEquals(Seq("9201 2024-06-10 - - 2 - -", "9202 2024-06-15 - - 4 - -", "9203 2024-06-20 - - - - ind_LastMeasureBefore30",
      "9204 2024-06-20 - - - - ind_NoMeasures"), indicators(9201))
    // concat_ws skips nulls, so a station with no last measure yields only its value.
    val extra = TestApp.database.withConnection { implicit c =>
      SQL"""SELECT concat_ws(' ', extravalues::json->>'value', extravalues::json->>'lastMeasure') AS e FROM iaeau_calculated_indicators
            WHERE mapsituationid = 9201 AND stationid IN (9201, 9202) ORDER BY stationid""".as(str("e").*)
    }
    // The value is the observation list's number, 4 or 5; 9201's last measure is the 12.5 of June
    // 19th, because the 99 of June 21st is after the map date.
    assertEquals(Seq("4 12.5", "5"), extra)
    assertEquals((1, 100.0, 4, new DateTime(2024, 6, 20, 0, 0)), mapState(9201))
  }

  @Test def thresholdMapGivesTheLowestOverrunLowThreshold(): Unit = {
    standIns
    // Flows fall by 0.1 a day from 50 on 2024-01-01: 32.9 on June 20th, under 35 but not under 30.
    // Map 9210, exported and without typeId, runs first with the default type 4.
    TestApp.sql("INSERT INTO stations_hydro VALUES (9211, 'H9211', NULL)",
      flows(9211, "2024-01-01", "2024-06-30", "50 - 0.1 * (d::date - '2024-01-01'::date)"),
      """INSERT INTO station_thresholds (station_type, station_code, nom, valeur, is_overrun, html_color, color, data_type) VALUES
         ('hydrometry', 'H9211', 'Basse', 35, '0', NULL, 3, '4'), ('hydrometry', 'H9211', 'Crise', 30, '0', 'red', NULL, '4'),
         ('hydrometry', 'H9211', 'Autre type', 40, '0', 'black', NULL, '5')""",
      map(9211, "THRESHOLD", """{"validOnly":false,"allStations":false,"stationIds":[9211]}""", "date", "2024-06-20",
        stationType = "hydrometry", typeId = 4),
      map(9210, "THRESHOLD", """{"validOnly":false,"allStations":false,"stationIds":[9211]}""", "date", "2024-06-20",
        stationType = "hydrometry"), "UPDATE map_situations SET typeid = NULL, exportcsv = true WHERE id = 9210",
      // the reference is the average of the daily minima of the 10 days before June 1st (35.8 to 34.8): above 35
      map(9212, "THRESHOLD", """{"validOnly":false,"allStations":false,"stationIds":[9211],"refUsed":"OTHER"}""", "date", "2024-06-01",
        stationType = "hydrometry", typeId = 4))
    runMaps()
    // June 20th's 32.9 is under Basse's 35 but not under Crise's 30, so Basse is the lowest
    // overrun one; "Autre type" at 40 has data type 5 and is not considered, and Basse's color 3
    // with no html_color comes out yellow.
    assertEquals(Seq("9211 2024-06-20 Basse 35.00 yellow 1 -"), indicators(9211))
    // The map without typeId gives the same lines, so the default type is 4.
    assertEquals(indicators(9211), indicators(9210))
    // get(1) reads the second line of the exported file.
    val lines = Files.readAllLines(Paths.get(sys.env("EXPORT_DIR"), "EXPORT", "situation_hydrometry_9210.csv"), UTF_8)
    // 31.9 is the last flow, on June 30th (50 - 0.1 × 181 days), and 50.0 the first, on January
    // 1st.
    assertEquals("H9211;;;20/06/2024;Basse;yellow;-1;35.0;;;;;;;;;;;;31.9;30/06/2024;50.0;01/01/2024;0.0", lines.get(1))
    assertEquals((1, 100.0, 1, new DateTime(2024, 6, 20, 0, 0)), mapState(9211))
    // The reference lies above every low threshold, so no threshold is overrun and the map gives
    // Surveillance in green.
    assertEquals(Seq("9211 2024-06-01 Surveillance 35.00 green 1 -"), indicators(9212))
  }

  @Test def frequencyStatMapGivesTheClassOfEachDateOrNotEnoughData(): Unit = {
    def params(ids: Int*) = s"""{"allStations":false,"stationIds":[${ids.mkString(",")}],"stats":[{"stat":"DRY_5","name":"sec","classUsed":1},""" +
      """{"stat":"MEDIAN_5","name":"médiane","classUsed":2},{"stat":"WET_5","name":"humide","classUsed":3}],""" +
      """"validOnly":false,"isMonthTrend":false,"isAverageTrend":false}"""
    // Yearly flows 100 to 108 (2015-2023), 104.5 in 2024 then 100.5 from June: class 3 (below the wet stat, 106.2) on
    // May 19th, class 1 (below the dry stat, 100.9) on June 19th, stable within 0.1 / 2 * (108 - 100) on both.
    TestApp.sql("INSERT INTO stations_hydro VALUES (9221, 'H9221', NULL), (9222, 'H9222', NULL)",
      flows(9221, "2015-01-01", "2024-06-19", "CASE WHEN d < '2024-01-01' THEN 100 + extract(year FROM d) - 2015 " +
        "WHEN d < '2024-06-01' THEN 104.5 ELSE 100.5 END"),
      flows(9222, "2023-01-01", "2024-06-19", "100"),
      map(9221, "FREQUENCY", params(9221, 9222), "period", "2024-05-20", "2024-06-20", "month", stationType = "hydrometry", typeId = 4),
      // without typeId: the default type 4
      map(9223, "FREQUENCY", params(9221), "period", "2024-05-20", "2024-06-20", "month", stationType = "hydrometry"),
      "UPDATE map_situations SET typeid = NULL WHERE id = 9223",
      // a date without start period: calculated now
      map(9224, "FREQUENCY", params(9221), "date", "2024-06-20", stationType = "hydrometry", typeId = 4),
      "UPDATE map_situations SET startperiod = NULL WHERE id = 9224")
    runMaps()
    // 9222 has flows only since 2023, so both dates give ind_NotEnoughData3, dated the 20th, while
    // 9221's classes are dated the 19th.
    assertEquals(Seq("9221 2024-05-19 < humide 106.20 3 2 -", "9221 2024-06-19 < sec 100.90 1 2 -",
      "9222 2024-05-20 - - - - ind_NotEnoughData3", "9222 2024-06-20 - - - - ind_NotEnoughData3"), indicators(9221))
    // Without typeId, 9223 gives 9221's lines, so the default type 4 applies.
    assertEquals(indicators(9221).take(2), indicators(9223))
    assertEquals((1, 100.0, 2, new DateTime(2024, 6, 20, 0, 0)), mapState(9221))
    // The map with no start period still runs.
    assertEquals(1, mapState(9224)._1)
  }

  @Test def frequencyStatReferenceValues(): Unit = {
    // Daily flows 2018-01-01 to 2024-06-30: 10 + month + (year - 2018), so each year's lowest monthly mean is January's
    // (11 to 17); 5 on 2024-03-10 to 12, 13 on 2024-06-26, 25 on 2024-06-28, and 40 at noon on 2024-06-30.
    val days = Iterator.iterate(new DateTime(2018, 1, 1, 0, 0))(_.plusDays(1)).takeWhile(_.isBefore(new DateTime(2024, 7, 1, 0, 0)))
      .map { d =>
        // These days override the formula; the three 5s form the lowest 3-day run of the year.
        val special = Map("2024-03-10" -> 5d, "2024-03-11" -> 5d, "2024-03-12" -> 5d, "2024-06-26" -> 13d, "2024-06-28" -> 25d)
        MeasureLight(d, special.getOrElse(d.toString("yyyy-MM-dd"), 10d + d.getMonthOfYear + d.getYear - 2018))
      }.toSeq :+ MeasureLight(new DateTime(2024, 6, 30, 12, 0), 40)
    // The simulation date is the day after the last measures, so "the last 10 days" means June
    // 21st to 30th.
    val simulationDate = new DateTime(2024, 7, 1, 0, 0)
    val controller = TestApp.app.injector.instanceOf[FrequencyStatHydroController]
    // The custom settings are fixed: a 10-day VCN3, the MAX method, daily MIN and 3 days; the last
    // measure passed is 22, and results are rounded to 3 decimals so that floating-point noise
    // cannot break equality.
    def ref(refUsed: Option[String], measures: Seq[MeasureLight] = days): Option[Double] =
      // Worked values: QMNA5 takes position 0.2 × 6 = 1.2 in 11..17, giving 12 + 0.2 = 12.2; from
      // 2021 there are only 4 years, giving None; VCN3_Custom's lowest 3-day mean is June 25th to
      // 27th, (22 + 13 + 22) / 3 = 19; OTHER takes the daily minima 25, 22 and 22 of June 28th to
      // 30th, where June 30th's 40 loses to 22 under MIN, and the highest is 25.
      controller.getUsedRefValue(FrequencyStatFilter(stats = Nil, validOnly = false, isMonthTrend = false, monthTrendDays = None,
        isAverageTrend = false, averageTrendMargin = None, nbYearsHistoRequired = None, nbDaysWithoutMeasuresMax = None,
        stabilityPercent = None, refUsed = refUsed, customVCN3 = Some(10), customCalculMethod = Some("MAX"),
        customCalculDailyGroup = Some("MIN"), customCalculNbDays = Some(3)), measures, "H9231", MeasureLight(simulationDate, 22),
        simulationDate, 4)(9231L).map(v => BigDecimal(v).setScale(3, BigDecimal.RoundingMode.HALF_UP).toDouble)
    // last measure; QMNA5: 0.2 quantile of 11..17, none under 5 years; VCN3 since January 1st; VCN3 of the last 10
    // days; OTHER: highest of the daily minima of the last 3 days
    assertEquals(Seq(Some(22.0), Some(12.2), None, Some(5.0), Some(19.0), Some(25.0)),
      Seq(ref(None), ref(Some("QMNA5")), ref(Some("QMNA5"), days.filter(_.date.getYear >= 2021)), ref(Some("VCN3")),
        ref(Some("VCN3_Custom")), ref(Some("OTHER"))))
  }
}
