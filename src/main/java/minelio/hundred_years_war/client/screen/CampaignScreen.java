/*
 * Shows either a campaign quest browser or a bottom-anchored envoy dialogue, depending on whether
 * a dialogue tag was passed in. Quest data comes from CampaignClientState, and user actions go
 * back through CampaignClientState.action with a quest id and an action string. rebuild()
 * recreates every widget from the current tag, so anything that changes the tag or the pending
 * flag must call it. In dialogue mode, tick() pings the open conversation every 20 ticks, and
 * removed() closes it. In list mode, tick() re-queries every 40 ticks and re-validates the
 * selection on every tick.
 */
package minelio.hundred_years_war.client.screen;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import minelio.hundred_years_war.client.army.CampaignClientState;
import minelio.hundred_years_war.client.freecam.ui.CustomButton;
import minelio.hundred_years_war.client.freecam.ui.RetroUIStyle;
import minelio.hundred_years_war.client.freecam.ui.UIStyle;

public final class CampaignScreen extends HywPanelScreen {
    /**
     * Splits the panel into a list column and a detail column. With panelWidth 620, the list is
     * (620-36)/3 = 194 wide, the detail column starts at left+216 and is 620-194-36 = 390 wide.
     * The list is never narrower than 100.
     */
    private int listWidth() { return Math.max(100, (panelWidth - 36) / 3); }
    private int detailX() { return left + listWidth() + 22; }
    private int detailWidth() { return panelWidth - listWidth() - 36; }
    /**
     * bodyOffset is the first visible wrapped line of the scrolling text, in either mode. It is
     * clamped while drawing, not when scrolling.
     */
    private CompoundTag dialogue; private UUID selected; private Component body = Component.empty();
    private CampaignQuestList quests; private CustomButton track, abandon, locate; private boolean pending, hasChoice;
    /**
     * ticks counts screen ticks. sentAt is the tick when the last dialogue choice was sent, and it
     * times out the pending state.
     */
    private int ticks, sentAt, bodyOffset;

    /**
     * Dialogue mode skips the inherited background and frame and uses the retro window and
     * buttons, so the world behind stays visible.
     */
    @Override public void renderBackground(GuiGraphics g, int x, int y, float d) { if (!isDialogue()) super.renderBackground(g,x,y,d); }
    @Override protected void frame(GuiGraphics g) { if (!isDialogue()) super.frame(g); else RetroUIStyle.window(g,left,top,panelWidth,panelHeight); }
    @Override protected CustomButton button(int x,int y,int w,Component l,Runnable a) { return isDialogue()?addRenderableWidget(RetroUIStyle.button(x,y,w,l,a)):super.button(x,y,w,l,a); }

    /**
     * A null dialogue selects the 620x330 task browser. Otherwise the screen is a 580x168
     * dialogue, and init may shrink it further.
     */
    public CampaignScreen(Screen parent, CompoundTag dialogue) { super(parent, text(dialogue == null ? "tasks" : "dialogue"), dialogue == null ? 620 : 580, dialogue == null ? 330 : 168); this.dialogue = dialogue; }
    public static Component text(String key, Object... args) { return CampaignClientState.text(key, args); }
    public boolean isDialogue() { return dialogue != null; }
    public boolean matches(UUID id) { return dialogue != null && dialogue.getUUID("Id").equals(id); }
    /**
     * Clears pending so the choice button is re-enabled, and resets the scroll because the body
     * text is replaced.
     */
    public void updateDialogue(CompoundTag value) { dialogue = value; pending = false; bodyOffset = 0; rebuild(); }

    @Override protected void init() {
        super.init();
        // Caps the dialogue at just under half the screen and pins it 8 px above the bottom edge.
        // For height 480, panelHeight stays 168 and top becomes 480-168-8 = 304.
        if (isDialogue()) { panelHeight = Math.min(panelHeight, height / 2 - 20); top = height - panelHeight - 8; } else CampaignClientState.query();
        rebuild();
    }

    /**
     * Marks the choice as pending and rebuilds at once, so the button is disabled until
     * updateDialogue arrives or tick() times out after 40 ticks.
     */
    private void choose(String choice) { pending = true; sentAt = ticks; CampaignClientState.action(dialogue.getUUID("Id"), choice); rebuild(); }

