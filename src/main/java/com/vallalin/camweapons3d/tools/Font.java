/*
 * Declares two empty types with no fields or methods.
 */
package com.vallalin.camweapons3d.tools;

/**
 * Text drawing is not used yet: Renderer only declares fields of these types.
 */
public class Font {

	public static class Text {
	}
}
