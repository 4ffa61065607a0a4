/* Stand-in for the Cylara CPC SDK (com.cylara.cpc, not served by any registry): RegCodeObject, used by
   the app only as a callback parameter type. */
package com.cylara.cpc.auth.clientless;

public class RegCodeObject {
}