    private void rebuild() {
        clearWidgets(); int y = top + panelHeight - (isDialogue() ? 26 : 32); hasChoice = false;
        if (isDialogue()) {
            // Body text and the single offered choice come from Status, State, Side and Node.
            // Translation keys are suffixed with Side, so each faction gets its own wording.
            String status = dialogue.getString("Status"), state = dialogue.getString("State"), side = dialogue.getString("Side"), choice = null; boolean sameSide = dialogue.getBoolean("SameSide");
            if (status.equals("accepted")) {
                if (!sameSide) body = text("dialogue.opposing."+side);
                else if (state.equals("available")) {
                    boolean intro = dialogue.getString("Node").equals("intro");
                    body = text((intro ? "intro." : "dialogue.accepted.")+side);
                    // On the intro node the player must first "identify". After that, "ready" is
                    // offered only when the tag allows it.
                    if (intro) choice = "identify"; else if (dialogue.getBoolean("ReadyAllowed")) choice = "ready";
                } else body = text("dialogue.active."+side);
            } else if (status.equals("victory") && sameSide && dialogue.getBoolean("RewardClaimed")) body = text("dialogue.reward_claimed."+side);
            else if (status.equals("victory") && sameSide && dialogue.getString("Node").equals("intro")) { body = text("dialogue.victory_intro."+side); choice = "identify"; }
            else if (!status.isEmpty()) {
                // Any other non-empty status shows a generic result line. Only same-side victory,
                // defeat, abandonment or cancellation add flavour text and a possible reward
                // claim.
                body = text("result", text("status."+status));
                if (sameSide && (status.equals("victory") || status.equals("defeat") || status.equals("abandoned") || status.equals("cancelled"))) {
                    body = body.copy().append("\n\n").append(text("dialogue.result."+status+"."+side));
                    if (CampaignClientState.rewardPending(dialogue)) { body = body.copy().append("\n\n").append(text("reward.summary", Component.translatable("relation.npc."+side))); choice = "claim_reward"; }
                }
            } else if (!state.equals("available")) body = text("dialogue.closed."+side);
            else body = text("dialogue.map_first."+side);
            hasChoice = choice != null;
            // An identify choice after a victory is labelled "report" rather than "identify"; the
            // action string sent is still "identify".
            if (choice != null) { String action = choice; Component label = text(action.equals("identify") && status.equals("victory") ? "report" : action);
                button(left + 14, y, (panelWidth - 34) * 2 / 3, label, () -> choose(action)).active = !pending; }
        } else {
            // Clicking a list entry selects it, resets the objective scroll, and refreshes button
            // states.
            quests = addRenderableWidget(new CampaignQuestList(left + 14, top + 32, listWidth(), panelHeight - 72, false, () -> selected, id -> { selected = id; bodyOffset = 0; updateActions(); }));
            int w = (detailWidth() - 8) / 3;
            track = button(detailX(), y - 24, w, text("track"), () -> { if (selected != null) CampaignClientState.action(selected, selected.equals(CampaignQuestList.trackedId()) ? "untrack" : "track"); });
            locate = button(detailX() + 4 + w, y - 24, w, text("show_map"), this::showMap);
            abandon = button(detailX() + 8 + w * 2, y - 24, w, text("abandon"), () -> { if (selected != null) CampaignClientState.action(selected, "abandon"); });
            updateActions();
        }
        // With a choice, the choice button takes two thirds of the width and close takes the rest.
        // At panelWidth 580 that is 364 and 182, leaving a 6 px gap. Without a choice, close spans
        // the full inner width.
        int closeWidth = isDialogue() && hasChoice ? panelWidth - 34 - (panelWidth - 34) * 2 / 3 : panelWidth - 28;
        button(left + panelWidth - 14 - closeWidth, y, closeWidth, text("close"), this::onClose);
    }

    private CompoundTag selectedQuest() { return CampaignClientState.quests().stream().filter(q -> q.getUUID("Id").equals(selected)).findFirst().orElse(null); }
    /**
     * If the selection no longer matches a known quest, it falls back to the tracked quest, then
     * to the first quest, then to null. Abandon is enabled only for quests whose status is
     * "accepted".
     */
    private void updateActions() { if (isDialogue()) return; if (selectedQuest()==null){selected=CampaignQuestList.trackedId();if(selectedQuest()==null)selected=CampaignClientState.quests().stream().findFirst().map(q->q.getUUID("Id")).orElse(null);} CompoundTag quest=selectedQuest(); track.active=quest!=null; track.setMessage(text(selected!=null&&selected.equals(CampaignQuestList.trackedId())?"untrack":"track")); locate.active=CampaignClientState.hasObjective(quest); abandon.active=quest!=null&&quest.getString("Status").equals("accepted"); quests.refresh(); }
    /**
     * Tracks the quest before opening the map, then replaces this screen with a map focused on it.
     */
    private void showMap() { CompoundTag quest = selectedQuest(); if (quest == null) return; CampaignClientState.action(selected, "track"); ArmyWorldMapScreen map = new ArmyWorldMapScreen(null); map.focusQuest(quest); minecraft.setScreen(map); }
    // Sends a session ping/close for the open conversation to the server.
    private void dialogueSession(String action) { if (isDialogue() && dialogue.hasUUID("Conversation") && minecraft.getConnection() != null) CampaignClientState.action(dialogue.getUUID("Id"), action + ":" + dialogue.getUUID("Conversation")); }

