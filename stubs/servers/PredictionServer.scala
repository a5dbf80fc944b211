// Stand-in for the prediction service at IAEAU_URL (fr.aquasys.daeau.iaeau.IAEauCallUtil and ScikitLearnGenericModel call it):
// synchronous chain runs, chain bindings, and the asynchronous launch and poll, each output computed plainly from the posted inputs.
package servers

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Paths}
import java.time.{Instant, LocalDate, LocalDateTime, ZoneId}
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import com.sun.net.httpserver.HttpServer
import fr.aquasys.daeau.iaeau.model.{AquasysData, AquasysDataColumn, IAVal}
import play.api.libs.json.{JsValue, Json}

import scala.collection.immutable.TreeMap
import scala.util.{Failure, Success, Try}

/**
 * Answers, on loopback:
 *   GET  /scheduler/sieau/chain/{code}/bindings → the chain's nodes, from the JSON data file {"<code>": [bindings], ...}
 *        (read again at each request); 404 for a chain not in it
 *   POST /scheduler/sieau/chain/{code}         → {"outputsToTake":[id],"inputs":[AquasysData]}: a JSON array of the
 *        outputs, in outputsToTake order; a computation that fails (e.g. a missing input) answers its message in the
 *        "error" of the first output
 *   POST /scheduler/sieauAsync/chain/{code}    → computes at once and answers {"chainId","experimentId"}
 *   POST /scheduler/sieauAsync/results         → {"status":"DONE","data":[the wanted outputs]} ({"status":"ERROR",..} if unknown)
 * The rules, per chain (inputs matched by AquasysData id; dates are epoch millis; "the spread" is the min and max of
 * the posted series):
 *   AUGURE_SIEAU   1 [Date,Data] daily, 2 [[horizon, average]] → 3 rows [date, Mediane, Moyenne, <year>...] and 4 one
 *                  row of probabilities (1 for Mediane and Moyenne, 1/n for each of the n years). A year's line is the
 *                  last value plus that year's change from the same day; Mediane/Moyenne across the years; with no past
 *                  year, the last value carried.
 *   TARRI_BRGM     1 [Date,Data], 2 [[horizon, sensibility s]] → 3 [date, value]: the trend of the last s steps carried
 *                  over horizon steps of the input's own step (day, week or month); 4 [[slope]].
 *   ARIMA          1 [Date,Data], 2 [[horizon,p,d,q]] → 3 [date, value, min, max]: the last value carried over horizon
 *                  steps, min/max the spread.
 *   METEO_NAPPES   1 [Date,Valeur] daily, 2 [[horizon]] → 3 [Date, Très sec, Sec, Normal, Humide, Très humide]: the
 *                  10/25/50/75/90 % quantiles of the past years' lines (as AUGURE_SIEAU) on each day.
 *   PMC_GENERIQUE  1 weekly level, 2 min / 4 max envelopes → 40 [date, value, min, max] weekly up to the envelopes'
 *                  end: the last level carried, min/max the envelopes at that date (else the spread).
 *   OPTIRRIG       1 [Date,Tension,Restriction], 2 [Date,T,P,ET0], 3 [Date,Dose], 4 one row of parameters per simulation
 *                  → 5 one "<NomSimu>.csv" per simulation, rows [date, irr, irrCum, stress_wlai, stress_wtdm, dr,
 *                  ratio_a, EEE, PSE]: a daily soil bucket of size (tetafc - tetawp) * 1000 mm, full at start, filled by
 *                  P + irr and emptied by kcmax * ET0, the uptake scaled by ks = min(1, reserve / ((1 - kru) * size));
 *                  irr is the posted dose when itest = 0, else (no restriction that day and the reserve below seuilRU %)
 *                  dosap, or the refill when dosap is 0. stress = ks, dr = size - reserve, ratio_a = reserve / size,
 *                  EEE = 100 * cumulated uptake / cumulated water supplied (P + irr), PSE = cumulated uptake (mm).
 *   TERRITOIRE_AGRI several 1 [Date,T,P,ET0,Irr] → 6 "Results.csv" [date, Σ Irr, mean P, mean (P + Irr - ET0), cumulated Σ Irr].
 *   any chain of the data file (perceptron chains): the station inputs → its ending output "Results.csv" [date, value,
 *                  min, max]: the target input's last value carried over maxFrame days (weeks when its station binding
 *                  groups by week), min/max its spread. The target is the idIO "target" of the aquanode-8 binding, else
 *                  the first input.
 *   APP_GENERIC_CHAIN (async) 1 the value to predict; chainParameters EXEC_MODE learn|run, SCIKIT_LEARN_HORIZON h →
 *                  8 "output.csv" rows [date, pred, obs, sd, max99, min99, ..., max50, min50]: learn gives one row per
 *                  input date (pred = the value before) and -1 carries a new learningId; run (learningId required)
 *                  gives h daily rows after the last input, pred the last value carried. The bands are the quantiles
 *                  of the input values around the median; sd its standard deviation.
 */
