/**
 * Module definition for the general messaging server
 */
module za.co.pelbeto.messaging.server {
    requires za.co.pelbeto.messaging;
    // Transitive requirements let any module that reads this one also read the server and fsdm
    // modules without declaring them itself.
    requires transitive za.co.pelbeto.server;
    requires transitive com.guicedee.activitymaster.fsdm;
    requires com.guicedee.activitymaster.cerialmaster;
    requires com.guicedee.activitymaster.cerialmaster.client;
    requires org.jboss.logging;
    requires java.desktop;
    requires org.apache.commons.codec;
    // Static means Lombok is needed only at compile time, for annotations such as @Log4j2, and not
    // at run time.
    requires static lombok;
    requires za.co.pelbeto.client;
    requires org.mapstruct;
    requires com.guicedee.activitymaster.fsdm.client;
    requires com.google.guice;
    requires za.co.pelbeto.web.dto;
    requires za.co.pelbeto.constants;
    requires za.co.pelbeto.config;
    requires com.guicedee.vertx;

    exports za.co.pelbeto.messaging.server;
    exports za.co.pelbeto.messaging.server.listeners;

    // Opens grant reflective access at run time; the implementations package is opened only to
    // fsdm and Guice, not to Jackson.
    opens za.co.pelbeto.messaging.server.implementations to com.guicedee.activitymaster.fsdm, com.google.guice;
    // These packages are opened to Guice, Jackson, Rabbit and Vert.x so those libraries can inject
    // into and serialize their classes reflectively.
    opens za.co.pelbeto.messaging.server to com.google.guice, com.fasterxml.jackson.databind, com.guicedee.rabbit, com.guicedee.vertx;
    opens za.co.pelbeto.messaging.server.enumerations  to com.google.guice, com.fasterxml.jackson.databind, com.guicedee.rabbit, com.guicedee.vertx;
    opens za.co.pelbeto.messaging.server.receivers  to com.google.guice, com.fasterxml.jackson.databind, com.guicedee.rabbit, com.guicedee.vertx;
    opens za.co.pelbeto.messaging.server.services  to com.google.guice, com.fasterxml.jackson.databind, com.guicedee.rabbit, com.guicedee.vertx;
    opens za.co.pelbeto.messaging.server.senders  to com.google.guice, com.fasterxml.jackson.databind, com.guicedee.rabbit, com.guicedee.vertx;
    // Listeners is both exported and opened, and is opened to fsdm rather than Vert.x.
    opens za.co.pelbeto.messaging.server.listeners to com.fasterxml.jackson.databind, com.google.guice, com.guicedee.rabbit, com.guicedee.activitymaster.fsdm;
    opens za.co.pelbeto.messaging.server.implementations.updates to com.google.guice, com.guicedee.activitymaster.fsdm;

    // Declares that this module loads IReceiveMessage implementations through ServiceLoader, which
    // also finds the one it provides below.
    uses com.guicedee.activitymaster.cerialmaster.client.services.IReceiveMessage;

    provides com.guicedee.activitymaster.cerialmaster.client.services.IReceiveMessage with
            za.co.pelbeto.messaging.server.receivers.GraderMessageReceiver;
    // ComPortQueueLoader is registered as a post-startup hook, so it runs after the injector has
    // been built.
    provides com.guicedee.guicedinjection.interfaces.IGuicePostStartup with
            za.co.pelbeto.messaging.server.senders.ComPortQueueLoader;

    provides com.guicedee.activitymaster.cerialmaster.client.services.IComPortStatusChanged with
            za.co.pelbeto.messaging.server.receivers.ComPortStatusChangeListener;

    // Both binders are found through ServiceLoader and installed as Guice modules when the
    // injector is created.
    provides com.guicedee.guicedinjection.interfaces.IGuiceModule with
            za.co.pelbeto.messaging.server.implementations.MessagingServerBinder,
            za.co.pelbeto.messaging.server.implementations.GraderMessagingModule;

    // Registers scan inclusions with the injection framework's classpath scan.
    provides com.guicedee.guicedinjection.interfaces.IGuiceScanModuleInclusions with
            za.co.pelbeto.messaging.server.implementations.MessagingPackagesScanInclude

            ;
}
