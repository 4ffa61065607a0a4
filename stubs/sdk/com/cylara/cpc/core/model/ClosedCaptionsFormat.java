/* Stand-in for the Cylara CPC SDK (com.cylara.cpc, not served by any registry): ClosedCaptionsFormat,
   used by the app only as a parameter type. */
package com.cylara.cpc.core.model;

public class ClosedCaptionsFormat {
}
