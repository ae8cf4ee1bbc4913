// Stand-in for GeckoLib: a typed key for render data handed to animation handlers.
package software.bernie.geckolib.constant.dataticket;

public record DataTicket<D>(String id) {}
