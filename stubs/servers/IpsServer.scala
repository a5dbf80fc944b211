// Stand-in for the IPS service of the piezometer IPS map (IPS_URL): the standardised piezometric index of posted
// monthly averages, with its class (1-7) and trend.
package servers

import java.net.URLDecoder
import java.nio.charset.StandardCharsets.UTF_8

import com.sun.net.httpserver.HttpServer
import play.api.libs.json.{JsArray, JsValue, Json}

import scala.util.Try

/**
  * POST (form body): MonthlyAverages=[["yyyy-MM",value],...]&IPSDate=yyyy-MM. The index of a month is its average
  * standardised against the averages of the same calendar month over all the years: (value - mean) / sample
  * standard deviation. Class by the normal quantiles of the 10, 20 and 40 % return periods: < -1.28 → 1,
  * < -0.84 → 2, < -0.25 → 3, <= 0.25 → 4, <= 0.84 → 5, <= 1.28 → 6, else 7. Trend against the month before
  * IPSDate: "hausse" for a higher class, "baisse" for a lower one, "stable" for the same one, "autre" when the month
  * before has no index. Answers {"member":[{"id":"IPS",...},{"id":"ClasseIPS",...},{"id":"TendanceIPS",...}]}, or
  * {"CdError":..,"DescriptifError":..} when the index of IPSDate cannot be computed (fewer than 2 years of that
  * month, or all equal).
  */
object IpsServer {

  def start(port: Int): HttpServer = {
    JsonServer.start(port)(exchange => 200 -> answerFor(new String(exchange.getRequestBody.readAllBytes(), UTF_8)))
  }

  private def error(code: String, message: String): JsValue = Json.obj("CdError" -> code, "DescriptifError" -> message)

  /** The answer to one posted form body. */
  def answerFor(body: String): JsValue = {
    val form = body.split("&").toSeq.map(_.split("=", 2)).collect {
      case Array(k, v) => k -> URLDecoder.decode(v, UTF_8)
    }.toMap
    val averages = form.get("MonthlyAverages").flatMap(text => Try(Json.parse(text).as[Seq[JsArray]].map(a =>
      a.value(0).as[String] -> a.value(1).as[Double])).toOption)
    (averages, form.get("IPSDate")) match {
      case (Some(values), Some(ipsDate)) =>
        val previousMonth = Try(org.joda.time.YearMonth.parse(ipsDate).minusMonths(1).toString).toOption
        index(values, ipsDate) match {
          case Some(ips) =>
            val ipsClass = classOf(ips)
            val trend = previousMonth.flatMap(index(values, _)).map(classOf) match {
              case Some(previous) if ipsClass > previous => "hausse"
              case Some(previous) if ipsClass < previous => "baisse"
              case Some(_) => "stable"
              case None => "autre"
            }
            Json.obj("member" -> Json.arr(
              Json.obj("id" -> "IPS", "result" -> Json.obj("value" -> BigDecimal(ips).setScale(3, BigDecimal.RoundingMode.HALF_UP))),
              Json.obj("id" -> "ClasseIPS", "result" -> Json.obj("term" -> ipsClass.toString)),
              Json.obj("id" -> "TendanceIPS", "result" -> Json.obj("term" -> trend))))
          case None => error("2", s"Not enough monthly averages to standardise $ipsDate")
        }
      case _ => error("1", "MonthlyAverages and IPSDate are required")
    }
  }

  /** The standardised index of the month ("yyyy-MM"), when it has an average and its calendar month varies. */
  def index(values: Seq[(String, Double)], month: String): Option[Double] = {
    val sameMonth = values.filter(_._1.endsWith(month.takeRight(3))).map(_._2)
    values.find(_._1 == month).map(_._2).filter(_ => sameMonth.length >= 2).flatMap { value =>
      val mean = sameMonth.sum / sameMonth.length
      val sd = math.sqrt(sameMonth.map(v => (v - mean) * (v - mean)).sum / (sameMonth.length - 1))
      if (sd == 0) None else Some((value - mean) / sd)
    }
  }

  def classOf(ips: Double): Int =
    if (ips < -1.28) 1 else if (ips < -0.84) 2 else if (ips < -0.25) 3 else if (ips <= 0.25) 4
    else if (ips <= 0.84) 5 else if (ips <= 1.28) 6 else 7
}
