// Stand-in for Minecraft's CommandSourceStack; not the real class. Who runs a command: a player
// (permission from the player's level) or the server console (level 4). Its feedback goes to the player's chat,
// or to the server log.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.slf4j.LoggerFactory;

public class CommandSourceStack {
    private final ServerPlayer player;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player) {
        this.player = player;
    }

    /** getPlayerOrException */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }
    /** hasPermission */
    public boolean m_6761_(int level) { return player == null ? level <= 4 : player.m_20310_(level); }
    /** sendSuccess */
    public void m_288197_(Supplier<Component> message, boolean broadcast) { send(message.get()); }
    public void sendFailure(Component message) { send(message.m_6881_().m_130940_(ChatFormatting.RED)); }

    private void send(Component message) {
        if (player != null) player.sendSystemMessage(message);
        else LoggerFactory.getLogger(CommandSourceStack.class).info(message.getString());
    }
}