object PredictionServer {

  private val zone = ZoneId.systemDefault()
  private val experiments = new ConcurrentHashMap[Int, JsValue]()
  private val counter = new AtomicInteger(0)

  def start(port: Int, chainsFile: String): HttpServer = {
    JsonServer.start(port) { exchange =>
      val path = exchange.getRequestURI.getPath.stripPrefix("/scheduler/").split("/").toList
      val body = new String(exchange.getRequestBody.readAllBytes(), UTF_8)
      def bindings(code: String): Option[JsValue] =
        (Json.parse(Files.readAllBytes(Paths.get(chainsFile))) \ code).toOption
      Try((exchange.getRequestMethod, path) match {
        case ("GET", List("sieau", "chain", code, "bindings")) =>
          bindings(code).map(200 -> _).getOrElse(404 -> Json.obj("error" -> s"Unknown chain $code"))
        case ("POST", List("sieau", "chain", code)) if chains.contains(code) || bindings(code).isDefined =>
          200 -> Json.toJson(run(code, Json.parse(body), bindings(code)))
        case ("POST", List("sieauAsync", "chain", code)) if code == "APP_GENERIC_CHAIN" => 200 -> launch(Json.parse(body))
        case ("POST", List("sieauAsync", "results")) => 200 -> results(Json.parse(body))
        case _ => 404 -> Json.obj("error" -> s"Unknown ${exchange.getRequestMethod} ${exchange.getRequestURI.getPath}")
      }) match {
        case Success(result) => result
        case Failure(e) => 400 -> Json.obj("error" -> String.valueOf(e.getMessage))
      }
    }
  }

  private val chains: Map[String, Seq[AquasysData] => Seq[AquasysData]] = Map(
    "AUGURE_SIEAU" -> augures, "TARRI_BRGM" -> tarri, "ARIMA" -> arima, "METEO_NAPPES" -> meteoNappes,
    "PMC_GENERIQUE" -> pmcGeneric, "OPTIRRIG" -> optirrig, "TERRITOIRE_AGRI" -> territoryAgri)

  /** The outputs of a synchronous run, in outputsToTake order. */
  def run(code: String, body: JsValue, bindings: Option[JsValue]): Seq[AquasysData] = {
    val inputs = (body \ "inputs").as[Seq[AquasysData]]
    val wanted = (body \ "outputsToTake").as[Seq[Int]]
    Try(chains.getOrElse(code, perceptron(bindings.get) _)(inputs)) match {
      case Success(outputs) => wanted.flatMap(id => outputs.filter(_.id == id) match {
        case Nil => Seq(AquasysData(id, error = Some(Seq(s"Output $id is not produced by chain $code"))))
        case found => found
      })
      case Failure(e) => wanted.take(1).map(id => AquasysData(id, error = Some(Seq(s"$code: ${e.getMessage}"))))
    }
  }

