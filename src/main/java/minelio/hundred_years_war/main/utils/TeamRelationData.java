/*
 * Relation record of one team: its name, its members with their rank (OWNER, ADMIN, MEMBER) and
 * the players who applied to join. Members and applications keep their insertion order. Saved as
 * "UUID" and "TeamName" strings plus "Members" (UUID and Type per entry) and "Applications"
 * (UUID strings).
 */
package minelio.hundred_years_war.main.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public class TeamRelationData extends RelationData {
    public enum MemberType {
        OWNER,
        ADMIN,
        MEMBER
    }

    private String teamName;
    private final Map<UUID, MemberType> members = new LinkedHashMap<>();
    private final Set<UUID> applications = new LinkedHashSet<>();

    public TeamRelationData(UUID uuid, String teamName) {
        super(uuid);
        this.teamName = teamName;
    }

    public String getTeamName() {
        return teamName;
    }

    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }

    /** Adds or re-ranks the member; a new member no longer counts as an applicant. */
    public void addMember(UUID member, MemberType type) {
        if (member == null) {
            return;
        }
        members.put(member, type == null ? MemberType.MEMBER : type);
        applications.remove(member);
    }

    public void removeMember(UUID member) {
        members.remove(member);
    }

    /** Changes the rank of an existing member only. */
    public void updateMemberType(UUID member, MemberType type) {
        if (member != null && type != null && members.containsKey(member)) {
            members.put(member, type);
        }
    }

    /** Rank of the member, or null when the player is not a member. */
    public MemberType getMemberType(UUID member) {
        return members.get(member);
    }

    /** New mutable list of the members holding the rank, in join order. */
    public List<UUID> getMembersByType(MemberType type) {
        List<UUID> result = new ArrayList<>();
        for (Map.Entry<UUID, MemberType> entry : members.entrySet()) {
            if (entry.getValue() == type) {
                result.add(entry.getKey());
            }
        }
        return result;
    }

    /** Read-only view of every member and rank. */
    public Map<UUID, MemberType> getAllMembers() {
        return Collections.unmodifiableMap(members);
    }

    public boolean isMember(UUID member) {
        return member != null && members.containsKey(member);
    }

    /** Records a join request; members are never listed as applicants. */
    public void addApplication(UUID applicant) {
        if (applicant != null && !members.containsKey(applicant)) {
            applications.add(applicant);
        }
    }

    public void removeApplication(UUID applicant) {
        applications.remove(applicant);
    }

    /** Read-only view of the pending applications, oldest first. */
    public Collection<UUID> getApplications() {
        return Collections.unmodifiableSet(applications);
    }

    @Override
    public CompoundTag saveToNbt() {
        CompoundTag tag = new CompoundTag();
        tag.putString("UUID", uuid.toString());
        tag.putString("TeamName", teamName == null ? "" : teamName);
        ListTag memberList = new ListTag();
        for (Map.Entry<UUID, MemberType> entry : members.entrySet()) {
            CompoundTag memberTag = new CompoundTag();
            memberTag.putString("UUID", entry.getKey().toString());
            memberTag.putString("Type", entry.getValue().name());
            memberList.add(memberTag);
        }
        tag.put("Members", memberList);
        ListTag applicationList = new ListTag();
        for (UUID applicant : applications) {
            applicationList.add(StringTag.valueOf(applicant.toString()));
        }
        tag.put("Applications", applicationList);
        return tag;
    }

    @Override
    public void loadFromNbt(CompoundTag tag) {
        // The UUID comes from the constructor, as for player records.
        teamName = tag.getString("TeamName");
        members.clear();
        applications.clear();
        ListTag memberList = tag.getList("Members", Tag.TAG_COMPOUND);
        for (int i = 0; i < memberList.size(); i++) {
            CompoundTag memberTag = memberList.getCompound(i);
            try {
                members.put(UUID.fromString(memberTag.getString("UUID")), MemberType.valueOf(memberTag.getString("Type")));
            } catch (IllegalArgumentException exception) {
                HywLogger.LOGGER.warn("TeamRelationData: skipped malformed member {} in team {}", memberTag, uuid);
            }
        }
        ListTag applicationList = tag.getList("Applications", Tag.TAG_STRING);
        for (int i = 0; i < applicationList.size(); i++) {
            try {
                UUID applicant = UUID.fromString(applicationList.getString(i));
                if (!members.containsKey(applicant)) {
                    applications.add(applicant);
                }
            } catch (IllegalArgumentException exception) {
                HywLogger.LOGGER.warn("TeamRelationData: skipped malformed application in team {}", uuid);
            }
        }
    }
}
