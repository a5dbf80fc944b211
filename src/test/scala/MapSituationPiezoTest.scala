import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Paths}

import Alerting.controllers.calcul.mapSituation.MapSituationExport
import Alerting.controllers.calcul.mapSituation.piezo.frequencyStatsMap.{FrequencyStatFilter, FrequencyStatPiezoController}
import anorm.SqlParser.{get, int, str}
import anorm._
import fr.aquasys.daeau.piezometry.model.mapSituation.MapSituation
import fr.aquasys.daeau.station.mapSituation.frequencyStat.FrequencyStatResult
import fr.aquasys.daeau.station.model.MeasureLight
import fr.aquasys.rabbitmq.api.constant.RiskRouting
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Test

import scala.util.Try

object MapSituationPiezoTest {
  // The IPS service and department referential stand-ins at IPS_URL and DEPARTMENT_URL (pom.xml); kept when already up.
  lazy val standIns: Unit = {
    Try(servers.IpsServer.start(9103))
    Try(servers.DepartmentServer.start(9104, "stubs/servers/departments.csv"))
  }

  /** Runs the manual map job: every map with status 0. */
  def runMaps(): Unit = TestApp.job(RiskRouting.RISK_JOB_MAP_SITUATIONS_MANUAL, """{"jobExecutionId":9100,"jobId":9}""")

  /** (status, progress, nbResults, simulationDate) of a map. */
  def mapState(id: Int): (Int, Double, Int, DateTime) = TestApp.database.withConnection { implicit c =>
    SQL"SELECT status, progress, nbresults, simulationdate FROM map_situations WHERE id = $id"
      .as((int("status") ~ get[Double]("progress") ~ int("nbresults") ~ get[DateTime]("simulationdate")).map {
        case s ~ p ~ n ~ d => (s, p, n, d)
      }.single)
  }

  /** "station date thresholdName thresholdValue resultClass trend comment" per indicator of a map, by station and date. */
  def indicators(mapId: Int): Seq[String] = TestApp.database.withConnection { implicit c =>
    SQL"""SELECT concat_ws(' ', stationid, to_char(date, 'YYYY-MM-DD'), coalesce(thresholdname, '-'),
          coalesce(round(thresholdvalue::numeric, 2)::text, '-'), coalesce(resultclass, '-'), coalesce(trend::text, '-'),
          coalesce(comment, '-')) AS line FROM iaeau_calculated_indicators WHERE mapsituationid = $mapId ORDER BY stationid, date"""
      .as(str("line").*)
  }

  /** A map waiting for a manual run. */
  def map(id: Int, indicatorType: String, params: String, calculType: String, start: String, end: String = null,
          recurrence: String = null, stationType: String = "piezometry", typeId: Int = -1): String =
    s"""INSERT INTO map_situations (id, stationtype, name, indicatortype, typeid, params, calcultype, startperiod, endperiod,
        recurrence, exportcsv, status) VALUES ($id, '$stationType', 'map $id', '$indicatorType', $typeId, '$params', '$calculType',
        '$start', ${Option(end).map("'" + _ + "'").getOrElse("NULL")}, ${Option(recurrence).map("'" + _ + "'").getOrElse("NULL")}, false, 0)"""

  /** Daily NGF levels of a piezometer, valueSql being an expression of the day d. */
  def levels(id: Int, from: String, to: String, valueSql: String): String =
    s"""INSERT INTO chroniques_brutes (codepiezometre, typeid, datemesure, valeurngf) SELECT $id, -1, d, $valueSql
        FROM generate_series('$from'::timestamp, '$to'::timestamp, interval '1 day') d"""
}

/** Piezometer maps (ids 9101-9149): IPS, threshold indicator, frequency statistics, and the CSV export. */
class MapSituationPiezoTest {
  import MapSituationPiezoTest._

