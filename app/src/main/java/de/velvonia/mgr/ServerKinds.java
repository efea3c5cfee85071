package de.velvonia.mgr;

import de.melbedor.cachemonitor.config.Server;

/**
 * Art eines Servereintrags - die Namen, unter denen {@link ServerTypeChecks} aus anderen Paketen gefragt wird.
 */
final class ServerKinds {

	private ServerKinds() {
	}

	public static boolean isNativeCache(Server server) {
		return ServerTypeChecks.isCacheServer(server);
	}

	public static boolean isIris(Server server) {
		return ServerTypeChecks.isIrisServer(server);
	}
}
