/*
 * Caches server map tiles on the client for one world and atlas session. view picks the tiles
 * covering the screen, reads missing ones from disk on the IO worker, then asks the server to
 * confirm or replace a batch. Replies come back through receive and queue new pixels for disk.
 * Loads, writes and requests advance only when view is called.
 */
package minelio.hundred_years_war.client.army;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.storage.LevelResource;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.army.map.MapIoWorker;
import minelio.hundred_years_war.main.army.map.MapTileStorage;
import minelio.hundred_years_war.main.network.packets.ArmyMapRequestPacket;

public final class ArmyMapCache {
    private static ArmyMapCache active;
    /**
     * Shared across caches so request ids stay unique; a request of 0 means none is in flight.
     */
    private static long nextRequest;
    private final UUID world;
    private final UUID session;
    private final MapIoWorker io;
    private final LinkedHashMap<MapTileStorage.Key, Cell> visible = new LinkedHashMap<>();
    private final List<Load> loads = new ArrayList<>();
    private final LinkedHashMap<MapTileStorage.Key, MapTileStorage.Snapshot> writes = new LinkedHashMap<>();
    /**
     * Access-ordered, so trimming drops the least recently used entry. It remembers the revision
     * at which each tile version was confirmed, so a later disk read of the same version can skip
     * re-checking.
     */
    private final LinkedHashMap<MapTileStorage.Key, Validation> validated = new LinkedHashMap<>(16, 0.75F, true);
    private CompletableFuture<Void> writing;
    private long revision, request, requestRevision, requestedAt, nextSend;
    private record Validation(long version, long revision) {}
    private Map<MapTileStorage.Key, Cell> requested = Map.of();
    /**
     * checkedRevision starts at -1, so never-confirmed cells sort first in requestVisible. loaded
     * is set once the disk read ends, whether or not a tile was found.
     */
    private static final class Cell { MapTileStorage.Snapshot snapshot; boolean loaded, loading; long checkedRevision = -1; }
    private record Load(Map<MapTileStorage.Key, Cell> cells, CompletableFuture<List<MapTileStorage.Snapshot>> future) {}
    private ArmyMapCache(UUID world, UUID session) {
        this.world = world; this.session = session;
        Minecraft client = Minecraft.getInstance(); String endpoint = client.getSingleplayerServer()!=null? "local:"+client.getSingleplayerServer().getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize() : client.getCurrentServer()!=null? "server:"+client.getCurrentServer().ip : "connection:"+client.getConnection().getConnection().getRemoteAddress();
        io = new MapIoWorker(client.gameDirectory.toPath().resolve("hyw_map_cache/v1").resolve(MapTileStorage.directoryKey(endpoint)).resolve(world.toString()), 128, true);
    }
    /**
     * A new world or session discards the old cache before starting a new one. Raising revision
     * makes every cell checked at an older revision eligible for the next request.
     */
    public static void observe(CompoundTag tag) { if (tag.getInt("AtlasProtocol")!=1 || !tag.hasUUID("MapWorldId") || !tag.hasUUID("AtlasSession")) return; UUID world=tag.getUUID("MapWorldId"), session=tag.getUUID("AtlasSession"); if (active==null || !active.world.equals(world) || !active.session.equals(session)) { clear(); active=new ArmyMapCache(world,session); } active.revision=tag.getLong("AtlasRevision"); }
    public static ArmyMapCache active() { return active; }
    public static void clear() { if (active==null) return; active.unload(); active.flushWrites(); active.io.close(); active=null; }
    public void unload() {
        // Forcing submits queued writes even while an earlier write is still running, so they
        // survive dropping the cells.
        for (Load load : loads) load.future.cancel(false); loads.clear(); visible.clear(); requested=Map.of(); request=0; flushWrites(true); io.submit(storage -> { storage.releaseMemory(); return null; });
    }
    public List<MapTileStorage.Snapshot> view(String dimension, int zoom, double centerX, double centerZ, double spanX, double spanZ) {
        // The coarse fallback layer goes first so it covers the view while detail loads. For
        // example, lod 0 uses fallback 4, lod 3 uses 5, and lod 4 and up use 6; at lod 6 only one
        // pass runs.
        int lod = MapTileStorage.lodForZoom(zoom); LinkedHashSet<MapTileStorage.Key> wanted = new LinkedHashSet<>(); int fallback = Math.min(6, Math.max(4, lod + 2)); addVisible(wanted, dimension, fallback, centerX, centerZ, spanX, spanZ); if (lod != fallback) addVisible(wanted, dimension, lod, centerX, centerZ, spanX, spanZ);
        // Kept cells keep their order and new ones are appended. Finished reads are then applied
        // before new reads and requests are started.
        visible.keySet().retainAll(wanted); for (MapTileStorage.Key key : wanted) visible.computeIfAbsent(key, ignored -> new Cell()); pollLoads(); flushWrites(); loadVisible(); requestVisible();
        return visible.values().stream().map(cell -> cell.snapshot).filter(snapshot -> snapshot != null && snapshot.version()!=0).toList();
    }
    private static void addVisible(Set<MapTileStorage.Key> keys, String dimension, int lod, double cx, double cz, double sx, double sz) {
        // Tiles span 128<<lod blocks. Edges are clamped to ±3e7 and floored so negative
        // coordinates land in the right tile; for example, cx 0 and sx 256 at lod 0 give columns
        // -1 to 1.
        int side = 128<<lod, minX=(int)Math.floor(Math.max(-3.0E7,cx-sx/2)/side), maxX=(int)Math.floor(Math.min(3.0E7,cx+sx/2)/side), minZ=(int)Math.floor(Math.max(-3.0E7,cz-sz/2)/side), maxZ=(int)Math.floor(Math.min(3.0E7,cz+sz/2)/side); List<MapTileStorage.Key> layer=new ArrayList<>(); for(int z=minZ;z<=maxZ;z++) for(int x=minX;x<=maxX;x++) layer.add(new MapTileStorage.Key(dimension,lod,x,z));
        // Sorting by the distance from each tile centre to the view centre makes the nearest tiles
        // load and request first.
        layer.sort(Comparator.comparingDouble(key -> { double dx=(key.x()+0.5)*side-cx, dz=(key.z()+0.5)*side-cz; return dx*dx+dz*dz; })); keys.addAll(layer);
    }
    private void pollLoads() {
        // A result is applied only if its cell is still shown and not already filled by a server
        // reply. Every cell of a finished batch ends up loaded, even after a failed read, so it
        // moves on to a server request with version 0.
        for (Iterator<Load> it=loads.iterator(); it.hasNext();) { Load load=it.next(); if (!load.future.isDone()) continue; it.remove(); if (!load.future.isCompletedExceptionally()) for (MapTileStorage.Snapshot snapshot : load.future.join()) { Cell cell=load.cells.get(snapshot.key()); if (visible.get(snapshot.key())==cell && !cell.loaded) { cell.snapshot=snapshot; cell.loaded=true; Validation previous=validated.get(snapshot.key()); if (previous!=null&&previous.version()==snapshot.version()) cell.checkedRevision=previous.revision(); } } load.cells().forEach((k,c)->{c.loading=false;c.loaded=true;}); }
    }
    private void loadVisible() {
        // At most two reads of up to 16 cells run at once, with cells taken in visible order.
        if (loads.size()>=2) return; Map<MapTileStorage.Key,Cell> batch=new LinkedHashMap<>(); for (Map.Entry<MapTileStorage.Key,Cell> entry:visible.entrySet()) { if (!entry.getValue().loaded&&!entry.getValue().loading) batch.put(entry.getKey(),entry.getValue()); if (batch.size()>=16) break; } if (batch.isEmpty()) return;
        var future=io.submit(storage -> { List<MapTileStorage.Snapshot> result=new ArrayList<>(); for (MapTileStorage.Key key:batch.keySet()) result.add(storage.read(key)); return result; });
        // A refused task leaves the cells unmarked, so they are picked up again on the next view.
        if (future!=null) { batch.values().forEach(cell->cell.loading=true); loads.add(new Load(batch,future)); }
    }
    private void requestVisible() {
        // A request left unanswered for 10 seconds is abandoned. Otherwise only one request is in
        // flight at a time, and sends are spaced by nextSend.
        long now=Util.getMillis(); if (request!=0 && now-requestedAt>10000) { request=0; requested=Map.of(); } if (request!=0 || now<nextSend) return;
        // Stalest cells go first. The first eligible cell fixes the packet's lod and dimension,
        // and cells of other layers wait for later requests.
        Map<MapTileStorage.Key,Cell> batch=new LinkedHashMap<>(); MapTileStorage.Key lod=null; for (var entry: visible.entrySet().stream().sorted(Comparator.comparingLong(e->e.getValue().checkedRevision)).toList()) { Cell cell=entry.getValue(); MapTileStorage.Key key=entry.getKey(); if (!cell.loaded||cell.checkedRevision==revision) continue; if (lod==null) lod=key; if (key.lod()!=lod.lod()||!key.dimension().equals(lod.dimension())) continue; batch.put(key,cell); if (batch.size()>=16) break; }
        if (batch.isEmpty()) return; requested=batch; request=++nextRequest; requestRevision=revision; requestedAt=now; nextSend=now+100; List<ArmyMapRequestPacket.Entry> entries=batch.entrySet().stream().map(entry->new ArmyMapRequestPacket.Entry(entry.getKey().packed(), entry.getValue().snapshot==null?0:entry.getValue().snapshot.version())).toList(); ClientPacketHandler.sendArmyMapRequest(new ArmyMapRequestPacket(world,lod.dimension(),lod.lod(),request,entries));
    }
    public static void receive(CompoundTag tag) { if (active!=null) active.accept(tag); }
    /**
     * A Retry reply drops the request and waits 500 ms. For each tile, version 0 stores a blank
     * tile, and 128*128 colours whose hash equals the version replace the snapshot. A bare version
     * matching the local one just confirms it; anything else stays unchecked. Cells record the
     * revision the request was sent at. Validations are trimmed to 2048 and queued writes to 512,
     * oldest first.
     */
    private void accept(CompoundTag tag) { if (!tag.hasUUID("MapWorldId")||!tag.getUUID("MapWorldId").equals(world)||!tag.hasUUID("AtlasSession")||!tag.getUUID("AtlasSession").equals(session)||request==0||tag.getLong("Request")!=request) return; if (tag.getBoolean("Retry")) { request=0; requested=Map.of(); nextSend=Util.getMillis()+500; return; } String dimension=tag.getString("Dimension"); int lod=tag.getInt("Lod"); for (var item:ArmyClientState.list(tag,"Tiles")) { MapTileStorage.Key key=MapTileStorage.Key.unpack(dimension,lod,item.getLong("Key")); Cell cell=requested.get(key); if (cell==null) continue; long version=item.getLong("Version"); int[] colors=item.getIntArray("Colors"); if (version==0) { cell.snapshot=new MapTileStorage.Snapshot(key,0,new int[128*128]); writes.put(key,cell.snapshot); } else if (colors.length==128*128&&MapTileStorage.hash(colors)==version) { cell.snapshot=new MapTileStorage.Snapshot(key,version,colors); writes.put(key,cell.snapshot); } else if (cell.snapshot==null||cell.snapshot.version()!=version) continue; cell.loaded=true; cell.checkedRevision=requestRevision; validated.put(key,new Validation(version,requestRevision)); } while(validated.size()>2048) validated.remove(validated.keySet().iterator().next()); while(writes.size()>512) writes.remove(writes.keySet().iterator().next()); flushWrites(); if (tag.getBoolean("Complete")) { request=0; requested=Map.of(); } }
    /**
     * Unforced, only one write runs at a time. The batch is copied, and writes are cleared only if
     * the worker accepted the task.
     */
    private void flushWrites() { flushWrites(false); } private void flushWrites(boolean force) { if (!force && writing!=null&&!writing.isDone()) return; if (writes.isEmpty()) return; LinkedHashMap<MapTileStorage.Key,MapTileStorage.Snapshot> batch=new LinkedHashMap<>(writes); CompletableFuture<Void> future=io.submit(storage -> { for (MapTileStorage.Snapshot snapshot:batch.values()) storage.replace(snapshot); storage.flush(Integer.MAX_VALUE); return null; }); if (future!=null) { writes.clear(); writing=future; } }
}
