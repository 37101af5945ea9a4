// Stand-in for net.minecraft.world.level.chunk.status.ChunkType: proto chunk or level chunk.
package net.minecraft.world.level.chunk.status;

public enum ChunkType { PROTOCHUNK, LEVELCHUNK }
