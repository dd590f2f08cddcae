/*
 * Empty marker interface with no members; it only tags implementing types.
 */
package fr.mellaren.thorium.protocol;

public interface FrameMarker {
}
