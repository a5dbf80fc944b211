// Stand-in for the maker's fr.aquasys.rabbitmq.api.Producer: a mixin of the data-access classes (no member is used).
package fr.aquasys.rabbitmq.api

trait Producer
