/*
 * Stores army map tiles through a background MapIoWorker and sends them to players in bounded
 * pieces. Chunk colour samples queue on the server thread and are written in batches by tick. tick
 * also finishes the migration of old terrain data, starts queued downloads, and sends at most two
 * coloured tiles per tick across all players. A download goes from waiting into transfers once its
 * read is submitted, and it is answered when that read completes. revision grows whenever stored
 * tiles change and is sent with session by describe.
 */
package minelio.hundred_years_war.main.army;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.storage.LevelResource;

import minelio.hundred_years_war.main.army.map.MapIoWorker;
import minelio.hundred_years_war.main.army.map.MapTileStorage;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.network.packets.ArmyMapRequestPacket;
import minelio.hundred_years_war.main.network.packets.ArmyStatePacket;

/** 独立文件更新、限额和分包下载地图图集。 */
final class ArmyMapAtlas {
	private final ArmyManager manager;
	private final MapIoWorker io;
	/**
	 * A new random session for each atlas lets clients tell a recreated atlas from the same one.
	 */
	private final UUID session = UUID.randomUUID();
	private final AtomicLong revision = new AtomicLong();
	private CompletableFuture<Void> migration;
	private long nextFlush;
	private long nextSampleRetry;
	private long nextMigrationRetry;
	private int transferCursor;
	/**
	 * Queued samples, keyed by dimension and chunk; a newer sample for the same chunk replaces the
	 * older one. The 128-entry limit lives only in acceptsSamples, so sample itself accepts
	 * anything.
	 */
	private final LinkedHashMap<SampleKey, int[]> samples = new LinkedHashMap<>();
	private CompletableFuture<Void> sampling;
	/**
	 * Samples handed to the running write. They are kept so they can be requeued if the write
	 * fails, or written again by close.
	 */
	private Map<SampleKey, int[]> inFlightSamples = Map.of();
	private final LinkedHashMap<UUID, Transfer> transfers = new LinkedHashMap<>();
	private final Map<UUID, Long> lastRequests = new HashMap<>();
	/**
	 * Requests not yet started, oldest first, with at most 64 entries and one per player.
	 */
	private final LinkedHashMap<UUID, Pending> waiting = new LinkedHashMap<>();
	private record Pending(ServerPlayer player, ArmyMapRequestPacket packet) {}
	private record SampleKey(String dimension, int x, int z) {}
	private record Reply(MapTileStorage.Snapshot snapshot, boolean changed) {}
	private static final class Transfer {
		final ServerPlayer player;
		final ArmyMapRequestPacket request;
		final CompletableFuture<List<Reply>> future;
		int cursor;
		Transfer(ServerPlayer player, ArmyMapRequestPacket request,
				 CompletableFuture<List<Reply>> future) {
			this.player = player;
			this.request = request;
			this.future = future;
		}
	}

	ArmyMapAtlas(ArmyManager manager) {
		this.manager = manager;
		this.io = new MapIoWorker(manager.server.getWorldPath(LevelResource.ROOT)
				.resolve("data/hyw_map").resolve(manager.data.mapWorldId().toString()),
				256, false);
		startMigration();
	}

	/** 旧 terrain 迁移成功后清除原数据；失败后保留原数据并稍后重试。 */
	private void startMigration() {
		// tick calls this every time no migration is running, so once the old tables are empty it
		// does nothing.
		if (manager.data.terrain.isEmpty() && manager.data.terrainDetails.isEmpty()) {
			return;
		}
		// Only the write happens on the worker. The old tables are cleared on the server thread
		// after success, so a failure leaves them intact for the retry.
		migration = io.submit(storage -> {
			manager.data.terrain.forEach((dimension, cells) -> cells.forEach(
					(cell, color) -> storage.importAverage(dimension,
							ChunkPos.getX(cell), ChunkPos.getZ(cell), color)));
			manager.data.terrainDetails.forEach((dimension, chunks) -> chunks.forEach(
					(cell, colors) -> storage.importChunk(dimension,
							ChunkPos.getX(cell), ChunkPos.getZ(cell), colors)));
			storage.flush(Integer.MAX_VALUE);
			revision.incrementAndGet();
			return null;
		});
	}

	void describe(CompoundTag tag) {
		tag.putInt("AtlasProtocol", 1);
		tag.putUUID("AtlasSession", session);
		tag.putLong("AtlasRevision", revision.get());
	}

