/* Stand-in for the Urban Airship 12.x SDK (not served by any registry): TagEditor. Collects tag changes
   and stores them on the channel when apply() is called. */
package com.urbanairship.channel;

import java.util.ArrayList;
import java.util.List;

public class TagEditor {

    private final AirshipChannel channel;
    private final List<String> tagsToAdd = new ArrayList<>();
    private final List<String> tagsToRemove = new ArrayList<>();

    TagEditor(AirshipChannel channel) {
        this.channel = channel;
    }

    public TagEditor addTag(String tag) {
        tagsToRemove.remove(tag);
        tagsToAdd.add(tag);
        return this;
    }

    public TagEditor removeTag(String tag) {
        tagsToAdd.remove(tag);
        tagsToRemove.add(tag);
        return this;
    }

    public void apply() {
        channel.applyTagChanges(tagsToAdd, tagsToRemove);
    }
}
