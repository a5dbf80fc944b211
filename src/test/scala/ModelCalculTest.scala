/*
 * Runs the model calculation jobs end to end and checks what they store. The lazy `fixture` starts
 * the prediction stub server and inserts piezometer 7001, pluviometers 7002 and 7003 and their
 * daily series once per JVM. `run` inserts `iaeau_models` rows and sends one job message, so every
 * model given in a call is calculated by the same job. The tests then read back model status (2 as
 * inserted for manual runs, 1 after success, 3 after failure) and the rows of
 * `iaeau_pred_measures`. The lazy `farm` adds an exploitation for the Optirrig and territory jobs,
 * which `alone` isolates from exploitations and RSEau settings that are not this file's.
 */
import anorm.SqlParser.{double, get, int, scalar}
import anorm._
import fr.aquasys.rabbitmq.api.constant.RiskRouting
import org.joda.time.DateTime
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test

/** Model jobs (ids 7001-7499): piezometer 7001 with three years of daily levels, its ERA5 and MF pluviometers 7002 and 7003. */
object ModelCalculTest {
  /**
   * Evaluated only on first touch, so all tests share these rows and the stub server is started
   * once.
   */
  lazy val fixture: Unit = {
    servers.PredictionServer.start(9102, "stubs/servers/prediction-chains.json")
    // `%s` takes a span such as "3 years". The series runs from that long ago up to yesterday, one
    // point a day at noon, so today has no measure and the last level is always yesterday's.
    val days = "generate_series(date_trunc('day', now()) - interval '%s' + interval '12 hours', date_trunc('day', now()) - interval '1 day' + interval '12 hours', interval '1 day') d"
    // Levels are 100 + 2·sin(2π·doy/365), rounded to 3 decimals, so they stay within 98 to 102.
    // 7002 gets rain doy mod 7, ETP 2, temperature 12 and type 5 through ELSE, 150. 7003 has rain
    // only, so its ETP series is empty.
    TestApp.sql(
      "INSERT INTO piezometres VALUES (7001, 'P7001', 'Piezo 7001')",
      "INSERT INTO pluviometres VALUES (7002, 'ERA5_7002', 'ERA5 7002'), (7003, 'MF_7003', 'MF 7003')",
      """INSERT INTO station_data_types VALUES ('piezometry', -1, 'Niveau'), ('pluviometry', 1, 'Pluie'), ('pluviometry', 3, 'ETP'),
         ('pluviometry', 4, 'Température'), ('pluviometry', 5, 'Rayonnement') ON CONFLICT DO NOTHING""",
      "INSERT INTO station_links VALUES (1, 'P7001', 2, 7002)",
      s"""INSERT INTO chroniques_brutes (codepiezometre, typeid, datemesure, valeurngf)
         SELECT 7001, -1, d, round((100 + 2 * sin(2 * pi() * extract(doy from d) / 365.0))::numeric, 3) FROM ${days.format("3 years")}""",
      s"""INSERT INTO chroniques_pluvio (codepluviometre, typeid, datemesure, valeurmesure)
         SELECT s, t, d, CASE t WHEN 1 THEN extract(doy from d)::int % 7 WHEN 3 THEN 2 WHEN 4 THEN 12 ELSE 150 END
         FROM ${days.format("2 years")}, (VALUES (7002, 1), (7002, 3), (7002, 4), (7002, 5), (7003, 1)) v(s, t)""")
  }

  /** Inserts the models (id, type, name, params, chain, horizon, mode, extra columns) to calculate and runs the job. */
  def run(routingKey: String, models: String*): String = {
    // Forces the fixture so the station and its measures exist before any model row points at
    // them.
    fixture
    // Each model is a parenthesised tuple in this column order. All INSERTs run before the single
    // job message below.
    TestApp.sql(models.map(m => s"""INSERT INTO iaeau_models (idmodel, idstation, stationtype, typeid, typemodel, name, params, chaincode,
      horizon, horizonmode, calculationmode, simulationdate, simulationenddate, recurperiod, status, scheduled) VALUES $m"""): _*)
    // Returns the job's raw reply. The reply carries back the jobExecutionId sent here, 7000.
    TestApp.job(routingKey, """{"jobExecutionId": 7000, "jobId": 7, "user": "test"}""")
  }

