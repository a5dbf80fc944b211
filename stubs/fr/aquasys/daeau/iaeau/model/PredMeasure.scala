// Stand-in for the maker's fr.aquasys.daeau.iaeau.model.PredMeasure: one predicted value (or band) of a model run.
package fr.aquasys.daeau.iaeau.model

import org.joda.time.DateTime

case class PredMeasure(idStation: Int, typeId: Int, simulationDate: DateTime, date: DateTime, value: Option[Double], source: String,
                       minValue: Option[Double] = None, maxValue: Option[Double] = None, horizonClass: Option[String] = None,
                       gap: Option[Double] = None, insertDate: DateTime = new DateTime(), updateDate: DateTime = new DateTime(),
                       updateLogin: String = "", idModel: Option[Int] = None, modelType: Option[String] = None,
                       horizon: Int, horizonMode: String, effectiveHorizon: Int = 0) {
  def serieName: Option[String] = horizonClass
}
