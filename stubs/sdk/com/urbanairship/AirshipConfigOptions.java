/* Stand-in for the Urban Airship 12.x SDK (not served by any registry): AirshipConfigOptions, used by the
   app only as a constructor parameter type of its notification provider. */
package com.urbanairship;

public class AirshipConfigOptions {
}
