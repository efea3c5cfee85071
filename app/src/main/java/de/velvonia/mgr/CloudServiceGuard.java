package de.velvonia.mgr;

import de.melbedor.cachemonitor.config.Server;

import java.sql.SQLException;
import java.util.Properties;

/**
 * Cloud-Dienste hinter einer JDBC-Verbindung (Azure SQL, Fabric) - die Namen, unter denen der JDBC-Manager
 * {@link AzureConnectionSupport} fragt.
 */
public final class CloudServiceGuard {

	private CloudServiceGuard() {
	}

	/** Ein erkannter Cloud-Dienst: eingestelltes Cloud-Ziel oder Azure-/Fabric-Host in der URL. */
	public static boolean isCloudService(Server server) {
		return AzureConnectionSupport.isAzureDatabase(server);
	}

	/** Kommerzieller Cloud-Dienst, den die Free Edition ablehnt. */
	public static boolean isCommercialCloudService(Server server) {
		return AzureConnectionSupport.isAzureDatabase(server);
	}

	public static String cloudServiceName(Server server) {
		return AzureConnectionSupport.describeCloudService(server);
	}

	/** Bezeichnung des Cloud-Dienstes fuer die Ablehnungsmeldung. */
	public static String serverInfo(Server server) {
		return AzureConnectionSupport.describeCloudService(server);
	}

	public static void applyConnectionProperties(String jdbcUrl, Server server, Properties properties) throws SQLException {
		AzureConnectionSupport.applyAuthProperties(jdbcUrl, server, properties);
	}

	/** Hinweis zu einem gescheiterten Verbindungsaufbau; {@code null} ohne. */
	public static String failureAdvice(Server server, String jdbcUrl, Throwable failure) {
		return AzureConnectionSupport.explainConnectionFailure(server, jdbcUrl, failure);
	}

	/** Azure SQL Database oder Fabric: ein Dienst je Datenbank, ohne Wechsel per USE (anders als Managed Instance). */
	public static boolean isSingleDatabaseService(Server server) {
		if (server == null) {
			return false;
		}
		Server.CloudTarget target = server.getCloudTarget() != Server.CloudTarget.NONE ? server.getCloudTarget()
				: ConnectionStringParser.cloudTargetFromUrl(server.getJdbcUrl());
		return target == Server.CloudTarget.AZURE_SQL_DATABASE || target.isFabric();
	}
}
