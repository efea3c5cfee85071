/*
 * Enforces how many database sources a Query Cloud definition may federate per licence edition,
 * and builds the English messages shown when that limit or a free-edition block applies. limitsFor
 * turns an Edition into a SourceLimit, countSources counts only sources that take part, and the
 * two message builders combine both. isLicenseBlocked and licenseBlockedError recognise and create
 * LICENSE_BLOCKED failures for a single source.
 */
package de.velvonia.mgr.querycloud;

import de.velvonia.mgr.FreeEditionGuard;
import de.velvonia.mgr.querycloud.model.QcSource;

import java.util.Collection;
import java.util.Iterator;

public final class QueryCloudLicense {

    /**
     * A null edition is treated like FREE and gets no sources; ENTERPRISE is unlimited, and any
     * other edition is capped at 5.
     */
    public static SourceLimit limitsFor(Edition edition) {
        if (edition != null && edition != Edition.FREE) {
            if (edition == Edition.ENTERPRISE) {
                return SourceLimit.unlimited();
            }
            return SourceLimit.of(5);
        }
        return SourceLimit.none();
    }

    private static boolean countsAsSource(QcSource source) {
        // Disabled sources, CSV folders and null entries are left out of every count.
        if (source != null && source.isEnabled() && source.getKind() != QcSource.Kind.CSV_FOLDER) {
            return true;
        }
        return false;
    }

    public static int countSources(Collection<QcSource> sources) {
        if (sources == null) {
            return 0;
        }
        int n = 0;
        Iterator<QcSource> iterator = sources.iterator();

        while (iterator.hasNext()) {
            QcSource source = iterator.next();
            if (countsAsSource(source)) {
                ++n;
            }
        }

        return n;
    }

    /**
     * Returns null when the change is allowed and a message otherwise. The edition check comes
     * first, so a free edition is refused even when nothing is added. With something to add, the
     * counted total after the change is tested, e.g. 4 existing plus 2 new gives 6 for
     * limit.allows.
     */
    public static String addSourcesMessage(Collection<QcSource> existingSources, Collection<QcSource> sourcesToAdd,
            Edition edition) {
        SourceLimit limit = limitsFor(edition);
        if (limit.isNone()) {
            return "The Query Cloud is not available in the free FREE EDITION of SQL DATA LENS. Federating data across sources requires a Named User or Enterprise license. Please contact support@vendor.example to upgrade. Your Query Cloud definition is kept unchanged.";
        }
        int adding = countSources(sourcesToAdd);
        // Adding nothing cannot raise the count, so no message is returned even if the existing
        // sources already exceed the limit.
        if (adding == 0) {
            return null;
        }
        int afterAdd = countSources(existingSources) + adding;
        if (limit.allows(afterAdd)) {
            return null;
        }
        String addingText = sourceCountText(adding);
        return "Adding " + addingText + " would bring this Query Cloud definition to " + sourceCountText(afterAdd)
                + ". The " + editionName(edition) + " edition federates " + limit.describe()
                + " at a time. Remove or disable a source first, or upgrade to the Enterprise edition (unlimited sources). Please contact support@vendor.example to upgrade.";
    }

    /**
     * Unlike addSourcesMessage this never returns null, and it does not compare sourceCount with
     * the limit itself.
     */
    public static String usageMessage(int sourceCount, Edition edition) {
        SourceLimit limit = limitsFor(edition);
        if (limit.isNone()) {
            return "The Query Cloud is not available in the free FREE EDITION of SQL DATA LENS. Federating data across sources requires a Named User or Enterprise license. Please contact support@vendor.example to upgrade. Your Query Cloud definition is kept unchanged.";
        }
        return "This Query Cloud definition uses " + sourceCountText(sourceCount) + ". The " + editionName(edition)
                + " edition federates " + limit.describe()
                + " at a time. Nothing was removed from your definition - disable or remove sources in the Query Cloud properties, or upgrade to the Enterprise edition (unlimited sources). Please contact support@vendor.example to upgrade.";
    }

    private static String editionName(Edition edition) {
        if (edition == null) {
            return Edition.FREE.getLabel();
        }
        return edition.getLabel();
    }

    /**
     * Chooses the singular only for exactly 1, so 0 reads "0 database sources".
     */
    private static String sourceCountText(int count) {
        if (count == 1) {
            return "1 database source";
        }
        return count + " database sources";
    }

    /**
     * Follows getCause for at most 32 links, which also ends a cyclic chain. If no LICENSE_BLOCKED
     * QueryCloudException is found, FreeEditionGuard decides for the original throwable.
     */
    public static boolean isLicenseBlocked(Throwable throwable) {
        Throwable cause = throwable;
        for (int i = 0; cause != null && i < 32; ++i) {
            if (cause instanceof QueryCloudException) {
                QueryCloudException exception = (QueryCloudException) cause;
                if (exception.getErrorCode() == ErrorCode.LICENSE_BLOCKED) {
                    return true;
                }
            }
            cause = cause.getCause();
        }
        return FreeEditionGuard.isFreeEditionRejection(throwable);
    }

    private static String blockedSourceMessage(String sourceName, String connectionName) {
        String label = (sourceName == null || sourceName.isEmpty()) ? "?" : ("'" + sourceName + "'");
        String connectionHint = "";
        // The hint appears only for a non-blank connection name that differs from the source name,
        // compared before trimming: source crm with connection " CRM-Prod " gives "Source 'crm'
        // (connection 'CRM-Prod')".
        if (connectionName != null && !connectionName.isBlank() && !connectionName.equals(sourceName)) {
            connectionHint = " (connection '" + connectionName.trim() + "')";
        }
        return "Source " + label + connectionHint
                + " is not available in the free FREE EDITION of SQL DATA LENS (commercial database). The remaining sources stay usable. Please contact support@vendor.example for a commercial license.";
    }

    public static QueryCloudException licenseBlockedError(String sourceName, String connectionName, Throwable cause) {
        return new QueryCloudException(ErrorCode.LICENSE_BLOCKED, sourceName,
                blockedSourceMessage(sourceName, connectionName), cause);
    }

}
