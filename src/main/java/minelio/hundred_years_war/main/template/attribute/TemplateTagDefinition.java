package minelio.hundred_years_war.main.template.attribute;

public record TemplateTagDefinition() {
}
