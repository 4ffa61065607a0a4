/* Stand-in for the Cylara CPC SDK (com.cylara.cpc, not served by any registry): Environment, the CPC
   back-end a controller is built for. */
package com.cylara.cpc.core.config;

public enum Environment {
    Prod,
    Stage
}
