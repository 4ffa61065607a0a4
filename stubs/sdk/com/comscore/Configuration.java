/* Stand-in for comScore Analytics, 5.x API (audience measurement; only the 6.x line is served, and
 * the app calls the 5.x API): the configuration (Analytics.getConfiguration()). It holds the
 * publisher configurations the app adds and gives them back by publisher id (null when none has
 * that id). Transmission is secure once a publisher configuration that asks for it has been added. */
package com.comscore;

import java.util.ArrayList;
import java.util.List;

public class Configuration {
    private final List<PublisherConfiguration> clients = new ArrayList<>();
    private boolean secureTransmission;

    Configuration() {
    }

    public PublisherConfiguration getPublisherConfiguration(String publisherId) {
        for (PublisherConfiguration client : clients) {
            if (client.getPublisherId() != null && client.getPublisherId().equals(publisherId)) {
                return client;
            }
        }
        return null;
    }

    public boolean isSecureTransmission() {
        return secureTransmission;
    }

    public void addClient(PublisherConfiguration client) {
        clients.add(client);
        if (client.secureTransmission) {
            secureTransmission = true;
        }
    }
}
