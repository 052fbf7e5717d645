/**
 * Stand-in for CerialMaster: its classifications and the service that stores COM port
 * connections as ActivityMaster resource items.
 */
module com.guicedee.activitymaster.cerialmaster {
    requires transitive com.guicedee.activitymaster.cerialmaster.client;
    requires static lombok;

    exports com.guicedee.activitymaster.cerialmaster.services;
    exports com.guicedee.activitymaster.cerialmaster.services.enumerations;

    opens com.guicedee.activitymaster.cerialmaster.services to com.google.guice;

    provides com.guicedee.guicedinjection.interfaces.IGuiceModule with
            com.guicedee.activitymaster.cerialmaster.services.CerialMasterBinder;
}
