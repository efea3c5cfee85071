package de.velvonia.metaengine.plan;

import de.velvonia.log.Log;
import de.velvonia.metaengine.schema2.PlanFormat;
import de.velvonia.metaengine.schema2.StatementPlanBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import us.monoid.json.JSONArray;
import us.monoid.json.JSONException;
import us.monoid.json.JSONObject;

/**
 * Extracts proof indicators from a query's execution plan.
 * The input are a JSON rendering and a text rendering of the plan; the text plan is
 * only read when the JSON plan is absent or cannot be read.
 */
public final class PlanParser {

  private static final Log log = Log.get(PlanParser.class);

  /** Structure types in a plan listing that are not data maps and must not be counted. */
  private static final Set<String> ignoredStructures = Set.of("temp-file", "set");

  /**
   * Text-plan phrase reading or dividing a master map.
   * Group 1 is the map name, group 2 the rest of the sentence, which tells how the map is read.
   */
  private static final Pattern masterMapPattern = Pattern.compile(
    "(?:Read|Divide)\\s+master\\s+map\\s+([^,\\s]+)((?:[^.]|\\.(?!\\s|$))*)",
    Pattern.CASE_INSENSITIVE
  );

  /** Map name of a master-map or index-map retrieval. */
  private static final Pattern indexMapPattern = Pattern.compile(
    "(?:master|index)\\s+map\\s+([^,\\s]+)",
    Pattern.CASE_INSENSITIVE
  );

  /**
   * Matches only an innermost group, and replaceAll makes a single pass, so "a(b(c))" becomes
   * "a(b)".
   */
  private static final Pattern parenthesesPattern = Pattern.compile("[(][^()]*[)]");

  /** Optimizer cost quoted in a text plan. */
  private static final Pattern costPattern = Pattern.compile(
    "<cost\\s+value=\"([0-9.]+)\"",
    Pattern.CASE_INSENSITIVE
  );

  private PlanParser() { }

  /**
   * Reads the JSON plan first and the text plan only when that yields nothing. The format is set
   * to JSON or TEXT by the branch that succeeds. When both plans are absent or blank, the builder
   * stays reset and no format is set.
   */
  public static void parsePlan(StatementPlanBuilder builder, String jsonPlan, String textPlan) {
    if (parseJsonPlan(builder, jsonPlan)) {
      return;
    }
    // Discard what a partly read JSON plan may already have added before falling back to the text plan.
    builder.reset();
    if (textPlan == null || textPlan.isBlank()) {
      return;
    }
    var masterMaps = masterMapPattern.matcher(textPlan);
    while (masterMaps.find()) {
      var verb = masterMaps.group(2);
      // Lower-casing makes the phrase checks below independent of case.
      var reflexivePhrase = (verb == null ? "" : verb.toLowerCase(Locale.ROOT));
      // A lookup by a given key or a range condition is not a sequential scan.
      var pointLookup = reflexivePhrase.contains("using the given") ||
                        reflexivePhrase.contains("range condition");
      var sequentialScan = reflexivePhrase.contains("looping") ||
                          reflexivePhrase.contains("into subranges");
      // A sentence that mentions both looping and a given key counts as a point lookup and is not
      // recorded as a scan.
      if (sequentialScan && !pointLookup) {
        var mapName = masterMaps.group(1);
        int dot;
        // The table is everything before the last dot of the map name, with parentheses removed,
        // e.g. "Sample.Person.IDKEY" gives "Sample.Person". A name without a dot, or with only a
        // leading dot, passes null on.
        builder.addScannedTable(mapName == null ? null
                                     : (dot = mapName.lastIndexOf('.')) <= 0 ? null
                                       : stripParentheses(mapName.substring(0, dot)));
      }
    }
    // Every master or index map named anywhere in the text is recorded with its full name,
    // including maps already recorded as scanned above.
    var indexMaps = indexMapPattern.matcher(textPlan);
    while (indexMaps.find()) {
      builder.addMappedTable(stripParentheses(indexMaps.group(1)));
    }
    var cost = costPattern.matcher(textPlan);
    // Only the first cost tag counts; a value that is not a number gives -1.
    if (cost.find()) {
      builder.setApproximation(parseCost(cost.group(1)));
    }
    // Any "temp-file" in the text, in any case, marks the plan approximate.
    builder.setApproximate(textPlan.toLowerCase(Locale.ROOT).contains("temp-file"));
    builder.setPlanFormat(PlanFormat.TEXT);
  }

