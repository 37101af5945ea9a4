/*
 * Defines the fixed table of contents for the in-game manual as a tree of nodes, each holding only
 * a title translation key and a body translation key. The whole tree is built in one field
 * initializer by nesting node(...) and child(...) calls. The constructor then prunes one top-level
 * branch, so callers of getRoot always see the pruned tree. The screen that reads this tree
 * resolves the keys into text, walks the children for the index and search, and follows parent
 * links for breadcrumbs and the Back button.
 */
package minelio.hundred_years_war.client.freecam.ui.manual;

/**
 * 说明书目录树。树只记录标题与正文 key；本地化文本来自语言文件。
 */
public class ManualTree {
    /**
     * The nesting of the chained calls is the menu layout: the first node(...) is the root, each
     * indented node(...) passed to child(...) becomes a section under the node it is chained onto,
     * and the next level in is its subsections. Order of the child(...) calls is the order shown
     * in the index. Every title key here is paired with a content key of the same prefix, but
     * nothing checks that; a typo gives a node whose text is the raw key.
     */
    private final ManualNode root = node("ui.hundred_years_war.manual.root.title",
            "ui.hundred_years_war.manual.root.content")
            .child(node("ui.hundred_years_war.manual.recruit.title",
                    "ui.hundred_years_war.manual.recruit.content")
                    .child(node("ui.hundred_years_war.manual.recruit.unlocks.title",
                            "ui.hundred_years_war.manual.recruit.unlocks.content"))
                    .child(node("ui.hundred_years_war.manual.recruit.establishments.title",
                            "ui.hundred_years_war.manual.recruit.establishments.content")))
            .child(node("ui.hundred_years_war.manual.command.title",
                    "ui.hundred_years_war.manual.command.content")
                    .child(node("ui.hundred_years_war.manual.command.panel.title",
                            "ui.hundred_years_war.manual.command.panel.content"))
                    .child(node("ui.hundred_years_war.manual.command.rts.title",
                            "ui.hundred_years_war.manual.command.rts.content"))
                    .child(node("ui.hundred_years_war.manual.command.staff.title",
                            "ui.hundred_years_war.manual.command.staff.content"))
                    .child(node("ui.hundred_years_war.manual.command.formations.title",
                            "ui.hundred_years_war.manual.command.formations.content")))
            .child(node("ui.hundred_years_war.manual.army.title",
                    "ui.hundred_years_war.manual.army.content")
                    .child(node("ui.hundred_years_war.manual.army.roster.title",
                            "ui.hundred_years_war.manual.army.roster.content"))
                    .child(node("ui.hundred_years_war.manual.army.reinforcements.title",
                            "ui.hundred_years_war.manual.army.reinforcements.content"))
                    .child(node("ui.hundred_years_war.manual.army.deployment.title",
                            "ui.hundred_years_war.manual.army.deployment.content"))
                    .child(node("ui.hundred_years_war.manual.army.march.title",
                            "ui.hundred_years_war.manual.army.march.content"))
                    .child(node("ui.hundred_years_war.manual.army.possession.title",
                            "ui.hundred_years_war.manual.army.possession.content")))
            // 海战节点仍在此构建，但会在构造函数中从可见说明书中移除。
            .child(node("ui.hundred_years_war.manual.navy.title",
                    "ui.hundred_years_war.manual.navy.content")
                    .child(node("ui.hundred_years_war.manual.navy.control.title",
                            "ui.hundred_years_war.manual.navy.control.content"))
                    .child(node("ui.hundred_years_war.manual.navy.boarding.title",
                            "ui.hundred_years_war.manual.navy.boarding.content"))
                    .child(node("ui.hundred_years_war.manual.navy.appearance.title",
                            "ui.hundred_years_war.manual.navy.appearance.content")))
            .child(node("ui.hundred_years_war.manual.siege.title",
                    "ui.hundred_years_war.manual.siege.content")
                    .child(node("ui.hundred_years_war.manual.siege.control.title",
                            "ui.hundred_years_war.manual.siege.control.content")))
            .child(node("ui.hundred_years_war.manual.campaign.title",
                    "ui.hundred_years_war.manual.campaign.content")
                    .child(node("ui.hundred_years_war.manual.campaign.red_palace.title",
                            "ui.hundred_years_war.manual.campaign.red_palace.content")))
            .child(node("ui.hundred_years_war.manual.supply.title",
                    "ui.hundred_years_war.manual.supply.content")
                    .child(node("ui.hundred_years_war.manual.supply.player.title",
                            "ui.hundred_years_war.manual.supply.player.content"))
                    .child(node("ui.hundred_years_war.manual.supply.supply_point.title",
                            "ui.hundred_years_war.manual.supply.supply_point.content")))
            .child(node("ui.hundred_years_war.manual.unit.title",
                    "ui.hundred_years_war.manual.unit.content")
                    .child(node("ui.hundred_years_war.manual.unit.pack.title",
                            "ui.hundred_years_war.manual.unit.pack.content"))
                    .child(node("ui.hundred_years_war.manual.unit.equip.title",
                            "ui.hundred_years_war.manual.unit.equip.content"))
                    .child(node("ui.hundred_years_war.manual.unit.unstuck.title",
                            "ui.hundred_years_war.manual.unit.unstuck.content")))
            .child(node("ui.hundred_years_war.manual.relation.title",
                    "ui.hundred_years_war.manual.relation.content")
                    .child(node("ui.hundred_years_war.manual.relation.personal.title",
                            "ui.hundred_years_war.manual.relation.personal.content"))
                    .child(node("ui.hundred_years_war.manual.relation.team.title",
                            "ui.hundred_years_war.manual.relation.team.content")))
            .child(node("ui.hundred_years_war.manual.automation.title",
                    "ui.hundred_years_war.manual.automation.content")
                    .child(node("ui.hundred_years_war.manual.automation.lumber_workstation.title",
                            "ui.hundred_years_war.manual.automation.lumber_workstation.content"))
                    .child(node("ui.hundred_years_war.manual.automation.farming_workstation.title",
                            "ui.hundred_years_war.manual.automation.farming_workstation.content"))
                    .child(node("ui.hundred_years_war.manual.automation.breeding_workstation.title",
                            "ui.hundred_years_war.manual.automation.breeding_workstation.content"))
                    .child(node("ui.hundred_years_war.manual.automation.mining_workstation.title",
                            "ui.hundred_years_war.manual.automation.mining_workstation.content"))
                    .child(node("ui.hundred_years_war.manual.automation.fishing_workstation.title",
                            "ui.hundred_years_war.manual.automation.fishing_workstation.content"))
                    .child(node("ui.hundred_years_war.manual.automation.crafting_workstation.title",
                            "ui.hundred_years_war.manual.automation.crafting_workstation.content"))
                    .child(node("ui.hundred_years_war.manual.automation.transport_workstation.title",
                            "ui.hundred_years_war.manual.automation.transport_workstation.content"))
                    .child(node("ui.hundred_years_war.manual.automation.warehouse.title",
                            "ui.hundred_years_war.manual.automation.warehouse.content")));

    public ManualTree() {
        // Field initializers run before this body, so the full tree already exists when the branch
        // is removed. Only direct children of the root are checked, and the match is on the exact
        // title key string, so renaming that key in the initializer would bring the branch back.
        // This relies on getChildren returning the node's own mutable list; removeIf on a
        // read-only view would throw here.
        root.getChildren().removeIf(child -> "ui.hundred_years_war.manual.navy.title".equals(child.getTitleKey()));
    }

    /**
     * Short factory that keeps the tree literal readable; each call creates a fresh node, so no
     * node is shared between two places in the tree.
     */
    private static ManualNode node(String titleKey, String contentKey) {
        return new ManualNode(titleKey, contentKey);
    }

    /**
     * Returns the same root instance every time, not a copy. The manual screen keys its expansion
     * sets and saved scroll positions by these node objects, so the tree must not be rebuilt or
     * replaced while a screen uses it.
     */
    public ManualNode getRoot() {
        return root;
    }
}
