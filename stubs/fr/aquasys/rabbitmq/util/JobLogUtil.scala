// Stand-in for the maker's fr.aquasys.rabbitmq.util.JobLogUtil: static job log, forwarding to fr.aquasys.utils.JobLogUtil.
package fr.aquasys.rabbitmq.util

import fr.aquasys.daeau.job.model.JobState

object JobLogUtil {
  val INFO: String = JobState.INFO
  val WARNING: String = JobState.WARNING

  def log(jobExecutionId: Long, state: String, message: String, code: String): Unit =
    fr.aquasys.utils.JobLogUtil.log(jobExecutionId, state, message, code)
}
