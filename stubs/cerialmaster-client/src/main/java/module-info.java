/**
 * Stand-in for the serial-port library and the CerialMaster client: COM port connections on
 * jSerialComm, the timed per-port senders, and the service interfaces.
 */
module com.guicedee.activitymaster.cerialmaster.client {
    requires transitive com.guicedee.activitymaster.fsdm.client;
    requires transitive com.fazecast.jSerialComm;
    requires static lombok;

    exports com.guicedee.cerial;
    exports com.guicedee.cerial.enumerations;
    exports com.guicedee.activitymaster.cerialmaster.client;
    exports com.guicedee.activitymaster.cerialmaster.client.services;

    opens com.guicedee.cerial to com.fasterxml.jackson.databind;
    opens com.guicedee.activitymaster.cerialmaster.client to com.fasterxml.jackson.databind;

    uses com.guicedee.activitymaster.cerialmaster.client.services.IComPortStatusChanged;
}
