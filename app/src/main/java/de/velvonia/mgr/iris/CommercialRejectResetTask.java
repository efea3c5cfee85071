package de.velvonia.mgr.iris;

/** Clears the owner's IRIS object; handed to the rejection of a commercial server. */
final class CommercialRejectResetTask implements Runnable {
    private IrisConnectionDetail owner;

    CommercialRejectResetTask(IrisConnectionDetail owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Drops the IRIS object made for the rejected commercial server's connection.
        owner.iris = null;
    }
}