    @Override public void removed() { dialogueSession("dialogue_close"); super.removed(); }
    /**
     * The pending flag expires after 40 ticks without a server reply, so the choice button cannot
     * stay disabled forever.
     */
    @Override public void tick() { ticks++; if (isDialogue() && ticks % 20 == 0) dialogueSession("dialogue_ping"); if (pending && ticks - sentAt > 40) { pending = false; rebuild(); } if (!isDialogue()) { if (ticks % 40 == 0) CampaignClientState.query(); updateActions(); } }

    @Override protected void contents(GuiGraphics g, int mouseX, int mouseY, float delta) {
        if (isDialogue()) {
            label(g, text("envoy."+dialogue.getString("Side")).copy().append(" · ").append(Component.translatable("relation.npc."+dialogue.getString("Side"))), left + 14, top + 7, panelWidth - 28, 0xFFCFAD6C);
            int x=left+14,y=top+20,h=panelHeight-52; RetroUIStyle.panel(g,x,y,panelWidth-28,h); g.fill(x+1,y+9,x+3,y+h-9,0x709B8354);
            // Lines are 11 px tall. With h = 116, (116-10)/11 = 9 lines fit. bodyOffset is clamped
            // so the last page is never scrolled past.
            List<FormattedCharSequence> lines = font.split(body, panelWidth - 56); int visible = Math.max(1, (h-10)/11); bodyOffset=Math.max(0,Math.min(bodyOffset,Math.max(0,lines.size()-visible)));
            g.enableScissor(x+5,y+4,x+panelWidth-33,y+h-4); for(int i=bodyOffset;i<Math.min(lines.size(),bodyOffset+visible);i++) g.drawString(font,lines.get(i),x+12,y+5+(i-bodyOffset)*11,0xFFE5D4AE); g.disableScissor();
            // The thumb is proportional to the visible share, with a minimum of 8 px. With h = 116
            // and 15 lines, the track is 100, the thumb is 100*9/15 = 60, and it moves
            // 40*bodyOffset/6 pixels.
            if(lines.size()>visible){int track=h-16,thumb=Math.max(8,track*visible/lines.size()),py=y+8+(track-thumb)*bodyOffset/(lines.size()-visible);g.fill(x+panelWidth-34,y+8,x+panelWidth-32,y+h-8,0x70332E24);g.fill(x+panelWidth-34,py,x+panelWidth-32,py+thumb,0xFFCFAD6C);}
            return;
        }
        int x = detailX(), y = top + 32, w = detailWidth(), h = panelHeight - 96; UIStyle.drawInsetBox(g, x, y, w, h); CompoundTag quest = selectedQuest();
        label(g,text(quest==null?"list.empty":"title"),x+8,y+8,w-16,0xFFF0F0F0);
        // The objective text only has its upper bound clamped here. The scroll handler already
        // keeps bodyOffset from going negative.
        if(quest!=null){label(g,Component.translatable("relation.npc."+quest.getString("Side")).append(" · ").append(text("status."+quest.getString("Status"))),x+8,y+26,w-16,0xFFB8B8B8);label(g,text("list.objective"),x+8,y+48,w-16,0xFFB8B8B8);List<FormattedCharSequence> lines=font.split(CampaignClientState.objective(quest),Math.max(20,w-16));int visible=Math.max(1,(h-72)/11);bodyOffset=Math.min(bodyOffset,Math.max(0,lines.size()-visible));g.enableScissor(x+4,y+64,x+w-4,y+h-4);for(int i=bodyOffset;i<Math.min(lines.size(),bodyOffset+visible);i++)g.drawString(font,lines.get(i),x+8,y+64+(i-bodyOffset)*11,0xFFF0F0F0);g.disableScissor();}
    }

    /**
     * The quest list gets the first chance to scroll. Otherwise, a scroll over the text area moves
     * one line against the wheel direction, so scrolling up (positive v) shows earlier lines.
     */
    @Override public boolean mouseScrolled(double mx,double my,double h,double v){ if(!isDialogue()&&quests.scroll(mx,my,v))return true; if(!isDialogue()&&mx>=detailX()&&mx<detailX()+detailWidth()&&my>=top+32&&my<top+panelHeight-64){bodyOffset=Math.max(0,bodyOffset-(int)Math.signum(v));return true;} if(isDialogue()&&mx>=left+14&&mx<left+panelWidth-14&&my>=top+20&&my<top+panelHeight-32){bodyOffset=Math.max(0,bodyOffset-(int)Math.signum(v));return true;} return super.mouseScrolled(mx,my,h,v); }
}
