import java.sql.DriverManager

import client.RiskClient
import fr.aquasys.rabbitmq.api.constant.RiskRouting
import play.api.Application
import play.api.db.Database
import play.api.inject.guice.GuiceApplicationBuilder

/**
  * Starts the worker once for the tests, as its start does (Guice builds Module), on a database of
  * its own made fresh for this run and dropped at the end. Requests go through the message client.
  */
object TestApp {

  val databaseName: String = "risk_test_" + System.currentTimeMillis

  private def admin(statement: String): Unit = {
    val connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "")
    try connection.createStatement.execute(statement) finally connection.close()
  }

  lazy val app: Application = {
    admin(s"CREATE DATABASE $databaseName")
    val application = new GuiceApplicationBuilder()
      .configure("db.default.url" -> s"jdbc:postgresql://127.0.0.1:5432/$databaseName").build()
    sys.addShutdownHook {
      application.stop()
      admin(s"DROP DATABASE IF EXISTS $databaseName WITH (FORCE)")
    }
    application
  }

  def database: Database = app.injector.instanceOf[Database]

  /** Runs the statements on the test database (rows a test needs). */
  def sql(statements: String*): Unit = database.withConnection(c => statements.foreach(c.createStatement.execute(_)))

  def rpc(routingKey: String, json: String, user: Option[String] = None): String = {
    app
    RiskClient.call(RiskRouting.RISK_EXCHANGE, routingKey, json, user).get
  }

  def job(routingKey: String, json: String): String = {
    app
    RiskClient.call(RiskRouting.RISK_JOB_EXCHANGE, routingKey, json).get
  }
}
