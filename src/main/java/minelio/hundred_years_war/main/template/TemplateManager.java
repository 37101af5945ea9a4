package minelio.hundred_years_war.main.template;

public class TemplateManager {
}
