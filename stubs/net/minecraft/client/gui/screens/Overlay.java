// Stand-in for net.minecraft.client.gui.screens.Overlay: a full-window overlay (loading screen); the stand-in never shows one.
package net.minecraft.client.gui.screens;

public abstract class Overlay {
}
