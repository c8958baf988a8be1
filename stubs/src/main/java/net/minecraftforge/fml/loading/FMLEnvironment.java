// Stand-in for Forge's FMLEnvironment; not the real class. The physical side is settable so one
// host can run as a client (with its integrated server) or as a dedicated server.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }
}
