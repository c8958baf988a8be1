// Stand-in for Forge's IEntityAdditionalSpawnData; not the real interface. Entities that send
// extra data in their spawn packet (see PlayMessages.SpawnEntity).
package net.minecraftforge.entity;

import net.minecraft.network.FriendlyByteBuf;

public interface IEntityAdditionalSpawnData {
    void writeSpawnData(FriendlyByteBuf buffer);

    void readSpawnData(FriendlyByteBuf buffer);
}
