import Alerting.controllers.AlertJobController
import com.google.inject.AbstractModule
import controllers._
import ping.PingController

/**
  * This class is a Guice module that tells Guice how to bind several
  * different types.
  */
class Module extends AbstractModule {

  override def configure() = {
    // Eager singletons are built at injector startup, so constructor failures halt startup, not
    // requests.
    bind(classOf[db.Schema]).asEagerSingleton()
    bind(classOf[MainController]).asEagerSingleton()
    bind(classOf[AlertJobController]).asEagerSingleton()
    bind(classOf[PingController]).asEagerSingleton()

  }

}
