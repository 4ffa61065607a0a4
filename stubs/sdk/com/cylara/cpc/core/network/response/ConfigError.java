/* Stand-in for the Cylara CPC SDK (com.cylara.cpc, not served by any registry): ConfigError, why the
   CPC configuration could not be loaded. */
package com.cylara.cpc.core.network.response;

public class ConfigError {

    private final String message;

    public ConfigError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
