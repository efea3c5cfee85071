/*
 * Keeps the query cloud model as JSON in one working folder and guards what goes in and out. load
 * reads the file and passes the text to parse, which rejects credential-like field names anywhere
 * in the tree, marks files with a higher schemaVersion read-only, binds the tree to
 * QueryCloudModel and runs validate. save refuses read-only models and validates again. It then
 * writes a temporary file, copies the old file to a backup and moves the temporary file into
 * place. bindSources works without the folder: it reconciles each server source with the current
 * server entries through a resolver supplied by the caller.
 */
package de.velvonia.mgr.querycloud.model;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import de.velvonia.log.Log;
import de.velvonia.mgr.querycloud.ErrorCode;
import de.velvonia.mgr.querycloud.QueryCloudException;
import de.velvonia.mgr.querycloud.ServerReference;
import de.melbedor.cachemonitor.config.UserPreferences;

import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.UnaryOperator;

/**
 * Liest und schreibt das Query-Cloud-Modell aus/in den Arbeitsordner:
 * {@code <Konfigurationsordner>/querycloud/model.json}.
 *
 * <p>Das Modell enthaelt ausschliesslich Verweise auf Server-Eintraege; Dateien mit
 * Feldern wie {@code user/password/jdbcUrl/driverClass} werden nicht geladen.</p>
 */
public final class QueryCloudModelStore
{
    private static final Log LOG = Log.get(QueryCloudModelStore.class);

    /** Name der Datei unter dem Arbeitsordner. */
    private static final String FILE_NAME = "model.json";
    /**
     * save writes the temporary file in full before it replaces model.json, so a failed write
     * leaves the existing model as it was.
     */
    private static final String TMP_NAME  = FILE_NAME + ".tmp";
    /**
     * Holds the previous model.json. Each save overwrites it, so only one earlier version is kept.
     */
    private static final String BAK_NAME  = FILE_NAME + ".bak";

    /** Feldnamen (kleingeschrieben), die im Modell nie stehen duerfen. */
    static final Set<String> FORBIDDEN_FIELDS = Set.of(
            "user", "password", "jdbcurl", "driverclass");

    /**
     * Every file name above is resolved against this folder, and save creates it when it is
     * missing.
     */
    private final File folder;

    private final ObjectMapper mapper;

    /** Arbeitsordner: {@link UserPreferences#getConfigFolder()} + {@code /querycloud}. */
    public QueryCloudModelStore()
    {
        this(new File(UserPreferences.getConfigFolder(), "querycloud"));
    }

    /** Arbeitsordner vorgegeben. */
    public QueryCloudModelStore(final File folder)
    {
        this.folder = folder;
        mapper = new ObjectMapper();
        // Unknown JSON properties make treeToValue fail, so a misspelled or foreign field shows up
        // as a schema error in parse instead of being dropped silently.
        mapper.enable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        // Indented output keeps model.json readable by hand.
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
    }

    /** Die Modelldatei im Arbeitsordner. */
    public File getModelFile()
    {
        return new File(folder, FILE_NAME);
    }

    /** Sicherungskopie der vorherigen Fassung. */
    public File getBackupFile()
    {
        return new File(folder, BAK_NAME);
    }

    /**
     * Kennzeichnet den Dateistand der Modelldatei aus Aenderungszeit und Laenge.
     *
     * @return {@code "<lastModified>:<length>"} oder leer, wenn es die Datei nicht gibt
     *         oder ihr Zustand nicht ermittelbar ist.
     */
    public String fingerprint()
    {
        final File file = getModelFile();
        // Starts empty, so a missing path, a directory and a denied check all give the same
        // result. Two calls return equal strings only while both the modification time and the
        // length stay the same.
        String result = "";
        try
        {
            if (file.isFile())
            {
                result = file.lastModified() + ":" + file.length();
            }
        }
        catch (final SecurityException e)
        {
            // A SecurityException from isFile, lastModified or length is only logged at debug
            // level, so the method does not throw in that case.
            LOG.debug("Der Zustand von " + file.getAbsolutePath() + " ist nicht ermittelbar.", e);
        }
        return result;
    }