  /**
   * Sends `sql` as given and parses every returned row with `parser`.
   */
  def query[T](sql: String, parser: RowParser[T]): List[T] = TestApp.database.withConnection(implicit c => SQL(sql).as(parser.*))

  /**
   * `head` throws if no model has that id, so a missing row fails the test rather than returning a
   * default.
   */
  def status(idModel: Int): Int = query(s"SELECT status FROM iaeau_models WHERE idmodel = $idModel", int("status")).head

  /** (series, value, min, max) of the model's predictions, by date. */
  def predictions(idModel: Int): List[(Option[String], Option[Double], Option[Double], Option[Double])] =
    // Ordered by horizonclass then date. PostgreSQL puts NULL classes last, and `partition` keeps
    // this order inside each group, so each series is read earliest date first.
    query(s"SELECT * FROM iaeau_pred_measures WHERE idmodel = $idModel ORDER BY horizonclass, date",
      (get[Option[String]]("horizonclass") ~ get[Option[Double]]("value") ~ get[Option[Double]]("minvalue") ~ get[Option[Double]]("maxvalue"))
        .map { case c ~ v ~ min ~ max => (c, v, min, max) })

  /**
   * Yesterday's noon level, the newest measure, from which most models are expected to start.
   */
  def lastLevelValue: Double =
    query("SELECT valeurngf FROM chroniques_brutes WHERE codepiezometre = 7001 ORDER BY datemesure DESC LIMIT 1", scalar[Double]).head

  /** Exploitation 7401 (login farmer7401) with land 7411 of 4 ha on pluviometer 7002, and 10 weekly counter volumes of 400 m3 this year. */
  lazy val farm: Unit = {
    // Ten volumes of 400 m3, one every 7 days from January 5th, make 4000 m3 for the year. The
    // generic measures tie land 7411 to pluviometer 7002 and piezometer 7001 through their
    // valuestr keys.
    fixture
    TestApp.sql("INSERT INTO contributors VALUES (7401, 'Ferme 7401')",
      "INSERT INTO exploitations VALUES (7401, 'farmer7401', 7401)",
      "INSERT INTO exploitation_lands VALUES (7401, 7411, 4.0)",
      "INSERT INTO exploitation_samplings VALUES (7401, 7421)",
      "INSERT INTO counter_volumes SELECT 7421, date_trunc('year', now()) + interval '4 days' + n * interval '7 days', 400 FROM generate_series(0, 9) n",
      "INSERT INTO generic_measures (objecttype, objectid, measuretype, valuestr, value) VALUES (1, 7411, 1, 'pluvioId', 7002), (1, 7411, 1, 'piezoId', 7001)")
  }

  /**
   * Runs body with no other exploitation and no RSEau setting than this file's (the Optirrig and territory jobs run on all of them),
   * then puts the others back.
   */
  def alone(body: => Unit): Unit = {
    // Each pair is a table and the condition selecting the rows that are not this file's.
    val others = Seq("exploitations" -> "id <> 7401", "sieau_parameters" -> "parameter LIKE 'RSEau%'")
    // For each table, copies the matching rows into `others_<table>` before deleting them, so they
    // can be put back.
    TestApp.sql(others.flatMap { case (t, w) => Seq(s"CREATE TABLE others_$t AS SELECT * FROM $t WHERE $w", s"DELETE FROM $t WHERE $w") }: _*)
    // Runs even if body throws. It first deletes rows matching the condition that body added, such
    // as exploitation 7402 in the territory test, then reinserts the saved rows and drops the
    // copy.
    try body finally TestApp.sql(others.flatMap { case (t, w) =>
      Seq(s"DELETE FROM $t WHERE $w", s"INSERT INTO $t SELECT * FROM others_$t", s"DROP TABLE others_$t") }: _*)
  }

  /** The values after the name of a model without params, horizon nor mode, to calculate. */
  val noParams = "NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, 2, false"
}

/**
 * Each test uses its own model ids, so prediction rows from one test never satisfy another's
 * queries.
 */
class ModelCalculTest {
  import ModelCalculTest._

