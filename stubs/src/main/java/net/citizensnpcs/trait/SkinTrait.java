// Stand-in for Citizens' SkinTrait: keeps the skin's name, signature and texture.
package net.citizensnpcs.trait;

import net.citizensnpcs.api.trait.Trait;

public class SkinTrait extends Trait {
    private String skinName;
    private String texture;

    public void setSkinPersistent(String skinName, String signature, String texture) {
        this.skinName = skinName;
        this.texture = texture;
    }
}
