package jdev;

/** Runs after the map has been bought with key 0: the map opens at once. */
final class ItemPurchase {
    private final AppContext world;

    ItemPurchase(AppContext world) {
        this.world = world;
    }

    void start() {
        world.map.openMap(AppContext.player.attrs[9]);
    }
}