	boolean acceptsSamples() {
		return samples.size() < 128;
	}

	void sample(String dimension, int x, int z, int[] colors) {
		samples.put(new SampleKey(dimension, x, z), colors);
	}

	void tick(long tick) {
		if (migration != null && migration.isDone()) {
			if (migration.isCompletedExceptionally()) {
				nextMigrationRetry = tick + 200L;
			} else {
				manager.data.terrain.clear();
				manager.data.terrainDetails.clear();
				manager.data.setDirty();
			}
			migration = null;
		}
		if (migration == null && tick >= nextMigrationRetry) {
			startMigration();
		}

		if (sampling != null && sampling.isDone()) {
			if (sampling.isCompletedExceptionally()) {
				// putIfAbsent gives priority to samples queued while the failed write ran, over
				// the older failed values.
				inFlightSamples.forEach(samples::putIfAbsent);
				nextSampleRetry = tick + 100L;
			}
			sampling = null;
			inFlightSamples = Map.of();
		}
		// A batch also runs when a flush is due and nothing is queued. Flushes repeat every 40
		// ticks, and each is limited to flush(32), unlike the unbounded flush used by migration.
		if (sampling == null && tick >= nextSampleRetry
				&& (!samples.isEmpty() || tick >= nextFlush)) {
			boolean flush = tick >= nextFlush;
			LinkedHashMap<SampleKey, int[]> batch = new LinkedHashMap<>(samples);
			CompletableFuture<Void> future = io.submit(storage -> {
				boolean changed = false;
				for (Map.Entry<SampleKey, int[]> entry : batch.entrySet()) {
					SampleKey key = entry.getKey();
					changed |= storage.updateChunk(key.dimension(), key.x(), key.z(), entry.getValue());
				}
				if (changed) {
					revision.incrementAndGet();
				}
				if (flush) {
					storage.flush(32);
				}
				return null;
			});
			// A null future means the worker refused the task. The samples then stay queued and
			// are tried again next tick.
			if (future != null) {
				samples.clear();
				inFlightSamples = batch;
				sampling = future;
				if (flush) {
					nextFlush = tick + 40L;
				}
			}
		}

		lastRequests.keySet().removeIf(id -> manager.server.getPlayerList().getPlayer(id) == null);
		// Drops waiting requests whose player has left or has reconnected as a different player
		// object.
		waiting.entrySet().removeIf(entry -> manager.server.getPlayerList()
				.getPlayer(entry.getKey()) != entry.getValue().player());
		// Starts waiting requests oldest first until 8 transfers are active. It stops early if the
		// worker refuses a read.
		while (transfers.size() < 8 && !waiting.isEmpty()) {
			Iterator<Map.Entry<UUID, Pending>> iterator = waiting.entrySet().iterator();
			Pending pending = iterator.next().getValue();
			if (startTransfer(pending.player(), pending.packet())) {
				iterator.remove();
			} else {
				break;
			}
		}
		// 每 tick 最多发送两块带颜色数据的图块，按轮转顺序服务各玩家
		int budget = 2;
		List<UUID> players = List.copyOf(transfers.keySet());
		// The start offset rotates every tick, so players take turns being served first.
		int offset = players.isEmpty() ? 0 : Math.floorMod(transferCursor++, players.size());
		for (int n = 0; n < players.size(); n++) {
			UUID id = players.get((offset + n) % players.size());
			// Each transfer is removed and put back only if it continues. Cancelled and failed
			// transfers are dropped, and a failed read sends no reply.
			Transfer active = transfers.remove(id);
			if (manager.server.getPlayerList().getPlayer(id) != active.player) {
				active.future.cancel(false);
				continue;
			}
			// Once the budget is spent no packet is built, so even a finished transfer waits for
			// the next tick.
			if (!active.future.isDone() || budget == 0) {
				transfers.put(id, active);
				continue;
			}
			if (active.future.isCompletedExceptionally()) {
				continue;
			}
			List<Reply> replies = active.future.join();
			CompoundTag response = new CompoundTag();
			response.putString("Kind", "map_tiles");
			response.putUUID("MapWorldId", manager.data.mapWorldId());
			response.putUUID("AtlasSession", session);
			response.putString("Dimension", active.request.dimension());
			response.putInt("Lod", active.request.lod());
			response.putLong("Request", active.request.request());
			ListTag tiles = new ListTag();
			// Tiles that are unchanged, or at version 0, carry only key and version and cost
			// nothing. Each tile with colours costs one. For example, with budget 2 and replies
			// changed, unchanged, changed, changed, three tiles go out. The loop stops at the
			// fourth, Complete is false, and the transfer resumes there next tick.
			while (active.cursor < replies.size()) {
				Reply reply = replies.get(active.cursor);
				if (reply.changed() && reply.snapshot().version() != 0L && budget == 0) {
					break;
				}
				active.cursor++;
				CompoundTag tile = new CompoundTag();
				tile.putLong("Key", reply.snapshot().key().packed());
				tile.putLong("Version", reply.snapshot().version());
				if (reply.changed() && reply.snapshot().version() != 0L) {
					tile.putIntArray("Colors", reply.snapshot().colors());
					budget--;
				}
				tiles.add(tile);
			}
			boolean complete = active.cursor == replies.size();
			response.putBoolean("Complete", complete);
			response.put("Tiles", tiles);
			ServerPacketHandler.sendArmyState(active.player, new ArmyStatePacket(response));
			if (!complete) {
				transfers.put(id, active);
			}
		}
	}

