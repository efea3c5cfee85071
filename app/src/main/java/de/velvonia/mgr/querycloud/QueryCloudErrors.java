/*
 * Maps low-level failures from planning, name resolution or code generation of a federated query
 * onto QueryCloudException with a German user message, and recognises timeouts anywhere in a cause
 * chain. Both public methods walk the list built by causeChain, so a wrapped cause is found
 * however deep it sits, within that list's limit. translate tries three kinds in a fixed order,
 * each with its own pass over the chain, and logs the original cause at error level before
 * wrapping it. Anything it does not match is handed back untouched.
 */
package de.velvonia.mgr.querycloud;

import de.velvonia.log.Log;

import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.calcite.plan.RelOptPlanner;
import org.codehaus.commons.compiler.CompileException;

public final class QueryCloudErrors {

    private static final Log log = Log.get(QueryCloudErrors.class);

    /**
     * Group 2 captures the quoted name, so for "Table 'ORDERS' not found" translate reports
     * ORDERS; the kind word in group 1 is not used.
     */
    private static final Pattern UNKNOWN_OBJECT = Pattern.compile(
            "(Object|Table|Column|Schema|View|Function|Type|Window) '([^']+)' not found", 0);

    /**
     * Searched with find, so a match anywhere in a message counts, in any letter case.
     */
    private static final Pattern TIMEOUT_IN_MESSAGE = Pattern.compile(
            "SQLCODE:\\s*<-?450>|timed out due to user timeout|timeout expired",
            Pattern.CASE_INSENSITIVE);

    private static final Set<String> TIMEOUT_STATES = Set.of("HYT00", "HYT01", "57014");

    private QueryCloudErrors() {
    }

    /**
     * Returns the argument itself when it already is a QueryCloudException or no rule matches, and
     * null for a null cause, whose chain is empty. Planning failures win over unknown objects,
     * which win over code generation errors, even when the weaker kind sits higher in the chain.
     */
    public static Throwable translate(Throwable cause, Collection<String> sourceNames) {
        if (cause instanceof QueryCloudException) {
            return cause;
        }

        Throwable cannotPlan = null;

        Iterator iterator = causeChain(cause).iterator();

        while(iterator.hasNext()) {
            Throwable throwable = (Throwable)iterator.next();
            if (RelOptPlanner.CannotPlanException.class.isInstance(throwable)) {
                cannotPlan = (Throwable)RelOptPlanner.CannotPlanException.class.cast(throwable);
                break;
            }
        }
        if (cannotPlan != null) {
            String message = "Diese Abfrage kann nicht ueber die Quellen der Query Cloud hinweg geplant werden. Haeufige Ursache: eine Bedingung, ein Datentyp oder eine Funktion, die weder in einer Quelle noch lokal ausgewertet werden kann. Pruefen Sie den Plan ueber 'Show Federation Plan' im Kontextmenue des SQL-Editors.";
            log.error("Query Cloud: die Abfrage liess sich nicht ueber die Quellen hinweg planen (PLANNING_FAILED)", cause);
            return new QueryCloudException(ErrorCode.PLANNING_FAILED, message, cause);
        }
        Matcher unknownObject = null;

        // A fresh pass in which the first message in chain order that names an unknown object
        // decides, so outer exceptions are checked before their causes.
        iterator = causeChain(cause).iterator();

        while(iterator.hasNext()) {
            Throwable throwable = (Throwable)iterator.next();
            String message = throwable.getMessage();
            if (message != null) {
                Matcher matcher = UNKNOWN_OBJECT.matcher(message);
                if (matcher.find()) {
                    unknownObject = matcher;
                    break;
                }
            }
        }

        if (unknownObject != null) {
            String name = unknownObject.group(2);
            // Keeps first-seen order and drops repeats and null or blank names: sources crm,
            // blank, crm, erp are listed as "crm, erp". With none left, the message says that no
            // source is configured.
            Set<String> names = new LinkedHashSet();

            if (sourceNames != null) {
                Iterator<String> sourceIterator = sourceNames.iterator();

                while(sourceIterator.hasNext()) {
                    String sourceName = sourceIterator.next();
                    if (sourceName != null && !sourceName.isBlank()) {
                        names.add(sourceName);
                    }
                }
            }

            String message = "Tabelle/Spalte '" + name + "' ist in der Query Cloud nicht bekannt. Verfuegbare Quellen: " + (names.isEmpty() ? "es ist keine Quelle konfiguriert" : String.join(", ", names)) + ".";
            log.error("Query Cloud: unbekanntes Objekt '{}' (UNKNOWN_OBJECT) - konfigurierte Quellen: {}", name, names, cause);
            return new QueryCloudException(ErrorCode.UNKNOWN_OBJECT, message, cause);
        }
        Throwable compileError = null;

        iterator = causeChain(cause).iterator();

        while(iterator.hasNext()) {
            Throwable throwable = (Throwable)iterator.next();
            // The package-prefix test also catches Janino exceptions that are not CompileException
            // subclasses.
            if (throwable instanceof CompileException || throwable.getClass().getName().startsWith("org.codehaus.janino.")) {
                compileError = throwable;
                break;
            }
        }

        if (compileError != null) {
            String message = "Die Query Cloud konnte diese Abfrage nicht in ausfuehrbaren Code uebersetzen (interner Fehler). Einzelheiten stehen im Anwendungsprotokoll, nicht in dieser Meldung. Bitte melden Sie den Fehler mit dem Zeitstempel aus dem Protokoll zusammen mit der Abfrage.";
            log.error("Query Cloud: der generierte Code liess sich nicht uebersetzen (CODEGEN_FAILED)", cause);
            return new QueryCloudException(ErrorCode.CODEGEN_FAILED, message, cause);
        } else {
            return cause;
        }
    }

    /**
     * Checks each chain entry in turn for a SQLTimeoutException, a SQL state from TIMEOUT_STATES
     * compared in upper case under Locale.ROOT, or a message matching TIMEOUT_IN_MESSAGE. The
     * first hit returns true, and a null argument gives false.
     */
    public static boolean isTimeout(Throwable t) {

        Iterator iterator = causeChain(t).iterator();

        while(iterator.hasNext()) {
            Throwable throwable = (Throwable)iterator.next();
            if (throwable instanceof SQLTimeoutException) {
                return true;
            }

            if (throwable instanceof SQLException) {
                SQLException sqlException = (SQLException)throwable;
                if (sqlException.getSQLState() != null && TIMEOUT_STATES.contains(sqlException.getSQLState().toUpperCase(Locale.ROOT))) {
                    return true;
                }
            }

            String message;
            if ((message = throwable.getMessage()) != null && TIMEOUT_IN_MESSAGE.matcher(message).find()) {
                return true;
            }
        }

        return false;
    }

    // Collects the cause chain, stopping at a cycle or after 16 entries.
    private static Iterable<Throwable> causeChain(Throwable start) {
        List<Throwable> chain = new ArrayList();
        // Identity comparison keeps exceptions that override equals apart, and a cause pointing
        // back to an earlier link ends the walk instead of looping.
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        int depth = 0;

        Throwable current;
        for(current = start; current != null; current = current.getCause()) {
            if (!seen.add(current) || depth++ >= 16) {
                break;
            }
            chain.add(current);
        }

        return chain;
    }
}