  @Test def auguresStoresTheForecastAndItsIntervalFromThePastYears(): Unit = {
    // The reply must be the OK status with the jobExecutionId of the message.
    assertEquals("""{"status":"OK","jobExecutionId":7000}""", run(RiskRouting.RISK_JOB_MODELS_MANUAL,
      """(7201, 7001, 'piezometry', -1, 'AUGURES', 'Augures', '{"lineToTake":"interval","nbYearsToTake":2}', NULL, 10, 'days', 'lastMeasure', NULL, NULL, NULL, 2, false)"""))
    assertEquals(1, status(7201))
    // Rows whose class names the confidence interval are the band; every other row, including a
    // NULL class, is the forecast.
    val (interval, forecast) = predictions(7201).partition(_._1.contains("Intervale de confiance"))
    // the last measure then 10 days; each day's interval spans the average and the 2 years kept (which differ after day 0)
    assertEquals(11, forecast.length)
    assertEquals(Some(lastLevelValue), forecast.head._2)
    assertEquals(11, interval.length)
    // Interval and forecast rows are paired by position, both in date order, so each day's
    // forecast lies within that day's bounds.
    assertTrue(interval.zip(forecast).forall { case (i, f) => i._3.get <= f._2.get && f._2.get <= i._4.get })
    // Day 0 is skipped, since the band may collapse to a point on the last measure.
    assertTrue(interval.tail.forall(i => i._3.get < i._4.get))
  }

  @Test def tarriCarriesTheTrendOfTheLastSensibilityPoints(): Unit = {
    run(RiskRouting.RISK_JOB_MODELS_MANUAL,
      """(7202, 7001, 'piezometry', -1, 'TARRI_BRGM', 'Tarri', '{"sensibility":2}', NULL, 4, 'days', 'lastMeasure', NULL, NULL, NULL, 2, false)""")
    assertEquals(1, status(7202))
    // The three newest levels, newest first. With sensibility 2 the slope spans two days, so slope
    // = (newest − third newest) / 2 per day.
    val levels = query("SELECT valeurngf FROM chroniques_brutes WHERE codepiezometre = 7001 ORDER BY datemesure DESC LIMIT 3", double("valeurngf"))
    val slope = (levels.head - levels(2)) / 2
    val values = predictions(7202).map(_._2.get)
    assertEquals(5, values.length)
    // The last measure then 4 days: the value i days on must be newest + slope·i within 0.006.
    values.zipWithIndex.foreach { case (v, i) => assertEquals(levels.head + slope * i, v, 0.006) }
  }

  /**
   * The chain codes PERCEPTRON_DEMO and PERCEPTRON_GAP are looked up in the stub server's chain
   * file.
   */
  @Test def perceptronRunsItsChainBindingsAndShiftsThePredictionsToTheLastLevel(): Unit = {
    // 7209's chain also binds the ETP of 7003, which has no measures: that input is sent empty
    run(RiskRouting.RISK_JOB_MODELS_MANUAL,
      """(7203, 7001, 'piezometry', -1, 'PERCEPTRON', 'Perceptron', '{}', 'PERCEPTRON_DEMO', 7, 'days', 'lastMeasure', NULL, NULL, NULL, 2, false)""",
      """(7209, 7001, 'piezometry', -1, 'PERCEPTRON', 'Gap', '{}', 'PERCEPTRON_GAP', 7, 'days', 'lastMeasure', NULL, NULL, NULL, 2, false)""")
    assertEquals(1, status(7203))
    val rows = predictions(7203)
    // maxFrame 7 of the chain's perceptron node; the first prediction starts from the last level
    assertEquals(7, rows.length)
    assertEquals(lastLevelValue, rows.head._2.get, 1e-9)
    assertTrue(rows.forall(r => r._3.get <= r._2.get && r._2.get <= r._4.get))
    // 7209 must succeed and give exactly the same rows as 7203, despite its empty ETP input.
    assertEquals((1, rows), (status(7209), predictions(7209)))
  }

