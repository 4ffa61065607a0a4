/* Stand-in for the Cylara CPC SDK (com.cylara.cpc, not served by any registry): CloudPathProgramMetadata,
   the program on air, as sent in CPC playback broadcasts (hence Serializable). */
package com.cylara.cpc.core.entitledmetadata;

import java.io.Serializable;

public class CloudPathProgramMetadata implements Serializable {

    private final String title;
    private final String displayCallToAction;

    public CloudPathProgramMetadata(String title, String displayCallToAction) {
        this.title = title;
        this.displayCallToAction = displayCallToAction;
    }

    public String getTitle() {
        return title;
    }

    public String getDisplayCallToAction() {
        return displayCallToAction;
    }
}
