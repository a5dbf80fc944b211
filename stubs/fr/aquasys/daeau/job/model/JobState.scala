// Stand-in for the maker's fr.aquasys.daeau.job.model.JobState: the states of a job log entry.
package fr.aquasys.daeau.job.model

object JobState {
  val INFO = "INFO"
  val WARNING = "WARNING"
  val ERROR = "ERROR"
  val SUCCESS = "SUCCESS"
  val NOTHING_TO_DO = "NOTHING_TO_DO"
}
