/*
 * Declares an empty final class that has no members and runs nothing.
 */
package tv.pelrotor.player;

public final class Actualizador$$ExternalSyntheticApiModelOutline0 {}