    /**
     * Laedt das Modell; fehlt die Datei, ein leeres Modell.
     *
     * @throws QueryCloudException bei Lesefehlern, ungueltigem Inhalt und verbotenen Feldern.
     */
    public QueryCloudModel load() throws QueryCloudException
    {
        final File file = getModelFile();
        // A missing file is not an error: work starts on a default model, and nothing is written
        // until save is called.
        if (!file.isFile())
        {
            LOG.info("Kein Query-Cloud-Modell unter " + file.getAbsolutePath() + " - starte mit leerem Modell.");
            return new QueryCloudModel();
        }

        final String content;
        try
        {
            // The whole file is read as UTF-8 in one step; save writes with the same charset.
            content = Files.readString(file.toPath(), StandardCharsets.UTF_8);
        }
        catch (final IOException e)
        {
            LOG.error("Query-Cloud-Modell " + file.getAbsolutePath() + " ist nicht lesbar.", e);
            throw new QueryCloudException(ErrorCode.RESOURCE_EXHAUSTED,
                    "Die Query-Cloud-Definition '" + file.getAbsolutePath() + "' konnte nicht gelesen werden.", e);
        }
        // The absolute path becomes the sourceName that every message from parse and validate
        // quotes.
        return parse(content, file.getAbsolutePath());
    }

    /**
     * Parst und prueft ein Modell aus einem Text.
     *
     * <p>Ein Modell mit neuerer schemaVersion wird als {@code readOnly} uebernommen.</p>
     */
    @SneakyThrows
    public QueryCloudModel parse(final String content, final String sourceName)
    {
        final JsonNode root;
        try
        {
            // Reading into a generic tree first lets the forbidden-field scan and the
            // schemaVersion lookup see the raw content before any typed binding.
            root = mapper.readTree(content);
        }
        catch (final JsonProcessingException e)
        {
            LOG.error("Query-Cloud-Modell '" + sourceName + "' ist kein gueltiges JSON.", e);
            throw new QueryCloudException(ErrorCode.RESOURCE_EXHAUSTED,
                    "Die Query-Cloud-Definition '" + sourceName + "' ist kein gueltiges JSON.", e);
        }

        // Verbotene Felder abweisen
        final Set<String> forbidden = findForbiddenFields(root);
        // This check runs before binding because, with unknown properties failing, such fields
        // would otherwise cause only a generic schema error instead of this explicit refusal.
        if (!forbidden.isEmpty())
        {
            final String message = "Die Query-Cloud-Definition '" + sourceName + "' enthaelt Felder, "
                    + "die dort nie stehen duerfen: " + String.join(", ", forbidden) + ". "
                    + "Ein Query-Cloud-Modell verweist ausschliesslich auf Server-Eintraege "
                    + "und speichert selbst keine Zugangsdaten. Die Datei wird nicht geladen.";
            LOG.error(message);
            throw new QueryCloudException(ErrorCode.LICENSE_BLOCKED, message);
        }

        // Neuere Programmfassung: nur lesend uebernehmen
        final int schemaVersion = root.path("schemaVersion").asInt(QueryCloudModel.CURRENT_SCHEMA_VERSION);
        // A missing schemaVersion counts as the current one. Only a strictly greater value, for
        // example 2 against the current 1, marks the model read-only.
        final boolean newer     = schemaVersion > QueryCloudModel.CURRENT_SCHEMA_VERSION;
        if (newer)
        {
            LOG.warn("Query-Cloud-Modell '" + sourceName + "' hat schemaVersion " + schemaVersion
                    + ", diese Programmfassung kennt nur " + QueryCloudModel.CURRENT_SCHEMA_VERSION
                    + ". Das Modell wird nur lesend uebernommen und nicht zurueckgeschrieben.");
        }

        final QueryCloudModel model;
        try
        {
            // Binding goes through the setters, so null lists or settings in the file are replaced
            // by empty defaults. Jackson ignores the readOnly flag, and it is set explicitly
            // below.
            model = mapper.treeToValue(root, QueryCloudModel.class);
        }
        catch (final JsonProcessingException e)
        {
            LOG.error("Query-Cloud-Modell '" + sourceName + "' passt nicht zum Schema.", e);
            throw new QueryCloudException(ErrorCode.RESOURCE_EXHAUSTED,
                    "Die Query-Cloud-Definition '" + sourceName + "' passt nicht zum erwarteten Aufbau: "
                            + e.getOriginalMessage(), e);
        }
        model.setReadOnly(newer);

        // Validation also runs for read-only models, so a newer file still has to meet the
        // structural rules before it loads.
        validate(model, sourceName);
        return model;
    }

