/*
 * Holds the client's copy of army state sent by the server and routes each incoming state packet
 * by its Kind tag. Some packets go straight to the open screen or to the campaign and possession
 * handlers. Others replace the recruitment, roster or map tags and bump revision so screens can
 * tell that something changed. Map packets also feed two caches: coarse preview tiles for the
 * current dimension, and detail tiles kept per dimension. Both caches are reset when the
 * connection or the map's world id changes, and every entry point calls ensureConnection first so
 * state from an earlier connection is dropped.
 */
package minelio.hundred_years_war.client.army;

import java.util.HashSet;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.freecam.ui.wheel.CommandWheelHandler;
import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.client.screen.ArmyManagementScreen;
import minelio.hundred_years_war.client.screen.ArmyReinforcementScreen;
import minelio.hundred_years_war.client.screen.ArmyWorldMapScreen;
import minelio.hundred_years_war.client.screen.FleetCrewScreen;
import minelio.hundred_years_war.main.entity.utils.UnitTierRegistry;
import minelio.hundred_years_war.main.network.packets.ArmyActionPacket;
import minelio.hundred_years_war.main.network.packets.ArmyStatePacket;

public final class ArmyClientState {
    public static CompoundTag recruitment=new CompoundTag();
    public static CompoundTag roster=new CompoundTag();
    public static CompoundTag map=new CompoundTag();
    /**
     * Incremented on every replacement of recruitment, roster or map and on each map reset, so
     * readers can compare it with a stored value to spot updates.
     */
    public static long revision;
    /**
     * Highest stamp given to a cached detail tile; it only rises when a packet actually changes a
     * tile or the map is reset.
     */
    public static long detailRevision;

    /**
     * Incremented only by clearMap, marking that all cached map data was discarded.
     */
    public static long mapGeneration;
    private static net.minecraft.client.multiplayer.ClientPacketListener connection;
    private static java.util.UUID mapWorldId;
    private static String previewDimension;
    private static final java.util.Map<Long,CompoundTag>previewTiles=new java.util.LinkedHashMap<>();
    private record CachedDetail(CompoundTag data,long revision){}
    /**
     * Both levels use insertion order as recency, so the first key is the one evicted when a cap
     * is exceeded.
     */
    private static final java.util.LinkedHashMap<String,java.util.LinkedHashMap<Long,CachedDetail>>detailCache=new java.util.LinkedHashMap<>();
    private static Component notice=Component.empty();
    private static long noticeUntil;
    private ArmyClientState(){}

