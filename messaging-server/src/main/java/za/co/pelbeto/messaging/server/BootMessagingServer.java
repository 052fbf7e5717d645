/*
 * Starts the messaging server through Guice injection with HTTP and HTTPS switched off.
 */
package za.co.pelbeto.messaging.server;

import com.guicedee.guicedinjection.GuiceContext;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class BootMessagingServer
{
    public static void main(String[] args) {
        // Set before inject() so they are in place when startup runs.
        System.setProperty("HTTP_ENABLED","false");
        System.setProperty("HTTPS_ENABLED","false");

        GuiceContext.instance().inject();
    }
}