  @Test def pmcGenericKeepsTheWeeksWithinItsHorizon(): Unit = {
    run(RiskRouting.RISK_JOB_MODELS_MANUAL,
      """(7204, 7001, 'piezometry', -1, 'PMC_GENERIC', 'PMC', '{"piezoId":7001,"piezoCode":"P7001","scenario":2,"horizon":21}', NULL, 21, 'days', 'lastMeasure', NULL, NULL, NULL, 2, false)""")
    assertEquals(1, status(7204))
    val rows = predictions(7204)
    // A 21-day horizon gives 3 rows, the first being the last level, and each row has both bounds.
    assertEquals(3, rows.length)
    assertEquals(lastLevelValue, rows.head._2.get, 1e-9)
    assertTrue(rows.forall(r => r._3.isDefined && r._4.isDefined))
  }

  @Test def scikitLearnRunsAsynchronouslyWithItsLearning(): Unit = {
    fixture
    // Pre-existing learning for model 7205. The final count of 1 shows the run reuses it rather
    // than adding a row.
    TestApp.sql("""INSERT INTO iaeau_learnings (idstation, stationtype, modeltype, apprentissageid, learningdate, status, idmodel)
                   VALUES (7001, 1, 'SCIKIT_LEARN_GENERIC', 'learning-7205', now(), 1, 7205)""")
    run(RiskRouting.RISK_JOB_MODELS_MANUAL, """(7205, 7001, 'piezometry', -1, 'SCIKIT_LEARN_GENERIC', 'Scikit',
      '{"stations":[{"id":7001,"code":"P7001","typeName":"piezometry","dataTypes":[-1]},{"id":7002,"code":"ERA5_7002","typeName":"pluviometry","dataTypes":[1]},{"id":7003,"code":"MF_7003","typeName":"pluviometry","dataTypes":[1]}],"area95":true}',
      NULL, 5, 'days', 'lastMeasure', NULL, NULL, NULL, 2, false)""")
    assertEquals(1, status(7205))
    // `area95` gives a 95 % band. Forecast rows are the last measure plus 5 days, all flat at the
    // last level, and there are 5 band rows.
    val (bands, forecast) = predictions(7205).partition(_._1.contains("Intervale de confiance 95 %"))
    assertEquals(6, forecast.length)
    assertTrue(forecast.forall(_._2.contains(lastLevelValue)))
    assertEquals(5, bands.length)
    assertEquals(1, query("SELECT count(*) FROM iaeau_learnings WHERE idmodel = 7205", scalar[Long]).head)
  }

  @Test def malformedParamsSetStatus3AndTheOtherModelsStillRun(): Unit = {
    // Station 7999 has no piezometer and 7206 lacks `lineToTake`. Both fail with status 3 while
    // 7207, in the same job, still stores the last measure plus 3 days, and 7206 stores nothing.
    run(RiskRouting.RISK_JOB_MODELS_MANUAL,
      """(7200, 7999, 'piezometry', -1, 'TARRI_BRGM', 'Unknown station', '{"sensibility":3}', NULL, 3, 'days', 'lastMeasure', NULL, NULL, NULL, 2, false)""",
      """(7206, 7001, 'piezometry', -1, 'AUGURES', 'Bad', '{"nbYearsToTake":2}', NULL, 10, 'days', 'lastMeasure', NULL, NULL, NULL, 2, false)""",
      """(7207, 7001, 'piezometry', -1, 'TARRI_BRGM', 'Good', '{"sensibility":3}', NULL, 3, 'days', 'lastMeasure', NULL, NULL, NULL, 2, false)""")
    assertEquals(3, status(7200))
    assertEquals(3, status(7206))
    assertEquals(1, status(7207))
    assertEquals(0, predictions(7206).length)
    assertEquals(4, predictions(7207).length)
  }

  @Test def arimaForecastsAtItsHorizonStepAndSetsItsStatus(): Unit = {
    run(RiskRouting.RISK_JOB_MODELS_MANUAL,
      """(7221, 7001, 'piezometry', -1, 'ARIMA', 'Arima', '{"p":2,"d":1,"q":0}', NULL, 3, 'weeks', 'lastMeasure', NULL, NULL, NULL, 2, false)""")
    assertEquals(1, status(7221))
    // Weekly means of every level, oldest week first. `weeks.last` is the newest, possibly
    // partial, week.
    val weeks = query("""SELECT avg(valeurngf) AS v FROM chroniques_brutes WHERE codepiezometre = 7001 GROUP BY date_trunc('week', datemesure)
      ORDER BY date_trunc('week', datemesure)""", double("v"))
    val (interval, forecast) = predictions(7221).partition(_._1.contains("Intervale de confiance"))
    // the last weekly mean, then 3 weeks; the interval is the spread of the weekly means
    assertEquals(List.fill(4)(weeks.last), forecast.map(_._2.get))
    assertEquals(3, interval.length)
    // Each band row spans exactly the lowest and highest weekly means, within 1e-9.
    assertTrue(interval.forall(i => Math.abs(i._3.get - weeks.min) < 1e-9 && Math.abs(i._4.get - weeks.max) < 1e-9))
  }

