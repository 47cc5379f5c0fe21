// Stand-in for Citizens' MetadataStore: an NPC's settings.
package net.citizensnpcs.api.npc;

import java.util.HashMap;
import java.util.Map;

public class MetadataStore {
    private final Map<Object, Object> values = new HashMap<>();

    public void set(NPC.Metadata key, Object value) { values.put(key, value); }
}
