/*
 * Holds recruitment settings as plain getter/setter objects. Units are either listed per key in
 * unitTypes or grouped by race and category in races, and each unit carries its levels, costs,
 * spawned entries and optional formation settings. formationOffer turns a level that has a valid
 * formation into a separate bulk offer: it deep-copies the level through Gson and scales costs,
 * time and unit counts by the formation size. CountRange.getRandomCount picks how many entities a
 * unit entry yields.
 */
package minelio.hundred_years_war.main.recruitment.data;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.List;
import java.util.Map;

public class RecruitmentConfig
{
    /**
     * Flat format mapping a key to its unit list, with races as the grouped alternative. Neither
     * has a default, so each stays null unless set.
     */
    private Map<String, List<UnitTypeConfig>> unitTypes;
    private Map<String, RaceConfig> races; // 种族分组格式

    public Map<String, List<UnitTypeConfig>> getUnitTypes() {
        return unitTypes;
    }

    public void setUnitTypes(Map<String, List<UnitTypeConfig>> unitTypes) {
        this.unitTypes = unitTypes;
    }

    public Map<String, RaceConfig> getRaces() {
        return races;
    }

    public void setRaces(Map<String, RaceConfig> races) {
        this.races = races;
    }

    /**
     * 种族配置类
     */
    public static class RaceConfig {
        private String translationKey;
        /**
         * Keyed by category name, each mapping to the units listed under that category.
         */
        private Map<String, List<UnitTypeConfig>> categories; // category -> 单位列表

        public String getTranslationKey() {
            return translationKey;
        }

        public void setTranslationKey(String translationKey) {
            this.translationKey = translationKey;
        }

        public Map<String, List<UnitTypeConfig>> getCategories() {
            return categories;
        }

        public void setCategories(Map<String, List<UnitTypeConfig>> categories) {
            this.categories = categories;
        }
    }

    public static class UnitTypeConfig
    {
        private String id;
        /**
         * RecruitmentUnlockData normalizes this value before comparing it, when deciding which
         * desert raider unlock a unit needs.
         */
        private String raceId;
        private String translationKey;
        private List<ArmyLevelConfig> levels;

        public String getId()
        {
            return id;
        }

        public void setId(String id)
        {
            this.id = id;
        }

        public String getRaceId() {
            return raceId;
        }

        public void setRaceId(String raceId) {
            this.raceId = raceId;
        }

        public String getTranslationKey()
        {
            return translationKey;
        }

        public void setTranslationKey(String translationKey)
        {
            this.translationKey = translationKey;
        }

        public List<ArmyLevelConfig> getLevels()
        {
            return levels;
        }

        public void setLevels(List<ArmyLevelConfig> levels)
        {
            this.levels = levels;
        }
    }

    public static class ArmyLevelConfig
    {
        private int level;
        private String translationKey;
        private int expCost;
        private int timeCostSeconds;
        private List<ItemCost> itemCosts;
        private List<UnitEntry> units;
        /**
         * Raw JSON requirement values keyed by name, left uninterpreted here. formationOffer
         * replaces them with the formation's own map when one is set.
         */
        private Map<String, JsonElement> requirements;
        private FormationConfig formation;
        /**
         * Both flags default to true, so a level is recruitable unless set otherwise. A formation
         * offer needs both flags to be true.
         */
        private boolean recruitable = true;
        private boolean formationRecruitable = true;

        private List<String> conditions;

        public boolean isRecruitable() { return recruitable; } public void setRecruitable(boolean value) { recruitable = value; }

        public boolean isFormationRecruitable() { return formationRecruitable; }

        public void setFormationRecruitable(boolean value) { formationRecruitable = value; }

        public Map<String, JsonElement> getRequirements() { return requirements; } public void setRequirements(Map<String, JsonElement> value) { requirements = value; }

        public FormationConfig getFormation() { return formation; } public void setFormation(FormationConfig value) { formation = value; }

        public int getLevel()
        {
            return level;
        }

        public void setLevel(int level)
        {
            this.level = level;
        }

        public String getTranslationKey()
        {
            return translationKey;
        }

        public void setTranslationKey(String translationKey)
        {
            this.translationKey = translationKey;
        }

        public int getExpCost()
        {
            return expCost;
        }

        public void setExpCost(int expCost)
        {
            this.expCost = expCost;
        }

        public int getTimeCostSeconds()
        {
            return timeCostSeconds;
        }

        public void setTimeCostSeconds(int timeCostSeconds)
        {
            this.timeCostSeconds = timeCostSeconds;
        }

        public List<ItemCost> getItemCosts()
        {
            return itemCosts;
        }

        public void setItemCosts(List<ItemCost> itemCosts)
        {
            this.itemCosts = itemCosts;
        }

