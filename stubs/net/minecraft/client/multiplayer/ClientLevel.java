// Stand-in for net.minecraft.client.multiplayer.ClientLevel: the client's copy of a level (the server's entities arrive through Minecraft's tracking, its chunks and block changes as packets); its particles go to the client's particle engine, its sounds to the sound manager.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public Iterable<Entity> entitiesForRendering() {
        return getAllEntities();
    }

    /** As the server's remove-entities packet: the client's copy leaves the level. */
    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity entity = getEntity(id);
        if (entity == null) return;
        entity.remove(reason);
        entity.onClientRemoval();
        purgeRemovedEntities();
    }

    /** As the server's forget-chunk packet: the client's copy of the chunk goes. */
    public void dropChunk(net.minecraft.world.level.ChunkPos pos) {
        ((MemoryChunkSource) getChunkSource()).drop(pos);
    }

    /** A sound for the client's own player (one the server sent, or one it made itself) goes to the sound manager. */
    @Override
    public void playSeededSound(Player player, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch, long seed) {
        if (player == Minecraft.getInstance().player) Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(sound.value(), source, volume, pitch, RandomSource.create(seed), x, y, z));
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        Minecraft.getInstance().particleEngine.createParticle(particle, x, y, z, dx, dy, dz);
    }

    @Override
    public void addParticle(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) {
        addParticle(particle, x, y, z, dx, dy, dz);
    }
}
