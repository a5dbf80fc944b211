// Stand-in for the maker's fr.aquasys.daeau.pluviometry.model.chronic.PluvioChronicMeasure: one row of chroniques_pluvio.
package fr.aquasys.daeau.pluviometry.model.chronic

import org.joda.time.DateTime

case class PluvioChronicMeasure(pluviometerId: Int, typeId: Int, date: DateTime,
                                initialValue: Option[Double] = None, value: Option[Double] = None,
                                status: Option[Int] = None, qualification: Option[Int] = None, nature: Option[Int] = None,
                                measureMode: Option[Int] = None, producer: Option[Int] = None, manager: Option[Int] = None,
                                validator: Option[Int] = None, comment: Option[String] = None, updateDate: Option[DateTime] = None,
                                updateLogin: Option[String] = None, importDate: Option[DateTime] = None,
                                jobExecutionId: Option[Long] = None, measureType: Int = 0)