        public List<UnitEntry> getUnits()
        {
            return units;
        }

        public void setUnits(List<UnitEntry> units)
        {
            this.units = units;
        }

        public List<String> getConditions()
        {
            return conditions;
        }

        public void setConditions(List<String> conditions)
        {
            this.conditions = conditions;
        }
    }

    public static class UnitEntry
    {
        private String entityType;
        private CountRange countRange;
        private int equipmentLevel;

        public String getEntityType()
        {
            return entityType;
        }

        public void setEntityType(String entityType)
        {
            this.entityType = entityType;
        }

        public CountRange getCountRange()
        {
            return countRange;
        }

        public void setCountRange(CountRange countRange)
        {
            this.countRange = countRange;
        }

        public int getEquipmentLevel()
        {
            return equipmentLevel;
        }

        public void setEquipmentLevel(int equipmentLevel)
        {
            this.equipmentLevel = equipmentLevel;
        }
    }

    public static class CountRange
    {
        private int min;
        private int max;

        public int getMin()
        {
            return min;
        }

        public void setMin(int min)
        {
            this.min = min;
        }

        public int getMax()
        {
            return max;
        }

        public void setMax(int max)
        {
            this.max = max;
        }

        /**
         * 生成随机数量（在min和max之间）
         */
        public int getRandomCount()
        {
            // Equal bounds return min directly without drawing a random number.
            if (min == max)
            {
                return min;
            }
            // When min <= max this draws uniformly over the inclusive range, e.g. min 2 and max 5
            // give 2 + floor(r * 4), which is one of 2, 3, 4 or 5.
            return min + (int)(Math.random() * (max - min + 1));
        }
    }

    public static class FormationConfig {
        /**
         * These defaults apply when a formation leaves the values out: 16 units, with the price
         * scaled by 0.75 per unit.
         */
        public int size=16; public double priceMultiplier=0.75; public double replenishmentMultiplier=0.5; public int intervalSeconds=30;
        public Map<String, JsonElement> requirements;
        /**
         * Accepts sizes 2 to 50, finite multipliers above 0 and up to 10, and intervals of 1 to
         * 86400 seconds. NaN or infinite multipliers fail the isFinite checks.
         */
        public boolean valid(){return size>=2&&size<=50&&Double.isFinite(priceMultiplier)&&priceMultiplier>0&&priceMultiplier<=10&&Double.isFinite(replenishmentMultiplier)&&replenishmentMultiplier>0&&replenishmentMultiplier<=10&&intervalSeconds>=1&&intervalSeconds<=86400;}
    }

    /**
     * Returns null when the level has no formation or its settings fail valid, so that level
     * yields no formation offer.
     */
    public static ArmyLevelConfig formationOffer(ArmyLevelConfig source) {
        if (source.formation==null||!source.formation.valid()) return null;
        // The JSON round trip builds an independent copy, so scaling its item costs and unit
        // ranges below leaves the source level's lists untouched.
        ArmyLevelConfig result=new Gson().fromJson(new Gson().toJson(source), ArmyLevelConfig.class);
        // The formation's own requirements replace the level's only when they are set; otherwise
        // the source map itself is reused.
        result.recruitable=source.recruitable&&source.formationRecruitable; result.requirements=source.formation.requirements==null?source.requirements:source.formation.requirements;
        // Costs scale by size times priceMultiplier and round up. The defaults give 16 * 0.75 =
        // 12, so expCost 10 becomes 120 and a cost of 3 items becomes 36. At size 3 and
        // priceMultiplier 0.5, expCost 5 gives 7.5, which rounds up to 8.
        double multiplier=source.formation.size*source.formation.priceMultiplier; result.expCost = (int)Math.ceil(source.expCost*multiplier);
        if (result.itemCosts!=null) for (ItemCost cost:result.itemCosts) cost.count=(int)Math.ceil(cost.count*multiplier);
        // Each unit entry gets a new fixed range with min and max both equal to size, so
        // getRandomCount then always returns exactly that size, e.g. 16.
        if(result.units!=null) for(UnitEntry unit:result.units){unit.countRange=new CountRange();unit.countRange.min=unit.countRange.max=source.formation.size;}
        // Time gets no price discount and scales by size alone, so 20 seconds at size 16 becomes
        // 320 seconds.
        result.timeCostSeconds=source.timeCostSeconds*source.formation.size;
        return result;
    }

    public static class ItemCost
    {
        private String itemId;
        private int count;

        public String getItemId()
        {
            return itemId;
        }

        public void setItemId(String itemId)
        {
            this.itemId = itemId;
        }

        public int getCount()
        {
            return count;
        }

        public void setCount(int count)
        {
            this.count = count;
        }
    }
}