    /**
     * Prueft und speichert das Modell: zuerst in eine Temporaerdatei, die bisherige Fassung
     * wird als {@code model.json.bak} gesichert, dann wird die Temporaerdatei umbenannt.
     *
     * @throws QueryCloudException bei Schreibfehlern, ungueltigem oder schreibgeschuetztem Modell.
     */
    @SneakyThrows
    public void save(final QueryCloudModel model)
    {
        // The refusal comes before any file is touched, so the file on disk keeps the content the
        // newer version wrote.
        if (model.isReadOnly())
        {
            throw new QueryCloudException(ErrorCode.RESOURCE_EXHAUSTED,
                    "Dieses Query-Cloud-Modell stammt aus einer neueren Programmfassung "
                            + "(schemaVersion " + model.getSchemaVersion() + ") und wird deshalb "
                            + "nicht zurueckgeschrieben - sonst gingen die dort neuen Angaben verloren.");
        }
        // Validation runs before writing, so an invalid model never reaches the disk; its messages
        // name the target file.
        validate(model, getModelFile().getAbsolutePath());

        final Path target = getModelFile().toPath();
        final Path tmp    = new File(folder, TMP_NAME).toPath();
        final Path bak    = getBackupFile().toPath();
        try
        {
            Files.createDirectories(folder.toPath());
            // The full JSON is serialized and written to the temporary file first. An exception
            // here leaves both model.json and the backup as they were.
            Files.writeString(tmp, mapper.writeValueAsString(model), StandardCharsets.UTF_8);

            // bisherige Fassung als .bak sichern, dann gegen die neue tauschen
            if (Files.exists(target))
            {
                // Copying rather than moving keeps model.json in place until the new content is
                // ready, so for a moment the backup and the current file hold the same data.
                Files.copy(target, bak, StandardCopyOption.REPLACE_EXISTING);
            }
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            LOG.info("Query-Cloud-Modell gespeichert: " + target + " ("
                    + model.getSources().size() + " Quellen, " + model.getViews().size() + " Views).");
        }
        catch (final IOException e)
        {
            LOG.error("Query-Cloud-Modell konnte nicht nach " + target + " geschrieben werden.", e);
            throw new QueryCloudException(ErrorCode.RESOURCE_EXHAUSTED,
                    "Die Query-Cloud-Definition konnte nicht gespeichert werden: " + e.getMessage(), e);
        }
    }

    /**
     * Ergebnis von {@link #bindSources}.
     *
     * @param unresolved Anzahl der Quellen, deren Server-Verweis nicht aufgeloest werden konnte.
     * @param changed    {@code true}, wenn Server-ID oder Anzeigename einer Quelle nachgetragen wurde.
     */
    public record Binding(int unresolved, boolean changed)
    {
    }

