/**
 * Stand-in for the injection framework and its Vert.x binding (see GuiceContext), with the web
 * framework's annotation types that messages carry.
 */
module com.guicedee.vertx {
    requires transitive com.google.guice;
    requires jakarta.inject;
    requires transitive io.vertx.core;
    requires transitive io.smallrye.mutiny;
    requires transitive hibernate.reactive.core;
    requires transitive jakarta.persistence;
    requires transitive com.fasterxml.jackson.databind;
    requires transitive com.google.common;
    requires transitive org.apache.commons.io;
    requires transitive org.apache.logging.log4j;
    requires static lombok;

    exports com.guicedee.client;
    exports com.guicedee.guicedinjection;
    exports com.guicedee.guicedinjection.interfaces;
    exports com.guicedee.services.jsonrepresentation;
    exports com.guicedee.vertx;
    exports com.jwebmp.core.base.angular.client.annotations.constructors;
    exports com.jwebmp.core.base.angular.client.annotations.references;
    exports com.jwebmp.core.base.angular.client.annotations.structures;

    uses com.guicedee.guicedinjection.interfaces.IGuiceModule;
    uses com.guicedee.guicedinjection.interfaces.IGuicePostStartup;
    uses com.guicedee.guicedinjection.interfaces.IGuiceScanModuleInclusions;
}
