// Stand-in for the maker's fr.aquasys.rabbitmq.api.constant.RiskRouting: exchange, queue and routing key names.
package fr.aquasys.rabbitmq.api.constant

object RiskRouting {
  // RPC requests (MainController): direct exchange, queue, routing keys
  val RISK_EXCHANGE = "risk.rpc"
  val RISK_RPC = "risk.rpc.queue"
  val RISK_ARREST_READ = "risk.arrest.read"
  val RISK_VIGILANCE_READ = "risk.vigilance.read"
  val RISK_POLLUTION_ACTIVITY_READ = "risk.pollution.activity.read"
  val RISK_POLLUTION_PARAMETER_READ = "risk.pollution.parameter.read"
  val RISK_POLLUTION_PARAMS_READ = "risk.pollution.params.read"
  val ALERT_TEST_MAIL = "risk.alert.testmail"
  val RISK_IAEAU_MODEL_EXECUTE_SYNC = "risk.iaeau.model.execute.sync"
  val RISK_IAEAU_MODEL_EXECUTE_HOT = "risk.iaeau.model.execute.hot"
  val RISK_RSEAU_DASHBOARD_READ = "risk.rseau.dashboard.read"
  val RISK_RSEAU_SG_DOSE_ADD = "risk.rseau.sgdose.add"
  val RISK_RSEAU_GET_HISTORY = "risk.rseau.history.get"
  val RISK_RSEAU_PURGE_HISTORY = "risk.rseau.history.purge"
  val GENERIC_MEASURES_READ = "risk.generic.measures.read"
  val GENERIC_MEASURES_UPDATE = "risk.generic.measures.update"

  // Ping (PingController): its own queue on the RPC exchange
  val RISK_PING_QUEUE = "risk.ping.queue"
  val RISK_PING = "risk.ping"

  // Topic messages (MainController): topic exchange
  val RISK_TOPIC = "risk.topic"

  // Job messages (AlertJobController): direct exchange, queue, one routing key per job
  val RISK_JOB_EXCHANGE = "risk.job"
  val RISK_JOB_QUEUE = "risk.job.queue"
  val RISK_JOB_MODELS_MANUAL = "risk.job.models.manual"
  val RISK_JOB_MODELS_SCHEDULED = "risk.job.models.scheduled"
  val RISK_JOB_MAP_SITUATIONS_MANUAL = "risk.job.mapsituations.manual"
  val RISK_JOB_MAP_SITUATIONS_SCHEDULED = "risk.job.mapsituations.scheduled"
  val RISK_JOB_ALERT = "risk.job.alert"
}