    /**
     * Loest die Server-Verweise aller Server-Quellen ueber {@code resolver} auf, markiert nicht
     * aufloesbare Quellen als {@code unresolved} und traegt abweichende Server-ID und
     * Anzeigename aus dem aufgeloesten Verweis nach.
     *
     * @param model    das Modell mit den Quellen
     * @param resolver liefert zum Verweis den aktuellen Eintrag oder {@code null}
     * @return Anzahl der nicht aufgeloesten Quellen und ob etwas nachgetragen wurde
     */
    public static Binding bindSources(final QueryCloudModel model,
                                      final UnaryOperator<ServerReference> resolver)
    {
        // Counts each server source whose reference could not be resolved; rewritten becomes
        // Binding.changed.
        int unresolved   = 0;
        boolean rewritten = false;
        for (final QcSource source : model.getSources())
        {
            if (source.getKind() == QcSource.Kind.CSV_FOLDER)
            {
                // CSV-Quellen referenzieren keinen Server-Eintrag
                source.setUnresolved(false);
                // Folder sources are reset to resolved on each call, so a flag left from an
                // earlier kind does not stay.
                continue;
            }

            final ServerReference reference = source.serverReference();
            // An empty reference is not passed to the resolver and counts as unresolved at once.
            final ServerReference resolved   = reference.isEmpty() ? null : resolver.apply(reference);
            // Unresolved sources keep their stored ID and name, so a later call can still match
            // them.
            if (resolved == null)
            {
                source.setUnresolved(true);
                unresolved++;
                LOG.warn("Query-Cloud-Quelle '{}' verweist auf die Verbindung '{}', die es nicht (mehr) gibt "
                        + "- die Quelle bleibt erhalten und ist im Quellendialog neu zuzuordnen.",
                        source.getAlias(), reference.describe());
                continue;
            }

            source.setUnresolved(false);
            // Example: the stored serverId is null and serverRef is Prod, and the resolver returns
            // ID a1 with name Prod. The ID is copied in, the name stays, and changed becomes true.
            if (!Objects.equals(source.getServerId(), resolved.serverId()))
            {
                LOG.info("Query-Cloud-Quelle '{}': Verbindungs-ID {} -> {} nachgetragen "
                        + "(Issue #319, Zuordnung ueber den Anzeigenamen '{}').",
                        source.getAlias(),
                        source.getServerId() == null ? "(keine)" : source.getServerId(),
                        resolved.serverId(), resolved.serverRef());
                source.setServerId(resolved.serverId());
                rewritten = true;
            }
            // Compared separately from the ID, so a resolved entry with a new display name updates
            // serverRef. Both updates can happen for the same source.
            if (!Objects.equals(source.getServerRef(), resolved.serverRef()))
            {
                LOG.info("Query-Cloud-Quelle '{}': Anzeigename der Verbindung '{}' -> '{}' nachgezogen "
                        + "(die Verbindung wurde umbenannt, Issue #319).",
                        source.getAlias(), source.getServerRef(), resolved.serverRef());
                source.setServerRef(resolved.serverRef());
                rewritten = true;
            }
        }
        // The model is changed in place, and the returned changed flag tells the caller whether
        // anything was written into it.
        return new Binding(unresolved, rewritten);
    }