  @Test def ipsMapGivesClassLabelTrendOrNotEnoughData(): Unit = {
    standIns
    // June levels alternate 100 / 101 over the years, 102 in 2024 (index 2.21, class 7); May ones 100 / 101, 100 in 2024
    // (index -0.90, class 2): a rise. 9102 has only 18 months.
    TestApp.sql("INSERT INTO piezometres VALUES (9101, 'P9101', NULL), (9102, 'P9102', NULL)",
      levels(9101, "2010-01-01", "2024-06-20", "100 + CASE WHEN extract(month FROM d) IN (5, 6) THEN extract(year FROM d)::int % 2 " +
        "ELSE 0 END + CASE WHEN d >= '2024-06-01' THEN 2 ELSE 0 END"),
      levels(9102, "2023-01-01", "2024-06-20", "100"),
      map(9101, "IPS", """{"validOnly":false,"allStations":false,"stationIds":[9101,9102]}""", "date", "2024-06-20"))
    runMaps()
    assertEquals(Seq("9101 2024-06-20 wet10y 2.21 7 0 -", "9102 2024-06-20 - - - - ind_NotEnoughData10"), indicators(9101))
    // An IPS map is dated at the latest of now and the dates calculated.
    val (status, progress, nbResults, _) = mapState(9101)
    assertEquals((1, 100.0, 1), (status, progress, nbResults))
  }

  @Test def thresholdMapGivesOverrunThresholdOverThePeriod(): Unit = {
    // Levels rise by 0.05 a day from 100 on 2024-01-01: 104.55 on April 1st, 106.05 on May 1st, 107.6 on June 1st.
    TestApp.sql("INSERT INTO piezometres VALUES (9111, 'P9111', NULL)",
      levels(9111, "2024-01-01", "2024-06-20", "100 + 0.05 * (d::date - '2024-01-01'::date)"),
      """INSERT INTO station_thresholds (station_type, station_code, nom, valeur, is_overrun, html_color, color) VALUES
         ('piezometry', 'P9111', 'Vigilance', 105, '1', 'orange', NULL), ('piezometry', 'P9111', 'Crue', 107, '1', NULL, 5)""",
      map(9111, "THRESHOLD", """{"validOnly":false,"allStations":false,"stationIds":[9111]}""", "period", "2024-04-01",
        "2024-06-01", "month"),
      // a date without start period: calculated now
      map(9112, "THRESHOLD", """{"validOnly":false,"allStations":false,"stationIds":[9111]}""", "date", "2024-05-01"),
      "UPDATE map_situations SET startperiod = NULL WHERE id = 9112",
      // the reference is the average of the daily minima of the 10 days before May 1st (105.55 to 106.05)
      map(9113, "THRESHOLD", """{"validOnly":false,"allStations":false,"stationIds":[9111],"refUsed":"OTHER"}""", "date", "2024-05-01"))
    runMaps()
    assertEquals(Seq("9111 2024-04-01 Surveillance 107.00 green 0 -", "9111 2024-05-01 Vigilance 105.00 orange 0 -",
      "9111 2024-06-01 Crue 107.00 red 0 -"), indicators(9111))
    assertEquals((1, 100.0, 3, new DateTime(2024, 6, 1, 0, 0)), mapState(9111))
    assertEquals(1, mapState(9112)._1)
    assertEquals(Seq("9111 2024-05-01 Vigilance 105.00 orange 0 -"), indicators(9113))
  }

  @Test def frequencyStatMapGivesClassAndTrendOrNotEnoughData(): Unit = {
    // Yearly levels 100 to 108 (2015-2023), 103 then 104.5 from 2024-06-12: week 25 quantiles 101.8 (0.2), 104.25
    // (median), 106.2 (0.8), so 104.5 is in class 3 below the wet stat, and rose from 103 a week before.
    TestApp.sql("INSERT INTO piezometres VALUES (9121, 'P9121', NULL), (9122, 'P9122', NULL)",
      levels(9121, "2015-01-01", "2024-06-19", "CASE WHEN d < '2024-01-01' THEN 100 + extract(year FROM d) - 2015 " +
        "WHEN d < '2024-06-12' THEN 103 ELSE 104.5 END"),
      levels(9122, "2023-01-01", "2024-06-19", "100"),
      map(9121, "FREQUENCY", """{"allStations":false,"stationIds":[9121,9122],"stats":[{"stat":"DRY_5","name":"sec","classUsed":1},""" +
        """{"stat":"MEDIAN_5","name":"médiane","classUsed":2},{"stat":"WET_5","name":"humide","classUsed":3}],""" +
        """"validOnly":false,"isMonthTrend":false,"isAverageTrend":false}""", "date", "2024-06-20"))
    runMaps()
    assertEquals(Seq("9121 2024-06-19 < humide 106.20 3 0 -", "9122 2024-06-20 - - - - ind_NotEnoughData3"), indicators(9121))
    assertEquals((1, 100.0, 1, new DateTime(2024, 6, 20, 0, 0)), mapState(9121))
  }

