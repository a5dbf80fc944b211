// Stand-in for the maker's fr.aquasys.utils.JobLogUtil: the job log (injected instance and static companion).
package fr.aquasys.utils

import fr.aquasys.daeau.job.model.JobState
import javax.inject.{Inject, Singleton}
import play.api.Logger

/** Writes a job log entry (job execution id, state, message, code) to the "application.job" log. */
@Singleton
class JobLogUtil @Inject()() {
  def log(jobExecutionId: Long, state: String, message: String, code: String): Unit =
    JobLogUtil.log(jobExecutionId, state, message, code)
}

object JobLogUtil {
  val INFO: String = JobState.INFO
  val WARNING: String = JobState.WARNING
  val ERROR: String = JobState.ERROR
  val SUCCESS: String = JobState.SUCCESS
  val NOTHING_TO_DO: String = JobState.NOTHING_TO_DO

  private val logger = Logger("application.job")

  def log(jobExecutionId: Long, state: String, message: String, code: String): Unit = {
    val line = s"jobExecutionId=$jobExecutionId state=$state code=$code message=$message"
    state match {
      case JobState.ERROR => logger.error(line)
      case JobState.WARNING => logger.warn(line)
      case _ => logger.info(line)
    }
  }
}
