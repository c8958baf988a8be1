/*
 * Records SP charged for a request so it can be refunded once if the request is canceled before it
 * starts. collect() charges through LogisticsService.spend and records 0 paid for m_7500_ players,
 * so their cancellations refund nothing. cancel() fails once start() or an earlier cancel has run.
 */
package mivitec.firesupport.common.logistics;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class RequestPayment {
    private final UUID owner;
    private final int paid;
    private boolean started;
    private boolean canceled;

    private RequestPayment(UUID owner, int paid) {
        this.owner = owner;
        this.paid = paid;
    }

    public static RequestPayment collect(ServerPlayer player, int cost) {
        // A failed charge throws rather than returning, so callers must confirm the balance (for
        // example with check) first.
        if (!LogisticsService.spend(player, cost)) {
            throw new IllegalStateException("Accepted request lost SP balance");
        }

        return new RequestPayment(player.m_20148_(), player.m_7500_() ? 0 : cost);
    }

    public boolean started() {
        return started;
    }

    public void start() {
        started = true;
    }

    public boolean cancel(MinecraftServer server) {
        if (started || canceled) {
            return false;
        }

        canceled = true;
        if (paid > 0) {
            LogisticsSavedData data = LogisticsSavedData.get(server);
            // The refund goes to the owner's stored account by id, so it is saved even when the
            // owner is offline.
            data.account(owner).refund(paid);
            data.m_77762_();
            ServerPlayer player = server.m_6846_().m_11259_(owner);
            // Only an online owner is synced right away.
            if (player != null) {
                LogisticsService.sync(player);
            }
        }

        return true;
    }
}