  /**
   * Reads the JSON plan.
   * <p>
   * Returns {@code false} when the plan is absent, has no query blocks or cannot be read,
   * so that the caller falls back to the text plan.
   */
  private static boolean parseJsonPlan(StatementPlanBuilder builder, String jsonPlan) {
    if (jsonPlan == null || jsonPlan.isBlank()) {
      return false;
    }
    // Whatever this method added before an exception is discarded by the caller's reset.
    try {
      var root = new JSONObject(jsonPlan);
      var queryBlocks = root.optJSONArray("query blocks");
      // Without query blocks there is nothing to walk, so the text plan is used instead.
      if (queryBlocks == null || 0 == queryBlocks.length()) {
        return false;
      }
      // field identifier -> table and column
      var fieldColumns = new LinkedHashMap<String, TableColumn>();
      // map identifier -> owning table
      var mapIdentifiers = new LinkedHashMap<String, MapInfo>();
      var tables = root.optJSONArray("tables");
      if (tables != null) {
        for (int i = 0; i < tables.length(); i++) {
          var table = tables.optJSONObject(i);
          if (table == null) {
            continue;
          }
          var tableName = table.optString("name", null);
          if (tableName == null) {
            continue;
          }
          var maps = table.optJSONArray("maps");
          if (maps != null) {
            for (int j = 0; j < maps.length(); j++) {
              var map = maps.optJSONObject(j);
              if (map == null) {
                continue;
              }
              var mapIdentifier = map.optString("id", null);
              var mapName = map.optString("map", null);
              if (mapIdentifier != null && mapName != null) {
                // Identifiers are stored upper case so later lookups ignore case; a repeated
                // identifier replaces the earlier entry. A missing type or any type other than
                // "master" marks a non-master map.
                mapIdentifiers.put(mapIdentifier.toUpperCase(Locale.ROOT), new MapInfo(tableName, "master".equalsIgnoreCase(map.optString("type", ""))));
                // Every declared map counts as mapped, whether or not a query block uses it.
                builder.addMappedTable(tableName + "." + mapName);
              }
            }
          }
          var fields = table.optJSONArray("fields");
          if (fields != null) {
            for (int j = 0; j < fields.length(); j++) {
              var field = fields.optJSONObject(j);
              if (field == null) {
                continue;
              }
              var fieldIdentifier = field.optString("id", null);
              var collation = field.optString("collation", null);
              var physicalColumn = field.optString("uncollated", null);
              // Only fields with a non-blank collation and a non-blank uncollated name are kept;
              // other fields can never become index keys.
              if (fieldIdentifier != null && collation != null && !collation.isBlank() && physicalColumn != null && !physicalColumn.isBlank()) {
                fieldColumns.put(fieldIdentifier.toUpperCase(Locale.ROOT), new TableColumn(tableName, physicalColumn));
              }
            }
          }
        }
      }
      // Tables are read before the walk because the walk resolves map and field identifiers
      // against these two maps.
      walkJsonNode(queryBlocks, mapIdentifiers, fieldColumns, builder);
      // A TuneTable option marks the plan as truncated.
      var options = root.optJSONObject("options");
      builder.setTruncated(options != null && options.has("TuneTable"));
      var costObject = root.optJSONObject("cost");
      if (costObject != null) {
        // A missing or non-numeric total gives -1.
        builder.setApproximation(parseCost(costObject.optString("total", null)));
      }
      builder.setPlanFormat(PlanFormat.JSON);
      return true;
    }
    catch (JSONException | RuntimeException ex) {
      // On false the caller processes the text plan itself.
      log.debug("Could not read a JSON execution plan, falling back to the text plan", ex);
      return false;
    }
  }

  /** Walks the query-block tree and records every retrieval it finds. */
  private static void walkJsonNode(Object node, Map<String, MapInfo> mapIdentifiers, Map<String, TableColumn> fieldColumns, StatementPlanBuilder builder) {
    // Array elements are walked one by one, and scalar values end the recursion.
    if (node instanceof JSONArray nodes) {
      for (int i = 0; i < nodes.length(); i++) {
        walkJsonNode(nodes.opt(i), mapIdentifiers, fieldColumns, builder);
      }
      return;
    }
    if (!(node instanceof JSONObject)) {
      return;
    }
    var object = (JSONObject) node;
    var loop = object.optJSONObject("loop");
    if (loop != null) {
      var structure = loop.optString("structure", null);
      // `structure` is a map identifier; temp-files and sets are no data maps.
      if (structure != null && !ignoredStructures.contains(structure)) {
        // A loop restricted by a subscript is passed as a point lookup, which records nothing.
        addMapUsage(structure, mapIdentifiers, builder, hasRangeSubscript(loop));
      }
    }
    // one step of parallel retrieval
    var worker = object.optJSONObject("parallel worker");
    if (worker != null) {
      // A parallel worker is always treated as unrestricted.
      addMapUsage(worker.optString("map", null), mapIdentifiers, builder, false);
    }
    // a temp-file makes the plan approximate
    if (object.has("temp-file") || object.has("build temp-file")) {
      builder.setApproximate(true);
    }
    var conditions = object.optJSONArray("test conditions");
    if (conditions != null) {
      for (int i = 0; i < conditions.length(); i++) {
        markExpressionFields(conditions.optJSONObject(i), fieldColumns, builder);
      }
    }
    // Recursion also enters the "loop" and "parallel worker" values themselves, so nested loops
    // inside them are found. The key iterator is raw, hence the cast.
    for (var keys = object.keys(); keys.hasNext(); ) {
      walkJsonNode(object.opt(keys.next()), mapIdentifiers, fieldColumns, builder);
    }
  }

