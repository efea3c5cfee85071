package de.velvonia.mgr.iris;

/** Clears the owner's IRIS object; handed to the free-edition check. */
final class FreeEditionResetTask implements Runnable {
    private IrisConnectionDetail owner;

    FreeEditionResetTask(IrisConnectionDetail owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Once run, the owner holds no IRIS object.
        owner.iris = null;
    }
}
