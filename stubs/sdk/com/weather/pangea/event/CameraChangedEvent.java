/* Stand-in for the Weather Company "Pangea" map SDK (ships with the WSI map SDK; not served by any
 * registry): the event the WSI map posts on its EventBus (WSIMap.getEventBus()) each time its camera
 * changes. It carries nothing. */
package com.weather.pangea.event;

public class CameraChangedEvent {
}
