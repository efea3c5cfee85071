/*
 * Builds a fixed table of named stored-procedure calls to the server's routine and SQL-manager
 * routines, and hands them out by name. The constructor fills a map keyed by each definition's
 * name and then copies the values into an array. lookup reads only the map and logs the JDBC call
 * text from describeCall before it returns the definition. Callers bind arguments in the order the
 * ApiArgument types are listed.
 */
package de.velvonia.mgr.cache;

import de.velvonia.log.Log;

import java.util.HashMap;
import java.util.Map;

final class ApiDictionary {
  private static final Log log = Log.get(ApiDictionary.class);
  
  /**
   * Keys are the upper-case names set in the constructor and are matched case-sensitively. A
   * second put under the same name would replace the earlier entry, but the nine names here all
   * differ.
   */
  private Map<String,CallDefinition> apis = new HashMap<String,CallDefinition>();
  private CallDefinition[] orderedApis;
  private String version = "2010.1";
  
  ApiDictionary() {
    CallDefinition def;
    
    // get namespaces
    def = new CallDefinition("NAMESPACES",
                             "%Library.RoutineMgr_NamespaceList");
    apis.put(def.getName(), def);
    
    def = new CallDefinition("VIEWS",
                             "%SQL_MANAGER.ViewInfo",
                             new ApiArgument("STRING"),       // Namespace
                             new ApiArgument("STRING"));      // Schema
    apis.put(def.getName(), def);
    
    def = new CallDefinition("TABLES",
                             "%SQL_MANAGER.Tables",
                             new ApiArgument("STRING"));      // Namespace
    apis.put(def.getName(), def);
    
    def = new CallDefinition("TABLEDETAILS",
                             "%SQL_MANAGER.TablesOnly",
                             new ApiArgument("STRING"),     // Namespace
                             new ApiArgument("INT"),        // Extended Info
                             new ApiArgument("STRING"));    // table list
    apis.put(def.getName(), def);
    
    def = new CallDefinition("TABLEFIELDS",
                             "%SQL_Manager.Fields",
                             new ApiArgument("STRING"),     // Namespace
                             new ApiArgument("STRING"));    // table ref
    apis.put(def.getName(), def);
    
    def = new CallDefinition("INDEXES",
                             "%SQL_Manager.Indices",
                             new ApiArgument("STRING"),    // Namespace
                             new ApiArgument("STRING"));   // class ref
    apis.put(def.getName(), def);
    
    def = new CallDefinition("FIELDCURRENTSELECTIVITY",
                             "%SQL_Manager.FieldCurrentSelectivity",
                             new ApiArgument("STRING"),    // Namespace
                             new ApiArgument("STRING"));   // class ref
    apis.put(def.getName(), def);
    
    def = new CallDefinition("FIELDCALCSELECTIVITY",
                             "%SQL_Manager.FieldCalcSelectivity",
                             new ApiArgument("STRING"),    // Namespace
                             new ApiArgument("STRING"));   // field name
    apis.put(def.getName(), def);
    
    def = new CallDefinition("ROUTINELIST",
                             "%Library.Routine_RoutineList",
                             new ApiArgument("STRING"),
                             new ApiArgument("INT"),
                             new ApiArgument("INT"),
                             new ApiArgument("STRING"));
    apis.put(def.getName(), def);
    
    // The array is filled from apis.values(), so it follows HashMap iteration order, not the order
    // of the puts above. Its length equals the map size, which is nine here.
    orderedApis = new CallDefinition[apis.size()];
    int idx = 0;
    for(final CallDefinition calldef : apis.values()) {
      orderedApis[idx] = calldef;
      idx++;
    }
  }
  
  /**
   * Returns the definition for a name such as "TABLES", whose describeCall gives {call
   * %SQL_MANAGER.Tables(?)}. An unknown or null name throws IllegalStateException instead of
   * returning null, so callers need no null check.
   */
  public final CallDefinition lookup(final String api) {
    final CallDefinition ret = apis.get(api);
    if(ret==null) {
      throw new IllegalStateException("no api defintion found in dict for call '"+api+"'");
    }
    log.debug("{}: {}",api,ret.describeCall());
    return ret;
  }
}