  /** Records the columns of every condition whose arguments include an expression as index keys. */
  private static void markExpressionFields(JSONObject conditions, Map<String, TableColumn> fieldColumns, StatementPlanBuilder builder) {
    if (conditions == null) {
      return;
    }
    // Each entry of a condition object is one expression; entries without an "args" array are
    // skipped.
    for (var keys = conditions.keys(); keys.hasNext(); ) {
      var expressionObject = conditions.optJSONObject(keys.next());
      var arguments = expressionObject == null ? null : expressionObject.optJSONArray("args");
      if (arguments == null) {
        continue;
      }
      boolean function = false;
      List<TableColumn> fields = new ArrayList<>();
      for (int i = 0; i < arguments.length(); i++) {
        var argument = arguments.optJSONObject(i);
        if (argument == null) {
          continue;
        }
        if (argument.has("expression")) {
          function = true;
        }
        var fieldIdentifier = argument.optString("field", null);
        if (fieldIdentifier != null) {
          var field = fieldColumns.get(fieldIdentifier.toUpperCase(Locale.ROOT));
          if (field != null) {
            fields.add(field);
          }
        }
      }
      // Columns are recorded only when another argument of the same condition is itself an
      // expression. For example, args [{"expression":...},{"field":"F1"}] records the column of
      // F1. Field identifiers missing from the table listing are skipped.
      if (function) {
        for (var field : fields) {
          // The second part is the uncollated column name stored for the field.
          builder.addIndexKey(field.tableName + "." + field.collation);
        }
      }
    }
  }

  /**
   * Records a master map's table as scanned, or an unknown map identifier as mapped table.
   * Nothing is recorded for a restricted retrieval or a known map that is not a master map.
   */
  private static void addMapUsage(String mapIdentifier, Map<String, MapInfo> mapIdentifiers, StatementPlanBuilder builder, boolean pointLookup) {
    // A restricted retrieval records nothing.
    if (mapIdentifier == null || mapIdentifier.isBlank() || pointLookup) {
      return;
    }
    var map = mapIdentifiers.get(mapIdentifier.toUpperCase(Locale.ROOT));
    if (map == null) {
      // structure without a known map identifier
      builder.addMappedTable(mapIdentifier);
      return;
    }
    // A known map that is not a master map records nothing.
    if (map.master) {
      builder.addScannedTable(map.tableName);
      return;
    }
  }

  /** Whether the first subscript with a field restricts it by a given value or a limit. */
  private static boolean hasRangeSubscript(JSONObject loop) {
    var subscripts = loop.optJSONArray("subscripts");
    if (subscripts == null || 0 == subscripts.length()) {
      return false;
    }
    for (int i = 0; i < subscripts.length(); i++) {
      var expression = subscripts.optJSONObject(i);
      var field = expression == null ? null : expression.optJSONObject("field");
      if (field == null) {
        continue;
      }
      // Only the first subscript that has a field object decides; later subscripts are not
      // examined.
      return field.has("given value") || field.has("lower limit") || field.has("upper limit");
    }
    return false;
  }

  /** Removes parenthesised parts from a map name. */
  private static String stripParentheses(String name) {
    if (name == null) {
      return null;
    }
    // For example, "Person(IDKEY)" becomes "Person".
    return parenthesesPattern.matcher(name).replaceAll("");
  }

  /** Optimizer cost, -1 when absent or not a number. */
  private static double parseCost(String cost) {
    // Returning -1 keeps a missing cost apart from a real cost of zero.
    if (cost == null || cost.isBlank()) {
      return -1.0;
    }
    try {
      return Double.parseDouble(cost.trim());
    }
    catch (NumberFormatException ex) {
      return -1.0;
    }
  }

}
