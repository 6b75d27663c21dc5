/*
 * Stand-in for the Nokia UI API's DirectGraphics (com.nokia.mid.ui), which no registry serves.
 * The game only keeps the object; nothing is drawn through it.
 */
package com.nokia.mid.ui;

/**
 * The Nokia interface declares drawing methods; this one declares none.
 */
public interface DirectGraphics {
}