    public static void receive(ArmyStatePacket packet){
        ensureConnection();
        // Without a client connection there is nothing to apply the packet to, so it is dropped.
        if(connection==null)return;
        CompoundTag data=packet.data();
        switch(data.getString("Kind")){
            case "reinforcements" -> {if(Minecraft.getInstance().screen instanceof ArmyReinforcementScreen s)s.receive(data);}
            case "fleet_crew" -> {if(Minecraft.getInstance().screen instanceof FleetCrewScreen s)s.receive(data);}
            case "quests" -> CampaignClientState.receive(data);
            case "dialogue" -> CampaignClientState.dialogue(data);
            case "recruitment" -> {recruitment=data;revision++;}
            case "roster" -> {roster=data;revision++;}
            // cacheDetails runs first because a changed world id makes it call clearMap, which
            // empties previewTiles and map. cachePreview then merges into the fresh cache and
            // writes the full set back into data, and data is stored as map only after that, so
            // the reset cannot wipe it.
            case "map" -> {cacheDetails(data);cachePreview(data);map=data;ArmyMapCache.observe(data);revision++;}
            case "map_tiles" -> ArmyMapCache.receive(data);
            case "map_detail" -> cacheDetails(data);
            case "roster_commit" -> {if(Minecraft.getInstance().screen instanceof ArmyManagementScreen s)s.receiveRosterCommit(data);}
            case "possession" -> ArmyPossessionClient.receive(data);
            case "notice" -> {notice=Component.translatable("army.hundred_years_war.message."+data.getString("Message"));noticeUntil=Util.getMillis()+8000;}
            case "open" -> openManagement(data.hasUUID("Army")?data.getUUID("Army"):null);
        }
    }
    public static void ensureConnection(){
        var current=Minecraft.getInstance().getConnection();
        // Any change, including to or from null on disconnect, wipes all state; clear sets
        // connection to null, so it is reassigned afterwards.
        if(connection!=current){clear();connection=current;}
    }
    private static void clearMap(){
        // All three counters are bumped so anything holding an older value refetches or redraws.
        ArmyMapCache.clear();previewDimension=null;previewTiles.clear();map=new CompoundTag();mapWorldId=null;detailCache.clear();detailRevision++;mapGeneration++;revision++;
    }
    // Drops cached preview tiles not listed in CoarsePages, merges the incoming ones, caps the cache and writes the merged set back.
    private static void cachePreview(CompoundTag data){
        var dimension=data.getString("Dimension");if(!dimension.equals(previewDimension)){previewTiles.clear();previewDimension=dimension;}
        // A tile whose chunk is not listed in CoarsePages is dropped. An incoming tile for a chunk
        // already cached replaces the value but keeps its old position for eviction.
        var pages=new HashSet<Long>();for(long page:data.getLongArray("CoarsePages"))pages.add(page);previewTiles.keySet().retainAll(pages);
        for(CompoundTag tile:list(data,"CoarseTiles"))previewTiles.put(tile.getLong("Chunk"),tile);
        while(previewTiles.size()>4096)previewTiles.remove(previewTiles.keySet().iterator().next());
        net.minecraft.nbt.ListTag tiles=new net.minecraft.nbt.ListTag();previewTiles.values().forEach(tiles::add);data.put("CoarseTiles",tiles);
    }
    // Stores changed detail tiles per dimension, tagging them with the revision they arrived in.
    private static void cacheDetails(CompoundTag data){
        java.util.UUID incomingWorld=data.hasUUID("MapWorldId")?data.getUUID("MapWorldId"):null;
        // A different world id, including a change between null and a value, discards every map
        // cache before the new tiles are stored.
        if(!java.util.Objects.equals(mapWorldId,incomingWorld)){clearMap();mapWorldId=incomingWorld;}
        String dimension=data.getString("Dimension");
        // Removing and re-inserting the dimension moves it to the end, so the cap of 8 below never
        // evicts the dimension just received.
        java.util.LinkedHashMap<Long,CachedDetail>tiles=detailCache.remove(dimension);if(tiles==null)tiles=new java.util.LinkedHashMap<>();detailCache.put(dimension,tiles);
        boolean changed=false;long nextRevision=detailRevision+1;
        for(CompoundTag tile:list(data,"DetailTiles")){
            // Only tiles with exactly 256 colour values are accepted; any others are skipped
            // without error.
            if(tile.getIntArray("Colors").length!=256)continue;long key=tile.getLong("Chunk");
            // A tile whose colours equal the cached ones keeps its old stamp, so it is not
            // returned again by cachedDetails.
            var previous=tiles.get(key);if(previous!=null&&java.util.Arrays.equals(previous.data().getIntArray("Colors"),tile.getIntArray("Colors")))continue;
            // Removing and then putting moves the chunk to the end, so the 4096 cap evicts the
            // tiles that have gone longest without changing.
            tiles.remove(key);tiles.put(key,new CachedDetail(tile,nextRevision));changed=true;
        }
        while(tiles.size()>4096)tiles.remove(tiles.keySet().iterator().next());while(detailCache.size()>8)detailCache.remove(detailCache.keySet().iterator().next());
        // All tiles changed by one packet share a single stamp. For example, with detailRevision
        // 5, two new tiles are tagged 6 and detailRevision becomes 6, while a packet with no
        // changes leaves it at 5.
        if(changed)detailRevision=nextRevision;
    }
    /**
     * Returns only tiles stamped after since, so passing the last seen detailRevision yields just
     * the newer ones; an unknown dimension gives an empty DetailTiles list.
     */
    public static CompoundTag cachedDetails(String dimension,long since){CompoundTag data=new CompoundTag();data.putString("Dimension",dimension);net.minecraft.nbt.ListTag list=new net.minecraft.nbt.ListTag();var tiles=detailCache.get(dimension);if(tiles!=null)tiles.values().stream().filter(t->t.revision()>since).forEach(t->list.add(t.data()));data.put("DetailTiles",list);return data;}
    public static void openManagement(java.util.UUID army){ensureConnection();CommandWheelHandler.getInstance().closeCommandWheel();Minecraft.getInstance().setScreen(new ArmyManagementScreen(army));}
    public static void openMap(){ensureConnection();CommandWheelHandler.getInstance().closeCommandWheel();Minecraft.getInstance().setScreen(new ArmyWorldMapScreen(null));}

