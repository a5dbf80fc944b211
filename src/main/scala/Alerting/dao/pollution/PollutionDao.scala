/*
 * Declares the three lookups between pollution activities, their installations and the parameters
 * they emit; Guice binds it to AnormPollutionDao unless another binding is given.
 */
package Alerting.dao.pollution

import Alerting.domain.PollutionSourceActivityParams
import Alerting.model.output.{PollutionSourceActivity, PollutionSourceActivityFullData, PollutionSourceParameter}
import com.google.inject.ImplementedBy

@ImplementedBy(classOf[AnormPollutionDao])
trait PollutionDao {
  def getActivitiesFromParameters(parameterCodes: Seq[String]): Seq[PollutionSourceActivity]
  def getParametersFromActivity(activityCode: String): Seq[PollutionSourceParameter]
  def getPollutionSources(params: PollutionSourceActivityParams): Seq[PollutionSourceActivityFullData]
}
