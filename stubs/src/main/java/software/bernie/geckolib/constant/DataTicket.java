// Stand-in for GeckoLib's DataTicket: a typed key for extra data carried by an AnimationState.
package software.bernie.geckolib.constant;

public record DataTicket<D>(String id, Class<? extends D> type) {
}