    public static void localSelectionLimit(){notice=Component.translatable("army.hundred_years_war.message.selection_limit");noticeUntil=Util.getMillis()+8000;}
    public static void send(ArmyActionPacket.Action action,java.util.UUID army,List<java.util.UUID>units,String text,BlockPos pos,int page){ClientPacketHandler.sendArmyAction(new ArmyActionPacket(action,army,units,text,pos,page));}
    /**
     * An empty route sends nothing, and a null army sends PLAYER_MARCH instead of MARCH. The first
     * waypoint goes as the position, append becomes 1 or 0 in the page field, and the remaining
     * waypoints follow as a list.
     */
    public static void sendMarch(java.util.UUID army,String dimension,List<BlockPos>route,boolean append){if(route.isEmpty())return;ClientPacketHandler.sendArmyAction(new ArmyActionPacket(army==null?ArmyActionPacket.Action.PLAYER_MARCH:ArmyActionPacket.Action.MARCH,army,List.of(),dimension,route.get(0),append?1:0,route.subList(1,route.size())));}
    public static void clear(){CampaignClientState.clear();recruitment=new CompoundTag();roster=new CompoundTag();connection=null;clearMap();noticeUntil=0;ArmyPossessionClient.clear();}
    public static Component text(String key,Object...args){return Component.translatable("army.hundred_years_war.ui."+key,args);}
    /**
     * Searches roster, then recruitment, then map, and the first entry with a matching Id decides;
     * a null or unknown army counts as a land force.
     */
    public static boolean isFleet(java.util.UUID army){if(army==null)return false;for(CompoundTag data:List.of(roster,recruitment,map))for(CompoundTag entry:list(data,"Armies"))if(entry.hasUUID("Id")&&army.equals(entry.getUUID("Id")))return entry.getBoolean("Fleet");return false;}
    public static Component forceName(CompoundTag army){return text(army.getBoolean("Fleet")?"fleet_kind":"land_kind").copy().append(" · ").append(Component.literal(army.getString("Name")));}
    public static Component kindText(CompoundTag army,String key,Object...args){return text(army!=null&&army.getBoolean("Fleet")?"fleet_"+key:key,args);}
    /**
     * Only the listed keys have a fleet variant, and any other key uses the plain message even for
     * a fleet, whereas kindText prefixes every key.
     */
    public static Component kindMessage(CompoundTag army,String key){boolean fleet=army!=null&&army.getBoolean("Fleet");String suffix=fleet&&java.util.Set.of("no_general","flag_range","cannot_march","draft_general_first","draft_reserve_locked","draft_invalid","draft_unit_busy","delete_not_empty","not_empty","assignment_failed","capacity","finish_withdrawal","missing_entity","spawn_failed","invalid_entity","recall_cooldown","updated","loading_mount").contains(key)?"fleet_"+key:key;return Component.translatable("army.hundred_years_war.message."+suffix);}
    /**
     * Returns empty once noticeUntil has passed; clear sets it to 0 so any notice expires at once.
     */
    public static Component notice(){return Util.getMillis()<noticeUntil?notice:Component.empty();}
    /**
     * Type 10 is the NBT compound tag type, so list entries of any other type are not returned.
     */
    public static List<CompoundTag> list(CompoundTag data,String key){return data.getList(key,Tag.TAG_COMPOUND).stream().map(CompoundTag.class::cast).toList();}
    public static int unitTier(CompoundTag unit){return UnitTierRegistry.getUnitTier(unit.getString("Type"),unit.getInt("EquipmentTier"));}
    public static Component unitName(CompoundTag unit){
        // A formation name wins over a custom name, which wins over the translated entity type;
        // for example, type a:b becomes key entity.a.b.
        if(unit.contains("FormationName"))return Component.translatable(unit.getString("FormationName")).append(" * "+unit.getInt("FormationSize"));
        if(!unit.getString("CustomName").isEmpty())return Component.literal(unit.getString("CustomName"));
        return Component.translatable("entity."+unit.getString("Type").replace(':','.'));
    }
    public static Component distance(CompoundTag unit){
        var player=Minecraft.getInstance().player;
        if("STORED".equals(unit.getString("Presence")))return text("stored");
        // Stored units, units in another dimension and the no-player case show a label instead of
        // a number.
        if(player==null||!player.level().dimension().location().toString().equals(unit.getString("Dimension")))return text("other_dimension");
        double dx=player.getX()-unit.getDouble("X"),dy=player.getY()-unit.getDouble("Y"),dz=player.getZ()-unit.getDouble("Z");
        return text("distance",(int)Math.sqrt(dx*dx+dy*dy+dz*dz));
    }
}
