/*
 * Runs one scripted server session and checks the chat replies and the campaign data saved to
 * hundred_years_war_armies.dat when the run stops. The script summons an envoy for each side, then
 * tries a campaign under the key "Bad-Key" before creating "test". It configures "test" twice,
 * tries a summon at height 400 and a second campaign with the same envoys, asks for the army world
 * status, sends a deployment retry, and cancels "test". Every test only reads the shared run's
 * output and saved file afterwards, so the tests can run in any order.
 */
package minelio.hundred_years_war;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /hyw_campaign (summon, create, configure, cancel) and /hyw_army_world. */
class ArmyCampaignTest {
    /**
     * limit=1 makes each selector name a single entity, the French or English shieldman that the
     * first two summons produce.
     */
    static final String FRENCH = "@e[type=hundred_years_war:french_shieldman,limit=1]";
    static final String ENGLISH = "@e[type=hundred_years_war:english_shieldman,limit=1]";
    /**
     * Set once in start() and shared by every test.
     */
    static StartRun run;

    @BeforeAll
    static void start() throws Throwable {
        // The order matters: the second configure of "test" comes last, so its values are the ones
        // saved, and the cancel follows the status query.
        run = StartRun.start(
                "/hyw_campaign summon france 5 -60 5", "/hyw_campaign summon england 60 -60 5",
                "/hyw_campaign create Bad-Key " + FRENCH + " " + ENGLISH,
                "/hyw_campaign create test " + FRENCH + " " + ENGLISH,
                "/hyw_campaign configure test 20 30", "/hyw_campaign configure test 20 5",
                "/hyw_campaign summon france 1 400 1",
                "/hyw_campaign create other " + FRENCH + " " + ENGLISH,
                "tick 20", "/hyw_army_world status", "/hyw_army_world retry_deployment 00000000-0000-0000-0000-000000000000",
                "/hyw_campaign cancel test", "tick 20");
    }

    /** The campaign with the key as the army data saved it at stop. */
    static CompoundTag campaign(String key) throws Exception {
        // The file is read only after the run stops, so it holds the campaign's final state. Its
        // NBT payload sits under the root compound "data".
        CompoundTag data = NbtIo.readCompressed(run.world.resolve("data/hundred_years_war_armies.dat"), NbtAccounter.unlimitedHeap()).getCompound("data");
        CompoundTag campaigns = data.getCompound("Campaigns").getCompound("Entries");
        // Campaign entries are stored under ids rather than keys, so the entry is found by
        // comparing each one's Key string.
        for (String id : campaigns.getAllKeys()) if (campaigns.getCompound(id).getString("Key").equals(key)) return campaigns.getCompound(id);
        // The whole data compound goes into the message, so a failure shows what was actually
        // saved.
        throw new AssertionError("no campaign " + key + " in " + data);
    }

    @Test
    void campaignIsCreatedConfiguredAndCancelled() throws Exception {
        assertTrue(run.chatAfter("/hyw_campaign summon france 5 -60 5").get(0).startsWith("campaign.hundred_years_war.setup.summoned["));
        assertTrue(run.chatAfter("/hyw_campaign create test " + FRENCH + " " + ENGLISH).get(0).startsWith("campaign.hundred_years_war.created["), run.output);
        CompoundTag test = campaign("test");
        // 20 and 5 come from "configure test 20 5", which replaced the earlier 30.
        assertEquals(20, test.getInt("FieldLimit"));
        assertEquals(5, test.getInt("WaveSize"));
        assertEquals("cancelled", test.getString("State"));
        assertEquals(List.of("army.hundred_years_war.handoff.status[0]"), run.chatAfter("/hyw_army_world status"));
    }

    @Test
    void badSetupsAreRefused() {
        // The invalid key gets the same generic invalid_setup reply as the envoy clash below.
        assertEquals(List.of("campaign.hundred_years_war.invalid_setup"), run.chatAfter("/hyw_campaign create Bad-Key " + FRENCH + " " + ENGLISH));
        assertEquals(List.of("campaign.hundred_years_war.invalid_setup"), run.chatAfter("/hyw_campaign create other " + FRENCH + " " + ENGLISH)); // envoys already taken
        // The summon at height 400 is refused before any envoy exists.
        assertEquals(List.of("campaign.hundred_years_war.setup.invalid_position"), run.chatAfter("/hyw_campaign summon france 1 400 1"));
        assertEquals(List.of("army.hundred_years_war.handoff.deployment_retry_rejected"), run.chatAfter("/hyw_army_world retry_deployment 00000000-0000-0000-0000-000000000000"));
    }
}
