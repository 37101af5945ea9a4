/*
 * Draws the visible map tiles by packing each 128 by 128 tile into 1024 by 1024 atlas textures,
 * with 64 slots per texture in an 8 by 8 grid. Each frame, render frees the slots of tiles no
 * longer visible, releases empty textures, uploads new or re-versioned tiles into slots from
 * allocate, then blits every uploaded tile to the screen. A slot index is global: page times 64
 * plus the slot within the page. Switching to another ArmyMapCache, or calling close, releases
 * every texture and forgets all slots.
 */
package minelio.hundred_years_war.client.army;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.main.army.map.MapTileStorage;

public final class ArmyMapAtlasRenderer implements AutoCloseable {
    private static final int PAGE=1024,SLOTS=64,SLOT=PAGE/8;
    private record Slot(int index,long version){}
    private static final class Page{
        final DynamicTexture texture=new DynamicTexture(PAGE,PAGE,true);
        final ResourceLocation id=Minecraft.getInstance().getTextureManager().register("hyw_map_atlas",texture);
        /**
         * One bit per slot; a set bit means a tile currently lives there.
         */
        final java.util.BitSet occupied=new java.util.BitSet(SLOTS);
    }
    private final List<Page>pages=new ArrayList<>();private final Map<MapTileStorage.Key,Slot>slots=new HashMap<>();private ArmyMapCache owner;
    public void render(GuiGraphics graphics,ArmyMapCache cache,List<MapTileStorage.Snapshot>visible,java.util.function.DoubleToIntFunction screenX,java.util.function.DoubleToIntFunction screenZ){
        if(owner!=cache){close();owner=cache;}
        Set<MapTileStorage.Key>keep=new HashSet<>();visible.forEach(tile->keep.add(tile.key()));
        slots.entrySet().removeIf(entry->{if(keep.contains(entry.getKey()))return false;int index=entry.getValue().index();pages.get(index/SLOTS).occupied.clear(index%SLOTS);return true;});
        // Empty pages become null rather than being removed, so page positions, and with them
        // existing slot indices, stay valid.
        for(int i=0;i<pages.size();i++){Page page=pages.get(i);if(page!=null&&page.occupied.isEmpty()){Minecraft.getInstance().getTextureManager().release(page.id);pages.set(i,null);}}
        // At most four tiles are uploaded per frame.
        int uploaded=0;
        for(MapTileStorage.Snapshot tile:visible){
            // A tile skipped by the cap keeps its old slot content, or is not drawn this frame if
            // it has no slot yet.
            Slot current=slots.get(tile.key());if(current!=null&&current.version()==tile.version())continue;if(uploaded++>=4)break;
            // For example, index 75 is page 1, slot 11, column 3 and row 1, giving ox 384 and oz
            // 128.
            int index=current==null?allocate():current.index();Page page=pages.get(index/SLOTS);NativeImage image=page.texture.getPixels();int ox=index%8*SLOT,oz=index%SLOTS/8*SLOT;
            // Swap red and blue: snapshot colours are ARGB, the native image stores ABGR.
            for(int z=0;z<SLOT;z++)for(int x=0;x<SLOT;x++){int argb=tile.colors()[z*SLOT+x];image.setPixelRGBA(ox+x,oz+z,(argb&0xff00ff00)|(argb&0xff)<<16|(argb>>16&0xff));}
            page.texture.bind();image.upload(0,ox,oz,ox,oz,SLOT,SLOT,false,false,false,false);page.texture.setFilter(false,false);slots.put(tile.key(),new Slot(index,tile.version()));
        }
        // Coarser levels are drawn first so finer tiles end up on top.
        for(MapTileStorage.Snapshot tile:visible.stream().sorted(Comparator.comparingInt((MapTileStorage.Snapshot t)->t.key().lod()).reversed()).toList()){
            // A tile at level lod spans 128 shifted left by lod map units, for example 512 at
            // level 2.
            MapTileStorage.Key key=tile.key();Slot current=slots.get(key);if(current==null)continue;int size=SLOT<<key.lod();
            int left=screenX.applyAsInt(key.x()*(double)size),top=screenZ.applyAsInt(key.z()*(double)size),right=screenX.applyAsInt((key.x()+1.0)*size),bottom=screenZ.applyAsInt((key.z()+1.0)*size);
            if(right<=left||bottom<=top)continue;Page page=pages.get(current.index()/SLOTS);graphics.blit(page.id,left,top,right-left,bottom-top,current.index()%8*SLOT,current.index()%SLOTS/8*SLOT,SLOT,SLOT,PAGE,PAGE);
        }
    }
    /**
     * Takes the lowest free bit on the first page that has one, recreating released pages and
     * appending a new page when all are full.
     */
    private int allocate(){for(int i=0;i<=pages.size();i++){if(i==pages.size())pages.add(null);Page page=pages.get(i);if(page==null){page=new Page();pages.set(i,page);}int slot=page.occupied.nextClearBit(0);if(slot<SLOTS){page.occupied.set(slot);return i*SLOTS+slot;}}throw new IllegalStateException("Cannot allocate map atlas slot");}
    public void close(){for(Page page:pages)if(page!=null)Minecraft.getInstance().getTextureManager().release(page.id);pages.clear();slots.clear();owner=null;}
}
