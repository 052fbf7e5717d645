/**
 * Stand-in for ActivityMaster: its services kept in memory, and the install of the systems and
 * updates of the scanned modules at start.
 */
module com.guicedee.activitymaster.fsdm {
    requires transitive com.guicedee.activitymaster.fsdm.client;
    requires static lombok;

    exports com.guicedee.activitymaster.fsdm;

    opens com.guicedee.activitymaster.fsdm to com.google.guice;

    provides com.guicedee.guicedinjection.interfaces.IGuiceModule with
            com.guicedee.activitymaster.fsdm.ActivityMasterModule;
    provides com.guicedee.guicedinjection.interfaces.IGuicePostStartup with
            com.guicedee.activitymaster.fsdm.ActivityMasterInstallRunner;
}
