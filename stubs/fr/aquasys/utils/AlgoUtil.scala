// Stand-in for the maker's fr.aquasys.utils.AlgoUtil: indexing of lists by key.
package fr.aquasys.utils

object AlgoUtil {
  /** Indexes the list by the key; on duplicate keys the last element wins. */
  def makeMapId[T, K](list: Seq[T], key: T => K): Map[K, T] = list.map(x => key(x) -> x).toMap

  def makeMapCode[T](list: Seq[T], key: T => String): Map[String, T] = makeMapId(list, key)
}
