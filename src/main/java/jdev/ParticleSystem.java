package jdev;

import java.util.Vector;

/** The live effects of the map, kept in MapRenderer's depth order. */
public final class ParticleSystem {

    public Vector particles = new Vector();
    private final AppContext world;
    private int hitId;

    ParticleSystem(AppContext world) {
        this.world = world;
    }

    /**
     * Starts an effect of a type at pixel (x, y) facing dir; skillRow is the caster's skill row.
     * The effect's sheet is 30 + type % 10, one animation row a facing.
     */
    public void spawn(int x, int y, int dir, int type, int skillRow, Screen owner) {
        short[][] anims = world.screen.spriteSheets[30 + type % 10];
        if (anims == null) {
            return;
        }
        Particle p = new Particle(world);
        int speed = type == 23 ? 6 : 3;
        p.initialize(x, y, anims, 1 | speed << 10 | 12 << 16 | 12 << 24, type, dir % anims.length,
                owner != null && skillRow < owner.skills.length ? skillRow : 0, owner, hitId = hitId % 127 + 1);
        particles.addElement(p);
    }

    void update() {
        for (int i = particles.size() - 1; i >= 0; i--) {
            Particle p = (Particle) particles.elementAt(i);
            p.update();
            if (p.state[3] == -1) {
                particles.removeElementAt(i);
            }
        }
        AppContext.sortByDepth(particles);
    }
}
