package minelio.hundred_years_war.main.template.attribute;

public final class TemplateAttributes {
}