    /** Strukturelle Pruefungen: gueltige und eindeutige Namen von Quellen und Views,
     * CSV-Quellen ohne Server-Verweis, Views mit SQL. */
    private void validate(final QueryCloudModel model, final String sourceName) throws QueryCloudException
    {
        // One set holds both source aliases and view names, upper-cased with Locale.ROOT, so names
        // must be unique across both lists regardless of case; for example, a source Sales and a
        // view SALES collide.
        final Set<String> names = new HashSet<>();
        for (final QcSource source : model.getSources())
        {
            final String error = QcSource.validateAlias(source.getAlias());
            if (error != null)
            {
                throw new QueryCloudException(ErrorCode.UNKNOWN_OBJECT,
                        "Query-Cloud-Definition '" + sourceName + "': " + error);
            }
            // getAlias is non-null here because validateAlias rejects null and empty aliases
            // first.
            if (!names.add(source.getAlias().toUpperCase(Locale.ROOT)))
            {
                throw new QueryCloudException(ErrorCode.UNKNOWN_OBJECT,
                        "Query-Cloud-Definition '" + sourceName + "': der Alias '" + source.getAlias()
                                + "' kommt mehrfach vor. Aliase sind Schema-Namen und muessen eindeutig sein.");
            }
            // CSV-Quellen referenzieren nie einen Server-Eintrag
            if (source.getKind() == QcSource.Kind.CSV_FOLDER)
            {
                // A folder source must carry neither serverId nor serverRef; an empty string still
                // counts as set.
                if (source.getServerRef() != null || source.getServerId() != null)
                {
                    throw new QueryCloudException(ErrorCode.UNKNOWN_OBJECT,
                            "Query-Cloud-Definition '" + sourceName + "': die CSV-Quelle '"
                                    + source.getAlias() + "' darf keinen Server-Eintrag referenzieren.");
                }
                // Only the syntax is checked, not whether the path exists, so a model whose folder
                // is missing still loads and saves.
                final String folderError = QcSource.validateCsvFolder(source.getCsvFolder());
                if (folderError != null)
                {
                    throw new QueryCloudException(ErrorCode.UNKNOWN_OBJECT,
                            "Query-Cloud-Definition '" + sourceName + "': die CSV-Quelle '"
                                    + source.getAlias() + "': " + folderError);
                }
            }
        }
        // Views are checked after all sources, so a name conflict between a source and a view is
        // reported on the view.
        for (final QcView view : model.getViews())
        {
            final String error = QcSource.validateAlias(view.getName());
            if (error != null)
            {
                throw new QueryCloudException(ErrorCode.UNKNOWN_OBJECT,
                        "Query-Cloud-Definition '" + sourceName + "': View - " + error);
            }
            // Whitespace-only SQL counts as missing.
            if (view.getSql() == null || view.getSql().isBlank())
            {
                throw new QueryCloudException(ErrorCode.UNKNOWN_OBJECT,
                        "Query-Cloud-Definition '" + sourceName + "': die View '" + view.getName() + "' hat kein SQL.");
            }
            if (!names.add(view.getName().toUpperCase(Locale.ROOT)))
            {
                throw new QueryCloudException(ErrorCode.UNKNOWN_OBJECT,
                        "Query-Cloud-Definition '" + sourceName + "': der Name '" + view.getName()
                                + "' wird von einer Quelle und einer View zugleich benutzt.");
            }
        }
    }

    /** Sammelt alle verbotenen Feldnamen im gesamten JSON-Baum (ohne Beachtung der Gross-/Kleinschreibung). */
    private static Set<String> findForbiddenFields(final JsonNode node)
    {
        // Insertion order keeps the reported names in the order they appear in the document.
        final LinkedHashSet<String> found = new LinkedHashSet<>();
        collectForbidden(node, found);
        return found;
    }

    private static void collectForbidden(final JsonNode node, final Set<String> found)
    {
        if (node == null)
        {
            return;
        }
        if (node.isObject())
        {
            final Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
            while (fields.hasNext())
            {
                final Map.Entry<String, JsonNode> field = fields.next();
                // Matching ignores case, but the key is stored as written, so Password and
                // PASSWORD are both reported.
                if (FORBIDDEN_FIELDS.contains(field.getKey().toLowerCase(Locale.ROOT)))
                {
                    found.add(field.getKey());
                }
                // The recursion continues into every value, including the value of a forbidden
                // key, so nested occurrences are collected too.
                collectForbidden(field.getValue(), found);
            }
        }
        else if (node.isArray())
        {
            // Array elements are scanned as well, so a field inside any entry of the sources or
            // views list is found.
            for (final JsonNode element : node)
            {
                collectForbidden(element, found);
            }
        }
    }
}
