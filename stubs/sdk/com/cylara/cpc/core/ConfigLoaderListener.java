/* Stand-in for the Cylara CPC SDK (com.cylara.cpc, not served by any registry): ConfigLoaderListener,
   the outcome of CPCController.loadConfiguration. */
package com.cylara.cpc.core;

import com.cylara.cpc.core.network.response.ConfigError;

public interface ConfigLoaderListener {

    void onSuccess();

    void onError(ConfigError configError);
}