  @Test def meteoNappesStoresOneLinePerScenarioFromTheLastMeasure(): Unit = {
    run(RiskRouting.RISK_JOB_MODELS_MANUAL, "(7222, 7001, 'piezometry', -1, 'METEO_NAPPES', 'Meteo', NULL, NULL, 10, 'days', NULL, NULL, NULL, NULL, 2, false)")
    assertEquals(1, status(7222))
    // Groups by scenario name. `.get` fails the test if any row lacks a class.
    val byScenario = predictions(7222).groupBy(_._1.get).map { case (k, rows) => k -> rows.map(_._2.get) }
    assertEquals(Set("Très sec", "Sec", "Normal", "Humide", "Très humide"), byScenario.keySet)
    // Each scenario has 11 points starting from the last level, and from day 1 the dry, normal and
    // wet scenarios stay in that order.
    assertTrue(byScenario.values.forall(line => line.length == 11 && line.head == lastLevelValue))
    assertTrue((1 to 10).forall(i => byScenario("Très sec")(i) <= byScenario("Normal")(i) && byScenario("Normal")(i) <= byScenario("Très humide")(i)))
  }

  @Test def optirrigStoresTheLandResultsAndFailsOnALandWithoutArea(): Unit = {
    farm
    alone {
      run(RiskRouting.RISK_JOB_MODELS_MANUAL, s"(7223, 7001, 'piezometry', -1, 'OPTIRRIG', 'Optirrig', $noParams)")
      assertEquals(1, status(7223))
      // Exactly one result row for land 7411, with positive eee and pse values.
      assertEquals(1, query("SELECT count(*) FROM rseau_results WHERE landid = 7411 AND eee > 0 AND pse > 0", scalar[Long]).head)
      assertEquals(List("RU50", "RU70"), query("SELECT namestrategy FROM rseau_strategies WHERE landid = 7411 ORDER BY 1", scalar[String]))
      // The busy flag must be back to false after the run.
      assertEquals(List("false"), query("SELECT value FROM sieau_parameters WHERE parameter = 'RSEau_model_is_busy'", scalar[String]))
      // A NULL area and status 2 queue 7223 again for a second manual job, which must fail with
      // status 3 and still clear the busy flag. `finally` restores the area, since the lazy `farm`
      // never reinserts it.
      TestApp.sql("UPDATE exploitation_lands SET area = NULL WHERE land_id = 7411", "UPDATE iaeau_models SET status = 2 WHERE idmodel = 7223")
      try {
        TestApp.job(RiskRouting.RISK_JOB_MODELS_MANUAL, """{"jobExecutionId": 7001, "jobId": 7}""")
        assertEquals(3, status(7223))
        assertEquals(List("false"), query("SELECT value FROM sieau_parameters WHERE parameter = 'RSEau_model_is_busy'", scalar[String]))
      } finally TestApp.sql("UPDATE exploitation_lands SET area = 4.0 WHERE land_id = 7411")
    }
  }

