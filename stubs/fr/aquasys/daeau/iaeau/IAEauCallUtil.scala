// Stand-in for the maker's fr.aquasys.daeau.iaeau.IAEauCallUtil: synchronous chain runs and chain bindings of the prediction service.
package fr.aquasys.daeau.iaeau

import fr.aquasys.daeau.iaeau.model.{AquasysData, IAEauBinding}
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.rabbitmq.util.{JobLogUtil, LogUtil}
import javax.inject.{Inject, Singleton}
import play.api.http.Status
import play.api.libs.json.{JsObject, Json}
import play.api.libs.ws.WSClient

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt
import scala.util.{Failure, Success, Try}

@Singleton
class IAEauCallUtil @Inject()(ws: WSClient, logUtil: LogUtil) {

  val iaeauUrl: String = sys.env.getOrElse("IAEAU_URL", "https://prediction-service.example/api")

  /** Runs the chain on the inputs and returns its outputs, one per "outputsToTake" in that order; throws on any failure. */
  def callIAEau(chainCode: String, input: JsObject, stationCode: String, logCode: String, jobExecutionId: Option[Long]): Seq[AquasysData] = {
    Try {
      val response = Await.result(ws.url(s"$iaeauUrl/scheduler/sieau/chain/$chainCode")
        .withRequestTimeout(5.minutes)
        .withHttpHeaders(("Authorization", "Something"))
        .withMethod("POST")
        .withBody(input ++ Json.obj("chainCode" -> chainCode, "batchCode" -> stationCode, "sieauUser" -> "sieau_job",
          "sieauInstance" -> sys.env.getOrElse("APPLICATION_NAME", "sieau_unknown").toString))
        .execute(), 5.minutes)
      if (response.status != Status.OK && response.status != Status.PARTIAL_CONTENT)
        throw new Exception(s"${response.status} : ${response.statusText}")
      val results = response.json.as[Seq[AquasysData]]
      results.headOption.flatMap(_.error).foreach(e => throw new Exception("Error on chain execution : " + e.mkString(", ")))
      results
    } match {
      case Success(results) => results
      case Failure(e) =>
        jobExecutionId.foreach(je => JobLogUtil.log(je, JobState.ERROR, s"Error while calling IAEau chain $chainCode : ${e.getMessage}", logCode))
        logUtil.printError(e)
        throw e
    }
  }

  /** The nodes of the chain, or None when they cannot be fetched. */
  def callIAEauBindings(chainCode: String): Option[Seq[IAEauBinding]] = {
    Try {
      val response = Await.result(ws.url(s"$iaeauUrl/scheduler/sieau/chain/$chainCode/bindings")
        .withRequestTimeout(5.minutes)
        .withHttpHeaders(("Authorization", "Something"))
        .get(), 5.minutes)
      if (response.status != Status.OK) throw new Exception(s"${response.status} : ${response.statusText}")
      response.json.as[Seq[IAEauBinding]]
    } match {
      case Success(bindings) => Some(bindings)
      case Failure(e) =>
        logUtil.printError(e)
        None
    }
  }
}
