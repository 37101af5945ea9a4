/*
 * Limits how much reputation combat can award using two credit buckets, each refilled by one unit
 * per elapsed tick and capped at 1200. Each awarded point costs 20 total credit, and for ordinary
 * monsters it also costs 60 monster credit, which holds sustained monster farming to one point per
 * 60 ticks. State round-trips through save and the tag constructor.
 */
package minelio.hundred_years_war.main.recruitment;

import net.minecraft.nbt.CompoundTag;

import minelio.hundred_years_war.main.simulation.SimulationClock;

final class CombatReputationBudget {

    private static final int TOTAL_POINT_TICKS = 20;
    private static final int MONSTER_POINT_TICKS = 60;
    private static final int MAX_CREDIT = TOTAL_POINT_TICKS * MONSTER_POINT_TICKS;

    private int totalCredit = MAX_CREDIT;
    private int monsterCredit = MAX_CREDIT;
    private long lastTick = Long.MIN_VALUE;

    CombatReputationBudget() {

    }

    CombatReputationBudget(CompoundTag tag) {
        // Stored values are clamped into 0..1200; a missing key reads as 0, which leaves that
        // bucket empty until ticks pass.
        totalCredit = Math.max(0, Math.min(MAX_CREDIT, tag.getInt("TotalCredit")));
        monsterCredit = Math.max(0, Math.min(MAX_CREDIT, tag.getInt("MonsterCredit")));
        lastTick = tag.contains("LastTick") ? tag.getLong("LastTick") : Long.MIN_VALUE;
    }

    int claim(int requested, boolean ordinaryMonster, long now) {
        // Elapsed ticks are capped at 1200 before the int cast, so a long gap only refills the
        // buckets to full.
        int elapsed = (int) Math.min(MAX_CREDIT, SimulationClock.elapsed(now, lastTick));
        totalCredit = Math.min(MAX_CREDIT, totalCredit + elapsed);
        monsterCredit = Math.min(MAX_CREDIT, monsterCredit + elapsed);
        lastTick = now;
        // Example: 50 total credit and a request of 5 award 50 / 20 = 2 points, leaving 10 credit;
        // a negative request awards 0.
        int awarded = Math.min(Math.max(0, requested), totalCredit / TOTAL_POINT_TICKS);
        if (ordinaryMonster) {
            awarded = Math.min(awarded, monsterCredit / MONSTER_POINT_TICKS);
        }
        totalCredit -= awarded * TOTAL_POINT_TICKS;
        if (ordinaryMonster) {
            monsterCredit -= awarded * MONSTER_POINT_TICKS;
        }
        return awarded;
    }

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("TotalCredit", totalCredit);
        tag.putInt("MonsterCredit", monsterCredit);
        tag.putLong("LastTick", lastTick);
        return tag;
    }

}
