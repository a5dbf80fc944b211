package db

import javax.inject.{Inject, Singleton}

import play.api.db.Database

import scala.io.Source

/**
  * Applies the project's tables (schema.sql) and the stand-ins' tables (stubs-schema.sql) from the
  * classpath at start, before the consumers, so that the start, the tests and CI share one schema.
  */
@Singleton
class Schema @Inject()(database: Database) {

  Seq("schema.sql", "stubs-schema.sql").flatMap(name => Option(getClass.getClassLoader.getResourceAsStream(name))).foreach { stream =>
    val statements = try Source.fromInputStream(stream, "UTF-8").mkString.split(";").map(_.trim).filter(_.nonEmpty) finally stream.close()
    database.withConnection(connection => statements.foreach(statement => connection.createStatement.execute(statement)))
  }
}