  @Test def territoryAgriStoresItsYearlySeriesAsGenericMeasures(): Unit = {
    farm
    alone {
      // a second exploitation, without land: no doses
      TestApp.sql("INSERT INTO contributors VALUES (7402, 'Ferme 7402')", "INSERT INTO exploitations VALUES (7402, 'farmer7402', 7402)")
      run(RiskRouting.RISK_JOB_MODELS_MANUAL, s"(7224, 7001, 'piezometry', -1, 'TERRITORY_AGRI', 'Territoire', $noParams)")
    }
    assertEquals(1, status(7224))
    val rows = query("SELECT value1, value4 FROM generic_measures WHERE objecttype = 0 AND objectid = 0 AND measuretype = 2 ORDER BY date",
      (double("value1") ~ double("value4")).map { case v1 ~ v4 => (v1, v4) })
    // One row per day of the current year, 365 or 366.
    assertEquals(new DateTime().dayOfYear().getMaximumValue, rows.length)
    // the farm's irrigation: 10 x 400 m3 / 10 / 4 ha, cumulated to the end of the year
    assertEquals(100, rows.map(_._1).sum, 1e-6)
    assertEquals(100, rows.last._2, 1e-6)
    // a failed run (a land without area) sets status 3
    TestApp.sql("UPDATE exploitation_lands SET area = NULL WHERE land_id = 7411", "UPDATE iaeau_models SET status = 2 WHERE idmodel = 7224")
    try {
      // Also run inside `alone`, because this job reads every exploitation.
      alone(TestApp.job(RiskRouting.RISK_JOB_MODELS_MANUAL, """{"jobExecutionId": 7002, "jobId": 7}"""))
      assertEquals(3, status(7224))
    } finally TestApp.sql("UPDATE exploitation_lands SET area = 4.0 WHERE land_id = 7411")
  }

  @Test def calculationModesAndRecurrenceSteps(): Unit = {
    fixture
    // an older run of the lastMeasure model, purged once the new one is stored
    TestApp.sql("""INSERT INTO iaeau_pred_measures (stationtype, idstation, typeid, idmodel, modeltype, source, simulationdate, date, value, horizon, horizonmode,
         insertdate, updatedate, updatelogin) VALUES ('piezometry', 7001, -1, 7215, 'TARRI_BRGM', 'Last', now() - interval '30 days',
         now() - interval '29 days', 1, 3, 'days', now(), now(), 'test')""")
    // Only the name varies: sensibility 3, horizon 3 days.
    val tarri = """'TARRI_BRGM', '%s', '{"sensibility":3}', NULL, 3, 'days'"""
    // Scheduled rows are inserted with status 1 and scheduled true, unlike the manual ones.
    run(RiskRouting.RISK_JOB_MODELS_SCHEDULED,
      s"(7211, 7001, 'piezometry', -1, ${tarri.format("Days")}, 'period', now() - interval '3 days', now() + interval '5 days', NULL, 1, true)",
      s"(7212, 7001, 'piezometry', -1, ${tarri.format("Weeks")}, 'period', now() - interval '20 days', NULL, 'weeks', 1, true)",
      s"(7213, 7001, 'piezometry', -1, ${tarri.format("Months")}, 'period', now() - interval '75 days', NULL, 'months', 1, true)",
      s"(7214, 7001, 'piezometry', -1, ${tarri.format("Date")}, 'date', now() - interval '50 days', NULL, NULL, 1, true)",
      s"(7215, 7001, 'piezometry', -1, ${tarri.format("Last")}, 'lastMeasure', NULL, NULL, NULL, 1, true)")
    // Distinct simulation dates of a model as ISO local dates, in order.
    def runs(idModel: Int) = query(s"SELECT DISTINCT simulationdate FROM iaeau_pred_measures WHERE idmodel = $idModel ORDER BY 1", get[DateTime](1))
      .map(_.toLocalDate.toString)
    def day(date: DateTime) = date.toLocalDate.toString
    // period: from the simulation date to the last measure (before the end date), a run per day, week or month; date: one run
    assertEquals(List(3, 2, 1).map(i => day(new DateTime().minusDays(i))), runs(7211))
    assertEquals(List(20, 13, 6).map(i => day(new DateTime().minusDays(i))), runs(7212))
    // Monthly from 75 days ago: three dates fit before the last measure.
    assertEquals(Iterator.iterate(new DateTime().minusDays(75))(_.plusMonths(1)).take(3).map(day).toList, runs(7213))
    assertEquals(List(day(new DateTime().minusDays(50))), runs(7214))
    // lastMeasure runs at yesterday only; the older 7215 run is gone.
    assertEquals(List(day(new DateTime().minusDays(1))), runs(7215))
    assertTrue(Seq(7211, 7212, 7213, 7214, 7215).forall(status(_) == 1))
  }
}
