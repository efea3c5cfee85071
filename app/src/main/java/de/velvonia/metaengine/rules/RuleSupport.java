package de.velvonia.metaengine.rules;

import de.velvonia.metaengine.schema2.Catalog;
import de.velvonia.metaengine.schema2.Index;
import de.velvonia.metaengine.schema2.IndexType;
import de.velvonia.metaengine.schema2.ProfileLevel;
import de.velvonia.metaengine.schema2.StatementPlan;
import de.velvonia.metaengine.schema2.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/** Things that more than one data-based rule needs to know. */
final class RuleSupport {

    /** Plan excerpt, just to make clear which statement it is about. */
    private static final int planExcerpt = 160;

    static String snippet(final String plan) {
        // A null plan gives an empty excerpt. Runs of whitespace collapse to one space.
        String flat = null == plan ? "" : plan.trim().replaceAll("\\s+", " ");

        // The plan rides along to say which statement it is about - not to be read.
        return flat.length() <= planExcerpt
            ? flat : flat.substring(0, planExcerpt) + " ...";
    }

    /** Whether at least one complete statement carries an execution counter above 0. */
    static boolean hasExecutedStatements(final Catalog catalog) {
        for (final StatementPlan plan : catalog.getPlans()) {
            // Truncated statements never count as executed, even with a counter.
            if (plan.isTruncated()) {
                continue;
            }
            // A statement without a counter counts as not executed. getStatCount is only read when
            // hasStatCount is true.
            if (plan.hasStatCount() && 0L < plan.getStatCount()) {
                return true;
            }
        }
        return false;
    }

    /** Why the statement index carries no execution counter - exactly one reason is reported. */
    static String statementCounterUnavailable(final Catalog catalog) {
        // The checks run in this order and the first failing one is returned. The last message is
        // the fallback whenever the first three pass.
        if (!catalog.getEstimator().allowsLevel(ProfileLevel.T1_WORKLOAD)) {
            return "profile \"" + catalog.getEstimator().getName() + "\" does not read the statement index";
        }
        if (!catalog.isInterSystems()) {
            return "statement counters are read from INFORMATION_SCHEMA.STATEMENTS, which only InterSystems servers provide";
        }
        if (catalog.getPlans().isEmpty()) {
            return "no cached statement of this namespace touches a scanned table";
        }
        return "the statement index carries no execution counters yet - IRIS writes StatCount from a background task, "
                + "so a freshly started instance has statements but no weights";
    }

    /** Whether there are readable plans and at least one executed statement. */
    static boolean hasStatementWeights(final Catalog catalog) {
        return RuleSupport.hasPlanCandidates(catalog) && RuleSupport.hasExecutedStatements(catalog);
    }

    /** The skip reason for whichever of the two preconditions is missing. */
    static String statementWeightsMessage(final Catalog catalog) {
        // If readable plans exist, the missing precondition must be the execution counters.
        if (RuleSupport.hasPlanCandidates(catalog)) {
            return RuleSupport.statementCounterUnavailable(catalog);
        }
        return RuleSupport.explainPlanUnavailable(catalog);
    }

    static boolean hasPlanCandidates(final Catalog catalog) {
        for (final StatementPlan plan : catalog.getPlans()) {
            // "Readable" means a plan format and not truncated. countPlanCandidates uses the same
            // test, and the two must stay in step.
            if (plan.hasPlanFormat() && !plan.isTruncated()) {
                return true;
            }
        }
        return false;
    }

    /** Why the cached plans are not available - exactly one reason is reported. */
    static String explainPlanUnavailable(final Catalog catalog) {
        if (!catalog.getEstimator().allowsLevel(ProfileLevel.T1_WORKLOAD)) {
            return "profile \"" + catalog.getEstimator().getName() + "\" does not read execution plans";
        }
        if (!catalog.isInterSystems()) {
            return "execution plans are read from INFORMATION_SCHEMA.STATEMENTS, which only InterSystems servers provide";
        }
        // No plans at all gives this reason. Plans that exist but are all unreadable fall through
        // to the last message.
        if (catalog.getPlans().isEmpty()) {
            return "no cached statement of this namespace touches a scanned table";
        }
        return "the server stored no readable execution plan - JSONPlan needs IRIS 2024.1 or newer, and Cache has neither JSONPlan nor EXPLAIN";
    }

    /** Number of readable plans in the namespace. */
    static int countPlanCandidates(final Catalog catalog) {
        int n = 0;
        for (final StatementPlan plan : catalog.getPlans()) {
            if (plan.hasPlanFormat() && !plan.isTruncated()) {
                n++;
            }
        }
        return n;
    }

    /** All complete stored statements that touch this table, with or without a readable plan. */
    static List<StatementPlan> statementsForTable(final Catalog catalog, final String schema, final String table) {
        final List<StatementPlan> result = new ArrayList<>();
        // findPlans may return truncated statements, and they are dropped here.
        for (final StatementPlan plan : catalog.findPlans(schema, table)) {
            if (plan.isTruncated()) {
                continue;
            }
            result.add(plan);
        }
        return result;
    }