	void request(ServerPlayer player, ArmyMapRequestPacket packet) {
		if (!packet.world().equals(manager.data.mapWorldId())
				|| manager.level(packet.dimension()) == null) {
			return;
		}
		long tick = manager.server.overworld().getGameTime();
		// The default of Long.MIN_VALUE / 2 lets a first request pass without the subtraction
		// overflowing.
		if (tick - lastRequests.getOrDefault(player.getUUID(), Long.MIN_VALUE / 2L) < 2L) {
			retry(player, packet);
			return;
		}
		lastRequests.put(player.getUUID(), tick);
		Transfer old = transfers.remove(player.getUUID());
		if (old != null) {
			old.future.cancel(false);
		}
		// A player who is already waiting may always replace their entry. put on an existing key
		// keeps the entry's place in the queue.
		if (waiting.size() >= 64
				&& !waiting.containsKey(player.getUUID())) {
			retry(player, packet);
			return;
		}
		waiting.put(player.getUUID(), new Pending(player, packet));
	}

	private boolean startTransfer(ServerPlayer player, ArmyMapRequestPacket packet) {
		CompletableFuture<List<Reply>> future = io.submit(storage -> {
			List<Reply> replies = new ArrayList<>();
			for (ArmyMapRequestPacket.Entry entry : packet.tiles()) {
				MapTileStorage.Snapshot snapshot = storage.readChanged(
						MapTileStorage.Key.unpack(packet.dimension(), packet.lod(), entry.key()),
						entry.version());
				// Colours are kept only when the stored version differs from the client's and is
				// not 0. All other tiles carry an empty colour array.
				boolean changed = snapshot.version() != entry.version();
				replies.add(new Reply(changed && snapshot.version() != 0L
						? snapshot : new MapTileStorage.Snapshot(snapshot.key(),
						snapshot.version(), new int[0]), changed));
			}
			return replies;
		});
		if (future == null) {
			return false;
		}
		transfers.put(player.getUUID(), new Transfer(player, packet, future));
		return true;
	}

	/**
	 * Asks the client to send the request again later. Complete is true, so the client closes this
	 * request.
	 */
	private void retry(ServerPlayer player, ArmyMapRequestPacket packet) {
		CompoundTag response = new CompoundTag();
		response.putString("Kind", "map_tiles");
		response.putUUID("MapWorldId", manager.data.mapWorldId());
		response.putUUID("AtlasSession", session);
		response.putLong("Request", packet.request());
		response.putBoolean("Retry", true);
		response.putBoolean("Complete", true);
		ServerPacketHandler.sendArmyState(player, new ArmyStatePacket(response));
	}

	void close() {
		// Queued samples are added after the in-flight ones, so their newer values win. close
		// waits for the worker to finish before dropping downloads.
		LinkedHashMap<SampleKey, int[]> pending = new LinkedHashMap<>(inFlightSamples);
		pending.putAll(samples);
		if (!pending.isEmpty()) {
			io.submit(storage -> {
				for (Map.Entry<SampleKey, int[]> entry : pending.entrySet()) {
					SampleKey key = entry.getKey();
					storage.updateChunk(key.dimension(), key.x(), key.z(), entry.getValue());
				}
				return null;
			});
		}
		io.close().join();
		transfers.clear();
		waiting.clear();
	}
}