  @Test def frequencyStatTrendRules(): Unit = {
    // Week 23 means 30 (2020) and 10 (2021): with stabilityPercent 10 the stable band is 0.1 / 2 * 20 = 1.
    TestApp.sql("INSERT INTO chroniques_brutes (codepiezometre, typeid, datemesure, valeurmesure) VALUES " +
      "(9141, 5, '2020-06-03', 30), (9141, 5, '2021-06-09', 10)")
    val controller = TestApp.app.injector.instanceOf[FrequencyStatPiezoController]
    val params = FrequencyStatFilter(stats = Nil, validOnly = false, isMonthTrend = false, monthTrendDays = None,
      isAverageTrend = false, averageTrendMargin = None, nbYearsHistoRequired = None, nbDaysWithoutMeasuresMax = None,
      stabilityPercent = Some(10), refUsed = None, customVCN3 = None, customCalculMethod = None, customCalculDailyGroup = None,
      customCalculNbDays = None)
    val last = MeasureLight(new DateTime(2022, 6, 8, 0, 0), 12)
    def trend(previous: Double*): Option[Int] = TestApp.database.withConnection { implicit c =>
      controller.calculateTrend(MapSituation(9141, typeId = Some(5)), params, 9141, last,
        previous.map(MeasureLight(new DateTime(2022, 5, 30, 0, 0), _)) :+ last, None,
        FrequencyStatResult(9141, 9141, last.date, last.date), Nil).trend
    }
    // stable within the band (bounds included), rise, fall, no measure a week before
    assertEquals(Seq(Some(2), Some(2), Some(0), Some(1), Some(3)), Seq(trend(11), trend(13), trend(10.9), trend(13.1), trend()))
  }

  @Test def exportWritesTheResultsWithTheirReferentials(): Unit = {
    standIns
    TestApp.sql("INSERT INTO piezometres VALUES (9131, 'P9131', 'Puits'), (9132, 'P9132', NULL)",
      levels(9131, "2024-01-01", "2024-01-03", "50 + (d::date - '2024-01-01'::date)"),
      "INSERT INTO station_locations VALUES ('piezometry', 9131, '45234', 619000.5, 6755000.5, 26)",
      "INSERT INTO cities VALUES ('45234', 'Orléans') ON CONFLICT DO NOTHING",
      "INSERT INTO watermasses VALUES ('ME9131', 'Calcaires') ON CONFLICT DO NOTHING",
      "INSERT INTO aquifers VALUES ('AQ9131', 'Beauce') ON CONFLICT DO NOTHING",
      "INSERT INTO station_watermass_links VALUES ('piezometry', 9131, 'ME9131')",
      "INSERT INTO station_aquifer_links VALUES ('piezometry', 9131, 'AQ9131')",
      """INSERT INTO iaeau_calculated_indicators (indicatortype, mapsituationid, stationtype, stationid, simulationdate, date,
         thresholdname, thresholdvalue, resultclass, trend, comment) VALUES
         ('IPS', 9131, 'piezometry', 9131, '2024-06-20', '2024-06-20', 'dry5y', -0.912, '2', 1, NULL),
         ('IPS', 9131, 'piezometry', 9132, '2024-06-20', '2024-06-20', NULL, NULL, NULL, NULL, 'ind_NotEnoughData10'),
         ('IPS', 9131, 'piezometry', 9131, '2024-05-20', '2024-05-20', 'dry10y', -1.5, '1', 2, NULL)""")
    TestApp.app.injector.instanceOf[MapSituationExport].manageExport("piezometry",
      MapSituation(9131, indicatorType = Some("IPS"), typeId = Some(-1), exportCSV = Some(true)), 9100)
    val lines = Files.readAllLines(Paths.get(sys.env("EXPORT_DIR"), "EXPORT", "situation_piezometry_9131.csv"), UTF_8)
    // Only the latest simulation date is exported, one line per station after the header.
    assertEquals(3, lines.size)
    assertEquals("P9131;Orléans [45234];Puits;20/06/2024;5 – 10 ans sec;2;-1;-0.91;;619000.5;6755000.5;26;45234;Orléans;45;" +
      "Loiret;ME9131;Calcaires;Beauce;50.0;01/01/2024;52.0;03/01/2024;100.0", lines.get(1))
    assertEquals("P9132;;;20/06/2024;;;;;Pas assez d'historique (10 années requises);;;;;;;;;;;;;;;", lines.get(2))
  }
}