  // ---- helpers

  private def input(inputs: Seq[AquasysData], id: Int): AquasysData =
    inputs.find(_.id == id).getOrElse(throw new Exception(s"Missing input $id"))

  private def number(ad: AquasysData, row: Int, col: Int): Double =
    ad.data.lift(row).flatMap(_.lift(col)).flatMap(_.value).getOrElse(throw new Exception(s"Missing value [$row][$col] in input ${ad.id}"))

  /** (date, value) of the first two columns, where both are set, ascending. */
  private def series(ad: AquasysData, col: Int = 1): Seq[(Long, Double)] = {
    val s = ad.data.flatMap(r => for (d <- r.headOption.flatMap(_.value); v <- r.lift(col).flatMap(_.value)) yield (d.toLong, v)).sortBy(_._1)
    if (s.isEmpty) throw new Exception(s"No values in input ${ad.id}") else s
  }

  private def dateTime(millis: Long): LocalDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), zone)
  private def millis(date: LocalDateTime): Long = date.atZone(zone).toInstant.toEpochMilli

  /** n dates after the last one, at the step of the last two (month, week or day). */
  private def nextDates(dates: Seq[Long], n: Int): Seq[Long] = {
    val last = dateTime(dates.last)
    val stepDays = if (dates.length < 2) 1 else (dates.last - dates(dates.length - 2)) / 86400000L
    (1 to n).map(i => millis(if (stepDays >= 28) last.plusMonths(i) else if (stepDays >= 7) last.plusWeeks(i) else last.plusDays(i)))
  }

  private def columns(names: String*): Seq[AquasysDataColumn] =
    names.zipWithIndex.map { case (name, i) => AquasysDataColumn(i + 1, name, if (i == 0) "date" else "number") }

  private def row(date: Long, values: Double*): Seq[IAVal] = IAVal(date) +: values.map(IAVal(_))

  private def quantile(values: Seq[Double], p: Double): Double = {
    val sorted = values.sorted
    val position = (sorted.length - 1) * p
    val (low, high) = (position.floor.toInt, position.ceil.toInt)
    sorted(low) + (sorted(high) - sorted(low)) * (position - low)
  }

  /** For each past year with a value at or before the same day: (year, last value + that year's change from that day, day by day). */
  private def pastYears(s: Seq[(Long, Double)], horizon: Int): Seq[(Int, Seq[Double])] = {
    val byDay = TreeMap(s.map { case (d, v) => dateTime(d).toLocalDate -> v }: _*)
    def at(day: LocalDate): Option[Double] = byDay.maxBefore(day.plusDays(1)).map(_._2)
    val last = dateTime(s.last._1).toLocalDate
    Iterator.from(1).map(last.minusYears(_)).takeWhile(!_.isBefore(byDay.firstKey)).flatMap(base => at(base).map(b =>
      (base.getYear, (1 to horizon).map(i => s.last._2 + at(base.plusDays(i)).get - b)))).toSeq
  }

  // ---- chains

  def augures(inputs: Seq[AquasysData]): Seq[AquasysData] = {
    val s = series(input(inputs, 1))
    val horizon = number(input(inputs, 2), 0, 0).toInt
    val years = pastYears(s, horizon)
    val byDay = (0 until horizon).map(i => if (years.isEmpty) Seq(s.last._2) else years.map(_._2(i)))
    val lines = Seq(byDay.map(quantile(_, 0.5)), byDay.map(v => v.sum / v.length)) ++ years.map(_._2)
    val names = Seq("Mediane", "Moyenne") ++ years.map(_._1.toString)
    val dates = (1 to horizon).map(i => millis(dateTime(s.last._1).plusDays(i)))
    Seq(AquasysData(3, columns = columns("Date" +: names: _*), data = dates.indices.map(i => row(dates(i), lines.map(_(i)): _*))),
      AquasysData(4, columns = names.zipWithIndex.map { case (n, i) => AquasysDataColumn(i + 1, n, "number") },
        data = Seq((Seq(1.0, 1.0) ++ years.map(_ => 1.0 / years.length)).map(IAVal(_)))))
  }

  def tarri(inputs: Seq[AquasysData]): Seq[AquasysData] = {
    val s = series(input(inputs, 1))
    val (horizon, sensibility) = (number(input(inputs, 2), 0, 0).toInt, number(input(inputs, 2), 0, 1).toInt.max(1))
    val back = sensibility.min(s.length - 1)
    val slope = if (back == 0) 0.0 else (s.last._2 - s(s.length - 1 - back)._2) / back
    val dates = nextDates(s.map(_._1), horizon)
    Seq(AquasysData(3, columns = columns("Date", "Valeur"), data = dates.zipWithIndex.map { case (d, i) => row(d, s.last._2 + slope * (i + 1)) }),
      AquasysData(4, columns = Seq(AquasysDataColumn(1, "Pente", "number")), data = Seq(Seq(IAVal(slope)))))
  }

  def arima(inputs: Seq[AquasysData]): Seq[AquasysData] = {
    val s = series(input(inputs, 1))
    val horizon = number(input(inputs, 2), 0, 0).toInt
    val (min, max) = (s.map(_._2).min, s.map(_._2).max)
    Seq(AquasysData(3, columns = columns("Date", "Valeur", "Min", "Max"),
      data = nextDates(s.map(_._1), horizon).map(d => row(d, s.last._2, min, max))))
  }

  def meteoNappes(inputs: Seq[AquasysData]): Seq[AquasysData] = {
    val s = series(input(inputs, 1))
    val horizon = number(input(inputs, 2), 0, 0).toInt
    val years = pastYears(s, horizon)
    val scenarios = Seq("Très sec" -> 0.1, "Sec" -> 0.25, "Normal" -> 0.5, "Humide" -> 0.75, "Très humide" -> 0.9)
    Seq(AquasysData(3, columns = columns("Date" +: scenarios.map(_._1): _*), data = (1 to horizon).map { i =>
      val values = if (years.isEmpty) Seq(s.last._2) else years.map(_._2(i - 1))
      row(millis(dateTime(s.last._1).plusDays(i)), scenarios.map(sc => quantile(values, sc._2)): _*)
    }))
  }

  def pmcGeneric(inputs: Seq[AquasysData]): Seq[AquasysData] = {
    val s = series(input(inputs, 1))
    val envelopes = Seq(2, 4).map(id => inputs.find(_.id == id).map(ad => TreeMap(Try(series(ad)).getOrElse(Nil): _*)).getOrElse(TreeMap[Long, Double]()))
    val end = envelopes(1).lastOption.map(_._1).filter(_ > s.last._1).getOrElse(millis(dateTime(s.last._1).plusWeeks(26)))
    val dates = Iterator.from(1).map(i => millis(dateTime(s.last._1).plusWeeks(i))).takeWhile(_ <= end).toSeq
    def envelope(e: TreeMap[Long, Double], d: Long, default: Double) = e.maxBefore(d + 1).map(_._2).getOrElse(default)
    Seq(AquasysData(40, columns = columns("Date", "Valeur", "Min", "Max"), data = dates.map(d =>
      row(d, s.last._2, envelope(envelopes.head, d, s.map(_._2).min), envelope(envelopes(1), d, s.map(_._2).max)))))
  }

  def perceptron(bindings: JsValue)(inputs: Seq[AquasysData]): Seq[AquasysData] = {
    val nodes = bindings.as[Seq[JsValue]]
    val perceptronNode = nodes.find(n => (n \ "aquanodeId").asOpt[Int].contains(8)).getOrElse(throw new Exception("No perceptron node"))
    val outputId = (perceptronNode \ "binding" \ "outputId").as[Int]
    val target = (perceptronNode \ "binding" \ "target").asOpt[Int].flatMap(id => inputs.find(_.id == id)).getOrElse(inputs.head)
    val weekly = nodes.exists(n => (n \ "outputs" \ 0 \ "idIO").asOpt[Int].contains(target.id) &&
      (n \ "binding" \ "group").asOpt[String].exists(_.contains("WEEK")))
    val s = series(target)
    val last = dateTime(s.last._1)
    val dates = (1 to (perceptronNode \ "binding" \ "maxFrame").as[Int].abs).map(i => millis(if (weekly) last.plusWeeks(i) else last.plusDays(i)))
    Seq(AquasysData(outputId, name = Some("Results.csv"), columns = columns("Date", "Valeur", "Min", "Max"),
      data = dates.map(d => row(d, s.last._2, s.map(_._2).min, s.map(_._2).max))))
  }

  def optirrig(inputs: Seq[AquasysData]): Seq[AquasysData] = {
    val restrictions = input(inputs, 1).data.flatMap(r => r.headOption.flatMap(_.value).map(d =>
      dateTime(d.toLong).toLocalDate -> r.lift(2).flatMap(_.value).getOrElse(0.0))).toMap
    val climate = input(inputs, 2).data.map(r => (r.head.value.get.toLong, r.lift(2).flatMap(_.value).getOrElse(0.0), r.lift(3).flatMap(_.value).getOrElse(0.0)))
      .sortBy(_._1)
    val doses = input(inputs, 3).data.flatMap(r => for (d <- r.head.value; v <- r.lift(1).flatMap(_.value)) yield (dateTime(d.toLong).toLocalDate, v))
      .groupBy(_._1).map { case (day, ds) => day -> ds.map(_._2).sum }
    val parameters = input(inputs, 4)
    val col = parameters.columns.map(c => c.name -> (c.column - 1)).toMap
    parameters.data.indices.map { i =>
      def p(name: String) = number(parameters, i, col(name))
      val name = parameters.data(i)(col("NomSimu")).valueStr.getOrElse(throw new Exception("Simulation without NomSimu"))
      val size = (p("tetafc") - p("tetawp")) * 1000
      var (reserve, irrCum, uptakeCum, suppliedCum) = (size, 0.0, 0.0, 0.0)
      val rows = climate.map { case (date, rain, et0) =>
        val day = dateTime(date).toLocalDate
        val irr = if (p("itest") == 0) doses.getOrElse(day, 0.0)
          else if (restrictions.getOrElse(day, 0.0) == 0 && reserve < p("seuilRU") / 100 * size) (if (p("dosap") > 0) p("dosap") else size - reserve)
          else 0.0
        val water = (reserve + rain + irr).min(size)
        val ks = if (size <= 0) 0.0 else (water / ((1 - p("kru")) * size)).min(1)
        val demand = p("kcmax") * et0
        val uptake = (demand * ks).min(water)
        reserve = water - uptake
        irrCum += irr; uptakeCum += uptake; suppliedCum += rain + irr
        row(date, irr, irrCum, ks, ks, size - reserve, if (size <= 0) 0.0 else reserve / size,
          if (suppliedCum == 0) 0.0 else 100 * uptakeCum / suppliedCum, uptakeCum)
      }
      AquasysData(5, name = Some(s"$name.csv"), columns = columns("Date", "irr", "irrCum", "stress_wlai", "stress_wtdm", "dr", "ratio_a", "EEE", "PSE"),
        data = rows)
    }
  }

  def territoryAgri(inputs: Seq[AquasysData]): Seq[AquasysData] = {
    val chronicles = inputs.filter(_.id == 1)
    if (chronicles.isEmpty) throw new Exception("Missing input 1")
    // date -> the (P, ET0, Irr) of each chronicle
    val byDate = chronicles.flatMap(_.data.map(r => r.head.value.get.toLong -> r.drop(2).take(3).map(_.value.getOrElse(0.0))))
      .groupBy(_._1).toSeq.sortBy(_._1)
    var cumulated = 0.0
    Seq(AquasysData(6, name = Some("Results.csv"), columns = columns("Date", "Irr", "P", "Bilan", "IrrCum"), data = byDate.map { case (date, values) =>
      val days = values.map(_._2)
      val irr = days.map(_(2)).sum
      cumulated += irr
      row(date, irr, days.map(_.head).sum / days.length, days.map(v => v.head + v(2) - v(1)).sum / days.length, cumulated)
    }))
  }

  // ---- asynchronous chain (APP_GENERIC_CHAIN)

  /** The experiment's answer with its wanted outputs (by idOutput). */
  def results(body: JsValue): JsValue = {
    val wanted = (body \ "wantedResults").asOpt[Seq[JsValue]].getOrElse(Nil).map(w => (w \ "idOutput").as[Int])
    Option(experiments.get((body \ "experimentId").as[Int])).map(answer => (answer \ "data").asOpt[Seq[AquasysData]] match {
      case Some(data) => Json.obj("status" -> "DONE", "data" -> data.filter(d => wanted.isEmpty || wanted.contains(d.id)))
      case None => answer
    }).getOrElse(Json.obj("status" -> "ERROR", "error" -> "Unknown experiment"))
  }

  /** Computes the chain at once and keeps its answer for the poll. */
  def launch(body: JsValue): JsValue = {
    val id = counter.incrementAndGet()
    val parameters = (body \ "chainParameters").asOpt[Seq[JsValue]].getOrElse(Nil).map(p => (p \ "code").as[String] -> (p \ "value").as[String]).toMap
    val answer = Try {
      val s = series(input((body \ "inputs").as[Seq[AquasysData]], 1))
      val values = s.map(_._2)
      val mean = values.sum / values.length
      val sd = math.sqrt(values.map(v => (v - mean) * (v - mean)).sum / values.length)
      val bands = Seq(0.99, 0.95, 0.90, 0.80, 0.70, 0.60, 0.50).flatMap(p => Seq(quantile(values, (1 + p) / 2), quantile(values, (1 - p) / 2)))
      def line(date: Long, pred: Double, obs: Option[Double]) = Seq(IAVal(date), IAVal(pred), IAVal(obs), IAVal(sd)) ++ bands.map(IAVal(_))
      val cols = columns(Seq("Date", "Prediction", "Observation", "Ecart-type") ++
        Seq(99, 95, 90, 80, 70, 60, 50).flatMap(p => Seq(s"Max$p", s"Min$p")): _*)
      parameters.get("EXEC_MODE") match {
        case Some("learn") =>
          Seq(AquasysData(8, name = Some("output.csv"), columns = cols,
            data = s.indices.map(i => line(s(i)._1, s((i - 1).max(0))._2, Some(s(i)._2)))),
            AquasysData(-1, name = Some("learning"), learningId = Some(s"APP_GENERIC_CHAIN-$id")))
        case Some("run") =>
          if ((body \ "learningId").asOpt[String].isEmpty) throw new Exception("A run needs a learningId")
          val horizon = parameters.get("SCIKIT_LEARN_HORIZON").map(_.toInt).getOrElse(14)
          Seq(AquasysData(8, name = Some("output.csv"), columns = cols,
            data = (1 to horizon).map(i => line(millis(dateTime(s.last._1).plusDays(i)), s.last._2, None))))
        case other => throw new Exception(s"Unknown EXEC_MODE $other")
      }
    }
    experiments.put(id, answer match {
      case Success(data) =>
        Json.obj("status" -> "DONE", "data" -> data)
      case Failure(e) => Json.obj("status" -> "ERROR", "error" -> String.valueOf(e.getMessage))
    })
    Json.obj("chainId" -> id, "experimentId" -> id)
  }
}