    /** The complete statements touching this table that carry a readable plan. */
    static List<StatementPlan> executedStatementsForTable(final Catalog catalog, final String schema, final String table) {
        final List<StatementPlan> result = new ArrayList<>();
        for (final StatementPlan plan : RuleSupport.statementsForTable(catalog, schema, table)) {
            // "Executed" in this method's name only means a readable plan is present. The
            // execution counter is not consulted.
            if (plan.hasPlanFormat()) {
                result.add(plan);
            }
        }
        return result;
    }

    /** Primary key, unique, extent, IDKEY and system-named indexes are never judged. */
    static boolean isSystemIndex(final Index index) {
        // The index name must not be null, because the last two tests call startsWith on it.
        return index.isPrimary()
                || index.isUnique()
                || IndexType.EXTENT == index.getType()
                || IndexType.IDKEY == index.getType()
                || index.getName().startsWith("%%")
                || index.getName().startsWith("$");
    }

    /** Whether the server delivered any usage statistics for the scanned tables or indexes. */
    static boolean hasStoredStatistics(final Catalog catalog) {
        // Any single table row-change count or index read or write count is enough. A catalog with no
        // tables yields false.
        for (final Table table : catalog.getTables()) {
            if (null != table.getRowChanges()) {
                return true;
            }
            for (final Index index : table.getIndexes()) {
                if (null != index.getReads() || null != index.getWrites()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Why nothing is known about the use of the indexes. */
    static String indexUsageUnavailable(final Catalog catalog) {
        if (!catalog.getEstimator().allowsLevel(ProfileLevel.T1_WORKLOAD)) {
            return "profile \"" + catalog.getEstimator().getName() + "\" does not read index usage statistics";
        }
        // This marker among the reserved names selects the message for a counter that exists but
        // could not be read.
        if (catalog.getReservedNames().contains("index usage statistics")) {
            return "the server's real index usage counter could not be read - missing privilege, an unsupported server version, "
                    + "or (MySQL/MariaDB) performance_schema is disabled";
        }
        return "this server exposes none of the known index usage counters "
                + "(pg_stat_user_indexes.idx_scan, sys.dm_db_index_usage_stats, performance_schema.table_io_waits_summary_by_index_usage)";
    }

    /** The name of the usage counter the verdict is read from, by server dialect. */
    static String usageCounterName(final Catalog catalog) {
        // The dialect name is compared exactly, in lower case. Any other value
        // gets the generic wording.
        final String dialect = catalog.getDialect();
        if ("postgresql".equals(dialect)) {
            return "pg_stat_user_indexes.idx_scan";
        }
        if ("sqlserver".equals(dialect)) {
            return "sys.dm_db_index_usage_stats";
        }
        if ("mysql".equals(dialect) || "mariadb".equals(dialect)) {
            return "performance_schema.table_io_waits_summary_by_index_usage";
        }
        return "the server's index usage counter";
    }

    /** The drop statement in the form of the server's dialect. */
    static String dropIndexStatement(final Catalog catalog, final Table table, final Index index) {
        // PostgreSQL's DROP INDEX takes no ON clause, so the index name is schema-qualified
        // instead. Schema "public" and index "ix_a" give "DROP INDEX public.ix_a". A null or empty
        // schema gives the bare name.
        if ("postgresql".equals(catalog.getDialect())) {
            final String schema = table.getSchema();
            return "DROP INDEX " + (null != schema && !schema.isEmpty() ? schema + "." : "") + index.getName();
        }
        return "DROP INDEX " + index.getName() + " ON " + table.getQualifiedName();
    }

    /** Classifies a statement by its leading verb, after any embedded cursor declaration. */
    static StatementKind classifyStatement(final String statement) {
        // A null statement becomes empty and ends as OTHER.
        final String declared = statement == null ? "" : statement.trim();
        // The anchored pattern removes only one leading declaration. "DECLARE C1 CURSOR FOR select
        // a from t" leaves "select a from t", which is READ.
        final String body = RuleSupport.declareCursorPattern.matcher(declared).replaceFirst("").trim();
        final String head = body.toUpperCase(Locale.ROOT);

        // This is a plain prefix test on the upper-cased text. A WITH query or a statement
        // starting with a parenthesis is OTHER.
        if (head.startsWith("SELECT")) {
            return StatementKind.READ;
        }
        if (head.startsWith("INSERT") || head.startsWith("UPDATE") || head.startsWith("DELETE")) {
            return StatementKind.WRITE;
        }
        return StatementKind.OTHER;
    }

    /** The cursor declaration that wraps embedded SQL, e.g. {@code DECLARE :h CURSOR FOR SELECT}. */
    private static final Pattern declareCursorPattern = Pattern.compile(
            "^\\s*DECLARE\\s+\\S+\\s+CURSOR\\s+FOR\\s+", Pattern.CASE_INSENSITIVE);
}
