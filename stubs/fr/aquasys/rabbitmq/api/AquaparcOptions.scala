// Stand-in for the maker's fr.aquasys.rabbitmq.api.AquaparcOptions: options of an RPC binding (none used).
package fr.aquasys.rabbitmq.api

final case class AquaparcOptions()
