/*
 * Starts a client-and-server run that drives armies and campaigns through the client state
 * classes, just as their screens send them. The army part creates the army as Vanguard, renames it
 * to Rearguard, makes the militia its general and commits the roster. It then prints the roster
 * and asks for the army map. The campaign part summons both envoys, creates a campaign, queries
 * and accepts a France offer, uses the French envoy, marks the quest ready, and polls the battle
 * before querying the quest again. The tests find each printed value in run.output by its echoed
 * line.
 */
package minelio.hundred_years_war;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Army and campaigns, driven as the army and campaign screens send them: an army is created,
 * renamed and given a general by a committed roster draft; the army map; a campaign's offers, the
 * contract, the envoy's dialogue and the battle it starts.
 */
class ArmyTest {
    /**
     * Prefix for a call to the send method; each SEND line passes an action followed by the same
     * positional argument layout.
     */
    static final String SEND = "client army.ArmyClientState.send ";
    static final String ARMY = "$army.ArmyClientState.roster.getList(Armies;10).0";
    static final String NONE = "@e[tag=none]";
    /**
     * The envoy's tag is excluded, so only shieldmen spawned for the battle match.
     */
    static final String ENGLISH = "$@e[type=hundred_years_war:english_shieldman,tag=!hyw_red_palace_english_envoy].getType";
    /**
     * Completed with a list name such as Offers or Quests and a closing ")".
     */
    static final String CAMPAIGNS = "$army.CampaignClientState.state.getList(";
    static StartRun run;

    @BeforeAll
    static void start() throws Throwable {
        // Three streams are flattened into one script: the setup, twelve polls of 100 ticks each
        // (1200 ticks in all), and the final quest query.
        run = StartRun.startClient(Stream.of(Stream.of(
                "/hyw summon militia 2 0 Player", "tick 2",
                SEND + "CREATE null " + NONE + " Vanguard 0,-60,0 0", "tick 2",
                SEND + "RENAME " + ARMY + ".getUUID(Id) " + NONE + " Rearguard 0,-60,0 0", "tick 2",
                SEND + "GENERAL " + ARMY + ".getUUID(Id) @e[type=hundred_years_war:militia] - 0,-60,0 0", "tick 2",
                SEND + "COMMIT_ROSTER " + ARMY + ".getUUID(Id) " + NONE + " - 0,-60,0 0", "tick 25",
                "client " + ARMY,
                SEND + "MAP null " + NONE + " minecraft:overworld 0,-60,0 2", "tick 2", "client $army.ArmyClientState.map.getString(Kind)",
                "/hyw_campaign summon france 0 -60 0", "/hyw_campaign summon england 60 -60 0", "tick 5",
                "/hyw_campaign create test @e[tag=hyw_red_palace_french_envoy,limit=1] @e[tag=hyw_red_palace_english_envoy,limit=1]", "tick 5",
                "client army.CampaignClientState.query", "tick 5", "client " + CAMPAIGNS + "Offers;10).size",
                "client army.CampaignClientState.action " + CAMPAIGNS + "Offers;10).0.getUUID(Id) accept:france", "tick 5",
                "use @e[tag=hyw_red_palace_french_envoy]", "tick 5",
                "client $net.minecraft.client.Minecraft.getInstance.screen.getClass.getSimpleName",
                "client army.CampaignClientState.action " + CAMPAIGNS + "Quests;10).0.getUUID(Id) ready"),
                // the battle's soldiers, looked for every 100 ticks (a long fight may leave none of one side at its end)
                java.util.Collections.nCopies(12, List.of("tick 100", "client " + ENGLISH)).stream().flatMap(List::stream),
                Stream.of("client army.CampaignClientState.query", "tick 5", "client " + CAMPAIGNS + "Quests;10).0.getString(State)")).flatMap(l -> l).toArray(String[]::new));
    }

    /** The value a "client $..." line printed. */
    static String shown(String line) {
        // The run echoes a printed value as "[start] <line> = <value>". Only the first match is
        // used, so a line printed several times gives its first value.
        String prefix = "[start] " + line + " = ";
        return run.output.lines().filter(l -> l.startsWith(prefix)).findFirst().map(l -> l.substring(prefix.length()))
                .orElseThrow(() -> new AssertionError("no value shown for " + line));
    }

    @Test
    void armyIsCreatedRenamedAndGetsItsGeneral() {
        String army = shown("client " + ARMY);
        // Rearguard shows that the rename took effect, Generals:1 shows the general was set, and
        // DraftDirty:0b shows the committed draft left nothing pending.
        assertTrue(army.contains("Name:\"Rearguard\"") && army.contains("Generals:1") && army.contains("DraftDirty:0b"), army);
    }

    @Test
    void armyMapIsSent() {
        assertEquals("map", shown("client $army.ArmyClientState.map.getString(Kind)"));
    }

    @Test
    void campaignIsOfferedAcceptedAndItsBattleStarts() {
        // Two offers are expected after the single query.
        assertEquals("2", shown("client " + CAMPAIGNS + "Offers;10).size"));
        // Using the French envoy after accepting its offer opened the campaign screen.
        assertEquals("CampaignScreen", shown("client $net.minecraft.client.Minecraft.getInstance.screen.getClass.getSimpleName"));
        assertEquals("active", shown("client " + CAMPAIGNS + "Quests;10).0.getString(State)"));
        // run.values holds every poll, so the English soldiers only need to appear in one round.
        assertTrue(run.values("client " + ENGLISH).contains("hundred_years_war:english_shieldman"), run.output);
    }
}
