package minelio.hundred_years_war.main.entity.utils;

/** Marker interface for combat entities that can use a mount. */
public interface Mountable {}
