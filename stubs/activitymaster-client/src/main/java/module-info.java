/**
 * Stand-in for the ActivityMaster client: the service interfaces and warehouse types that the
 * messaging server and the CerialMaster stand-in call.
 */
module com.guicedee.activitymaster.fsdm.client {
    requires transitive com.guicedee.vertx;

    exports com.guicedee.activitymaster.fsdm.client.services;
    exports com.guicedee.activitymaster.fsdm.client.services.administration;
    exports com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise;
    exports com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem;
    exports com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems;
    exports com.guicedee.activitymaster.fsdm.client.services.systems;
}
