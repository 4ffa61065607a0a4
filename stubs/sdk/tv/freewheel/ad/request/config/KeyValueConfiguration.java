/* Stand-in for the FreeWheel AdManager SDK (tv.freewheel.ad, not served by any registry):
   KeyValueConfiguration, a targeting key and value of an ad request. */
package tv.freewheel.ad.request.config;

public class KeyValueConfiguration {

    private final String key;
    private final String value;

    public KeyValueConfiguration(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
