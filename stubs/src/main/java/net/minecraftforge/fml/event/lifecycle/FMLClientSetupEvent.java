// Stand-in for Forge's FMLClientSetupEvent; not the real class. Posted on the mod bus after common
// setup, on the client only.
package net.minecraftforge.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
}
