/*
 * Declares an empty public final class with no members.
 */
package ai.flux.up;

public final /* synthetic */ class CoreActivity$$ExternalSyntheticApiModelOutline0 {
}
