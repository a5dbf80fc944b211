/*
 * Checks the three pollution read RPCs against a lazily inserted set of H3-coded parameters,
 * activities and installations on treatment plants 3001 and 3002. `rpc` forces those rows before
 * each call, and `error` reads the numeric error field returned for a badly shaped request.
 * Replies are compared as parsed JSON, where object key order is ignored but array order counts.
 */
import fr.aquasys.rabbitmq.api.constant.RiskRouting
import org.junit.Assert.assertEquals
import org.junit.Test
import play.api.libs.json.{JsValue, Json}

object PollutionTest {
  // Rows of this file: codes H3*, treatment plants 3001 and 3002.
  lazy val rows: Unit = TestApp.sql(
    "INSERT INTO pollution_parameters VALUES ('H3P1','Nitrates'), ('H3P2','Phosphore'), ('H3P3','Zinc')",
    "INSERT INTO pollution_activities VALUES ('H3A','Elevage',1), ('H3B','Laiterie',2)",
    "INSERT INTO pollution_activity_parameters VALUES ('H3A','H3P1',5), ('H3A','H3P2',3), ('H3B','H3P1',2), ('H3B','H3P3',4)",
    """INSERT INTO pollution_installations VALUES
       ('H3I1','Porcherie','01004','Amberieu',850000,6540000,2154,true,false,true,3001),
       ('H3I2','Fromagerie','01053','Bourg',870000,6560000,2154,false,true,true,3001),
       ('H3I3','Ferme','01004','Amberieu',851000,6541000,2154,false,false,false,3001),
       ('H3I4','Cremerie','02001','Laon',700000,6900000,2154,true,true,true,3002)""",
    """INSERT INTO pollution_installation_activities VALUES ('H3I1','H3A','2020-01-01',NULL), ('H3I2','H3B','2015-01-01','2018-12-31'),
       ('H3I3','H3A','2022-01-01',NULL), ('H3I4','H3B',NULL,NULL)""")
}

class PollutionTest {
  import PollutionTest.rows

  /**
   * Evaluating `rows` as a statement forces the lazy insert once, before the first call of any
   * test.
   */
  private def rpc(routingKey: String, json: String): JsValue = { rows; Json.parse(TestApp.rpc(routingKey, json)) }

  private def error(routingKey: String, json: String): Int = (rpc(routingKey, json) \ "error").as[Int]

  @Test def activitiesOfTwoParameters(): Unit = {
    // Array order counts: the links come in descending rate, 5, 4, then 2.
    assertEquals(Json.parse("""[{"activityCode":"H3A","rate":5,"parameterCode":"H3P1"},{"activityCode":"H3B","rate":4,"parameterCode":"H3P3"},
        {"activityCode":"H3B","rate":2,"parameterCode":"H3P1"}]"""),
      rpc(RiskRouting.RISK_POLLUTION_ACTIVITY_READ, """{"codes":["H3P1","H3P3"]}"""))
    // `codes` given as a string rather than an array gives 400.
    assertEquals(400, error(RiskRouting.RISK_POLLUTION_ACTIVITY_READ, """{"codes":"H3P1"}"""))
  }

  @Test def parametersOfAnActivity(): Unit = {
    assertEquals(Json.parse("""[{"parameter":"H3P1","rate":5},{"parameter":"H3P2","rate":3}]"""),
      rpc(RiskRouting.RISK_POLLUTION_PARAMETER_READ, """{"code":"H3A"}"""))
    // This read takes a single `code`; a `codes` array gives 400.
    assertEquals(400, error(RiskRouting.RISK_POLLUTION_PARAMETER_READ, """{"codes":["H3A"]}"""))
  }

  @Test def sourcesOfTwoParameters(): Unit = {
    val sources = rpc(RiskRouting.RISK_POLLUTION_PARAMS_READ, """{"STEPId":3001,"parameters":["H3P2","H3P3"]}""").as[Seq[JsValue]]
    assertEquals(Json.parse("""{"parameterCode":"H3P3","parameterName":"Zinc","installationName":"Fromagerie","identifier":"H3I2",
        "city":"01053","cityName":"Bourg","priority":4,"activityCode":"H3B","activityName":"Laiterie","activityCategory":2,
        "x":870000,"y":6560000,"projection":2154,"icpe":false,"dischargeAgreement":true,"inActivity":true}"""), sources.head)
    // Sources come in descending priority: H3P3 through H3B at rate 4, then the two H3P2 sources
    // at rate 3.
    assertEquals(Seq("H3I2/H3P3", "H3I1/H3P2", "H3I3/H3P2"), sources.map(s => (s \ "identifier").as[String] + "/" + (s \ "parameterCode").as[String]))
    // A string STEPId gives 400.
    assertEquals(400, error(RiskRouting.RISK_POLLUTION_PARAMS_READ, """{"STEPId":"3001"}"""))
  }

  @Test def eachFilterOfTheSources(): Unit = {
    def installations(filter: String): Seq[String] =
      // Sorted, so only the set of installations is compared.
      rpc(RiskRouting.RISK_POLLUTION_PARAMS_READ, s"""{"parameters":["H3P1"]$filter}""").as[Seq[JsValue]].map(s => (s \ "identifier").as[String]).sorted
    assertEquals(Seq("H3I1", "H3I2", "H3I3", "H3I4"), installations(""))
    assertEquals(Seq("H3I4"), installations(""","STEPId":3002"""))
    // Only H3I3 has its in-activity column false.
    assertEquals(Seq("H3I3"), installations(""","inActivity":false"""))
    assertEquals(Seq("H3I1", "H3I4"), installations(""","icpe":true"""))
    assertEquals(Seq("H3I2", "H3I4"), installations(""","dischargeAgreement":true"""))
    // Excludes H3I2, whose activity ended 2018-12-31. H3I4, with no dates, is kept.
    assertEquals(Seq("H3I1", "H3I3", "H3I4"), installations(""","startDate":"2019-06-01""""))
    // Excludes H3I3, whose activity starts 2022-01-01.
    assertEquals(Seq("H3I1", "H3I2", "H3I4"), installations(""","endDate":"2021-01-01""""))
    // No parameters: every parameter of the installations.
    assertEquals(Seq("H3P1", "H3P2", "H3P3"), rpc(RiskRouting.RISK_POLLUTION_PARAMS_READ, """{"STEPId":3001}""").as[Seq[JsValue]]
      .map(s => (s \ "parameterCode").as[String]).distinct.sorted)
  }
}
