// Stand-in for the maker's fr.aquasys.daeau.iaeau.model.IAEauBinding: one node of a chain, as the prediction service describes it.
package fr.aquasys.daeau.iaeau.model

import play.api.libs.json._

case class IAEauBindingIO(idIO: Int, name: Option[String] = None)

object IAEauBindingIO {
  implicit val reads: Reads[IAEauBindingIO] = Json.using[Json.WithDefaultValues].reads[IAEauBindingIO]
}

case class IAEauBinding(id: Int, aquanodeId: Int, binding: JsValue = JsNull, outputs: Seq[IAEauBindingIO] = Nil, nextNodes: Seq[Int] = Nil)

object IAEauBinding {
  implicit val reads: Reads[IAEauBinding] = Json.using[Json.WithDefaultValues].reads[IAEauBinding]
}
